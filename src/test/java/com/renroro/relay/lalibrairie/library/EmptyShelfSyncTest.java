/*
 * Runs a sync for a user who owns no books and waits for the sync_complet toast. It then writes an
 * EPUB and expects it to show, so an empty sync result must not stop folder indexing.
 */
package com.renroro.relay.lalibrairie.library;

import com.actionbarsherlock.view.Menu;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmptyShelfSyncTest extends LibraryBase {
	@Test
	public void aSyncWithNothingOnTheShelfLeavesTheLibraryWatchingItsFolder() throws Exception {
		signedIn("empty@example.com");
		HomeActivity home = library();
		// The sync action is fired straight through onOptionsItemSelected, with the item read from
		// Home's private mMenu field.
		home.onOptionsItemSelected(((Menu) ReflectionHelpers.getField(home, "mMenu")).findItem(R.id.action_sync));
		assertTrue(Host.waitFor(() -> home.getString(R.string.sync_complet).equals(ShadowToast.getTextOfLatestToast()), 8000));
		epub(new File(dir(), "after.epub"), "After Sync", "Ann Author");
		assertTrue(shows(home, "After Sync"));
	}
}
