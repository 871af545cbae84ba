/*
 * Lists the selections passed in the intent in an expanding grid and adds a search action to the
 * bar. Typing shows live results in a LinearLayout overlay filled by SearchTask, submitting
 * replaces the frame's content with a SearchFragment, and collapsing the action removes both. The
 * search callbacks share isSearchShown, searchFragment, searchedContainer and previousText.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.SelectionAdapter;
import com.renroro.relay.lalibrairie.catalog.GroupItem;
import com.renroro.relay.lalibrairie.fragment.SearchFragment;
import com.renroro.relay.lalibrairie.utils.ExpandableHeightGridView;
import com.renroro.relay.lalibrairie.utils.SearchTask;

public class SelectionsActivity extends BaseActivity {
	private static final int FRAGMENT_FRAME_LAYOUT = R.id.selections_layout;
	public static final String ITEM_NAME = "NAME";
	public static final String ITEM_IMAGES = "IMAGES";
	public static final String ITEM_COUNTS = "COUNTS";
	public static final String ITEM_TITLES = "TITLES";
	public static final String ITEM_TYPES = "TYPES";

	/**
	 * Its length sets how many grid items are built and the count shown in the "found" text.
	 */
	private int[] ids;
	private String name;
	private SearchView searchView;
	private boolean isSearchShown = false;
	private Fragment searchFragment;
	private LinearLayout searchedContainer;
	private String previousText = "";
	private Menu mMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selections);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ids = getIntent().getExtras().getIntArray(ITEM_TYPES);
		name = getIntent().getExtras().getString(ITEM_NAME);

		// Showing the bottom menu
		findViewById(R.id.bottom_menu_container)
				.setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.title_text)).setText(RenroroApplication
				.fromHtmlNoException(name));

		((TextView) findViewById(R.id.found)).setText(ids.length + " "
				+ getResources().getString(R.string.selections_found));

		ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.gridView);

		GroupItem[] items = new GroupItem[ids.length];

		// Element i of the titles, images and counts arrays describes the same selection as
		// ids[i], so each array must be at least as long as ids.
		for (int i = 0; i < ids.length; i++) {
			items[i] = new GroupItem(getIntent().getExtras().getStringArray(
					ITEM_TITLES)[i], getIntent().getExtras().getStringArray(
					ITEM_IMAGES)[i], getIntent().getExtras().getIntArray(
					ITEM_COUNTS)[i]);

		}

		gridView.setAdapter(new SelectionAdapter(this, ids, items));
		gridView.setExpanded(true);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		getSupportMenuInflater().inflate(R.menu.base_home, menu);
		
		// The menu is kept so onResume can pass it to initMenu again.
		mMenu = menu;
		
		initMenu(mMenu);

		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

		menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {

				// Reset so that the next empty text change after reopening is not read as the user
				// clearing the field.
				previousText = "";

				// The fragment is removed only when a submit has added it.
				if (isSearchShown) {
					getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
					isSearchShown = false;
				}

				// The live-results overlay is removed in case the user collapsed the action while
				// results were shown.
				if (searchedContainer != null)
					((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).removeView(searchedContainer);

				return true;
			}
		});
		// Attach an event handler to listen for changes to search text
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			/**
			 * Fire search search on click.
			 */
			@Override
			public boolean onQueryTextSubmit(String query) {

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				// The keywords go through a static field, which must be set before the fragment is
				// created and attached.
				SearchFragment.searchKeyWords = query;
				searchFragment = fm.findFragmentById(FRAGMENT_FRAME_LAYOUT);
				searchFragment = new SearchFragment();
				ft.replace(FRAGMENT_FRAME_LAYOUT, searchFragment);
				ft.commit();
				isSearchShown = true;

				// Returning false lets the SearchView carry out its default submit action as well.
				return false;
			}

			/**
			 * Update the searchview on query change.
			 */
			@Override
			public boolean onQueryTextChange(String s) {
				// Each non-empty change throws away the previous overlay and starts a new
				// SearchTask with a fresh container, so results for older text go with the removed
				// view.
				if (s.length() >= 1) {
					((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).removeView(searchedContainer);
					searchedContainer = new LinearLayout(getApplicationContext());
					SearchTask.setupContainer(SelectionsActivity.this, searchedContainer, searchView);
					((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).addView(searchedContainer);

					SearchTask task = new SearchTask(SelectionsActivity.this, searchedContainer, s);

					task.execute();
				} else {
					if (searchedContainer != null) {
						((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).removeView(searchedContainer);
					}
				}

				// Only a change from non-empty to empty collapses the action. For example,
				// deleting the last letter of "a" collapses it, while an empty text on first open
				// does not. The collapse is posted so it runs after this callback returns.
				if (s.length() == 0 && previousText.length() > 0) {
					searchView.post(new Runnable() {
						@Override
						public void run() {
							menu.findItem(R.id.action_search).collapseActionView();
							previousText = "";
						}
					});
				}

				// The current text is recorded so the next change can tell that the field went
				// from non-empty to empty.
				previousText = s;

				return false;
			}
		});

		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// mMenu is null until onCreateOptionsMenu has run, so the first resume passes null.
		initMenu(mMenu);
	}

}
