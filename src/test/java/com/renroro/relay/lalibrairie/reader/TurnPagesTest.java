/*
 * Covers page turning in the reader. Edge taps and swipes move one page either way. A centre tap
 * shows the bars, whose seek bar jumps to a page while a popup previews the chapter, and undo
 * returns to the page before the jump and hides the bars. The left-hand setting chosen in
 * SettingsActivity swaps which edge turns forward.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TurnPagesTest {
	@Test
	public void tapsSwipesSeekbarUndoAndBars() throws Exception {
		ActivityController<Activity> c = Reader.open(Reader.addBook("9782900000011", "lighthouse.epub"));
		BookActivity a = (BookActivity) c.get();
		// By default the right edge goes forward and the left edge back; a negative dx swipes
		// leftward, which also goes forward.
		Reader.tap(0.9f);
		assertEquals(1, Reader.view().getCurrentPage());
		Reader.tap(0.1f);
		assertEquals(0, Reader.view().getCurrentPage());
		Reader.swipe(-200);
		assertEquals(1, Reader.view().getCurrentPage());
		Reader.swipe(200);
		assertEquals(0, Reader.view().getCurrentPage());

		Reader.tap(0.5f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(a.getSupportActionBar().isShowing());
		SeekBar bar = (SeekBar) a.findViewById(R.id.bottom_menu_seekBar);
		assertTrue(bar.isShown());
		// A max of 5 gives one step per page of the six-page book.
		assertEquals(5, bar.getMax());
		long t = SystemClock.uptimeMillis();
		// x3 lies three fifths along the track between the paddings, step 3 of 5: page index 3,
		// shown as Page 4 of 6.
		float y = bar.getHeight() / 2f, x0 = bar.getPaddingLeft(), x3 = x0 + (bar.getWidth() - x0 - bar.getPaddingRight()) * 3 / 5f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x3, y, 0));
		assertTrue(a.findViewById(R.id.seeker_popup_layout).isShown());
		assertEquals("Chapter 2", ((TextView) a.findViewById(R.id.text_chapter)).getText().toString());
		assertEquals("Page 4 of 6", ((TextView) a.findViewById(R.id.text_page_counter)).getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x3, y, 0));
		assertEquals(3, Reader.view().getCurrentPage());
		assertFalse(a.findViewById(R.id.seeker_popup_layout).isShown());

		// Undo goes back to page 0, where the seek started, rather than one page back.
		a.findViewById(R.id.undo_button).performClick();
		assertEquals(0, Reader.view().getCurrentPage());
		assertFalse(a.getSupportActionBar().isShowing());
		assertFalse(bar.isShown());

		Reader.tap(0.5f);
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// The reader's controller is paused and resumed by hand around the settings screen, as the
		// platform would do when another activity comes to the front.
		c.pause();
		Activity settings = Host.current(a);
		assertEquals(SettingsActivity.class, settings.getClass());
		settings.findViewById(R.id.button_left_hand).performClick();
		settings.onBackPressed();
		c.resume();
		// With left hand chosen, the left edge goes forward and the right edge back.
		Reader.tap(0.1f);
		assertEquals(1, Reader.view().getCurrentPage());
		Reader.tap(0.9f);
		assertEquals(0, Reader.view().getCurrentPage());
	}
}
