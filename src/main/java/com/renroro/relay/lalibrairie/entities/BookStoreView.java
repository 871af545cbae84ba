/*
 * Inflates one store book item layout at construction and wraps its views in a
 * BookStoreViewHolder. The holder is kept as the root view's tag, so callers add getView() to
 * their container and fill the item through getHolder(). Both constructors pass the localized "by"
 * string on as the author prefix.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;

public class BookStoreView
{
	protected LayoutInflater	mInflater;
	protected View				mView;
	private Context				mContext;

	public BookStoreView(Context context)
	{
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initView(context.getString(R.string.by));
	}

	public BookStoreView(Context context, LayoutInflater inflater)
	{
		mContext = context;
		mInflater = inflater;
		initView(context.getString(R.string.by));
	}

	protected void initView(String authorPrefix)
	{
		// Inflated with no parent, so the view is attached nowhere until the caller adds getView()
		// to a container.
		mView = mInflater.inflate(R.layout.store_book_item_layout, null);
		BookStoreViewHolder holder = new BookStoreViewHolder(mContext);
		holder.authorPrefix = authorPrefix;
		holder.cover = (ImageView) mView.findViewById(R.id.coverImage);
		holder.title = (TextView) mView.findViewById(R.id.title);
		holder.author = (TextView) mView.findViewById(R.id.author);
		holder.price = (TextView) mView.findViewById(R.id.price);
		holder.previousPrice = (TextView) mView.findViewById(R.id.prev_price);

		// getHolder reads this tag back, so it returns this same holder unless something later
		// replaces the tag.
		mView.setTag(holder);
	}

	public View getView()
	{
		return mView;
	}

	public BookStoreViewHolder getHolder()
	{
		return (BookStoreViewHolder) mView.getTag();
	}

}
