/*
 * Runs the trial path end to end against the local stub server. It creates a user over HTTP, logs
 * in through LoginActivity, downloads the trial from the book card and waits for the reader to
 * load it. In the reader, the bars' menu for the trial shows an enabled purchase item. The book
 * card item starts BookCardAlreadyInstalledActivity, and purchase finishes the reader and starts
 * PurchaseCardActivity with the same ean.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.host.Host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrialMenuTest {
	@Test
	public void aTrialOffersTheFullBookAndItsCard() throws Exception {
		// Only the storage and host setup of start is needed; the returned file is not used.
		Reader.start("none");
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/user/create").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write("api-key=stub-api-key&email=trial@example.com&password=secret1&firstname=Ann&lastname=Reader".getBytes(UTF_8));
		// The account must exist before login, so any answer other than 200 stops the test here.
		assertEquals(200, post.getResponseCode());
		Activity login = Host.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get();
		((EditText) login.findViewById(R.id.editText_login)).setText("trial@example.com");
		((EditText) login.findViewById(R.id.editText_password)).setText("secret1");
		login.findViewById(R.id.button_login).performClick();
		assertTrue(Host.waitFor(() -> BaseActivity.getLoginToken() != null, 10000));
		// After a successful login, the host's current activity is the Adobe account activation
		// screen.
		assertEquals(ActivateAdobeAccountActivity.class, Host.current(login).getClass());

		Activity card = Host.launch(new Intent(RuntimeEnvironment.getApplication(), BookCardActivity.class).putExtra("ean_extra", "9782900000011")).get();
		assertTrue(Host.waitFor(() -> card.findViewById(R.id.book_card_button_download_trial).isShown(), 10000));
		card.findViewById(R.id.book_card_button_download_trial).performClick();
		// The card finishes, and the host's current activity is then the reader opened on the
		// trial.
		assertTrue(Host.waitFor(card::isFinishing, 10000));
		BookActivity a = (BookActivity) Host.current(card);
		assertTrue(Host.waitFor(Reader::loaded, 10000));

		Reader.tap(0.5f);
		assertTrue(Reader.menu(a).findItem(R.id.action_purchase).isVisible());
		assertTrue(Reader.menu(a).findItem(R.id.action_purchase).isEnabled());
		// getNextStartedActivity removes the intent it returns, so the later call sees only the
		// one started by purchase.
		shadowOf(a).clickMenuItem(R.id.action_go_to_book_card);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BookCardAlreadyInstalledActivity.class.getName(), started.getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_purchase);
		assertTrue(a.isFinishing());
		started = shadowOf(a).getNextStartedActivity();
		assertEquals(PurchaseCardActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("9782900000011", started.getStringExtra("ean_extra"));
	}
}
