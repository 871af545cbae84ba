/*
 * Checks that a book known only from the sync is downloaded and opened when its row is tapped. The
 * reader must start, and the books table row for the intent's id extra must then point to a real
 * local file. That row must also carry the EAN that synced() grants for free.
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
public class CloudDownloadTest extends LibraryBase {
	@Test
	public void tappingACloudBookDownloadsAndOpensIt() throws Exception {
		HomeActivity home = synced("download@example.com");
		// Closes the dialog that the first sync leaves showing (CloudSyncTest checks it) before
		// the list is clicked.
		ShadowDialog.getLatestDialog().dismiss();
		View row = inRow(home, "The Silent Orchard", R.id.context_menu);
		View list = row;
		while (!(list instanceof ListView)) list = (View) list.getParent();
		int pos = ((ListView) list).getPositionForView(row);
		((ListView) list).performItemClick(row, pos, ((ListView) list).getItemIdAtPosition(pos));
		assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
		Intent open = shadowOf(home).peekNextStartedActivity();
		assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
		try (Cursor c = home.getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "_id=?",
				new String[] {String.valueOf(open.getLongExtra("id", 0))}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("9782900000066", c.getString(c.getColumnIndex("ean")));
			// An is_on_cloud value of 0 together with an existing file at path shows the record
			// was switched from cloud to local.
			assertEquals(0, c.getInt(c.getColumnIndex("is_on_cloud")));
			assertTrue(new File(android.net.Uri.parse(c.getString(c.getColumnIndex("path"))).getPath()).isFile());
		}
		assertEquals(BookActivity.class, Host.current(home).getClass());
	}
}
