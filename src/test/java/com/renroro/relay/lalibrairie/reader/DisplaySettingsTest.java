/*
 * Robolectric tests of the reader's display settings, which use the page count to measure the
 * layout. The first test enlarges the font and picks Roboto, justified text, double spacing, large
 * margins and night style. It checks that the page count grows and that UserSettings stores each
 * choice. After the book is reopened, the same count and selected buttons must return, and turning
 * on publisher style disables the margin button. The second test checks that a taller window
 * yields fewer pages.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.entities.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsTest {
	@Test
	public void epubSettingsAreAppliedAndKept() throws Exception {
		long id = Reader.addBook("9782900000011", "lighthouse.epub");
		ActivityController<Activity> c = Reader.open(id);
		BookActivity a = settings(c);
		// Baseline page count, taken before any setting changes.
		int pages = pages();
		assertTrue(a.findViewById(R.id.settings_epub).isShown());
		a.findViewById(R.id.button_plus_font).performClick();
		int bigger = pages();
		assertTrue(bigger > pages);
		a.findViewById(R.id.font_name).performClick();
		ViewGroup fonts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.LinearLayout1);
		assertFalse(fonts.getChildAt(1) instanceof TextView); // the line between the first two fonts
		Reader.popupItem("Roboto");
		assertEquals("Roboto", ((TextView) a.findViewById(R.id.font_name)).getText().toString());
		a.findViewById(R.id.button_aligment1).performClick();
		a.findViewById(R.id.button_spasing3).performClick();
		a.findViewById(R.id.button_margins3).performClick();
		a.findViewById(R.id.button_page_style1).performClick();
		// Double spacing and large margins must push the page count above the count after the
		// bigger font.
		int wide = pages();
		assertTrue(wide > bigger);
		UserSettings s = UserSettings.getInstance(a);
		// The font size after one tap on the plus button.
		assertEquals(14, s.getFontSize());
		assertEquals("Roboto", s.getFontName());
		assertEquals(UserSettings.Alignment.JUSTIFY, s.getAlignment());
		assertEquals(UserSettings.Interlining.DOUBLE, s.getInterlining());
		assertEquals(UserSettings.Margin.LARGE, s.getMargin());
		assertEquals(UserSettings.PageStyle.NIGHT, s.getPageStyle());

		Reader.leave(c);
		c = Reader.open(id);
		// Checked before the settings panel opens, so the kept settings must already apply when
		// the book loads.
		assertEquals(wide, pages());
		a = settings(c);
		assertEquals("Roboto", ((TextView) a.findViewById(R.id.font_name)).getText().toString());
		for (int b : new int[] {R.id.button_aligment1, R.id.button_spasing3, R.id.button_margins3, R.id.button_page_style1})
			assertTrue(a.findViewById(b).isSelected() && a.findViewById(b).isEnabled());
		a.findViewById(R.id.checkbox_use_publisher_style).performClick();
		assertTrue(s.isPublisherFormatting());
		// With publisher formatting on, the margin button must be disabled.
		assertFalse(a.findViewById(R.id.button_margins3).isEnabled());
	}

	@Test
	public void aTallerWindowLaysThePagesOutAgain() throws Exception {
		ActivityController<Activity> c = Reader.open(Reader.addBook("9782900000011", "lighthouse.epub"));
		int pages = pages();
		// Adds a 960dp height qualifier; after the configuration change the same book must need
		// fewer pages.
		RuntimeEnvironment.setQualifiers("+h960dp");
		c.configurationChange();
		Reader.pump();
		assertTrue(pages() < pages);
	}

	/**
	 * Opens the settings panel from the menu that a mid-screen tap brings up, and returns the
	 * activity showing it.
	 */
	static BookActivity settings(ActivityController<Activity> c) {
		Reader.tap(0.5f);
		shadowOf(c.get()).clickMenuItem(R.id.action_display_settings);
		Reader.pump();
		assertTrue(c.get().findViewById(R.id.layout_display_settings).isShown());
		return (BookActivity) c.get();
	}

	/** The page count once the reader's GL thread has run what the settings queued (getBookmark waits its turn there). */
	private static int pages() {
		// The returned bookmark is not used; only the wait matters.
		Reader.view().getBookmark();
		return Reader.view().getLoadedDocumentInfo().getPageCount();
	}
}
