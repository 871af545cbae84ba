/*
 * Checks that a book the engine cannot parse brings up an error dialog. A real EPUB is added to
 * the library, and then its file is overwritten with a few bytes. Launching the reader must show
 * the error_tag dialog with its message.
 */
package com.renroro.relay.lalibrairie.reader;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnreadableBookTest {
	@Test
	public void aBookTheEngineCannotReadShowsTheErrorDialog() throws Exception {
		long id = Reader.addBook("9782900000011", "damaged.epub");
		File f = new File(RenroroApplication.getPublicDir(), "damaged.epub");
		Files.write(f.toPath(), "PK damaged".getBytes());
		// The condition is always false, so waitFor simply runs its full half second.
		Host.waitFor(() -> false, 500);
		BookActivity a = (BookActivity) Host.launch(Reader.intent(id)).get();
		assertTrue(Host.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("error_tag") != null, 5000));
		DialogFragment error = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("error_tag");
		assertTrue(error.getDialog().isShowing());
		assertEquals("Document contains errors", ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
