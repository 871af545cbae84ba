/*
 * Cursor-backed list of store books that requests the next page of items as the user scrolls
 * toward the end of the loaded rows. changeCursor caches the column indexes by name and moves the
 * trigger position to four rows before the cursor's end. getView fires a single load once a row
 * past that trigger is drawn, then waits for the next cursor. Once a total item count is known
 * through setMaxItem, loads stop when the trigger reaches four rows before that total, and
 * resetNextPage starts the whole cycle again.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.entities.BookStoreView;
import com.renroro.relay.lalibrairie.entities.BookStoreViewHolder;

public class RenroroStoreBookAdapter extends CursorAdapter {

    /**
     * How many rows before the end of the loaded data the next page is requested.
     */
    private static final int BEFORE_POSITION = 4;

    private LayoutInflater mInfalInflater;

    /**
     * Column indexes set only in changeCursor and read by bindView.
     */
    private int mTitleIdx;
    private int mAllAuthorsIdx;
    private int mPriceIdx;
    private int mPrevPriceIdx;
    private int mThumbnailIdx;
    /**
     * Item type and sort order passed to the page loader.
     */
    private int mItemType;
    private String mSort;
    /**
     * Whether a next-page request may still be posted; cleared as soon as one request is posted.
     */
    private boolean mIsLoadNextPage;

    /**
     * Row position past which the next page is requested; it only moves forward until
     * resetNextPage.
     */
    private int mLoadNextPagePosition;
    /**
     * Total item count; zero or below means the total is unknown.
     */
    private int mMaxItem;

    public RenroroStoreBookAdapter(Context context, Cursor c, int itemType, String sort) {
        super(context, c, false);
        mInfalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemType = itemType;
        mSort = sort;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Expects the view's tag to hold a BookStoreViewHolder and fills it from the current
        // cursor row.
        BookStoreViewHolder holder = (BookStoreViewHolder) view.getTag();
        holder.setTitleText(cursor.getString(mTitleIdx));
        holder.setAuthorText(cursor.getString(mAllAuthorsIdx));
        holder.setPriceText(cursor.getString(mPriceIdx));
        holder.setPreviousPriceText(cursor.getString(mPrevPriceIdx));
        holder.setCoverUrl(cursor.getString(mThumbnailIdx));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        BookStoreView bookStoreView = new BookStoreView(context, mInfalInflater);
        return bookStoreView.getView();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean goNext = true;
        View view = null;
        // One try; a row that cannot be built shows as an empty cell
        while (goNext) {
            try {
                view = super.getView(position, convertView, parent);
                goNext = false;
            } catch (Exception e) {
                Log.e("RenroroStoreBookAdapter", e.getLocalizedMessage());
                e.printStackTrace();
                // The same call fails the same way again, so an empty cell is shown instead.
                view = newView(mContext, getCursor(), parent);
                goNext = false;
            }
        }
        // With 20 rows loaded the trigger is 16, so drawing row 17 posts one load and clears the
        // flag, and later rows do not request again.
        if (mIsLoadNextPage && position > mLoadNextPagePosition) {
            mIsLoadNextPage = false;
            loadNextItemPage(mContext);
        }
        return view;
    }

    /**
     * The load is posted to a handler on the calling thread's looper, so it runs after getView
     * returns rather than inside it.
     */
    protected void loadNextItemPage(final Context context) {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                EntitesController.loadNextItemPage(context, mItemType, mSort);
            }
        });
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        if (cursor != null) {
            mTitleIdx = cursor.getColumnIndex("title");
            mAllAuthorsIdx = cursor
                    .getColumnIndex("all_authors");
            mPriceIdx = cursor.getColumnIndex("price");
            mThumbnailIdx = cursor
                    .getColumnIndex("cover_thumbnail_url");
            mPrevPriceIdx = cursor
                    .getColumnIndex("previous_price");

            // Next page is requested when scrolling past this position
            int newPositionNextPage = cursor.getCount() - BEFORE_POSITION;
            // The trigger only moves forward. For example, a 40-row cursor sets it to 36, while a
            // cursor with fewer rows than before leaves the trigger and the flag unchanged.
            if (newPositionNextPage > mLoadNextPagePosition) {
                mLoadNextPagePosition = newPositionNextPage;
                // With a known total, checkMaxItem decides whether to allow the load; otherwise
                // loading is enabled again.
                if (mMaxItem > 0) {
                    checkMaxItem();
                } else {
                    mIsLoadNextPage = true;
                }
            }
        }
    }

    /**
     * Rechecks the load flag only when the total actually changes.
     */
    public void setMaxItem(int maxItem) {
        if (mMaxItem != maxItem) {
            mMaxItem = maxItem;
            checkMaxItem();
        }
    }

    private void checkMaxItem() {
        if (mMaxItem > 0) {
            // With a total of 40 the cut-off is 36: a trigger of 36 stops further loads, while a
            // trigger of 16 leaves loading enabled.
            if (mMaxItem - BEFORE_POSITION <= mLoadNextPagePosition) {
                mIsLoadNextPage = false;
            } else {
                mIsLoadNextPage = true;
            }
        }
    }

    /**
     * Marks the total unknown and sets the trigger to 0, so the next cursor with more than four
     * rows sets a new trigger.
     */
    public void resetNextPage() {
        mMaxItem = -1;
        mLoadNextPagePosition = 0;
        mIsLoadNextPage = true;
    }

    /**
     * Changes only the sort used by later page loads; it does not reset paging.
     */
    public void setSort(String sort) {
        mSort = sort;
    }
}
