/*
 * Two home-screen checks. The first waits for the headers, the banner image and the five-book
 * features strip, then opens a card from the strip. It then opens the first selection's list and a
 * card from that list. The second starts home through an ActivityController so it can be recreated
 * as after a rotation. It checks that the selections table still has one row at position 1, and
 * that the features header moves the store pager to page 4.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.SelectionBookActivity;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.fragment.RenroroStoreFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StoreHomeTest extends StoreBase {
	@Test
	public void homeShowsSelectionsAndStripsThenASelectionListThenACard() {
		Activity home = home();
		until(() -> shows(home, "Read for free") && shows(home, "New releases") && shows(home, "Renroro features"));
		// The banner drawable is set only once its image has loaded.
		until(() -> ((ImageView) home.findViewById(R.id.banerImage)).getDrawable() != null);
		// The strip is the second child of the layout that holds the features header, so it sits
		// just below that header.
		LinearLayout strip = (LinearLayout) ((LinearLayout) home.findViewById(R.id.store_for_fragment_release_layout)
				.findViewById(R.id.home_features_header).getParent()).getChildAt(1);
		until(() -> strip.getChildCount() == 5);
		Activity card = click(home, strip.getChildAt(0));
		assertEquals(BookCardActivity.class, card.getClass());
		until(() -> shows(card, "Les Étoiles filantes"));

		// Home's views stay reachable while the card is in front, so home is tapped again without
		// closing the card.
		Activity list = click(home, home.findViewById(R.id.selection01));
		assertEquals(SelectionBookActivity.class, list.getClass());
		GridView grid = list.findViewById(R.id.renroro_gridview);
		
		// Three laid-out cells and the count label mean the selection's list has loaded.
		until(() -> grid.getChildCount() == 3 && shows(list, "3 Books found"));
		assertTrue(shows(list, "The Lighthouse in the Fog") && shows(list, "Night on the Lagoon"));
		Activity card2 = click(list, grid.getChildAt(1));
		until(() -> shows(card2, "The House by the Canal"));
	}

	@Test
	public void afterARotationTheHomeConfigIsNotStoredTwiceAndTheFeaturesHeaderOpensNewReleases() {
		Activity welcome = welcome();
		welcome.findViewById(R.id.button_try_app).performClick();
		// getNextStartedActivity gives the intent that the welcome tap started. Launching it
		// through a controller allows recreate() below.
		ActivityController<Activity> c = Host.launch(shadowOf(welcome).getNextStartedActivity());
		until(() -> shows(c.get(), "Renroro features"));
		Activity home = c.recreate().get();
		until(() -> shows(home, "Renroro features"));
		// Exactly one row at position 1 shows that the recreated home did not insert its banner
		// selection a second time.
		Cursor banner = home.getContentResolver().query(Catalog.Selection.CONTENT_URI, null, "position=?", new String[] {"1"}, null);
		assertEquals(1, banner.getCount());
		banner.close();

		// This header sits in the features layout, not the release layout used in the first test.
		home.findViewById(R.id.store_for_fragment_features_layout).findViewById(R.id.home_features_header).performClick();
		Host.pump();
		ViewPager pager = null;
		for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments())
			if (f instanceof RenroroStoreFragment) pager = f.getView().findViewById(R.id.pager);
		// If no RenroroStoreFragment is found, pager stays null and this line throws.
		assertEquals(4, pager.getCurrentItem());
	}
}
