/*
 * Keeps a bottom-menu sort number for each store pager fragment in an array indexed by fragment
 * number. It persists each number in SharedPreferences and maps it to that fragment's sort string.
 * Only RenroroStorePagerAdapter.BESTSELLERS and FREE_BOOKS have preference keys and string tables.
 * The constructor loads both, setSort saves one, and getSortOrderString reads the array through
 * getSortString.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renroro.relay.lalibrairie.adapters.RenroroStorePagerAdapter;

public class StoreSortOrders {

	protected static final String SORT_BESTSELLERS_LAST_7_DAYS = "week";
	protected static final String SORT_BESTSELLERS_LAST_30_DAYS = "month";

	public static final String SORT_BESTSELLER = "bestsellers";
	public static final String SORT_NEW = "releases";
	public static final String SORT_LOW_TO_HIGH_PRICE = "price_asc";
	public static final String SORT_A_TO_Z = "a_to_z";
	public static final String SORT_Z_TO_A = "z_to_a";

	private static final String PREF_STORE_BESTSELLERS_SORT_ORDER = "store_bestsellers_sort_order";
	private static final String PREF_STORE_FREE_SORT_ORDER = "store_free_sort_order";

	protected static final int BOTTOM_MENU_BESTSELLERS_LAST_7_DAYS = 0;
	protected static final int BOTTOM_MENU_BESTSELLERS_LAST_30_DAYS = 1;
	private static final int BOTTOM_MENU_FREE_NEW = 0;
	private static final int BOTTOM_MENU_FREE_A_TO_Z = 1;
	private static final int BOTTOM_MENU_FREE_Z_TO_A = 2;

	/**
	 * Sized by the constructor; entries for fragments without a key stay 0.
	 */
	private int[] sortOrders;
	private SharedPreferences pref;

	public StoreSortOrders( SharedPreferences pref, int fragmentArrayLenght ) {
		this.pref = pref;
		sortOrders = new int[fragmentArrayLenght];
		loadAllSortOrders();
	}

	public void setSort(int fragmentNum, int menuNum) {

		// fragmentNum must be a valid index or this throws ArrayIndexOutOfBoundsException. menuNum
		// is not checked, so a bad number is stored and only fails later in getSortOrderString.
		if (sortOrders[fragmentNum] != menuNum) {
			sortOrders[fragmentNum] = menuNum;

			String prefKey = getSortOrderPrefKey( fragmentNum );

			if ( !TextUtils.isEmpty( prefKey ) ) {

				pref.edit().putInt(prefKey, menuNum).apply();
			}
			else {

				// Reached for any fragment other than the two with keys, after the array entry has
				// already changed.
				throw new IllegalArgumentException( "No preferenes field for fragment " + fragmentNum );
			}

		}
	}

	// 5 is the bestsellers fragment, 6 the free books fragment
	private void loadAllSortOrders() {

		loadSortOrder( RenroroStorePagerAdapter.BESTSELLERS );
		loadSortOrder( RenroroStorePagerAdapter.FREE_BOOKS );
	}

	private void loadSortOrder( int fragmentNum ) {

		// Menu 0 is the default for both fragments: "week" for bestsellers, "releases" for free
		// books.
		final int defaultSortOrder = 0;

		// Skips a fragment number outside the array, so a short array leaves that entry unloaded
		// instead of throwing.
		if ( ( fragmentNum >= 0 ) && ( fragmentNum < sortOrders.length ) )

			sortOrders[fragmentNum] = pref.getInt(getSortOrderPrefKey(fragmentNum), defaultSortOrder);
	}

	public int getSortNum(int fragmentNum) {
		return sortOrders[fragmentNum];
	}

	private String getSortOrderPrefKey(int fragmentNum) {

		String key = null;

		switch (fragmentNum) {

			case RenroroStorePagerAdapter.BESTSELLERS: {

				key = PREF_STORE_BESTSELLERS_SORT_ORDER;
				break;
			}

			case RenroroStorePagerAdapter.FREE_BOOKS: {

				key = PREF_STORE_FREE_SORT_ORDER;
				break;
			}

			default: {

				break;
			}
		}
		return key;
	}

	public String getSortOrderString(int fragmentNum) {

		return getSortString(fragmentNum, sortOrders[fragmentNum]);
	}

	private String getSortString(int fragmentNum, int menuNum) {

		String s = null;

		// Unlike a bad menu number, an unknown fragment is no error here and yields null.
		switch (fragmentNum) {

			case RenroroStorePagerAdapter.BESTSELLERS: {

				s = bestsellersSortString(menuNum);
				break;
			}

			case RenroroStorePagerAdapter.FREE_BOOKS: {

				s = freeSortString(menuNum);
				break;
			}

			default: {

				break;
			}
		}
		return s;
	}

	private String freeSortString(int menuNum) {
		String ret = null;

		// Free books offer menus 0 to 2, which map to new releases, then A to Z, then Z to A; for
		// example, 2 gives "z_to_a".
		switch (menuNum) {

			case BOTTOM_MENU_FREE_NEW: {

				ret = SORT_NEW;
				break;
			}

			case BOTTOM_MENU_FREE_A_TO_Z: {

				ret = SORT_A_TO_Z;
				break;
			}

			case BOTTOM_MENU_FREE_Z_TO_A: {

				ret = SORT_Z_TO_A;
				break;
			}

			default: {

				throw new IllegalArgumentException("Bad free menu num " + menuNum);
			}
		}
		return ret;
	}

	private String bestsellersSortString(int menuNum) {
		String ret = null;

		// Bestsellers offer only 0 ("week") and 1 ("month"), so a number that is valid for free
		// books, such as 2, throws here.
		switch (menuNum) {

			case BOTTOM_MENU_BESTSELLERS_LAST_7_DAYS: {

				ret = SORT_BESTSELLERS_LAST_7_DAYS;
				break;
			}

			case BOTTOM_MENU_BESTSELLERS_LAST_30_DAYS: {

				ret = SORT_BESTSELLERS_LAST_30_DAYS;
				break;
			}

			default: {

				throw new IllegalArgumentException("Bad bestsellers menu num " + menuNum);
			}
		}

		return ret;
	}
}
