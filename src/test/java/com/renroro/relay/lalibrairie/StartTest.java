/*
 * Robolectric start-up scenarios driven through the Host helper. Each test starts the host, sets
 * up accounts or network state, launches the app as from the launcher and checks which screen
 * follows the splash. Without an account the welcome buttons show; with a stored account the token
 * is refreshed and home opens on the store tab; a refused refresh token leads to a locked login
 * field; offline, home opens on the library with no token.
 */
package com.renroro.relay.lalibrairie;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.accounts.Accounts;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsWelcomeAfterTheSplashWithoutAccount() {
		Host.start();
		// launch(null) is a launcher start; waitFor polls, with a limit of 5000, until the splash
		// is finishing, and only then is the next activity read.
		Activity splash = Host.launch(null).get();
		assertTrue(Host.waitFor(splash::isFinishing, 5000));
		Activity shown = Host.current(splash);
		assertEquals(WelcomeActivity.class, shown.getClass());
		assertTrue(shown.findViewById(R.id.button_try_app).isShown());
		assertTrue(shown.findViewById(R.id.button_create_account).isShown());
		assertTrue(shown.findViewById(R.id.button_login).isShown());
	}

	@Test
	public void storedAccountRefreshesItsTokenThenOpensHomeOnTheStore() {
		Host.start();
		String email = Accounts.newUser();
		Accounts.storeAccount(email);
		Account account = new Account(email, BaseActivity.ACCOUNT_TYPE);
		// The token saved by storeAccount is read before the launch so the test can check that the
		// app replaced it with a fresh one.
		String stored = AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(account, "authtoken");
		Activity shown = Accounts.start();
		assertEquals(HomeActivity.class, shown.getClass());
		// The pager page and the action bar navigation index must agree; 1 is the store tab in
		// this scenario.
		assertEquals(1, ((ViewPager) shown.findViewById(R.id.home_pager)).getCurrentItem());
		assertEquals(1, ((HomeActivity) shown).getSupportActionBar().getSelectedNavigationIndex());
		assertNotNull(BaseActivity.getLoginToken());
		assertNotEquals(stored, BaseActivity.getLoginToken());
		assertEquals(BaseActivity.getLoginToken(), AccountManager.get(shown).peekAuthToken(account, "authtoken"));
	}

	@Test
	public void refusedRefreshOpensLoginWithTheAccountsEmail() {
		Host.start();
		String email = Accounts.newUser();
		Accounts.storeAccount(email);
		Account account = new Account(email, BaseActivity.ACCOUNT_TYPE);
		// Overwriting the refresh token with a value the server does not know makes the refresh
		// fail, which must send the user to the login screen.
		AccountManager.get(RuntimeEnvironment.getApplication()).setUserData(account, "refresh_token", "RT-unknown");
		Activity shown = Accounts.start();
		assertEquals(LoginActivity.class, shown.getClass());
		EditText login = shown.findViewById(R.id.editText_login);
		assertEquals(email, login.getText().toString());
		// The login field holds the account's e-mail and is not focusable, so the account being
		// logged in again cannot be changed.
		assertFalse(login.isFocusable());
	}

	@Test
	public void offlineStartOpensHomeOnTheLibrary() {
		Host.start();
		// The network is switched off before the launch, so no refresh happens and getLoginToken
		// stays null.
		Host.setNetwork(false);
		Activity splash = Host.launch(null).get();
		Activity shown = Host.current(splash);
		assertEquals(HomeActivity.class, shown.getClass());
		// Index 0, the library tab, for both the pager and the navigation.
		assertEquals(0, ((ViewPager) shown.findViewById(R.id.home_pager)).getCurrentItem());
		assertEquals(0, ((HomeActivity) shown).getSupportActionBar().getSelectedNavigationIndex());
		assertNull(BaseActivity.getLoginToken());
	}
}
