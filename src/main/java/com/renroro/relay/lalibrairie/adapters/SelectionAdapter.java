/*
 * Shows one grid cell per selection id, with its title, a book count and a cover image, and opens
 * SelectionBookActivity for that selection on tap. ids and items are parallel arrays indexed by
 * position. The count comes from ids, so items must be at least as long. Titles come from the
 * store service's selection names when those are loaded; otherwise the item's own title is used
 * when opening.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.SelectionBookActivity;
import com.renroro.relay.lalibrairie.catalog.GroupItem;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;

public class SelectionAdapter extends BaseAdapter {
	private GroupItem[] items;
	private Context context;
	private int[] ids;

	public SelectionAdapter(Context context, int[] ids, GroupItem[] items) {
		this.context = context;
		this.ids = ids;
		this.items = items;
	}

	@Override
	public int getCount() {
		return ids.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated and the font loaded from assets on every call; convertView is
		// not reused.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView = inflater.inflate(R.layout.selection_book_item_layout, null);
		Typeface roboto_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		// If the selection names aren't loaded yet, the title keeps its layout text, and the click
		// falls back to items[position].getTitle().
		if(RenroroStoreRestService.getSelections()!= null){
			((TextView) gridView.findViewById(R.id.title)).setText
			(RenroroApplication.fromHtmlNoException(RenroroStoreRestService.getSelections().get(ids[position])));}
		((TextView) gridView.findViewById(R.id.title)).setTypeface(roboto_regular);
		TextView counter = ((TextView) gridView.findViewById(R.id.counter));
		counter.setTypeface(roboto_regular);
		ImageView cover = ((ImageView) gridView.findViewById(R.id.coverImage));
		// The count is the item's book total followed by the localized books word.
		counter.setText(Integer.toString(items[position].getCountItems()) + " "
				+ context.getResources().getString(R.string.books));
		String imageUrl = items[position].getImage();
		RenroroImageLoader.load(cover, imageUrl);

		// position is final, so the listener opens the selection this cell was built for.
		gridView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				Intent intent = new Intent();
				intent.setClass(context, SelectionBookActivity.class);
				intent.putExtra("selection_id", ids[position]);
				intent.putExtra("name", RenroroStoreRestService.getSelections() != null
						? RenroroStoreRestService.getSelections().get(ids[position]) : items[position].getTitle());
				context.startActivity(intent);
			}
		});

		return gridView;
	}
}
