/*
 * Robolectric test of buying a paid book. The user enters a card on the card screen, and the
 * purchase screen waits for one location fix before showing prices with VAT. A purchase against
 * the server that is running at first fails, and nothing is added to the shelf. Once PaidServer,
 * whose charge always succeeds, is installed, the same button acquires the book and the result
 * dialog opens it in the reader. AcquisitionErrorTest and TrialPurchaseTest reuse PaidServer.
 */
package com.renroro.relay.lalibrairie.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.host.Host;
import stubs.server.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaidBookTest extends PaymentBase {
	/** Billing that takes the money: lives in the tests only. */
	static class PaidServer extends StoreServer {
		PaidServer() {
			super(PORT);
		}

		@Override
		protected boolean charge(String user, Basket basket) {
			// Accepts every charge and leaves the basket as it is.
			return true;
		}
	}

	@Test
	public void paidBookIsAcquiredOnlyWhenBillingTakesThePayment() throws Exception {
		login();
		card("9782900000011");
		go(R.id.book_card_button_buy);
		until(PurchaseCardActivity.class);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.credit_card_form).isShown(), 10000));
		fillCard("4111111111111111");
		click(R.id.button_register_credit_card);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.button_go_next).isShown(), 10000));
		// A card typed into the form is shown in full here, while one loaded from the server is
		// masked.
		assertEquals("Card: VISA 4111-1111-1111-1111", text(R.id.text_credit_card_number));
		go(R.id.button_go_next);
		until(PurchaseActivity.class);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.layout_purchase).isShown(), 10000));
		LocationManager places = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(places).getLocationUpdateListeners().size()); // the basket asked for the country
		// Feeding one network location must make the basket drop its listener, as the next
		// assertion checks, before the prices are read.
		shadowOf(places).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		Host.pump();
		assertTrue(shadowOf(places).getLocationUpdateListeners().isEmpty());
		// The prices must add up: 9.47€ plus 0.52€ VAT is 9.99€, and 5.5% of 9.47€ rounds to
		// 0.52€.
		assertEquals("9.47€", text(R.id.price_excl_vat));
		assertEquals("0.52€", text(R.id.vat));
		assertEquals("VAT (5.5%)", text(R.id.vat_percent));
		assertEquals("9.99€", text(R.id.price_incl_vat));
		assertEquals("Card: VISA 4111-1111-1111-1111", text(R.id.text_credit_card_number));
		click(R.id.purchase_checkbox);
		assertEquals("Confirm purchase payment", text(R.id.button_purchase_book));
		// The first tap only confirms; it turns the button into Purchase book, and the second tap
		// charges.
		click(R.id.button_purchase_book);
		assertEquals("Purchase book", text(R.id.button_purchase_book));
		click(R.id.button_purchase_book);
		// The server running at first refuses the charge: a toast shows, no result dialog is
		// added, and the screen stays open.
		assertTrue(toast("Payment failed"));
		assertNull(((PurchaseActivity) shown).getSupportFragmentManager().findFragmentByTag("PurchaceDialogFragment"));
		assertFalse(shown.isFinishing());
		// HTTP 204, no content: the failed charge put nothing on the user's shelf.
		assertEquals(204, ((HttpURLConnection) new URL("http://127.0.0.1:18080/api/user/shelf?oauth-token=" + BaseActivity.getLoginToken())
				.openConnection()).getResponseCode());

		StoreServer.ensureStarted(new PaidServer());
		// One tap is enough now, since the button already reads Purchase book.
		click(R.id.button_purchase_book);
		AlertDialog d = result();
		assertEquals("Purchase of 9.99€", ((TextView) d.findViewById(R.id.text_dialog_title)).getText().toString());
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("The Lighthouse in the Fog", reader());
	}
}
