/*
 * Drives the store's category screens. The first test goes from the home list into a category,
 * waits for the grids on tabs 1 and 2, then opens a sub-category whose sort popup reorders its
 * three books. The second test opens a category screen directly. It checks that the update dialog
 * appears when the library folder reappears while sync is stopped, and goes away once sync
 * resumes. The helpers find list rows, tab grids and the dialog for these tests.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.CategoryActivity;
import com.renroro.relay.lalibrairie.fragment.CategoryListFragment;
import com.renroro.relay.lalibrairie.fragment.StoreCategoryTabFragment;
import com.renroro.relay.lalibrairie.service.RenroroService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;

public class CategoriesTest extends StoreBase {
	@Test
	public void treeThenCategoryTabsThenASortedSubCategory() {
		Activity home = home();
		// clickRow returns Host.current(home), which here is the activity opened by tapping the
		// "Literature" row.
		Activity lit = clickRow(home, (ListView) home.findViewById(android.R.id.list), "Literature");
		assertEquals(CategoryActivity.class, lit.getClass());
		// Tab numbers are the values of getFragmentNum; tab 0 holds the grid of a sub-category
		// screen, used below.
		GridView all = grid(lit, 1), best = grid(lit, 2);
		// count stays 0 until a grid has laid-out cells, so this waits for both grids to be loaded
		// and drawn, not only queried.
		until(() -> count(all) == 6 && count(best) == 6);
		assertEquals("Bright Hours", cellTitle(best, 0));
		assertEquals("The Lighthouse in the Fog", cellTitle(best, 2));

		// The sub-category rows sit in the category screen's own list, so the same helper opens
		// "Crime".
		Activity crime = clickRow(lit, (ListView) lit.findViewById(android.R.id.list), "Crime");
		GridView grid = grid(crime, 0);
		// Both labels and all three cells must be present before the sort popup is used.
		until(() -> count(grid) == 3 && shows(crime, "3 Books found") && shows(crime, "New releases"));
		// pickPopup first idles the main looper 300 ms, so the anchor tap is not dropped as too
		// close to its last change.
		pickPopup(crime, crime.findViewById(R.id.sort_order), "Z to A");
		// Z to A puts "The Lighthouse in the Fog" first and "Night on the Lagoon" last, because T
		// sorts after N.
		until(() -> count(grid) == 3 && cellTitle(grid, 0).equals("The Lighthouse in the Fog"));
		assertEquals("Night on the Lagoon", cellTitle(grid, 2));
		// By price the same two books swap ends, so "Night on the Lagoon" is cheapest.
		pickPopup(crime, crime.findViewById(R.id.sort_order), "Price low to high");
		until(() -> count(grid) == 3 && cellTitle(grid, 0).equals("Night on the Lagoon") && cellTitle(grid, 2).equals("The Lighthouse in the Fog"));
		assertEquals("Price low to high", text(crime, R.id.sort_order));
	}

	/** The library service updates each time the book folder comes back; the update holds while sync is stopped. */
	@Test
	public void eachLibraryUpdateShowsTheUpdateDialog() throws Exception {
		Host.start();
		Path sd = Environment.getExternalStorageDirectory().toPath();
		Files.delete(sd.resolve("LaLibrairie")); // the empty one the app made at start
		// The book goes into "away", so moving that folder onto "LaLibrairie" makes the library
		// folder reappear with content.
		bookOnDevice("away", "9782900000011", "lighthouse.epub");
		Activity crime = Host.launch(CategoryActivity.getIntent(RuntimeEnvironment.getApplication(), false, "POL", "Crime")).get();
		// On the first pass "away" is moved in. On the second, the folder is first moved back out
		// so that it can reappear.
		for (int i = 0; i < 2; i++) {
			RenroroService.stopSync();
			if (i > 0) Files.move(sd.resolve("LaLibrairie"), sd.resolve("away"));
			Files.move(sd.resolve("away"), sd.resolve("LaLibrairie"));
			// The dialog must be showing while sync is stopped; it must close only after
			// resumeSync.
			until(() -> updateDialog(crime) != null);
			RenroroService.resumeSync();
			until(() -> updateDialog(crime) == null);
		}
	}

	/**
	 * Gives null while no fragment with this tag is attached.
	 */
	static Fragment updateDialog(Activity a) {
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("UpdateDialog");
	}

	/**
	 * Waits until the name is shown, then clicks each laid-out row holding a TextView with exactly
	 * that text. Rows not laid out as children are never searched.
	 */
	static Activity clickRow(Activity a, ListView list, String name) {
		until(() -> shows(a, name));
		for (int i = 0; i < list.getChildCount(); i++)
			if (find(list.getChildAt(i), v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(name)) != null)
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		return Host.current(a);
	}

	/**
	 * Throws at once if no category tab with this number is attached yet; it does not wait for
	 * one.
	 */
	static GridView grid(Activity a, int tab) {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
			if (f instanceof StoreCategoryTabFragment && ((StoreCategoryTabFragment) f).getFragmentNum() == tab)
				return f.getView().findViewById(R.id.renroro_gridview);
		throw new AssertionError("no tab " + tab);
	}
}
