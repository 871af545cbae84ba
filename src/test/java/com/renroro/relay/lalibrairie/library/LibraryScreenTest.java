package com.renroro.relay.lalibrairie.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.PopupWindow;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreenTest extends LibraryBase {
	@Test
	public void tabsViewsSortAndContextMenu() throws Exception {
		epub(new File(dir(), "a.epub"), "Alpha Tale", "Zed Zane");
		File beta = epub(new File(dir(), "b.epub"), "Beta Story", "Amy Ames");
		HomeActivity home = library();
		View root = home.getWindow().getDecorView();
		assertTrue(shows(home, "Alpha Tale") && shows(home, "Beta Story") && shows(home, "All"));
		List<String> s = seen(home);
		assertTrue(s.indexOf("Beta Story") < s.indexOf("Alpha Tale"));

		View sort = onScreen(root, R.id.sort_order);
		sort.performClick();
		menuItem(0).performClick();
		assertTrue(Host.waitFor(() -> seen(home).indexOf("Alpha Tale") < seen(home).indexOf("Beta Story"), 5000));
		assertEquals("Title", ((android.widget.TextView) sort).getText().toString());

		onScreen(root, R.id.view_type).performClick();
		assertTrue(gone(home, "Alpha Tale"));
		assertTrue(Host.waitFor(() -> onScreen(home.getWindow().getDecorView(), R.id.renroro_gridview) != null, 5000));
		onScreen(root, R.id.view_type).performClick();
		assertTrue(shows(home, "Alpha Tale"));

		inRow(home, "Alpha Tale", R.id.context_menu).performClick();
		menuItem(2).performClick();
		ViewPager tabs = (ViewPager) onScreen(root, R.id.pager);
		tabs.setCurrentItem(3);
		assertTrue(shows(home, "Alpha Tale") && gone(home, "Beta Story"));
		tabs.setCurrentItem(2);
		assertTrue(shows(home, "Beta Story"));

		inRow(home, "Beta Story", R.id.context_menu).performClick();
		menuItem(0).performClick();
		Host.pump();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(gone(home, "Beta Story"));
		assertFalse(beta.exists());

		inRow(home, "Alpha Tale", R.id.context_menu).performClick();
		menuItem(1).performClick();
		assertEquals(BookCardAlreadyInstalledActivity.class, Host.current(home).getClass());
	}

	private static View menuItem(int tag) {
		Host.pump();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewWithTag(tag);
	}
}
