/*
 * Binds library book rows from a cursor and drives one popup context menu shared by all rows.
 * bindView fills each row's title, author, cloud badge, reading progress and cover, and wires the
 * row's menu button to position the shared popup and store that row's book id and DocumentInfo in
 * it. The item listener, built once in the constructor, reads that id and DocumentInfo back to
 * delete the book, mark it finished, open it or show its book card. A null DocumentInfo stands for
 * a cloud book in every branch.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.db.LibraryHelper;
import com.renroro.relay.lalibrairie.dialog.DeleteBookDialogFragment;
import com.renroro.relay.lalibrairie.entities.RenroroPopupMenu;
import com.renroro.relay.lalibrairie.user.DownloadBookFromCloudTask;
import com.rennobex.bookeenreaderlib.DocInfoException;
import com.rennobex.bookeenreaderlib.DocumentInfo;

public class LibraryBookListAdapter extends CursorAdapter {



	/**
	 * The click listener below expects these values as the Integer tag of the clicked menu item
	 * view, and any other tag throws.
	 */
	protected static final int CONTEXT_MENU_DELETE_BOOKS = 0;
	protected static final int CONTEXT_MENU_SEE_BOOK_CARD = 1;
	protected static final int CONTEXT_MENU_SET_FINISHED = 2;
	protected static final int CONTEXT_MENU_OPEN_BOOK = 3;

	protected LayoutInflater mInfalInflater;

	/**
	 * Screen metrics captured once at construction, used in bindView to decide whether the popup
	 * fits below its button.
	 */
	private DisplayMetrics outMetrics;

	private Context mContext;
	
	private RenroroPopupMenu mBottonPopupMenu;

	public LibraryBookListAdapter(Activity activity, final FragmentManager manager, Cursor cur)
	{
		super(activity, cur, false);
		mInfalInflater = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		mContext = activity;
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);
		
		// On click handler of the context menu items
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RenroroPopupMenu popup;
				DeleteBookDialogFragment deletePopup;
				Integer tag = (Integer) v.getTag();
				long id;
				Intent intent;
				popup = mBottonPopupMenu;
				// Book id that setItemInfo stored when the menu was opened from a row.
				id = popup.getItemId();
				switch (tag) {
				case CONTEXT_MENU_DELETE_BOOKS:
					deletePopup = new DeleteBookDialogFragment();
					deletePopup.setBookId(id);
					deletePopup.show(manager, null);
					break;
				case CONTEXT_MENU_SET_FINISHED:
					// The DocumentInfo is null for rows with is_on_cloud equal to 1, because
					// bindView builds none for them.
					if (popup.getDocumentInfo() == null) {
						// We show a toast, because there is no document info for cloud book.
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.mark_as_finished_cloud_book_toast),
										Toast.LENGTH_SHORT).show();
					} else {
						LibraryHelper.setBookFinished(mContext, id);
					}
					break;
				case CONTEXT_MENU_OPEN_BOOK:
					if (popup.getDocumentInfo() == null) {
						// We download the book, then open it
						Cursor c = mContext.getContentResolver().query(
								DBSettings.CONTENT_BOOKS_TABLE_URI,
								null ,
								"_id=?",
								new String[] {Long.toString(id) },
								null);
						c.moveToFirst();
						final String ean = c.getString(c.getColumnIndex("ean"));
						final String author = c.getString(c.getColumnIndex("author"));
						final String title = c.getString(c.getColumnIndex("title"));
						c.close();
						// The constructor only takes an Activity, but this cast needs a
						// FragmentActivity to reach its support FragmentManager.
						new DownloadBookFromCloudTask(mContext, ((FragmentActivity) mContext)
								.getSupportFragmentManager(), ean, author, title, new DownloadBookFromCloudTask.onSuccessDownload() {
							@Override
							public void onSuccess(long bookId)
							{
								mContext.startActivity(new Intent(mContext,BookActivity.class).putExtra("id", bookId));
							}
						}).execute();
					} else {
						mContext.startActivity(new Intent(mContext,BookActivity.class).putExtra("id", id));
					}
					break;
				case CONTEXT_MENU_SEE_BOOK_CARD:
					// A cloud book's card intent gets a null URL and is_book_cloud set to true. A
					// local book passes its document URL.
					boolean is_cloud = false;
					// We start the Intent
					if (popup.getDocumentInfo() == null) {
						intent = BookCardAlreadyInstalledActivity
								.getSeeBookCardIntent(mContext, null);
						is_cloud = true;
					} else {
						intent = BookCardAlreadyInstalledActivity
								.getSeeBookCardIntent(mContext, popup
										.getDocumentInfo().getURL());
					}
					intent.putExtra("is_book_id", true);
					intent.putExtra("book_id", id);
					intent.putExtra("is_book_cloud", is_cloud);
					mContext.startActivity(intent);
					break;

				default:
					throw new IllegalArgumentException("Unimplemented on click "
							+ tag);
				}
			}

		
		};
		
		// The same black is used for both color arguments of the popup.
		int mTextColor = activity.getResources().getColor(android.R.color.black);

		mBottonPopupMenu = new RenroroPopupMenu(activity, R.array.library_context_menu_item,
				R.drawable.popup_full_bright, R.layout.library_context_menu, 
				R.layout.library_context_menu_item, mTextColor,
				mTextColor);

		mBottonPopupMenu.setOnClickListener(onClickListener);
	}

	static class ViewHolder
	{
		ImageView cover;
		TextView filename;
		TextView title;
		TextView author;
		ImageView cloud;
		ImageView contextMenu;
		ProgressBar position;
	}


	@Override
	public void bindView(View view, final Context context, final Cursor cursor) {
		ViewHolder h = (ViewHolder) view.getTag();
		final long id = cursor.getLong(cursor.getColumnIndex("_id"));
		final String path = cursor.getString(cursor.getColumnIndex("path"));
		String author = cursor.getString(cursor.getColumnIndex("author"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String ean = cursor.getString(cursor.getColumnIndex("ean"));
		int position = cursor.getInt(cursor
				.getColumnIndex("position_number"));
		int all = cursor
				.getInt(cursor.getColumnIndex("page_count"));
		int isFinished = cursor.getInt(cursor.getColumnIndex("is_finished"));
		final int is_on_cloud = cursor.getInt(cursor.getColumnIndex("is_on_cloud"));
		int isTrial = cursor.getInt(cursor.getColumnIndex("is_trial"));
		// The cloud icon appears only for rows with a non-empty EAN and is_trial 0.
		// setImageResource(0) clears it, so a recycled row does not keep an old icon.
		if (ean != null && ean.length() > 0 && isTrial == 0) {
			h.cloud.setImageResource(R.drawable.ic_cloud);
		} else {
			h.cloud.setImageResource(0);
		}
		if (title == null)
			h.title.setText("");
		else
			h.title.setText(RenroroApplication.fromHtmlNoException(title.trim()));
		if (author == null)
			h.author.setText("");
		else
			h.author.setText(RenroroApplication.fromHtmlNoException(author.trim()));

		// The bar runs from position_number up to page_count. A finished book is drawn full
		// instead: with page_count 0, max and progress both become 1, so the bar fills rather than
		// staying at 0 of 0.
		h.position.setMax(all);

		if (isFinished == 1) {
			if (all == 0)
				all = 1;

			h.position.setMax(all);
			h.position.setProgress(all);

		} else {
			h.position.setProgress(position);
		}
		final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));

		h.contextMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the popup if another row left it open, because this single instance is
				// shared by all rows.
				mBottonPopupMenu.dismiss();
				RenroroPopupMenu popup;

				try {
					DocumentInfo documentInfo=null;
					if (is_on_cloud != 1)
					{
						// A local book's DocumentInfo is opened from its path and MIME type. If
						// that throws DocInfoException, the menu is not shown at all.
						documentInfo = new DocumentInfo(context, path, mimeType);
					}

					popup = mBottonPopupMenu;

					int[] xy = new int[2];
					v.getLocationInWindow(xy);
					popup.measureMenu();
					// The menu is measured first, then 16 pixels are added as margin. Example:
					// with a 1280 px screen, a button at y 1100 and 80 px tall, and a 200 px menu:
					// 1100 + 80 + 216 = 1396 is not below 1280, so the menu is raised by 216 px.
					int height = popup.getMenuHeight()+16;
					// If the menu is going out of the screen, we show it over
					// the event

					if (xy[1] + v.getHeight() + height < outMetrics.heightPixels) {
						popup.showAsDropDown(v);
					} else {
						popup.showAsDropDown(v, 0, -(height));
					}
					// Stores the id and DocumentInfo that the item listener reads back through
					// getItemId and getDocumentInfo.
					popup.setItemInfo(id, documentInfo);
	
					
				} catch (DocInfoException e) {
					e.printStackTrace();
				}
			}
		});

		 // The cover_path column holds the image bytes, decoded on every bind. A null clears the
		 // cover, so a recycled row does not show the previous book's image.
		 byte[] b = cursor.getBlob(cursor.getColumnIndex("cover_path"));
        if(b!=null)
        {
       	 Bitmap coverBmp = BitmapFactory.decodeByteArray(b, 0, b.length, null);
       	 h.cover.setImageBitmap(coverBmp);
        }
        else
        {
       	 h.cover.setImageBitmap(null);
        }
		
	}
	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent) {
		View v = mInfalInflater.inflate(R.layout.book_item_with_context_menu_layout, null);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) v.findViewById(R.id.coverImage);
		holder.title = (TextView) v.findViewById(R.id.title);
		holder.author = (TextView) v.findViewById(R.id.author);
		holder.contextMenu = (ImageView)v.findViewById(R.id.context_menu);
		holder.cloud = (ImageView) v.findViewById(R.id.cloud_label);
		holder.position = (ProgressBar)v.findViewById(R.id.progressBar);
		v.setTag(holder);
		return v;
	}
	/**
	 * Dismisses the shared popup, if it exists, so it does not stay on screen while the host is
	 * paused.
	 */
	public void onPause()
	{
		if(mBottonPopupMenu!=null)
		{
			mBottonPopupMenu.dismiss();
		}
	}
}
