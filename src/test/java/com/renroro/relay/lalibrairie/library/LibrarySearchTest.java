/*
 * Checks the library search with two local books. A query typed into the action bar's SearchView
 * must fill Home's private searchedContainer with matching entries. Clicking an entry must open
 * the installed-book card for that book.
 */
package com.renroro.relay.lalibrairie.library;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest extends LibraryBase {
	@Test
	public void typingShowsLibraryBooksThatOpenTheirCard() throws Exception {
		epub(new File(dir(), "a.epub"), "Alpha Tale", "Zed Zane");
		epub(new File(dir(), "b.epub"), "Beta Story", "Amy Ames");
		HomeActivity home = library();
		assertTrue(shows(home, "Beta Story"));
		MenuItem search = ((Menu) ReflectionHelpers.getField(home, "mMenu")).findItem(R.id.action_search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("zane", false);
		LinearLayout results = ReflectionHelpers.getField(home, "searchedContainer");
		assertTrue(Host.waitFor(() -> results.getChildCount() > 0, 8000));
		// A further pump after the first child appears lets any later results land, so the count
		// of 1 is not read while the container is still filling.
		Host.pump();
		assertEquals(1, results.getChildCount());
		assertTrue(results.isShown());
		assertEquals("Alpha Tale", ((TextView) results.getChildAt(0).findViewById(R.id.title)).getText().toString());
		results.getChildAt(0).performClick();
		// Host.current follows the activity that the click started.
		Activity card = Host.current(home);
		assertEquals(BookCardAlreadyInstalledActivity.class, card.getClass());
		assertTrue(shows(card, "Alpha Tale"));
	}
}
