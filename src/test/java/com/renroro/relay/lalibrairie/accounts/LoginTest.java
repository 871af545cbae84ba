/*
 * Covers logging in through LoginActivity and what follows. logIn types the email and password,
 * clicks the button, waits for the screen to finish and returns the activity it started, so each
 * test goes on from whichever screen the app chose. The tests check the stored account and tokens,
 * the inline and dialog errors, and the return to a book card that asked for the login. They also
 * check that a second login replaces an earlier account and that a login still completes after its
 * screen is recreated.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static Activity logIn(Activity login, String email, String password) {
		Accounts.type(login, R.id.editText_login, email);
		Accounts.type(login, R.id.editText_password, password);
		Accounts.click(login, R.id.button_login, login::isFinishing);
		return Host.current(login);
	}

	@Test
	public void logInFromWelcomeStoresTheAccountThenOpensTheActivationScreen() {
		Host.start();
		String email = Accounts.newUser();
		Activity welcome = Accounts.start();
		welcome.findViewById(R.id.button_login).performClick();
		Activity login = Host.current(welcome);
		assertEquals(LoginActivity.class, login.getClass());

		Activity next = logIn(login, email, Accounts.PASSWORD);
		assertEquals(ActivateAdobeAccountActivity.class, next.getClass());
		// The activation screen must be showing its login button, not merely be started.
		assertTrue(next.findViewById(R.id.button_login_adobe).isShown());
		AccountManager am = AccountManager.get(next);
		Account[] accounts = am.getAccountsByType("com.renroro.relay.lalibrairie");
		assertEquals(1, accounts.length);
		assertEquals(email, accounts[0].name);
		// The token stored under authtoken must equal the one BaseActivity holds, and the refresh
		// token is kept as user data.
		assertEquals(BaseActivity.getLoginToken(), am.peekAuthToken(accounts[0], "authtoken"));
		assertTrue(am.getUserData(accounts[0], "refresh_token").startsWith("RT-"));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordKeepTheUserOnLogin() {
		Host.start();
		String email = Accounts.newUser();
		Activity login = Host.launch(new Intent().setClassName("com.renroro.relay.lalibrairie",
				LoginActivity.class.getName())).get();
		// With both fields empty, one click sets the same could_not_be_empty error on each.
		login.findViewById(R.id.button_login).performClick();
		String empty = login.getString(R.string.could_not_be_empty);
		assertEquals(empty, ((EditText) login.findViewById(R.id.editText_login)).getError().toString());
		assertEquals(empty, ((EditText) login.findViewById(R.id.editText_password)).getError().toString());

		Accounts.type(login, R.id.editText_login, email);
		Accounts.type(login, R.id.editText_password, "wrong-password");
		// Waits until the progress dialog is no longer the latest one, so the message read next is
		// the login's answer.
		Accounts.click(login, R.id.button_login, () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(login.getString(R.string.message_error_login),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, AccountManager.get(login).getAccountsByType(BaseActivity.ACCOUNT_TYPE).length);
		// A failed login stores no account and starts no other activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void logInAskedByABookCardReopensItOnceOnly() {
		Host.start();
		// Clearing the token makes the card see a logged-out user, so buying asks for a login.
		BaseActivity.setToken(null); // a new process: logged out
		String email = Accounts.newUser();
		Activity card = Robolectric.buildActivity(BookCardActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), BookCardActivity.class).putExtra("ean_extra", "9782900000011")).setup().get();
		View buy = card.findViewById(R.id.book_card_button_buy);
		// Unlike the other waits, its result is not asserted.
		Host.waitFor(() -> buy.isShown() && buy.isEnabled(), 10000);
		buy.performClick();
		Host.pump();
		DialogFragment notLogin = (DialogFragment) ((BookCardActivity) card).getSupportFragmentManager()
				.findFragmentByTag("NotLoginDialogFragment");
		((AlertDialog) notLogin.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		// After this login the app goes back to a book card carrying the same ean_extra.
		Activity again = logIn(Host.current(card), email, Accounts.PASSWORD);
		assertEquals(BookCardActivity.class, again.getClass());
		assertEquals("9782900000011", again.getIntent().getStringExtra("ean_extra"));

		// A later login from a plain intent leads to activation and not to the card, so the return
		// to the card happens once.
		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(again, LoginActivity.class)).setup().get();
		assertEquals(ActivateAdobeAccountActivity.class, logIn(login, email, Accounts.PASSWORD).getClass());
	}

	@Test
	public void logInAsAnotherUserReplacesTheStoredAccount() {
		Host.start();
		// A first user is stored before a second one logs in.
		Accounts.storeAccount(Accounts.newUser());
		String email = Accounts.newUser();
		Activity login = Host.launch(new Intent().setClassName("com.renroro.relay.lalibrairie",
				LoginActivity.class.getName())).get();
		assertEquals(ActivateAdobeAccountActivity.class, logIn(login, email, Accounts.PASSWORD).getClass());
		AccountManager am = AccountManager.get(login);
		Account[] accounts = am.getAccountsByType(BaseActivity.ACCOUNT_TYPE);
		// One account remains, named after the second user and holding the current token.
		assertEquals(1, accounts.length);
		assertEquals(email, accounts[0].name);
		assertEquals(BaseActivity.getLoginToken(), am.peekAuthToken(accounts[0], "authtoken"));
	}

	@Test
	public void logInEndingAfterARotationClosesTheNewLoginScreen() throws Exception {
		Host.start();
		String email = Accounts.newUser();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), LoginActivity.class)).setup();
		Accounts.type(c.get(), R.id.editText_login, email);
		Accounts.type(c.get(), R.id.editText_password, Accounts.PASSWORD);
		// The latch blocks AsyncTask's serial executor, so the login request queued behind it
		// cannot run until after the recreate.
		CountDownLatch rotated = new CountDownLatch(1); // the log-in's request waits for the rotation
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				rotated.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		c.get().findViewById(R.id.button_login).performClick();
		// recreate replaces the first LoginActivity with a new instance, as a rotation does, and
		// the login result must then finish the new one.
		LoginActivity turned = c.recreate().get();
		// Releasing the latch lets the queued login request run.
		rotated.countDown();
		assertTrue(Host.waitFor(turned::isFinishing, 10000));
		assertEquals(ActivateAdobeAccountActivity.class, Host.current(turned).getClass());
	}
}
