/*
 * Shows one store category's book list as a tab, on top of the inherited StoreTabFragment. Two
 * cursor loaders feed it: one reads the category's books into the inherited adapter, the other
 * reads the page-1 load status row and then reports a network error, requests the first page, or
 * publishes the total item count. An optional bottom menu lets the user pick a sort order from a
 * popup; the choice goes through CategorySortOrders, built on the default shared preferences, and
 * then setTabSort. Scrolling near the end asks EntitesController for the next page.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.RenroroStoreBookAdapter;
import com.renroro.relay.lalibrairie.adapters.RenroroStoreBookCategoryAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.entities.RenroroPopupMenu;
import com.renroro.relay.lalibrairie.entities.CategorySortOrders;

public class StoreCategoryTabFragment extends StoreTabFragment {
    private static final String CATEGORY_CODE = "CATEGORY_CODE";
    private static final String HAS_BOTTOM_MENU = "HAS_BOTTOM_MENU";
    /**
     * Both selections bind item type first and category code second, matching the params arrays
     * built in onCreateLoader.
     */
    private static final String BOOKS_SELECTION = "item_type=? AND category_code=?";
    /**
     * Only the status row of page 1 is read; later pages are requested through the adapter's
     * LoadNextPage callback.
     */
    private static final String SCHEDULER_SELECTION = "page=1 AND item_type=? AND category_code=?";

    private static final int BOOKS_LOADER = 1;
    private static final int BOOKS_SCHEDULER_LOADER = 2;

    private String mCategoryCode;
    private boolean mHasBottomMenu;


    private RenroroPopupMenu mBottonPopupMenu;
    private TextView mSortOrderView, mLastSyncView;
    private String mBooksFoundString;
    private CategorySortOrders mSortStrings;

    private String[] mBottomMenuItemArray;
    private int mFragmentBooksSortOrder;


    public static StoreCategoryTabFragment newCategoryInstance(int itemType, int fragment, String categoryCode, String sort) {
        return newCategoryInstance(itemType, fragment, categoryCode, sort, false);
    }

    /**
     * The bundle built from item type, fragment number and sort gets the category code and menu
     * flag added on top.
     */
    public static StoreCategoryTabFragment newCategoryInstance(int itemType, int fragment, String categoryCode, String sort, boolean hasBottomMenu) {
        StoreCategoryTabFragment f = new StoreCategoryTabFragment();
        Bundle bundle  = StoreTabFragment.getFragmentBungle(itemType, fragment, sort);
        bundle.putString(CATEGORY_CODE, categoryCode);
        bundle.putBoolean(HAS_BOTTOM_MENU, hasBottomMenu);
        f.setArguments(bundle);
        return  f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mCategoryCode = args.getString(CATEGORY_CODE);
        mHasBottomMenu = args.getBoolean(HAS_BOTTOM_MENU);
        // Built once with a leading space so a count can be prefixed: 42 + mBooksFoundString reads
        // as 42, a space, then the books_found text.
        mBooksFoundString = " " + getString(R.string.books_found);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);


        // If this category has a bottom menu, we show it and initialize it :
        if (mHasBottomMenu) {
            prepareBottomMenu(rootView);
        }
        return rootView;
    }

    private void prepareBottomMenu(View rootView) {
        View bottomMenuView = rootView.findViewById(R.id.bottom_menu);
        bottomMenuView.setVisibility(View.VISIBLE);

        mSortOrderView = (TextView) bottomMenuView.findViewById(R.id.sort_order);
        mLastSyncView = (TextView) bottomMenuView.findViewById(R.id.last_sync);

        // Starts on the first label; onActivityCreated, which runs later, replaces it with the
        // sort saved in preferences.
        mFragmentBooksSortOrder = 0;
        mBottomMenuItemArray = getResources().getStringArray(R.array.renroro_store_categories_bottom_menu_item);
        mSortOrderView.setText(mBottomMenuItemArray[mFragmentBooksSortOrder]);


        // bottom sort order menu click listener
        mSortOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mBottonPopupMenu.isDismissTime()) {
                    if (mBottonPopupMenu.isShowing()) {
                        mBottonPopupMenu.dismiss();
                    } else {
                        mBottonPopupMenu.measureMenu();
                        // The negative y offset lifts the popup above the label: with a 200 px
                        // menu and a 40 px label the offset is -253, so the menu's bottom ends 13
                        // px above the label's top.
                        mBottonPopupMenu.showAsDropDown(v, 0, - (mBottonPopupMenu.getMenuHeight() + v.getHeight() + 13) );
                    }
                }
            }
        });

        // bottom popup menu item listener
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBottomPopupMenu();
                // The tag is used both as the sort number and as an index into
                // mBottomMenuItemArray, so it must lie within that array.
                int num = (Integer)v.getTag();

                // mSortStrings is created in onActivityCreated, which must have run before a menu
                // item can be chosen.
                mSortStrings.setSort(num);
                String sort = mSortStrings.getSortOrderString();

                setTabSort(sort);

                // Update bottom menu text
                mSortOrderView.setText(mBottomMenuItemArray[num]);
            }
        };

        int color = getResources().getColor(android.R.color.white);
        mBottonPopupMenu = new RenroroPopupMenu(getActivity(), mBottomMenuItemArray, R.drawable.popup_top_dark, R.layout.library_context_menu, R.layout.library_context_menu_item, color, color);
        mBottonPopupMenu.setOnClickListener(onClickListener);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restore the saved sort for the book list
        if (mHasBottomMenu) {
            // Runs only with the bottom menu, because mSortOrderView and mBottomMenuItemArray are
            // set by prepareBottomMenu during onCreateView, which precedes this callback.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSortStrings = new CategorySortOrders(pref);

            String sort = mSortStrings.getSortOrderString();
            setTabSort(sort);
            mSortOrderView.setText(mBottomMenuItemArray[mSortStrings.getSortNum()]);
        }

        // The saved sort is applied through setTabSort before the parent's onActivityCreated runs.
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Closes an open popup so it does not outlive the paused screen.
        dismissBottomPopupMenu();
    }

    private void dismissBottomPopupMenu() {
        if (mBottonPopupMenu != null)  {
            mBottonPopupMenu.dismiss();
        }
    }

    @Override
    protected RenroroStoreBookAdapter getBookAdapter() {
        // The adapter starts without a cursor; the BOOKS_LOADER result is swapped in later through
        // changeCursor in onLoadFinished.
        return new RenroroStoreBookCategoryAdapter(getActivity(),null, mItemType, mSort,
                new RenroroStoreBookCategoryAdapter.LoadNextPage() {
                    @Override
                    public void loadNextPage() {
                        // If the user scrolled near the end of the books list, we try to load some more :
                        EntitesController.loadNextCategoryPage(getActivity(), mItemType, mCategoryCode, mSort);


                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader;
        switch (id) {
            case BOOKS_LOADER:
                String[] params = {String.valueOf(mItemType), mCategoryCode};
                loader = new CursorLoader(getActivity(), Catalog.Item.CONTENT_URI, null, BOOKS_SELECTION, params, null);
                break;
            case BOOKS_SCHEDULER_LOADER:
                params = new String[]{String.valueOf(mItemType), mCategoryCode};
                // Status rows come from a separate content URI from the books.
                loader = new CursorLoader(getActivity(), Catalog.TabsPageLoadStatus.CONTENT_URI, null, SCHEDULER_SELECTION, params, null);
                break;
            default:
                // Only the two ids declared above are valid; any other id throws.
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
                // at first loading of this tab, there is no status row
                // we load first page
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    switch (status) {
                        // An error status shows the inherited network error, while NOT_LOAD
                        // requests the first page.
                        case Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR:
                            showNetworkError();
                            break;
                        case Catalog.TabsPageLoadStatus.PAGE_STATUS_NOT_LOAD:
                            loadPage();
                            break;
                        case Catalog.TabsPageLoadStatus.PAGE_STATUS_DONE:
                            // max_item is both the adapter's item limit and, when the bottom menu
                            // exists, the count in the last-sync label; for 42 the label shows 42
                            // followed by the books_found text.
                            int maxItem = cursor.getInt(cursor.getColumnIndex("max_item"));
                            mBookStoreAdapter.setMaxItem(maxItem);
                            if (mLastSyncView != null) {
                                int bookFound = cursor.getInt(cursor.getColumnIndex("max_item"));
                                mLastSyncView.setText(bookFound + mBooksFoundString);
                            }
                            break;
                        // Other status values leave the screen as it is.
                        default:
                            break;
                    }
                } else {
                    // First loading of this tab
                    if(mFirstBookLoad) {
                        // mFirstBookLoad makes an empty status cursor trigger loadPage only once,
                        // even if the loader delivers the empty result again.
                        mFirstBookLoad = false;
                        loadPage();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Bad loader id " + id);
        }
    }

    /**
     * Reached from both the missing-row and the NOT_LOAD cases; mItemType, mCategoryCode and mSort
     * are read when the posted runnable runs.
     */
    protected void loadPage() {
        // Load the first page on a later pass of the message loop
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                EntitesController.loadFirstCategoryPage(getActivity(), mItemType, mCategoryCode, mSort);
            }
        });
    }

    @Override
    protected void clearItemType() {
        EntitesController.clearItemType(getActivity(), mItemType, mCategoryCode);
    }
}
