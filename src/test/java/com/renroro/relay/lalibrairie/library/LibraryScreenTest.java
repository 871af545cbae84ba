/*
 * Drives the library page with local EPUBs: tabs, sort order, the list and grid toggle, and the
 * row context menu. Three more tests cover edge cases. A shown tab must not move when a new book
 * reloads the tab beside it, and a delete confirmed after the activity is recreated must still
 * remove the file. A book card launched for an id the test never adds must stay open. Popup
 * entries are reached through menuItem by integer tag.
 */
package com.renroro.relay.lalibrairie.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest extends LibraryBase {
	@Test
	public void tabsViewsSortAndContextMenu() throws Exception {
		epub(new File(dir(), "a.epub"), "Alpha Tale", "Zed Zane");
		File beta = epub(new File(dir(), "b.epub"), "Beta Story", "Amy Ames");
		HomeActivity home = library();
		View root = home.getWindow().getDecorView();
		assertTrue(shows(home, "Alpha Tale") && shows(home, "Beta Story") && shows(home, "All"));
		List<String> s = seen(home);
		// Beta Story (by Amy Ames) is listed before Alpha Tale at first, so the default order is
		// not by title.
		assertTrue(s.indexOf("Beta Story") < s.indexOf("Alpha Tale"));

		View sort = onScreen(root, R.id.sort_order);
		sort.performClick();
		menuItem(0).performClick();
		assertTrue(Host.waitFor(() -> seen(home).indexOf("Alpha Tale") < seen(home).indexOf("Beta Story"), 5000));
		assertEquals("Title", ((android.widget.TextView) sort).getText().toString());

		// view_type switches to the grid, where the row titles vanish and renroro_gridview shows;
		// a second click brings the list back.
		onScreen(root, R.id.view_type).performClick();
		assertTrue(gone(home, "Alpha Tale"));
		assertTrue(Host.waitFor(() -> onScreen(home.getWindow().getDecorView(), R.id.renroro_gridview) != null, 5000));
		onScreen(root, R.id.view_type).performClick();
		assertTrue(shows(home, "Alpha Tale"));

		inRow(home, "Alpha Tale", R.id.context_menu).performClick();
		// After context entry 2 on Alpha Tale, tab index 3 shows Alpha Tale but not Beta Story,
		// while index 2 still shows Beta Story.
		menuItem(2).performClick();
		ViewPager tabs = (ViewPager) onScreen(root, R.id.pager);
		tabs.setCurrentItem(3);
		assertTrue(shows(home, "Alpha Tale") && gone(home, "Beta Story"));
		tabs.setCurrentItem(2);
		assertTrue(shows(home, "Beta Story"));

		inRow(home, "Beta Story", R.id.context_menu).performClick();
		menuItem(0).performClick();
		Host.pump();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(gone(home, "Beta Story"));
		assertFalse(beta.exists());

		inRow(home, "Alpha Tale", R.id.context_menu).performClick();
		menuItem(1).performClick();
		// Entry 1 opens the card for an installed book.
		assertEquals(BookCardAlreadyInstalledActivity.class, Host.current(home).getClass());
	}

	@Test
	public void latestReadingStaysShownWhileItsEmptyNeighbourReloads() throws Exception {
		// The store stub serves the EPUB that is copied into the folder, so the book's title comes
		// from that file.
		stubs.server.StoreServer.ensureStarted();
		try (InputStream in = new URL("http://127.0.0.1:18080/download/9782900000011.epub").openStream()) {
			Files.copy(in, new File(dir(), "lighthouse.epub").toPath());
		}
		HomeActivity home = library();
		assertTrue(shows(home, "The Lighthouse in the Fog"));
		ViewPager tabs = (ViewPager) onScreen(home.getWindow().getDecorView(), R.id.pager);
		View row = inRow(home, "The Lighthouse in the Fog", R.id.context_menu);
		View list = row;
		while (!(list instanceof ListView)) list = (View) list.getParent();
		int pos = ((ListView) list).getPositionForView(row);
		((ListView) list).performItemClick(row, pos, ((ListView) list).getItemIdAtPosition(pos));
		// the book opens, then the user leaves it
		ActivityController<Activity> reader = Host.launch(shadowOf(home).getNextStartedActivity());
		assertTrue(Host.waitFor(() -> BookActivity.getBookFragment() != null
				&& ReflectionHelpers.<Boolean>getField(BookActivity.getBookFragment(), "m_bInit"), 10000));
		reader.get().finish();
		reader.pause().stop().destroy();

		tabs.setCurrentItem(0, false);
		assertTrue(shows(home, "The Lighthouse in the Fog"));
		// a new book comes in while the first tab shows: the empty tab beside it reloads too
		File gamma = epub(new File(dir(), "c.epub"), "Gamma Notes", "Cy Penn");
		assertTrue(Host.waitFor(() -> {
			try (Cursor c = home.getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
					null, "path=?", new String[] {Uri.fromFile(gamma).toString()}, null)) {
				return c.getCount() > 0;
			}
		}, 10000));
		// This negated wait passes only if the pager stays on tab 0 for the whole 2000 limit after
		// the new book reaches the table.
		assertFalse(Host.waitFor(() -> tabs.getCurrentItem() != 0, 2000));
	}

	@Test
	public void theDeleteConfirmedAfterARotationDeletesTheChosenBook() throws Exception {
		File beta = epub(new File(dir(), "b.epub"), "Beta Story", "Amy Ames");
		HomeActivity home = library();
		assertTrue(shows(home, "Beta Story"));
		inRow(home, "Beta Story", R.id.context_menu).performClick();
		menuItem(0).performClick();
		Host.pump();
		// recreate() rebuilds Home, as a rotation would, while the confirmation is up; the dialog
		// shown afterwards must still delete the book chosen before.
		home.recreate();
		Host.pump();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> !beta.exists(), 8000));
	}

	@Test
	public void theCardOfABookNoLongerInTheLibraryOpens() {
		Host.start();
		// Asks for the card of book id 42, marked as a cloud book; the card must not finish on
		// launch.
		Intent card = BookCardAlreadyInstalledActivity.getSeeBookCardIntent(RuntimeEnvironment.getApplication(), null)
				.putExtra("is_book_id", true).putExtra("book_id", 42L).putExtra("is_book_cloud", true);
		Activity a = Host.launch(card).get();
		assertFalse(a.isFinishing());
	}

	/**
	 * Pumps so that the popup is shown, then returns the child of the latest PopupWindow whose tag
	 * equals the given integer.
	 */
	private static View menuItem(int tag) {
		Host.pump();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewWithTag(tag);
	}
}
