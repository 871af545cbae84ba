/*
 * Hosts a pager of library tabs above a bottom bar that shows the last sync time, a view-mode
 * toggle and a sort-order popup. onCreateView inflates the layout and finds the views;
 * onActivityCreated, which must run after it, builds the LibraryPagerAdapter from the default
 * SharedPreferences and wires each bar control to that adapter. It also asks AccountManager for a
 * token for the first account of this app's type, which OnTokenAcquired stores in token. The
 * last-sync TextView sits in a static field so setTextToLastSynch can reach it without an
 * instance.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.LibraryPagerAdapter;
import com.renroro.relay.lalibrairie.entities.RenroroPopupMenu;

import java.io.IOException;

public class LibraryFragment extends SherlockFragment {
	public static final int MAX_RESULTS_IN_DYNAMICSEARCH = 3;
	public static final int MIN_COUNT_FOR_SEARCH = 1;
	public static final int SEARCH_PROGRESS_ID = 555;
	/**
	 * Preference key whose string value is shown after the "latest sync" label.
	 */
	public static final String PARAM_LAST_SYNC = "last_sync";
	private static final String TAG = "LibraryActivity";

	public static final String TAB_NUM = "TAB_NUM";

	private SharedPreferences mPref;

	private String[] mBottomMenuItemArray;
	private OnTokenAcquired mOnTokenAcquiredCallback;
	private int mTextColor;

	/**
	 * Static and shared by all instances: each onCreateView overwrites it, so it points at the
	 * most recently created view.
	 */
	private static TextView mLatestSynch;
	private TextView mSortOrderView;
	private TextView mViewTypeView;

	private RenroroPopupMenu mBottonPopupMenu;

	private View.OnClickListener onClickListener;

	LibraryPagerAdapter mLibraryPagerAdapter;
	ViewPager mViewPager;

	private AccountManager mAccountManager;
	private Account[] mAccounts;

	private String token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_library, container,
				false);
		mViewPager = (ViewPager) rootView.findViewById(R.id.pager);

		PagerTabStrip pagerTabStrip = (PagerTabStrip) rootView
				.findViewById(R.id.pager_title_strip);
		pagerTabStrip.setTabIndicatorColor(getResources().getColor(
				R.color.light_green));
		pagerTabStrip.setDrawFullUnderline(true);

		View bottomMenu = rootView.findViewById(R.id.bottom_menu);
		// Returning true consumes touches that reach the bar itself, so they stop there instead of
		// passing to views beneath it.
		bottomMenu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mLatestSynch = (TextView) bottomMenu.findViewById(R.id.last_sync);
		mViewTypeView = (TextView) bottomMenu.findViewById(R.id.view_type);
		mSortOrderView = (TextView) bottomMenu.findViewById(R.id.sort_order);
		return rootView;
	}

	/**
	 * Call when parent activity is just created Initialize all the views and
	 * event listener
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String[] tabsName = getResources().getStringArray(
				R.array.library_tab_name);
		mLibraryPagerAdapter = new LibraryPagerAdapter(
				getChildFragmentManager(), tabsName, mPref);
		mViewPager.setAdapter(mLibraryPagerAdapter);

		mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// An empty default means no sync has been recorded, and the label keeps its layout text.
		String lastSynch = mPref.getString(PARAM_LAST_SYNC, "");
		if (!TextUtils.isEmpty(lastSynch))
			mLatestSynch.setText(getResources().getString(
					R.string.library_bottom_menu_latest_sync)
					+ " " + lastSynch + ".");

		// Toggles the adapter's mode first, so the icon read afterwards matches the new mode.
		mViewTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLibraryPagerAdapter.changeFragmentViewMode();
				mViewTypeView.setBackgroundResource(mLibraryPagerAdapter
						.getFragmentViewModeIcon());
			}
		});
		mViewTypeView.setBackgroundResource(mLibraryPagerAdapter
				.getFragmentViewModeIcon());

		mBottomMenuItemArray = getResources().getStringArray(
				R.array.library_bottom_menu_item);
		// The adapter's sort order is an index into library_bottom_menu_item, the same array the
		// popup lists, so index and label stay in step.
		mSortOrderView.setText(mBottomMenuItemArray[mLibraryPagerAdapter
				.getFragmentBooksSortOrder()]);
		mSortOrderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When isDismissTime reports true the click is ignored; otherwise the click
				// toggles the popup open or closed.
				if (!mBottonPopupMenu.isDismissTime()) {
					if (mBottonPopupMenu.isShowing()) {
						mBottonPopupMenu.dismiss();
					} else {
						mBottonPopupMenu.measureMenu();
						// The negative y offset lifts the popup from below the anchor to above it.
						// For example, with a menu 300 px tall and an anchor 40 px tall, the
						// offset is -353, so the popup's bottom sits 13 px above the anchor's top.
						mBottonPopupMenu.showAsDropDown(v, 0, -(mBottonPopupMenu
								.getMenuHeight() + v.getHeight() + 13));
					}
				}
			}
		});
		mTextColor = getResources().getColor(android.R.color.white);
		// Each popup item carries its position as an Integer tag. Clicking one closes the popup,
		// hands that index to the adapter as the sort order, and shows the matching label.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissBottomPopupMenu();
				int sortOrderMenuNum = (Integer) v.getTag();
				mLibraryPagerAdapter.setFragmentBooksSortOrder(sortOrderMenuNum);
				mSortOrderView.setText(mBottomMenuItemArray[sortOrderMenuNum]);
			}
		};
		// Built after onClickListener exists so it can be attached right away. Both bar listeners
		// reach the popup through this field, which is set before any click can run.
		mBottonPopupMenu = new RenroroPopupMenu(getActivity(),
				mBottomMenuItemArray, R.drawable.popup_top_dark,
				R.layout.library_context_menu,
				R.layout.library_context_menu_item, mTextColor, mTextColor);
		mBottonPopupMenu.setOnClickListener(onClickListener);
		
	     // Get account token 
        mAccountManager = AccountManager.get(getActivity());
        mAccounts = mAccountManager.getAccountsByType("com.renroro.relay.lalibrairie");

        // With no account of this type no token request is made, and token stays null.
        if(mAccounts.length!=0){
        	// The callback is created once and reused if onActivityCreated runs again.
        	if (mOnTokenAcquiredCallback == null) {
        		mOnTokenAcquiredCallback = new OnTokenAcquired();
        	}

        	// Passing the activity lets AccountManager start any login or consent screen it needs.
        	// With a null handler, the callback runs on the main thread once the request
        	// completes.
        	mAccountManager.getAuthToken(
        			mAccounts[0], // Account retrieved using getAccountsByType()
        			"authtoken",            // Auth scope
        			null,           // Authenticator-specific options
        			getActivity(),             // Your activity
        			mOnTokenAcquiredCallback, // Callback called when the request completes
        			null);   
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the popup so it is not left showing while the fragment is paused.
		dismissBottomPopupMenu();
	}

	private void dismissBottomPopupMenu() {
		if (mBottonPopupMenu != null) {
			mBottonPopupMenu.dismiss();
		}
	}

	/**
	 * Before any instance has created its view the field is null. Any exception is printed and
	 * swallowed, leaving the text unchanged.
	 */
	public static void setTextToLastSynch(String text) {
		try {
			mLatestSynch.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves from tab index 0 to tab index 2 and does nothing on any other tab. LibraryTabFragment
	 * calls it when the tab being shown loads no books.
	 */
	public void setCurretAllTab(){
		if(mViewPager.getCurrentItem()==0)
			mViewPager.setCurrentItem(2);
	}

	  private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
	        @Override
	        public void run(AccountManagerFuture<Bundle> result) {
	            // Get the result of the operation from the
	            // AccountManagerFuture.
	            Bundle bundle = null;
	            try {
	                // The callback runs only after the request has finished, so getResult returns
	                // at once. Any failure is logged and leaves bundle null, which ends the
	                // callback early.
	                bundle = result.getResult();
	            } catch (OperationCanceledException e) {
	                Log.e(TAG, "OperationCanceledException ", e);
	            } catch (AuthenticatorException e) {
	                Log.e(TAG, "AuthenticatorException ", e);
	            } catch (IOException e) {
	                Log.e(TAG, "IOException: " + e);
	            }

	            if (bundle == null) {
	                return;
	            }
	            // Kept in the token field; it stays null if no token arrives.
	            token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	            Log.d(TAG, "OnTokenAcquired in lib activity");
	        }
	    }
}
