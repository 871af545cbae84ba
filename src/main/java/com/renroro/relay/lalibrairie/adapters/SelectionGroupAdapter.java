/*
 * Shows one grid cell per group of selections, with the group name, how many selections it holds
 * and the first selection's cover. A tap opens SelectionsActivity and passes the group's
 * selections as parallel arrays of ids, titles, images and book counts. Each call inflates a new
 * view and loads the font again. Each group needs at least one item, and getItems must be at least
 * as long as getItemIds.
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
import com.renroro.relay.lalibrairie.activity.SelectionsActivity;
import com.renroro.relay.lalibrairie.catalog.SelectionGroupItem;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;

import java.util.List;

public class SelectionGroupAdapter extends BaseAdapter {
	private List<SelectionGroupItem> values;
	private Context context;
	private boolean loadedBooks[];

	public SelectionGroupAdapter(Context context, List<SelectionGroupItem> values) {
		this.context = context;
		this.values = values;
		loadedBooks = new boolean[values.size()];
		for(int i = 0; i < loadedBooks.length; i++)
			loadedBooks[i] = false;
	}

	@Override
	public int getCount() {
		return values.size();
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
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView = inflater.inflate(R.layout.selection_book_item_layout, null);
		Typeface roboto_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		final TextView title = (TextView) gridView.findViewById(R.id.title);
		title.setTypeface(roboto_regular);
		TextView counter = (TextView) gridView.findViewById(R.id.counter);
		// The count shown is the number of selection ids in the group, followed by the localized
		// groups word.
		counter.setText(Integer.toString(values.get(position).getItemIds().length)+" "+ context.getResources().getString(R.string.groups));
		counter.setTypeface(roboto_regular);
		ImageView cover = ((ImageView) gridView.findViewById(R.id.coverImage));
		// The name is shown decoded from HTML.
		title.setText(RenroroApplication.fromHtmlNoException(values.get(position).getName()));
		
		// The cover comes from the group's first item, so an empty item array throws here.
		String imageUrl = values.get(position).getItems()[0].getImage();
		RenroroImageLoader.load(cover, imageUrl);

		gridView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				// The arrays follow the order of getItemIds, so entry j of TITLES, IMAGES and
				// COUNTS describes TYPES[j]. Example: ids {4, 9} pair with the title, image and
				// count of items 0 and 1.
				String titles[] = new String[values.get(position).getItemIds().length];
				String imageUrls[] = new String[values.get(position).getItemIds().length];
				int countBooks[] = new int[values.get(position).getItemIds().length];
				for(int j = 0; j < values.get(position).getItemIds().length; j++){
					titles[j] = values.get(position).getItems()[j].getTitle();
					imageUrls[j] = values.get(position).getItems()[j].getImage();
					countBooks[j] = values.get(position).getItems()[j].getCountItems();
				}
				Intent intent = new Intent();
				intent.setClass(context, SelectionsActivity.class);
				intent.putExtra("TYPES", values.get(position).getItemIds());
				// NAME carries the raw name, not the HTML-decoded text shown in the cell.
				intent.putExtra("NAME", values.get(position).getName());
				intent.putExtra("TITLES", titles);
				intent.putExtra("IMAGES", imageUrls);
				intent.putExtra("COUNTS", countBooks);

				context.startActivity(intent);
			}
		});

		return gridView;
	}

	
}
