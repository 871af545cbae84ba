/*
 * Robolectric test that the reader's contents list shows three chapters. Choosing one jumps to it,
 * hides the list and the action bar, and shows an undo button; the list can then be opened again.
 */
package com.renroro.relay.lalibrairie.reader;

import android.widget.ListView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {
	@Test
	public void contentsListOpensTheChosenChapter() throws Exception {
		BookActivity a = (BookActivity) Reader.open(Reader.addBook("9782900000011", "lighthouse.epub")).get();
		// A tap at mid-width brings up the menu whose navigate item is checked below.
		Reader.tap(0.5f);
		assertTrue(Reader.menu(a).findItem(R.id.action_navigate).isEnabled());
		shadowOf(a).clickMenuItem(R.id.action_navigate);
		Reader.pump();
		ListView list = (ListView) a.findViewById(R.id.list_tab_content);
		assertTrue(list.isShown());
		assertEquals(3, list.getCount());
		assertEquals("Chapter 3", ((TextView) list.getChildAt(2).findViewById(R.id.text_chapter)).getText().toString());
		// Chapter 3 sits at list position 2, and the reader must land on page 4.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(4, Reader.view().getCurrentPage());
		assertFalse(list.isShown());
		assertFalse(a.getSupportActionBar().isShowing());
		assertTrue(a.findViewById(R.id.undo_button).isShown());

		Reader.tap(0.5f);
		shadowOf(a).clickMenuItem(R.id.action_navigate);
		Reader.pump();
		assertTrue(list.isShown());
	}
}
