/*
 * Shows library books as cover-only grid cells from a cursor. newView builds a bare ImageView
 * sized from the screen width and column count. bindView decodes the row's cover bytes into it, or
 * shows the launcher icon when there are none.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.renroro.relay.lalibrairie.R;

public class LibraryBookThumbnailAdapter extends CursorAdapter {

	/**
	 * Cover height divided by cover width.
	 */
	private static final double COVER_ASPECT_RATIO = 1.4;
	private static final int COVER_PADDING = 5;

	private int mDisplayWidth;
	private int mNumColumns;

	public LibraryBookThumbnailAdapter(Context context, Cursor cursor, int numColumns)
	{
		super(context, cursor, false);
		mDisplayWidth = context.getResources().getDisplayMetrics().widthPixels;
		mNumColumns = numColumns;
	}

	static class ViewHolder
	{
		ImageView cover;
	}


	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();

		 byte[] b = cursor.getBlob(cursor.getColumnIndex("cover_path"));
        if(b==null)
        {
            holder.cover.setImageResource(R.drawable.ic_launcher);
        }
        else
        {
       	 Bitmap coverBmp = BitmapFactory.decodeByteArray(b, 0, b.length, null);
       	 holder.cover.setImageBitmap(coverBmp);
        }
		
	}
	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// mContext is the CursorAdapter field set by the super constructor.
		holder.cover = new ImageView(mContext);

		// Example: a 1080 px wide screen with 3 columns gives 1080 / 3 - 10 = 350 px wide, and 350
		// * 1.4 = 490 px tall. Both values are truncated to ints.
		int coverWidth = mDisplayWidth / mNumColumns - 10;
		holder.cover.setLayoutParams(new AbsListView.LayoutParams(coverWidth,
				(int)(coverWidth * COVER_ASPECT_RATIO)));
		holder.cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		holder.cover.setPadding(COVER_PADDING, COVER_PADDING, COVER_PADDING, COVER_PADDING);
		// The ImageView is the whole cell and carries its own holder as its tag, which bindView
		// reads back.
		holder.cover.setTag(holder);
		
		return holder.cover;
	}

}
