/*
 * Android service that exposes a RenroroAuthenticator through onBind. The authenticator is created
 * in onCreate, which the system runs before any onBind, and every bind returns that same
 * authenticator's binder.
 */
package com.renroro.relay.lalibrairie.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticationService extends Service {
	private static final String TAG = "RenroroAuthenticator";
	private RenroroAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		Log.v(TAG, "RenroroAuthenticator Service started.");
		mAuthenticator = new RenroroAuthenticator(this);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "RenroroAuthenticator Service stopped.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent "
				+ intent);
		return mAuthenticator.getIBinder();
	}
}
