/*
 * Lists the child categories of one parent category and opens a CategoryActivity for the tapped
 * row. The parent code comes in through the fragment arguments set by newInstance. onCreate reads
 * it, and onActivityCreated passes it in a Bundle to the CATEGORY_LOADER query on
 * Catalog.CategoryTreeItem. Each cursor that query delivers is handed to the SimpleCursorAdapter.
 * When the query returns no rows, EntitesController.getCategoryTree is called to obtain the
 * category tree.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.CategoryActivity;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;

public class CategoryListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private SimpleCursorAdapter mAdapter;
	private final static int CATEGORY_LOADER = 1;
	private final static int PARENT_LOADER = 2;
	private final static String PARENT = "PARENT";
	/**
	 * Parent category code. onCreate replaces this default with the argument value before
	 * onActivityCreated copies it into the loader Bundle.
	 */
	private String mParent="";

	/**
	 * Create a new instance of CategoryListFragment listing the children
	 * of the given category.
	 */
	public static CategoryListFragment newInstance(String categoryCode) {
		CategoryListFragment f = new CategoryListFragment();

		// Supply the parent category as an argument.
		Bundle args = new Bundle();
		// Stored in the arguments rather than a field, so the value is still there when Android
		// re-creates the fragment and onCreate runs again.
		args.putString(PARENT, categoryCode);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParent = getArguments().getString(PARENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment.getListView below needs this layout to contain a list with the id
		// ListFragment looks for.
		View viewRoot = inflater.inflate(R.layout.category_list, null);

		return viewRoot;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no cursor; onLoadFinished supplies one. Flag 0 leaves change
		// tracking to the loader. The item_name column is shown in text1.
		mAdapter = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null,
				new String[] { "item_name" },
				new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);

		getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
		getListView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// display new CategoryActivity
						Cursor cursor = (Cursor) mAdapter.getItem(position);
						// Any nonzero has_child counts as having children; for example 0 gives
						// false, and 1 or 2 gives true.
						boolean hasChild = cursor
								.getInt(cursor
										.getColumnIndex("has_child")) == 0 ? false
								: true;
						String item = cursor.getString(cursor
								.getColumnIndex("item"));
						String itemName = cursor
								.getString(cursor
										.getColumnIndex("item_name"));

						Intent intent = CategoryActivity.getIntent(
								getActivity(), hasChild, item, itemName);
						getActivity().startActivity(intent);

					}
				});

		// The parent goes to the loader through the Bundle, and onCreateLoader reads it from there
		// rather than from mParent.
		Bundle bundle = new Bundle();
		bundle.putString(PARENT, mParent);
		
		getLoaderManager().initLoader(CATEGORY_LOADER, bundle, this);

	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		// Both loader ids need a non-null Bundle holding PARENT. CATEGORY_LOADER matches it
		// against the parent column (children), PARENT_LOADER against the item column (the
		// category row itself).
		String parent = bundle.getString(PARENT);
		
		CursorLoader cursorLoader = null;
		switch (id) {
		case CATEGORY_LOADER:
			cursorLoader = new CursorLoader(getActivity(),
					Catalog.CategoryTreeItem.CONTENT_URI, null, "parent=?",
					new String[] { parent }, "item_name ASC");
			break;
		case PARENT_LOADER:
			cursorLoader = new CursorLoader(this.getActivity(),
					Catalog.CategoryTreeItem.CONTENT_URI, null,
					"item=?",
					new String[] { parent}, null);
			break;
		
		default:
			throw new IllegalArgumentException("Bad loader "
					+ id);
		}

		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case CATEGORY_LOADER:
			// changeCursor also closes the cursor the adapter held before.
			mAdapter.changeCursor(cursor);
			
			// An empty result means the local tree has no children for this parent, so a download
			// of the category tree is requested.
			if (cursor == null || cursor.getCount() == 0) {
				//get the category tree
				EntitesController.getCategoryTree(getActivity());
			}
			
			break;
		case PARENT_LOADER:
			if (cursor.moveToFirst()) {
				String parentName = cursor.getString(cursor.getColumnIndex("item_name"));
				String parent = cursor.getString(cursor.getColumnIndex("parent"));
				
			}
			
			break;
		default:
			throw new IllegalArgumentException("Bad loader "
					+ loader.getId());
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case CATEGORY_LOADER:
			// The adapter drops the cursor that the loader is about to close, so the list no
			// longer reads from it.
			mAdapter.changeCursor(null);
			break;
		case PARENT_LOADER:
		
			break;
		default:
			// Only the two loader ids above are expected; any other id throws.
			throw new IllegalArgumentException("Bad loader "
					+ loader.getId());
		}
	}

}
