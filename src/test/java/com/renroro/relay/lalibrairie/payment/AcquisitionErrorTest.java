/*
 * Robolectric tests of a paid purchase where billing succeeds but the basket ends up holding
 * another book, so the book paid for never reaches the shelf. Each test calls purchaseLost first.
 * It logs in, posts a card to the server, walks from the book card to the card screen and then to
 * the purchase screen, installs LostServer, and taps buy once. The test's own tap then confirms
 * the payment. One test checks that the result dialog can only send the user to the contact page.
 * The other recreates the activity during the sync and checks that a later sync, once the book is
 * added, turns the dialog's button into opening it.
 */
package com.renroro.relay.lalibrairie.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;

import stubs.host.Host;
import stubs.server.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcquisitionErrorTest extends PaymentBase {
	/** Billing takes the money but files another book: the one paid for never reaches the shelf. */
	static class LostServer extends StoreServer {
		LostServer() {
			super(PORT);
		}

		@Override
		protected boolean charge(String user, Basket basket) {
			// Overwrites the basket's ean field before reporting success, so the charge goes
			// through for a book other than the one on the purchase screen.
			ReflectionHelpers.setField(basket, "ean", "9782900000011");
			return true;
		}
	}

	/** A user with a card, on the paid book's purchase screen, with the server losing the book: the last tap on buy is the test's. */
	private void purchaseLost() throws Exception {
		login();
		post("/api/payment/card?store-id=3&oauth-token=" + BaseActivity.getLoginToken(), "firstname=Ann&lastname=Reader&cardNumber=4111111111111111"
				+ "&cardType=VISA&expirationDateMonth=4&expirationDateYear=2031&cvx=321");
		card("9782900000042");
		go(R.id.book_card_button_buy);
		until(PurchaseCardActivity.class);
		// The card posted to the server comes back masked here, with only its last four digits
		// shown.
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.button_go_next).isShown(), 10000));
		assertEquals("Card: VISA XXXX-XXXX-XXXX-1111", text(R.id.text_credit_card_number));
		go(R.id.button_go_next);
		until(PurchaseActivity.class);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.layout_purchase).isShown(), 10000));
		// Installed only once the purchase screen has loaded, so the next charge is the first one
		// this server answers.
		StoreServer.ensureStarted(new LostServer());
		click(R.id.purchase_checkbox);
		click(R.id.button_purchase_book);
	}

	@Test
	public void paidButNotOnTheShelfLeadsOnlyToContactUs() throws Exception {
		purchaseLost();
		// Second tap on the buy button: in purchaseLost the first tap only took the button from
		// confirming to buying, as PaidBookTest checks.
		click(R.id.button_purchase_book);
		AlertDialog d = result();
		assertEquals("Your purchase could not be added to your library", ((TextView) d.findViewById(R.id.progessText)).getText().toString());
		assertEquals("Contact us", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		// Contact us starts an activity on the store's contact page and finishes the purchase
		// screen.
		Intent contact = shadowOf(shown).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18080/contact", contact.getDataString());
		assertTrue(shown.isFinishing());
		// The condition never holds, so this only lets three seconds of work run; in that time no
		// second activity may start and no download failure toast may show.
		Host.waitFor(() -> false, 3000);
		assertNull(shadowOf(shown).getNextStartedActivity());
		assertNotEquals("Download failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultDialogOutlivesARecreationAndOpensTheBookOnceALaterSyncFindsIt() throws Exception {
		purchaseLost();
		String token = "?store-id=3&oauth-token=" + BaseActivity.getLoginToken();
		CountDownLatch turned = new CountDownLatch(1); // the result dialog's sync waits for the rotation
		// Queues a task that holds AsyncTask's serial executor until the latch opens; since this
		// executor runs one task at a time, whatever the purchase queues behind it waits too.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				turned.await();
			} catch (InterruptedException e) {
				// Rethrown unchecked, because Runnable.run cannot throw InterruptedException.
				throw new IllegalStateException(e);
			}
		});
		click(R.id.button_purchase_book);
		Activity paid = shown;
		// Waits only for the dialog fragment to be added; its work is still blocked behind the
		// latch.
		assertTrue(Host.waitFor(() -> ((FragmentActivity) paid).getSupportFragmentManager().findFragmentByTag("PurchaceDialogFragment") != null, 10000));
		// The shadow keeps the controller that launched this activity; taking it lets the test
		// recreate and later cycle that same activity.
		ActivityController<?> c = ReflectionHelpers.getField(shadowOf(shown), "controller");
		// After recreation the dialog fragment has to be looked up again in the new activity's
		// fragment manager.
		shown = c.recreate().get();
		// Opens the latch only after the new activity exists, so the blocked work runs against it.
		turned.countDown();
		AlertDialog d = (AlertDialog) ((DialogFragment) ((FragmentActivity) shown).getSupportFragmentManager()
				.findFragmentByTag("PurchaceDialogFragment")).getDialog();
		assertTrue(Host.waitFor(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).isShown(), 30000)); // two syncs, one after the other
		assertEquals("Contact us", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		StoreServer.ensureStarted(new PaidBookTest.PaidServer()); // the book reaches the shelf later
		// With a server that charges without changing the basket, updating and validating the
		// basket for the bought book puts that book through.
		post("/api/payment/updateBasket" + token, "ean=9782900000042");
		post("/api/payment/basket/valid" + token, "totalPrice=14.99");
		// Cycles the activity from paused back to resumed; the same dialog's button is then
		// expected to change from Contact us to the reader button text.
		c.pause().stop().restart().resume();
		String read = shown.getString(R.string.purchese_dialog_right_button_text);
		assertTrue(Host.waitFor(() -> read.equals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()), 30000));
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		// The button now opens the book that reached the shelf.
		assertEquals("Atlas of the Winds", reader());
	}
}
