package com.renroro.relay.lalibrairie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.http.NoNetwork;

/**
 * An activity that implements NoNetwork and adds the welcome menu.
 *
 */
public abstract class BaseWelcomeActivity extends BaseActivity implements NoNetwork {
	
	/**
	 * Headless fragment added by onCreate. It supplies the welcome menu to whichever welcome
	 * activity hosts it, so all subclasses share the same item handling.
	 */
	public static class MenuFragment extends SherlockFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without this flag onCreateOptionsMenu is never called and the welcome items do not
			// appear in the action bar.
			setHasOptionsMenu(true);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.welcome, menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				break;
			case R.id.menu_item_create_account:
				// keep track of the welcome activity we came from
				if (!(getActivity() instanceof CreateAccountActivity)) {
					if (!(getActivity() instanceof WelcomeActivity)) {
						// in order to get back to WelcomeActivity,
						// either from CreateAccountActivity or
						// LoginActivity, we always to close
						// BaseWelcomeActivity before launching either
						// CreateAccountActivity or LoginActivity
						getActivity().finish();
					} else {
						// Only WelcomeActivity is remembered, so the account screen can return to
						// it. Any other host finishes itself instead.
						CreateAccountActivity.welcome = getActivity();
					}
					startActivity(new Intent(getActivity(),CreateAccountActivity.getCreateAccountClass(getActivity())));
				}
				break;
			case R.id.menu_item_log_in:
				if (!(getActivity() instanceof LoginActivity)) {
					if (!(getActivity() instanceof WelcomeActivity)) {
						// in order to get back to WelcomeActivity,
						// either from CreateAccountActivity or
						// LoginActivity, we always to close
						// BaseWelcomeActivity before launching either
						// CreateAccountActivity or LoginActivity
						getActivity().finish();
					} else {
						LoginActivity.welcome = getActivity();
					}
					startActivity(new Intent(getActivity(),LoginActivity.class));
				}
			}
			// Every item, including unlisted ones, is reported as handled here.
			return true;
		}
		
	}
	
	/** The tag allowing us find the menu fragment or to set it */
	private final String FRAGMENT_TAG = "menuFragment";
	
	@Override
	public void onNoNetworkRetry(View view) {
		// Restarting with the same intent reruns onCreate, so the screen retries its network work
		// from the beginning.
		finish();
		startActivity(getIntent());
	}

	@Override
	public void showNoNetwork() {
		// This replaces the whole content view. The previous layout comes back only through the
		// restart in onNoNetworkRetry.
		setContentView(R.layout.fragment_no_network);
	}

	@Override
	public void showNetworkProblem() {
		setContentView(R.layout.fragment_network_problem);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment menu = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
		// After recreation the fragment manager restores the tagged fragment. Adding another one
		// would duplicate the menu items.
		if (menu==null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.add(new MenuFragment(),FRAGMENT_TAG);
			transaction.commit();
		}
	}
	
	protected void notification(String message) {
		/* displays a little black toast message, with long duration */
		// Background Layout
		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		linearLayout.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setBackgroundColor (getResources().getColor (R.color.black));
		// Text view
		TextView toastText = new TextView (getApplicationContext());
		toastText.setText (message);
		// Params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts dp to px with rounding. For example, density 1.5 gives 10*1.5+0.5 = 15.5, cast
		// to 15 px, and 20 dp becomes 30 px.
		int topBottomPadding = (int) (10 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
		int leftRightPadding = (int) (20 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);

		params.setMargins (leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
		toastText.setLayoutParams (params);
		toastText.setTextColor (getResources().getColor (R.color.white));
		toastText.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.addView (toastText);
		// Toast
		Toast toast = new Toast(getApplicationContext());
		toast.setView (linearLayout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity (Gravity.CENTER, 0 , 0);

		toast.show();
	}
	
}
