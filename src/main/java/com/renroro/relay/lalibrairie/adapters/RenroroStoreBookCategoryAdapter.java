/*
 * Store book list adapter that leaves next-page loading to a callback given at construction.
 * loadNextItemPage, a hook of the base class, only calls loadNextPage on that callback, so a null
 * callback makes it throw.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * La Librairie specific Book List Adapter
 *
 */
public class RenroroStoreBookCategoryAdapter extends RenroroStoreBookAdapter  {

	public interface LoadNextPage {
		public void loadNextPage();
	}

	private LoadNextPage mLoadNextPage;

	public RenroroStoreBookCategoryAdapter(Context context, Cursor cur, int itemType, String sort, LoadNextPage loadNextPage)
	{
		super(context, cur, itemType, sort);
		mLoadNextPage = loadNextPage;
	}

	@Override
	protected void loadNextItemPage(Context context) {
		mLoadNextPage.loadNextPage();
	}

}
