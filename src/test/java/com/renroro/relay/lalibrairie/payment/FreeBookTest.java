/*
 * Robolectric test that a free book shows FREE on its card and purchase screen and needs no card
 * step. A single purchase tap brings a result dialog that reports the sync as complete and opens
 * the book in the reader.
 */
package com.renroro.relay.lalibrairie.payment;

import android.app.AlertDialog;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FreeBookTest extends PaymentBase {
	@Test
	public void freeBookIsAcquiredDownloadedAndOpened() throws Exception {
		login();
		card("9782900000066");
		assertEquals("FREE", text(R.id.book_card_button_buy));
		go(R.id.book_card_button_buy);
		until(PurchaseActivity.class);
		assertTrue(Host.waitFor(() -> shown.findViewById(R.id.layout_purchase).isShown(), 10000));
		assertEquals("FREE", text(R.id.price_incl_vat));
		click(R.id.purchase_checkbox);
		// Unlike a paid book, the button reads Purchase book right after the checkbox, with no
		// confirm-payment step.
		assertEquals("Purchase book", text(R.id.button_purchase_book));
		click(R.id.button_purchase_book);
		AlertDialog d = result();
		assertEquals("Sync complete", ((android.widget.TextView) d.findViewById(R.id.progessText)).getText().toString());
		tap(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("The Silent Orchard", reader());
	}
}
