/*
 * Shows the store sign-in form, checks that both fields are filled, and runs an OAuthTask with
 * them. On success it clears cached purchases and shelf data, closes itself and any screen held in
 * welcome, and opens either the book card for redirectEan or the Adobe activation screen. The
 * running task survives configuration changes through onRetainCustomNonConfigurationInstance and
 * is rebound to the new instance in onCreate.
 */
package com.renroro.relay.lalibrairie.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.authenticator.OAuthTask;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.utils.LastPurchasesUtils;
import com.renroro.relay.lalibrairie.utils.ShelfCache;

public class LoginActivity extends BaseWelcomeActivity {
	public static final String EXTRA_GO_ADOBE_FROM_LOGIN = "extra_from_login";
	
	/**
	 * If non-null when a login succeeds, goToNext finishes this activity and resets the field to
	 * null.
	 */
	public static Activity welcome = null;
	public static boolean isNeedToSynch = false;
	/**
	 * Read once by goToNext, which then sets it back to null, so a later login goes to the Adobe
	 * activation screen instead of the book card.
	 */
	public static String redirectEan = null;

	/** A task to autorize **/
	private OAuthTask mAuthTask;

	/** UI references **/
	private Button buttonLogin;
	private View buttonNewPassword;
	private EditText username;
	private EditText password;
	private OnClickListener onLoginClick;
	/**
	 * Login success on this screen. A task kept across a configuration change gets the new
	 * screen's callback in onCreate.
	 */
	private final BaseActivity.OnAuthenticationResult onLoginResult = new BaseActivity.OnAuthenticationResult() {
		@Override
		public void onSuccess() {
			notification(getResources().
					getString(R.string.you_now_loged_in));
		    LastPurchasesUtils.clearLastPurchases(LoginActivity.this);
		    ShelfCache.clearUserCache(LoginActivity.this);
			goToNext();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a network the layout is never set and no listener is attached, so the view
		// fields stay null on this instance.
		if (!HttpRequestManager.isNetworkConection(this)) {
			showNoNetwork();
		} else {
		setContentView(R.layout.activity_login);
		System.gc();

		buttonLogin = (Button) findViewById(R.id.button_login);
		buttonNewPassword = findViewById(R.id.button_forgot_password);
		username = (EditText) findViewById(R.id.editText_login);
		password = (EditText) findViewById(R.id.editText_password);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A non-empty "mail" extra fills the email field and makes it read-only by removing
			// its key listener and focus; an absent or empty one leaves the field editable.
			String defaultEmail = extras.getString("mail");
			if (defaultEmail != null && !defaultEmail.isEmpty()) {
				username.setText(defaultEmail);
				username.setKeyListener(null);
				username.setFocusable(false);
			}		
		}
		

		// Picks up the task returned by onRetainCustomNonConfigurationInstance, so a login still
		// running before a configuration change gets its progress dialog and its result bound to
		// this new instance.
		mAuthTask = (OAuthTask) getLastCustomNonConfigurationInstance();
		if (mAuthTask != null)
			mAuthTask.setDialog(LoginActivity.this, getResources().getString(R.string.login), onLoginResult);
		onLoginClick = new OnClickListener() {

			@Override
			public void onClick(View v) {	
	            // Old errors are cleared first so only the failures of this attempt are shown.
	            closeKeyboard();
				username.setError(null);
				password.setError(null);
				String mEmail = username.getText().toString();
				String mPassword = password.getText().toString();
				// Both fields are checked before deciding, so each empty one gets its own error at
				// once; with both empty, both are marked and no task starts.
				boolean failed = false;

				if (mEmail == null || mEmail.isEmpty()) {
					username.setError(getString(R.string.could_not_be_empty));
					failed = true;
				}
				if (mPassword == null || mPassword.isEmpty()) {
					password.setError(getString(R.string.could_not_be_empty));
					failed = true;
				}
				if (failed == false) {
					performLogin(mEmail, mPassword);
				}
			}
			public void performLogin(String mEmail, String mPassword){
				// The new task replaces mAuthTask, which goToNext and
				// onRetainCustomNonConfigurationInstance both read.
				mAuthTask = new OAuthTask(LoginActivity.this, mEmail,
						mPassword, getResources().getString(R.string.login),
						onLoginResult);
				mAuthTask.execute();

			
			}
		};

		buttonLogin.setOnClickListener(onLoginClick);
		buttonNewPassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = RenroroApplication.getProperty("url_new_password");
				Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
				intentBrowser.setData(Uri.parse(url));
				startActivity(intentBrowser);
			}
		});
		}
	}

	private void goToNext(){
		// Closes the dialog of the current task before this screen finishes and the next one
		// starts.
		mAuthTask.dismissDialog();
        finish();
        Intent intent = null;

            // A pending EAN wins: with redirectEan set, the book card opens with it as
            // "ean_extra"; with it null, Adobe activation opens with EXTRA_GO_ADOBE_FROM_LOGIN set
            // to true.
            if (redirectEan != null) {
                intent = new Intent(this, BookCardActivity.class);
                intent.putExtra("ean_extra", redirectEan);
                redirectEan = null;

            }
            else {
                intent = new Intent(LoginActivity.this, ActivateAdobeAccountActivity.class);
                intent.putExtra(EXTRA_GO_ADOBE_FROM_LOGIN, true);
            }



        if (welcome != null)
		{
			welcome.finish();
			welcome = null;
		}

        startActivity(intent);
		
	}

	
	// Keep the running auth task across configuration changes
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Returns null when no login has been started on this screen.
		return mAuthTask;
	}

}
