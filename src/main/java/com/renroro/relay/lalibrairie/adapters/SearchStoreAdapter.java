/*
 * Binds book search results from the store into grid cells built by BookStoreView, filling the
 * cover, title, author, current price and previous price for each position. Cells are recycled and
 * rebound on every call.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renroro.relay.lalibrairie.entities.BookStoreView;
import com.renroro.relay.lalibrairie.entities.BookStoreViewHolder;
import com.renroro.relay.lalibrairie.fragment.SearchFragment;

import java.util.List;

public class SearchStoreAdapter extends BaseAdapter {
	private List<SearchFragment.SearchedBooksInfo> values;
	private Context context;

	public SearchStoreAdapter(Context context, List<SearchFragment.SearchedBooksInfo> values) {
		this.context = context;
		this.values = values;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View gridView;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled cell is filled again for its new position. The EAN is stored as the title
		// view's tag so it can be read back from the cell.
		if (convertView == null) {
			gridView = new BookStoreView(context, inflater).getView();
		} else {
			gridView = convertView;
		}
		// Relies on the cell's root tag holding its BookStoreViewHolder, for new and recycled
		// cells alike.
		BookStoreViewHolder gridViewHolder = (BookStoreViewHolder) gridView.getTag();
		gridViewHolder.setCoverUrl(values.get(position).getCoverUrl());
		gridViewHolder.setTitleText(values.get(position).getTitle());
		gridViewHolder.setAuthorText(values.get(position).getAuthor());
		gridViewHolder.setPriceText(values.get(position).getPrice());
		gridViewHolder.setPreviousPriceText(values.get(position).getPreviousPrice());
		gridViewHolder.title.setTag(values.get(position).getEan());
		return gridView;
	}
}
