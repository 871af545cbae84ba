/*
 * Builds the store's tab pages from caller-supplied tab names and an index array. The position
 * chooses the page kind: category list, selection, groups, or a store item list for offers, new
 * releases, bestsellers and free books. Per-tab sort orders live in StoreSortOrders, built from
 * the given SharedPreferences. setFragmentSortOrderNum calls notifyDataSetChanged, which makes the
 * pager call getItemPosition for each page, and SortTabFragment pages receive their new sort
 * string there. instantiateItem sets a class loader on any restored fragment state.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.entities.StoreSortOrders;
import com.renroro.relay.lalibrairie.fragment.CategoryListFragment;
import com.renroro.relay.lalibrairie.fragment.SelectionGroupFragment;
import com.renroro.relay.lalibrairie.fragment.SortTabFragment;
import com.renroro.relay.lalibrairie.fragment.StoreSelectionTabFragment;
import com.renroro.relay.lalibrairie.fragment.StoreTabFragment;

import java.lang.reflect.Field;

public class RenroroStorePagerAdapter extends FragmentStatePagerAdapter {
	public static final int CATEGORIES = 0;         // Must be 0 here because we use the enum as a tab order
	public static final int RENRORO_SELECTION = 1;
	public static final int GROUPS = 2;
	public static final int SPECIAL_OFFERS = 3;
	public static final int NEW_RELEASES = 4;
	public static final int BESTSELLERS = 5;
	public static final int FREE_BOOKS = 6;

	/**
	 * Number of tab constants, 0 through 6.
	 */
	public static final int FRAGMENT_ARRAY_LENGHT = 7;

	// names of the fragment names to display
	private String[] mTabsName;
	/**
	 * Maps each position to the index that getFragment passes to getItemTypeForFragment.
	 */
	private int[] mTabsIndex;

	private StoreSortOrders mSortStrings;

	public RenroroStorePagerAdapter(FragmentManager fm, String[] tabsName, int[] arrayindex,SharedPreferences pref) {
		super(fm);
		this.mTabsName = tabsName;
		this.mTabsIndex = arrayindex;
		mSortStrings = new StoreSortOrders(pref, mTabsName.length);
	}

	@Override
	public Fragment getItem(int position) {
		return getFragment(position);
	}

	@Override
	public int getCount() {
		return mTabsName.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabsName[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object fragment = super.instantiateItem(container, position);

		// The saved fragment state is not accessible, so get it by reflection
		// and give it the class loader of Fragment.
		try {
			Field field = Fragment.class.getDeclaredField("mSavedFragmentState");
			field.setAccessible(true);
			Bundle mSavedFragmentState = (Bundle)field.get(fragment);
			if (mSavedFragmentState != null) {
				mSavedFragmentState.setClassLoader(Fragment.class.getClassLoader());
			}
		} catch (Exception e) {
			// Any failure, such as a missing field, is only logged, and the fragment is returned
			// unchanged.
			Log.w("CustomFragPageAdapt", "Could not get mSavedFragmentState field: " + e);
		}
		return fragment;
	}

	private Fragment getFragment(int num) {
		Fragment result;
		// The item type comes from mTabsIndex[num], but the switch uses num itself. Every position
		// therefore needs an index from 0 to 6, even pages that ignore itemType; otherwise
		// getItemTypeForFragment throws.
		int nidx = mTabsIndex[num];
		int itemType = getItemTypeForFragment(nidx);
		switch (num) {
		case GROUPS:
			result = SelectionGroupFragment.newInstance(true);
			break;
		case CATEGORIES:
			result = CategoryListFragment.newInstance("");
			break;
		case RENRORO_SELECTION:
			result = new StoreSelectionTabFragment();
			break;
		case SPECIAL_OFFERS:
		case NEW_RELEASES:
		case BESTSELLERS:
		case FREE_BOOKS:
			// These four tabs share one fragment class, told apart by item type and position.
			result = StoreTabFragment.newInstance(itemType, num, "");
			break;
		default:
			throw new IllegalArgumentException("No case for tab " + num);
		}
		return result;
	}

	public void setFragmentSortOrderNum(int fragmentNum, int sortOrderNum) {
		// Setting the same order again does nothing, so the pages are not refreshed needlessly.
		if(mSortStrings.getSortNum(fragmentNum)!=sortOrderNum)
		{
			mSortStrings.setSort(fragmentNum, sortOrderNum);
			notifyDataSetChanged();
		}
	}

	public int getFragmentSortOrderMenuNum(int fragmentNum) {
		return mSortStrings.getSortNum(fragmentNum);
	}


	// Maps a tab to the store item type it displays
	public static int getItemTypeForFragment(int num) {
		int result;
		switch (num) {
		case RENRORO_SELECTION:
			result = Catalog.Item.TYPE_SELECTION;
			break;
		case GROUPS:
			// The groups tab has no catalog item type and uses 0.
			result = 0;
			break;
		case SPECIAL_OFFERS:
			result = Catalog.Item.TYPE_DISCOUNT;
			break;
		case NEW_RELEASES:
			result = Catalog.Item.TYPE_RELEASES;
			break;
		case BESTSELLERS:
			result = Catalog.Item.TYPE_BESTSELLERS;
			break;
		case FREE_BOOKS:
			result = Catalog.Item.TYPE_FREE;
			break;
		case CATEGORIES:
			result = Catalog.Item.TYPE_CATEGORIES;
			break;
		default:
			throw new IllegalArgumentException("No item type for " + num);
		}
		return result;
	}
	
	@Override 
	public float getPageWidth(int position) { 
	  // The first page takes half the pager width, so part of the next page shows beside it.
	  return (position == 0) ? 0.5f : 1; 
	} 
	
	@Override
	public int getItemPosition(Object object) {
		// getFragmentNum picks which tab's stored sort string the page receives.
		int res = super.getItemPosition(object);
		// Only the SortTabFragment pages get the sort. The pages are kept and only their sort is
		// updated in place.
		if (object instanceof SortTabFragment) {
			SortTabFragment f = (SortTabFragment) object;
			f.setTabSort(mSortStrings
					.getSortOrderString(f.getFragmentNum()));
		}
		return res;
	}
	
}
