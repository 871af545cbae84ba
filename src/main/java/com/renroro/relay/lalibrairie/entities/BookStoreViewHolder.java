/*
 * Fills the views of one store item. The cover goes through RenroroImageLoader, and title and
 * author go through RenroroApplication.fromHtmlNoException. The price can be given with a euro
 * sign or a "free" label, and a previous price can be shown struck through. The public view fields
 * and authorPrefix are set by BookStoreView.initView, and the setters rely on them being present.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;

public class BookStoreViewHolder
{
	public ImageView	cover;
	public TextView		title;
	public TextView		author;
	public TextView		price;
	public TextView		previousPrice;

	public String		authorPrefix;
	private Context		mContext		= null;
	protected boolean	isCoverSetted	= false;

	public BookStoreViewHolder(Context context)
	{
		mContext = context;
	}

	public void setCoverUrl(String path)
	{
		if (path != null && !path.isEmpty())
		{
			RenroroImageLoader.load(cover, path);
		}
		// Set even when the path is null or empty and nothing is loaded, so it records that a
		// cover was handled, not that an image arrived.
		isCoverSetted = true;
	}

	public void setTitleText(String textTitle)
	{
		title.setText(RenroroApplication.fromHtmlNoException(textTitle));
	}

	public void setAuthorText(String textAuthor)
	{
		// The prefix and converted author are joined with one space, for example the "by" string,
		// a space, then the name.
		author.setText(authorPrefix + " " + RenroroApplication.fromHtmlNoException(textAuthor));
	}

	public void setPriceText(String textPrice)
	{
		price.setText(textPrice);
	}

	public void setPriceTextWithCurreny(String textPrice, String free)
	{
		// Only the exact string "0" counts as free, so "0.00" is shown as "0.00" plus the euro
		// sign; textPrice must not be null.
		if (textPrice.equals("0"))
		{
			price.setText(free);
		}
		else
		{
			price.setText(textPrice + Html.fromHtml("&euro;"));
		}
	}

	public void setPreviousPriceText(String textPreviousPrice)
	{
		// Both the hidden previous price and the blue price colour are reset on every call, so a
		// reused holder does not keep the last item's discount look.
		previousPrice.setVisibility(View.GONE);
		price.setTextColor(mContext.getResources().getColor(R.color.blue));

		if (textPreviousPrice != null && !textPreviousPrice.isEmpty())
		{
			// The strike-through flag is OR-ed into the existing paint flags, so the other text
			// flags are kept.
			previousPrice.setPaintFlags(previousPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			previousPrice.setVisibility(View.VISIBLE);
			previousPrice.setText(textPreviousPrice);
			if (mContext != null)
			{
				price.setTextColor(mContext.getResources().getColor(R.color.new_Price));
			}
		}
	}
}
