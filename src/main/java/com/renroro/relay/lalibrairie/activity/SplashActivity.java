/*
 * Shows the splash layout and decides where the app starts. Without a network connection it goes
 * straight to HomeActivity on the library tab. Otherwise it resets the catalog cache and requests
 * an auth token. The token callback either schedules navigation at once (no token, or no account)
 * or first runs OAuthTask with the stored email and schedules navigation on success.
 * startActivityByDelay then waits SPLASH_DELAY and picks WelcomeActivity or HomeActivity.
 */
package com.renroro.relay.lalibrairie.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.HomePagerAdapter;
import com.renroro.relay.lalibrairie.authenticator.OAuthTask;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;

import java.io.IOException;

/***
 * This activity is for Splash screen
 * display the splash screen two second
 *
 */
public class SplashActivity extends Activity {


	private final String TAG = "SplashActivity";
	private final int SPLASH_DELAY = 2000;
	/**
	 * True when the launch intent carries a data string; only the delayed runnable reads it, and
	 * then forwards that data to WelcomeActivity.
	 */
	private boolean isIntentHasData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// The offline path finishes immediately and never requests a token, so the delayed
		// navigation is never scheduled on it.
		if (!HttpRequestManager.isNetworkConection(this)) {
			Intent i = new Intent(this, HomeActivity.class);
			i.putExtra("extra_lauch", HomePagerAdapter.LIBRARY);
			startActivity(i);
			finish();
		} else {
			EntitesController.resetCache(this);
			BaseActivity.getAuthToken(new WelcomeActivityOnTokenAcquired(), this);
			isIntentHasData = getIntent() != null && getIntent().getDataString() != null;
		}
	}	

	/*****
	 * This method start new activity (Welcome Activity or Home Activity) by delay of SPLASH_DELAY
	 */
	public void startActivityByDelay(){
		// A launch with data goes to WelcomeActivity carrying the same data. Otherwise the target
		// is WelcomeActivity when getLoginToken() is null, and HomeActivity when it is not.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {  
				Intent intent ;
				if (isIntentHasData) {
					intent = new Intent(SplashActivity.this, WelcomeActivity.class);
					intent.setData(getIntent().getData());
				} else {
					if (BaseActivity.getLoginToken() == null) {
						intent = new Intent(SplashActivity.this, WelcomeActivity.class);
					} else {
						intent = new Intent(SplashActivity.this, HomeActivity.class);
						
					}
				}
				// Finishing before starting drops the splash from the back stack, so pressing back
				// on the next screen does not return here.
				finish();
				startActivity(intent);
			}
		}, SPLASH_DELAY);     
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only landscape and portrait swap the background image; any other orientation value keeps
		// the current image.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			((ImageView)findViewById(R.id.main)).setImageDrawable(getResources().getDrawable(R.drawable.bg_splash_land));
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			((ImageView)findViewById(R.id.main)).setImageDrawable(getResources().getDrawable(R.drawable.bg_splash));
		} 
	}

	/**
	 * Inner class WelcomeActivityOnTokenAcquired
	 */
	private class WelcomeActivityOnTokenAcquired extends BaseActivity.OnTokenAcquired {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			Bundle bundle = null;
			try {
				// Each caught exception leaves bundle null, which yields a null token below, so
				// navigation still goes ahead.
				bundle = result.getResult();
			} catch (OperationCanceledException e) {
				Log.e(TAG, "OperationCanceledException ", e);
			} catch (AuthenticatorException e) {
				Log.e(TAG, "AuthenticatorException ", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException: " + e);
			}

			String token = bundle != null ? bundle.getString(AccountManager.KEY_AUTHTOKEN) : null;

			// An empty token is treated like a missing one: "" goes straight to the delayed
			// navigation without running OAuth.
			if (token == null || token.length() <= 0) {
				startActivityByDelay();
			} else {
				BaseActivity.setToken(token);

				String email = BaseActivity.getEmail(SplashActivity.this);
				// Only onSuccess is overridden here, so this path reaches startActivityByDelay
				// through a successful authentication.
				OAuthTask oauthTask = new OAuthTask(SplashActivity.this, new BaseActivity.OnAuthenticationResult() {
						@Override
						public void onSuccess() {
							startActivityByDelay();
						}
					}, email);

				oauthTask.execute();
			}
		}

		@Override
		public void onNoAccount() {
			super.onNoAccount();
			// The base no-account handling runs first, then navigation is scheduled the same way
			// as for a missing token.
			startActivityByDelay();
		}}
}
