/*
 * Hosts the store's tabbed ViewPager, backed by RenroroStorePagerAdapter, together with a bottom
 * bar that shows a book count and the current sort order. setCurrentPage is the central step. It
 * records mCurrentFragmentNum, moves the pager, shows or hides the bottom bar, selects the tab's
 * sort popup, restarts the count loader for the tab's item type and refreshes the sort label. The
 * count comes from the max_item column of Catalog.TabsPageLoadStatus. onActivityCreated must build
 * the menu item and popup arrays before calling setCurrentPage, because setCurrentPage indexes
 * both by tab position.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.RenroroStorePagerAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.entities.RenroroPopupMenu;

public class RenroroStoreFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/*
	 * Constant
	 */
	protected static final String	TAG							= "RenroroStoreActivity";
	public static final String		TAB_NUM						= "TAB_NUM";
	/**
	 * Index of the selected tab. The sort click listener uses it to know which tab's sort order to
	 * change.
	 */
	protected int					mCurrentFragmentNum			= 0;

	private static final int		LOADER_MAX_ITEM				= 1;
	/**
	 * The item type is bound as a selection argument, not concatenated.
	 */
	private static final String		SELECT_ITEM_TYPE			= "item_type=? ";

	/*
	 * View
	 */

	private ViewPager				mViewPager;

	/*
	 * Bottom popup menu
	 */
	protected static final int		BOTTOM_MENU_AUTHOR				= 1;
	protected static final int		BOTTOM_MENU_DATE_ADDED			= 2;
	protected static final int		BOTTOM_MENU_RECENTLY_OPENED		= 3;
	protected static final int		BOTTOM_MENU_READIND_TIME_LEFT	= 4;
	
	private RenroroPopupMenu[]		mBottonPopupMenuArray;

	private String[][]				mBottomMenuItemArray;

	private RenroroPopupMenu		mBottonPopupMenu;

	private View					mBottomMenuLayout;

	/*
	 * Library bottom menu
	 */
	private TextView				mLastSyncView;

	private TextView				mSortOrderView;

	/*
	 * onClickListener
	 */
	private int						mTextColor;

	private View.OnClickListener	mOnClickListener;

	/*
	 * Misc
	 */
	private String					mBooksFoundString;

	private SharedPreferences		mPref;

	private RenroroStorePagerAdapter		mRenroroStorePagerAdapter;

	private Dialog						mRetryDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_store, container,
				false);
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

		PagerTabStrip pagerTabStrip = (PagerTabStrip) rootView
				.findViewById(R.id.pager_title_strip);
		pagerTabStrip.setTabIndicatorColor(this.getResources().getColor(
				R.color.light_green));
		pagerTabStrip.setDrawFullUnderline(true);

		mBottomMenuLayout = rootView.findViewById(R.id.bottom_menu);
		// Returning true consumes every touch on the bottom bar, so touches do not pass through to
		// the pages underneath.
		mBottomMenuLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mLastSyncView = (TextView) rootView.findViewById(R.id.last_sync);
		mSortOrderView = (TextView) rootView.findViewById(R.id.sort_order);

		return rootView;
	}
	
	 	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		EntitesController.manageCache(getActivity());
		
		mPref = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());
		// The leading space separates the number; max_item 12 shows as "12" followed by " " and
		// the books_found string.
		mBooksFoundString = " " + getString(R.string.books_found);

		// init pager
		String[] tabsName = this.getResources().getStringArray(
				R.array.bookeenstore_tab_name);
		int[] arrayindex = this.getResources().getIntArray(
				R.array.bookeenstore_tab_int);
		// Tab titles and their index values come from matching resource arrays; the preferences
		// are shared with the adapter.
		mRenroroStorePagerAdapter = new RenroroStorePagerAdapter(
				this.getChildFragmentManager(), tabsName, arrayindex, mPref);
		// A limit equal to the tab count keeps every tab's page alive once created.
		mViewPager.setOffscreenPageLimit(tabsName.length);
		mViewPager.setAdapter(mRenroroStorePagerAdapter);

		mViewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes go through the same path as programmatic page changes. setCurrentItem
				// then targets the page that is already selected.
				setCurrentPage(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Must run before initBottonPopupMenuArray, which reads mBottomMenuItemArray.
		initBottomMenuItemArray();

		// set onClick Listener
		mSortOrderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tabs without sort items have no popup menu.
				if (mBottonPopupMenu != null && !mBottonPopupMenu.isDismissTime()) {
					// A second tap on the sort label closes an open popup.
					if (mBottonPopupMenu.isShowing()) {
						mBottonPopupMenu.dismiss();
					} else {
						// measureMenu must run first so that getMenuHeight has a value.
						mBottonPopupMenu.measureMenu();
						// The offset lifts the popup above the label. For a 200 px menu and a 40
						// px label, the offset is -253, so the menu ends 13 px above the label's
						// top.
						int location = -(mBottonPopupMenu
								.getMenuHeight() + v.getHeight() + 13);
						mBottonPopupMenu.showAsDropDown(v, 0, location);
					}
				}
			}
		});

		mTextColor = this.getResources().getColor(android.R.color.white);
		mOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked item's tag must be an Integer index into the current tab's sort
				// items; any other tag makes the cast fail.
				int idx = ((Integer) v.getTag()).intValue();
				mRenroroStorePagerAdapter.setFragmentSortOrderNum(
						mCurrentFragmentNum, idx);
				mSortOrderView
						.setText(mBottomMenuItemArray[mCurrentFragmentNum][idx]);
			}
		};
		initBottonPopupMenuArray(getActivity(), mBottomMenuItemArray,
				R.drawable.popup_top_dark, R.layout.library_context_menu,
				R.layout.library_context_menu_item, mTextColor, mTextColor,
				mOnClickListener);
		
		Bundle bundle = new Bundle();
		// mCurrentFragmentNum is still 0 here. setCurrentPage(1) below restarts the loader with
		// tab 1's item type.
		bundle.putInt("item_type",
				RenroroStorePagerAdapter.getItemTypeForFragment(mCurrentFragmentNum));
		getLoaderManager().initLoader(LOADER_MAX_ITEM, bundle,
				this);
		
		// Opens on tab 1, whose bottom bar is hidden.
		this.setCurrentPage(1);
	}

	/**
	 * Treats position as a value from bookeenstore_tab_int and converts it to a tab index; a value
	 * with no match is used as an index directly. With values {4,2,7}, position 7 selects tab 2
	 * and position 5 selects tab 5.
	 */
	public void setCurrentPageByIdx(int position) {
		int[] arrayindex = this.getResources().getIntArray(
				R.array.bookeenstore_tab_int);
		for (int i = 0; i < arrayindex.length; i++) {
			if (position == arrayindex[i]) {
				setCurrentPage(i);
				return;
			}
		}
		setCurrentPage(position);
	}

	public void setCurrentPage(int position) {
		
		mCurrentFragmentNum = position;
		// set page
		mViewPager.setCurrentItem(position);

		// set bottom menu
		setBottomMenuCurrentChoose(position);
		setCurrentBottomMenu(position);

		// Load max item
		setCurentMaxItemLoader(position);

		// Set Sort order text;
		setSortOrderText(position);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Popups and the retry dialog are closed so they do not stay attached to a paused screen.
		dismissBottomPopupMenu();
		if (mRetryDialog != null) {
			mRetryDialog.dismiss();
		}
	}

	protected void setCurentMaxItemLoader(int currentFragmentNum) {
		Bundle bundle = new Bundle();
		bundle.putInt("item_type",
				RenroroStorePagerAdapter.getItemTypeForFragment(currentFragmentNum));
		// restartLoader is used because initLoader would keep the existing loader and ignore the
		// new item type.
		getLoaderManager().restartLoader(
				LOADER_MAX_ITEM, bundle, this);
	}

	private void setCurrentBottomMenu(int currentFragmentNum) {
		dismissBottomPopupMenu();
		// Null for tabs with no sort items; the sort click listener checks for that.
		mBottonPopupMenu = mBottonPopupMenuArray[currentFragmentNum];
	}

	/**
	 * Build one popup menu for each tab that has sort order items
	 */
	private void initBottonPopupMenuArray(Activity activity,
			String[][] bottomMenuItemArray, int backgroundDrawableRes,
			int mainMenuLayoutRes, int menuItemLayoutRes, int horLineColor,
			int textColor, View.OnClickListener onClickListener) {

		// Seven fixed slots, so tab positions must stay within 0 to 6. Only slots with a non-null
		// item array get a popup.
		mBottonPopupMenuArray = new RenroroPopupMenu[7];

		for (int i = 0; i < mBottonPopupMenuArray.length; i++) {
			String[] itemArray = bottomMenuItemArray[i];
			if (itemArray != null) {
				mBottonPopupMenuArray[i] = new RenroroPopupMenu(activity,
						itemArray, backgroundDrawableRes, mainMenuLayoutRes,
						menuItemLayoutRes, horLineColor, textColor);
				mBottonPopupMenuArray[i].setOnClickListener(onClickListener);
			}
		}
	}

	private void initBottomMenuItemArray() {
		// Only tabs 5 and 6 get sort items. Other tabs have no popup and their sort label is left
		// unchanged.
		mBottomMenuItemArray = new String[7][];
		mBottomMenuItemArray[5] = this
				.getResources().getStringArray(
						R.array.renroro_store_bestsellers_bottom_menu_item);
		mBottomMenuItemArray[6] = this
				.getResources().getStringArray(
						R.array.renroro_store_free_bottom_menu_item);
	}

	private void setBottomMenuCurrentChoose(int currentFragmentNum) {
		dismissBottomPopupMenu();
		// Tabs 0, 1 and 2 hide the bar. Tabs 3 and 4 show it with the count only, since they have
		// no sort popup.
		if (currentFragmentNum == 1
				|| currentFragmentNum == 0
				|| currentFragmentNum == 2) {
			mBottomMenuLayout.setVisibility(View.GONE);
		} else {
			mBottomMenuLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setSortOrderText(int fragmentNum) {
		// The adapter's stored choice indexes the tab's item list, so it must be less than that
		// list's length.
		int menuNum = mRenroroStorePagerAdapter
				.getFragmentSortOrderMenuNum(fragmentNum);
		String[] fragmentMenuItems = mBottomMenuItemArray[fragmentNum];
		if (fragmentMenuItems != null) {
			String text = fragmentMenuItems[menuNum];
			mSortOrderView.setText(text);
		}
	}

	private void dismissBottomPopupMenu() {
		if (mBottonPopupMenu != null) {
			mBottonPopupMenu.dismiss();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// getInt returns 0 when the key is absent; the value is boxed so it can be turned into the
		// selection string.
		Integer itemType = bundle.getInt("item_type");

		return new CursorLoader(this.getActivity(),
				Catalog.TabsPageLoadStatus.CONTENT_URI, null, SELECT_ITEM_TYPE,
				new String[] { itemType.toString() }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty result leaves the previous count text in place.
		if (cursor.moveToFirst()) {
			int bookFound = cursor.getInt(cursor.getColumnIndex("max_item"));
			mLastSyncView.setText(bookFound + mBooksFoundString);
		}

		

	}

	/**
	 * No cursor is kept, so there is nothing to clear.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	
}
