/*
 * Supplies the pages of a category's tabbed pager: position 0 lists the subcategories of the given
 * category code, and positions 1 and 2 list that category's store items, unsorted or sorted as
 * bestsellers. The tab count and titles come from the names array passed to the constructor.
 * getFragment throws for any position above 2, so that array may hold at most three names.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.fragment.CategoryListFragment;
import com.renroro.relay.lalibrairie.fragment.StoreCategoryTabFragment;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

	public static final int CATEGORIES = 0;
	public static final int ALL = 1;
	public static final int BESTSELLERS = 2;

	// names of the fragment names to display
	private String[] mTabsName;
	/**
	 * Category code shared by every page this adapter creates, so all tabs show the same category.
	 */
	private String mCategoryCode;

	public CategoryPagerAdapter(FragmentManager fm, String[] tabsName, String categoryCode) {
		super(fm);
		this.mTabsName = tabsName;
		this.mCategoryCode = categoryCode;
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

	private Fragment getFragment(int num) {
		Fragment result;
		switch (num) {
		
		case CATEGORIES:
			// CATEGORIES gets a subcategory list, while the two item tabs below receive the tab
			// position num as their fragment number, plus a sort string: "" for ALL and
			// "bestsellers" for BESTSELLERS.
			result = CategoryListFragment.newInstance(mCategoryCode);
			break;
		case ALL:
			result = StoreCategoryTabFragment.newCategoryInstance(Catalog.Item.TYPE_CATEGORIES, num, mCategoryCode, "");
			break;
		case BESTSELLERS:
			result = StoreCategoryTabFragment.newCategoryInstance(Catalog.Item.TYPE_CATEGORIES_BESTSELLER_BOOKS, num, mCategoryCode, "bestsellers");
			break;
		default:
			throw new IllegalArgumentException("No case for tab " + num);
		}
		return result;
	}

	public static int getItemTypeForFragment(int num) {
		return 0;
	}
	
	@Override 
	public float getPageWidth(int position) { 
	  // Each page's width is a fraction of the pager width, so the half-width first page leaves
	  // room to show part of the next page beside it.
	  return (position == 0) ? 0.5f : 1; 
	}
	
}
