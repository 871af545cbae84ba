package com.renroro.relay.lalibrairie.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renroro.relay.lalibrairie.catalog.SynchItem;

/**
 * The Class LastPurchasesUtils.
 */
public class LastPurchasesUtils {

	/**
	 * Save last purchases.
	 *
	 * @param context the context
	 * @param item the item
	 * @param position the position
	 */
	public static void saveLastPurchases(Context context, SynchItem item, int position) {
		// Each field is stored under "<prefix>_<position>", for example "last_purchase_title_1".
		// clearLastPurchases resets positions 1 and 2.
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREFS_KEY_TITLE + "_" + position, item.getTitle());
		editor.putString(PREFS_KEY_AUTHOR + "_" + position, item.getAuthors());
		editor.putString(PREFS_KEY_COVER + "_" + position, item.getCover_full());
		editor.putString(PREFS_KEY_EAN + "_" + position, item.getEan());
		// apply() writes to disk in the background, but reads in this process see the new values
		// at once.
		editor.apply();
	}
	
	/**
	 * Load last purchases title.
	 *
	 * @param context the context
	 * @param position the position
	 * @return the string
	 */
	public static String loadLastPurchasesTitle(Context context, int position) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "" when nothing was saved for this position or when it was cleared.
		return sharedPreferences.getString(PREFS_KEY_TITLE + "_" + position, "");
	}
	
	/**
	 * Load last purchases author.
	 *
	 * @param context the context
	 * @param position the position
	 * @return the string
	 */
	public static String loadLastPurchasesAuthor(Context context, int position) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(PREFS_KEY_AUTHOR + "_" + position, "");
	}
	
	/**
	 * Load last purchases cover.
	 *
	 * @param context the context
	 * @param position the position
	 * @return the string
	 */
	public static String loadLastPurchasesCover(Context context, int position) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(PREFS_KEY_COVER + "_" + position, "");
	}
	
	/**
	 * Load last purchases ean.
	 *
	 * @param context the context
	 * @param position the position
	 * @return the string
	 */
	public static String loadLastPurchasesEan(Context context, int position) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getString(PREFS_KEY_EAN + "_" + position, "");
	}
	
	/**
	 * Clear last purchases.
	 *
	 * @param context the context
	 */
	public static void clearLastPurchases(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// Entries are overwritten with "" rather than removed, so the loaders return "" either
		// way. Positions other than 1 and 2 keep their values.
		editor.putString(PREFS_KEY_TITLE + "_" + 1, "");
		editor.putString(PREFS_KEY_AUTHOR + "_" + 1, "");
		editor.putString(PREFS_KEY_COVER + "_" + 1, "");
		editor.putString(PREFS_KEY_EAN + "_" + 1, "");
		
		editor.putString(PREFS_KEY_TITLE + "_" + 2, "");
		editor.putString(PREFS_KEY_AUTHOR + "_" + 2, "");
		editor.putString(PREFS_KEY_COVER + "_" + 2, "");
		editor.putString(PREFS_KEY_EAN + "_" + 2, "");
		
		editor.apply();
	}
	
	/** The Constant PREFS_KEY_TITLE. */
	public static final String PREFS_KEY_TITLE = "last_purchase_title";
	
	/** The Constant PREFS_KEY_AUTHOR. */
	public static final String PREFS_KEY_AUTHOR = "last_purchase_author";
	
	/** The Constant PREFS_KEY_COVER. */
	public static final String PREFS_KEY_COVER = "last_purchase_cover";
	
	/** The Constant PREFS_KEY_EAN. */
	public static final String PREFS_KEY_EAN = "last_purchase_ean";
}
