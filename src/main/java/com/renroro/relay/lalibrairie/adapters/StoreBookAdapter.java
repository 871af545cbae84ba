/*
 * Lists store books in cells recycled through BookStoreView and BookStoreViewHolder, filling the
 * title, author, prices and cover for each position. Tapping a cell opens BookCardActivity for
 * that book, passing its id as ean_extra. Books only accumulate here; nothing in this class
 * removes them.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.entities.BookStoreView;
import com.renroro.relay.lalibrairie.entities.BookStoreViewHolder;
import com.renroro.relay.lalibrairie.entities.StoreBook;
import com.renroro.relay.lalibrairie.utils.StoreBookAdapterInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * List of store books. add() refreshes the view.
 */
public class StoreBookAdapter extends BaseAdapter implements StoreBookAdapterInterface {

	private Activity mContext;
	private LayoutInflater mLayoutInflater = null;
	private List<StoreBook> mList = new ArrayList<StoreBook>();

	public StoreBookAdapter(Activity context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void add(StoreBook book) {
		mList.add(book);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;
		BookStoreViewHolder holder;
		// New cells get their holder from BookStoreView; recycled cells read it back from the root
		// view's tag.
		if (convertView == null) {
			BookStoreView typedView = new BookStoreView(mContext, mLayoutInflater);
			v = typedView.getView();
			holder = typedView.getHolder();
		} else {
			v = convertView;
			holder = (BookStoreViewHolder) v.getTag();
		}
		
		holder.setTitleText(mList.get(position).getTitle());
		holder.setAuthorText(mList.get(position).getAuthor());
		// The localized FREE string is passed along with the price, for the holder to use when it
		// shows the price.
		holder.setPriceTextWithCurreny(mList.get(position).getPrice(), mContext.getString(R.string.FREE));
		holder.setPreviousPriceText(mList.get(position).getPrevious_price());
		holder.setCoverUrl(mList.get(position).getCoverUrl());
		// The listener is replaced on each bind, so a recycled cell opens the book at its current
		// position; mList is read when the click happens.
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clickedView) {
				Intent intent = new Intent();
				intent.setClass(mContext, BookCardActivity.class);
				intent.putExtra("ean_extra", mList.get(position).getIdBook());
				mContext.startActivity(intent);
			}
		});
		return v;
	}

}
