/*
 * Static helpers that turn catalog, basket, payment and image requests into explicit Intents and
 * hand them to a background service with startService. Most requests go to
 * RenroroStoreRestService, with a "VERB" extra choosing the operation and further extras carrying
 * its parameters. Callers that need an answer pass a ResultReceiver, which travels as
 * EXTRA_RESULT_RECEIVER. Paging works in two steps: a first-page call sends page number 1, and a
 * next-page call sends only NEXT_PAGE, so the service decides which page follows. manageCache
 * keeps a timestamp in default SharedPreferences so that it asks for a catalog cache clear at most
 * once per CACHE_TIME window.
 */
package com.renroro.relay.lalibrairie.catalog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.service.ImageLoaderService;

/**
 * Provide convenient methods to launch Request for Catalog
 */
public final class EntitesController {

    /**
     * Preference key for the millisecond time of the last flush started by manageCache. It is read
     * with a default of 0, so on a fresh install the first manageCache call always flushes,
     * because now minus 0 is far above CACHE_TIME.
     */
    private static final String PREF_LAST_CACHE_FLUSH = "LAST_CACHE_FLUSH";
    /**
     * Milliseconds that must pass between flushes: 1,200,000 ms is 1,200 s. manageCache compares
     * with a strict ">", so a gap of exactly 1,200,000 ms does not flush yet.
     */
    private static final long CACHE_TIME = 1200000; //20minutes

    /**
     * Private and empty, so no instance can be made outside this class and everything goes through
     * the static methods.
     */
    private EntitesController() {

    }

    /**
     * Builds an intent for RenroroStoreRestService with no extras; callers add VERB and the
     * request parameters. Several methods below build the same intent inline instead.
     */
    private static Intent prepareCatalogIntent(Context context)
    {
        return new Intent(context, RenroroStoreRestService.class);
    }
    /**
     * Sets the page number to 1 explicitly. No ResultReceiver is attached, so the caller gets no
     * direct reply from this request.
     */
    public static void loadFirstItemPage(Context context, int itemType, String sort) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_ITEM_PAGE);
        intent.putExtra("EXTRA_REST_ITEM_TYPE", itemType);
        intent.putExtra("EXTRA_REST_SORT", sort);
        intent.putExtra("EXTRA_REST_PAGE_NUM", 1);
        context.startService(intent);
    }

    /**
     * Sends NEXT_PAGE=true and no EXTRA_REST_PAGE_NUM, so the service picks the page number
     * itself.
     */
    public static void loadNextItemPage(Context context, int itemType, String sort) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_ITEM_PAGE);
        intent.putExtra("EXTRA_REST_ITEM_TYPE", itemType);
        intent.putExtra("EXTRA_REST_SORT", sort);
        intent.putExtra("NEXT_PAGE", true);
        context.startService(intent);
    }

    /**
     * Same as loadFirstItemPage but uses the GET_CATEGORY_BOOKS_BY_CODE verb and adds the category
     * code.
     */
    public static void loadFirstCategoryPage(Context context, int itemType, String catCode, String sort) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_CATEGORY_BOOKS_BY_CODE);
        intent.putExtra("EXTRA_REST_ITEM_TYPE", itemType);
        intent.putExtra("EXTRA_REST_CATEGORY_CODE", catCode);
        intent.putExtra("EXTRA_REST_SORT", sort);
        intent.putExtra("EXTRA_REST_PAGE_NUM", 1);
        context.startService(intent);
    }

    /**
     * Category counterpart of loadNextItemPage: it sends NEXT_PAGE with the category code and no
     * page number.
     */
    public static void loadNextCategoryPage(Context context, int itemType, String catCode, String sort) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_CATEGORY_BOOKS_BY_CODE);
        intent.putExtra("EXTRA_REST_ITEM_TYPE", itemType);
        intent.putExtra("EXTRA_REST_CATEGORY_CODE", catCode);
        intent.putExtra("EXTRA_REST_SORT", sort);
        intent.putExtra("NEXT_PAGE", true);
        context.startService(intent);
    }

    /**
     * The id goes under EXTRA_EBOOK_ID, and the reply comes back through the given receiver.
     */
    public static void getEbookById(Context context, ResultReceiver resultReceiver, String id) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_EBOOK_BY_ID);
        intent.putExtra("EXTRA_EBOOK_ID", id);
        context.startService(intent);
    }

    public static void getEbooksFromAuthor(Context context, ResultReceiver resultReceiver, String authorName) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_EBOOKS_FROM_AUTHOR);
        intent.putExtra("EXTRA_EBOOKS_FROM_AUTHOR", authorName);
        context.startService(intent);
    }

    /**
     * The keyword is passed through unchanged, so any trimming or empty-string check has to happen
     * before this call.
     */
    public static void doSearch(Context context, ResultReceiver resultReceiver, String searchKeyword) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_SEARCH);
        intent.putExtra("EXTRA_SEARCH_KEYWORD", searchKeyword);
        context.startService(intent);
    }

    /**
     * Unlike every other request here, this one goes to ImageLoaderService rather than
     * RenroroStoreRestService.
     */
    public static void getImage(Context context, String url, String tableUri, String blobField, String statusFld, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, ImageLoaderService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("URL", url);
        intent.putExtra("TABLE_URI", tableUri);
        intent.putExtra("BLOB_FIELD", blobField);
        intent.putExtra("STATUS_FIELD", statusFld);
        context.startService(intent);
    }

    /**
     * Needs no parameters besides the verb. manageCache calls it to do the timed flush.
     */
    public static void clearCatalogCache(Context context) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("VERB", RenroroStoreRestService.CLEAR_CATALOG_CACHE);
        context.startService(intent);
    }

    public static void getCategoryTree(Context context) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_CATEGORY_TREE);
        context.startService(intent);
    }

    /**
     * Passes a null category. The three-argument overload then leaves out
     * EXTRA_REST_CATEGORY_CODE, so the request carries only the item type.
     */
    public static void clearItemType(Context context, int itemType) {
        clearItemType(context, itemType, null);
    }

    public static void clearItemType(Context context, int itemType, String category) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.CLEAR_ITEM_TYPE);
        intent.putExtra("EXTRA_REST_ITEM_TYPE", itemType);
        // TextUtils.isEmpty is true for both null and "", so either value leaves the category
        // extra off the intent.
        if(!TextUtils.isEmpty(category))
            intent.putExtra("EXTRA_REST_CATEGORY_CODE", category);
        context.startService(intent);
    }

    public static void loadSelection(Context context) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_SELECTION);
        context.startService(intent);
    }

    /**
     * The item type goes under EXTRA_REST_SELECTION_TYPE rather than EXTRA_REST_ITEM_TYPE, which
     * the page loaders use. Paging here takes an explicit page number, not the NEXT_PAGE flag.
     */
    public static void loadSelectionBook(Context context, int itemType, int selectionId, int pageNum, ResultReceiver resultReceiver) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_SELECTION_BOOKS_BY_ID);
        intent.putExtra("EXTRA_REST_PAGE_NUM", pageNum);
        intent.putExtra("EXTRA_REST_SELECTION_TYPE", itemType);
        intent.putExtra("EXTRA_REST_SELECTION_ID", selectionId);
        context.startService(intent);
    }

    public static void reload(Context context) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.RELOAD);
        context.startService(intent);
    }

    /**
     * The value of BaseActivity.getLoginToken() is sent as EXTRA_REST_TOKEN, here and in the card,
     * basket and payment requests below.
     */
    public static void getCreditCard(Activity activity, ResultReceiver resultReceiver) {
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_CREDIT_CARD);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        activity.startService(intent);
    }

    public static void addCreditCard(Activity activity, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.ADD_CREDIT_CARD);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        activity.startService(intent);
    }

    public static void removeCreditCard(Activity activity, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.REMOVE_CREDIT_CARD);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        activity.startService(intent);
    }

    public static void createCreditCard(Activity activity, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.CREATE_CREDIT_CARD);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        activity.startService(intent);
    }

    /**
     * Sends the book's EAN, the login token and the country together in one request.
     */
    public static void updateBasket(Activity activity, String ean, String country, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.UPDATE_BASKET);
        intent.putExtra("EXTRA_REST_EAN", ean);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        intent.putExtra("EXTRA_REST_GEO_COUNTRY", country);
        activity.startService(intent);
    }

    /**
     * The price and the save-card choice are both sent as strings, and the newCard value becomes
     * EXTRA_REST_SAVE_CARD without change.
     */
    public static void paymentProcess(Activity activity, String price, String country, String newCard, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.PAYMENT_PROCESS);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        intent.putExtra("EXTRA_REST_PRICE", price);
        intent.putExtra("EXTRA_REST_SAVE_CARD", newCard);
        intent.putExtra("EXTRA_REST_GEO_COUNTRY", country);
        activity.startService(intent);
    }

    public static void getBasket(Activity activity, String country, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_BASKET);
        intent.putExtra("EXTRA_REST_TOKEN", BaseActivity.getLoginToken());
        intent.putExtra("EXTRA_REST_GEO_COUNTRY", country);
        activity.startService(intent);
    }

    /**
     * Unlike the basket and card requests, this one sends no login token.
     */
    public static void getHomeScreenConfig(Activity activity, ResultReceiver resultReceiver){
        Intent intent = new Intent(activity, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_HOME_CONFIG);
        activity.startService(intent);
    }

    /**
     * Decides whether enough time has passed since the last flush. Example: with a stored last of
     * 1,000,000 and now at 2,300,000, the gap of 1,300,000 is above 1,200,000, so it flushes and
     * stores 2,300,000. A later call at 2,400,000 sees a gap of 100,000 and does nothing.
     */
    public static void manageCache(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now =  System.currentTimeMillis();
        long last = prefs.getLong(PREF_LAST_CACHE_FLUSH, 0);
        // If the system clock moves back before the stored time, the difference is negative and no
        // flush happens until now passes last + CACHE_TIME again.
        if ((now - last) > CACHE_TIME)
        {
            clearCatalogCache(context);
            // The time is stored as soon as the clear request is queued. startService does not
            // wait for the service to finish, so the stamp marks when the request was made.
            // apply() writes the value asynchronously.
            prefs.edit().putLong(PREF_LAST_CACHE_FLUSH, now).apply();
        }
    }

    /**
     * Asks the service for one text resource, chosen by the Catalog.ApiText.TEXT_CGV id.
     */
    public static void loadCgvText(Context context) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.GET_TEXT);
        intent.putExtra("TEXT_ID", Catalog.ApiText.TEXT_CGV);
        context.startService(intent);
    }

    public static void resetCache(Context context) {
        Intent intent = prepareCatalogIntent(context);
        intent.putExtra("VERB", RenroroStoreRestService.RESET);
        context.startService(intent);
    }

    /**
     * The EAN goes under the same EXTRA_EBOOK_ID key that getEbookById uses, and the verb tells
     * the service how to read it.
     */
    public static void isBookOnTheCloud(Context context, String ean, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.IS_BOOK_IN_THE_CLOUD);
        intent.putExtra("EXTRA_EBOOK_ID", ean);
        context.startService(intent);
    }

    /**
     * Uses GET_SELECTION_GROUP and returns its result through the receiver.
     */
    public static void getSelectionGroup(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
        intent.putExtra("VERB", RenroroStoreRestService.GET_SELECTION_GROUP);
        context.startService(intent);
    }
    /**
     * Sends GET_SELECTION_GROUP_ID with no receiver. This verb differs from loadSelection's
     * GET_SELECTION and from getSelectionGroup's GET_SELECTION_GROUP.
     */
    public static void getSelection(Context context) {
        Intent intent = new Intent(context, RenroroStoreRestService.class);
        intent.putExtra("VERB", RenroroStoreRestService.GET_SELECTION_GROUP_ID);
        context.startService(intent);
    }
}
