/*
 * A popup menu variant that puts its items and dividers into a nested container. The superclass
 * constructor calls getSimpleMenuView, and because of dynamic dispatch this class's override runs
 * there. Item measuring, widest-width tracking, height summing, click wiring and divider sizing
 * follow the same steps as the superclass. The outer inflated layout is still what becomes the
 * popup's content view.
 */
package com.renroro.relay.lalibrairie.entities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;

/**
 * Same menu, but items and the lines between them go into the child view with id LinearLayout1
 * inside the inflated container.
 */
public class RenroroScrollablePopupMenu extends RenroroPopupMenu
{

	/**
	 * Only delegates; the menu is built inside the superclass constructor through the override
	 * below.
	 */
	public RenroroScrollablePopupMenu(Activity rootActivity, String[] itemArray, int menuBackgroundID, int menuContainerBackgroundID,
			int menuItemBackgroundID, int colorOfHorizontalLine, int colorOfText)
	{
		super(rootActivity, itemArray, menuBackgroundID, menuContainerBackgroundID, menuItemBackgroundID, colorOfHorizontalLine, colorOfText);
	}

	/**
	 * The container layout must hold a LinearLayout with id LinearLayout1, or menuItemContainer is
	 * null and the first addView throws.
	 */
	@Override
	View getSimpleMenuView(Activity rootActivity, String[] itemArray, int containerBackgroundID, int menuItemBackgroundID, int colorOfHorizontalLine,
			int colorOfText)
	{
		LayoutInflater infalInflater = (LayoutInflater) rootActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// An empty itemArray makes the size -1 and throws, as in the superclass.
		View[] horLines = new View[itemArray.length - 1];

		outMetrics = getDisplayMetric(rootActivity);

		int maxWidth = 0;
		mMenuHeight = 0;
		LinearLayout simpleMenuLayout = (LinearLayout) infalInflater.inflate(containerBackgroundID, null);
		simpleMenuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Items go into this inner layout, but simpleMenuLayout is returned, so whatever surrounds
		// LinearLayout1 in the container layout stays around the items.
		LinearLayout menuItemContainer = (LinearLayout) simpleMenuLayout.findViewById(R.id.LinearLayout1);
		for (int i = 0; i < itemArray.length; i++)
		{
			View simpleMenuView = infalInflater.inflate(menuItemBackgroundID, null);
			TextView valueTV = (TextView) simpleMenuView;
			int curWidth = 0;

			valueTV.setText(itemArray[i]);

			valueTV.measure(outMetrics.widthPixels, outMetrics.heightPixels);

			curWidth = valueTV.getMeasuredWidth();
			// Counts only the items and dividers, not any other views the container layout holds.
			mMenuHeight += valueTV.getMeasuredHeight();
			if (maxWidth < curWidth)
			{
				Log.d("", "menuWidth = " + maxWidth);
				maxWidth = valueTV.getMeasuredWidth();
			}

			valueTV.setOnClickListener(mOnClickListener);
			valueTV.setTextColor(colorOfText);
			valueTV.setTag(i);
			menuItemContainer.addView(valueTV);

			if (i != itemArray.length - 1)
			{
				horLines[i] = new View(rootActivity);
				horLines[i].setBackgroundColor(colorOfHorizontalLine);
				horLines[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, HOR_LINE_HEIGHT));
				mMenuHeight += horLines[i].getHeight();
				menuItemContainer.addView(horLines[i]);
			}

		}
		Log.d("", "menuWidth = " + maxWidth);
		// Widens every divider to the widest item after all items are measured.
		for (int i = 0; i < horLines.length; i++)
		{
			horLines[i].setLayoutParams(new LinearLayout.LayoutParams(maxWidth, HOR_LINE_HEIGHT));
		}

		return simpleMenuLayout;
	}
}
