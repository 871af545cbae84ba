/*
 * Runs catalogue, selection, text, basket, card and shelf requests on an IntentService worker
 * thread, one intent at a time. Each intent carries an integer verb that selectVerbAction routes
 * to a fetch method. Most catalogue fetches first check a cache kept in content-provider tables or
 * SharedPreferences, then call HttpRequestManager, parse the JSON with Gson or org.json, store the
 * rows, and report through the ResultReceiver taken from the same intent. isPageLoad inserts a
 * page-status row before a fetch, and updatePageStatus only updates an existing row, so that check
 * must come first. Parsed baskets, cards, home items and selection tables sit in static fields
 * that other code reads through the static getters.
 */
package com.renroro.relay.lalibrairie.service;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.catalog.ApiText;
import com.renroro.relay.lalibrairie.catalog.BookItem;
import com.renroro.relay.lalibrairie.catalog.CategoryTreeElement;
import com.renroro.relay.lalibrairie.catalog.GroupItem;
import com.renroro.relay.lalibrairie.catalog.HomeScreenItem;
import com.renroro.relay.lalibrairie.catalog.HomeScreenItemWithEbooks;
import com.renroro.relay.lalibrairie.catalog.ItemsPage;
import com.renroro.relay.lalibrairie.catalog.ItemsPageSynch;
import com.renroro.relay.lalibrairie.catalog.SelectionGroupItem;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.CreditCard;
import com.renroro.relay.lalibrairie.entities.PurchaseBasket;
import com.renroro.relay.lalibrairie.exception.ServerRequestException;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.http.HttpResult;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;
import com.renroro.relay.lalibrairie.utils.ShelfCache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * IntentService hands intents to onHandleIntent one after another on its worker thread, so the
 * instance fields mReceiver and currentSearchKeywords describe only the intent now being handled.
 */
public class RenroroStoreRestService extends IntentService {
	private static final String TAG = RenroroStoreRestService.class.getName();

	public static final int RENRORO_STORE_REST_SERVICE = 1;
	public static final int IMAGE_LOADER_SERVICE = 2;

	/**
	 * Values for EXTRA_REST_SELECTION_TYPE. getSelectionItemType maps each one to a Catalog.Item
	 * type, and any other value makes it throw.
	 */
	public static final int SELECTION_01 = 1;
	public static final int SELECTION_02 = 2;
	public static final int SELECTION_BANNER = 3;
	public static final int SELECTION_BOOKS = 4;

	/**
	 * Intent extra keys. VERB is required by onHandleIntent; the others are read only by the verbs
	 * that need them.
	 */
	public static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
	public static final String EXTRA_REST_VERB = "VERB";
	public static final String EXTRA_REST_NEXT_PAGE = "NEXT_PAGE";
	public static final String EXTRA_REST_ITEM_TYPE = "EXTRA_REST_ITEM_TYPE";
	public static final String EXTRA_REST_LOAD_NEXT_PAGE = "EXTRA_REST_LOAD_NEXT_PAGE";
	public static final String EXTRA_REST_PAGE_NUM = "EXTRA_REST_PAGE_NUM";
	public static final String EXTRA_REST_SORT = "EXTRA_REST_SORT";
	public static final String EXTRA_REST_EAN = "EXTRA_REST_EAN";
	public static final String EXTRA_REST_GEO_COUNTRY = "EXTRA_REST_GEO_COUNTRY";
	public static final String EXTRA_REST_PRICE = "EXTRA_REST_PRICE";
	public static final String EXTRA_REST_SAVE_CARD = "EXTRA_REST_SAVE_CARD";
	public static final String EXTRA_REST_CATEGORY_CODE = "EXTRA_REST_CATEGORY_CODE";
	public static final String EXTRA_REST_SELECTION_ID = "EXTRA_REST_SELECTION_ID";
	public static final String EXTRA_REST_SELECTION_TYPE = "EXTRA_REST_SELECTION_TYPE";
	public static final String EXTRA_REST_TOKEN = "EXTRA_REST_TOKEN";
	public static final String EXTRA_EBOOK_ID = "EXTRA_EBOOK_ID";
	public static final String EXTRA_EBOOK_BY_ID = "EXTRA_EBOOK_BY_ID";
	public static final String EXTRA_EBOOKS_FROM_AUTHOR = "EXTRA_EBOOKS_FROM_AUTHOR";
	public static final String EXTRA_REST_TEXT_ID = "TEXT_ID";

	/**
	 * 0x1000 is 4096 and 0x1001 is 4097, well clear of the request verbs below, which run from 1
	 * to 28.
	 */
	public static final int CLEAR_CATALOG_CACHE = 0x1000;
	public static final int CLEAR_ITEM_TYPE = 0x1001;

	/**
	 * Result code passed to every mReceiver.send in this class, whether or not the request failed.
	 * The outcome is carried by the bundle's keys.
	 */
	public static final int ERROR = 1;

	/**
	 * RELOAD is 256 and RESET is 257.
	 */
	public static final int RELOAD = 0x100;
	public static final int RESET = RELOAD + 1;

	/**
	 * Derived verb values: GET_CATEGORY_BOOKS_BY_CODE 7, GET_SELECTION 8,
	 * GET_SELECTION_BOOKS_BY_ID 9, GET_TEXT 10. Then GET_SEARCH 17, GET_CREDIT_CARD 18, ADD 19,
	 * REMOVE 20, CREATE 21, UPDATE_BASKET 22, PAYMENT_PROCESS 23, GET_BASKET 24, GET_HOME_CONFIG
	 * 25, IS_BOOK_IN_THE_CLOUD 26, GET_SELECTION_GROUP 27, GET_SELECTION_GROUP_ID 28. With 5, 6
	 * and 16 set directly, no two verbs share a value.
	 */
	public static final int GET_ITEM_PAGE = 1;
	public static final int GET_CATEGORY_BOOKS_BY_CODE = GET_ITEM_PAGE + 6;
	public static final int GET_SELECTION = GET_CATEGORY_BOOKS_BY_CODE + 1;
	public static final int GET_SELECTION_BOOKS_BY_ID = GET_SELECTION + 1;
	public static final int GET_TEXT = GET_SELECTION_BOOKS_BY_ID + 1;
	public static final int GET_CATEGORY_TREE = 6;
	public static final int GET_EBOOK_BY_ID = 5;
	public static final int GET_EBOOKS_FROM_AUTHOR = 16;
	public static final int GET_SEARCH = GET_EBOOKS_FROM_AUTHOR + 1;
	public static final int GET_CREDIT_CARD = GET_EBOOKS_FROM_AUTHOR + 2;
	public static final int ADD_CREDIT_CARD = GET_CREDIT_CARD + 1;
	public static final int REMOVE_CREDIT_CARD = ADD_CREDIT_CARD + 1;
	public static final int CREATE_CREDIT_CARD = REMOVE_CREDIT_CARD + 1;
	public static final int UPDATE_BASKET = CREATE_CREDIT_CARD + 1;
	public static final int PAYMENT_PROCESS = UPDATE_BASKET + 1;
	public static final int GET_BASKET = PAYMENT_PROCESS + 1;
	public static final int GET_HOME_CONFIG = GET_BASKET + 1;
	public static final int IS_BOOK_IN_THE_CLOUD = GET_HOME_CONFIG + 1;
	public static final int GET_SELECTION_GROUP = IS_BOOK_IN_THE_CLOUD + 1;
	public static final int GET_SELECTION_GROUP_ID = GET_SELECTION_GROUP + 1;
	/**
	 * Preference keys that clearSelectionGroupsCache resets to false or 0 alongside the
	 * selection-group cache size.
	 */
	public static final String CACHE_SELECTION_IMAGES = "SELECTION_IMAGES";
	public static final String PREFS_IMAGES_DOWNLOAD_GROUPS = "IMAGE_SELECTION_DOWNLOADED_GROUPS";
	public static final String PREFS_IMAGES_DOWNLOAD_SELECTIONS = "IMAGE_SELECTION_DOWNLOADED_SELECTIONS";

	/**
	 * Bundle keys placed in replies sent to mReceiver.
	 */
	public static final String RESULT_MESSAGE = "RESULT_MESSAGE";
	public static final String RESULT_EXTRA_LINK_FOR_DOWNLOAD = "RESULT_LINK";

	public static final String RESULT_ERROR_CODE = "RESULT_ERROR_CODE";
	public static final String RESULT_ERROR_MESSAGE = "RESULT_ERROR_MESSAGE";

	public static final String RESULT_MAX_RESULTS = "RESULT_MAX_RESULTS";
	public static final String RESULT_CURRENT_PAGE = "RESULT_CURRENT_PAGE";
	public static final String RESULT_LOAD_ITEM = "RESULT_LOAD_ITEM";
	public static final String RESULT_PAGE = "RESULT_PAGE";

	public static final String RESULT_COVER = "COVER";
	public static final String RESULT_LINK_COVER = "LINK_COVER";
	public static final String RESULT_COUNT_RESULTS = "COUNT_RESULTS";

	public static final String EXTRA_SEARCH_KEYWORD = "EXTRA_SEARCH_KEYWORD";

	/**
	 * Message values put under RESULT_MESSAGE by parseHomeResult, sendBookInTheCloud and
	 * sendBookNotInTheCloud.
	 */
	public static String HOME_SCREEN_COMPLETE = "HomeScreenConfig received";
	public static String BOOK_IN_THE_CLOUD = "In the cloud";
	public static String BOOK_NOT_IN_THE_CLOUD = "Not in the cloud";

	/**
	 * Alias given to MAX(page) in getNextItemPage's projection, so the column can be found by
	 * name.
	 */
	private static final String MAX_PAGE = "max_page";
	/**
	 * The first string filters TabsPageLoadStatus rows and the second filters Item rows. In both,
	 * the placeholder is bound to the item type, and callers append further " AND ...=?" clauses.
	 */
	private static final String SELECT_PAGE_LOAD_ITEM_TYPE = "item_type=? ";
	private static final String SELECT_ITEM_TYPE = "item_type=? ";

	/**
	 * Shared, stateless Gson used by every parser here and exposed publicly.
	 */
	public static Gson gson = new GsonBuilder().create();
	/**
	 * Replaced by parseBasketResult and parseCreditCardResult and read through the static getters.
	 * They live only as long as the process.
	 */
	private static PurchaseBasket basket;
	private static CreditCard card;

	/**
	 * Set from the extras of each intent before dispatch. It is null when the intent has no
	 * receiver, and only some paths check for that.
	 */
	private ResultReceiver mReceiver;
	/**
	 * Fixed slots filled from home-config JSON entries 0 to 2 and 3 to 4 by getSelection and
	 * parseHomeResult.
	 */
	private static HomeScreenItem[] firstItems = new HomeScreenItem[3];
	private static HomeScreenItemWithEbooks[] lastItems = new HomeScreenItemWithEbooks[2];

	// SELECTION GROUP
	private static List<SelectionGroupItem> selectionGroupItems;
	/**
	 * SharedPreferences keys for the selection-group cache. Per-group keys get "_i" and per-entry
	 * keys get "_i_j", so entry 2 of group 1 is stored under SELECTION_GROUP_ITEM_ITEM_1_2.
	 */
	private static final String CACHE_SELECTION_GROUP_SIZE = "SELECTION_GROUP_SIZE";
	private static final String CACHE_SELECTION_GROUP_ID = "SELECTION_GROUP_ID";
	private static final String CACHE_SELECTION_GROUP_NAME = "SELECTION_GROUP_NAME";
	private static final String CACHE_SELECTION_GROUP_ITEMS_ITEM = "SELECTION_GROUP_ITEM_ITEM";
	private static final String CACHE_SELECTION_GROUP_ITEMS_SIZE = "SELECTION_GROUP_ITEM_SIZE";
	private static final String CACHE_SELECTION_GROUP_ITEMS_ITEM_TITLE = "SELECTION_GROUP_ITEMS_ITEM_TITLE";
	private static final String CACHE_SELECTION_GROUP_ITEMS_ITEM_IMAGE = "SELECTION_GROUP_ITEMS_ITEM_IMAGE";
	public static final String CACHE_SELECTION_GROUP_IMAGES = "SELECTION_GROUP_IMAGES";
	private static final String CACHE_SELECTION_GROUP_LOAD_TIME = "SELECTION_GROUP_LOAD_TIME";
	private static final String CACHE_SELECTION_GROUP_ITEMS_ITEM_COUNT = "SELECTION_GROUP_ITEMS_ITEM_COUNT";

	/**
	 * Cache lifetime of 300,000 ms, which is five minutes. It is used by isLoadTimeExpired, the
	 * search purge and the selection-group cache check.
	 */
	private final long EXPIRED_TIME = 300 * 1000;
	private final String JSON_SYNTAX_EXCEPTION = "Json Syntax Exception";
	private final String JSON_EXCEPTION = "JSONException";

	/**
	 * Maps selection id to a display string. It is rebuilt by parseSelectionGroupIdResult (names),
	 * parseSelectionGroupResult and loadSelectionGroupsFromCache (entry titles). It is null until
	 * one of them runs and after a failed id fetch.
	 */
	private static Hashtable<Integer, String> selections;

	/**
	 * Set by the GET_SEARCH branch before getSearch runs. saveItemsPageToDb stores it in
	 * keywords_search and uses it in the search duplicate check.
	 */
	private String currentSearchKeywords = "";

	/**
	 * Callback run by parseResult and parseTextResult only when the HTTP result has no errors. A
	 * JSONException it throws marks the page or text row as an error.
	 */
	interface ResultParser {
		void parseResult(HttpResult result) throws JSONException;
	}

	/**
	 * Returns the shared table itself, not a copy.
	 */
	public static Hashtable<Integer, String> getSelections() {
		return selections;
	}

	public static List<SelectionGroupItem> getSelectionGroupitems() {
		return selectionGroupItems;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public RenroroStoreRestService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing VERB is rejected before anything else, so no branch runs without a verb.
		Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey(EXTRA_REST_VERB)) { throw new IllegalArgumentException(
				"You did not pass extras or data with the Intent."); }

		// A verb that matches no branch below ends in the "Bad verb" exception.
		int verb = extras.getInt(EXTRA_REST_VERB, 0);
		mReceiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);

		Log.d(TAG, "Verb " + verb);
		selectVerbAction(verb, extras);
	}

	/**
	 * Plain if-else chain over the verb. Verbs that take extras read and check them here before
	 * calling the worker method.
	 */
	private void selectVerbAction(int verb, Bundle extras) {
		if (verb == CLEAR_CATALOG_CACHE) {
			clearCatalogCache();
		} else if (verb == RESET) {
			resetCache();
		} else if (verb == CLEAR_ITEM_TYPE) {
			// getInt without a default returns 0 for a missing key, so this check rejects only an
			// explicitly negative value.
			int itemType = extras.getInt(EXTRA_REST_ITEM_TYPE);
			if (itemType < 0) { throw new IllegalArgumentException("No " + EXTRA_REST_ITEM_TYPE
					+ " in intent extra"); }
			// May be null or empty. clearItemType then clears every category code of the item
			// type.
			String categoryCode = extras.getString(EXTRA_REST_CATEGORY_CODE);
			clearItemType(itemType, categoryCode);
		} else if (verb == GET_EBOOK_BY_ID) {
			String ean = extras.getString(EXTRA_EBOOK_ID);
			getRequestEbookById(verb, ean);
		} else if (verb == GET_EBOOKS_FROM_AUTHOR) {
			String author = extras.getString(EXTRA_EBOOKS_FROM_AUTHOR);
			getRequestEbooksAuthor(verb, author);
		} else if (verb == GET_CATEGORY_TREE) {
			getGategoryTree();
		} else if (verb == GET_SELECTION) {
			getSelection();
		} else if (verb == GET_SELECTION_BOOKS_BY_ID) {
			// Both default to 0 when absent. A selection type of 0 makes getSelectionItemType
			// throw.
			int selectionId = extras.getInt(EXTRA_REST_SELECTION_ID);
			int selectionType = extras.getInt(EXTRA_REST_SELECTION_TYPE);
			int pageNum = extras.getInt(EXTRA_REST_PAGE_NUM, -1);
			if (pageNum < 0) { throw new IllegalArgumentException("No " + EXTRA_REST_PAGE_NUM + " in intent extra"); }
			// SELECTION_BOOKS books are cached by selection id rather than by page status.
			if (selectionType == SELECTION_BOOKS) {
				getSelectionBooksByID(selectionType, selectionId, pageNum);
			} else {
				getSelectionBooks(selectionType, selectionId, pageNum);
			}
		} else if (verb == GET_CATEGORY_BOOKS_BY_CODE) {
			// getItemType throws when the item type is missing or negative.
			int itemType = getItemType(extras);
			String code = extras.getString(EXTRA_REST_CATEGORY_CODE);
			if (TextUtils.isEmpty(code)) { throw new IllegalArgumentException("No " + EXTRA_REST_CATEGORY_CODE); }
			String sort = extras.getString(EXTRA_REST_SORT);
			int pageNum;
			// For next-page requests the page comes from the status table. A result of -1 means no
			// further page may be fetched, and the intent ends without any reply.
			if (extras.getBoolean(EXTRA_REST_NEXT_PAGE, false)) {
				pageNum = getNextItemPage(itemType, code);
				if (pageNum < 0) { return; }
			} else {
				pageNum = extras.getInt(EXTRA_REST_PAGE_NUM, -1);
				if (pageNum < 0) { throw new IllegalArgumentException("No " + EXTRA_REST_PAGE_NUM + " in intent extra"); }
			}
			getCategoryBook(itemType, code, pageNum, sort);
		} else if (verb == RELOAD) {
			reload();
		} else if (verb == GET_ITEM_PAGE) {
			prepareGetItemPage(extras);
		} else if (verb == GET_SEARCH) {
			// Stored in the field first so the rows saved during this search are tagged with these
			// keywords.
			currentSearchKeywords = extras.getString(EXTRA_SEARCH_KEYWORD);
			getSearch(currentSearchKeywords);
		} else if (verb == GET_CREDIT_CARD) {
			getCreditCard();
		} else if (verb == ADD_CREDIT_CARD) {
			addCreditCard();
		} else if (verb == REMOVE_CREDIT_CARD) {
			removeCreditCard();
		} else if (verb == CREATE_CREDIT_CARD) {
			createCreditCard();
		} else if (verb == UPDATE_BASKET) {
			updateBasket(extras.getString(EXTRA_REST_EAN), extras.getString(EXTRA_REST_GEO_COUNTRY));
		} else if (verb == PAYMENT_PROCESS) {
			paymentProcess(extras.getString(EXTRA_REST_PRICE), extras.getString(EXTRA_REST_SAVE_CARD),
					extras.getString(EXTRA_REST_GEO_COUNTRY));
		} else if (verb == GET_BASKET) {
			getBasket(extras.getString(EXTRA_REST_GEO_COUNTRY));
		} else if (verb == GET_HOME_CONFIG) {
			getHomeScreen();
		} else if (verb == IS_BOOK_IN_THE_CLOUD) {
			isBookInTheCloud(extras.getString(EXTRA_EBOOK_ID));
		} else if (verb == GET_TEXT) {
			// Default -1 makes a missing TEXT_ID fail the check below.
			int textId = extras.getInt(EXTRA_REST_TEXT_ID, -1);
			if (textId < 0) { throw new IllegalArgumentException("No EEXTRA_TEXT_ID in intent extra"); }
			getApiText(textId);
		} else if (verb == GET_SELECTION_GROUP) {
			getSelectionGroup();
		} else if (verb == GET_SELECTION_GROUP_ID) {
			getSelectionGroupId();
		} else {
			throw new IllegalArgumentException("Bad verb " + verb);
		}
	}

	/**
	 * Reads EXTRA_REST_ITEM_TYPE with a default of -1, so a missing or negative value throws
	 * instead of reaching the fetch code.
	 */
	private int getItemType(Bundle extras) {
		int itemType = extras.getInt(EXTRA_REST_ITEM_TYPE, -1);
		if (itemType < 0) { throw new IllegalArgumentException("No " + EXTRA_REST_ITEM_TYPE + " in intent extra"); }
		return itemType;
	}

	/**
	 * Works out the page number, from the status table or from the extras, then calls getItemPage.
	 * It returns silently when no next page is available.
	 */
	private void prepareGetItemPage(Bundle extras) {
		int itemType = getItemType(extras);
		int pageNum;
		boolean nextPage = extras.getBoolean(EXTRA_REST_NEXT_PAGE, false);
		String sort = extras.getString(EXTRA_REST_SORT);
		if (nextPage) {
			pageNum = getNextItemPage(itemType);
			if (pageNum < 0) { return; }
		} else {
			pageNum = extras.getInt(EXTRA_REST_PAGE_NUM, -1);
			if (pageNum < 0) { throw new IllegalArgumentException("No " + EXTRA_REST_PAGE_NUM + " in intent extra"); }
		}
		getItemPage(itemType, pageNum, sort);
	}

	/**
	 * Next page with no category filter.
	 */
	private int getNextItemPage(int itemType) {
		return getNextItemPage(itemType, null);
	}

	/**
	 * Derives the next page from TabsPageLoadStatus. loading_item holds the maxResults value that
	 * updatePageStatus wrote for a finished page. Example: pages 0 to 2 are recorded, the queried
	 * status is done and loading_item is 20, so it returns 3. A done status with loading_item 0
	 * returns -1. Otherwise it returns max page + 1 only if no done row with loading_item 0 exists
	 * for the type and code. A cursor with no row gives -1.
	 */
	private int getNextItemPage(int itemType, String code) {
		int ret = -1;
		String selection = "item_type=?";
		String[] selectionArgs;
		if (TextUtils.isEmpty(code)) {
			selectionArgs = new String[] { Integer.toString(itemType) };
		} else {
			selectionArgs = new String[] { Integer.toString(itemType), code };
			selection += " AND category_code=?";
		}

		Cursor cursor = getContentResolver().query(Catalog.TabsPageLoadStatus.CONTENT_URI,
				new String[] { "MAX(page) as max_page", "status", "loading_item" }, selection,
				selectionArgs, null);
		if (cursor.moveToFirst()) {
			// status 2: the last page request has finished
			if (cursor.getInt(cursor.getColumnIndex("status")) == Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE) {
				if (cursor.getInt(cursor.getColumnIndex("loading_item")) != 0) {
					ret = cursor.getInt(cursor.getColumnIndex(MAX_PAGE)) + 1;
				}
			} else {
				// Looks for a finished page that reported zero; finding one means the list has
				// ended and no page is added.
				String checkSelection = "item_type=? AND status=2 AND loading_item=0";
				if (!TextUtils.isEmpty(code)) {
					checkSelection += " AND category_code=?";
				}
				String[] selectionArgsForCheckCursor = TextUtils.isEmpty(code) ? new String[] { selectionArgs[0] }
						: new String[] { selectionArgs[0], code };
				Cursor checkcursor = getContentResolver().query(
						Catalog.TabsPageLoadStatus.CONTENT_URI,
						new String[] { "status" }, checkSelection,
						selectionArgsForCheckCursor, null);
				if (!checkcursor.moveToFirst()) {
					ret = cursor.getInt(cursor.getColumnIndex(MAX_PAGE)) + 1;
				}
				checkcursor.close();
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * If isPageLoad finds a fresh status row, it replies with an empty bundle and makes no
	 * request. Otherwise isPageLoad has registered the page as loading. Only the four listed types
	 * map to a request; any other type leaves result null, so nothing is sent and the row stays
	 * loading.
	 */
	private void getItemPage(final int itemType, final int pageNum, final String sort) {
		if (isPageLoad(itemType, pageNum)) {
			if (mReceiver != null) {
				Bundle bundle = new Bundle();
				mReceiver.send(ERROR, bundle);
			}
		} else {
			HttpResult result = null;
			switch (itemType) {
			case Catalog.Item.TYPE_RELEASES:
				result = HttpRequestManager.getReleases(pageNum);
				break;
			case Catalog.Item.TYPE_FREE:
				result = HttpRequestManager.getFree(pageNum, sort);
				break;
			case Catalog.Item.TYPE_BESTSELLERS:
				result = HttpRequestManager.getBestsellers(pageNum, sort);
				break;
			case Catalog.Item.TYPE_DISCOUNT:
				result = HttpRequestManager.getDiscount(pageNum);
				break;
			}
			if (result != null) {
				parseResult(result, itemType, pageNum, new ResultParser() {
					@Override
					public void parseResult(HttpResult result) {
						String string = result.getString();
						ItemsPage itemsPage = gson.fromJson(string, ItemsPage.class);
						// Items are stored before the status row is marked done, so a page seen as
						// done already has its rows.
						saveItemsPageToDb(itemType, null, itemsPage, false);
						updatePageStatus(itemType, null, pageNum, Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE,
								itemsPage.getMaxResults(), itemsPage.getCountResults());
						if (mReceiver != null) {
							Bundle bundle = new Bundle();
							// RESULT_PAGE is included only when the page came back with no items.
							if (itemsPage.getItems().length == 0) {
								bundle.putInt(RESULT_PAGE, pageNum);
							}
							mReceiver.send(ERROR, bundle);
						}
					}
				});
			}
		}
	}

	/**
	 * Resets the selection-group preference flags first, then deletes every row in the item,
	 * category-tree, page-status, selection and text tables.
	 */
	private void clearCatalogCache() {
		clearSelectionGroupsCache();
		getContentResolver().delete(Catalog.Item.CONTENT_URI, null, null);
		getContentResolver().delete(Catalog.CategoryTreeItem.CONTENT_URI, null, null);
		getContentResolver().delete(Catalog.TabsPageLoadStatus.CONTENT_URI, null, null);
		getContentResolver().delete(Catalog.Selection.CONTENT_URI, null, null);
		getContentResolver().delete(Catalog.ApiText.CONTENT_URI, null, null);
	}

	/**
	 * Deletes status-1 rows from page status and text and all Selection rows. The acquired
	 * provider clients only decide whether those deletes run; the deletes themselves go through
	 * the resolver.
	 */
	private void resetCache() {
		String tabsPageLoadStatus = "status=1";
		String textLoadStatus = "status=1";
		ContentProviderClient client = getContentResolver().acquireContentProviderClient(
				Catalog.TabsPageLoadStatus.CONTENT_URI);
		if (client != null) {
			getContentResolver().delete(Catalog.TabsPageLoadStatus.CONTENT_URI, tabsPageLoadStatus, null);
			getContentResolver().delete(Catalog.TabsPageLoadStatus.CONTENT_URI, tabsPageLoadStatus, null);
			client.release();
		}
		client = getContentResolver().acquireContentProviderClient(Catalog.Selection.CONTENT_URI);
		if (client != null) {
			getContentResolver().delete(Catalog.Selection.CONTENT_URI, null, null);
			client.release();
		}
		getContentResolver().delete(Catalog.ApiText.CONTENT_URI, textLoadStatus, null);

	}

	/**
	 * Makes no cache check: each call fetches the book and stores it as TYPE_EBOOK_BY_ID.
	 */
	private void getRequestEbookById(int verb, String ean) {
		HttpResult result = HttpRequestManager.getEbookById(ean);
		parseResult(result, Catalog.Item.TYPE_EBOOK_BY_ID, false);
	}

	/**
	 * Search rows for any keywords older than five minutes are purged first. Example: at now =
	 * 1,000,000 rows with load_time below 700,000 go. If rows for these exact keywords remain, it
	 * replies with an empty bundle and makes no request.
	 */
	private void getSearch(String keywords) {
		long now = System.currentTimeMillis();
		getContentResolver().delete(Catalog.Item.CONTENT_URI, SELECT_ITEM_TYPE + " AND load_time<?",
				new String[] { Integer.toString(Catalog.Item.TYPE_SEARCH), Long.toString(now - EXPIRED_TIME) });
		Cursor c = getContentResolver().query(
				Catalog.Item.CONTENT_URI,
				null,
				SELECT_ITEM_TYPE + " AND keywords_search=?",
				new String[] { Integer.toString(Catalog.Item.TYPE_SEARCH), keywords }, null);
		int countResults = c.getCount();
		c.close();
		if (countResults > 0) {
			Bundle bundle = new Bundle();
			mReceiver.send(ERROR, bundle);
		} else {
			HttpResult result = HttpRequestManager.getSearch(keywords);
			parseResult(result, Catalog.Item.TYPE_SEARCH, true);
		}
	}

	/**
	 * Uses the author rows already stored while they are fresh. Otherwise it fetches and stores
	 * the author's books.
	 */
	private void getRequestEbooksAuthor(int verb, String author) {
		int type = Catalog.Item.TYPE_EBOOKS_FROM_AUTHOR;
		if (isLoaded(type, author)) {
			if (mReceiver != null) {
				Bundle bundle = new Bundle();
				mReceiver.send(ERROR, bundle);
			}
		} else {
			HttpResult result = HttpRequestManager.getEbooksByAuthor(author);
			parseResult(result, type, false);
		}
	}

	/**
	 * The query always binds TYPE_EBOOKS_FROM_AUTHOR as the type. Only the first matching row's
	 * load_time decides freshness. When it has expired, every row for that author is deleted so
	 * the next fetch inserts them anew.
	 */
	private boolean isLoaded(int itemType, String author) {
		boolean result = false;
		String selection = SELECT_ITEM_TYPE + " AND all_authors=?";
		String[] selectionArgs = new String[] { String.valueOf(Catalog.Item.TYPE_EBOOKS_FROM_AUTHOR), author };
		Cursor cursor = getContentResolver().query(Catalog.Item.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			result = true;
			if (isLoadTimeExpired(cursor.getLong(cursor.getColumnIndex("load_time")))) {
				result = false;
				getContentResolver().delete(Catalog.Item.CONTENT_URI, selection, selectionArgs);
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Parses an ItemsPage reply and replies with item count, current page and max results. It
	 * keeps no page-status row. On an HTTP error or a JsonSyntaxException the receiver gets an
	 * error bundle instead.
	 */
	private void parseResult(HttpResult result, int itemType, boolean isSearched) {
		if (!result.hasErrors()) {
			try {
				String string = result.getString();
				// Drops any text before the first "{", so "xx{...}" is parsed as "{...}".
				if (string.contains("{")) {
					string = string.substring(string.indexOf("{"));
				}
				ItemsPage itemsPage = gson.fromJson(string, ItemsPage.class);
				saveItemsPageToDb(itemType, null, itemsPage, isSearched);
				Bundle bundle = new Bundle();
				bundle.putInt(RESULT_LOAD_ITEM, itemsPage.getItems().length);
				bundle.putInt(RESULT_CURRENT_PAGE, itemsPage.getCurrentPage());
				bundle.putInt(RESULT_MAX_RESULTS, itemsPage.getMaxResults());
				mReceiver.send(ERROR, bundle);
			} catch (JsonSyntaxException e) {
				sendErrorBundle(ERROR, JSON_SYNTAX_EXCEPTION);
				e.printStackTrace();
			}
		} else {
			sendErrorBundle(ERROR, result.getErrorMessage());
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * Selection variant: no category code and never a search row.
	 */
	private void saveItemsPageToDb(int type, int selectionId, ItemsPage itemsPage) {
		saveItemsPageToDb(type, null, selectionId, itemsPage, false);
	}

	/**
	 * Passes -1 as the selection id, so no selection_id column is written.
	 */
	private void saveItemsPageToDb(int type, String code, ItemsPage itemsPage, boolean isSearch) {
		saveItemsPageToDb(type, code, -1, itemsPage, isSearch);
	}

	/**
	 * Writes each valid item as an Item row tagged with type, optional code, selection id and
	 * keywords, skipping invalid ones. Each item costs one query and at most one insert. A row
	 * that already exists is not updated, so its load_time keeps its earlier value.
	 */
	private void saveItemsPageToDb(int type, String code, int selectionId, ItemsPage itemsPage, boolean isSearch) {
		BookItem[] items = itemsPage.getItems();
		for (BookItem item : items) {
			if (item.isValid()) {
				ContentValues values = item.getContentValue(getApplicationContext());
				values.put("item_type", type);
				if (!TextUtils.isEmpty(code)) {
					values.put("category_code", code);
				}
				// Only positive ids are stored. The -1 passed by the category and search paths
				// leaves the column unset.
				if (selectionId > 0) {
					values.put("selection_id", selectionId);
				}
				if (isSearch) {
					values.put("keywords_search", currentSearchKeywords);
				}
				// Read by the expiry checks in isLoaded, getSearch and the selection isPageLoad.
				values.put("load_time", System.currentTimeMillis());
				// The duplicate check matches on ean and type, and a search row also on its
				// keywords. Because it also excludes type 13, rows of type 13 never match and are
				// always inserted.
				Cursor checkCursor = isSearch ? getContentResolver().query(Catalog.Item.CONTENT_URI, null,
						"ean=? AND item_type=? AND keywords_search=?",
						new String[] { item.getEan(), Integer.toString(type), currentSearchKeywords }, null)
						: getContentResolver()
						.query(Catalog.Item.CONTENT_URI,
								null,
								"ean=? AND item_type=? AND item_type!=?",
								new String[] { item.getEan(), Integer.toString(type),
										Integer.toString(Catalog.Item.TYPE_SELECTION_BOOKS) }, null);
				if (checkCursor.getCount() == 0) {
					getContentResolver().insert(Catalog.Item.CONTENT_URI, values);
				}
				checkCursor.close();
			}
		}
	}

	/**
	 * The whole tree is one status row, page 0 of TYPE_CATEGORIES_TREE. A fresh or still-loading
	 * row skips the request. This path never replies to the receiver.
	 */
	private void getGategoryTree() {
		if (!isPageLoad(Catalog.Item.TYPE_CATEGORIES_TREE, 0)) {
			HttpResult result = HttpRequestManager.getCategoryTree();
			parseResult(result, Catalog.Item.TYPE_CATEGORIES_TREE, 0, new ResultParser() {
				@Override
				public void parseResult(HttpResult result) {
					String string = result.getString();
					Type categoryTreeElementType = new TypeToken<HashMap<String, CategoryTreeElement>>() {
					}.getType();
					HashMap<String, CategoryTreeElement> treeElementMap = gson.fromJson(string,
							categoryTreeElementType);
					// Old tree rows are removed before the insert, so a refetch replaces the tree
					// instead of adding to it.
					getContentResolver().delete(Catalog.CategoryTreeItem.CONTENT_URI, null, null);
					saveCategoryTreeToDb(treeElementMap);
					updatePageStatus(Catalog.Item.TYPE_CATEGORIES_TREE, 0, Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE);
				}
			});
		}
	}

	/**
	 * Starts the recursion at the top level with an empty parent key and an empty path.
	 */
	private void saveCategoryTreeToDb(HashMap<String, CategoryTreeElement> treeElementMap) {
		String parent = "";
		if (treeElementMap != null && !treeElementMap.isEmpty()) {
			saveCategoryTreeItem(parent, "", treeElementMap);
		}
	}

	/**
	 * Depth-first walk that inserts each node before its children. The parent column holds the
	 * parent's map key, not its name. Example: key A named Fiction with child key B named Crime
	 * gives rows (parent "", item A, "Fiction") and (parent A, item B, "Fiction > Crime"). A node
	 * with an empty name is skipped together with its whole subtree. Sibling order follows HashMap
	 * iteration.
	 */
	private void saveCategoryTreeItem(String parent, String categoriesString,
			HashMap<String, CategoryTreeElement> treeElementMap) {
		if (treeElementMap != null) {
			Iterator<String> iterator = treeElementMap.keySet().iterator();
			while (iterator.hasNext()) {
				ContentValues values = new ContentValues();
				String item = iterator.next();
				values.put("parent", parent);
				values.put("item", item);
				CategoryTreeElement element = treeElementMap.get(item);
				String name = element.getName();
				if (!TextUtils.isEmpty(name)) {
					// Path of this item: the parent's path followed by its own name
					String itemCategoriesString;
					if (TextUtils.isEmpty(categoriesString)) {
						itemCategoriesString = name;
					} else {
						itemCategoriesString = categoriesString + " > " + name;
					}
					values.put("item_name", name);
					values.put("categories_string", itemCategoriesString);
					HashMap<String, CategoryTreeElement> childs = element.getChilds();
					// True only when the child map is non-null and non-empty.
					values.put("has_child", childs != null && !childs.isEmpty());
					values.put("load_time", System.currentTimeMillis());
					getContentResolver().insert(Catalog.CategoryTreeItem.CONTENT_URI, values);
					saveCategoryTreeItem(item, itemCategoriesString, childs);
				}
			}
		}
	}

	/**
	 * Status rows here are keyed by type, category code and page, so each code pages on its own.
	 * Results reach the database only; the receiver gets no reply.
	 */
	private void getCategoryBook(final int itemType, final String code, final int pageNum, final String sort) {
		if (!isPageLoad(itemType, code, pageNum)) {
			HttpResult result = HttpRequestManager.getCategoryBooks(code, pageNum, sort);
			parseResult(result, itemType, code, pageNum, new ResultParser() {
				@Override
				public void parseResult(HttpResult result) {
					String string = result.getString();
					ItemsPage itemsPage = gson.fromJson(string, ItemsPage.class);
					saveItemsPageToDb(itemType, code, itemsPage, false);
					updatePageStatus(itemType, code, pageNum, Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE,
							itemsPage.getMaxResults(), itemsPage.getCountResults());
				}
			});
		}
	}

	/**
	 * A cache loaded from preferences within the last five minutes answers with an empty bundle.
	 * Otherwise the groups are fetched, cached and announced.
	 */
	private void getSelectionGroup() {
		if (loadSelectionGroupsFromCache()) {
			Bundle bundle = new Bundle();
			mReceiver.send(ERROR, bundle);
		} else {
			HttpResult result = HttpRequestManager.getSelectionGroup(getApplicationContext());
			parseSelectionGroupResult(result);
		}
	}

	/**
	 * Refreshes the static selections table from the server. No reply is sent on success or
	 * failure.
	 */
	private void getSelectionGroupId() {
		HttpResult result = HttpRequestManager.getSelectionGroupId(getApplicationContext());
		parseSelectionGroupIdResult(result);
	}

	/**
	 * Fills selections with id to name pairs from a JSON array of objects. A parse failure or an
	 * HTTP error sets it to null, so callers see either a full table or null.
	 */
	private void parseSelectionGroupIdResult(HttpResult result) {
		if (!result.hasErrors()) {
			try {
				String string = result.getString();
				JSONArray array = new JSONArray(string);
				selections = new Hashtable<Integer, String>();
				for (int i = 0; i < array.length(); i++) {
					selections.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i).getString("name"));
				}

			} catch (JsonSyntaxException e) {
				selections = null;
				e.printStackTrace();
			} catch (JSONException e) {
				selections = null;
				e.printStackTrace();
			}
		} else {
			selections = null;
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * The home config's status row is page 0 of type 7. Entries 0 to 2 fill firstItems and entries 3
	 * and 4 fill lastItems. A missing or unreadable entry is logged and leaves that slot with its
	 * previous value. Only firstItems are saved to the Selection table, in place of its rows. The
	 * status row is left at 1, so each call fetches again and refills those static slots, which a
	 * new process starts without.
	 */
	private void getSelection() {
		if (!isPageLoad(Catalog.Item.TYPE_SELECTION, 0)) {
			HttpResult result = HttpRequestManager.getHomeScreen(getApplicationContext());
			parseResult(result, Catalog.Item.TYPE_SELECTION, 0, new ResultParser() {
				@Override
				public void parseResult(HttpResult result) throws JSONException {
					String string = result.getString();
					// A body that is not a JSON array throws here, and parseResult marks the
					// status row as an error.
					JSONArray arrayResult = new JSONArray(string);
					for (int i = 0; i < 3; i++) {
						try {
							firstItems[i] = gson.fromJson(arrayResult.getJSONObject(i).toString(),
									HomeScreenItem.class);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
						}

					}
					for (int i = 3; i < 5; i++) {
						try {
							lastItems[i - 3] = gson.fromJson(arrayResult.getJSONObject(i).toString(),
									HomeScreenItemWithEbooks.class);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
						}
					}
					getContentResolver().delete(Catalog.Selection.CONTENT_URI, null, null);
					saveSelectionToDb(firstItems);
				}
			});
		}
	}

	/**
	 * Skips empty slots and slots whose content values are null, so a failed entry simply adds no
	 * Selection row.
	 */
	protected void saveSelectionToDb(HomeScreenItem[] selections) {
		for (int i = 0; i < selections.length; i++) {
			if (selections[i] != null && selections[i].getContentValues() != null) {
				getContentResolver().insert(Catalog.Selection.CONTENT_URI, selections[i].getContentValues());
			}
		}
	}

	/**
	 * Freshness is judged from Item rows with this selection id, not from the status table, and
	 * pageNum is used only in the request. Both paths reply with a count and the first cover link.
	 * The cached path counts stored rows; the fetched path counts the page's items. Any exception
	 * is turned into an error bundle.
	 */
	private void getSelectionBooksByID(int selectionType, final int selectionId, final int pageNum) {
		try {
			final int selectionItemType = getSelectionItemType(selectionType);
			if (isPageLoad(selectionItemType, selectionId, pageNum)) {
				if (mReceiver != null) {
					Bundle bundle = new Bundle();
					bundle.putInt(RESULT_COUNT_RESULTS, getCountOfType(selectionItemType, selectionId));
					bundle.putString(RESULT_LINK_COVER, getLinkToCoverOfType(selectionItemType, selectionId));
					mReceiver.send(ERROR, bundle);
				}
			} else {
				HttpResult result = HttpRequestManager.getSelectionBooks(selectionId, pageNum);

				String string = result.getString();
				ItemsPage itemsPage = gson.fromJson(string, ItemsPage.class);
				saveItemsPageToDb(selectionItemType, selectionId, itemsPage);
				if (mReceiver != null) {
					Bundle bundle = new Bundle();
					bundle.putInt(RESULT_COUNT_RESULTS, itemsPage.getItems().length);
					if (itemsPage.getItems().length > 0) {
						bundle.putString(RESULT_LINK_COVER, itemsPage.getItems()[0].getCover_thumbnail());
					} else {
						bundle.putString(RESULT_LINK_COVER, "");
					}
					mReceiver.send(ERROR, bundle);
				}
			}
		} catch (Exception e) {
			if (mReceiver != null) {
				sendErrorBundle(ERROR, "Error while getting books of selection");
			}
		}
	}

	/**
	 * Status rows here are keyed only by item type and page, so a status row counts for every
	 * selection id of that type. The cached reply counts and takes the cover from all rows of the
	 * type.
	 */
	private void getSelectionBooks(int selectionType, final int selectionId, final int pageNum) {
		final int selectionItemType = getSelectionItemType(selectionType);
		if (isPageLoad(selectionItemType, pageNum)) {
			if (mReceiver != null) {
				Bundle bundle = new Bundle();
				bundle.putInt(RESULT_COUNT_RESULTS, getCountOfType(selectionItemType));
				bundle.putString(RESULT_LINK_COVER, getLinkToCoverOfType(selectionItemType));
				mReceiver.send(ERROR, bundle);
			}
		} else {
			HttpResult result = HttpRequestManager.getSelectionBooks(selectionId, pageNum);
			parseResult(result, selectionItemType, pageNum, new ResultParser() {
				@Override
				public void parseResult(HttpResult result) {
					String string = result.getString();
					ItemsPage itemsPage = gson.fromJson(string, ItemsPage.class);
					saveItemsPageToDb(selectionItemType, selectionId, itemsPage);
					updatePageStatus(selectionItemType, null, pageNum, Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE,
							itemsPage.getMaxResults(), itemsPage.getCountResults());
					if (mReceiver != null) {
						Bundle bundle = new Bundle();
						bundle.putInt(RESULT_COUNT_RESULTS, itemsPage.getItems().length);
						if (itemsPage.getItems().length > 0) {
							bundle.putString(RESULT_LINK_COVER, itemsPage.getItems()[0].getCover_thumbnail());
						} else {
							bundle.putString(RESULT_LINK_COVER, "");
						}
						mReceiver.send(ERROR, bundle);
					}
				}
			});
		}
	}

	/**
	 * Maps the intent's selection type to the Catalog.Item type its books are stored under.
	 */
	private int getSelectionItemType(int selectionType) {
		int selectionItemType;
		switch (selectionType) {
		case SELECTION_01:
			selectionItemType = Catalog.Item.TYPE_SELECTION_01_BOOKS;
			break;
		case SELECTION_02:
			selectionItemType = Catalog.Item.TYPE_SELECTION_02_BOOKS;
			break;
		case SELECTION_BANNER:
			selectionItemType = Catalog.Item.TYPE_SELECTION_BANNER_BOOKS;
			break;
		case SELECTION_BOOKS:
			selectionItemType = Catalog.Item.TYPE_SELECTION_BOOKS;
			break;
		default:
			throw new IllegalArgumentException("Bad selection type " + selectionType);
		}
		return selectionItemType;
	}

	/**
	 * Only TEXT_CGV has a request. isTextLoad has already written a status row when the default
	 * branch throws.
	 */
	private void getApiText(final int textId) {
		if (!isTextLoad(textId)) {
			switch (textId) {
			case Catalog.ApiText.TEXT_CGV:
				HttpResult result = HttpRequestManager.getTextCgv();
				parseTextResult(result, textId, new ResultParser() {
					@Override
					public void parseResult(HttpResult result) {
						String string = result.getString();
						ApiText text = gson.fromJson(string, ApiText.class);
						updateTextStatus(textId, text.getContent(), Catalog.ApiText.STATUS_DONE);
					}
				});
				break;
			default:
				throw new IllegalArgumentException("Bad text id " + textId);
			}
		}
	}

	/**
	 * Unlike isPageLoad there is no expiry: any existing row returns true. An unknown id gets a
	 * loading row and false. A not-loaded or error row is moved to loading but still reports true,
	 * so this path does not fetch it.
	 */
	private boolean isTextLoad(Integer textId) {
		boolean ret = false;
		Cursor cursor = getContentResolver().query(Catalog.ApiText.CONTENT_URI, null, "text_id=?",
				new String[] { textId.toString() }, null);
		if (cursor.moveToFirst()) {
			ret = true;
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			if (status == Catalog.ApiText.STATUS_NOT_LOAD || status == Catalog.ApiText.STATUS_ERROR) {
				updateTextStatus(textId, null, Catalog.ApiText.STATUS_LOADING);
			}
		} else {
			ContentValues values = new ContentValues();
			values.put("text_id", textId);
			values.put("status", Catalog.ApiText.STATUS_LOADING);
			getContentResolver().insert(Catalog.ApiText.CONTENT_URI, values);
		}
		cursor.close();
		return ret;
	}

	/**
	 * The text content goes into the name column; passing null clears it, as the error paths do.
	 */
	private void updateTextStatus(Integer textId, String string, int newStatus) {
		ContentValues values = new ContentValues();
		values.put("status", newStatus);
		values.put("name", string);
		getContentResolver().update(Catalog.ApiText.CONTENT_URI, values, "text_id=?",
				new String[] { textId.toString() });
	}

	/**
	 * Writes the group count, the load time and, per group, id, name, id count, each id, and each
	 * entry's title, image and count. Example: two groups where group 0 has three ids produce
	 * SELECTION_GROUP_ITEM_SIZE_0 = 3 and keys _0_0 to _0_2. On any exception the edits are never
	 * applied and the cache size is set to 0.
	 */
	private void putSelectionGroupsIntoCache(List<SelectionGroupItem> items) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(CACHE_SELECTION_GROUP_SIZE, items.size());
			editor.putLong(CACHE_SELECTION_GROUP_LOAD_TIME, System.currentTimeMillis());
			for (int i = 0; i < items.size(); i++) {
				editor.putInt(CACHE_SELECTION_GROUP_ID + "_" + i, items.get(i).getId());
				editor.putString(CACHE_SELECTION_GROUP_NAME + "_" + i, items.get(i).getName());
				editor.putInt(CACHE_SELECTION_GROUP_ITEMS_SIZE + "_" + i, items.get(i).getItemIds().length);
				for (int j = 0; j < items.get(i).getItemIds().length; j++) {
					editor.putInt(CACHE_SELECTION_GROUP_ITEMS_ITEM + "_" + i + "_" + j, items.get(i).getItemIds()[j]);
				}
				for (int j = 0; j < items.get(i).getItems().length; j++) {
					editor.putString(CACHE_SELECTION_GROUP_ITEMS_ITEM_TITLE + "_" + i + "_" + j, items.get(i)
							.getItems()[j].getTitle());
					editor.putString(CACHE_SELECTION_GROUP_ITEMS_ITEM_IMAGE + "_" + i + "_" + j, items.get(i)
							.getItems()[j].getImage());
					editor.putInt(CACHE_SELECTION_GROUP_ITEMS_ITEM_COUNT + "_" + i + "_" + j, items.get(i).getItems()[j]
							.getCountItems());
				}
			}
			editor.apply();
		} catch (Exception e) {
			clearSelectionGroupsCache();
		}
	}

	/**
	 * Accepts the cache only when the stored size is non-zero and load time + 300,000 ms is not
	 * before now. Each group's entry array is sized from its id count, and missing keys fall back
	 * to "" and 0. Afterwards selections is rebuilt from the same data, pairing itemIds[j] with
	 * the title of items[j].
	 */
	private boolean loadSelectionGroupsFromCache() {
		boolean ok = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getInt(CACHE_SELECTION_GROUP_SIZE, 0) != 0
				&& prefs.getLong(CACHE_SELECTION_GROUP_LOAD_TIME, 0) + EXPIRED_TIME >= System.currentTimeMillis()) {
			selectionGroupItems = new ArrayList<SelectionGroupItem>();
			for (int i = 0; i < prefs.getInt(CACHE_SELECTION_GROUP_SIZE, 0); i++) {
				int[] itemIds = new int[prefs.getInt(CACHE_SELECTION_GROUP_ITEMS_SIZE + "_" + i, 0)];
				for (int j = 0; j < itemIds.length; j++) {
					itemIds[j] = prefs.getInt(CACHE_SELECTION_GROUP_ITEMS_ITEM + "_" + i + "_" + j, 0);
				}
				GroupItem[] groupItems = new GroupItem[prefs
						.getInt(CACHE_SELECTION_GROUP_ITEMS_SIZE + "_" + i, 0)];
				for (int j = 0; j < itemIds.length; j++) {
					groupItems[j] = new GroupItem(prefs.getString(CACHE_SELECTION_GROUP_ITEMS_ITEM_TITLE + "_" + i + "_"
							+ j, ""), prefs.getString(CACHE_SELECTION_GROUP_ITEMS_ITEM_IMAGE + "_" + i + "_" + j, ""),
							prefs.getInt(CACHE_SELECTION_GROUP_ITEMS_ITEM_COUNT + "_" + i + "_" + j, 0));
				}
				SelectionGroupItem currItem = new SelectionGroupItem(prefs.getInt(CACHE_SELECTION_GROUP_ID + "_" + i, 0),
						prefs.getString(CACHE_SELECTION_GROUP_NAME + "_" + i, ""), itemIds, groupItems);
				selectionGroupItems.add(currItem);
			}
			selections = new Hashtable<Integer, String>();
			for (int i = 0; i < selectionGroupItems.size(); i++) {
				for (int j = 0; j < selectionGroupItems.get(i).getItems().length; j++) {
					selections.put(selectionGroupItems.get(i).getItemIds()[j], selectionGroupItems.get(i).getItems()[j]
							.getTitle());
				}
			}
			ok = true;
		}
		return ok;
	}

	/**
	 * Setting the size to 0 is enough to make loadSelectionGroupsFromCache fail. The other keys
	 * are the image flags and counters tied to the groups.
	 */
	private void clearSelectionGroupsCache() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CACHE_SELECTION_GROUP_SIZE, 0);
		editor.putBoolean(CACHE_SELECTION_GROUP_IMAGES, false);
		editor.putBoolean(CACHE_SELECTION_IMAGES, false);
		editor.putInt(PREFS_IMAGES_DOWNLOAD_GROUPS, 0);
		editor.putInt(PREFS_IMAGES_DOWNLOAD_SELECTIONS, 0);
		editor.apply();
	}

	/**
	 * Parses a JSON array of groups, writes them to the preference cache, rebuilds selections as
	 * id to entry title, then replies with an empty bundle. Parse failures reply with the matching
	 * error text instead.
	 */
	private void parseSelectionGroupResult(HttpResult result) {
		if (!result.hasErrors()) {
			try {
				String string = result.getString();
				Bundle bundle = new Bundle();
				JSONArray array = new JSONArray(string);
				selectionGroupItems = new ArrayList<SelectionGroupItem>();
				for (int i = 0; i < array.length(); i++) {
					selectionGroupItems.add(gson.fromJson(array.getJSONObject(i).toString(), SelectionGroupItem.class));
				}
				putSelectionGroupsIntoCache(selectionGroupItems);

				selections = new Hashtable<Integer, String>();
				for (int i = 0; i < selectionGroupItems.size(); i++) {
					for (int j = 0; j < selectionGroupItems.get(i).getItems().length; j++) {
						selections.put(selectionGroupItems.get(i).getItemIds()[j], selectionGroupItems.get(i)
								.getItems()[j].getTitle());
					}
				}
				mReceiver.send(ERROR, bundle);
			} catch (JsonSyntaxException e) {
				sendErrorBundle(ERROR, JSON_SYNTAX_EXCEPTION);
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorBundle(ERROR, JSON_EXCEPTION);
			}
		} else {
			sendErrorBundle(ERROR, result.getErrorMessage());
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * Text counterpart of parseResult: HTTP and JSON errors set the text row to STATUS_ERROR, and
	 * the receiver is never told.
	 */
	private void parseTextResult(HttpResult result, int textId, ResultParser resultParser) {
		if (!result.hasErrors()) {
			try {
				resultParser.parseResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
				updateTextStatus(textId, null, Catalog.ApiText.STATUS_ERROR);
			}
		} else {
			Log.e(TAG, result.getErrorMessage());
			updateTextStatus(textId, null, Catalog.ApiText.STATUS_ERROR);
		}
	}

	/**
	 * Both tables are filtered with the same placeholders in the same order, so one argument array
	 * serves both deletes.
	 */
	private void clearItemType(Integer itemType, String categoryCode) {
		String selectionItem = SELECT_ITEM_TYPE;
		String selectionPage = SELECT_PAGE_LOAD_ITEM_TYPE;
		String[] selectionArgs;
		if (TextUtils.isEmpty(categoryCode)) {
			selectionArgs = new String[] { itemType.toString() };
		} else {
			selectionItem += " AND category_code=?";
			selectionPage += " AND category_code=?";
			selectionArgs = new String[] { itemType.toString(), categoryCode };
		}
		getContentResolver().delete(Catalog.Item.CONTENT_URI, selectionItem, selectionArgs);
		getContentResolver().delete(Catalog.TabsPageLoadStatus.CONTENT_URI, selectionPage, selectionArgs);
	}

	/**
	 * Replays every page-status row that is not loaded or in error. Rows that isPageLoad still
	 * treats as fresh are only moved to loading, not fetched again.
	 */
	private void reload() {
		Cursor cursor = getContentResolver().query(
				Catalog.TabsPageLoadStatus.CONTENT_URI,
				null,
				"status=? OR status=?",
				new String[] { Integer.toString(Catalog.TabsPageLoadStatus.PAGE_STATUS_NOT_LOAD),
						Integer.toString(Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR) }, null);
		while (cursor.moveToNext()) {
			int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
			int page = cursor.getInt(cursor.getColumnIndex("page"));
			reloadItemPage(itemType, page);
		}
		cursor.close();
	}

	/**
	 * The four list types are refetched with an empty sort. The tree and selection rows rerun
	 * their own fetch. Category and selection-book types are skipped because their status rows
	 * lack what a refetch needs. Any other type throws and ends the reload loop.
	 */
	private void reloadItemPage(int itemType, int pageNum) {
		switch (itemType) {
		case Catalog.Item.TYPE_RELEASES:
		case Catalog.Item.TYPE_FREE:
		case Catalog.Item.TYPE_BESTSELLERS:
		case Catalog.Item.TYPE_DISCOUNT:
			getItemPage(itemType, pageNum, "");
			break;
		case Catalog.Item.TYPE_SELECTION:
			getSelection();
			break;
		case Catalog.Item.TYPE_CATEGORIES_TREE:
			getGategoryTree();
			break;
		case Catalog.Item.TYPE_CATEGORIES:
		case Catalog.Item.TYPE_SELECTION_01_BOOKS:
		case Catalog.Item.TYPE_SELECTION_02_BOOKS:
		case Catalog.Item.TYPE_SELECTION_BANNER_BOOKS:
		case Catalog.Item.TYPE_SELECTION_BOOKS:
		case Catalog.Item.TYPE_CATEGORIES_BESTSELLER_BOOKS:
			break;
		default:
			throw new IllegalArgumentException("Bad ItemType " + itemType);
		}
	}

	/**
	 * Page check with no category code.
	 */
	private boolean isPageLoad(Integer itemType, Integer pageNum) {
		return isPageLoad(itemType, null, pageNum);
	}

	// Registers the page as loading when it is unknown; a known page counts as loaded until its load time expires
	private boolean isPageLoad(Integer itemType, String code, Integer pageNum) {
		boolean ret = false;
		String selection = SELECT_PAGE_LOAD_ITEM_TYPE + " AND page=?";
		String[] selectionArgs;
		if (TextUtils.isEmpty(code)) {
			selectionArgs = new String[] { itemType.toString(), pageNum.toString() };
		} else {
			selectionArgs = new String[] { itemType.toString(), pageNum.toString(), code };
			selection += " AND category_code=?";
		}
		Cursor cursor = getContentResolver().query(Catalog.TabsPageLoadStatus.CONTENT_URI, null, selection,
				selectionArgs, null);
		if (cursor.moveToFirst()) {
			ret = true;
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			// An error or not-loaded row moves back to loading while still counting as loaded.
			if (status == Catalog.TabsPageLoadStatus.PAGE_STATUS_NOT_LOAD || status == Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR) {
				updatePageStatus(itemType, code, pageNum, Catalog.TabsPageLoadStatus.PAGE_STATUS_LOADING);
			}
			// Five minutes after the last status write the page counts as not loaded again, and
			// the caller refetches it.
			if (isLoadTimeExpired(cursor.getLong(cursor.getColumnIndex("load_time")))) {
				ret = false;
				Log.d(TAG, "LoadTimeExpired, TabsPageLoadStatus");
			}
		} else {
			// The new row has no load_time; updatePageStatus sets it when the fetch finishes.
			ContentValues values = new ContentValues();
			values.put("item_type", itemType);
			values.put("page", pageNum);
			values.put("status", Catalog.TabsPageLoadStatus.PAGE_STATUS_LOADING);
			if (!TextUtils.isEmpty(code)) {
				values.put("category_code", code);
			}
			getContentResolver().insert(Catalog.TabsPageLoadStatus.CONTENT_URI, values);
			Log.d(TAG, "Insert item type " + itemType + " page num " + pageNum + " category code " + code);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Selection-id variant: freshness comes from Item rows, pageNum is not used, and expired rows
	 * for this id are deleted so the refetch inserts them again.
	 */
	private boolean isPageLoad(int selectionItemType, int selectionId, int pageNum) {
		boolean result = false;
		String selection = SELECT_ITEM_TYPE + " AND selection_id=?";
		String[] selectionArgs = new String[] { Integer.toString(selectionItemType), Integer.toString(selectionId) };
		Cursor cursor = getContentResolver().query(Catalog.Item.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursor.moveToFirst()) {
			result = true;
			if (isLoadTimeExpired(cursor.getLong(cursor.getColumnIndex("load_time")))) {
				result = false;
				getContentResolver().delete(Catalog.Item.CONTENT_URI, selection, selectionArgs);
			}
		}
		cursor.close();
		return result;
	}

	/**
	 * Example: load_time 1,000,000 is expired from now = 1,300,000 onward, the boundary included.
	 */
	private boolean isLoadTimeExpired(long loadTime) {
		return loadTime + EXPIRED_TIME <= System.currentTimeMillis();
	}

	/**
	 * Counts stored Item rows of the type across all selection ids and codes.
	 */
	private int getCountOfType(Integer itemType) {
		int result = 0;
		Cursor cursor = getContentResolver().query(Catalog.Item.CONTENT_URI, null, SELECT_ITEM_TYPE,
				new String[] { itemType.toString() }, null);
		result = cursor.getCount();
		cursor.close();
		return result;
	}

	private int getCountOfType(Integer itemType, Integer selectionId) {
		int result = 0;
		Cursor cursor = getContentResolver().query(Catalog.Item.CONTENT_URI, null,
				SELECT_ITEM_TYPE + " AND selection_id=?",
				new String[] { itemType.toString(), selectionId.toString() }, null);
		result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Cover URL of the first row the provider returns for the type, or "" when there is none.
	 */
	private String getLinkToCoverOfType(Integer itemType) {
		String result = "";
		Cursor cursor = getContentResolver().query(Catalog.Item.CONTENT_URI, null, SELECT_ITEM_TYPE,
				new String[] { itemType.toString() }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getString(cursor.getColumnIndex("cover_thumbnail_url"));
		}
		cursor.close();
		return result;
	}

	private String getLinkToCoverOfType(Integer itemType, Integer selectionId) {
		String result = "";
		Cursor cursor = getContentResolver().query(Catalog.Item.CONTENT_URI, null,
				SELECT_ITEM_TYPE + " AND selection_id=?",
				new String[] { itemType.toString(), selectionId.toString() }, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getString(cursor.getColumnIndex("cover_thumbnail_url"));
		}
		cursor.close();
		return result;
	}

	private void parseResult(HttpResult result, int itemType, int pageNum, ResultParser resultParser) {
		parseResult(result, itemType, null, pageNum, resultParser);
	}

	/**
	 * Runs the parser only for an error-free result. An HTTP error or JSONException marks the
	 * status row as error, which reload later picks up. No reply is sent on these error paths.
	 */
	private void parseResult(HttpResult result, int itemType, String code, int pageNum, ResultParser resultParser) {
		if (!result.hasErrors()) {
			try {
				resultParser.parseResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
				updatePageStatus(itemType, code, pageNum, Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR);
			}
		} else {
			Log.e(TAG, result.getErrorMessage());
			updatePageStatus(itemType, code, pageNum, Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR);
		}
	}

	/**
	 * The short overloads write 0 to loading_item and max_item, so a row set to error has no item
	 * counts.
	 */
	private void updatePageStatus(Integer itemType, Integer pageNum, int newStatus) {
		updatePageStatus(itemType, null, pageNum, newStatus, 0, 0);
	}

	private void updatePageStatus(Integer itemType, String code, Integer pageNum, int newStatus) {
		updatePageStatus(itemType, code, pageNum, newStatus, 0, 0);
	}

	/**
	 * Writes status, item counts and a fresh load_time to the existing row for type, page and
	 * optional code. When no such row exists, nothing changes.
	 */
	private void updatePageStatus(Integer itemType, String code, Integer pageNum, int newStatus, int loadingItem,
			int maxItem) {
		ContentValues values = new ContentValues();
		values.put("status", newStatus);
		values.put("loading_item", loadingItem);
		values.put("max_item", maxItem);
		values.put("load_time", System.currentTimeMillis());
		Log.d(TAG, "Update item type " + itemType + " page num " + pageNum + " code " + code);
		String selection = "item_type=? AND page=?";
		String[] selectionArgs;
		if (TextUtils.isEmpty(code)) {
			selectionArgs = new String[] { itemType.toString(), pageNum.toString() };
		} else {
			selectionArgs = new String[] { itemType.toString(), pageNum.toString(), code };
			selection += " AND category_code=?";
		}
		getContentResolver().update(Catalog.TabsPageLoadStatus.CONTENT_URI, values, selection, selectionArgs);
	}

	private void getCreditCard() {
		HttpResult result = HttpRequestManager.getCreditCard(getApplicationContext());
		parseCreditCardResult(result);
	}

	private void addCreditCard() {
		HttpResult result = HttpRequestManager.addCreditCard(getApplicationContext());
		parseCreditCardResult(result);
	}

	/**
	 * The static card is cleared before the request, whatever its outcome.
	 */
	private void removeCreditCard() {
		card = null;
		HttpResult result = HttpRequestManager.removeCreditCard(getApplicationContext());
		parseCreditCardResult(result);
	}

	/**
	 * Sends the same request as addCreditCard.
	 */
	private void createCreditCard() {
		HttpResult result = HttpRequestManager.addCreditCard(getApplicationContext());
		parseCreditCardResult(result);
	}

	/**
	 * Shape Gson fills from card and payment replies: an optional error object with code and
	 * message, and a result string.
	 */
	private class ServerResponce {
		private class CurrentError {
			int code;
			String message;
		}

		private CurrentError error;
		private String result;

		int getErrorCode() {
			return error.code;
		}

		/**
		 * A missing message is replaced with the text "null" so the bundle always carries a
		 * string.
		 */
		String getErrorMessage() {
			if (error.message == null) {
				error.message = "null";
			}
			return error.message;
		}

		public String getResult() {
			return result;
		}
	}

	/**
	 * Classifies the body by substring, in this order: "no_card" clears the card; "result"
	 * together with "ok" is a success; "error" is parsed into code and message; anything else is
	 * parsed as a CreditCard from its first "{". A body containing "no_card" wins even if it also
	 * contains "error".
	 */
	private void parseCreditCardResult(HttpResult result) {
		if (!result.hasErrors()) {
			try {
				String string = result.getString();
				Bundle bundle = new Bundle();
				if (string.contains("no_card")) {
					bundle.putString(RESULT_MESSAGE, "no_card");
					card = null;
				} else {
					if (string.contains("result") && string.contains("ok")) {
						bundle.putString(RESULT_MESSAGE, "result : ok");
					} else {
						if (string.contains("error")) {
							ServerResponce error = gson.fromJson(string, ServerResponce.class);
							bundle.putInt(RESULT_ERROR_CODE, error.getErrorCode());
							bundle.putString(RESULT_ERROR_MESSAGE, error.getErrorMessage());
						} else {
							bundle.putString(RESULT_MESSAGE, "CreditCard received");
							string = string.substring(string.indexOf("{"));
							card = new CreditCard();
							card = gson.fromJson(string, CreditCard.class);
						}
					}
				}
				mReceiver.send(ERROR, bundle);
			} catch (JsonSyntaxException e) {
				sendErrorBundle(ERROR, JSON_SYNTAX_EXCEPTION);
				e.printStackTrace();
			}
		} else {
			sendErrorBundle(ERROR, result.getErrorMessage());
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * Both basket verbs share parseBasketResult, which replaces the static basket.
	 */
	private void updateBasket(String ean, String geoCountry) {
		HttpResult result = HttpRequestManager.updateBasket(ean, geoCountry, getApplicationContext());
		parseBasketResult(result);
	}

	private void paymentProcess(String totalPrice, String saveCard, String geoCountry) {
		HttpResult result = HttpRequestManager.paymentProcess(totalPrice, saveCard, geoCountry,
				getApplicationContext());
		parsePaymentProcessResult(result);
	}

	private void getBasket(String geoCountry) {
		HttpResult result = HttpRequestManager.getBasket(geoCountry, getApplicationContext());
		parseBasketResult(result);
	}

	/**
	 * Fetches the same home config as getSelection but only fills the static slots; nothing is
	 * written to the database.
	 */
	private void getHomeScreen() {
		HttpResult result = HttpRequestManager.getHomeScreen(getApplicationContext());
		parseHomeResult(result);
	}

	/**
	 * A local non-trial row for this EAN answers "not in the cloud" at once. Otherwise the shelf
	 * is fetched only when getLoginToken() is non-null and the shelf cache is stale. A fresh cache
	 * answers directly. A stale cache with no login leaves usersBooks empty, which also ends in
	 * "not in the cloud".
	 */
	private void isBookInTheCloud(String ean) {
		Cursor cursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
				new String[] { "_id" }, "ean=? AND is_trial!=?",
				new String[] { ean, "1" }, null);

		if (cursor.getCount() > 0) {
			cursor.close();
			sendBookNotInTheCloud();
		} else {
			cursor.close();
			// Test la cloud
			String usersBooks = "";
			try {
				if (BaseActivity.getLoginToken() != null && !ShelfCache.isActualCahce(getApplicationContext())) {
					usersBooks = NetworkUtilities.getSynchItems(getApplicationContext(), BaseActivity.getLoginToken());
				} else {
					if (ShelfCache.isActualCahce(getApplicationContext())
							&& !ShelfCache.isUserShelfEmpty(getApplicationContext())) {
						if (ShelfCache.loadUserShelf(getApplicationContext()).containsKey(ean)) {
							sendBookInTheCloud(ShelfCache.loadUserShelf(getApplicationContext()).get(ean));
						} else {
							sendBookNotInTheCloud();
						}
						return;
					} else if (ShelfCache.isActualCahce(getApplicationContext())
							&& ShelfCache.isUserShelfEmpty(getApplicationContext())) {
						sendBookNotInTheCloud();
						return;
					}
				}
				// Either of these exact strings from getSynchItems is recorded as an empty shelf,
				// so later calls within the cache lifetime answer without a request.
				if (usersBooks.equals("Succes, nothing to download") || usersBooks.equals("exception")) {
					ShelfCache.saveEmptyUserShelf(getApplicationContext());
					sendBookNotInTheCloud();
					return;
				}

			} catch (ServerRequestException e) {
				e.printStackTrace();
				sendBookNotInTheCloud();
				return;
			}
			// parse
			if (usersBooks.length() > 0) {
				Gson gson = new GsonBuilder().create();
				ItemsPageSynch itemsPageSynch = gson.fromJson(usersBooks, ItemsPageSynch.class);
				ShelfCache.saveUserShelf(getApplicationContext(), itemsPageSynch);
				for (int i = 0; i < itemsPageSynch.getItems().length; i++) {
					if (itemsPageSynch.getItems()[i].getEan().equals(ean)) {
						sendBookInTheCloud(itemsPageSynch.getItems()[i].getLinkToDownload());
						return;
					}
				}
				sendBookNotInTheCloud();
			} else {
				sendBookNotInTheCloud();
			}
		}
	}

	/**
	 * Both shelf replies go through mReceiver with RESULT_MESSAGE; only this one adds the download
	 * link.
	 */
	private void sendBookInTheCloud(String link) {
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_MESSAGE, BOOK_IN_THE_CLOUD);
		bundle.putString(RESULT_EXTRA_LINK_FOR_DOWNLOAD, link);
		mReceiver.send(ERROR, bundle);
	}

	private void sendBookNotInTheCloud() {
		Bundle bundle = new Bundle();
		bundle.putString(RESULT_MESSAGE, BOOK_NOT_IN_THE_CLOUD);
		mReceiver.send(ERROR, bundle);
	}

	/**
	 * Unlike getSelection, a missing entry throws and aborts the parse, leaving the slots already
	 * filled with new values and the rest with old ones. On success RESULT_MESSAGE is
	 * HOME_SCREEN_COMPLETE.
	 */
	private void parseHomeResult(HttpResult result) {
		if (!result.hasErrors()) {
			String string = result.getString();
			try {
				JSONArray arrayResult = new JSONArray(string);
				for (int i = 0; i < 3; i++) {
					firstItems[i] = gson.fromJson(arrayResult.getJSONObject(i).toString(), HomeScreenItem.class);
				}
				for (int i = 3; i < 5; i++) {
					lastItems[i - 3] = gson.fromJson(arrayResult.getJSONObject(i).toString(),
							HomeScreenItemWithEbooks.class);
				}
				Bundle bundle = new Bundle();
				bundle.putString(RESULT_MESSAGE, HOME_SCREEN_COMPLETE);
				mReceiver.send(ERROR, bundle);
			} catch (JSONException e) {
				sendErrorBundle(ERROR, JSON_EXCEPTION);
				e.printStackTrace();
			}
		} else {
			sendErrorBundle(ERROR, result.getErrorMessage());
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * The static basket is replaced by the parsed reply before the receiver is told.
	 */
	private void parseBasketResult(HttpResult result) {
		if (!result.hasErrors()) {
			try {
				String string = result.getString();
				Bundle bundle = new Bundle();
				bundle.putString(RESULT_MESSAGE, "PurchaseBasket received");
				basket = new PurchaseBasket();
				basket = gson.fromJson(string, PurchaseBasket.class);
				mReceiver.send(ERROR, bundle);
			} catch (JsonSyntaxException e) {
				sendErrorBundle(ERROR, JSON_SYNTAX_EXCEPTION);
				e.printStackTrace();
			}
		} else {
			sendErrorBundle(ERROR, result.getErrorMessage());
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * RESULT_MESSAGE carries the reply's result field, which is null when the body has none.
	 */
	private void parsePaymentProcessResult(HttpResult result) {
		if (!result.hasErrors()) {
			try {
				String string = result.getString();
				Bundle bundle = new Bundle();
				Log.d(TAG, string);
				ServerResponce data = new ServerResponce();
				data = gson.fromJson(string, ServerResponce.class);
				bundle.putString(RESULT_MESSAGE, data.getResult());
				mReceiver.send(ERROR, bundle);
			} catch (JsonSyntaxException e) {
				sendErrorBundle(ERROR, JSON_SYNTAX_EXCEPTION);
				e.printStackTrace();
			}
		} else {
			sendErrorBundle(ERROR, result.getErrorMessage());
			Log.e(TAG, result.getErrorMessage());
		}
	}

	/**
	 * The code goes both into the send call and under RESULT_ERROR_CODE; every caller here passes
	 * ERROR.
	 */
	private void sendErrorBundle(int errorCode, String errorMessage) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESULT_ERROR_CODE, errorCode);
		bundle.putString(RESULT_ERROR_MESSAGE, errorMessage);
		mReceiver.send(ERROR, bundle);
	}

	public static PurchaseBasket getPurchaseBasket() {
		return basket;
	}

	/**
	 * Lets other code set the card that getCurrentCreditCard returns, until a card reply or
	 * removeCreditCard replaces it.
	 */
	public static void setCreditCard(CreditCard creditCard) {
		RenroroStoreRestService.card = creditCard;
	}

	public static CreditCard getCurrentCreditCard() {
		return card;
	}

	/**
	 * Both getters return the shared arrays themselves, so a later fetch changes what earlier
	 * callers hold.
	 */
	public static HomeScreenItem[] getFirstItems() {
		return firstItems;
	}

	public static HomeScreenItemWithEbooks[] getLastItems() {
		return lastItems;
	}

	/**
	 * Reads the asset books.json into a buffer sized by available() and decodes it as UTF-8. It
	 * returns null on an IOException.
	 */
	private String loadTestJSON() {
		String json = null;
		try {

			InputStream is = getAssets().open("books.json");

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

}
