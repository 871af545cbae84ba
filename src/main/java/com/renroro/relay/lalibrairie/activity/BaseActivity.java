/*
 * Base class for the app's action-bar activities, holding state shared by all of them. The login
 * token lives in one static field: getAuthToken asks AccountManager for it, OnTokenAcquired stores
 * it, setToken overwrites it, and getLoginToken and initMenu read it to choose what the menu
 * offers. The class also handles the common menu items, shows and dismisses one progress dialog
 * per activity, builds alert dialogs, and caches a country code taken from the network location.
 */
package com.renroro.relay.lalibrairie.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.user.SynchTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends SherlockFragmentActivity {
  /**
   * Default AccountManager callback. It runs once the token request finishes and stores the token
   * in the shared static field. Errors are only logged, and the old token is then kept.
   */
  public static class OnTokenAcquired implements AccountManagerCallback<Bundle> {

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
      Bundle bundle = null;

      try {
        bundle = result.getResult();
      } catch (OperationCanceledException e) {
        Log.e(TAG, "OperationCanceledException ", e);
      } catch (AuthenticatorException e) {
        Log.e(TAG, "AuthenticatorException ", e);
      } catch (IOException e) {
        Log.e(TAG, "IOException: " + e);
      }
      if (bundle != null) {
        // A result bundle without a token key sets the token to null, which counts as logged out.
        oAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
      }
      Log.d(TAG, "OnTokenAcquired");
    }

    public void onNoAccount() {
      Log.e(TAG, "No Account");
    }
  };

  public interface OnAuthenticationResult {
    public void onSuccess();
  }

  /**
   * Book Activity which is open currently, else null
   */
  public static BookActivity  currentOpenBook = null;

  private static final String TAG             = "BaseActivity";
  private static final String PROGRESS_DIALOG = "progress_dialog";

  /**
   * Account type used by getAuthToken and getEmail to find this app's accounts in AccountManager.
   */
  public static final String  ACCOUNT_TYPE    = "com.renroro.relay.lalibrairie";

  /**
   * Null until the first getGeoCountry call. The location listener may overwrite it later.
   */
  private static String       geoCountry      = null;

  /**
   * Shared by all activities. Null or empty means logged out, see getLoginToken.
   */
  private static String       oAuthToken      = null;

  private ProgressDialogFragment mProgressDialogFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getSupportActionBar().setIcon(R.drawable.ic_book);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
    // popBackStack only queues a pop, so the count does not drop during the loop. One pop is
    // queued per entry, then the activity finishes.
    case android.R.id.home:
      // The reader's menu fragments handle home themselves.
      if (this instanceof BookActivity) return false;
      FragmentManager fm = getSupportFragmentManager();
      for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
        fm.popBackStack();
      }
      finish();
      break;

    // Handled with no action, so true is returned and nothing else processes it.
    case R.id.action_show_menu:
      break;
    case R.id.action_sync:
      if (!HttpRequestManager.isNetworkConection(this)) {
        showNoNetworkAlertDialog();
      }
      else {
        // When logged out, the token is null and the sync is skipped without a message.
        final String token = getLoginToken();
        if (token != null) {
          SynchTask.executeSynchTask(this, token);
        }
      }
      break;
    case R.id.action_my_account:
      startSingleActivity(new Intent(this, MyAccountActivity.class));
      break;
    case R.id.action_log_in:
      startSingleActivity(new Intent(this, LoginActivity.class));
      break;
    case R.id.action_create_account:
      CreateAccountActivity.setParentActivity(this);
      startSingleActivity(new Intent(this, CreateAccountActivity.getCreateAccountClass(this)));
      break;
    case R.id.action_about_the_app:
      startSingleActivity(new Intent(this, AboutAppActivity.class));
      break;

    default:
      handled = false;
      break;
    }

    return handled;
  }

  /**
   * Start an activity, bringing an existing instance to the front of the back stack
   * @param intent The intent to start the activity
   */
  private void startSingleActivity(Intent intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(intent);
  }

  /**
   * Show a prompt telling the user that there is no network connection
   */
  private void showNoNetworkAlertDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
    final String message = getResources().getString(R.string.no_network_connection);

    builder.setMessage(message);

    builder.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    final AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Uses only the first account of ACCOUNT_TYPE. With no account, the token is cleared at once and
   * onNoAccount is called. Otherwise the request is asynchronous and the token arrives later
   * through the callback's run. Passing the activity lets AccountManager show its own prompt if
   * the authenticator needs one.
   */
  public static void getAuthToken(OnTokenAcquired onTokenAcquiredCallback, Activity context) {
    AccountManager accountManager = AccountManager.get(context);
    Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
    String tokentype = "authtoken";

    if (onTokenAcquiredCallback == null) {
      onTokenAcquiredCallback = new OnTokenAcquired();
    }
    if (accounts.length == 0) {
      oAuthToken = null;
      onTokenAcquiredCallback.onNoAccount();
    }
    else {
      accountManager.getAuthToken(accounts[0], tokentype, null, context, onTokenAcquiredCallback, null);
    }
  }

  public static void setToken(String token) {
    oAuthToken = token;
  }

  /**
   * One fragment per activity is reused: each call replaces its arguments and shows it again under
   * the same tag. It is not cancelable, so only dismissProgressDialog closes it.
   */
  protected void showProgressDialog(String text) {
    if (mProgressDialogFragment == null) {
      mProgressDialogFragment = new ProgressDialogFragment();
    }
    final Bundle args = new Bundle();

    args.putString(ProgressDialogFragment.TEXT, text);
    mProgressDialogFragment.setArguments(args);
    mProgressDialogFragment.setCancelable(false);
    mProgressDialogFragment.show(getSupportFragmentManager(), PROGRESS_DIALOG);
  }

  /**
   * Any exception from dismiss is logged as a warning instead of being thrown, so the caller's
   * flow goes on. Nothing happens if the dialog was never shown.
   */
  protected void dismissProgressDialog() {
    if (mProgressDialogFragment != null) {
      try {
        mProgressDialogFragment.dismiss();
      } catch (Exception e) {
        Log.w(TAG, "dismissProgressDialog failed with error.", e);
      }
    }
  }

  /**
   * An empty token is reported as null, so callers only need a null check: both null and "" mean
   * logged out.
   */
  public static String getLoginToken() {
    return oAuthToken == null || oAuthToken.isEmpty() ? null : oAuthToken;
  }

  /**
   * An indeterminate spinner, titled with the TEXT argument only when that text is not empty.
   */
  public static class ProgressDialogFragment extends DialogFragment {
    public static final String TEXT = "text";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      ProgressDialog pg = new ProgressDialog(getActivity());

      pg.setIndeterminate(true);

      final String text = getArguments().getString(TEXT);

      if (text != null && !text.equals("")) {
        pg.setTitle(text);
      }

      return pg;
    }
  }

  /**
   * Sync stays hidden in both states. Logged out shows Log in and Create account; logged in shows
   * My account instead.
   */
  protected void initMenu(Menu menu) {
    if (menu != null) {
      menu.findItem(R.id.action_sync).setVisible(false);
      if (getLoginToken() == null) {
        menu.findItem(R.id.action_sync).setVisible(false);
        menu.findItem(R.id.action_my_account).setVisible(false);
        menu.findItem(R.id.action_log_in).setVisible(true);
        menu.findItem(R.id.action_create_account).setVisible(true);
      }
      else {
        menu.findItem(R.id.action_my_account).setVisible(true);
        menu.findItem(R.id.action_log_in).setVisible(false);
        menu.findItem(R.id.action_create_account).setVisible(false);
      }
    }
  }

  /**
   * Returns the name of the first account of ACCOUNT_TYPE, or null when none exists.
   */
  public static String getEmail(Context context) {
    AccountManager mAccountManager = AccountManager.get(context);
    Account[] mAccounts = mAccountManager.getAccountsByType(BaseActivity.ACCOUNT_TYPE);
    return mAccounts.length == 0 ? null : mAccounts[0].name;
  }

  /**
   * The context must be an Activity, since it is cast and finished before the login screen starts
   * with the mail as an extra.
   */
  public static void openLoginActivity(Context context, String mail) {
    Intent intent = new Intent(context, LoginActivity.class);
    intent.putExtra("mail", mail);
    ((Activity) context).finish();
    context.startActivity(intent);
  }

  /**
   * Retry only closes the dialog. Contact us opens the URL from the app properties.
   */
  public static void showRetryContactUsAlertDialog(final Context context, String reasonMessage) {
    showAlertDialog(context, reasonMessage, context.getString(R.string.retry), context.getString(R.string.contact_us),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            BaseActivity.contactUs(context);
          }
        });
  }

  /**
   * A null negative listener is replaced by one that opens HomeActivity, and a null positive one
   * by a no-op, so the button just closes the dialog. Setting it not cancelable forces the user to
   * choose a button.
   */
  protected static void showAlertDialog(final Context context, String message, String negativeButtonMessage,
      String positiveButtonMessage,DialogInterface.OnClickListener onNegativeClickListener,
      DialogInterface.OnClickListener onPositiveClickListener) {

    if (onNegativeClickListener == null) {
      onNegativeClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          context.startActivity(new Intent(context, HomeActivity.class));
        }
      };
    }

    if (onPositiveClickListener == null) {
      onPositiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      };
    }

    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setMessage(message);

    builder.setNegativeButton(negativeButtonMessage, onNegativeClickListener);
    builder.setPositiveButton(positiveButtonMessage, onPositiveClickListener);

    builder.setCancelable(false);
    final AlertDialog alert = builder.create();
    alert.show();
  }

  public static void contactUs(Context context) {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(RenroroApplication.getProperty("contact_us_url")));
    context.startActivity(i);
  }

  /**
   * Returns a country code. The first call registers a network location listener (0 ms, 0 m),
   * whose result comes later. Until then "FR" is returned and cached, and the listener may replace
   * it afterwards, once: it removes itself at its first location.
   */
  public static String getGeoCountry(Context context) {
    if (geoCountry == null) {
      final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
      final LocationManager locationManager = (LocationManager) context
          .getSystemService(Context.LOCATION_SERVICE);

      locationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          0,
          0, new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
              // The first location is enough: the listener is removed so it does not run on.
              locationManager.removeUpdates(this);
              List<Address> addresses;
              try {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                  geoCountry = addresses.get(0).getCountryCode();
                  Log.d(TAG, "geoCountry: " + geoCountry);
                }
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          });
    }

    // The default is stored, not only returned, so later calls find geoCountry non-null and never
    // register another listener.
    if (geoCountry == null) {
      geoCountry = "FR";
    }

    Log.d(TAG, "geoCountry: " + geoCountry);
    return geoCountry;
  }

  /**
   * Does nothing when no view has focus, since there is no window token to hide the keyboard from.
   */
  public void closeKeyboard() {
    InputMethodManager inputManager = (InputMethodManager)
        getSystemService(Context.INPUT_METHOD_SERVICE);
    View focused = getCurrentFocus();
    if (inputManager != null && focused != null) {
      inputManager.hideSoftInputFromWindow(focused.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }
}
