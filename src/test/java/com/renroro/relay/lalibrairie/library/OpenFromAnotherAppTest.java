/*
 * Simulates another app handing over an EPUB. A VIEW intent for a file outside the library folder
 * is resolved to the app's handler and launched. It must end in BookActivity, with a copy placed
 * in the library folder and the source left in place. Pressing back, up to three times until the
 * reader finishes, must lead to Home listing the shared book and its author.
 */
package com.renroro.relay.lalibrairie.library;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenFromAnotherAppTest extends LibraryBase {
	@Test
	public void aSharedFileIsCopiedIntoTheLibraryOpenedAndBackShowsTheLibrary() throws Exception {
		File shared = epub(new File(Environment.getExternalStorageDirectory(), "Download/shared.epub"), "Shared Tale", "Sam Sender");
		Host.start();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "application/epub+zip");
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// The intent is made explicit with the resolved component so that Host.launch starts that
		// activity directly.
		view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
		Activity book = Host.launch(view).get();
		assertEquals(BookActivity.class, book.getClass());
		assertTrue(new File(dir(), "shared.epub").isFile());
		assertTrue(shared.isFile());
		for (int i = 0; i < 3 && !book.isFinishing(); i++) {
			book.onBackPressed();
			Host.pump();
		}
		Activity home = Host.current(book);
		assertEquals(HomeActivity.class, home.getClass());
		assertTrue(shows(home, "Shared Tale") && shows(home, "Sam Sender"));
	}
}
