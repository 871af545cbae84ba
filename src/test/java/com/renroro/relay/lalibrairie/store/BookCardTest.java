/*
 * Tests the store's book card screens with StoreBase's card, text, until, click and shows helpers
 * against the stub store's data. It covers the details and same-author block of one ean, and the
 * login prompt before buying while logged out. It also covers the same-author list, and the price
 * states of a free, a promoted and an unpriced book.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BooksFromSameAuthorActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.dialog.NotLoginDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookCardTest extends StoreBase {
	@Test
	public void cardShowsDetailsAndSameAuthorAndAsksToLogInBeforeBuying() {
		Host.start();
		Activity card = card("9782900000011");
		assertEquals("The Lighthouse in the Fog", text(card, R.id.book_card_title));
		assertEquals("by Claire Morel", text(card, R.id.book_card_author));
		assertEquals("Harbour Press", text(card, R.id.book_card_publisher));
		assertEquals("9.99€", text(card, R.id.book_card_button_buy));
		// The same-author block fills in after the details, so the test waits for it instead of
		// reading it at once.
		until(() -> card.findViewById(R.id.book_card_from_same_author_block).isShown());
		assertEquals("The House by the Canal", text(card, R.id.book_card_title_first));
		assertEquals("Bright Hours", text(card, R.id.book_card_title_second));

		card.findViewById(R.id.book_card_button_buy).performClick();
		Host.pump();
		NotLoginDialogFragment f = (NotLoginDialogFragment) ((FragmentActivity) card).getSupportFragmentManager()
				.findFragmentByTag("NotLoginDialogFragment");
		AlertDialog d = (AlertDialog) f.getDialog();
		assertTrue(d.isShowing());
		// Accepting the prompt stores the ean in LoginActivity.redirectEan and starts
		// LoginActivity.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertEquals("9782900000011", LoginActivity.redirectEan);
		assertEquals(LoginActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void seeMoreListsTheAuthorsBooks() {
		Host.start();
		Activity card = card("9782900000011");
		until(() -> card.findViewById(R.id.book_card_see_more).isShown());
		Activity more = click(card, card.findViewById(R.id.book_card_see_more));
		assertEquals(BooksFromSameAuthorActivity.class, more.getClass());
		// The count and titles appear only after the list loads, so one wait covers both; the
		// three books include the card's own title.
		until(() -> shows(more, "3 Books found") && shows(more, "Bright Hours"));
		assertTrue(shows(more, "The Lighthouse in the Fog") && shows(more, "The House by the Canal"));
	}

	@Test
	public void priceFreePromotedOrErrorAndExtractAsksToLogIn() {
		Host.start();
		Activity free = card("9782900000035");
		assertEquals("FREE", text(free, R.id.book_card_button_buy));
		// While logged out, the free book's download button opens a dialog, and the test checks
		// only that it shows.
		free.findViewById(R.id.book_card_button_download_trial).performClick();
		Host.pump();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Activity promo = card("9782900000028");
		TextView prev = promo.findViewById(R.id.prev_price_text_view);
		assertTrue(promo.findViewById(R.id.container_for_text_on_button).isShown());
		// The old price ends with a space and the new one begins with one, and the old price is
		// struck through by its paint flag.
		assertEquals("11.99€ ", prev.getText().toString());
		assertTrue((prev.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(" 7.99€", text(promo, R.id.price_text_view));

		// A book with no price shows the error text and hides the buy button.
		Activity none = card("9782900000127");
		assertTrue(none.findViewById(R.id.error_price_text).isShown());
		assertFalse(none.findViewById(R.id.book_card_button_buy).isShown());
	}
}
