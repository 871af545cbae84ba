/*
 * Account settings screen that, each time it resumes, reflects whether a store account of type
 * com.renroro.relay.lalibrairie exists in AccountManager, the last sync time, the auto-sync
 * preference, the stored credit card and the Adobe device activation. The card section uses
 * RenroroStoreRestService's cached card, or fetches it through EntitesController while a progress
 * bar shows until a ResultReceiver answers; card removal works the same way. isLogin, set in
 * onResume, gates the card and Adobe buttons. logOut removes the store accounts, resets user data
 * and finishes, while the static logOutWithoutDeActivate does the account and data part without
 * touching any views.
 */
package com.renroro.relay.lalibrairie.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.LibraryHelper;
import com.renroro.relay.lalibrairie.dialog.LogOutDialogFragment;
import com.renroro.relay.lalibrairie.entities.CreditCard;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

public class MyAccountActivity extends BaseActivity {
	

	/**
	 * Both the logout menu item and the logout button show LogOutDialogFragment under this tag.
	 */
	private static final String LOG_OUT_TAG = "log_out_tag";
	protected static final String TAG = "MyAccountActivity";

	/**
	 * Set in onResume and cleared by logOut; when false, the card and Adobe buttons only show a
	 * "login first" toast.
	 */
	private boolean isLogin;
	private AccountManager mAccountManager;
	/**
	 * Read once when the instance is created; logOut compares it with "VENDORID" to decide whether
	 * to deactivate the device.
	 */
	private final String AUTHORIZE_SYSTEM = RenroroApplication.getProperty("authorize_system");
	/**
	 * Read with a default of true, so auto sync counts as on until the user turns it off.
	 */
	public static final String PREFS_AUTO_SYNCH = "auto_synch";
	
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// apply() writes asynchronously, so the switch never waits on disk.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MyAccountActivity.this).edit();
			editor.putBoolean(PREFS_AUTO_SYNCH, isChecked);
			editor.apply();
		}
	};
	
	OnClickListener loginListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MyAccountActivity.this, LoginActivity.class);
			startActivity(intent);
		}

	};

	OnClickListener adobeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isLogin) {
				Intent intent = new Intent();
				intent.putExtra("is_finish_after", true);
				intent.setClass(MyAccountActivity.this,
						ActivateAdobeAccountActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.login_first),
						Toast.LENGTH_SHORT).show();
			}

		}

	};

	OnClickListener cardListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isLogin) {
				Intent intent = new Intent();
				intent.setClass(MyAccountActivity.this,
						RegisterCreditCardActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.login_first),
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_account);
		// In VENDORID mode the Adobe logout button is hidden with INVISIBLE, keeping its layout
		// space, and the section title names a vendor ID account instead.
		if (RenroroApplication.getProperty("authorize_system").equals("VENDORID")) {
			Button adobebtn = (Button) findViewById(R.id.button_logout_adobe);
			adobebtn.setVisibility(View.INVISIBLE);
			TextView authorize_title = (TextView) findViewById(R.id.adobe_id);
			authorize_title.setText(getResources().getString(R.string.vendor_id_account));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {

		// Returns true for every item, including ones not matched below.
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
		}
			break;

		case R.id.action_logout: {
			LogOutDialogFragment logOutDialogFragment = new LogOutDialogFragment();
			logOutDialogFragment.show(getSupportFragmentManager(),
					LOG_OUT_TAG);
		}
			break;

		case R.id.action_about: {
			Intent intent = new Intent();
			intent.setClass(this, AboutAppActivity.class);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
		return true;
	}


		@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		// The account, sync, card and Adobe sections are rebuilt on every resume, so coming back
		// from login or card registration shows the new state.
		mAccountManager = AccountManager.get(this);
		final Account[] mAccounts = mAccountManager
				.getAccountsByType("com.renroro.relay.lalibrairie");
		// Only the first matching account's name is shown; with none, the login button gets
		// loginListener and the logout views are hidden.
		if (mAccounts.length > 0) {
			isLogin = true;
			findViewById(R.id.button_login).setOnClickListener(null);
			findViewById(R.id.button_login).setClickable(false);
			findViewById(R.id.button_login).setFocusable(false);
			findViewById(R.id.account_email).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.account_email))
					.setText(mAccounts[0].name);
			findViewById(R.id.button_logout).setVisibility(View.VISIBLE);
			findViewById(R.id.button_logout)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							LogOutDialogFragment logOutDialogFragment = new LogOutDialogFragment();
							logOutDialogFragment
									.show(getSupportFragmentManager(),
											LOG_OUT_TAG);
						}
					});
		} else {
			isLogin = false;
			findViewById(R.id.button_logout).setVisibility(View.GONE);
			findViewById(R.id.account_email).setVisibility(View.GONE);
			findViewById(R.id.button_login).setOnClickListener(loginListener);
		}
		
		((TextView) findViewById(R.id.latest)).setText(getResources().getString(R.string.library_bottom_menu_latest_sync) + " "  +  PreferenceManager
				.getDefaultSharedPreferences(this).getString("last_sync", ""));
		// The view with this id is cast to Switch on API 14 and up and to CheckBox below; both are
		// CompoundButtons, so they share checkedListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		Switch switcher = (Switch)findViewById(R.id.auto_synch_switch);
		switcher.setChecked(PreferenceManager.getDefaultSharedPreferences(MyAccountActivity.this)
				.getBoolean(PREFS_AUTO_SYNCH, true));
		switcher.setOnCheckedChangeListener(checkedListener);
		} else {
		CheckBox checkbox = (CheckBox)findViewById(R.id.auto_synch_switch);
		checkbox.setChecked(PreferenceManager.getDefaultSharedPreferences(MyAccountActivity.this)
				.getBoolean(PREFS_AUTO_SYNCH, true));
		checkbox.setOnCheckedChangeListener(checkedListener);
		}
		
		
		// A cached card fills the section at once; otherwise the button is hidden and a progress
		// bar shows while the card is fetched.
		CreditCard card = RenroroStoreRestService.getCurrentCreditCard();

		if (card != null) {
			setCreditCardFields(card);

		} else {
			findViewById(R.id.button_credit_card)
					.setVisibility(View.INVISIBLE);
			findViewById(R.id.button_credit_card)
					.setOnClickListener(null);
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

			EntitesController.getCreditCard(this, new ResultReceiver(
					new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					// Only resultCode 1 changes the views; any other code leaves the progress bar
					// showing.
					if (resultCode == 1) {
						// The two blocks below have complementary conditions, so exactly one runs.
						// A result with no error key and a message other than "no_card" shows the
						// freshly cached card, or the add-card state if the cache is still empty.
						if (resultData != null && !resultData.containsKey("RESULT_ERROR_CODE")) {
							if (!resultData
									.getString("RESULT_MESSAGE").
										equals("no_card")) {
								CreditCard card = RenroroStoreRestService.getCurrentCreditCard();
								if (card != null) {
									setCreditCardFields(card);
								} else {
									findViewById(R.id.progressBar1).setVisibility(View.GONE);
									findViewById(R.id.button_credit_card).setVisibility(View.VISIBLE);
									findViewById(R.id.credit_card_number).setVisibility(View.VISIBLE);
									((TextView)findViewById(R.id.credit_card_number)).
									setText(getResources().getString(R.string.no_register_card));
									((Button)findViewById(R.id.button_credit_card)).
										setText(getResources().getString(R.string.add_card));	
									findViewById(R.id.button_credit_card).
										setOnClickListener(cardListener);	
								}
								
							}
						}
						
						
						// Covers a null bundle, an error key or the message "no_card"; for example
						// RESULT_MESSAGE "no_card" skips the block above and lands here, showing
						// "no card" and an add-card button.
						if (resultData == null || resultData.containsKey("RESULT_ERROR_CODE")
								|| resultData
									.getString("RESULT_MESSAGE").
										equals("no_card")) {
								findViewById(R.id.progressBar1).setVisibility(View.GONE);
								findViewById(R.id.button_credit_card).setVisibility(View.VISIBLE);
								findViewById(R.id.credit_card_number).setVisibility(View.VISIBLE);
								((TextView)findViewById(R.id.credit_card_number)).setText(
										getResources().getString(R.string.no_register_card)); 
								((Button)findViewById(R.id.button_credit_card)).
										setText(getResources().getString(R.string.add_card));
								findViewById(R.id.button_credit_card).
										setOnClickListener(cardListener);	
						}
					} 
				}
			});
		}

		// When the device is activated the button logs out of Adobe; otherwise setDefaultAccount
		// turns it into an add-account button.
		if (RMSDKSettings.isDeviceActivated())
		{
			((TextView)findViewById(R.id.adobe_id_email)).setText(RMSDKSettings.currentLogedInUser());

			findViewById(R.id.button_logout_adobe).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A successful deactivation switches the section to the add-account state at
					// once, without waiting for the next resume.
					if (RMSDKSettings.deactivateDevice()==true) 
					{
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.deleted_adobe),
								Toast.LENGTH_SHORT).show();
						setDefaultAccount();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.error_log_out_adobe),
								Toast.LENGTH_SHORT).show();

					}

				}
			});
		} else {
			setDefaultAccount();
		}

	}

		/**
		 * Turns the Adobe button into an add-account button wired to adobeListener, which only
		 * opens activation when isLogin is true.
		 */
		private void setDefaultAccount(){
			((Button) findViewById(R.id.button_logout_adobe)).setText(getResources().getString(R.string.add_account));
			((TextView)findViewById(R.id.adobe_id_email)).
			setText(getResources().getString(R.string.no_account_linked));		
			findViewById(R.id.button_logout_adobe).setOnClickListener(adobeListener);
		}
	
	/**
	 * Shows the card number, disables the register button and turns the card button into a delete
	 * button for this card.
	 */
	private void setCreditCardFields(CreditCard card){
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
		findViewById(R.id.credit_card_number).setVisibility(View.VISIBLE);
		findViewById(R.id.button_credit_card).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.credit_card_number))
				.setText(card.getCardNumber());
		findViewById(R.id.button_register_card).setOnClickListener(null);
		findViewById(R.id.button_register_card).setClickable(false);
		findViewById(R.id.button_register_card).setFocusable(false);
		((Button) findViewById(R.id.button_credit_card))
			.setText(getResources().getString(R.string.delete));
		findViewById(R.id.button_credit_card).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The button is hidden and its listener removed while the removal runs, so
						// it cannot be pressed twice.
						findViewById(R.id.button_credit_card).setVisibility(
								View.INVISIBLE);
						findViewById(R.id.button_credit_card)
								.setOnClickListener(null);
						findViewById(R.id.progressBar1).setVisibility(
								View.VISIBLE);

						// The card is captured from this method's parameter, so a failed removal
						// redraws the same card through setCreditCardFields.
						EntitesController.removeCreditCard(
								MyAccountActivity.this, new ResultReceiver(
										new Handler()) {
									@Override
									protected void onReceiveResult(
											int resultCode, Bundle resultData) {
										if (resultCode == 1) {
											// Only a result free of RESULT_ERROR_CODE resets the
											// section and shows the toast; an error or another
											// code shows the card again.
											if (resultData != null && !resultData.containsKey("RESULT_ERROR_CODE")) {
												findViewById(R.id.progressBar1).setVisibility(View.GONE);
												findViewById(R.id.button_credit_card).setVisibility(View.VISIBLE);
												findViewById(R.id.credit_card_number).setVisibility(View.VISIBLE);
												((TextView)findViewById(R.id.credit_card_number)).setText(
														getResources().getString(R.string.no_register_card)); 
												((Button)findViewById(R.id.button_credit_card)).
												setText(getResources().getString(R.string.add_card));
												findViewById(R.id.button_credit_card).
												setOnClickListener(cardListener);
												// A successful removal puts the section back in the
												// add-card state with cardListener and shows a
												// centered toast.
												Toast toast = Toast.makeText(
														getApplicationContext(),
														getResources().getString(R.string.card_deleted),
														Toast.LENGTH_SHORT);
												toast.setGravity(Gravity.CENTER, 0,0);
												toast.show();
												
											} else
												setCreditCardFields(card);

										} else
											setCreditCardFields(card);
									}
								});
					}
				});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.my_account_menu, menu);
		return true;
	}
	
	public void logOut() {
		// mAccountManager is assigned only in onResume, so this relies on being called after the
		// screen has resumed.
		Account[] accounts = mAccountManager.getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			// String literals are interned and intern() returns the canonical copy, so == here is
			// true exactly when the type equals the literal.
			if (accounts[i].type.intern() == "com.renroro.relay.lalibrairie") {
				// No callback or handler is passed, so the result of the removal is not awaited.
				mAccountManager.removeAccount(accounts[i],
						null, null);
			}
		}
		// The device is deactivated only in VENDORID mode; otherwise Adobe activation is left as
		// is.
		if (AUTHORIZE_SYSTEM.equals("VENDORID")){
			RMSDKSettings.deactivateDevice();
		}	
		// The views are reset and the toast is shown before resetUserData clears the stored data
		// and the screen finishes.
		isLogin = false;
		findViewById(R.id.button_logout).setVisibility(View.GONE);
		findViewById(R.id.account_email).setVisibility(View.GONE);
		findViewById(R.id.button_credit_card).setVisibility(View.GONE);
		findViewById(R.id.credit_card_number).setVisibility(View.GONE);
		findViewById(R.id.button_register_card).setOnClickListener(
				cardListener);
		findViewById(R.id.button_login).setOnClickListener(
				loginListener);
		Toast toast = Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.success_logout), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0,0);
		toast.show();
		resetUserData(this);
		finish();
	}
	
	/**
	 * Deletes cloud books from the local library and clears the stored token and card.
	 */
	private static void resetUserData(Activity context) {
		LibraryHelper.deleteAllCloudBooks(context);
		BaseActivity.setToken(null);
		RenroroStoreRestService.setCreditCard(null);
		Log.i(TAG, "Remove user data.");
	}
	
	/**
	 * Static counterpart of logOut for use from any Activity: removes the store accounts and
	 * resets user data, but never deactivates the device, whatever authorize_system is, and
	 * changes no views.
	 */
	public static void logOutWithoutDeActivate(Activity context) {
		final AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccounts();
		for (int i = 0; i < accounts.length; i++) {
			if (accounts[i].type.intern() == "com.renroro.relay.lalibrairie") {
				accountManager.removeAccount(accounts[i],
						null, null);
			}
		}
			
		resetUserData(context);
	} 
}
