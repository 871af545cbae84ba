/*
 * Caches the user's shelf in the default SharedPreferences as indexed EAN and download-link pairs,
 * with a count, a save timestamp and two flags. The actual flag plus the timestamp decide
 * freshness: data saved within ten minutes and not cleared counts as current. The empty flag
 * separately records that the last save was an empty shelf. Saving a shelf or an empty shelf
 * refreshes both the timestamp and the actual flag.
 */
package com.renroro.relay.lalibrairie.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renroro.relay.lalibrairie.catalog.ItemsPageSynch;

import java.util.Hashtable;

public class ShelfCache {

	public static void saveUserShelf(Context context, ItemsPageSynch shelf) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// The count tells loadUserShelf how many indexed keys to read. Keys left from an earlier,
		// larger save stay stored but are not read.
		editor.putInt(KEY_SHELF_CAHCE_COUNT_BOOKS, shelf.getItems().length);
		
		for(int i = 0; i < shelf.getItems().length; i++) {
			editor.putString(KEY_SHELF_CAHCE_EAN + "_" + i, shelf.getItems()[i].getEan());
			editor.putString(KEY_SHELF_CAHCE_LINK + "_" + i, shelf.getItems()[i].getLinkToDownload());
		}
		
		long currentTime = System.currentTimeMillis();
		editor.putLong(KEY_SHELF_CACHE_LAST_SAVE, currentTime);
		editor.putBoolean(KEY_SHELF_CACHE_IS_ACTUAL, true);
		// A non-empty save always resets the empty flag.
		editor.putBoolean(KEY_SHELF_CAHCE_IS_EMPTY, false);
		
		editor.apply();
	}
	
	public static boolean isActualCahce(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		long currentTime = System.currentTimeMillis();
		// A missing timestamp reads as 0, so a cache that was never saved is always stale.
		long last = sharedPreferences.getLong(KEY_SHELF_CACHE_LAST_SAVE, 0l);
				
		// The cache is current only if it was saved at most 600000 ms ago and not cleared. Saved
		// at t and checked at t+600000 it is current; at t+600001 it is stale.
		if(currentTime - last <= SHELF_CACHE_TIME && sharedPreferences.getBoolean(KEY_SHELF_CACHE_IS_ACTUAL, false))
			return true;
		else {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			// A stale or cleared cache also drops the empty flag, so isUserShelfEmpty returns
			// false after this.
			editor.putBoolean(KEY_SHELF_CAHCE_IS_EMPTY, false);
			editor.apply();
			return false;
		}
	}
		
	/**
	 * Rebuilds an EAN-to-link table. Duplicate EANs collapse to the last index read, and a missing
	 * key reads back as "".
	 */
	public static Hashtable<String, String> loadUserShelf(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		Hashtable<String, String> book = new Hashtable<String, String>();
		for(int i = 0; i < sharedPreferences.getInt(KEY_SHELF_CAHCE_COUNT_BOOKS, 0); i++) {			
			book.put(sharedPreferences.getString(KEY_SHELF_CAHCE_EAN + "_" + i, ""), sharedPreferences.getString(KEY_SHELF_CAHCE_LINK + "_" + i, ""));
		}
		return book;
	}
	
	/**
	 * Records an empty shelf as fresh with a count of 0, so loadUserShelf returns an empty table.
	 */
	public static void saveEmptyUserShelf(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putBoolean(KEY_SHELF_CAHCE_IS_EMPTY, true);
		
		long currentTime = System.currentTimeMillis();
		editor.putLong(KEY_SHELF_CACHE_LAST_SAVE, currentTime);
		editor.putBoolean(KEY_SHELF_CACHE_IS_ACTUAL, true);
		editor.putInt(KEY_SHELF_CAHCE_COUNT_BOOKS, 0);
		
		editor.apply();
	}
	
	public static boolean isUserShelfEmpty(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(KEY_SHELF_CAHCE_IS_EMPTY, false);	
	}
	
	/**
	 * Only the actual flag is cleared, which makes isActualCahce false; the stored pairs and
	 * timestamp remain.
	 */
	public static void clearUserCache(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_SHELF_CACHE_IS_ACTUAL, false);
		editor.apply();
	}
	
	/**
	 * 10 × 60 × 1000 ms, i.e. ten minutes of validity.
	 */
	private static final long SHELF_CACHE_TIME = 10 * 60 * 1000; 
	
	public static final String KEY_SHELF_CAHCE_IS_EMPTY = "shelf_cahce_empty"; 
	
	public static final String KEY_SHELF_CACHE_LAST_SAVE = "shelf_cache_last_save";
	
	public static final String KEY_SHELF_CACHE_IS_ACTUAL = "shelf_cache_actual";
	
	public static final String KEY_SHELF_CAHCE_COUNT_BOOKS = "shelf_cahce_count_books";
	
	public static final String KEY_SHELF_CAHCE_LINK = "shelf_cahce_link"; 
	public static final String KEY_SHELF_CAHCE_EAN = "shelf_cahce_ean";
}
