/*
 * After a sync gives the user one book, the app is launched again from the splash screen. Home
 * must show that book and its author as the first latest purchase. Clicking the entry must start
 * an activity whose ean_extra matches the synced book.
 */
package com.renroro.relay.lalibrairie.library;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LatestPurchasesTest extends LibraryBase {
	@Test
	public void theStorePageShowsTheLatestPurchaseAfterASync() throws Exception {
		synced("latest@example.com");
		Activity splash = Host.launch(null).get();
		assertTrue(Host.waitFor(splash::isFinishing, 8000));
		Activity home = Host.current(splash);
		assertEquals(HomeActivity.class, home.getClass());
		View root = home.getWindow().getDecorView();
		// Below the selections' banner once it has loaded: scrolled to, as a user does.
		assertTrue(Host.waitFor(() -> {
			View first = root.findViewById(R.id.first_click);
			// requestRectangleOnScreen with immediate set scrolls the parents; onScreen skips
			// views outside the visible rect, so it can only find title_first once the view is
			// scrolled into place.
			if (first != null) first.requestRectangleOnScreen(new Rect(0, 0, first.getWidth(), first.getHeight()), true);
			return onScreen(root, R.id.title_first) != null;
		}, 8000));
		assertEquals("The Silent Orchard", ((TextView) onScreen(root, R.id.title_first)).getText().toString());
		assertTrue(seen(home).contains("Mary Holt"));
		onScreen(root, R.id.first_click).performClick();
		assertEquals("9782900000066", Host.current(home).getIntent().getStringExtra("ean_extra"));
	}
}
