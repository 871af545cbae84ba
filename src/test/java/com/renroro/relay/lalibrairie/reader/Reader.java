package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renroro.relay.lalibrairie.BookFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.TextSelection;
import com.rennobex.bookeenreaderlib.ReaderView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the reader tests: a book from the store server in the library, opened as the library opens it. */
class Reader {
	/** Puts the server's EPUB of the ean into the public folder; its library row's id. */
	static long addBook(String ean, String name) throws Exception {
		File f = start(name);
		try (InputStream in = new URL("http://127.0.0.1:18080/download/" + ean + ".epub").openStream()) {
			Files.copy(in, f.toPath());
		}
		return add(f);
	}

	/** Starts the host with the storage mounted; the file of this name in the public folder. */
	static File start(String name) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.start();
		return new File(RenroroApplication.getPublicDir(), name);
	}

	/** Waits for RenroroService's library row of the file; its id. */
	static long add(File f) {
		assertTrue(Host.waitFor(() -> row(f, "_id") != null, 10000));
		return Long.parseLong(row(f, "_id"));
	}

	static String row(File f, String column) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
				new String[] {column}, "path=?", new String[] {Uri.fromFile(f).toString()}, null)) {
			return c.moveToFirst() ? String.valueOf(c.getString(0)) : null;
		}
	}

	/** BookActivity with the row's id, as the library starts it, once the book is loaded. */
	static ActivityController<Activity> open(long id) {
		ActivityController<Activity> c = Host.launch(intent(id));
		assertTrue(Host.waitFor(Reader::loaded, 10000));
		view().getBookmark(); // waits its turn on the GL thread, after the settings and place that viewCreated queued
		return c;
	}

	/** Whether the reader has loaded its book (its viewCreated has run). */
	static boolean loaded() {
		return BookActivity.getBookFragment() != null && ReflectionHelpers.<Boolean>getField(BookActivity.getBookFragment(), "m_bInit");
	}

	/** Back (first hiding the bars) leaves the book; the activity then pauses and ends. */
	static void leave(ActivityController<Activity> c) {
		for (int i = 0; i < 3 && !c.get().isFinishing(); i++) c.get().onBackPressed();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		Host.pump();
	}

	static Intent intent(long id) {
		return new Intent(RuntimeEnvironment.getApplication(), BookActivity.class).putExtra("id", id);
	}

	static ReaderView view() {
		return BookActivity.getBookFragment().getReaderView();
	}

	/** A tap at this fraction of the reader's width. */
	static void tap(float xPart) {
		View v = BookActivity.getBookFragment().getView();
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() * xPart, v.getHeight() / 2f, 0);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() * xPart, v.getHeight() / 2f, 50);
		Host.pump();
	}

	/** The menu the action bar shows. */
	static Menu menu(Activity a) {
		return ReflectionHelpers.getField(a.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("action_bar", "id", "android")), "mOptionsMenu");
	}

	/** Idles the main looper long enough for a layout pass. */
	static void pump() {
		Host.pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A fast horizontal swipe across the reader by dx pixels. */
	static void swipe(float dx) {
		View v = BookActivity.getBookFragment().getView();
		float x = v.getWidth() / 2f - dx / 2, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y, 10);
		touch(v, MotionEvent.ACTION_UP, x + dx, y, 20);
		Host.pump();
	}

	static void longPress(float x, float y) {
		View v = BookActivity.getBookFragment().getView();
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(v, MotionEvent.ACTION_UP, x, y, 1000);
		Host.pump();
	}

	/** Long-presses the text near the top left, then drags the right picker two lines down: a selection over three lines. */
	static void select() {
		longPress(20, 5);
		TextSelection.Picker right = ReflectionHelpers.getField(BookActivity.getBookFragment().getView().findViewById(R.id.text_selection_overlay), "rightPicker");
		View v = BookActivity.getBookFragment().getView();
		float x = right.getX() + right.getWidth() / 2f, y = right.getY() + right.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(v, MotionEvent.ACTION_MOVE, x + 60, y + 40, 50);
		touch(v, MotionEvent.ACTION_UP, x + 60, y + 40, 100);
		Host.waitFor(() -> false, 300);
	}

	/** Clicks the item with this text in the popup menu shown last. */
	static void popupItem(String text) {
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		pump();
	}

	/** The first view of this class under v, depth first. */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	private static long down;

	private static void touch(View v, int action, float x, float y, long after) {
		if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, y, 0));
	}

	static BookFragment book() {
		return BookActivity.getBookFragment();
	}
}
