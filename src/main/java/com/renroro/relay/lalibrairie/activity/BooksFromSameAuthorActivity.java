/*
 * Lists store books by the author named in EXTRA_AUTHOR in a grid that loads further pages as the
 * user scrolls. onCreate shows the author as the title and loads page 1, and the endless scroll
 * listener requests later pages through loadMore with getUrl; getAdapter hands the grid's adapter
 * to the parent class.
 */
package com.renroro.relay.lalibrairie.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.StoreBookAdapter;
import com.renroro.relay.lalibrairie.listener.EndlessScrollListener;
import com.renroro.relay.lalibrairie.utils.StoreBookAdapterInterface;

public class BooksFromSameAuthorActivity extends StoreBookListActivity {
	public static final String EXTRA_AUTHOR = "extra_author";
	private String author;
	private StoreBookAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_store_list_book);
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 author = getIntent().getExtras().getString(EXTRA_AUTHOR);
		 TextView titleBar = (TextView) findViewById(R.id.title_text);
		 titleBar.setText(RenroroApplication.fromHtmlNoException(author));
		 
		 mProgressBar = (ProgressBar) findViewById(R.id.progressBar); 
		mAdapter = new StoreBookAdapter(this);
		final GridView grid = (GridView) findViewById(R.id.renroro_gridview);
		grid.setAdapter(mAdapter);
		
		// The listener supplies the page number, which getUrl turns into the paginated URL for the
		// same author.
		grid.setOnScrollListener(new EndlessScrollListener(2) {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {

				loadMore(getUrl(page));
			}
		});
		loadMore(getUrl(1));
	}
	@Override
	protected StoreBookAdapterInterface getAdapter() {
		return mAdapter;
	}
	/**
	 * Example: author "J.R. Smith" encodes to "J.R.%20Smith" and then becomes "J%2eR%2e%20Smith"
	 * before pagination is added.
	 */
	public String getUrl(int page) {
		// dots are escaped as well, Uri.encode leaves them as they are
		return RenroroApplication.buildApiUrlWithPagination( "catalog/author/" + Uri.encode(author).replaceAll("[.]", "%2e"), page);
	}
}
