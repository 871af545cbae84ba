package com.renroro.relay.lalibrairie.library;



import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;


import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.accounts.Accounts;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;



import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.host.Host;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

/** Shared setup of the library tests: book files, a store user, and the app started from the launcher. */
abstract class LibraryBase {

	static File dir() {
		return new File(Environment.getExternalStorageDirectory(), RenroroApplication.getProperty("public_sd_dir"));
	}

	/** Writes a one-chapter EPUB with that title and author (written aside, then moved in). */
	static File epub(File file, String title, String author) throws IOException {
		File tmp = new File(Environment.getExternalStorageDirectory(), file.getName() + ".tmp");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(tmp))) {
			put(z, "mimetype", "application/epub+zip");
			put(z, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>");
			put(z, "content.opf", "<package><metadata><dc:title>" + title + "</dc:title><dc:creator>" + author
					+ "</dc:creator></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>");
			put(z, "c1.xhtml", "<html><body><p>" + title + " begins here.</p></body></html>");
		}
		file.getParentFile().mkdirs();
		assertTrue(tmp.renameTo(file));
		return file;
	}

	private static void put(ZipOutputStream z, String name, String text) throws IOException {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes(UTF_8));
		z.closeEntry();
	}

	/** Launcher → splash → (Welcome → "try the app" without an account) → Home, then its library page from the action bar's list. */
	static HomeActivity library() {
		Host.start();
		Activity splash = Host.launch(null).get();
		assertTrue(Host.waitFor(splash::isFinishing, 8000));
		Activity next = Host.current(splash);
		if (!(next instanceof HomeActivity)) {
			next.findViewById(R.id.button_try_app).performClick();
			next = Host.current(next);
		}
		HomeActivity home = (HomeActivity) next;
		home.getSupportActionBar().setSelectedNavigationItem(0);
		Host.pump();
		return home;
	}

	/** Texts of the text views on screen (inside their window and not scrolled or paged away). */
	static List<String> seen(Activity a) {
		List<String> out = new ArrayList<>();
		View root = a.getWindow().getDecorView();
		// a frame drawn, as Android draws each one: scrolls and page changes move on
		root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	static boolean hasCover(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	static boolean shows(Activity a, String text) {
		return Host.waitFor(() -> seen(a).contains(text), 8000);
	}

	static boolean gone(Activity a, String text) {
		return Host.waitFor(() -> !seen(a).contains(text), 8000);
	}

	/** The on-screen view with this id inside the row that shows the text. */
	static View inRow(Activity a, String text, int id) {
		View row = rowOf(a.getWindow().getDecorView(), text);
		while (row != null && row.findViewById(id) == null) row = (View) row.getParent();
		return row == null ? null : row.findViewById(id);
	}

	/** The on-screen view with this id. */
	static View onScreen(View v, int id) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return null;
		if (v.getId() == id) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = onScreen(((ViewGroup) v).getChildAt(i), id);
				if (r != null) return r;
			}
		}
		return null;
	}

	private static View rowOf(View v, String text) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = rowOf(((ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** A store user made through the server's API, with the free books given acquired; the account stored as the app stores it at login. */
	static void signedIn(String email, String... freeEans) {
		stubs.server.StoreServer.ensureStarted();
		Accounts.post("/api/user/create", "api-key=stub-api-key&email=" + email + "&password=" + Accounts.PASSWORD + "&firstname=Ann&lastname=Reader");
		String q = "?api-key=stub-api-key&store-id=3&oauth-token=" + Accounts.storeAccount(email);
		for (String ean : freeEans) {
			Accounts.post("/api/payment/updateBasket" + q, "ean=" + ean);
			Accounts.post("/api/payment/basket/valid" + q, "totalPrice=0");
		}
	}

	/** Logged in, Home's sync action on the library page brings the shelf's books in as cloud rows. */
	static HomeActivity synced(String email) throws Exception {
		signedIn(email, "9782900000066");
		HomeActivity home = library();
		MenuItem sync = ((Menu) ReflectionHelpers.getField(home, "mMenu")).findItem(R.id.action_sync);
		assertTrue(sync.isVisible());
		home.onOptionsItemSelected(sync);
		// the sync has ended (its toast shows after the rows, covers, date and first-sync dialog)
		assertTrue(Host.waitFor(() -> home.getString(R.string.sync_complet).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(shows(home, "The Silent Orchard"));
		return home;
	}
}
