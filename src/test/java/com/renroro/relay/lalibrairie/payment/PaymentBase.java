package com.renroro.relay.lalibrairie.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.WelcomeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import stubs.host.Host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Shared steps of the payment tests: a user on the server stand-in, logged in through the app's own screens. */
abstract class PaymentBase {
	static Activity shown;

	/** Creates a user on the server stand-in, then logs in from the launcher: Welcome → LoginActivity → activation screen. */
	static void login() throws Exception {
		Host.start();
		String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		assertEquals(200, post("/api/user/create", "email=" + email + "&password=secret12&firstname=Ann&lastname=Reader"));
		shown = Host.launch(null).get();
		until(WelcomeActivity.class);
		go(R.id.button_login);
		type(R.id.editText_login, email);
		type(R.id.editText_password, "secret12");
		click(R.id.button_login);
		until(ActivateAdobeAccountActivity.class);
	}

	/** A form POST to the server stand-in, as the app sends it; the status. */
	static int post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080" + path).openConnection();
		c.setRequestProperty("api-key", "stub-api-key");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(UTF_8));
		}
		return c.getResponseCode();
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

	/** Types into a field as a user does: the field takes the focus first. */
	static void type(int id, String text) {
		shown.findViewById(id).requestFocus();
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

	/** Opens a book's card with the intent the store grids build, then waits for its price. */
	static void card(String ean) {
		shown = Host.launch(new Intent(RuntimeEnvironment.getApplication(), BookCardActivity.class).putExtra("ean_extra", ean)).get();
		assertTrue(Host.waitFor(() -> text(R.id.book_card_button_buy).length() > 0, 10000));
	}

	/** The purchase result dialog once its shelf sync has ended (its buttons show). */
	static AlertDialog result() {
		DialogFragment[] f = new DialogFragment[1];
		assertTrue(Host.waitFor(() -> (f[0] = (DialogFragment) ((FragmentActivity) shown).getSupportFragmentManager()
				.findFragmentByTag("PurchaceDialogFragment")) != null && ((AlertDialog) f[0].getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).isShown(), 10000));
		return (AlertDialog) f[0].getDialog();
	}

	/** Taps a dialog button (its touch listener acts on ACTION_UP). */
	static void tap(View b) {
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Host.pump();
	}

	/** Waits for the reader to show a book; its title. */
	static String reader() {
		until(BookActivity.class);
		assertTrue(Host.waitFor(() -> BookActivity.getBookFragment() != null
				&& ReflectionHelpers.<Boolean>getField(BookActivity.getBookFragment(), "m_bInit"), 10000));
		return BookActivity.getBookFragment().getReaderView().getLoadedDocumentInfo().getTitle();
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
