/*
 * Checks the folder indexing done by the app's service. The first test places an EPUB, a minimal
 * PDF, a subfolder and a file under Trials in the library folder. It then moves, renames and
 * deletes files and a whole folder while Home is showing, and the rows must follow. The other two
 * tests build RenroroService alone: with its folder deleted it reports ST_NOFOLDER, and once
 * destroyed it adds no row for a new file.
 */
package com.renroro.relay.lalibrairie.library;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.service.RenroroServiceState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import stubs.host.Host;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest extends LibraryBase {
	@Test
	public void booksInTheFolderShowAndFollowTheirFiles() throws Exception {
		epub(new File(dir(), "first.epub"), "First Book", "Ann Author");
		try (FileOutputStream o = new FileOutputStream(new File(dir(), "notes.pdf"))) {
			// A bare PDF whose info dictionary holds the title and author, enough for Field Notes
			// to show as a book.
			o.write("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n2 0 obj << /Title (Field Notes) /Author (Cy Penn) >> endobj\n%%EOF".getBytes(ISO_8859_1));
		}
		new File(dir(), "shelf").mkdirs();
		// This file sits in the Trials subfolder; by the end it must no longer exist and its title
		// must never be listed.
		File stray = epub(new File(dir(), "Trials/stray.epub"), "Stray Trial", "Nobody");
		HomeActivity home = library();
		assertTrue(shows(home, "First Book") && shows(home, "Ann Author") && shows(home, "Field Notes"));
		assertTrue(Host.waitFor(() -> hasCover(inRow(home, "First Book", R.id.coverImage)), 5000));

		File later = epub(new File(dir(), "shelf/later.epub"), "Later Book", "Bob Writer");
		assertTrue(shows(home, "Later Book"));
		// Moving the file out of the folder and back checks that rows are removed and added again
		// by path, not only for new files.
		File out = new File(dir().getParentFile(), "later.epub");
		assertTrue(later.renameTo(out));
		assertTrue(gone(home, "Later Book"));
		assertTrue(out.renameTo(new File(dir(), "later.epub")));
		assertTrue(shows(home, "Later Book"));
		assertTrue(new File(dir(), "first.epub").delete());
		assertTrue(gone(home, "First Book"));
		File box = new File(dir().getParentFile(), "box");
		epub(new File(box, "boxed.epub"), "Boxed Book", "Abe Box");
		// A folder filled outside and renamed in as a whole must still be scanned for the books
		// inside it.
		assertTrue(box.renameTo(new File(dir(), "box")));
		assertTrue(shows(home, "Boxed Book"));
		assertFalse(stray.exists() || seen(home).contains("Stray Trial"));
	}

	@Test
	public void withoutItsFolderTheServiceReportsNoFolder() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// delete() succeeds only on an empty folder, so this depends on nothing in this test
		// having written into it.
		assertTrue(dir().delete());
		RenroroService service = Robolectric.buildService(RenroroService.class).create().get();
		assertEquals(RenroroServiceState.ST_NOFOLDER, service.getState());
	}

	@Test
	public void aDestroyedServiceNoLongerIndexesTheFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(RenroroService.class).create().destroy();
		File late = epub(new File(dir(), "late.epub"), "Late Book", "Ann Author");
		Thread.sleep(3000); // the folder observers' threads run on their own; no other service is started
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
				null, "path=?", new String[] {Uri.fromFile(late).toString()}, null)) {
			// The path column stores the file URI as a string, which is why the query matches on
			// Uri.fromFile.
			assertEquals(0, c.getCount());
		}
	}
}
