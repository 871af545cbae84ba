/*
 * Opens the first selection group on the home screen and checks that its screen lists three
 * selections. It then opens the third selection and checks its book list.
 */
package com.renroro.relay.lalibrairie.store;

import android.app.Activity;
import android.widget.GridView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.SelectionBookActivity;
import com.renroro.relay.lalibrairie.activity.SelectionsActivity;
import com.renroro.relay.lalibrairie.utils.ExpandableHeightGridView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SelectionGroupsTest extends StoreBase {
	@Test
	public void aGroupListsItsSelectionsThenASelectionItsBooks() {
		Activity home = home();
		until(() -> shows(home, "Our selections"));
		// The groups grid is found by its class: the first ExpandableHeightGridView in the home
		// window.
		GridView groups = (GridView) find(home.getWindow().getDecorView(), v -> v instanceof ExpandableHeightGridView);
		Activity sels = click(home, groups.getChildAt(0));
		assertEquals(SelectionsActivity.class, sels.getClass());
		assertTrue(shows(sels, "Our selections") && shows(sels, "3 Selections found"));
		GridView grid = sels.findViewById(R.id.gridView);
		// getChildCount counts laid-out cells, so all three selections must fit on screen.
		assertEquals(3, grid.getChildCount());
		assertTrue(shows(sels, "Our favourites") && shows(sels, "Summer crime") && shows(sels, "5 Books"));

		// Child 2 is the third selection, whose list holds three books.
		Activity list = click(sels, grid.getChildAt(2));
		assertEquals(SelectionBookActivity.class, list.getClass());
		until(() -> shows(list, "Read for free") && shows(list, "3 Books found") && shows(list, "The Winter Garden"));
		assertTrue(shows(list, "Bright Hours") && shows(list, "The Silent Orchard"));
	}
}
