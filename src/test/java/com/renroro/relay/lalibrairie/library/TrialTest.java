/*
 * Checks the extract of a catalog book. From the book's card, the trial button must download one
 * file into the Trials subfolder and open the reader. A second press from a new card must give the
 * same book id and leave the Trials listing unchanged. Between the two presses, the second library
 * tab must show the trial's title and author.
 */
package com.renroro.relay.lalibrairie.library;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrialTest extends LibraryBase {
	@Test
	public void readAnExtractDownloadsTheTrialOnceAndOpensIt() throws Exception {
		signedIn("trial@example.com");
		HomeActivity home = library();
		long first = readExtract(home);
		String[] trials = new File(dir(), "Trials").list();
		assertEquals(1, trials.length);
		ViewPager tabs = (ViewPager) onScreen(home.getWindow().getDecorView(), R.id.pager);
		tabs.setCurrentItem(1);
		// The pager's scroll equals its width only once page 1 has settled, so the text checks
		// read that page and not a frame mid-swipe.
		assertTrue(Host.waitFor(() -> !seen(home).isEmpty() && tabs.getScrollX() == tabs.getWidth(), 5000));
		assertTrue(shows(home, "Atlas of the Winds") && shows(home, "Jules Garnier"));
		assertEquals(first, readExtract(home));
		assertArrayEquals(trials, new File(dir(), "Trials").list());
	}

	/** The book card of a catalog book, as the app opens it; "read an extract" → the id the reader opens. */
	private static long readExtract(Activity from) {
		// Each call builds a fresh card through setup() for the same EAN rather than reusing the
		// first one.
		Activity card = Robolectric.buildActivity(BookCardActivity.class,
				new Intent(from, BookCardActivity.class).putExtra("ean_extra", "9782900000042")).setup().get();
		View trial = card.findViewById(R.id.book_card_button_download_trial);
		assertTrue(Host.waitFor(trial::isShown, 15000));
		trial.performClick();
		assertTrue(Host.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null, 20000));
		Intent open = shadowOf(card).peekNextStartedActivity();
		assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(BookActivity.class, Host.current(card).getClass());
		// The id extra, read as 0 when missing, is what the two calls compare.
		return open.getLongExtra("id", 0);
	}
}
