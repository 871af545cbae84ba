/*
 * Shows a grid of catalog items of one item type, optionally narrowed to one selection id, and
 * starts network loads of the first page when needed. Two CursorLoaders run together. One feeds
 * the item rows to the adapter. The other watches the page-1 load status row for the item type: an
 * error status shows the host's no-network view, a not-loaded status requests a load, and a done
 * status passes max_item to the adapter. Each load request stores a timestamp in default
 * SharedPreferences keyed by item type. On creation, cached items older than 10 minutes are
 * cleared before the loaders start. Changing the sort clears the cache and reloads.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.adapters.RenroroStoreBookAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.http.NoNetwork;

public class StoreTabFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, SortTabFragment {

	protected int mItemType;
	protected RenroroStoreBookAdapter mBookStoreAdapter;
	private GridView mRenroroGridView;
	protected ProgressBar mProgressBar;

	protected int mFragmentNum;

	protected String mSort;

	private static final String FRAGMENT_NUM = "FRAGMENT_NUM";
	private static final String ITEM_TYPE = "ITEM_TYPE";
	private static final String SELECTION_ID = "SELECTION_ID";
	private static final String SORT = "SORT";

	private static final int BOOKS_LOADER = 1;
	private static final int BOOKS_SCHEDULER_LOADER = 2;

	protected int mSelectionId = -1;

	private View rootView;
	protected boolean mFirstBookLoad = true;

	/**
	 * Subclasses can override this to supply another adapter. It starts with a null cursor and
	 * gets rows only when BOOKS_LOADER finishes.
	 */
	protected RenroroStoreBookAdapter getBookAdapter() {
		return new RenroroStoreBookAdapter(getActivity(), null, mItemType, mSort);
	}

	public static StoreTabFragment newInstance(int item_type, int fragmentNum, String sort) {
		StoreTabFragment fragment = new StoreTabFragment();
		Bundle bundle = getFragmentBungle(item_type, fragmentNum, sort);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * A selectionId adds a selection_id filter to the item query. The three-argument overload
	 * leaves the key out, so onCreate falls back to -1, which means no filter.
	 */
	public static StoreTabFragment newInstance(int item_type, int selectionId, int fragmentNum, String sort) {
		StoreTabFragment fragment = new StoreTabFragment();
		Bundle bundle = getFragmentBungle(item_type, fragmentNum, sort);
		bundle.putInt(SELECTION_ID, selectionId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Both factories share these keys, and onCreate reads them back. Putting the sort here lets
	 * setTabSort overwrite it later.
	 */
	protected static Bundle getFragmentBungle(int item_type, int fragmentNum, String sort) {
		Bundle bundle = new Bundle();
		bundle.putInt(ITEM_TYPE, item_type);
		bundle.putInt(FRAGMENT_NUM, fragmentNum);
		bundle.putString(SORT, sort);
		return bundle;
	}

	/**
	 * When creating, retrieve the item type, selection, number and sort from the arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are expected from newInstance. A missing ITEM_TYPE throws, while FRAGMENT_NUM
		// falls back to 0 and SORT to null through the Bundle getters.
		Bundle args = getArguments();
		if (args.containsKey(ITEM_TYPE))
			mItemType = args.getInt(ITEM_TYPE);
		else
			throw new IllegalArgumentException("No ITEM_TYPE in arguments");

		if (args.containsKey(SELECTION_ID))
			mSelectionId = args.getInt(SELECTION_ID);
		else
			mSelectionId = -1;

		mFragmentNum = args.getInt(FRAGMENT_NUM);
		mSort = args.getString(SORT);
		// Runs before onActivityCreated starts the loaders, so stale rows are cleared before the
		// grid first queries them.
		checkCache(mItemType);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_store_books_list, container, false);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

		// The header appears only if setCountAndName ran with a non-empty name before the view was
		// built; a later call does not update it.
		if (isSetCount) {
			rootView.findViewById(R.id.bottom_menu_container).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(R.id.title_text)).setText(RenroroApplication.fromHtmlNoException(name));
			((TextView) rootView.findViewById(R.id.found)).setText(count + " "
					+ getResources().getString(R.string.books_found));
		}

		mRenroroGridView = (GridView) rootView.findViewById(R.id.renroro_gridview);
		mRenroroGridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The progress bar is the grid's empty view, so it shows until the adapter holds at least
		// one row.
		mRenroroGridView.setEmptyView(mProgressBar);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both loaders start only after the adapter exists, because onLoadFinished writes into
		// mBookStoreAdapter.
		mBookStoreAdapter = getBookAdapter();
		mRenroroGridView.setAdapter(mBookStoreAdapter);

		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is its cursor moved to the clicked position. That row's _id and
				// the item URI tell BookCardActivity which record to open.
				Cursor cursor = getItem(position);
				Intent intent = new Intent();
				intent.setClass(getActivity(), BookCardActivity.class);
				intent.putExtra("id_extra", cursor.getString(cursor.getColumnIndex("_id")));
				intent.putExtra("uri_extra", Catalog.Item.CONTENT_URI);
				intent.putExtra("id_field_extra", "_id");
				intent.putExtra("extras_ready", true);
				startActivity(intent);
			}

			private Cursor getItem(int position) {
				return (Cursor) mBookStoreAdapter.getItem(position);
			}
		};

		mRenroroGridView.setOnItemClickListener(onItemClickListener);

		getLoaderManager().initLoader(BOOKS_LOADER, null, this);
		getLoaderManager().initLoader(BOOKS_SCHEDULER_LOADER, null, this);
	}

	private int count;
	private boolean isSetCount = false;
	private String name;

	/**
	 * A null or empty name turns the header back off, even though count is still stored.
	 */
	public void setCountAndName(int count, String name) {
		isSetCount = true;
		this.count = count;
		this.name = name;
		if (name == null || name.length() == 0)
			isSetCount = false;

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> loader;
		switch (id) {
			case BOOKS_LOADER:
				// Item type and selection are plain ints joined into SQL. For example, type 3 with
				// selection 7 gives "item_type=3 AND selection_id=7".
				String booksSelection = "item_type=" + mItemType;
				if (mSelectionId != -1)
					booksSelection = booksSelection + " AND selection_id=" + mSelectionId;
				loader = new CursorLoader(getActivity(), Catalog.Item.CONTENT_URI, null, booksSelection, null, null);
				break;
			case BOOKS_SCHEDULER_LOADER:
				// Only the page-1 status row of this item type is watched. Later pages are not
				// tracked here.
				loader = new CursorLoader(getActivity(), Catalog.TabsPageLoadStatus.CONTENT_URI, null,
						"page=1 AND item_type=" + mItemType, null, null);
				break;
			default:
				throw new IllegalArgumentException("Bad loader id " + id);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		int id = loader.getId();
		switch (id) {
			case BOOKS_LOADER:
				mBookStoreAdapter.changeCursor(cursor);
				break;
			case BOOKS_SCHEDULER_LOADER:
				// With no status row, no load has been recorded yet for this item type.
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor.getColumnIndex("status"));
					if (status == Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR)
						showNetworkError();
					else if (status == Catalog.TabsPageLoadStatus.PAGE_STATUS_NOT_LOAD) {
						loadPage();
					} else if (status == Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE) {
						int maxItem = cursor.getInt(cursor.getColumnIndex("max_item"));
						mBookStoreAdapter.setMaxItem(maxItem);
					}
				} else {
					// The flag limits this fragment to one load request for a missing status row.
					// Later results without a row request nothing.
					if (mFirstBookLoad) {
						mFirstBookLoad = false;
						loadPage();
					}
				}
				break;
			default:
				throw new IllegalArgumentException("Bad loader id " + id);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		switch (id) {
			case BOOKS_LOADER:
				// Drops the adapter's reference to the cursor that the loader is about to close.
				mBookStoreAdapter.changeCursor(null);
				break;
			case BOOKS_SCHEDULER_LOADER:
				break;
			default:
				throw new IllegalArgumentException("Bad loader id " + id);
		}
	}

	protected void showNetworkError() {
		// The host activity must implement NoNetwork, or the cast throws ClassCastException.
		NoNetwork activity = (NoNetwork) getActivity();
		activity.showNoNetwork();
	}

	@Override
	public void setTabSort(String sort) {
		// Null and empty sorts count as equal. For example, null to "" is no change, "a" to "a" is
		// no change, and null to "a" triggers a reload.
		if (TextUtils.isEmpty(mSort) ? !TextUtils.isEmpty(sort) : !mSort.equals(sort)) {
			// Writing the sort back into the arguments means a recreated fragment's onCreate picks
			// up the new sort.
			getArguments().putString(SORT, sort);
			this.mSort = sort;
			// Cached rows are cleared and the adapter's paging is reset before the first page is
			// requested again with the new sort. The adapter may still be null if the view was
			// never built.
			clearItemType();
			if (mBookStoreAdapter != null) {
				mBookStoreAdapter.resetNextPage();
				mBookStoreAdapter.setSort(mSort);
			}
			loadPage();
		}
	}

	protected void clearItemType() {
		EntitesController.clearItemType(getActivity(), mItemType);
	}

	@Override
	public int getFragmentNum() {
		return mFragmentNum;
	}

	private final String PREF_LOAD_ITEMTYPE_TIME = "pref_load_itemtype_time";
	/**
	 * 10 × 60 × 1000 = 600000 ms.
	 */
	private final int EXPIDER_TIME = (10 * 60 * 1000); // 10 min

	private void setLoadTime() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		long currentTime = System.currentTimeMillis();
		// The key is the pref name with the item type appended, for example
		// "pref_load_itemtype_time3" for type 3.
		pref.edit().putLong(PREF_LOAD_ITEMTYPE_TIME + mItemType, currentTime).apply();
	}

	protected void loadPage() {
		// The Handler binds to the calling thread's looper, so the load runs on a later pass of
		// that thread's queue, not inside the current callback.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				EntitesController.loadFirstItemPage(getActivity(), mItemType, mSort);
				setLoadTime();
			}
		});
	}

	/**
	 * Check when the item type data was loaded last time. If the time expired, clear the cached items.
	 */
	private void checkCache(int itemType) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		long currentTime = System.currentTimeMillis();
		// Falls back to 0 when no load was ever recorded, so the difference is huge and the cache
		// is cleared.
		long loadTime = pref.getLong(PREF_LOAD_ITEMTYPE_TIME + itemType, 0);
		// For example, a load 11 minutes ago gives 660000 > 600000, so the cache is cleared; a
		// load 9 minutes ago keeps it.
		if (currentTime - loadTime > EXPIDER_TIME) {
			Log.d("StoreCategoryTabFrag", "category time expired: itemType " + itemType);
			clearItemType();
		}
	}

}
