/*
 * Drives the Adobe ID screens through Robolectric. The first test goes from My account to the
 * activation screen, checks the empty-field errors, logs in with an Adobe ID, returns home, then
 * removes the ID from My account and checks the device is no longer activated. The second builds
 * the activation screen as if reached from login and checks that skip leads to card registration,
 * that create shows the configured web page and links to the Adobe login, and that an already
 * activated device forwards straight to card registration.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.CreateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.LoginAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;
import com.renroro.relay.lalibrairie.activity.RegisterCreditCardActivity;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdobeIdTest {
	/**
	 * Reads a TextView's text as a String, for comparing labels on the My account screen.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void adobeIdLoggedInFromMyAccountThenRemoved() {
		Host.start();
		Accounts.storeAccount(Accounts.newUser());
		Activity account = Accounts.menu(Accounts.start(), R.id.action_my_account);
		// With no Adobe ID linked, this button opens the activation screen rather than removing
		// anything, and the skip option there stays hidden.
		account.findViewById(R.id.button_logout_adobe).performClick();
		Activity activate = Host.current(account);
		assertEquals(ActivateAdobeAccountActivity.class, activate.getClass());
		assertFalse(activate.findViewById(R.id.layout_skip).isShown());
		activate.findViewById(R.id.button_login_adobe).performClick();
		Activity adobe = Host.current(activate);
		assertEquals(LoginAdobeAccountActivity.class, adobe.getClass());

		// Activating with both fields empty must not proceed; each EditText shows the
		// could_not_be_empty error instead.
		Accounts.clickText(adobe, R.string.activate);
		assertEquals(adobe.getString(R.string.could_not_be_empty), ((EditText) adobe.findViewById(R.id.loginEdit)).getError());
		assertEquals(adobe.getString(R.string.could_not_be_empty), ((EditText) adobe.findViewById(R.id.passwodEdit)).getError());
		Accounts.type(adobe, R.id.loginEdit, "ann@adobe.example");
		Accounts.type(adobe, R.id.passwodEdit, "adobe-pass");
		Accounts.clickText(adobe, R.string.activate);
		// The test waits for the login screen to finish, then expects the success toast and
		// HomeActivity as the next screen.
		assertTrue(Host.waitFor(adobe::isFinishing, 10000));
		assertEquals(adobe.getString(R.string.authorize_success), ShadowToast.getTextOfLatestToast());
		Activity home = Host.current(adobe);
		assertEquals(HomeActivity.class, home.getClass());

		account = Accounts.menu(home, R.id.action_my_account);
		assertEquals("ann@adobe.example", text(account, R.id.adobe_id_email));
		// The same button now removes the linked ID in place: a toast confirms it, the e-mail
		// label resets and RMSDKSettings reports the device as not activated.
		account.findViewById(R.id.button_logout_adobe).performClick();
		assertEquals(account.getString(R.string.deleted_adobe), ShadowToast.getTextOfLatestToast());
		assertEquals(account.getString(R.string.no_account_linked), text(account, R.id.adobe_id_email));
		assertFalse(RMSDKSettings.isDeviceActivated());
	}

	@Test
	public void activationScreenSkipsCreatesAndGoesStraightOnWhenActivated() {
		Host.start();
		// extra_from_login set to true is the case in which the skip layout is offered.
		Intent fromLogin = new Intent(RuntimeEnvironment.getApplication(), ActivateAdobeAccountActivity.class)
				.putExtra("extra_from_login", true);
		Activity activate = Robolectric.buildActivity(ActivateAdobeAccountActivity.class, fromLogin).setup().get();
		// Skip starts RegisterCreditCardActivity; getNextStartedActivity reads the recorded intent
		// without running the new activity.
		activate.findViewById(R.id.layout_skip).performClick();
		assertEquals(RegisterCreditCardActivity.class.getName(),
				shadowOf(activate).getNextStartedActivity().getComponent().getClassName());

		activate.findViewById(R.id.button_create_adobe_account).performClick();
		Activity create = Host.current(activate);
		assertEquals(CreateAdobeAccountActivity.class, create.getClass());
		// The web view must load the URL configured under create_adobe_account_url.
		assertEquals(RenroroApplication.getProperty("create_adobe_account_url"),
				shadowOf((WebView) create.findViewById(R.id.webView1)).getLastLoadedUrl());
		create.findViewById(R.id.button_login_adobe).performClick();
		Activity adobe = Host.current(create);
		assertEquals(LoginAdobeAccountActivity.class, adobe.getClass());
		// Skip on the login screen also finishes it and starts card registration.
		adobe.findViewById(R.id.layout_skip).performClick();
		assertTrue(adobe.isFinishing());
		assertEquals(RegisterCreditCardActivity.class.getName(),
				shadowOf(adobe).getNextStartedActivity().getComponent().getClassName());

		// After activation, rebuilding the screen with the same intent finishes it at once and
		// forwards to card registration with redirect_home_if_exists set.
		RMSDKSettings.runActivation("AdobeID", "ann@adobe.example", "adobe-pass", null);
		activate = Robolectric.buildActivity(ActivateAdobeAccountActivity.class, fromLogin).setup().get();
		assertTrue(activate.isFinishing());
		Intent next = shadowOf(activate).getNextStartedActivity();
		assertEquals(RegisterCreditCardActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("redirect_home_if_exists", false));
		// The login button lookup returns null, so the activation layout was not inflated in this
		// case.
		assertNull(activate.findViewById(R.id.button_login_adobe));
	}
}
