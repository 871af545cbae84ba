/*
 * Runs a login or a token refresh off the main thread, then stores the returned tokens on the
 * first account of type com.renroro.relay.lalibrairie. The constructor picks the mode: with a
 * password it logs in, without one it refreshes. doInBackground calls NetworkUtilities, and
 * onPostExecute checks the OauthData. On success, finishAuthentication creates or reuses the
 * account, setOauthDatasInfo writes the tokens and the callback fires; on failure an alert or the
 * login screen is shown instead. The static helpers read and write the same authtoken and
 * refresh_token entries on the first stored account.
 */
package com.renroro.relay.lalibrairie.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.activity.SplashActivity;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;

/**
 * This task will authenticate a user using a Username and a Password, or refresh
 * the stored token (constructors without the password), and store the result in the account.
 */

public class OAuthTask extends AsyncTask<Void, Void, OauthData> {

	/**
	 * Selects the branch in doInBackground and how finishAuthentication picks the account:
	 * ID_TASK_AUTH logs in with mUsername and mPassword, while ID_TASK_REFRESH reuses the stored
	 * account name.
	 */
	public static final int ID_TASK_AUTH = 1;
	public static final int ID_TASK_REFRESH = 2;
	final String TAG = "UserLoginTask";

	private Context mContext;
	private String mUsername;
	private String mPassword;
	private String dialogMessage;
	private ProgressDialog dialog;
	private AccountManager mAccountManager;
	/**
	 * Called only on success, after the tokens are stored; a failed run never calls it and goes to
	 * showAlertDialog.
	 */
	private BaseActivity.OnAuthenticationResult onAuthenticationResult;
	private Account[] mAccounts;
	private boolean requestNewAccount;
	private int mIdTask;

	/**
	 * Refresh task showing a progress dialog while running.
	 *
	 * @param context
	 * @param dialogMessage
	 * @param authenticationResult
	 */
	public OAuthTask(Context context, String dialogMessage,	BaseActivity.OnAuthenticationResult authenticationResult) {
		mContext = context;
		this.dialogMessage = dialogMessage;
		this.onAuthenticationResult = authenticationResult;
		mIdTask = ID_TASK_REFRESH;
		mAccountManager = AccountManager.get(mContext);
	}

	/**
	 * Refresh without a dialog: dialogMessage stays null, so nothing is shown or dismissed. The
	 * username is kept only so that a failure on SplashActivity can prefill the login screen.
	 */
	public OAuthTask(Context context, BaseActivity.OnAuthenticationResult authenticationResult, String username) {
		mContext = context;
		this.mUsername = username;
		this.onAuthenticationResult = authenticationResult;
		mIdTask = ID_TASK_REFRESH;
		mAccountManager = AccountManager.get(mContext);
	}

	/**
	 * Login constructor, and the only one that sets ID_TASK_AUTH and a password.
	 */
	public OAuthTask(Context context, String username, String password,	String dialogMessage, BaseActivity.OnAuthenticationResult authenticationResult) {
		mContext = context;
		this.mUsername = username;
		this.mPassword = password;
		this.dialogMessage = dialogMessage;
		this.onAuthenticationResult = authenticationResult;
		mIdTask = ID_TASK_AUTH;
		mAccountManager = AccountManager.get(mContext);
	}

	/**
	 * Shows a dialog at once and sets dialogMessage, so dismissDialog will later dismiss this
	 * dialog. The result then goes to the given callback.
	 */
	public void setDialog(Context context, String message, BaseActivity.OnAuthenticationResult authenticationResult) {
		mContext = context;
		onAuthenticationResult = authenticationResult;
		dialogMessage = message;
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(dialogMessage);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A dialog is always built so dismissDialog has an object to work on, but it is shown only
		// when a message was given; dismissDialog uses the same null test.
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(dialogMessage);
		dialog.setCancelable(false);
		if (dialogMessage != null)
			dialog.show();
	}

	@Override
	protected OauthData doInBackground(Void... arg0) {
		OauthData oAuthData = null;
		// Any exception from the network call leaves oAuthData null, which onPostExecute treats
		// the same as an invalid answer.
		switch (mIdTask) {
		case ID_TASK_AUTH:
			try {
				oAuthData = NetworkUtilities.authenticate(mContext, mUsername, mPassword);
			} catch (Exception e) {
				Log.e(TAG, "UserLoginTask.doInBackground: failed to authenticate");
				Log.i(TAG, e.toString());
			}
			break;
		case ID_TASK_REFRESH:
			try {
				oAuthData = NetworkUtilities.refreshToken(mContext);
			} catch (Exception e) {
				Log.e(TAG, "UserLoginTask.doInBackground: failed to refresh token");
				Log.i(TAG, e.toString());
			}
			break;
		}
		return oAuthData;
	}
	
	protected void onPostExecute(OauthData authData) {
		boolean result;
		// Success needs both tokens, so an OauthData with a token but a null refreshToken still
		// counts as a failure.
		if(authData!=null && authData.isValid()) {
			result = true; 
		} else {
			result = false;
		}
		
		Log.i(TAG, "onAuthenticationResult(" + result + ")");

		// The dialog is dismissed before either branch, so it never stays over the alert or the
		// next screen.
		dismissDialog();
		if (result) {
			finishAuthentication(authData);
			onAuthenticationResult.onSuccess();
		} else {
			showAlertDialog();
		}
	}
	
	private void finishAuthentication(OauthData authData) {
		// A new account is added when no account of this type exists yet, or when a login names
		// another user than the stored account; the stored accounts are then removed.
		mAccounts = mAccountManager.getAccountsByType("com.renroro.relay.lalibrairie");
		// Example: with a stored account alice, a login as bob gives true, while a login as alice
		// gives false, so alice is kept and only its tokens change. A refresh never compares
		// names.
		if (mAccounts.length == 0 || (mIdTask == ID_TASK_AUTH && !mAccounts[0].name.equals(mUsername))) {
			requestNewAccount = true;
		} else {
			requestNewAccount = false;
		}

		Account account = null;

		if (mIdTask == ID_TASK_AUTH) {
			account = new Account(mUsername, "com.renroro.relay.lalibrairie");
		}

		// A refresh writes to the first stored account, looked up by name.
		if ( (mIdTask == ID_TASK_REFRESH) && (mAccounts.length != 0) ) {
			account = new Account(mAccounts[0].name, "com.renroro.relay.lalibrairie");
		}

		// The flag is cleared at once and recomputed on every call, so its value outside this
		// method carries no meaning.
		if (requestNewAccount) {
			requestNewAccount = false;
			for (Account old : mAccounts)
				mAccountManager.removeAccount(old, null, null);
			mAccountManager.addAccountExplicitly(account, null, null);
		} 
		
		setOauthDatasInfo(mAccountManager, account, authData);
	}

	private void showAlertDialog() {
		// The failure reaction depends on the screen: the login screen gets a login-error alert,
		// the splash screen opens login with mUsername, and any other screen gets an
		// account-creation error alert.
		if(mContext instanceof LoginActivity) {
			String alertMessage = mContext.getResources().getString(R.string.message_error_login);
			BaseActivity.showRetryContactUsAlertDialog(mContext, alertMessage);
		}
		else if(mContext instanceof SplashActivity) {
			BaseActivity.openLoginActivity(mContext, mUsername);
		}
		else {
			String alertMessage = mContext.getResources().getString(R.string.message_error_create_account);
			BaseActivity.showRetryContactUsAlertDialog(mContext, alertMessage);
		}
	}

	public void dismissDialog() {
		if (dialogMessage != null)
			dialog.dismiss();
	}
	
	/**
	 * Expects at least one stored account of this type, since with none accounts[0] throws; the
	 * tokens go to the first one.
	 */
	public static void setOauthDatas(Context context, OauthData authData) {
		AccountManager accountManager = AccountManager.get(context);
		Account accounts[] = accountManager.getAccountsByType("com.renroro.relay.lalibrairie");
		Account account = new Account(accounts[0].name, "com.renroro.relay.lalibrairie");
		setOauthDatasInfo(accountManager, account, authData);
	}
	
	/**
	 * Stores the access token under the authtoken token type and the refresh token as user data
	 * under refresh_token, then caches the access token through BaseActivity.setToken.
	 */
	private static void setOauthDatasInfo(AccountManager accountManager, Account account, OauthData authData) {
		accountManager.setAuthToken(account, "authtoken", authData.token);
		accountManager.setUserData(account, "refresh_token", authData.refreshToken);
		BaseActivity.setToken(authData.token);
	}
	
	/**
	 * Returns the cached authtoken of the first stored account, or null when there is no account
	 * or no cached token; peekAuthToken makes no network request.
	 */
	public static String getOauthToken(Context context) {
		AccountManager mAccountManager = AccountManager.get(context);		
		Account[] accounts = mAccountManager.getAccountsByType("com.renroro.relay.lalibrairie");
		String token = null;
		if (accounts.length != 0) {
			Account account = new Account(accounts[0].name,
					"com.renroro.relay.lalibrairie");
			token = mAccountManager.peekAuthToken(account,
					"authtoken");
		}
		return token;
	}

	/**
	 * Reads the refresh_token user data written by setOauthDatasInfo; returns null when no account
	 * exists or nothing was stored.
	 */
	public static String getOauthRefreshToken(Context context) {
		AccountManager mAccountManager = AccountManager.get(context);	
		Account[] accounts = mAccountManager.getAccountsByType("com.renroro.relay.lalibrairie");
		String refreshToken = null;

		if (accounts.length != 0) {
			Account account = new Account(accounts[0].name, "com.renroro.relay.lalibrairie");
			refreshToken = mAccountManager.getUserData(account, "refresh_token");
		}
		return refreshToken;
	}

}
