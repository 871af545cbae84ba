/*
 * Shows the books of one catalog selection in a grid, taking the selection id and display name
 * from the intent extras. The adapter is handed to the StoreBookListActivity base through
 * getAdapter, and each page is fetched through the inherited loadMore with a paginated URL for
 * catalog/selection/<id>.
 */
package com.renroro.relay.lalibrairie.activity;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.StoreBookAdapter;
import com.renroro.relay.lalibrairie.listener.EndlessScrollListener;
import com.renroro.relay.lalibrairie.utils.StoreBookAdapterInterface;

public class SelectionBookActivity extends StoreBookListActivity {

	private int mSelectionId;
	private String mSelectionName;

	public static final String SELECTION_ID = "selection_id";
	public static final String NAME = "name";

	private StoreBookAdapter mAdapter;
	
	@Override
	protected StoreBookAdapterInterface getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_store_list_book);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Both extras are read from getExtras, so the intent must carry a bundle with SELECTION_ID
		// and NAME.
		mSelectionId = getIntent().getExtras().getInt(SELECTION_ID);
		mSelectionName = getIntent().getExtras().getString(NAME);

		((TextView) findViewById(R.id.title_text)).setText(RenroroApplication
				.fromHtmlNoException(mSelectionName));
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		mAdapter = new StoreBookAdapter(this);
		GridView grid = (GridView) findViewById(R.id.renroro_gridview);
		grid.setAdapter(mAdapter);
		// Page 1 is requested directly below; later pages come from this listener as the user
		// scrolls through the grid.
		grid.setOnScrollListener(new EndlessScrollListener(2) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				loadMore(getUrl(page));
			}
		});

		loadMore(getUrl(1));
	}
	
	/**
	 * Builds the URL for page numbers starting at 1; for example, id 7 and page 2 give
	 * catalog/selection/7 with page 2 added by buildApiUrlWithPagination.
	 */
	public String getUrl(int page) {
		return RenroroApplication.buildApiUrlWithPagination("catalog/selection/"
				+ Integer.toString(mSelectionId), page);
	}

}
