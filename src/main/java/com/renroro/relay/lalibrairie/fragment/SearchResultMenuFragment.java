/*
 * Runs the in-book search mode of the action bar for a reader view. Before the menu is created,
 * the caller supplies the term, the result array and optionally a current result through the
 * setters. onCreateOptionsMenu then highlights the term, jumps to the current result, computes its
 * 1-based position and fills the counter and search field. A new query of at least three
 * characters reruns findText, and previous/next step through results via
 * goToBookmarkAndUpdateCounter, which keeps the counter and the button states in step. Leaving
 * through home or by collapsing the search view removes highlights, swaps this fragment for the
 * reading-space menu fragment and clears isActive.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.rennobex.bookeenreaderlib.ReaderView;

public class SearchResultMenuFragment extends SherlockFragment {

	private String searchText;
	/**
	 * Must be non-null when the menu is created, since it is iterated and its length is read
	 * there.
	 */
	private DocumentInfo.SearchResult[] searchResults;
	private DocumentInfo.SearchResult currentResult;
	private ActionBar actionBar;
	private MenuItem counterMenuItem;
	private EditText searchEditText;
	private ReaderView readerView;
	private MenuItem previousButton;
	private MenuItem nextButton;
	/**
	 * 1-based index into searchResults; 0 means there is no result, otherwise it ranges from 1 to
	 * resultsCount.
	 */
	private int currentResultPosition = 0;
	private int resultsCount = 0;
	private boolean isSearch = false;
	/**
	 * Volatile so that the write made in the highlight callback is seen by the waiting loop in
	 * onCreateOptionsMenu.
	 */
	private volatile boolean goNext;
	/**
	 * True from the end of onCreateOptionsMenu until the search mode is closed.
	 */
	private boolean isActive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init actionbar
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(R.drawable.ic_action_done);

		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__cab_background_top_holo_light));
		// Without this, onCreateOptionsMenu is never called and the search mode never starts.
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_menu, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setQueryHint(getString(R.string.search_in_book));

		readerView = BookActivity.getBookFragment().getReaderView();
		// Cleared here: only a jump to a current result below blocks new queries until it ends.
		isSearch = false;
		readerView.removeAllHighlightedTerms();
		goNext = false;
		readerView.highlightTerm(searchText, new ReaderView.onHighlightTermEnd() {
		

			@Override
			public void onEnd() {
				goNext = true;

			}
		});
		// wait until the terms are highlighted
		while(!goNext){

		}

		actionBar.show();


		// find position of current result field
		currentResultPosition = 0;
		if (currentResult != null) {
			isSearch = true;
			readerView.goToBookmark(currentResult.getBookmark(), new ReaderView.onHighlightTermEnd() {
			

				@Override
				public void onEnd() {
					isSearch = false;

				}
			});
		}
		// Counts up to and including the match, e.g. results [A, B, C] with current B give
		// position 2; if the current result is null or absent, the position ends at the array
		// length, and with no results it stays 0.
		for (DocumentInfo.SearchResult result : searchResults) {

			currentResultPosition++;
			if (result.equals(currentResult)) {
				break;
			}

		}

		resultsCount = searchResults.length;
		// init search counter
		counterMenuItem = menu.findItem(R.id.action_counter);
		counterMenuItem.setTitle(currentResultPosition + getString(R.string.counter_devider) + resultsCount);


		MenuItem searchMenuItem = menu.findItem(R.id.action_search);

		// init search field and search text in them
		searchEditText = (EditText) menu.findItem(R.id.action_search).getActionView().findViewById(R.id.abs__search_src_text);
		searchMenuItem.expandActionView();
		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				readerView.removeAllHighlightedTerms();
				readerView.repaintView();
				// reupdate fragment and set to menuFragment ReadingSpace
				getActivity().getSupportFragmentManager().beginTransaction().remove(BookActivity.getSearchResultMenuFragment()).commit();
				getActivity().getSupportFragmentManager().beginTransaction()
				.add(BookActivity.getReadingSpaceMenuFragment(), "menuFragment").commit();

				isActive = false;
				return true;
			}
		});
		searchEditText.setText(searchText);

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Ignored while a highlight or jump is still running, and for queries shorter than
				// three characters.
				if (!isSearch && searchEditText.getText().length()>=3) {
					isSearch = true;

					// close keyboard

					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}

					// find in document
					String searchText = searchEditText.getText().toString();
					searchResults = readerView.getLoadedDocumentInfo().findText(searchText);

					// remove previous searches
					readerView.removeAllHighlightedTerms();
					// highlight result terms
					readerView.highlightTerm(searchText, new ReaderView.onHighlightTermEnd() {

						@Override
						public void onEnd() {
							isSearch = false;

						}
					});
					// update result position and count
					resultsCount = searchResults.length;
					if (resultsCount > 0) {
						// A new query always restarts at the first result.
						currentResultPosition = 1;
						goToBookmarkAndUpdateCounter();
					} else {
						currentResultPosition = 0;
						counterMenuItem.setTitle(currentResultPosition + getString(R.string.counter_devider) + resultsCount);
						// The buttons are looked up at the end of onCreateOptionsMenu, before any
						// editor action can fire.
						previousButton.setEnabled(false);
						nextButton.setEnabled(false);
					}

				}
				return true;
			}

		});
		BookActivity.getBookFragment().clearSelection();

		previousButton = menu.findItem(R.id.action_previous);
		nextButton = menu.findItem(R.id.action_next);

		isActive = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			readerView.removeAllHighlightedTerms();

			// reupdate fragment and set to menuFragment ReadingSpace
			getActivity().getSupportFragmentManager().beginTransaction().remove(BookActivity.getSearchResultMenuFragment()).commit();
			getActivity().getSupportFragmentManager().beginTransaction()
			.add(BookActivity.getReadingSpaceMenuFragment(), "menuFragment").commit();

			isActive = false;
			break;
		case R.id.action_previous:
			// Keeps the position inside 1..resultsCount, so the array index in
			// goToBookmarkAndUpdateCounter stays valid.
			if (currentResultPosition > 1) {
				currentResultPosition--;
				goToBookmarkAndUpdateCounter();
			}
			break;
		case R.id.action_next:
			if (currentResultPosition < resultsCount) {
				currentResultPosition++;
				goToBookmarkAndUpdateCounter();
			}
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Position p shows result searchResults[p - 1]; with a single result the first branch runs and
	 * leaves next enabled, but the bound check on action_next keeps the position at 1.
	 */
	private void goToBookmarkAndUpdateCounter() {
		counterMenuItem.setTitle(currentResultPosition + getString(R.string.counter_devider) + resultsCount);
		if (currentResultPosition <= searchResults.length) {
			readerView.goToBookmark(searchResults[currentResultPosition - 1].getBookmark());
		}
		// update result buttons
		if (currentResultPosition == 1) {
			previousButton.setEnabled(false);
			nextButton.setEnabled(true);
		} else if (currentResultPosition == resultsCount) {
			previousButton.setEnabled(true);
			nextButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
		// Refreshes the reader's progress after the jump.
		BookActivity.getBookFragment().setCurrentProggres();
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public void setSearchResult(DocumentInfo.SearchResult[] searchResults) {
		this.searchResults = searchResults;
	}

	/**
	 * Only stores the result; the jump happens the next time onCreateOptionsMenu runs.
	 */
	public void gotoSearchResult(DocumentInfo.SearchResult item) {
		this.currentResult = item;

	}

	public boolean isActive()
	{
		return isActive;
	}

}
