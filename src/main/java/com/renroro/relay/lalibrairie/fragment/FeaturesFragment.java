/*
 * Builds a vertical layout with a header and, below it, a horizontal row of cover images. Each
 * cover opens BookCardActivity with that book's EAN. A CursorLoader on the Catalog.Selection row
 * at position 1 acts only as a trigger: on each delivery, onLoadFinished reads the covers from the
 * in-memory RenroroStoreRestService data and not from the cursor's columns. The isAdded flag
 * limits cover building to once per created view. The header click casts the host to HomeActivity,
 * so the fragment must live in one.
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

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;

/**
 * Shows a header and a row of cover images taken from the first entry of
 * RenroroStoreRestService.getLastItems(); tapping the header opens the store's new releases.
 */
public class FeaturesFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The only loader this fragment starts; onCreateLoader ignores the id.
	 */
	private static final int FEATURES_LOADER = 1;
	private View header;
	private LinearLayout containerLayout;
	/**
	 * Set once covers are added, so a later cursor delivery does not add the same covers again.
	 * A new view starts with an empty container, so onCreateView clears it.
	 */
	private boolean isAdded = false;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container supplies layout params, but attachToRoot is false because the header is
		// added to rootView below.
		header = inflater.inflate(R.layout.header_featured, container, false);
		((TextView) header.findViewById(R.id.home_features_header)).setText(getResources().getString(R.string.renroro_features));
		
		LinearLayout rootView = new LinearLayout(getActivity());
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Keeps LinearLayout's default horizontal orientation, so covers sit side by side. The top
		// margin of 15 is in raw pixels, not dp.
		containerLayout = new LinearLayout(getActivity());
		isAdded = false;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 15, 0, 0);
		containerLayout.setLayoutParams(params);
		
		rootView.addView(header);
		rootView.addView(containerLayout);

		// A host that is not a HomeActivity makes this cast throw when the header is tapped.
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeActivity) getActivity()).setStoreNewReleasesItem();
			}
		});

		return rootView;
		
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// No arguments are needed because the query below is fixed.
		getLoaderManager().initLoader(FEATURES_LOADER, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Watches only the selection row with position 1; its column values are never read.
		return new CursorLoader(getActivity(),
				Catalog.Selection.CONTENT_URI, null, "position=?",
				new String[] { "1" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		cursor.moveToFirst();

		// Covers are built only when the first last-items entry exists and this view has none yet.
		// Otherwise the delivery is ignored.
		if (RenroroStoreRestService.getLastItems()[0] != null && !isAdded) {
			// Converts 5 dp to pixels, rounding to nearest. At density 2.0, 5*2+0.5 = 10.5 gives
			// 10 px; at density 1.5, 7.5+0.5 gives 8 px.
			int margin = (int) ((5 * (this.getResources().getDisplayMetrics().density)) + 0.5f);

			if (RenroroStoreRestService.getLastItems()[0].getConfig().getEbooks() != null) {
				for (int i = 0; i < (RenroroStoreRestService.getLastItems()[0]
						.getConfig().getEbooks().length); i++) {

					// FIT_XY stretches each cover to the fixed half-block width and height from
					// the dimension resources.
					ImageView currView = new ImageView(getActivity());
					currView.setScaleType(ImageView.ScaleType.FIT_XY);
					LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(
							this.getResources().getDimensionPixelSize(
									R.dimen.book_half_block_cover_max_width), this
									.getResources()
									.getDimensionPixelSize(
											R.dimen.book_half_block_cover_max_height));
					paramsImage.rightMargin = margin;
					currView.setLayoutParams(paramsImage);
					// Captured per iteration, so each cover's listener opens its own book.
					final Long ean = RenroroStoreRestService.getLastItems()[0]
							.getConfig().getEbooks()[i].getEan();

					currView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setClass(getActivity(),
									BookCardActivity.class);
							intent.putExtra("ean_extra",
									ean.toString());
							getActivity().startActivity(intent);
						}
					});

					String url = RenroroStoreRestService.getLastItems()[0]
							.getConfig().getEbooks()[i].getImage();
					RenroroImageLoader.load(currView, url);
					
					containerLayout.addView(currView);
					
					// Set inside the loop, so an empty ebooks array leaves the flag false and a
					// later delivery tries again.
					isAdded = true;

				}
			}
		}
	}

	/**
	 * The cursor is never kept, so there is nothing to release.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

}
