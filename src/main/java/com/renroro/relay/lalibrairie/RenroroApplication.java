/*
 * Loads key/value settings from the raw config resource into a static Properties object when the
 * application starts. It then registers a Sentry listener that adds account, device and build
 * details to captured reports, creates the public storage folder and initializes the reader SDK.
 * Static helpers read those settings and fail loudly on a missing key, build API URLs with the key
 * appended, report login state from the account manager and derive device identifiers with
 * fallbacks. The properties stay empty until onCreate has loaded them, so getProperty and the URL
 * builders only work after the application is created. One process-wide Otto bus is also exposed.
 */
package com.renroro.relay.lalibrairie;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.renroro.relay.lalibrairie.utils.CurrencyFormater;
import com.rennobex.bookeenreaderlib.RMSDKSettings;
import com.joshdholtz.sentry.Sentry;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;

public class RenroroApplication extends Application {
    public static final String AUTHORIZE_SYSTEM_VENDORID = "VENDORID";
    public static final String AUTHORIZE_SYSTEM_ADOBEID = "ADOBEID";
    private static final String TAG = "RenroroApplication";
    public static final String SENTRY_URL = "sentry_url";
    public static final String SENTRY_DSN = "sentry_dsn";
    public static final String PUBLIC_SD_DIR = "public_sd_dir";
    public static final String API_URL = "api_url";
    public static final String API_KEY = "api_key";
    public static final String RENRORO_FACEBOOK_ID = "renroro_facebook_id";
    public static final String RENRORO_TWITTER_ID = "renroro_twitter_id";
    public static final String RENRORO_TWITTER_WEB = "renroro_twitter_web";
    public static final String COMPANY  = "company";
    public static final String URL_NEW_PASSWORD = "url_new_password";
    public static final String CREATION_FORM = "string_for_creation_form";
    public static final String AUTHORIZE_SYSTEM = "authorize_system";
    public static final String CONTACT_US_URL = "contact_us_url";
	public static final String CREATE_ADOBE_ACCOUNT_URL = "create_adobe_account_url";

    /**
     * Shared by every static helper below; filled once in onCreate and read-only afterwards.
     */
    private static Properties mProperties;
    // Otto Bus management
    private static Bus bus;

    static {
    	mProperties = new Properties();
        // ThreadEnforcer.ANY lets subscribers register and events be posted from any thread, not
        // only the main thread.
        bus = new Bus(ThreadEnforcer.ANY);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Load the properties from raw.config
        	InputStream config = getResources().openRawResource(R.raw.config);
        	// The finally block closes the stream even when load fails, and any failure is
        	// rethrown as IllegalStateException so the app stops at startup instead of failing
        	// later in getProperty.
        	try {
        		mProperties.load(config);
        	} finally {
        		config.close();
        	}
        } catch (Exception e) {
            throw new IllegalStateException("raw.config could not be loaded", e);
        }

		// Initialize Sentry
		Sentry.setCaptureListener(new Sentry.SentryEventCaptureListener() {
			@Override
			public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
				// Put some extra stuff on each report
				try {
					AccountManager mAccountManager = AccountManager.get(RenroroApplication.this);
                    // The first account of the app's own type is taken as the client identity;
                    // with none, the report is marked "Not connected".
                    Account[] mAccounts = mAccountManager.getAccountsByType("com.renroro.relay.lalibrairie");
                    String email = "";
                    if( mAccounts.length > 0 ) {
                        email = mAccounts[0].name;
                        builder.getExtra().put("client", email);
                    } else {
                        builder.getExtra().put("client", "Not connected");
                    }
                    String serial = getDeviceSerial(RenroroApplication.this);
                    builder.getExtra().put("serial", serial);
                    String device = getDevice(RenroroApplication.this);
                    builder.getExtra().put("device", device);
                    builder.getExtra().put("ANDROID VERSION", Build.VERSION.RELEASE);
                    builder.getTags().put("COMPANY", RenroroApplication.getProperty(COMPANY));
                    builder.getTags().put("URL", RenroroApplication.getProperty(API_URL));
                    try {
                        // If the package lookup fails, the stack trace is printed and the report
                        // goes out without a VERSION tag.
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        builder.getTags().put("VERSION", pInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {

                }

				return builder;
			}
		});

		Sentry.init(this, getProperty(SENTRY_URL), getProperty(SENTRY_DSN));

		String publicDir = RenroroApplication.getPublicDir();
        File renroroFolder = new File(publicDir);
        // mkdir creates only the last directory of the path, so the external storage root must
        // already exist; its result is not checked.
        if( ! renroroFolder.exists() ) {
            renroroFolder.mkdir();
        }
		
		// getDir creates this app-private directory if it is absent; the SDK receives it as both
		// the private and the XML directory.
		String privateDir =  getDir("RMSDKPrivate", Context.MODE_PRIVATE).toString();
        
		String xmlDir = privateDir;
		String serial = getDeviceSerial(this);
		String model =  Build.MODEL;
		
		Log.d(TAG, "privateDir["+privateDir+"]");
		Log.d(TAG, "xmlDir["+xmlDir+"]");
        Log.d(TAG, "serial["+serial+"]");
        Log.d(TAG, "model["+model+"]");

		// Set here because the static formatter field needs a Context to read the string resource.
		CurrencyFormater.NULL_PRICE = getResources().getString(R.string.book_price_error);
        RMSDKSettings.initRMSDK(publicDir, privateDir, xmlDir, serial, model, this);
        Log.v(TAG,"RMSDKVersion "+ RMSDKSettings.RMSDKVersion() );
  	}
	
	public static String getPublicDir() {
		// Yields "<external storage root>/<public_sd_dir>/" with a trailing slash; throws if
		// public_sd_dir is missing from the config.
		return Environment.getExternalStorageDirectory()+"/"+getProperty(PUBLIC_SD_DIR)+"/";
	}

    public static String getProperty(String propertyName){
        String value = mProperties.getProperty(propertyName);
        if (value == null)
        {
            throw new IllegalArgumentException(propertyName + " not found in raw.config");
        }
        return value;
    }

    public static String buildApiUrl(String method){
        // Example: method "books?maxResults=20&currentPage=2" becomes
        // "<api_url>/api/books?maxResults=20&currentPage=2&api-key=<api_key>". The key is joined
        // with '&', so method is expected to carry a query string already.
        return getProperty(RenroroApplication.API_URL) + "/api/" + method + "&api-key=" + getProperty(RenroroApplication.API_KEY);
    }

    public static String buildApiUrlWithPagination(String method, int currentPage){
        // The page size is fixed at 20. The query starts here with '?', so method must not carry
        // one already; buildApiUrl then appends "&api-key=...".
        return buildApiUrl(method + "?maxResults=20&currentPage=" + Integer.toString(currentPage));
    }

    public static String buildApiUrlWithPagination(String method, int currentPage, int maxResults){
        // Same as above, but the caller chooses the page size, e.g. ("books", 3, 50) gives
        // "books?maxResults=50&currentPage=3" before the key is added.
        return buildApiUrl(method + "?maxResults="+maxResults+"&currentPage=" + Integer.toString(currentPage));
    }

    public static boolean isLogged(Context context){
        AccountManager mAccountManager = AccountManager.get(context);
        Account[] mAccounts = mAccountManager.getAccountsByType("com.renroro.relay.lalibrairie");
        // Being logged in only means that at least one account of the app's type exists; no token
        // or server check is made.
        if (mAccounts.length > 0){
            return true;
        }
        return false;
    }
	
	public static String getDeviceSerial(Context context) {
        String serialNumber = android.os.Build.SERIAL;
        // Build.SERIAL is used unless it is null or equals Build.UNKNOWN ignoring case; only that
        // fallback path needs a Context, to read ANDROID_ID.
        if( serialNumber == null || serialNumber.equalsIgnoreCase(android.os.Build.UNKNOWN)) {
            if (context == null) {
                throw new IllegalStateException("call RMSDKSettings.setupRMSDKFolders");
            }
            serialNumber = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(serialNumber == null || serialNumber.equals("")) {
            	// A constant placeholder when ANDROID_ID is also empty, so every such device
            	// reports the same serial.
            	serialNumber = "123456789";
            }
        }
        return serialNumber;
    }

    public static String getDevice(Context context) {
        if (context == null) {
            throw new IllegalStateException("call RMSDKSettings.setupRMSDKFolders");
        }

        // Example: MODEL "X1" and DEVICE "x1dev" give "X1 (x1dev)". The context is only checked
        // for null, not used.
        return getDeviceName() + " (" + getDeviceCode() + ")";
    }

    public static String getDeviceCode() {
        String deviceCode = android.os.Build.DEVICE;
        // Fallback chain: DEVICE, then HARDWARE, then a fixed code, with each step taken only when
        // the value is null or "unknown".
        if( deviceCode == null || deviceCode.equalsIgnoreCase(android.os.Build.UNKNOWN)) {
            deviceCode = android.os.Build.HARDWARE;
        }

        if( deviceCode == null || deviceCode.equalsIgnoreCase(android.os.Build.UNKNOWN)) {
            deviceCode = "CYBOY3F";
        }
        return deviceCode;
    }

    public static String getDeviceName() {
        String deviceName = android.os.Build.MODEL;
        // Fallback chain: MODEL, then PRODUCT, then a fixed name, with each step taken only when
        // the value is null or "unknown".
        if( deviceName == null || deviceName.equalsIgnoreCase(android.os.Build.UNKNOWN)) {
            deviceName = android.os.Build.PRODUCT;
        }

        if( deviceName == null || deviceName.equalsIgnoreCase(android.os.Build.UNKNOWN)) {
            deviceName = "CYBOOK";
        }
        return deviceName;
    }

    public static Bus getBus() {
        return bus;
    }

    public static Spanned fromHtmlNoException(String html) {
        // Null is replaced with an empty string, so callers get an empty Spanned instead of a null
        // argument reaching Html.fromHtml.
        if (html == null){
            html = "";
        }
        return Html.fromHtml(html);
    }
}
