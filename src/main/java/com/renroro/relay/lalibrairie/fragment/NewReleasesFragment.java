/*
 * Shows a home-screen block made of a clickable header over a row of cover images, all taken from
 * the item at index 1 of RenroroStoreRestService.getLastItems(). onCreateView builds the header
 * and an empty cover container, and onActivityCreated then starts a CursorLoader on selections
 * with position 1. onLoadFinished reads no columns from that cursor: a non-empty result only
 * signals that the block may be drawn, and titles, selection id and covers come from the cached
 * store items. Tapping the header opens SelectionBookActivity with the selection id and title, and
 * tapping a cover opens BookCardActivity with that book's EAN.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.SelectionBookActivity;
import com.renroro.relay.lalibrairie.catalog.HomeScreenConfigEbook;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;

/**
 * New Releases's Fragment
 * 
 */

public class NewReleasesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	// Group for imageView
	private LinearLayout containerLayout;
	
	// View shown before images
	private View header;
	
	// Text shown in header
	private TextView headerTitle;

	/**
	 * Loader id, unique only within this fragment's LoaderManager.
	 */
	private static final int NEW_RELEASES_LOADER = 1;
	
	/**
	 * Becomes true only once a cover has been added. onLoadFinished can run again when the cursor
	 * reloads, and this flag keeps the header and covers from being set up a second time. A new
	 * view starts with an empty header and container, so onCreateView clears it.
	 */
	private boolean isAdded=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		header = inflater.inflate(R.layout.header_featured, container, false);
		headerTitle = (TextView) header.findViewById(R.id.home_features_header);

		// Built in code rather than inflated, vertical so that the header sits above the cover
		// row.
		LinearLayout rootView= new LinearLayout(getActivity());
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// A LinearLayout is horizontal by default, so covers added in onLoadFinished line up side
		// by side.
		containerLayout = new LinearLayout(getActivity()) ;
		isAdded = false;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not dp, so the 15 px gap looks smaller on dense screens.
		params.setMargins(0, 15, 0, 0);
		containerLayout.setLayoutParams(params);
		
		rootView.addView(header);
		rootView.addView(containerLayout);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After a configuration change, initLoader reuses the existing loader and delivers its
		// last cursor again, so onLoadFinished can run once more for the same data.
		getLoaderManager().initLoader(NEW_RELEASES_LOADER, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Show the new releases selection from db:
		return new CursorLoader(getActivity(), Catalog.Selection.CONTENT_URI, null, "position=?",
				new String[] { "1" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor makes moveToFirst return false and nothing is drawn; the cursor's rows
		// are used only as a presence check.
		if (cursor.moveToFirst()) {
			// A null entry means the store items are not loaded yet; the block stays empty until a
			// later load finds them.
			if (RenroroStoreRestService.getLastItems()[1] != null) {
				if (!isAdded) {

					headerTitle.setText(RenroroApplication.fromHtmlNoException(RenroroStoreRestService.getLastItems()[1].getConfig().getTitle()));
					header.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// open the selection's books list

							Intent intent = new Intent();
							intent.setClass(getActivity(), SelectionBookActivity.class);
							intent.putExtra("selection_id",
									RenroroStoreRestService.getLastItems()[1].getConfig().getSelection_id());
							intent.putExtra("name", RenroroStoreRestService.getLastItems()[1].getConfig().getTitle());		
							getActivity().startActivity(intent);

						}
					});

					// Converts 5 dp to pixels with rounding, e.g. density 1.5 gives 7.5 + 0.5 = 8
					// px of right margin per cover.
					int margin = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
					HomeScreenConfigEbook.Ebooks[] ebooks = RenroroStoreRestService.getLastItems()[1].getConfig().getEbooks();

					if (ebooks != null) {
						for (int i = 0; i < ebooks.length; i++) {
							final ImageView currView = new ImageView(getActivity());
							currView.setScaleType(ImageView.ScaleType.FIT_XY);
							LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
									R.dimen.book_half_block_cover_max_width), getResources().getDimensionPixelSize(R.dimen.book_half_block_cover_max_height));
							params1.rightMargin = margin;

							currView.setLayoutParams(params1);
							// Copied into a final local so that each click listener keeps the EAN
							// of its own cover rather than the loop index.
							final Long ean = ebooks[i].getEan();
							currView.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(getActivity(), BookCardActivity.class);
									intent.putExtra("ean_extra", ean.toString());
									getActivity().startActivity(intent);
								}
							});
							String url = ebooks[i].getImage();
							// Covers with an empty URL are dropped without a view, so isAdded only
							// turns true if at least one cover was added; if every URL is empty,
							// the next load repeats the header setup.
							if (!url.equals("")) {
								RenroroImageLoader.load(currView, url);
								containerLayout.addView(currView) ;
								isAdded=true;
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Nothing from the cursor is kept, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
