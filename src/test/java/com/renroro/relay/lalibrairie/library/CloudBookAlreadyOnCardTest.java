/*
 * Checks that tapping a synced cloud book's row opens the reader from a copy already in the
 * library folder, and that the folder is still indexed afterwards. The EPUB is written before
 * sign-in and sync. The test then finds the row that has the matching title and a drawable in its
 * cloud mark. It takes a listing of the folder, clicks the row and compares the listing once
 * BookActivity starts. A last EPUB written after the tap must still appear on screen.
 */
package com.renroro.relay.lalibrairie.library;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.host.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudBookAlreadyOnCardTest extends LibraryBase {
	@Test
	public void theLocalCopyOpensWithoutDownloadAndTheFolderStaysWatched() throws Exception {
		epub(new File(dir(), "Mary_Holt_The_Silent_Orchard.epub"), "The Silent Orchard", "Mary Holt");
		HomeActivity home = synced("copy@example.com");
		View[] cloud = new View[1];
		assertTrue(Host.waitFor(() -> (cloud[0] = cloudRow(home)) != null, 20000));
		// This snapshot is compared after the reader starts; an equal listing means no second copy
		// of the book was added to the folder.
		String[] files = dir().list();
		ListView list = (ListView) cloud[0].getParent();
		list.performItemClick(cloud[0], list.getPositionForView(cloud[0]), 0);
		assertTrue(Host.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 20000));
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
		assertArrayEquals(files, dir().list());
		epub(new File(dir(), "next.epub"), "Next Book", "Ann Author");
		assertTrue(shows(home, "Next Book"));
	}

	/** The on-screen row titled "The Silent Orchard" that carries the cloud mark, once the sync has listed it. */
	private static View cloudRow(HomeActivity home) {
		View v = inRow(home, "The Silent Orchard", R.id.title);
		if (v == null) return null;
		while (!(v instanceof ListView)) v = (View) v.getParent();
		ListView list = (ListView) v;
		// inRow only proves that some visible row has the title, so the list's children are
		// scanned again to pick the row whose cloud_label holds a drawable.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("The Silent Orchard")
					&& ((ImageView) row.findViewById(R.id.cloud_label)).getDrawable() != null) return row;
		}
		return null;
	}
}
