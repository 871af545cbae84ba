package com.renroro.relay.lalibrairie.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.authenticator.OauthData;
import com.renroro.relay.lalibrairie.entities.CreditCard;
import com.renroro.relay.lalibrairie.exception.ExpiredAccessTokenException;
import com.renroro.relay.lalibrairie.exception.InvalidAccessTokenException;
import com.renroro.relay.lalibrairie.exception.ServerRequestException;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;

/**
 * The Class HttpRequestManager.
 */
public class HttpRequestManager {

	/** The tag for debug purpose. */
	private final static String TAG = "HttpRequestManager";

	/** The url get home screen. */
	private final static String URL_GET_HOME = "/api/home";
	
	/** The url get selection group. */
	private final static String URL_GET_SELECTION_GROUP = "/api/catalog/selectionGroup";

	/** The url get selection group by id. */
	private final static String URL_GET_SELECTION_GROUP_BY_ID = "/api/catalog/selection";

	/** The oauth token field name. */
	private final static String OAUTH_TOKEN = "oauth-token";

	/** The store id field name */
	private final static String STORE_ID = "store-id";

	/** The android store id value */
	private final static String ANDROID_STORE_ID = "3";

	private final static String CURRENT_PAGE = "currentPage";

	private final static String MAX_RESULTS = "maxResults";

	private final static String SORT = "sort";

	private final static String RANGE = "range";

	private final static String MAX_RESULTS_DEFAULT = "20";

	private final static String URL_PAYMENT = "/api/payment/card";

	private final static String URL_PAYMENT_BASKET = "/api/payment/basket";

	private final static String URL_PAYMENT_BASKET_VALID = "/api/payment/basket/valid";

	private final static String URL_PAYMENT_UPDATE_BASKET = "/api/payment/updateBasket";

	/**
	 * Selects which HttpRestClient method run calls.
	 */
	private enum RequestType {
		GET, POST, DELETE;
	}

	private HttpRequestManager(){}

	/**
	 * Check if the device is connected to a valid network.
	 * 
	 * @param context the application context
	 * @return true, if network connected
	 */
	public static boolean isNetworkConection(Context context) {
		// Only networks named WIFI or MOBILE count. A device connected some other way returns
		// false.
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networks = cm.getAllNetworkInfo();
		for (NetworkInfo ni : networks) {
			if ("WIFI".equalsIgnoreCase(ni.getTypeName())) {
				if (ni.isConnected()) {
					haveConnectedWifi = true;
				}
			}
			if ("MOBILE".equalsIgnoreCase(ni.getTypeName())) {
				if (ni.isConnected()) {
					haveConnectedMobile = true;
				}
			}
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Perform a synchronous GET http request.
	 * 
	 * @param url the url to GET
	 * @param requestParam the request param
	 * @return the http result
	 */
	public static HttpResult sendSyncRequest(String url, Map<String, String> requestParam) {
		// Short form: GET, no form body and no context for a token refresh.
		return sendSyncRequest(url, requestParam, null, null, RequestType.GET);
	}

	/**
	 * Perform a synchronous http request, retrying once after a token refresh
	 * when the access token has expired.
	 * 
	 * @param url the url to request
	 * @param requestParam the request param
	 * @param entityParams the entity params
	 * @param context the context
	 * @param requestType the http method
	 * @return the http result
	 */
	public static HttpResult sendSyncRequest(String url, Map<String, String> requestParam, ArrayList<NameValuePair> entityParams, 
			Context context, RequestType requestType) {
		
		// The full URL is the "api_url" property plus the path. A path may already hold "?", which
		// createUrl then keeps as the query start.
		HttpRequest request = new RenroroHttpRequest(RenroroApplication.getProperty("api_url")+url, requestParam, entityParams);

		HttpResult result = null;

		// On an expired token the token is refreshed once, the request is rebuilt with the new
		// token and retried once. A second expiry or an invalid token is only logged. An invalid
		// token on the first attempt is never retried.
		try {
			result = run(requestType, request);
		} catch (ExpiredAccessTokenException e1) {
			try {
				// refresh token
				OauthData oauthData = NetworkUtilities.refreshToken(context);
				if(oauthData.isValid()) {
					
					// The caller's map is changed in place, so the rebuilt request carries the
					// refreshed token.
					requestParam.remove(OAUTH_TOKEN); 
					requestParam.put(OAUTH_TOKEN, oauthData.token);
					
					try{
						// A new request is needed because RenroroHttpRequest copied the old
						// parameters when it was built.
						request = new RenroroHttpRequest(RenroroApplication.getProperty("api_url")+url, requestParam, entityParams);
						result = run(requestType, request);
					} catch (ExpiredAccessTokenException e) {
						e.printStackTrace();
					} catch (InvalidAccessTokenException e) {
						Log.v(TAG, "Invalid access token");
						e.printStackTrace();
					}
				} else {
					Log.v(TAG, "RefreshToken failed");
				}
			} catch (ServerRequestException e) {
				e.printStackTrace();
			}
		} catch (InvalidAccessTokenException e) {
			Log.v(TAG, "Invalid access token");
			e.printStackTrace();
		}

		// Any path that leaves no result (failed refresh, failed retry) ends here. HTTP and
		// connection errors do not, because run returns them as results with the request attached.
		if (result == null || result.getRequest() == null) {
			throw new IllegalArgumentException("Wrong request parameters");
		}

		return result;
	}

	/**
	 * Perform a http request.
	 * 
	 * @param requestType the http method
	 * @param args the requests; only the first one is sent
	 * @return the http result
	 * @throws ExpiredAccessTokenException
	 * @throws InvalidAccessTokenException
	 */
	private static HttpResult run(RequestType requestType, final HttpRequest... args) 
			throws ExpiredAccessTokenException, InvalidAccessTokenException {
		// Only args[0] is sent. Null or empty args return null. Only ExpiredAccessTokenException
		// escapes; other failures come back as error results.
		HttpResult result = null;

		if ((args != null) && (args.length != 0)) {
			HttpRequest request = args[0];
			HttpRestClient rest = new HttpRestClient(request.getUrl());

			try {
				if(requestType == RequestType.GET) {
					result = rest.get(request.getUrlParameters(), request.getHeaders());
				} else if(requestType == RequestType.POST){
					result = rest.post(request.getUrlParameters(), request.getHeaders(), request.getEntity());
				} else if(requestType == RequestType.DELETE){
					result = rest.delete(request.getUrlParameters(), request.getHeaders());
				}
				// HttpRequest is linked with its result
				result.setRequest(request);
			} catch (HttpResponseException ex) {
				// The status code is kept so callers can tell an HTTP failure from a connection
				// failure, which keeps the default -1.
				result = new HttpResult(ex.getMessage());
				result.setHttpResponseCode(ex.getStatusCode());
				result.setRequest(request);
			} catch (HttpRestClient.RestConnectionException ex) {
				// These results have no buffer, so hasErrors() reports true.
				result = new HttpResult(ex.getMessage());
				result.setRequest(request);
			} catch(InvalidAccessTokenException ex) {
				// An invalid token becomes an error result here rather than being propagated.
				result = new HttpResult(ex.getMessage());
				result.setRequest(request);
			}
		}

		return result;
	}

	/**
	 * Gets the page request param.
	 * 
	 * @param pageNum the current page number
	 * @return the page request param
	 */
	private static Map<String, String> getPageRequestParam(Integer pageNum) {
		// Example: page 2 gives currentPage=2 and maxResults=20. A fresh map is returned on each
		// call, so callers may add entries.
		Map<String, String> map = new HashMap<String, String>();
		map.put(CURRENT_PAGE, pageNum.toString());
		map.put(MAX_RESULTS, MAX_RESULTS_DEFAULT);
		return map;
	}

	/**
	 * Gets the request parameters with a sort.
	 * 
	 * @param pageNum the current page number
	 * @param sort the sort type
	 * @return the request parameters
	 */
	private static Map<String, String> getRequestParam(int pageNum, String sort) {
		Map<String, String> map = getPageRequestParam(pageNum);
		// A null or empty sort is left out of the query entirely.
		if (!TextUtils.isEmpty(sort)) {
			map.put(SORT, sort);
		}
		return map;
	}

	/**
	 * Gets the request parameters for best sellers.
	 * 
	 * @param pageNum the page num
	 * @param range the range
	 * @return the request parameters
	 */
	private static Map<String, String> getBestsellersRequestParam(int pageNum, String range) {
		Map<String, String> map = getPageRequestParam(pageNum);
		// A null or empty range is left out of the query entirely.
		if (!TextUtils.isEmpty(range)) {
			map.put(RANGE, range);
		}
		return map;
	}


	/**
	 * Gets the releases.
	 * 
	 * @param pageNum the current page number
	 * @return the releases
	 */
	public static HttpResult getReleases(int pageNum) {
		return sendSyncRequest("/api/catalog/releases", getPageRequestParam(pageNum));
	}

	/**
	 * Gets the free ebooks.
	 * 
	 * @param pageNum the current page number
	 * @param sort the sort type
	 * @return the free ebooks
	 */
	public static HttpResult getFree(int pageNum, String sort) {
		return sendSyncRequest("/api/catalog/free", getRequestParam(pageNum, sort));
	}

	/**
	 * Gets the best sellers.
	 * 
	 * @param pageNum the pageNum
	 * @param range the range
	 * @return the best sellers
	 */
	public static HttpResult getBestsellers(int pageNum, String range) {
		return sendSyncRequest("/api/catalog/bestsellers", getBestsellersRequestParam(pageNum, range));
	}

	/**
	 * Gets the discount.
	 * 
	 * @param pageNum the current page number
	 * @return the discount
	 */
	public static HttpResult getDiscount(int pageNum) {
		return sendSyncRequest("/api/catalog/discount", getPageRequestParam(pageNum));
	}

	/**
	 * Gets the book by id.
	 * 
	 * @param ean the book identifier (ean)
	 * @return the book by id
	 */
	public static HttpResult getEbookById(String ean) {
		// The ean goes into the query as given. With null params, createUrl appends nothing after
		// it.
		return sendSyncRequest("/api/catalog/ebook?ean="+ean, null);
	}

	/**
	 * Gets the books for a specific author.
	 * 
	 * @param author the specific author
	 * @return the books by author
	 */
	public static HttpResult getEbooksByAuthor(String author){
		// Uri.encode leaves "." as is, so dots are escaped by hand. Example: "J. Doe" becomes
		// "J%2e%20Doe".
		return sendSyncRequest("/api/catalog/author/"+Uri.encode(author).replaceAll("[.]", "%2e"), null);
	}

	/**
	 * Gets the search result.
	 * 
	 * @param keywords the keywords
	 * @return the search result
	 */
	public static HttpResult getSearch(String keywords){
		// Keywords travel as one encoded path segment; spaces become %20.
		return sendSyncRequest("/api/catalog/search/"+Uri.encode(keywords), null);
	}

	/**
	 * Gets the category tree.
	 * 
	 * @return the category tree
	 */
	public static HttpResult getCategoryTree(){
		return sendSyncRequest("/api/catalog/categoryTree", null);
	}

	/**
	 * Gets the category books by category code.
	 * 
	 * @param code the category code
	 * @param pageNum the current page number
	 * @param sort the sort type
	 * @return the category books by category code
	 */
	public static HttpResult getCategoryBooks(String code, int pageNum, String sort){
		return sendSyncRequest("/api/catalog/category/" + code, getRequestParam(pageNum, sort));
	}

	/**
	 * Gets the selection.
	 * 
	 * @return the selection
	 */
	public static HttpResult getSelection(){
		return sendSyncRequest("/api/catalog/selection", null);
	}

	/**
	 * Gets the selection books.
	 * 
	 * @param id the identifier
	 * @param pageNum the current page number
	 * @return the selection books
	 */
	public static HttpResult getSelectionBooks(Integer id, int pageNum){
		return sendSyncRequest("/api/catalog/selection/" + id, getPageRequestParam(pageNum));
	}

	/**
	 * Gets images from an image URL.
	 * 
	 * @param imageUrl the image URL
	 * @return the image
	 */
	public static HttpResult getImage(String imageUrl){
		HttpResult result = null;
		// Images are fetched with the api-key header and no parameters. There is no token refresh;
		// an expired token ends in the IllegalArgumentException below.
		HttpRequest request = new RenroroHttpRequest(imageUrl);
		try {
			result = run(RequestType.GET, request);
		} catch (ExpiredAccessTokenException e) {
			e.printStackTrace();
		} catch (InvalidAccessTokenException e) {
			e.printStackTrace();
		}

		if (result == null || result.getRequest() == null) {
			throw new IllegalArgumentException("Wrong request parameters");
		}

		return result;
	}

	/**
	 * Process GET to payment endpoint
	 * @param context
	 * @return
	 */
	public static HttpResult getCreditCard(Context context) {
		Log.v(TAG, "getCreditCard: ");

		// With the trailing "?", createUrl adds no "?" of its own and the parameters follow it
		// directly.
		return sendSyncRequest(URL_PAYMENT+"?", getCreditCardParam(), null, context, RequestType.GET);
	}

	/**
	 * Process POST to payment endpoint
	 * @param context
	 * @return
	 */
	public static HttpResult addCreditCard(Context context) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The form fields come from the card currently held by RenroroStoreRestService and are
		// sent as a UTF-8 form body.
		CreditCard creditCard = RenroroStoreRestService.getCurrentCreditCard();
		params.add(new BasicNameValuePair("firstname", creditCard.getCardOvnerFirstName()));
		params.add(new BasicNameValuePair("lastname", creditCard.getCardOvnerLastName()));
		params.add(new BasicNameValuePair("cardNumber", creditCard.getCardNumber()));
		params.add(new BasicNameValuePair("cardType", creditCard.getCardType()));
		params.add(new BasicNameValuePair("expirationDateMonth", String.valueOf(creditCard.getExpirationDateMonth())));
		params.add(new BasicNameValuePair("expirationDateYear", String.valueOf(creditCard.getExpirationDateYear())));
		params.add(new BasicNameValuePair("cvx", creditCard.getCvx()));

		return sendSyncRequest(URL_PAYMENT, getCreditCardParam(), params, context, RequestType.POST);
	}

	/**
	 * Process DELETE to payment endpoint
	 */
	public static HttpResult removeCreditCard(Context context) {
		Log.v(TAG, "removeCreditCard: ");

		return sendSyncRequest(URL_PAYMENT, getCreditCardParam(), null, context, RequestType.DELETE);
	}

	/**
	 * Adds oauth-token and store_id to parameters
	 * @return
	 */
	private static Map<String, String> getCreditCardParam() {
		Map<String, String> map = new HashMap<String, String>();
		// The token is whatever BaseActivity.getLoginToken() returns. The map is new on each call, so
		// callers may add to it.
		map.put(OAUTH_TOKEN, BaseActivity.getLoginToken());
		map.put(STORE_ID, ANDROID_STORE_ID);
		return map;
	}

	public static HttpResult updateBasket(String ean, String geoCountry, Context context) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ean", ean));
		params.add(new BasicNameValuePair("geoCountry", geoCountry));

		// The token and store id go in the query string; ean and geoCountry go in the form body.
		return sendSyncRequest(URL_PAYMENT_UPDATE_BASKET, getCreditCardParam(), params, context, RequestType.POST);
	}

	public static HttpResult paymentProcess(String totalPrice, String saveCard, String geoCountry, 
			Context context) {

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("totalPrice", totalPrice));
		params.add(new BasicNameValuePair("geoCountry", geoCountry));
		params.add(new BasicNameValuePair("saveCard", saveCard));

		// The price and saveCard values are sent exactly as the caller passes them.
		return sendSyncRequest(URL_PAYMENT_BASKET_VALID, getCreditCardParam(), params, context, RequestType.POST);
	}

	public static HttpResult getBasket(String geoCountry, Context context) {

		// For this GET, geoCountry goes into the query string alongside the token.
		Map<String, String> params = getCreditCardParam();
		params.put("geoCountry", geoCountry);
		Log.v(TAG, "getBasket: ");
		return sendSyncRequest(URL_PAYMENT_BASKET, params, null, context, RequestType.GET);
	}

	public static HttpResult getHomeScreen(Context context) {
		// No URL parameters, so only the api-key header identifies the caller.
		return sendSyncRequest(URL_GET_HOME, null, null, context, RequestType.GET);
	}

	public static HttpResult getSelectionGroup(Context context) {
		return sendSyncRequest(URL_GET_SELECTION_GROUP, null, null, context, RequestType.GET);
	}
	
	public static HttpResult getSelectionGroupId(Context context) {
		return sendSyncRequest(URL_GET_SELECTION_GROUP_BY_ID, null, null, context, RequestType.GET);
	}
	
	public static HttpResult getTextCgv() {
		// Uses the short form: GET with no context.
		return sendSyncRequest("/api/cgv", null);
	}
}
