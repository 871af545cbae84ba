/*
 * Shows the text stored in one Catalog.ApiText row inside a WebView, with a progress bar shown
 * until the row is ready. The row's status column decides the action on each cursor delivery.
 * STATUS_ERROR, STATUS_NOT_LOAD or a missing row asks EntitesController.loadCgvText to fetch it.
 * STATUS_DONE renders the name column as HTML. The web view stays hidden while the HTML loads and
 * is made visible again from WebViewClient.onPageFinished.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.http.NoNetwork;

public class GeneralTermsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private WebView mWebView;
	private ProgressBar progressBar;
	
	/**
	 * The constant is concatenated into the selection, so the query passes no selection arguments.
	 */
	private static final String CGV_SELECTION = "text_id =" + Catalog.ApiText.TEXT_CGV;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_general_terms, container, false);
		
		mWebView = (WebView) rootView.findViewById(R.id.webView1);
		// Pairs with the GONE set after loadDataWithBaseURL, so a partly rendered page is not
		// shown.
		mWebView.setWebViewClient(new WebViewClient() {

		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	mWebView.setVisibility(View.VISIBLE);
		    	}

		});
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);		

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment's single loader; its id 0 is not checked in onCreateLoader.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(),
				Catalog.ApiText.CONTENT_URI, null, CGV_SELECTION, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// No matching row yet also leads to a fetch request.
		if (cursor.moveToFirst()) {
			
			int status = cursor.getInt(cursor.getColumnIndex("status"));

			// On error the fetch is requested again and the spinner is hidden. When not loaded,
			// the spinner stays up during the request.
			if (status == Catalog.ApiText.STATUS_ERROR) {
				loadPage();
				hideLoader();
			} else if (status == Catalog.ApiText.STATUS_NOT_LOAD) {
				loadPage();
			} else if (status == Catalog.ApiText.STATUS_DONE) {	
				hideLoader();
				// The name column carries the HTML body that is rendered.
				String text = cursor.getString(cursor.getColumnIndex("name"));
				
				// the web view is shown again once the page has finished loading
				mWebView.loadDataWithBaseURL(null, text,"text/html", "UTF-8", null);
				mWebView.setVisibility(View.GONE);
			}
			
		} else {
			loadPage();
		}

		 
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The spinner comes back while no data is available.
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideLoader () {
    	progressBar.setVisibility(View.GONE);
    }
	
	private void showNetworkError () {
		NoNetwork activity = (NoNetwork) getActivity();
		activity.showNoNetwork();
	}
	
	private void loadPage () {		
		// Every fetch path in onLoadFinished goes through here.
		EntitesController.loadCgvText(getActivity());
	}	
}
