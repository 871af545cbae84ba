/*
 * One library tab that loads books from DBSettings.CONTENT_BOOKS_TABLE_URI through a CursorLoader,
 * using a selection and sort order passed in the fragment's arguments. The same cursor feeds a
 * list adapter and a thumbnail grid adapter, and the view mode decides which of the two views is
 * shown. onCreateView reads the arguments and sizes the grid, then onActivityCreated creates the
 * adapters and click handling and starts the loader. setSortOrder and setViewMode write changes
 * back into the arguments bundle, then restart the loader or swap the visible view. Tapping a book
 * opens BookActivity, downloading it first when it is marked as on the cloud.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.adapters.LibraryBookListAdapter;
import com.renroro.relay.lalibrairie.adapters.LibraryBookThumbnailAdapter;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.user.DownloadBookFromCloudTask;

public class LibraryTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
	
	public static final String SORT_ORDER = "sort_order";
	public static final String SELECTIONS = "selections";
	public static final String VIEW_MODE = "view_type";
	
	public static final int VIEW_MODE_LIST = 0;
	public static final int VIEW_MODE_THUMBNAILS = 1;
	
	private GridView mRenroroGridView;
	private ListView mRenroroListView;
	
	private LibraryBookListAdapter mBookListAdapter;
	private LibraryBookThumbnailAdapter mBookThumbnailAdapter;
	
	private static final int BOOKS_LOADER = 1;
	
	private int mBooksViewMode = VIEW_MODE_LIST;
	/**
	 * These defaults are overwritten in onCreateView by the values in the arguments.
	 */
	private String mBooksSortOrder = "author ASC";
	private String mBooksSelection = "";
	/**
	 * Becomes true once initLoader has run, so setSortOrder restarts only a loader that already
	 * exists.
	 */
	private boolean mIsInitLoader;
	private int mNumColumns;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        View rootView = inflater.inflate(R.layout.fragment_library_books_list, container, false);
        
        Bundle args = getArguments();
		// getArguments must be non-null. A missing string key yields null, and a missing VIEW_MODE
		// yields 0, which is VIEW_MODE_LIST.
		mBooksSelection = args.getString(SELECTIONS);
		mBooksSortOrder = args.getString(SORT_ORDER);
		mBooksViewMode = args.getInt(VIEW_MODE);
		mRenroroListView = (ListView) rootView.findViewById(R.id.renroro_listview);
		mRenroroListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Large screens get three thumbnail columns, others two
		int layoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// SCREENLAYOUT_SIZE_XLARGE compares greater than LARGE, so extra-large screens also get
		// three columns; small and normal screens get two.
		if(layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE){
			mNumColumns = 3;
		}else{
			mNumColumns = 2;
		}
		mRenroroGridView = (GridView) rootView.findViewById(R.id.renroro_gridview);
        mRenroroGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRenroroGridView.setNumColumns(mNumColumns);
        
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		 // Replaces the grid adapter with an empty one. initLoader then reuses the existing
		 // loader, which hands its last cursor back through onLoadFinished to fill the new
		 // adapter. mNumColumns is not recomputed here, so the column count stays as set in
		 // onCreateView.
		 mBookThumbnailAdapter = new LibraryBookThumbnailAdapter(getActivity(), null, mNumColumns);
		 mRenroroGridView.setAdapter(mBookThumbnailAdapter );
		 getLoaderManager().initLoader(BOOKS_LOADER, null, this);
		 mIsInitLoader = true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both adapters start with no cursor and are filled in onLoadFinished.
		mBookListAdapter = new LibraryBookListAdapter(getActivity(), getFragmentManager(), null);
		
		mBookThumbnailAdapter = new LibraryBookThumbnailAdapter(getActivity(), null, mNumColumns);
		
		mRenroroListView.setAdapter(mBookListAdapter );
		mRenroroGridView.setAdapter(mBookThumbnailAdapter );
		
		
		// One listener serves both views; getItem picks the adapter for the current view mode to
		// find the tapped row.
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				
				Cursor cursor = getItem(mBooksViewMode,position);
				
				// A row with is_on_cloud equal to 1 is downloaded first, using its ean, author and
				// title. BookActivity then opens with the id returned by the download; any other
				// row opens at once with its local _id.
				if(cursor.getInt(cursor.getColumnIndex("is_on_cloud"))==1){
				
					DownloadBookFromCloudTask d = new DownloadBookFromCloudTask(getActivity(),getActivity().getSupportFragmentManager(),
							cursor.getString(cursor.getColumnIndex("ean")),
							cursor.getString(cursor.getColumnIndex("author")),
							cursor.getString(cursor.getColumnIndex("title")),
							new DownloadBookFromCloudTask.onSuccessDownload() {
								
								@Override
								public void onSuccess(long id) {
									startActivity(new Intent(getActivity(), BookActivity.class).putExtra("id", id));
									
								}
							});
							
					d.execute();
					
				}else{
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				startActivity(new Intent(getActivity(), BookActivity.class).putExtra("id", id));
				}
				
			}
			private Cursor getItem(int viewMode, int position){
				Cursor cursor;
				if(viewMode == VIEW_MODE_LIST){
					cursor = (Cursor)mBookListAdapter.getItem(position);
				}else{
					cursor = (Cursor)mBookThumbnailAdapter.getItem(position);
				}
				return cursor;
				}
			};
		
		mRenroroListView.setOnItemClickListener(onItemClickListener);
		mRenroroGridView.setOnItemClickListener(onItemClickListener);
		
		// initLoader reuses an existing loader with this id instead of querying again.
		getLoaderManager().initLoader(BOOKS_LOADER, null, this);
		mIsInitLoader = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Applies the view mode here because setViewMode only records the mode while the views do
		// not yet exist.
		changeViewMode(mBooksViewMode);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mBookListAdapter.onPause();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// A null projection returns all columns, and the selection has no arguments, so
		// mBooksSelection must be complete SQL.
		return new CursorLoader(getActivity(),DBSettings.CONTENT_BOOKS_TABLE_URI, 
				null, mBooksSelection, null, mBooksSortOrder);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		
		
		// An empty result on the tab the pager shows asks the parent, which must be a
		// LibraryFragment, to leave the first tab; a preloaded neighbour's does not. The empty
		// cursor is still handed to the adapters.
		if(cursor.getCount()==0 && getUserVisibleHint()){
			
			LibraryFragment parentFragment = (LibraryFragment) getParentFragment();
			parentFragment.setCurretAllTab();
			
		
		}
		mBookListAdapter.changeCursor(cursor);
		mBookThumbnailAdapter.changeCursor(cursor);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapters' cursors because the loader is about to release the old one.
		mBookListAdapter.changeCursor(null);
		mBookThumbnailAdapter.changeCursor(null);
	}
	
	/**
	 * Ignores null and unchanged values. For example, going from "author ASC" to "title ASC"
	 * stores the new order in the arguments and, if the loader exists, restarts it so
	 * onCreateLoader queries with that order; otherwise the first load picks it up.
	 */
	public void setSortOrder(String sortOrder) {
		if(sortOrder != null 
				&& !mBooksSortOrder.equals(sortOrder)){
			mBooksSortOrder = sortOrder;
			getArguments().putString(SORT_ORDER, sortOrder);
			if(mIsInitLoader){
				getLoaderManager().restartLoader(BOOKS_LOADER, null, this);
			}
		}
	}
	
	public void setViewMode(int flag) {
		if(mBooksViewMode != flag){
			mBooksViewMode = flag;
			getArguments().putInt(VIEW_MODE, flag);
			// A null list view means onCreateView has not run yet; onResume applies the stored
			// mode later.
			if(mRenroroListView != null){
				changeViewMode(mBooksViewMode);
			}
		}
	}
	
	/**
	 * Any value other than VIEW_MODE_LIST shows the grid.
	 */
	private void changeViewMode(int viewMode){
		if(viewMode == VIEW_MODE_LIST){
			mRenroroGridView.setVisibility(View.GONE);
			mRenroroListView.setVisibility(View.VISIBLE);
		}else {
			mRenroroGridView.setVisibility(View.VISIBLE);
			mRenroroListView.setVisibility(View.GONE);
		}
	}
}
