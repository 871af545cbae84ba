/*
 * Checks the options menu of HomeActivity when logged out and logged in, and where each item
 * leads. shown reads an item's visibility from a menu got through Accounts.options, and
 * Accounts.menu selects an item and returns the activity it opened. assertAbout checks that the
 * about screen's version text starts with the app name and that its terms are loaded as data.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.AboutAppActivity;
import com.renroro.relay.lalibrairie.activity.CreateEWAccountActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
	private static boolean shown(Menu m, int id) {
		return m.findItem(id).isVisible();
	}

	private static void assertAbout(Activity about) {
		assertEquals(AboutAppActivity.class, about.getClass());
		assertTrue(((TextView) about.findViewById(R.id.about_app_version)).getText().toString()
				.startsWith(about.getString(R.string.app_name) + " "));
		WebView terms = about.findViewById(R.id.webView1);
		// The terms are loaded with loadDataWithBaseURL rather than by URL, so the shadow's record
		// of that call is polled for.
		assertTrue(Host.waitFor(() -> shadowOf(terms).getLastLoadDataWithBaseURL() != null, 10000));
		assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("General terms of sale"));
	}

	@Test
	public void tryTheAppOpensTheStoreWithTheLoggedOutMenu() {
		Host.start();
		Activity welcome = Accounts.start();
		welcome.findViewById(R.id.button_try_app).performClick();
		Activity home = Host.current(welcome);
		assertEquals(HomeActivity.class, home.getClass());
		// Trying the app lands on pager page 1, and the action bar's navigation index must agree.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
		assertEquals(1, ((HomeActivity) home).getSupportActionBar().getSelectedNavigationIndex());

		Menu m = Accounts.options(home);
		assertTrue(shown(m, R.id.action_log_in) && shown(m, R.id.action_create_account) && shown(m, R.id.action_about_the_app));
		assertFalse(shown(m, R.id.action_my_account) || shown(m, R.id.action_sync));
		assertEquals(LoginActivity.class, Accounts.menu(home, R.id.action_log_in).getClass());
		assertEquals(CreateEWAccountActivity.class, Accounts.menu(home, R.id.action_create_account).getClass());
		assertAbout(Accounts.menu(home, R.id.action_about_the_app));
	}

	@Test
	public void loggedInMenuOffersMyAccountAboutAndSyncOnTheLibrary() {
		Host.start();
		Accounts.storeAccount(Accounts.newUser());
		Activity home = Accounts.start();
		Menu m = Accounts.options(home);
		assertTrue(shown(m, R.id.action_my_account) && shown(m, R.id.action_about_the_app));
		assertFalse(shown(m, R.id.action_log_in) || shown(m, R.id.action_create_account) || shown(m, R.id.action_sync));
		((HomeActivity) home).onNavigationItemSelected(0, 0);
		assertTrue(shown(m, R.id.action_sync));
		Activity account = Accounts.menu(home, R.id.action_my_account);
		assertEquals(MyAccountActivity.class, account.getClass());
		assertAbout(Accounts.menu(account, R.id.action_about));

		Activity library = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				HomeActivity.class).putExtra("extra_lauch", 0)).setup().get();
		Host.pump();
		assertTrue(shown(Accounts.options(library), R.id.action_sync));
		Accounts.menu(library, R.id.action_sync);
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.auto_container) != null, 10000));
		// The sync stores last_sync in default preferences, and the screen must repeat it after
		// the latest-sync label and a space, ending with a period.
		String date = PreferenceManager.getDefaultSharedPreferences(library).getString("last_sync", "");
		assertFalse(date.isEmpty());
		assertTrue(Host.texts(library).contains(library.getString(R.string.library_bottom_menu_latest_sync) + " " + date + "."));
	}
}
