/*
 * Backs the system account manager for the app's account type. Token requests are answered from
 * the token already stored on the account; adding an account, updating credentials or a missing
 * token all return an intent that opens LoginActivity. That intent carries the account manager's
 * response object and, when an account exists, its name as the e-mail. Editing properties throws,
 * confirming credentials returns null and feature queries always answer false.
 */
package com.renroro.relay.lalibrairie.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.renroro.relay.lalibrairie.activity.LoginActivity;

/**
 * Authenticator for the app's accounts: it hands out the stored token, or asks for a log-in.
 */
public class RenroroAuthenticator extends AbstractAccountAuthenticator {
	private final Context mContext;

	public RenroroAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return loginIntent(response, null);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		// peekAuthToken only reads the token cached for this type; it does not ask any
		// authenticator to issue a new one.
		String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
		// A null or empty token means there is nothing to hand out, so the caller gets the login
		// intent pre-filled with the account's name.
		if (TextUtils.isEmpty(token)) {
			return loginIntent(response, account.name);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	private Bundle loginIntent(AccountAuthenticatorResponse response, String mail) {
		Intent intent = new Intent(mContext, LoginActivity.class);
		// mail is null when called from addAccount, so the login screen gets no e-mail for a new
		// account.
		intent.putExtra("mail", mail);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return loginIntent(response, account.name);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
