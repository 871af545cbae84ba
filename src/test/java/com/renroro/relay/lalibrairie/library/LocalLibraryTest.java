package com.renroro.relay.lalibrairie.library;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import stubs.host.Host;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest extends LibraryBase {
	@Test
	public void booksInTheFolderShowAndFollowTheirFiles() throws Exception {
		epub(new File(dir(), "first.epub"), "First Book", "Ann Author");
		try (FileOutputStream o = new FileOutputStream(new File(dir(), "notes.pdf"))) {
			o.write("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n2 0 obj << /Title (Field Notes) /Author (Cy Penn) >> endobj\n%%EOF".getBytes(ISO_8859_1));
		}
		new File(dir(), "shelf").mkdirs();
		File stray = epub(new File(dir(), "Trials/stray.epub"), "Stray Trial", "Nobody");
		HomeActivity home = library();
		assertTrue(shows(home, "First Book") && shows(home, "Ann Author") && shows(home, "Field Notes"));
		assertTrue(Host.waitFor(() -> hasCover(inRow(home, "First Book", R.id.coverImage)), 5000));

		File later = epub(new File(dir(), "shelf/later.epub"), "Later Book", "Bob Writer");
		assertTrue(shows(home, "Later Book"));
		File out = new File(dir().getParentFile(), "later.epub");
		assertTrue(later.renameTo(out));
		assertTrue(gone(home, "Later Book"));
		assertTrue(out.renameTo(new File(dir(), "later.epub")));
		assertTrue(shows(home, "Later Book"));
		assertTrue(new File(dir(), "first.epub").delete());
		assertTrue(gone(home, "First Book"));
		File box = new File(dir().getParentFile(), "box");
		epub(new File(box, "boxed.epub"), "Boxed Book", "Abe Box");
		assertTrue(box.renameTo(new File(dir(), "box")));
		assertTrue(shows(home, "Boxed Book"));
		assertFalse(stray.exists() || seen(home).contains("Stray Trial"));
	}
}
