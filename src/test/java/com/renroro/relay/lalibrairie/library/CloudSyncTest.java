/*
 * Checks what one sync brings to the library page. The book's author must show, its row must get a
 * cover bitmap, and a line must start with the latest-sync label plus a space. A dialog holding an
 * auto_container view must still be showing.
 */
package com.renroro.relay.lalibrairie.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends LibraryBase {
	@Test
	public void syncBringsTheShelfWithCovers() throws Exception {
		HomeActivity home = synced("sync@example.com");
		assertTrue(shows(home, "Mary Holt"));
		// Covers arrive after the rows, so hasCover is polled; it needs a BitmapDrawable that
		// actually holds a bitmap.
		assertTrue(Host.waitFor(() -> hasCover(inRow(home, "The Silent Orchard", R.id.coverImage)), 5000));
		assertTrue(seen(home).stream().anyMatch(t -> t.startsWith(home.getString(R.string.library_bottom_menu_latest_sync) + " ")));
		// Unlike CloudDownloadTest, this test leaves open the dialog shown during the sync and
		// checks it.
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());
		assertNotNull(first.findViewById(R.id.auto_container));
	}
}
