/*
 * Runs login and activation with authorize_system set to VENDORID. vendorId loads that key into
 * the static Properties of RenroroApplication, read through reflection, and activate opens
 * ActivateAdobeAccountActivity with is_finish_after set. The tests check that login activates the
 * device and reaches card registration, and that the account screen shows the vendor-id account
 * and log-out deactivates it. They also check where activation sends each kind of user, and that
 * an account without a refresh token gets the error fragment.
 */
package com.renroro.relay.lalibrairie.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.activity.MyAccountActivity;
import com.renroro.relay.lalibrairie.activity.RegisterCreditCardActivity;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;
import java.util.Properties;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shipped config says ADOBEID; these tests load VENDORID into the app's properties. */
@RunWith(RobolectricTestRunner.class)
public class VendorIdTest {
	private static void vendorId() throws Exception {
		Properties config = ReflectionHelpers.getStaticField(RenroroApplication.class, "mProperties");
		// Properties.load adds or replaces this key in the shared object and leaves the other keys
		// as they were.
		config.load(new StringReader("authorize_system=VENDORID"));
	}

	private static Activity activate() {
		return Robolectric.buildActivity(ActivateAdobeAccountActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ActivateAdobeAccountActivity.class).putExtra("is_finish_after", true)).setup().get();
	}

	@Test
	public void logInActivatesWithTheVendorIdThenMyAccountShowsItAndLogOutDeactivates() throws Exception {
		Host.start();
		vendorId();
		String email = Accounts.newUser();
		Activity welcome = Accounts.start();
		welcome.findViewById(R.id.button_login).performClick();
		Activity login = Host.current(welcome);
		Accounts.type(login, R.id.editText_login, email);
		Accounts.type(login, R.id.editText_password, Accounts.PASSWORD);
		Accounts.click(login, R.id.button_login, login::isFinishing);
		// A one-element array lets the lambda step from activity to activity, since a local it
		// captures must be effectively final.
		Activity[] next = {login};
		// On each poll Host.current moves on to the newest activity, until
		// RegisterCreditCardActivity is reached.
		assertTrue(Host.waitFor(() -> (next[0] = Host.current(next[0])) instanceof RegisterCreditCardActivity, 10000));
		assertTrue(RMSDKSettings.isDeviceActivated());
		assertEquals(login.getString(R.string.authorize_success), ShadowToast.getTextOfLatestToast());
		assertEquals(email, RMSDKSettings.currentLogedInUser());

		Activity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(login, MyAccountActivity.class)).setup().get();
		assertEquals(account.getString(R.string.vendor_id_account), ((TextView) account.findViewById(R.id.adobe_id)).getText().toString());
		assertEquals(email, ((TextView) account.findViewById(R.id.adobe_id_email)).getText().toString());
		// For a vendor-id account the other account's button is hidden.
		assertFalse(account.findViewById(R.id.button_logout_adobe).isShown());
		((MyAccountActivity) account).logOut();
		assertFalse(RMSDKSettings.isDeviceActivated());
	}

	@Test
	public void loggedOutGoesToLoginAndAnActivatedDeviceGoesStraightOn() throws Exception {
		Host.start();
		vendorId();
		Activity activate = activate();
		// With no stored account the screen finishes at once and starts LoginActivity, passing
		// is_finish_after on.
		assertTrue(activate.isFinishing());
		Intent login = shadowOf(activate).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("is_finish_after", false));

		Accounts.storeAccount(Accounts.newUser());
		RMSDKSettings.runVendoridActivation("store-stub", "ann", "Ann Reader");
		activate = activate();
		// The condition is never true, so the call serves only as a pause before the checks.
		Host.waitFor(() -> false, 500);
		assertTrue(activate.isFinishing());
		assertEquals("com.renroro.relay.lalibrairie.activity.HomeActivity",
				shadowOf(activate).getNextStartedActivity().getComponent().getClassName());
		// HomeActivity is the only activity started, and no error fragment is shown.
		assertNull(shadowOf(activate).getNextStartedActivity());
		assertNull(((FragmentActivity) activate).getSupportFragmentManager().findFragmentByTag("ERROR_TAG"));
	}

	@Test
	public void anAccountWithNoRefreshTokenGetsTheActivationErrorNotACrash() throws Exception {
		Host.start();
		vendorId();
		// addAccountExplicitly with null password and null user data stores an account without the
		// refresh_token that a login stores.
		AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
				new Account(Accounts.newUser(), BaseActivity.ACCOUNT_TYPE), null, null);
		Activity activate = activate();
		assertTrue(Host.waitFor(() -> ((FragmentActivity) activate).getSupportFragmentManager().findFragmentByTag("ERROR_TAG") != null, 10000));
		// The error leaves the device not activated.
		assertFalse(RMSDKSettings.isDeviceActivated());
	}
}
