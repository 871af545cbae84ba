/*
 * Keeps one sort choice for the store category list as a bottom-menu number. The constructor loads
 * it from SharedPreferences, and setSort updates memory and preferences together.
 * getSortOrderString maps the number to one of the StoreSortOrders sort strings.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.SharedPreferences;
import android.text.TextUtils;

public class CategorySortOrders {

	private static final String PREF_STORE_CATEGORIES_SORT_ORDER = "store_categories_sort_order";
	
	private static final int BOTTOM_MENU_CATEGORY_BESTSELLER = 0;
	private static final int BOTTOM_MENU_CATEGORY_NEW = 1;
	private static final int BOTTOM_MENU_CATEGORY_LOW_TO_HIGH_PRICE = 2;
	private static final int BOTTOM_MENU_CATEGORY_A_TO_Z = 3;
	private static final int BOTTOM_MENU_CATEGORY_Z_TO_A = 4;

	/**
	 * Holds a menu number from 0 to 4; setSort accepts any other value, but getSortOrderString
	 * then throws.
	 */
	private int sortOrder;
	private SharedPreferences pref;


	public CategorySortOrders( SharedPreferences pref ) {
		this.pref = pref;
		loadSortOrder();
	}

	public void setSort(int menuNum) {

		// Writes only on a real change, so picking the current order again costs no preference
		// edit.
		if ( sortOrder != menuNum ) {

			sortOrder = menuNum;

			String prefKey = getSortOrderPrefKey();

			if ( !TextUtils.isEmpty( prefKey ) ) {

				pref.edit().putInt(prefKey, menuNum).apply();
			}
			else {

				throw new IllegalArgumentException( "No preferenes field " + CategorySortOrders.class.getName() );
			}
		}
	}

	private void loadSortOrder() {

		// With nothing saved yet the order is 1, which maps to StoreSortOrders.SORT_NEW
		// ("releases").
		int defaultSortOrder = BOTTOM_MENU_CATEGORY_NEW;

		sortOrder = pref.getInt(getSortOrderPrefKey(), defaultSortOrder);
	}

	public int getSortNum() {
		return sortOrder;
	}

	private String getSortOrderPrefKey() {

		return PREF_STORE_CATEGORIES_SORT_ORDER;
	}

	public String getSortOrderString() {

		return getSortString(sortOrder);
	}

	private String getSortString(int menuNum) {

		return categoriesSortString(menuNum);
	}

	private String categoriesSortString(int menuNum) {

		String ret = null;

		// Example: 3 gives StoreSortOrders.SORT_A_TO_Z ("a_to_z"); 5 or -1 falls through to the
		// exception.
		switch (menuNum) {

			case BOTTOM_MENU_CATEGORY_BESTSELLER: {

				ret = StoreSortOrders.SORT_BESTSELLER;
				break;
			}

			case BOTTOM_MENU_CATEGORY_NEW: {

				ret = StoreSortOrders.SORT_NEW;
				break;
			}

			case BOTTOM_MENU_CATEGORY_LOW_TO_HIGH_PRICE: {

				ret = StoreSortOrders.SORT_LOW_TO_HIGH_PRICE;
				break;
			}

			case BOTTOM_MENU_CATEGORY_A_TO_Z: {

				ret = StoreSortOrders.SORT_A_TO_Z;
				break;
			}

			case BOTTOM_MENU_CATEGORY_Z_TO_A: {

				ret = StoreSortOrders.SORT_Z_TO_A;
				break;
			}

			default: {

				throw new IllegalArgumentException("Bad categories menu num " + menuNum);
			}
		}

		return ret;
	}
}
