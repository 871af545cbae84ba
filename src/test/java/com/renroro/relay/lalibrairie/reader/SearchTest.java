/*
 * Exercises in-book search from the reading menu's search field. The result list, counter text and
 * page labels are compared with the engine's own findText hits. The test then steps through hits
 * with next and previous and goes back to the reading menu with home. The private search helper
 * taps the page centre to show the bars, opens the search action, types the query and submits it
 * as the keyboard's search key would.
 */
package com.renroro.relay.lalibrairie.reader;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.rennobex.bookeenreaderlib.DocumentInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Test
	public void hitsListedOpenedSteppedAndClosed() throws Exception {
		BookActivity a = (BookActivity) Reader.open(Reader.addBook("9782900000011", "lighthouse.epub")).get();
		DocumentInfo.SearchResult[] hits = Reader.view().getLoadedDocumentInfo().findText("letter");
		assertTrue(hits.length > 2);
		ListView list = search(a, "letter");
		assertTrue(list.isShown());
		assertEquals(hits.length + " results found", ((TextView) a.findViewById(R.id.text_search_result_counter)).getText().toString());
		int row = 0;
		while (list.getChildAt(row).findViewById(R.id.text_search_result) == null) row++;
		View hit = list.getChildAt(row);
		assertTrue(((TextView) hit.findViewById(R.id.text_search_result)).getText().toString().contains("letter"));
		// Page labels are one-based while engine pages are zero-based: a hit on page 4 shows as
		// Page 5.
		assertEquals("Page " + (hits[0].getPage() + 1), ((TextView) hit.findViewById(R.id.page_number)).getText().toString());

		list.performItemClick(hit, row, row);
		Reader.pump();
		assertEquals(hits[0].getPage(), Reader.view().getCurrentPage());
		// The counter reads position/total, so opening the first hit gives 1/n, two nexts give 3/n
		// and one previous gives 2/n, each landing on that hit's page.
		assertEquals("1/" + hits.length, Reader.menu(a).findItem(R.id.action_counter).getTitle().toString());
		shadowOf(a).clickMenuItem(R.id.action_next);
		shadowOf(a).clickMenuItem(R.id.action_next);
		assertEquals("3/" + hits.length, Reader.menu(a).findItem(R.id.action_counter).getTitle().toString());
		assertEquals(hits[2].getPage(), Reader.view().getCurrentPage());
		shadowOf(a).clickMenuItem(R.id.action_previous);
		assertEquals("2/" + hits.length, Reader.menu(a).findItem(R.id.action_counter).getTitle().toString());
		assertEquals(hits[1].getPage(), Reader.view().getCurrentPage());

		// Home leaves search without finishing the activity and brings back the reading menu with
		// its display settings item.
		shadowOf(a).clickMenuItem(android.R.id.home);
		Reader.pump();
		assertFalse(a.isFinishing());
		assertTrue(BookActivity.getReadingSpaceMenuFragment().isAdded());
		assertFalse(BookActivity.getSearchResultMenuFragment().isAdded());
		assertTrue(Reader.menu(a).findItem(R.id.action_display_settings) != null);
	}

	@Test
	public void aHitAtTheStartOfAChapterKeepsItsFirstLetter() throws Exception {
		BookActivity a = (BookActivity) Reader.open(Reader.addBook("9782900000011", "lighthouse.epub")).get();
		ListView list = search(a, "Chapter");
		int row = 0;
		while (list.getChildAt(row).findViewById(R.id.text_search_result) == null) row++;
		// The excerpt must start with the whole word, capital C included, at a chapter opening.
		assertEquals("Chapter 1 This", ((TextView) list.getChildAt(row).findViewById(R.id.text_search_result)).getText().toString().trim());
	}

	/** Searches the book from the reading menu's search field; the list of hits. */
	private static ListView search(BookActivity a, String text) {
		Reader.tap(0.5f);
		shadowOf(a).clickMenuItem(R.id.action_search);
		EditText query = (EditText) Reader.menu(a).findItem(R.id.action_search).getActionView().findViewById(R.id.abs__search_src_text);
		query.setText(text);
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Reader.pump();
		return (ListView) a.findViewById(R.id.list_search_result);
	}
}
