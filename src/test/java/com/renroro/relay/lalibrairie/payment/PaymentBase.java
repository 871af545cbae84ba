package com.renroro.relay.lalibrairie.payment;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.WelcomeActivity;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import stubs.host.Host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the payment tests: a user on the server stand-in, logged in through the app's own screens. */
abstract class PaymentBase {
	static Activity shown;

	/** Creates a user on the server stand-in, then logs in from the launcher: Welcome → LoginActivity → activation screen. */
	static void login() throws Exception {
		Host.start();
		String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/user/create").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("api-key=stub-api-key&email=" + email + "&password=secret12&firstname=Ann&lastname=Reader").getBytes(UTF_8));
		}
		assertTrue(c.getResponseCode() == 200);
		shown = Host.launch(null).get();
		until(WelcomeActivity.class);
		go(R.id.button_login);
		type(R.id.editText_login, email);
		type(R.id.editText_password, "secret12");
		click(R.id.button_login);
		until(ActivateAdobeAccountActivity.class);
	}

	/** Clicks a view of the screen shown and waits for the screen that follows. */
	static void go(int id) {
		Activity from = shown;
		click(id);
		Host.waitFor(() -> (shown = Host.current(from)) != from, 10000);
	}

	static void click(int id) {
		assertTrue(shown.findViewById(id).performClick());
		Host.pump();
	}

	/** Picks an item of the menu the screen's action bar shows. */
	static void menu(int id) {
		Host.pump();
		Menu m = ReflectionHelpers.getField(shown.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar", "id", "android")), "mOptionsMenu");
		Activity from = shown;
		shown.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		Host.waitFor(() -> (shown = Host.current(from)) != from, 10000);
	}

	/** Types into a field as a user does: the field takes the focus first (Robolectric's getCurrentFocus only reports what it is told). */
	static void type(int id, String text) {
		shown.findViewById(id).requestFocus();
		shadowOf(shown).setCurrentFocus(shown.findViewById(id));
		((EditText) shown.findViewById(id)).setText(text);
	}

	static String text(int id) {
		return ((TextView) shown.findViewById(id)).getText().toString();
	}

	/** Waits until the screen of the given class shows. */
	static void until(Class<? extends Activity> cls) {
		assertTrue("waiting for " + cls.getSimpleName() + ", showing " + shown,
				Host.waitFor(() -> cls.isInstance(shown = Host.current(shown)), 20000));
	}

	static boolean toast(String text) {
		return Host.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
	}

	/** Fills the card form of the screen shown. */
	static void fillCard(String number) {
		type(R.id.editText_first_name, "Ann");
		type(R.id.editText_last_name, "Reader");
		type(R.id.editText_card_number, number);
		type(R.id.editText_security_code, "123");
		click(R.id.button_card_visa);
		((DatePicker) shown.findViewById(R.id.datePicker1)).updateDate(2031, 2, 1);
	}
}
