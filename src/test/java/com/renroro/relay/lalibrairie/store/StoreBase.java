package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.host.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps: from the launcher through Welcome's "try the app" to the store home. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreBase {
	static Activity home() {
		Activity welcome = welcome();
		welcome.findViewById(R.id.button_try_app).performClick();
		Activity home = Host.current(welcome);
		until(() -> Host.texts(home).contains("Summer crime"));
		return home;
	}

	static Activity welcome() {
		Host.start();
		Activity splash = Host.launch(null).get();
		assertTrue(Host.waitFor(splash::isFinishing, 5000));
		return Host.current(splash);
	}

	/** The card as the store's cells open it (ean_extra). */
	static Activity card(String ean) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BookCardActivity.class).putExtra("ean_extra", ean);
		Activity card = Host.launch(i).get();
		until(() -> ((TextView) card.findViewById(R.id.book_card_ean)).getText().toString().equals(ean));
		return card;
	}

	/** Puts the store's EPUB of ean into the library folder on external storage, as a copy from elsewhere. */
	static void bookOnDevice(String ean, String name) throws IOException {
		bookOnDevice("LaLibrairie", ean, name);
	}

	static void bookOnDevice(String folder, String ean, String name) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		try (InputStream in = new URL("http://127.0.0.1:18080/download/" + ean + ".epub").openStream()) {
			Files.copy(in, new File(dir, name).toPath());
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first view under root (or in any window of the app) that matches. */
	static View find(View root, Predicate<View> p) {
		if (p.test(root)) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), p);
				if (v != null) return v;
			}
		}
		return null;
	}

	/** Taps a popup menu's anchor as a user does (not within 200 ms of its last change), then the item that reads text. */
	static void pickPopup(Activity a, View anchor, String text) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		anchor.performClick();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		View item = find(windows.get(windows.size() - 1), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
		assertTrue(item.performClick());
		Host.pump();
	}

	/** The title of the grid's i-th book, from the rows its adapter shows. */
	static String cellTitle(GridView g, int i) {
		Cursor c = (Cursor) g.getAdapter().getItem(i);
		return c.getString(c.getColumnIndex("title"));
	}

	static int count(GridView g) {
		return g.getChildCount() == 0 ? 0 : g.getAdapter().getCount();
	}

	static void until(BooleanSupplier c) {
		assertTrue(Host.waitFor(c, 8000));
	}

	static Activity click(Activity a, View v) {
		assertTrue(v.performClick());
		return Host.current(a);
	}

	static boolean shows(Activity a, String text) {
		return Host.texts(a).contains(text);
	}
}
