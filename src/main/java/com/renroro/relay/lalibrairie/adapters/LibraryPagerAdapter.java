/*
 * Supplies the library's tab pages: each page is a new LibraryTabFragment whose arguments carry an
 * SQL-like selection for its tab, plus the current sort order and view mode. Both display settings
 * are loaded from SharedPreferences in the constructor and written back whenever they change. A
 * change calls notifyDataSetChanged, which makes the pager call getItemPosition on each live
 * fragment. That override pushes the new settings into the existing fragment and keeps it in place
 * instead of recreating it.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.fragment.LibraryTabFragment;

public class LibraryPagerAdapter extends FragmentStatePagerAdapter {
	
	/**
	 * Tab positions. getTabArguments maps only these four, so getCount, which is the length of the
	 * names array, must not exceed four or getItem throws for the extra positions.
	 */
	public static final int TRIALS = 1;
	public static final int LATEST_READIND = 0;
	public static final int ALL = 2;
	public static final int FINISHED_BOOKS = 3;
	private static final String LAST_READ_NOT_NULL = "last_read IS NOT NULL";
	private static final String IS_NOT_FINISHED = "is_finished=0";
	private static final String IS_FINISHED = "is_finished=1";
	private static final String IS_TRIALS = "is_trial=1";
	private static final String PREF_LIBRARY_SORT_ORDER = "library_sort_order";
	private static final String PREF_LIBRARY_VIEW_MODE = "library_view_mode";
	private String[] mTabsName;
	private SharedPreferences mPref;
	private int mBooksSortOrder;
	// 0: list view, 1: grid view
	private int mBooksViewMode;

	/**
	 * Sort choices kept in preferences and in mBooksSortOrder. getSortOrderString turns each one
	 * into an ORDER BY clause, and author is used when nothing has been saved yet.
	 */
	private static final int BOTTOM_MENU_TITLE = 0;
	private static final int BOTTOM_MENU_AUTHOR = 1;
	private static final int BOTTOM_MENU_RECENTLY_OPENED = 2;
	
	public LibraryPagerAdapter(FragmentManager fm, String[] name, SharedPreferences pref) {
		super(fm);
		mTabsName = name;
		mPref = pref;
		mBooksSortOrder = mPref.getInt(PREF_LIBRARY_SORT_ORDER, BOTTOM_MENU_AUTHOR);
		mBooksViewMode = mPref.getInt(PREF_LIBRARY_VIEW_MODE, 0);
	}
	
	private String getSortOrderString(int sortOrderMenuNum) {
		switch (sortOrderMenuNum) {
		case BOTTOM_MENU_TITLE: return "title ASC";
		case BOTTOM_MENU_AUTHOR: return "author ASC";
		case BOTTOM_MENU_RECENTLY_OPENED: return "last_read DESC";
		default:throw new IllegalArgumentException("Wrong menu item " + sortOrderMenuNum);
		}
	}
	
	protected Bundle getTabArguments(int position) {
		Bundle extras = new Bundle();
		switch (position) {
		case LATEST_READIND:
			// Latest reading means books opened at least once and not yet finished.
			extras.putString("selections", LAST_READ_NOT_NULL + " AND " + IS_NOT_FINISHED);
			break;
		case TRIALS:
			extras.putString("selections", IS_TRIALS);
			break;
		case ALL:
			// An empty selection for the All tab, so no book is filtered out.
			extras.putString("selections", "");
			break;
		case FINISHED_BOOKS:
			extras.putString("selections", IS_FINISHED);
			break;
		default: throw new IllegalArgumentException("No case for tab " + position);
		}
		return extras;
	}

	@Override
	public Fragment getItem(int position) {
	    LibraryTabFragment listFrag = new LibraryTabFragment();
	    Bundle extras = getTabArguments(position);
	    listFrag.setArguments(extras);
		// The Bundle is the same object already handed to setArguments, so these later puts still
		// reach the fragment.
		extras.putString("sort_order", getSortOrderString(mBooksSortOrder));
		extras.putInt("view_type", mBooksViewMode);
	    return listFrag;
	}

	@Override
	public int getCount() {
		return mTabsName.length;
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
    	return mTabsName[position];
    }

	/**
	 * Only 0 to 2 are valid; any other value throws later in getSortOrderString, when it is called
	 * from getItemPosition or getItem. The field is set before notifyDataSetChanged because
	 * getItemPosition reads it during that call. Passing the current value refreshes and saves
	 * nothing.
	 */
	public void setFragmentBooksSortOrder(int sortOrderNumber) {
		if(mBooksSortOrder != sortOrderNumber) {
			mBooksSortOrder = sortOrderNumber;
			notifyDataSetChanged();
			mPref.edit().putInt(PREF_LIBRARY_SORT_ORDER, sortOrderNumber).apply();
		}
	}

	public int getFragmentBooksSortOrder() {
		return mBooksSortOrder;
	}
	
	/**
	 * Flips the mode between 0 and 1, refreshes the live fragments through getItemPosition, then
	 * saves the new mode asynchronously with apply.
	 */
	public void changeFragmentViewMode()
	{
		if (mBooksViewMode == 0) {
			mBooksViewMode = 1;
		} else {
			mBooksViewMode = 0;
		}
		notifyDataSetChanged();
		mPref.edit().putInt(PREF_LIBRARY_VIEW_MODE, mBooksViewMode).apply();
	}
	
	/**
	 * The icon shows the mode the button would switch to: the grid icon while in list mode (0),
	 * the list icon while in grid mode.
	 */
	public int getFragmentViewModeIcon() {
		return (mBooksViewMode == 0) ? R.drawable.ic_view_as_grid : R.drawable.ic_view_as_list;
	}
	
	@Override
	public int getItemPosition(Object object) {
		// The base PagerAdapter returns POSITION_UNCHANGED, so fragments are kept and only updated
		// through the two setters below.
		int res = super.getItemPosition(object);
		LibraryTabFragment frgmt = (LibraryTabFragment) object;
		frgmt.setSortOrder(getSortOrderString(mBooksSortOrder));
		frgmt.setViewMode(mBooksViewMode);
		return res;
	}
}
