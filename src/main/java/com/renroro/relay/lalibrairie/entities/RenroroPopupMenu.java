/*
 * A popup menu of text items, built from a string array or a string-array resource id. Each item
 * is a TextView inflated from a given layout, stacked with one-pixel divider lines inside an
 * inflated LinearLayout container, which becomes the content view. Clicking an item dismisses the
 * popup and then forwards the clicked view, tagged with its index, to the listener given through
 * setOnClickListener. A touch outside the popup also dismisses it. Each dismissal records a time
 * that isDismissTime checks. setItemInfo stores an item id and DocumentInfo for the click handler
 * to read back.
 */
package com.renroro.relay.lalibrairie.entities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennobex.bookeenreaderlib.DocumentInfo;

@SuppressLint("ViewConstructor")
public class RenroroPopupMenu extends PopupWindow
{
	/**
	 * Window in milliseconds for isDismissTime. If the menu is dismissed at time t, a query at
	 * t+150 gives true and one at t+250 gives false.
	 */
	private static final int	PRESS_PAUSE		= 200;
	private DocumentInfo		documentInfo;
	private long				itemId;
	/**
	 * Divider thickness in pixels, since layout params sizes are pixels.
	 */
	protected static final int	HOR_LINE_HEIGHT	= 1;

	/**
	 * Sum of the measured item heights plus the divider heights, accumulated in getSimpleMenuView
	 * and returned by getMenuHeight.
	 */
	protected int				mMenuHeight;
	protected DisplayMetrics	outMetrics;
	private View.OnClickListener	mOuterOnClickListener;

	/**
	 * Dismisses before forwarding, so the outer listener runs after the popup has closed and the
	 * dismiss time has been updated.
	 */
	protected View.OnClickListener	mOnClickListener	= new View.OnClickListener()
													{
														public void onClick(View v)
														{
															dismiss();
															if (mOuterOnClickListener != null)
															{
																mOuterOnClickListener.onClick(v);
															}
														}
													};

	/**
	 * Set at construction, so isDismissTime also returns true for the first 200 ms after the menu
	 * is created.
	 */
	protected long				mDismissTime		= System.currentTimeMillis();

	/**
	 * Resolves the resource to a string array and delegates, so both constructors build the same
	 * menu.
	 */
	public RenroroPopupMenu(Activity rootActivity, int stringArrayID, int menuBackgroundID, int menuContainerBackgroundID, int menuItemBackgroundID,
			int colorOfHorizontalLine, int colorOfText)
	{
		this(rootActivity, rootActivity.getResources().getStringArray(stringArrayID), menuBackgroundID, menuContainerBackgroundID, menuItemBackgroundID,
				colorOfHorizontalLine, colorOfText);
	}

	public RenroroPopupMenu(Activity rootActivity, String[] itemArray, int menuBackgroundID, int menuContainerBackgroundID, int menuItemBackgroundID,
			int colorOfHorizontalLine, int colorOfText)
	{
		super(rootActivity);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		View menuView = getSimpleMenuView(rootActivity, itemArray, menuContainerBackgroundID, menuItemBackgroundID, colorOfHorizontalLine, colorOfText);
		setContentView(menuView);
		setAnimationStyle(0);
		setOutsideTouchable(true);
		setBackgroundDrawable(rootActivity.getResources().getDrawable(menuBackgroundID));
		setTouchInterceptor(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				Log.d("POPUP_WINDOW", "v: " + v.getTag() + " id: " + v.getId() + " | event: " + event.getAction());

				// ACTION_OUTSIDE arrives because outside touches are enabled above. Returning true
				// consumes it, and every other event returns false so item clicks still reach the
				// content.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Item clicks and outside touches both end up here, so every close through this class updates
	 * mDismissTime.
	 */
	@Override
	public void dismiss()
	{
		super.dismiss();
		mDismissTime = System.currentTimeMillis();
	}

	View getSimpleMenuView(Activity rootActivity, String[] itemArray, int containerBackgroundID, int menuItemBackgroundID, int colorOfHorizontalLine,
			int colorOfText)
	{
		LayoutInflater infalInflater = (LayoutInflater) rootActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One divider fewer than items; an empty itemArray makes the size -1 and throws
		// NegativeArraySizeException, so at least one item is required.
		View[] horLines = new View[itemArray.length - 1];

		outMetrics = getDisplayMetric(rootActivity);

		int maxWidth = 0;
		mMenuHeight = 0;
		LinearLayout simpleMenuLayout = (LinearLayout) infalInflater.inflate(containerBackgroundID, null);
		simpleMenuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		for (int i = 0; i < itemArray.length; i++)
		{
			View simpleMenuView = infalInflater.inflate(menuItemBackgroundID, null);
			// The root of the item layout must itself be a TextView, or this cast throws
			// ClassCastException.
			TextView valueTV = (TextView) simpleMenuView;
			int curWidth = 0;

			valueTV.setText(itemArray[i]);

			valueTV.measure(outMetrics.widthPixels, outMetrics.heightPixels);

			curWidth = valueTV.getMeasuredWidth();
			mMenuHeight += valueTV.getMeasuredHeight();
			// Keeps the widest item. For measured widths 120, 180 and 150, maxWidth ends at 180.
			if (maxWidth < curWidth)
			{
				Log.d("", "menuWidth = " + maxWidth);
				maxWidth = valueTV.getMeasuredWidth();
			}

			valueTV.setOnClickListener(mOnClickListener);
			valueTV.setTextColor(colorOfText);
			// A zero-based index that the outer click listener can read with getTag() to tell
			// which item was chosen.
			valueTV.setTag(i);
			simpleMenuLayout.addView(valueTV);

			if (i != itemArray.length - 1)
			{
				horLines[i] = new View(rootActivity);
				horLines[i].setBackgroundColor(colorOfHorizontalLine);
				// WRAP_CONTENT is only a placeholder; the loop below resets every divider to the
				// widest item.
				horLines[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, HOR_LINE_HEIGHT));
				mMenuHeight += horLines[i].getHeight();
				simpleMenuLayout.addView(horLines[i]);
			}

		}
		Log.d("", "menuWidth = " + maxWidth);
		// Gives every divider the widest item's width, for example 180 by 1 pixels, so all lines
		// match.
		for (int i = 0; i < horLines.length; i++)
		{
			horLines[i].setLayoutParams(new LinearLayout.LayoutParams(maxWidth, HOR_LINE_HEIGHT));
		}

		return simpleMenuLayout;
	}

	DisplayMetrics getDisplayMetric(Activity rootActivity)
	{
		Display display = rootActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return outMetrics;
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		mOuterOnClickListener = listener;
	}

	public int getMenuHeight()
	{
		return mMenuHeight;
	}

	/**
	 * Relies on outMetrics, which getSimpleMenuView sets during construction.
	 */
	public void measureMenu()
	{
		getContentView().measure(outMetrics.widthPixels, outMetrics.heightPixels);
	}

	public void setItemInfo(long itemID, DocumentInfo documentInfo)
	{
		setItemId(itemID);
		this.documentInfo = documentInfo;
	}

	public void setItemId(long itemId)
	{
		this.itemId = itemId;
	}

	public long getItemId()
	{
		return itemId;
	}

	public DocumentInfo getDocumentInfo()
	{
		return documentInfo;
	}

	public boolean isDismissTime()
	{
		long clickDelta = (System.currentTimeMillis() - mDismissTime);
		return clickDelta < PRESS_PAUSE;
	}
}
