/*
 * Puts a store book's EPUB into the library folder and opens the home screen's first navigation
 * item. From there, the book row's context menu opens the card of the installed book, and the test
 * checks the card's title, author, publisher, format and button label.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

public class InstalledBookCardTest extends StoreBase {
	@Test
	public void libraryContextMenuOpensTheCardOfTheBookOnTheDevice() throws Exception {
		Host.start();
		bookOnDevice("9782900000011", "lighthouse.epub");
		Activity home = home();
		((SherlockFragmentActivity) home).getSupportActionBar().setSelectedNavigationItem(0);
		until(() -> shows(home, "The Lighthouse in the Fog"));
		// Only a shown title view matches, so hidden views with the same text elsewhere are
		// skipped.
		View row = find(home.getWindow().getDecorView(), v -> v.getId() == R.id.title && v.isShown()
				&& ((TextView) v).getText().toString().equals("The Lighthouse in the Fog"));
		while (row.findViewById(R.id.context_menu) == null) row = (View) row.getParent();
		pickPopup(home, row.findViewById(R.id.context_menu), "See book card");
		Activity card = Host.current(home);
		assertEquals(BookCardAlreadyInstalledActivity.class, card.getClass());
		until(() -> text(card, R.id.book_card_title).equals("The Lighthouse in the Fog"));
		assertEquals("by Claire Morel", text(card, R.id.book_card_author));
		assertEquals("Harbour Press", text(card, R.id.book_card_publisher));
		assertEquals("EPUB", text(card, R.id.book_card_format));
		// For a book already on the device, the button reads "Open the book".
		assertEquals("Open the book", text(card, R.id.book_card_button_download_trial));
	}
}
