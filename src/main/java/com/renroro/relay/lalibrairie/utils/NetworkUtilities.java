/*
 * Sends form-encoded HTTP requests to the server named by the "api_url" property, and saves
 * downloaded books under external storage. authenticate and refreshToken post either credentials
 * or the stored refresh token to the same OAuth endpoint and read a one-line JSON reply into an
 * OauthData; only refreshToken also stores the new tokens through OAuthTask. The four
 * account-creation methods each build a parameter list and hand it to createNewAccount, which
 * turns the response into a CREATE_ACCOUNT_* code. getVendoridInfos refreshes the token before
 * every request, and getSynchItems refreshes and calls itself again when the server reports an
 * expired token. Every request uses a fresh client from getHttpClient.
 */
package com.renroro.relay.lalibrairie.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;
import com.renroro.relay.lalibrairie.authenticator.OAuthTask;
import com.renroro.relay.lalibrairie.authenticator.OauthData;
import com.renroro.relay.lalibrairie.exception.ServerRequestException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides utility methods for communicating with the server.
 */
public final class NetworkUtilities {
	
	private static final String TAG = "NetworkUtilities";

	public static final String PARAM_EMAIL            = "email";
	public static final String PARAM_PASSWORD        = "password";
	public static final String PARAM_USERNAME       = "username"; 
	/**
	 * Hyphenated token field that getVendoridInfos posts and getSynchItems puts in the query
	 * string; it differs from PARAM_AUTH_TOKEN only by its separator.
	 */
	public static final String PARAM_AUTH_TOKEN_SYNCH   = "oauth-token";
	public static final String PARAM_AUTH_TOKEN   = "oauth_token";
	public static final String PARAM_RECOVERY_QUESTION   = "recovery-question";
	public static final String PARAM_RECOVERY_ANSWER   = "recovery-answer";
	public static final String PARAM_LANG   = "lang";
	public static final String PARAM_FIRSTNAME   = "firstname";
	public static final String PARAM_LASTNAME   = "lastname";
	public static final String PARAM_NEWSLETTER   = "newsletter";
	public static final String PARAM_DEVICE_SERIAL   = "device_serial";
	public static final String PARAM_DEVICE_CODE   = "device_code";
	public static final String PARAM_DEVICE_NAME   = "device_name";
	/**
	 * Kept private: the value sent under this name is read from the "api_key" property by the
	 * account-creation and password-reset methods.
	 */
	private static final String PARAM_API_KEY   = "api-key";
	public static final String PARAM_STORE_ID   = "store_id";
	/**
	 * Its value selects the flow: authenticate sends "password", refreshToken sends the string in
	 * PARAM_REFRESH_TOKEN.
	 */
	public static final String PARAM_GRANT_TYPE   = "grant_type";
	public static final String PARAM_COUNTRY   = "country";
	/**
	 * Used twice in refreshToken, as the grant_type value and as the name of the field that
	 * carries the stored token.
	 */
	public static final String PARAM_REFRESH_TOKEN   = "refresh_token";
	
	public static final String PARAM_CUSTOMER_CODE 	= "customer_code";
	public static final String PARAM_ZIPCODE 		= "zip_code";
	
	/**
	 * Within this class, only CreateNewCKAccount sends this field.
	 */
	public static final String PARAM_DATA = "data_transmission";
	
	/** Android device store id */
	public static final String ANDROID_STORE_ID = "3";
	
	
	/**
	 * The three strings below are what getSynchItems returns in place of a server body: EXCEPTION
	 * on an IOException, INVALID_TOKEN_SYNC when the error mentions "invalid_access_token",
	 * SUCCESS_SYNC on HTTP 204.
	 */
	public final static String EXCEPTION = "exception";
	public static final String INVALID_TOKEN_SYNC = "Invalid token";
	public static final String SUCCESS_SYNC = "Succes, nothing to download";
	
	
	/**
	 * Return value for the account creation
	 * 1: OK
	 * 2: Some errors
	 * 3: The user already exist
	 */
	public static final int CREATE_ACCOUNT_OK = 1;
	/**
	 * createNewAccount starts from this value and keeps it unless a later check assigns a
	 * different result.
	 */
	public static final int CREATE_ACCOUNT_FAULT = 2;
	public static final int CREATE_ACCOUNT_ALREADY_EXISTS = 3;
	
	public static final String PREFS_REFRESH_TOKEN = "refresh_token";
	
	/** URL to the API */
	private static final String BASE_URL = RenroroApplication.getProperty("api_url");
	/**
	 * Login and refresh post to the same address below; the server tells them apart by grant_type.
	 */
	private static final String AUTH_URI = NetworkUtilities.BASE_URL + "/oauth2";
	private static final String REQUEST_AUTH_URI = NetworkUtilities.AUTH_URI + "/requestAccess";
	private static final String REQUEST_REFRESH_URI = NetworkUtilities.AUTH_URI + "/requestAccess";
	/**
	 * The EW, CK and BK constants hold the same path; CreateNewMTAccount posts to the CK one.
	 */
	private static final String USER_CREATE_URI_EW = NetworkUtilities.BASE_URL + "/api/user/create";
	private static final String USER_CREATE_URI_CK = NetworkUtilities.BASE_URL + "/api/user/create";
	private static final String USER_CREATE_URI_BK = NetworkUtilities.BASE_URL + "/api/user/create";
	private static final String USER_RESET_PASS_URI = NetworkUtilities.BASE_URL + "/api/user/forgotPassword";
	/**
	 * Posted with a token field and answered in XML, which getVendoridInfos parses.
	 */
	private static final String USER_VENDORID = NetworkUtilities.BASE_URL + "/api/user/vendorid";
	/**
	 * Fetched with GET, the token in the query string, by getSynchItems.
	 */
	private static final String USER_SHELF_URI = NetworkUtilities.BASE_URL + "/api/user/shelf";
	
	// Specific Renroro Public directory for trials
	private static final String RENRORO_TRIALS_DIR = "Trials/";
	/**
	 * Slashes on both sides let the value sit between the storage root path and the optional
	 * trials subfolder in downloadBook.
	 */
	public static final String RENRORO_DIR = "/" + RenroroApplication.getProperty("public_sd_dir") + "/";

	
	// Timeout (in ms) we specify for each http request
	public static final int HTTP_REQUEST_TIMEOUT_MS = 30 * 1000;
	
	/**
	 * Private so the class is never instantiated; everything is reached through static members.
	 */
	private NetworkUtilities() {
	}
	
	/**
	 * Builds a new client on every call, so no connections or cookies are shared between requests.
	 * The three limits are the connect timeout, the socket read timeout and the wait for a pooled
	 * connection, each 30000 ms.
	 */
	public static HttpClient getHttpClient() {
		HttpClient httpClient = new DefaultHttpClient();
		final HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		ConnManagerParams.setTimeout(params, HTTP_REQUEST_TIMEOUT_MS);
		return httpClient;
	}
	
	/**
	 * Never returns null: when the status is not 200, the body is empty, the JSON is bad or the
	 * network fails, the returned OauthData keeps whatever its constructor set, and callers must
	 * check isValid. Unlike refreshToken it does not persist the tokens.
	 */
	public static OauthData authenticate(final Context context, String username, String password){
		
		final OauthData oauthData = new OauthData();
		String deviceSerial = RenroroApplication.getDeviceSerial(context);
		
		// If authentication fail or error, will set the values to empty/null 
		// Param
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// "password" asks the OAuth endpoint for a token in exchange for the user's own
			// credentials, sent alongside the device identity fields.
			params.add(new BasicNameValuePair(PARAM_GRANT_TYPE, "password"));
			params.add(new BasicNameValuePair(PARAM_USERNAME, username));
			params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
			params.add(new BasicNameValuePair(PARAM_DEVICE_SERIAL, deviceSerial));
			params.add(new BasicNameValuePair(PARAM_DEVICE_CODE,  RenroroApplication.getDeviceCode())); 
			params.add(new BasicNameValuePair(PARAM_DEVICE_NAME,  RenroroApplication.getDeviceName())); 
			
			HttpEntity entity = null;
			try {
					entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					// this should never happen.
					throw new IllegalStateException(e);
				}
	
			Log.i(TAG, "Authenticating to: " + REQUEST_AUTH_URI);
			final HttpPost post = new HttpPost(REQUEST_AUTH_URI);
			// Copies the entity's form-urlencoded Content-Type onto the request before attaching
			// the body.
			post.addHeader(entity.getContentType());
			post.setEntity(entity);
			try {
					HttpResponse resp = getHttpClient().execute(post);
					if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						// Read response data into buffer
						InputStream istream = 
							(resp.getEntity() != null) ? resp.getEntity().getContent() : null;
						if (istream != null) {
							BufferedReader ireader = 
								new BufferedReader(new InputStreamReader(istream));
							try {
								// Only the first line of the body is parsed. getString throws if a
								// key is missing, so a reply with access_token but no
								// refresh_token leaves the token set and the refresh token unset.
								JSONObject result = new JSONObject(ireader.readLine().trim());
								oauthData.token = result.getString("access_token");
								oauthData.refreshToken = result.getString("refresh_token"); 
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ireader.close();
							// isValid only decides whether success is logged; the object is
							// returned either way.
							if (oauthData.isValid()) {
								Log.v(TAG, "Successful authentication");
							}
						}
					}else{
						Log.e(TAG, "Error authenticating " + resp.getStatusLine());
					}
			} catch (IOException e) {
					Log.e(TAG, "IOException when getting authtoken ", e);
			} finally {
					Log.v(TAG, "End test login");
			}
			return	oauthData;
			
	}
	
	/**
	 * Returns null only when no refresh token is stored; otherwise returns an OauthData that is
	 * filled only if the server answers 200 with both tokens. On success the new pair is persisted
	 * before returning, so later calls to OAuthTask.getOauthRefreshToken see it.
	 */
	public static OauthData refreshToken(final Context context) throws ServerRequestException{
		final OauthData oauthData = new OauthData();		
		String refresh_token = OAuthTask.getOauthRefreshToken(context);
		if (refresh_token == null ){
			return null;
		}
		Log.i(TAG, "Refreshing token");
		
		String deviceSerial = RenroroApplication.getDeviceSerial(context);
		// If authentication fail or error, will set the values to empty/null 
		// Param
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// grant_type carries the literal "refresh_token", and the stored token goes in a field
			// of the same name below.
			params.add(new BasicNameValuePair(PARAM_GRANT_TYPE, PARAM_REFRESH_TOKEN));
			params.add(new BasicNameValuePair(PARAM_DEVICE_SERIAL, deviceSerial));
			params.add(new BasicNameValuePair(PARAM_REFRESH_TOKEN, refresh_token));

			HttpEntity entity = null;
			try {
					entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					// this should never happen.
					throw new IllegalStateException(e);
				}
	
			Log.i(TAG, "Refresh token to: " + REQUEST_REFRESH_URI);
			final HttpPost post = new HttpPost(REQUEST_REFRESH_URI);
			post.addHeader(entity.getContentType());
			post.setEntity(entity);
			try {
					HttpResponse resp = getHttpClient().execute(post);
					if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						// Read response data into buffer
						InputStream istream = 
							(resp.getEntity() != null) ? resp.getEntity().getContent() : null;
						if (istream != null) {
							BufferedReader ireader = 
								new BufferedReader(new InputStreamReader(istream));
							
							try {
								// Same one-line JSON read as in authenticate; setOauthDatas below
								// runs only when both keys were read without a JSONException.
								JSONObject result = new JSONObject(ireader.readLine().trim());
								oauthData.token = result.getString("access_token");
								oauthData.refreshToken = result.getString("refresh_token");
								
								//update sharedpreferences with new accesstoken.
								OAuthTask.setOauthDatas(context,oauthData);
								
								Log.i(TAG, "Successful refresh: token updated");
								Log.i(TAG, "Successful refresh: refresh_token updated");
							} catch (JSONException e) {
								e.printStackTrace();
							}finally{
								// Closing in finally means the reader is released even when the
								// JSON cannot be parsed.
								ireader.close();
							}
						}
					}else{
						// A non-200 refresh answer logs the user out without deactivating the
						// device; the cast means context has to be an Activity whenever this
						// branch runs.
						MyAccountActivity.logOutWithoutDeActivate((Activity)context);
						Log.e(TAG, "Error refreshing token " + resp.getStatusLine());
					}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return	oauthData;

	}
	
	
	/**
	 * The recovery question is sent as the decimal text of numberQuestion, e.g. 2 becomes "2". The
	 * returned code comes straight from createNewAccount.
	 */
	public static int createNewEWAccount(Context context, 
			String email, 
			String password, 
			String firstname, 
			String lastname, 
			String country, 
			String language, 
			int numberQuestion, 
			String answer,
			String newsletter) throws ServerRequestException{
		
			// create new account
			
			String deviceSerial = RenroroApplication.getDeviceSerial(context);
			
			// Param
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(PARAM_EMAIL, email));
				params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
				params.add(new BasicNameValuePair(PARAM_FIRSTNAME, firstname));
				params.add(new BasicNameValuePair(PARAM_LASTNAME, lastname));
				params.add(new BasicNameValuePair(PARAM_COUNTRY, country));
				params.add(new BasicNameValuePair(PARAM_LANG, language));
				params.add(new BasicNameValuePair(PARAM_RECOVERY_QUESTION, Integer.toString(numberQuestion)));
				params.add(new BasicNameValuePair(PARAM_RECOVERY_ANSWER, answer));
				params.add(new BasicNameValuePair(PARAM_NEWSLETTER, newsletter));
				params.add(new BasicNameValuePair(PARAM_STORE_ID,  ANDROID_STORE_ID)); // Store ID of the application -> android = 3
				params.add(new BasicNameValuePair(PARAM_DEVICE_SERIAL, deviceSerial));
				params.add(new BasicNameValuePair(PARAM_DEVICE_CODE,  RenroroApplication.getDeviceCode())); 
				params.add(new BasicNameValuePair(PARAM_DEVICE_NAME,  RenroroApplication.getDeviceName()));
				params.add(new BasicNameValuePair(PARAM_API_KEY,  RenroroApplication.getProperty("api_key")));
				
				return createNewAccount(params, USER_CREATE_URI_EW);
			
	}
	
	/**
	 * Unlike the EW form this one sends a customer code and a data_transmission value and no
	 * recovery question or answer.
	 */
	public static int CreateNewCKAccount(Context context, 
			String email, 
			String password, 
			String firstname, 
			String lastname, 
			String country, 
			String language, 
			String customer,
			String newsletter,
			String data ) throws ServerRequestException{
		
		
			String deviceSerial = RenroroApplication.getDeviceSerial(context);
			
			// Param
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(PARAM_EMAIL, email));
				params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
				params.add(new BasicNameValuePair(PARAM_FIRSTNAME, firstname));
				params.add(new BasicNameValuePair(PARAM_LASTNAME, lastname));
				params.add(new BasicNameValuePair(PARAM_COUNTRY, country));
				params.add(new BasicNameValuePair(PARAM_CUSTOMER_CODE, customer));
				params.add(new BasicNameValuePair(PARAM_NEWSLETTER, newsletter));
				params.add(new BasicNameValuePair(PARAM_DATA, data));
				params.add(new BasicNameValuePair(PARAM_CUSTOMER_CODE, customer));
				params.add(new BasicNameValuePair(PARAM_STORE_ID,  ANDROID_STORE_ID)); // Store ID of the application 
				params.add(new BasicNameValuePair(PARAM_LANG, language));
				params.add(new BasicNameValuePair(PARAM_DEVICE_SERIAL, deviceSerial));
				params.add(new BasicNameValuePair(PARAM_DEVICE_CODE,  RenroroApplication.getDeviceCode()));
				params.add(new BasicNameValuePair(PARAM_DEVICE_NAME,  RenroroApplication.getDeviceName()));
				params.add(new BasicNameValuePair(PARAM_API_KEY,  RenroroApplication.getProperty("api_key")));
				
				return createNewAccount(params, USER_CREATE_URI_CK);
			
	}
	
	/**
	 * Sends no customer code and no recovery fields; newsletter is appended last, and fields reach
	 * the body in list order.
	 */
	public static int CreateNewBKAccount(Context context, String email, String password, String firstname, String lastname, String country, String newsletter, String language) throws ServerRequestException{
		
			String deviceSerial = RenroroApplication.getDeviceSerial(context);
			
			// Param
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PARAM_EMAIL, email));
			params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
			params.add(new BasicNameValuePair(PARAM_FIRSTNAME, firstname));
			params.add(new BasicNameValuePair(PARAM_LASTNAME, lastname));
			params.add(new BasicNameValuePair(PARAM_COUNTRY, country));
			params.add(new BasicNameValuePair(PARAM_STORE_ID,  ANDROID_STORE_ID)); // Store ID of the application 
			params.add(new BasicNameValuePair(PARAM_LANG, language));
			params.add(new BasicNameValuePair(PARAM_DEVICE_SERIAL, deviceSerial));
			params.add(new BasicNameValuePair(PARAM_DEVICE_CODE,  RenroroApplication.getDeviceCode()));
			params.add(new BasicNameValuePair(PARAM_DEVICE_NAME,  RenroroApplication.getDeviceName()));
			params.add(new BasicNameValuePair(PARAM_API_KEY,  RenroroApplication.getProperty("api_key")));
			params.add(new BasicNameValuePair(NetworkUtilities.PARAM_NEWSLETTER,  newsletter));
				
			return createNewAccount(params, USER_CREATE_URI_BK);
			
	}
	
	/**
	 * Adds zip_code to the customer-code fields and posts to the CK creation address.
	 */
	public static int CreateNewMTAccount(Context context, String email, String password, String firstname, String lastname,
			String country, String codepostal, String language, String customer, String newsletter) throws ServerRequestException{
		
			String deviceSerial = RenroroApplication.getDeviceSerial(context);
			
			// Param
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(PARAM_EMAIL, email));
			params.add(new BasicNameValuePair(PARAM_PASSWORD, password));
			params.add(new BasicNameValuePair(PARAM_FIRSTNAME, firstname));
			params.add(new BasicNameValuePair(PARAM_LASTNAME, lastname));
			params.add(new BasicNameValuePair(PARAM_COUNTRY, country));
			params.add(new BasicNameValuePair(PARAM_ZIPCODE, codepostal));
			params.add(new BasicNameValuePair(PARAM_CUSTOMER_CODE, customer));
			params.add(new BasicNameValuePair(PARAM_NEWSLETTER, newsletter));
			params.add(new BasicNameValuePair(PARAM_CUSTOMER_CODE, customer));
			params.add(new BasicNameValuePair(PARAM_STORE_ID,  ANDROID_STORE_ID)); // Store ID of the application 
			params.add(new BasicNameValuePair(PARAM_LANG, language));
			params.add(new BasicNameValuePair(PARAM_DEVICE_SERIAL, deviceSerial));
			params.add(new BasicNameValuePair(PARAM_DEVICE_CODE,  RenroroApplication.getDeviceCode()));
			params.add(new BasicNameValuePair(PARAM_DEVICE_NAME,  RenroroApplication.getDeviceName()));
			params.add(new BasicNameValuePair(PARAM_API_KEY,  RenroroApplication.getProperty("api_key")));
				
			return createNewAccount(params, USER_CREATE_URI_CK);
			
			
	}
	
	/**
	 * Maps the reply to a code: status 200 gives CREATE_ACCOUNT_OK without reading the body; any
	 * other status whose first body line is JSON with "error" equal to "already_exists" gives
	 * CREATE_ACCOUNT_ALREADY_EXISTS. For example a non-200 reply of {"error":"invalid_email"}
	 * stays CREATE_ACCOUNT_FAULT, and so does a body without an "error" key, malformed JSON or an
	 * IOException.
	 */
	private static int createNewAccount(List<NameValuePair> params, String url) {
	
			HttpEntity entity = null;
			try {
					entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				} catch (UnsupportedEncodingException e) {
					// this should never happen.
					throw new IllegalStateException(e);
				}

			final HttpPost post = new HttpPost(url);
			post.addHeader(entity.getContentType());
			post.setEntity(entity);
            // Default result, so every path that matches nothing below returns the fault code.
            int result = NetworkUtilities.CREATE_ACCOUNT_FAULT;
            
			try {
					HttpResponse resp = getHttpClient().execute(post);
					if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						result = NetworkUtilities.CREATE_ACCOUNT_OK;
					}
					else{ // Case error
						InputStream istream = 
							(resp.getEntity() != null) ? resp.getEntity().getContent() : null;
						if (istream != null) {
							BufferedReader ireader = 
								new BufferedReader(new InputStreamReader(istream));
							
							// Read the message and construct an JSON object
							// Case of error, tag "error"
							String error = ireader.readLine().trim();
							JSONObject resultJson = new JSONObject(error);
							// A missing "error" key makes getString throw JSONException, handled
							// by the catch below, so the result stays the fault code.
							if(resultJson.getString("error").equals("already_exists"))
								result = NetworkUtilities.CREATE_ACCOUNT_ALREADY_EXISTS;
							ireader.close();
						}
					}
			} catch (IOException e) {
                    Log.e(TAG, "IOException when creating account ", e);
                    result = NetworkUtilities.CREATE_ACCOUNT_FAULT;
			} catch (JSONException e) {
				Log.e(TAG, "JSONException when creating account ", e);
				result = NetworkUtilities.CREATE_ACCOUNT_FAULT;
			} finally {
					Log.v(TAG, "creating account completing");
			}
			return result;
	}
	


	/**
	 * Returns true only for status 200; any other reply is logged and yields false, with no
	 * distinction between error kinds as createNewAccount makes.
	 */
	public static boolean resetPassword(String email) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_EMAIL, email));
		params.add(new BasicNameValuePair(PARAM_API_KEY,  RenroroApplication.getProperty("api_key")));
		
		boolean result = false;
		HttpEntity entity = null;
		try {
				entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				// this should never happen.
				throw new IllegalStateException(e);
			}

		Log.v(TAG, "connect to: " + USER_RESET_PASS_URI);
		final HttpPost post = new HttpPost(USER_RESET_PASS_URI);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		
		try {
				HttpResponse resp = getHttpClient().execute(post);
				if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){ // Case OK
					
					Log.v(TAG, "STATUS CODE =200");
					result = true;
				}else{ // Other cases, read the error
					
					Log.v(TAG, "STATUS CODE ="+resp.getStatusLine().getStatusCode());
					InputStream istream = 
						(resp.getEntity() != null) ? resp.getEntity().getContent() : null;
					if (istream != null) {
						BufferedReader ireader = 
							new BufferedReader(new InputStreamReader(istream));
						
						// Read the message
						Log.v(TAG, "MESSAGE ="+ireader.readLine().trim());
						
						ireader.close();
					}
				}
		} catch (IOException e) {
				Log.e(TAG, "IOException when reset password ", e);
		} finally {
				Log.v(TAG, "reset password completing");
		}
		return result;
	}
	/**
	 * getVendoridInfos using the vendor API 
	 * 
	 * @param context -- the context
	 * @param vendorInfo -- filled with the vendor's information
	 * @return boolean -- true if the response was parsed
	 */
	public static boolean getVendoridInfos(Context context ,Map<String, String> vendorInfo) {
		
		// Becomes true only after the XML has been read to END_DOCUMENT without a parser error.
		boolean result = false;
		OauthData authData;
	    try {
			// refreshToken's ServerRequestException is handled by the outer catch further down,
			// leaving the result false.
			authData = refreshToken(context);
			if (authData == null)
				return false;
		
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_AUTH_TOKEN_SYNCH, authData.token));

		HttpEntity entity = null;
		try {
				entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				// this should never happen.
				throw new IllegalStateException(e);
			}

		Log.i(TAG, "Request access to: " + USER_VENDORID);
		final HttpPost post = new HttpPost(USER_VENDORID);
		post.addHeader(entity.getContentType());
		post.setEntity(entity);
		
		try {
				HttpResponse resp = getHttpClient().execute(post);
				if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){ // Case OK
					String s = resp.getEntity().getContentType().getValue();
					Log.i(TAG, "Request Content type: "+s);
					
			

					InputStream istream = 
						(resp.getEntity() != null) ? resp.getEntity().getContent() : null;
					if (istream != null) {


						try {
							// The pull loop keeps the last TEXT event in sValue and, at the end
							// tag of vid, user or label, stores tag name to trimmed text. For
							// example <vid>42</vid> puts "vid" to "42"; in
							// "<vid>42</vid>\n<label></label>" the newline between tags becomes
							// the last text, so "label" is stored as "".
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = factory.newPullParser();
							BufferedReader ireader = 
								new BufferedReader(new InputStreamReader(istream));
							parser.setInput(ireader);
							int eventType = parser.getEventType();

							String sValue = new String();
							// Loop until the end of the document
							while (eventType != XmlPullParser.END_DOCUMENT){
								String stagname = parser.getName();
								switch (eventType) {
									case XmlPullParser.END_TAG:
										// Tags match case-insensitively, but the key is stored
										// with the document's own case, and a repeated tag
										// overwrites the earlier value.
										if( stagname.equalsIgnoreCase("vid") || stagname.equalsIgnoreCase("user") || stagname.equalsIgnoreCase("label")){
											Log.i(TAG, "Node name  Content type: "+stagname);
											Log.i(TAG, "value: "+sValue);
											
											vendorInfo.put(stagname.trim(), sValue.trim());
										}
										break;
									case XmlPullParser.TEXT:
										sValue = parser.getText();
										break;
									default:
										break;
								}
								eventType = parser.next();
							}
							
					
							result = true;
							ireader.close();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
					}
						
				} 
			}  catch (Exception e) {
			e.printStackTrace();				
		    Log.v(TAG, "get user vendorid error");
			return false;
		}
		} catch (ServerRequestException e1) {
			e1.printStackTrace();
		}	
		// Logs how many entries vendorInfo holds after the request, including any it held before
		// the call.
		Log.v(TAG, "VENDOR"+vendorInfo.size());
		return result;
		
	}
	
	/**
	 * synchItems using the Relay authentication API 
	 * 
	 * @param context -- the context
	 * @param token -- the oauth_token
	 * @return string -- the result of the sync request
	 */
	public static String getSynchItems(final Context context, String token) throws ServerRequestException {
		
		InputStream istream = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_AUTH_TOKEN_SYNCH, token));
		// The token is URL-encoded as UTF-8 and appended to the shelf address as the query string
		// of a GET.
		String paramString = URLEncodedUtils.format(params, "utf-8");

		Log.v(TAG, "connect to: " + USER_SHELF_URI);
		HttpGet get = new HttpGet(USER_SHELF_URI+"?"+paramString);
		
		String resultString = "";
		
		try {
				HttpResponse resp = getHttpClient().execute(get);
				
				if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){ // Case OK
					
					Log.v(TAG, "STATUS CODE =200");
					
					if (resp.getEntity() != null)
						istream = resp.getEntity().getContent();
					
					if (istream != null) {
						BufferedReader ireader = new BufferedReader(new InputStreamReader(istream));
						resultString = ireader.readLine().trim();
						ireader.close();
					}
					// With no entity the empty string is returned for a 200 reply.
					return resultString;
				} else if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_NO_CONTENT){ // Case no content, nothing to download, no message
					resultString = NetworkUtilities.SUCCESS_SYNC;
					return resultString;
				}
				else{ // Other cases, read the error
					
					Log.v(TAG, "STATUS CODE ="+resp.getStatusLine().getStatusCode());
					
					if (resp.getEntity() != null)
						istream = resp.getEntity().getContent();
					
					// An error status with no body returns "", which matches none of the sentinel
					// strings.
					if (istream == null)
						return resultString;
					
					BufferedReader ireader = new BufferedReader(new InputStreamReader(istream));
					
					// Read the error message
					String message = ireader.readLine().trim();
					Log.v(TAG, "MESSAGE ="+message);
					
					ireader.close();
					
					// Case of OAuth2 token expired
					if (message.contains("expired_access_token")){
						OauthData authData = refreshToken (context);
						if(authData != null && authData.isValid()) { // if we just get a token
							resultString = getSynchItems(context, authData.token);
							return resultString;
						}
					}
					if(message.contains("invalid_access_token")){ // Case of invalid token
						resultString = NetworkUtilities.INVALID_TOKEN_SYNC;
					}
				}
		} catch (IOException e) {
                Log.e(TAG, "IOException when synch user ", e);
                resultString = NetworkUtilities.EXCEPTION;
                
		} finally {
				Log.v(TAG, "synch user completing");
		}
		
		return resultString;
	}
	
	/**
	 * Create a new directory/file for the book which will be downloaded
	 * 
	 * @param fileName -- the book file name
	 * @return string -- the path of the book
	 */
	public static String downloadBook(String urlBook, String fileName, Boolean isTrial, String type ) {
		
		try{
			// Installs the default socket factory for every later HttpsURLConnection in the
			// process, not only this download.
			setUpTrust();
			URL url = new URL(urlBook);
	        URLConnection ucon = url.openConnection();
	        ucon.connect();

	        // download the file
	        InputStream input = new BufferedInputStream(url.openStream());
	        
			String additionalPath = "";
			if(isTrial) {
				additionalPath = NetworkUtilities.RENRORO_TRIALS_DIR;
			}
			//replace speciale caracters + replace whitespaces with _
			fileName = Normalizer.normalize(fileName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").replaceAll(" ", "_").replaceAll("\\W", "");
			
			//if filename is longer than 200 chars, shorten it.
			if(fileName.length() > 200)
				fileName = fileName.substring(0, 200);
			
			// Creates the public folder and the trials subfolder if needed; the boolean result of
			// mkdirs is not checked.
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + NetworkUtilities.RENRORO_DIR + additionalPath);
			dir.mkdirs();
			File file = new File(Environment.getExternalStorageDirectory().getPath() + NetworkUtilities.RENRORO_DIR + additionalPath + fileName + type);
			// Adds or bumps a trailing digit until the name is free, looking only at the last
			// character. For example "Book" gives "Book1", then "Book2", up to "Book9", then
			// "Book10"; if "Book10" is taken the trailing 0 becomes 1, giving "Book11".
			while(file.exists()) {// if file exists add 1 to number at the end or add number at the end
				if(Character.isDigit(fileName.charAt(fileName.length()-1))) {
					int lastNumberInt = Character.getNumericValue(fileName.charAt(fileName.length()-1));
					fileName = fileName.substring(0, fileName.length()-1) + Integer.toString(lastNumberInt + 1);
				}
				else {
					fileName = fileName + Integer.toString(1);
				}
				file = new File(Environment.getExternalStorageDirectory().getPath() + NetworkUtilities.RENRORO_DIR + additionalPath + fileName + type);
			}
			
			// Makes sure the target's parent exists before the output stream opens the file.
			file.getParentFile().mkdirs();
	        // Output the file
	        OutputStream output = new FileOutputStream(file);
	        
	        // Copies in 1 KB chunks until read signals end of stream with -1, writing only the
	        // count of bytes actually read.
	        byte data[] = new byte[1024];
	        int count;
	        while ((count = input.read(data)) != -1) {
	                output.write(data, 0, count);
	        }
	        
	        // Close the streams
	        output.flush();
	        output.close();
	        input.close();
	        Log.v(TAG, "Book downloaded: "+file.getAbsolutePath());
	        // The absolute path is what callers keep to open the book later.
	        return file.getAbsolutePath();
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * Builds the name as author + "_" + title, HTML-escapes it and passes it to the other
	 * overload, which sanitises it.
	 */
	public static String downloadBook(String urlBook, String author, String title, Boolean isTrial, String type) {
		// Apostrophes are stripped before htmlEncode, which would otherwise turn them into
		// "&#39;", leaving "39" after sanitising. Other entities still leave letters behind: "Tom
		// & Jerry" becomes "Tom_amp_Jerry".
		String fileNameHtml = TextUtils.htmlEncode((author + "_" + title).replaceAll("'", ""));
		// This cap counts escaped text, so a single "&" uses five characters as "&amp;"; the
		// overload applies its own cap again after sanitising.
		if(fileNameHtml.length() > 200)
			fileNameHtml = fileNameHtml.substring(0, 200);
		return downloadBook(urlBook, fileNameHtml, isTrial, type) ;
	}
	
	
	// Install an SSL context backed by the system's default trust managers
	private static void setUpTrust () {
        // SSLContext.init with null key and trust managers falls back to the platform defaults,
        // and the SecureRandom seeds the handshake.
        SSLContext sc = null;
        try {
                sc = SSLContext.getInstance("SSL");
                sc.init(null, null, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
        } catch (KeyManagementException e) {
                e.printStackTrace();
        }

        // If getInstance or init failed, sc is still null here, the call throws
        // NullPointerException, and downloadBook's catch turns that into a null return.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

}
