/*
 * Shows search results for the static searchKeyWords in two sections. Local library books are
 * matched synchronously in onCreateView by walking the books table once per keyword. Store books
 * are requested through EntitesController.doSearch, and when its ResultReceiver reports success,
 * displaySearchedBooks reads the cached TYPE_SEARCH items for the same keyword string into a grid.
 * searchKeyWords must be set before the view is created; if it is null, only zero counts and a
 * running progress bar are shown. Both result counts are written through displayCountBooks.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.adapters.SearchStoreAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.SearchBookView;
import com.renroro.relay.lalibrairie.utils.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

	/**
	 * One store search hit, built from a catalog cursor row and handed to SearchStoreAdapter;
	 * price fields stay as the raw strings from the database.
	 */
	public class SearchedBooksInfo {


		private long id;
		private String title;
		private String author;
		private String coverUrl;
		private String ean;
		private String price;
		private String previousPrice;


		public SearchedBooksInfo(long id, String title, String author, String coverUrl, String ean, String price, String previousPrice) {
			this.id = id;
			this.title = title;
			this.author = author;
			this.coverUrl = coverUrl;
			this.ean = ean;
			this.price = price;
			this.previousPrice = previousPrice;
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getAuthor() {
			return this.author;
		}

		public void setAuthor(String author) {
			this.author = author;
		}

		public String getCoverUrl() {
			return this.coverUrl;
		}

		public void setCoverUrl(String coverUrl) {
			this.coverUrl = coverUrl;
		}

		public String getEan() {
			return this.ean;
		}

		public void setEan(String ean) {
			this.ean = ean;
		}

		public String getPrice() {
			return this.price;
		}

		public String getPreviousPrice() {
			return this.previousPrice;
		}
		public void setPrice(String price) {
			this.price = price;
		}
		public long getId(){
			return id;
		}
	}



	/**
	 * Holds what BookCardActivity needs to reload a clicked store hit: the content URI, the name
	 * of the id column and the row id.
	 */
	private class SearchedBookClick{

		public Uri uri;
		public String idField;
		public String id;
		public SearchedBookClick(Uri uri, String idField, String id){
			this.uri = uri;
			this.idField = idField;
			this.id = id;
		}
	}

	private final String TAG = "SearchFragment";
	private ProgressBar mProgressBar;
	private View viewRoot;
	private LinearLayout mContainer;
	private RelativeLayout mTopContainer;
	private ResultReceiver mResultReceiver;
	/**
	 * Static, so every instance shares it; onCreateView rewrites it with collapsed whitespace, and
	 * that normalized string is both the keywords_search value queried later and the search_parent
	 * extra.
	 */
	public static String searchKeyWords;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		viewRoot = inflater.inflate(R.layout.fragment_search, null);

		// Needs viewRoot to be inflated first, because displayCountBooks looks up its TextView
		// there; it shows "0" counts before any result arrives.
		displayCountBooks("books_found_library", 0);
		displayCountBooks("books_found_store", 0);


		mProgressBar = (ProgressBar) viewRoot.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.VISIBLE);
		mContainer = (LinearLayout)viewRoot.findViewById(R.id.container);
		mTopContainer = (RelativeLayout)viewRoot.findViewById(R.id.top_container);

		Cursor cursor = getActivity().getContentResolver().query(
				DBSettings.CONTENT_BOOKS_TABLE_URI, null, null, null, null);


		if(searchKeyWords == null){
			return viewRoot;
		}

		// collapse repeated whitespace before splitting into keywords
		searchKeyWords=searchKeyWords.replaceAll("\\s+", " ");

		// For example "le   petit prince" becomes "le petit prince" and then the keywords ["le",
		// "petit", "prince"].
		String[] keyWords = searchKeyWords.split(" ");

		int countBooksFound = 0;

		List<Integer> idSearchedList = new ArrayList<Integer>();	

		// add each matching book of the local library
		while (cursor.moveToNext()) {
			// checks the id of the books, if known already for the book 
			// because it will be displayed once even if multiple keyword are found in it
			for(int i=0;i<keyWords.length;i++)
				if(SearchBookView.isValid(cursor,idSearchedList, keyWords[i])){
					
					// After the increment the count is always positive, so the first match reveals
					// the top container.
					if(++countBooksFound > 0)
						if(mTopContainer.getVisibility() != View.VISIBLE)
							mTopContainer.setVisibility(View.VISIBLE);

					// The recorded id is passed to isValid for the remaining keywords and rows, so
					// a book matching several keywords is listed once.
					idSearchedList.add(cursor.getInt(cursor.getColumnIndex("_id")));
					// The view receives the whole search string, not just the keyword that
					// matched.
					mContainer.addView(SearchBookView.getSearchBookView(getActivity(), inflater, cursor, searchKeyWords));
				}
			// Runs once per cursor row, so the library count text is refreshed as rows are scanned
			// and ends with the final total.
			displayCountBooks("books_found_library", countBooksFound);
		}
		cursor.close();

		// Returning false leaves every touch unconsumed, so it is passed on as if no listener were
		// set.
		viewRoot.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});


		// The Handler is created on the UI thread during onCreateView, so onReceiveResult runs
		// there and may touch views directly.
		mResultReceiver = new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {				

				// The spinner is hidden for every result code, including failures.
				mProgressBar.setVisibility(View.GONE);

				// Only result code 1 with a bundle leads to the grid; for other codes the spinner
				// is hidden and nothing else happens.
				if (resultCode == 1) {


					if (resultData != null) {
						if (!resultData.containsKey("RESULT_ERROR_CODE")) {
							// books rest service successfully retrieved books of type search

							displaySearchedBooks(viewRoot);
						} else {
							Log.e(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
						}
					}	
				}
			}


		};
		// start the store search
		EntitesController.doSearch(getActivity(), mResultReceiver, searchKeyWords);
		return viewRoot;
	}


	/**
	 * The same name identifies both a string resource and a TextView id; the string is formatted
	 * with count, and the output is parsed as HTML. Each name used must exist as both kinds of
	 * resource in this package.
	 */
	private void displayCountBooks(String container, int count){

		int id = getResources().getIdentifier(container, "string", getActivity().getPackageName());
		int textId = getResources().getIdentifier(container, "id", getActivity().getPackageName());
		String displayStore = getResources().getString(id);
		String finalDisplay = String.format(displayStore, count);
		Spanned spannedText = Html.fromHtml(finalDisplay);
		TextView countBooksText = (TextView) viewRoot.findViewById(textId);
		countBooksText.setText(spannedText);

	}

	private void displaySearchedBooks(View viewRoot) {

		// getActivity() is null if the fragment was detached before the store result arrived, and
		// then the result is ignored.
		if(getActivity() != null){


			// Matches rows stored by the store search for exactly this normalized keyword string.
			Cursor cursor = getActivity().getContentResolver().query(
					Catalog.Item.CONTENT_URI, null, "item_type=? AND keywords_search=?", new String[] {Integer.toString(Catalog.Item.TYPE_SEARCH), searchKeyWords}, null);

			List<SearchedBooksInfo> searchedList = new ArrayList<SearchedBooksInfo>();
			final List<SearchedBookClick> booksClick = new ArrayList<SearchedBookClick>();

			while (cursor.moveToNext()) {

				searchedList.add(new SearchedBooksInfo(cursor.getLong(cursor.getColumnIndex("_id")), 
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("all_authors")),
						cursor.getString(cursor.getColumnIndex("cover_thumbnail_url")),
						cursor.getString(cursor.getColumnIndex("ean")),
						cursor.getString(cursor.getColumnIndex("price")),
						cursor.getString(cursor.getColumnIndex("previous_price"))
						));
				// Filled in step with searchedList, so the grid position indexes both lists.
				booksClick.add(new SearchedBookClick(Catalog.Item.CONTENT_URI,"_id",cursor.getString(cursor.getColumnIndex("_id"))));
			}
			cursor.close();
			displayCountBooks("books_found_store", searchedList.size());



			ExpandableHeightGridView gridView = (ExpandableHeightGridView) viewRoot.findViewById(R.id.gridView);
			gridView.setAdapter(new SearchStoreAdapter(getActivity(), searchedList));
			gridView.setExpanded(true);

			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {

					Intent intent = new Intent();
					intent.setClass(getActivity(), BookCardActivity.class);
					intent.putExtra("search_parent", searchKeyWords);
					// The grid position indexes booksClick directly, which holds because both
					// lists are filled row by row together.
					intent.putExtra("id_extra", booksClick.get(position).id);
					intent.putExtra("uri_extra", booksClick.get(position).uri);
					intent.putExtra("id_field_extra", booksClick.get(position).idField);

					intent.putExtra("extras_ready", true);
					getActivity().startActivity(intent);

				}

			});
		}
	}


}
