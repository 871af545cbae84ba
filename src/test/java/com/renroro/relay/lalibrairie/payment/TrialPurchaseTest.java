/*
 * Robolectric test that a user reading a trial can buy the full book from the reader's menu. The
 * test goes through card entry and a purchase screen with the same title and its price, then a
 * charge through PaidServer. It ends with the result dialog reopening the reader on a book that is
 * no longer a trial.
 */
package com.renroro.relay.lalibrairie.payment;

import android.app.AlertDialog;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseCardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.server.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrialPurchaseTest extends PaymentBase {
	@Test
	public void buyingTheFullBookFromATrialOpensTheFullBook() throws Exception {
		login();
		card("9782900000080");
		go(R.id.book_card_button_download_trial);
		assertEquals("Mountain Notebooks", reader());
		assertTrue(BookActivity.getBookFragment().getBook().isTrial());
		menu(R.id.action_purchase);
		until(PurchaseCardActivity.class);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.credit_card_form).isShown(), 10000));
		fillCard("4111111111111111");
		click(R.id.button_register_credit_card);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.button_go_next).isShown(), 10000));
		go(R.id.button_go_next);
		until(PurchaseActivity.class);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.layout_purchase).isShown(), 10000));
		assertEquals("Mountain Notebooks", text(R.id.title));
		assertEquals("8.49€", text(R.id.price_incl_vat));
		// Installed before the purchase taps so that this charge is accepted.
		StoreServer.ensureStarted(new PaidBookTest.PaidServer());
		click(R.id.purchase_checkbox);
		// Two taps: the first confirms the payment and the second buys.
		click(R.id.button_purchase_book);
		click(R.id.button_purchase_book);
		AlertDialog d = result();
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Mountain Notebooks", reader());
		assertFalse(BookActivity.getBookFragment().getBook().isTrial());
	}
}
