/*
 * Two-page home pager, with the library at position 0 and the store at position 1. It keeps a
 * reference to the store fragment so callers can switch the store's inner tab. setNewReleases and
 * setGroups switch at once and clear the pending-selection flag. setRenroroSelection switches only
 * while that flag is set by setIsNeedToGoSelection(true). The adapter also stores a network error
 * message id that callers set and read back.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.renroro.relay.lalibrairie.fragment.RenroroStoreFragment;
import com.renroro.relay.lalibrairie.fragment.LibraryFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

	public static final int LIBRARY = 0;
	public static final int STORE = 1;
	/**
	 * Set when the pager instantiates the store page, whether getItem creates it or the
	 * FragmentManager re-attaches an existing one. Until then the set* navigation methods do
	 * nothing.
	 */
	private RenroroStoreFragment storeFragment;
	private boolean isNeedToGoSelection=false;

	private static final int NUM_ITEMS = 2;

	public HomePagerAdapter(FragmentManager fm) {
		super(fm);
	}
	public void setNewReleases()
	{
		if(storeFragment!=null)
		{
			storeFragment.setCurrentPageByIdx(RenroroStorePagerAdapter.NEW_RELEASES);
			isNeedToGoSelection=false;
		}
	}
	public void setGroups()
	{
		if(storeFragment!=null)
		{
			storeFragment.setCurrentPageByIdx(RenroroStorePagerAdapter.GROUPS);
			isNeedToGoSelection=false;
		}
	}
	public void setIsNeedToGoSelection(boolean is)
	{
		isNeedToGoSelection=is;
	}
	public void setRenroroSelection() {
		// The flag is not cleared here, so repeated calls keep switching to the selection tab
		// until setNewReleases, setGroups or setIsNeedToGoSelection(false) resets it.
		if(isNeedToGoSelection&&storeFragment!=null)
		{
			storeFragment.setCurrentPageByIdx(RenroroStorePagerAdapter.RENRORO_SELECTION);
		}
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment result;
		switch (position) {
		case LIBRARY:
			result = new LibraryFragment();
			break;
		case STORE:
			result = new RenroroStoreFragment();
			storeFragment = (RenroroStoreFragment)result;
			break;
		default:
			throw new IllegalArgumentException("No fragment for position " + position);
		}
		return result;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		if (position == STORE) {
			// After the fragments are recreated, FragmentPagerAdapter reuses the fragment held by
			// the FragmentManager and skips getItem, so the reference must also be taken here.
			storeFragment = (RenroroStoreFragment) item;
		}
		return item;
	}

	/**
	 * Both pages return true, and any other position throws.
	 */
	public boolean getHomeAsUp(int position) {
		boolean result;
		switch (position) {
		case LIBRARY:
		case STORE:
			result = true;
			break;
		default:
			throw new IllegalArgumentException("No case for position " + position);
		}
		return result;
	}
	/**
	 * Message id, 0 until setNetworkErrorMsg is called.
	 */
	private int mMsg;
	public void setNetworkErrorMsg(int msg)
	{
		mMsg=msg;
	}

	public int getNetworkErrorMsg() {
		return mMsg;
	}
}
