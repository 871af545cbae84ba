/*
 * Searches from the home action bar in four steps. A submitted query with no hits comes first.
 * Then typed text, not submitted, lists a matching library book, and a submitted query finds one
 * store hit. The test opens that hit's card and goes back, checks that the results are rebuilt
 * with the same count, and then a second query lists four hits.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.GridView;

import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;

import org.junit.Test;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoreSearchTest extends StoreBase {
	@Test
	public void typingListsLibraryBooksThenSubmitListsTheStoresHitsAndTheCardLeadsBackToThem() throws Exception {
		Host.start();
		// The EPUB on the device lets the typed "fog" match a library book.
		bookOnDevice("9782900000011", "lighthouse.epub");
		Activity home = home();
		home.findViewById(R.id.action_search).performClick();
		Host.pump();
		SearchView search = (SearchView) find(home.getWindow().getDecorView(), v -> v instanceof SearchView);
		// A true second argument submits the query; false, as at 387, only changes the text.
		search.setQuery("zzzq", true);
		// Waiting for the progress bar to hide keeps the next query from starting while this one
		// still loads.
		until(() -> shows(home, "0 books found in the store") && !searchView(home).findViewById(R.id.progressBar).isShown());
		search.setQuery("fog", false);
		ViewGroup base = home.findViewById(R.id.home_base_layout);
		// The library matches for typed text appear in the last child of the base layout.
		until(() -> find(base.getChildAt(base.getChildCount() - 1), v -> v instanceof TextView
				&& ((TextView) v).getText().toString().equals("The Lighthouse in the Fog")) != null);
		search.setQuery("lagoon", true);
		until(() -> shows(home, "1 books found in the store") && shows(home, "Night on the Lagoon"));

		GridView hits = searchView(home).findViewById(R.id.gridView);
		hits.performItemClick(hits.getChildAt(0), 0, 0);
		Activity card = Host.current(home);
		assertEquals(BookCardActivity.class, card.getClass());
		until(() -> shows(card, "Night on the Lagoon"));
		// The results view is kept before going back, so the check below can tell it has been
		// replaced.
		View first = searchView(home);
		card.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(card.isFinishing());
		Host.newIntent(card, home);
		// A new results view with the same count and a shown grid means the search was rebuilt
		// after the card closed.
		until(() -> searchView(home) != first && shows(home, "1 books found in the store") && searchView(home).findViewById(R.id.gridView).isShown());

		// A second search that shares the lagoon book lists all of the server's hits, that book too.
		search.setQuery("harbour", true);
		until(() -> shows(home, "4 books found in the store"));
		hits = searchView(home).findViewById(R.id.gridView);
		assertEquals(4, hits.getAdapter().getCount());
	}

	/**
	 * Returns the view of whichever fragment currently fills home_base_layout.
	 */
	static View searchView(Activity home) {
		return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.home_base_layout).getView();
	}
}
