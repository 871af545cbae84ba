/*
 * Walks the store pager's list tabs 3 to 6, waiting for each grid to fill. It checks that the
 * shared sort bar's popup reorders tabs 5 and 6, and that the label is left unchanged on tab 4.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.fragment.RenroroStoreFragment;
import com.renroro.relay.lalibrairie.fragment.StoreTabFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StoreTabsTest extends StoreBase {
	@Test
	public void listTabsFillAndASortChangeReloadsTheGrid() {
		Activity home = home();
		Fragment store = null;
		for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments())
			if (f instanceof RenroroStoreFragment) store = f;
		ViewPager pager = store.getView().findViewById(R.id.pager);
		// The sort bar is the pager's sibling at child 1, one view shared by every tab.
		TextView sort = ((ViewGroup) pager.getParent()).getChildAt(1).findViewById(R.id.sort_order);
		// Indexed by getFragmentNum; only tabs already created by this point get a grid, and the
		// others stay null.
		GridView[] grids = new GridView[7];
		for (Fragment f : store.getChildFragmentManager().getFragments())
			if (f instanceof StoreTabFragment) grids[((StoreTabFragment) f).getFragmentNum()] = f.getView().findViewById(R.id.renroro_gridview);

		pager.setCurrentItem(3);
		until(() -> count(grids[3]) == 3 && shows(home, "3 Books found"));
		pager.setCurrentItem(4);
		until(() -> count(grids[4]) == 12 && shows(home, "12 Books found"));
		// The first cell of tab 4 is "Les Étoiles filantes".
		assertEquals("Les Étoiles filantes", cellTitle(grids[4], 0));

		pager.setCurrentItem(5);
		until(() -> count(grids[5]) == 12);
		assertEquals("The House by the Canal", cellTitle(grids[5], 2));
		// "Last 30 days" moves "The Lighthouse in the Fog" into the third cell, where "The House
		// by the Canal" was before.
		pickPopup(home, sort, "Last 30 days");
		until(() -> count(grids[5]) == 12 && cellTitle(grids[5], 2).equals("The Lighthouse in the Fog"));
		assertEquals("Last 30 days", sort.getText().toString());

		pager.setCurrentItem(6);
		until(() -> count(grids[6]) == 3);
		// Z to A puts "The Winter Garden" first and "Bright Hours" last, since W sorts after B.
		pickPopup(home, sort, "Z to A");
		until(() -> count(grids[6]) == 3 && cellTitle(grids[6], 0).equals("The Winter Garden"));
		assertEquals("Bright Hours", cellTitle(grids[6], 2));

		// Tab 4 shows the bar with the last sort text but has no sorts: a tap opens nothing.
		pager.setCurrentItem(4);
		sort.performClick();
		assertEquals("Z to A", sort.getText().toString());
	}
}
