/*
 * Checks that leaving the reader saves the reading place in the book's library row and that
 * reopening restores it. Two right-edge taps reach page 2, and leaving writes position_number,
 * page_count, the engine bookmark and is_finished. A second visit walks to the last page, so that
 * leaving marks the book finished.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;

import com.renroro.relay.lalibrairie.RenroroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
	@Test
	public void leavingSavesThePlaceAndReopeningReturnsThere() throws Exception {
		long id = Reader.addBook("9782900000011", "lighthouse.epub");
		File file = new File(RenroroApplication.getPublicDir(), "lighthouse.epub");
		ActivityController<Activity> c = Reader.open(id);
		// Pages are zero-based, so last is the final index; more than four pages keeps the two
		// taps clear of the end.
		int last = Reader.view().getLoadedDocumentInfo().getPageCount() - 1;
		assertTrue(last > 3);
		assertEquals(0, Reader.view().getCurrentPage());
		Reader.tap(0.9f);
		Reader.tap(0.9f);
		String bookmark = Reader.view().getBookmark();
		Reader.leave(c);
		assertEquals("2", Reader.row(file, "position_number"));
		// page_count is expected to hold the last index, one less than the engine's page count.
		assertEquals(String.valueOf(last), Reader.row(file, "page_count"));
		assertEquals(bookmark, Reader.row(file, "position"));
		assertEquals("0", Reader.row(file, "is_finished"));

		c = Reader.open(id);
		assertEquals(2, Reader.view().getCurrentPage());
		while (Reader.view().getCurrentPage() < last) Reader.tap(0.9f);
		Reader.leave(c);
		assertEquals("1", Reader.row(file, "is_finished"));
	}
}
