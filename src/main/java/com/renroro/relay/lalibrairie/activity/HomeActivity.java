package com.renroro.relay.lalibrairie.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.ActionBarArrayAdapter;
import com.renroro.relay.lalibrairie.adapters.HomePagerAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.dialog.UpdateDialogFragment;
import com.renroro.relay.lalibrairie.entities.NetworkErrorHadler;
import com.renroro.relay.lalibrairie.entities.NetworkErrorHadlerInterface;
import com.renroro.relay.lalibrairie.entities.ShowBooksTwoColumnsFragment;
import com.renroro.relay.lalibrairie.fragment.NetworkProblemFragment;
import com.renroro.relay.lalibrairie.fragment.NoNetworkFragment;
import com.renroro.relay.lalibrairie.fragment.SearchFragment;
import com.renroro.relay.lalibrairie.fragment.SelectionFragment;
import com.renroro.relay.lalibrairie.fragment.SelectionGroupFragment;
import com.renroro.relay.lalibrairie.fragment.ShowFragment;
import com.renroro.relay.lalibrairie.fragment.StoreTabFragment;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.http.NoNetwork;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.service.RenroroServiceState;
import com.renroro.relay.lalibrairie.service.ServiceStausChangedEvent;
import com.renroro.relay.lalibrairie.user.SynchTask;
import com.renroro.relay.lalibrairie.utils.SearchTask;
import com.rennobex.bookeenreaderlib.RMSDKSettings;
import com.rennobex.bookeenreaderlib.ReaderView;
import com.squareup.otto.Subscribe;

import java.util.concurrent.RejectedExecutionException;

/**
 * The Class HomeActivity is the MAIN activity of the app. <br>
 * It will show two tab : the library and the store.
 */
public class HomeActivity extends BaseActivity implements ServiceConnection, ShowBooksTwoColumnsFragment, NoNetwork, NetworkErrorHadlerInterface, ActionBar.OnNavigationListener {

    /** The Constant TAG. */
    private static final String TAG = HomeActivity.class.getSimpleName();

    /** The Constant EXTRA_LAUNCH. */
    public static final String EXTRA_LAUNCH = "extra_lauch";

    public static final String EXTRA_REDIRECT_SEARCH = "extra_redirect_search";

    public static final String EXTRA_REDIRECT_LIBRARY = "extra_redirect_library";

    /** The Constant KEY_ID. */
    public static final String KEY_ID = "id";

    /** The Constant SEARCH_PROGRESS_ID. */
    public static final int SEARCH_PROGRESS_ID = 555;

    /**
     * When the search dynamic, need of a minimum of one letter, in order to send a request
     */
    public static final int MIN_COUNT_FOR_SEARCH = 1;

    /**
     * For the dynamic Search, the maximum results to show
     */
    public static final int MAX_RESULTS_IN_DYNAMICSEARCH = 3;

    /**
     * The HOME_BASE_LAYOUT.
     */
    public static final int HOME_BASE_LAYOUT = R.id.home_base_layout;

    /** public String striving to detect the first time login. */
    public static final String PREFS_FIRST_SYNCH = "is_first_synch";

    /** show fragments if activity resume. */
    private boolean mShowFragments;

    /** Text Dialog for update catalog. */
    private UpdateDialogFragment mUpdateDialog;

    /** The Constant UPDATE_DIALOG_TAG. */
    private final String UPDATE_DIALOG_TAG = "UpdateDialog";

    /** service. */
    private RenroroService mService = null;

    private Fragment searchFragment;

	private boolean isSearchShown=false;
	
	private Menu mMenu = null;

	private SearchView searchView;
	
	private MenuItem searchMenuItem;
	
	private SharedPreferences mPref;
	
	/**
	 * Text from the previous query change, compared to detect the text becoming empty.
	 */
	private String previousText="";
	
	private LinearLayout searchedContainer;
	
    /** The pager for the view pager section. */
    private ViewPager mPager;

    /** The pager adapter. */
    private HomePagerAdapter mAdapter;

    /** The first time entry into the catalog page. */
    private boolean ignoreFirstNavigation;
    
    /**
     * True from onCreate until the first tab change after the initial navigation callback. Read by
     * showNoNetworkFragment to redirect once to the library instead of showing the overlay.
     */
    private boolean onFirstLaunch;
    
    private NetworkErrorHadler mNetworkHandler = new NetworkErrorHadler(this);
    
    /**
     * Used to send explicitly Intent to the activity
     * 
     * @param tabNum
     * @return
     */
    public static Intent getSwitchIntent(Context context, int tabNum) {
        Intent intent = new Intent(context, HomeActivity.class);
        // tabNum is a pager position: 0 is the library and 1 is the store.
        intent.putExtra(EXTRA_LAUNCH, tabNum);
        return intent;
    }
    
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        RenroroApplication.getBus().register(this);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        ignoreFirstNavigation = true;
        onFirstLaunch = true;

        // Don't remove this line: RMSDKui needs to know the Display Pixel Pitch (density of pixels).
        ReaderView.initDpi(this);
        Intent serviceIntent = new Intent(getApplicationContext(), RenroroService.class);
        // Started as well as bound, so unbinding in onStop does not end the service.
        startService(serviceIntent);
        
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  

        Context context = getSupportActionBar().getThemedContext();
        ActionBarArrayAdapter list = new ActionBarArrayAdapter(context, R.layout.custom_list_item, R.array.main_menu_item);
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

        getSupportActionBar().setListNavigationCallbacks(list, this);

        // add all page to adapter
        mAdapter = new HomePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.home_pager);
        mPager.setAdapter(mAdapter);
        mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // Defaults to the store tab (1) unless EXTRA_LAUNCH names another.
        int launchFragment = HomePagerAdapter.STORE;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_LAUNCH)) {
            launchFragment = extras.getInt(EXTRA_LAUNCH);
        }
        setCurrentFrameItem(launchFragment);
        
        if (!HttpRequestManager.isNetworkConection(this)) {
            showNoNetwork();
        }
        
        setupMenuAndButton();
    }
    
    /**
     * Setup the menu button visible or not
     */
    private void setupMenuAndButton() {
        if (getSherlock().getActionBar() != null) {
            getSherlock().getActionBar().setHomeButtonEnabled(false);
            getSherlock().getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        if (mMenu != null) {
            boolean visible;
            // The sync action is shown only on the library tab (0) and only when a user is logged
            // in. mMenu is null until onCreateOptionsMenu has run.
            visible = mPager.getCurrentItem() == HomePagerAdapter.LIBRARY && BaseActivity.getLoginToken() != null;
            mMenu.findItem(R.id.action_sync).setVisible(visible);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int launchFragment = HomePagerAdapter.STORE;
        Bundle extras = intent.getExtras();
        // A search redirect takes priority over EXTRA_LAUNCH. Without either extra, the store tab
        // (1) is shown.
        if (extras != null && extras.containsKey(EXTRA_REDIRECT_SEARCH)) {
            setSearchFrameItemFromBack(extras.getString(EXTRA_REDIRECT_SEARCH));
        } else {
            if (extras != null && extras.containsKey(EXTRA_LAUNCH)) {
                launchFragment = extras.getInt(EXTRA_LAUNCH);
            }
            setCurrentFrameItem(launchFragment);
        }
        if (!HttpRequestManager.isNetworkConection(this)) {
            showNoNetwork();
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        /** to connect to service. */
        Intent  mIntentBindService = new Intent(this, RenroroService.class);
        // Paired with unbindService in onStop. While unbound, mService may be null.
        bindService(mIntentBindService, this, Context.BIND_AUTO_CREATE);
    }
    
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // mMenu may still be null here. initMenu guards against that.
        initMenu(mMenu);
        mShowFragments = true;
        synch();
    }
    
    private void synch() {
        if (LoginActivity.isNeedToSynch) {
            if (mService != null && !mService.getState().equals(RenroroServiceState.ST_UPDATING)) {
                if (BaseActivity.getLoginToken() != null) {
                    if (RMSDKSettings.isDeviceActivated()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SynchTask.executeSynchTask(HomeActivity.this, BaseActivity.getLoginToken());                        
                            }
                        });
                        // The flag is cleared only when every condition above holds. Otherwise the
                        // sync is retried on the next onResume or dialog dismissal.
                        LoginActivity.isNeedToSynch = false;
                    }
                }
            } 
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        mShowFragments = false;
        if (searchMenuItem != null )
        	if (searchMenuItem.isActionViewExpanded()) {
        		// Collapsing here runs the collapse listener, so search views do not outlive the
        		// pause.
        		searchMenuItem.collapseActionView();
        	}
    }
    
    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onStop()
     */
    @Override
    protected void onStop() {
        // Unbinds before the superclass stops, matching the bind in onStart.
        unbindService(this);
        super.onStop();
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bus registration in onCreate. Events are received until the activity is
        // destroyed.
        RenroroApplication.getBus().unregister(this);
    }
    
    /**
     * 
     * Change the tab int the ViewPager
     * 
     * @see com.actionbarsherlock.app.ActionBar.OnNavigationListener#onNavigationItemSelected(int, long)
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    	// ActionBar list navigation reports an initial selection once its callbacks are set. That
    	// first callback is swallowed so it cannot override the tab chosen from EXTRA_LAUNCH. It
    	// only clears the flag, which in turn lets setCurrentFrameItem clear onFirstLaunch.
    	if (ignoreFirstNavigation) {
    		ignoreFirstNavigation = false;
    	} else {
	    	setCurrentFrameItem(itemPosition);
	    	// Returning to the store tab resets it to the Renroro selection.
	    	if (itemPosition == HomePagerAdapter.STORE) {
	            mAdapter.setRenroroSelection();
	        }
	        setupMenuAndButton();
    	}
        return true;
    }
    
    /**
     * Method to change the tab in the viewPager, and hide fragemnts.
     * 
     * @param position
     */
    private void setCurrentFrameItem(int position) {
    	// If a step here throws RejectedExecutionException, the remaining steps are skipped and
    	// the error is only logged.
    	try {
	        // display this view page.
	        mPager.setCurrentItem(position, false);
	        closeFragment();
	        setNoNetworkFragment(position);
	        // display this tab on the ActionBar.
	        getSupportActionBar().setSelectedNavigationItem(position);
	        // onFirstLaunch stays true until the first navigation callback has cleared
	        // ignoreFirstNavigation. So the tab switches made during onCreate still count as the
	        // first launch.
	        if (!ignoreFirstNavigation) {
	            onFirstLaunch = false;
	        }
    	} catch (RejectedExecutionException e) {
    		Log.e(TAG, "RejectedExecutionException");
    	}
    }
    
    /**
     * 
     * Set the Library tab to show in the viewPager.
     * 
     */
    public void setLibraryFrameItem () { 
        setCurrentFrameItem(HomePagerAdapter.LIBRARY);
        mAdapter.setIsNeedToGoSelection(true);
    }
    
    /**
     * 
     * Set the Store tab to show in the viewPager, called when we want to put the mag Selection on screen
     * 
     */
    public void setStoreFrameItem () { 
        setCurrentFrameItem(HomePagerAdapter.STORE);
        // setRenroroSelection runs after the flag is set, while the store tab is already current.
        mAdapter.setIsNeedToGoSelection(true);
        mAdapter.setRenroroSelection();
    }
    
    /**
     * 
     * Set the Store tab to show in the viewPager, called when we want to put the new release Selection on screen
     * 
     */
    public void setStoreNewReleasesItem () {
        setCurrentFrameItem(HomePagerAdapter.STORE);
        mAdapter.setNewReleases();
    }

    /**
     * 
     * Set the Store tab to show in the viewPager, called when we want to put the groups Selection on screen
     * 
     */
    public void setStoreGroupsItem () {
        setCurrentFrameItem(HomePagerAdapter.STORE);
        mAdapter.setGroups();

    }
    
	/**
	 * Function to display an search fragment when an search action is proposed
	 * 
	 * @param previousSearch
	 *            Keywords to search
	 */
	private void setSearchFrameItemFromBack(String previousSearch) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The keywords are handed to SearchFragment through a static field, set before the
		// fragment is created.
		SearchFragment.searchKeyWords = previousSearch;
		searchFragment = fm.findFragmentById(HomeActivity.HOME_BASE_LAYOUT);
		searchFragment = new SearchFragment();
		ft.replace(HomeActivity.HOME_BASE_LAYOUT, searchFragment);
		ft.commit();
		// Read by the collapse listener to decide whether searchFragment must be removed.
		isSearchShown = true;
	}

	/*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    	super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.base_home, menu);

        // keep a reference to the menu.
        mMenu = menu;
      
        initMenu(menu);
        
        // Search submenu functionalities
        searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		menu.findItem(R.id.action_search).setOnActionExpandListener(
				new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing resets the typed-text tracker and removes both the search
						// fragment and the quick-results container.
						previousText ="";
				        if (isSearchShown) {
				        	getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
				        	isSearchShown = false;
				        }
						if (searchedContainer != null) {
							((FrameLayout)findViewById(R.id.home_base_layout)).removeView(searchedContainer);
						}
						return true;
					}
				}
		);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        //    Hide the keyboard if the action button is pressed
		        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				// The full search replaces the quick results. The collapse listener clears both.
				setSearchFrameItemFromBack(query);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// With MIN_COUNT_FOR_SEARCH at 1, any non-empty text starts a request. Each change
				// replaces the previous results container with a fresh one.
				if (newText.length() >= MIN_COUNT_FOR_SEARCH){
					((FrameLayout)findViewById(R.id.home_base_layout)).removeView(searchedContainer);
					
					searchedContainer = new LinearLayout(getApplicationContext());
					SearchTask.setupContainer(HomeActivity.this,searchedContainer, searchView);
					((FrameLayout)findViewById(R.id.home_base_layout)).addView(searchedContainer);
					SearchTask task = new SearchTask(HomeActivity.this, searchedContainer, newText);
					task.execute();
				}
				else {
					if (searchedContainer != null) {
						((FrameLayout)findViewById(R.id.home_base_layout)).removeView(searchedContainer);
					}
				}
		        // Clearing text that was non-empty closes the search. previousText keeps the empty
		        // text reported on expand from collapsing it at once.
		        if(newText.length() == 0 && previousText.length() > 0) { 
		        	// Posted so the collapse runs after this listener has returned.
		        	searchView.post(new Runnable() {
						@Override
						public void run() {
					        menu.findItem(R.id.action_search).collapseActionView();
					        previousText ="";
						}
					});
		        }
		        previousText = newText;
				return false;
			}
		});
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.renroro.relay.lalibrairie.activity.BaseActivity#initMenu()
     */
    @Override
    protected void initMenu(Menu menu) {
        super.initMenu(menu);
        if (menu != null) {
            setupMenuAndButton();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        /** mService has to be finally a service object. */
        mService = ((RenroroService.RenroroServiceBinder) service).getService();

        // A state change broadcast while the activity was unbound is never received. The current
        // state is read on connect so an update already running still shows the dialog.
        RenroroServiceState state = mService.getState();
        Log.d(TAG, "onServiceConnected state " + state);
        if (RenroroServiceState.ST_UPDATING == state) {
            showUpdateDialog();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        dismissUpdateDialog();
    }

    /**
     * Bus event : listener of service status changes.
     * @param event service status changed event.
     */
    @Subscribe
    public void serviceStatusChanged(final ServiceStausChangedEvent event) {
        // Events come from the service's threads; the dialog is shown and closed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a bound service the update state cannot be trusted, so any dialog is removed.
                if (mService == null) {
                    dismissUpdateDialog();
                } else {
                	RenroroServiceState state = event.getState();
                	if (RenroroServiceState.ST_UPDATING == state) {
                	    showUpdateDialog();
                	} else {
                	    dismissUpdateDialog();
                	}
                }
            }
        });
    }

    /**
     * method for update dialog message.
     */
    public void showUpdateDialog() {
        try {
            if (mUpdateDialog == null) {
                mUpdateDialog = new UpdateDialogFragment();
                mUpdateDialog.setCancelable(false);
                mUpdateDialog.show(getSupportFragmentManager(), UPDATE_DIALOG_TAG);
            }
        } catch (IllegalStateException e) {
            Log.v(TAG, e.toString());
            // Not shown: a later update tries again.
            mUpdateDialog = null;
        }
    }

    /**
     *  Method for remove the dialog waiting
     */
    public void dismissUpdateDialog() {
        if (mUpdateDialog != null) {
            try {
                mUpdateDialog.dismiss();
                // If dismiss throws, the field stays set so a later call tries again. The field
                // also stops showUpdateDialog from stacking a second dialog.
                mUpdateDialog = null;
            }
            catch (IllegalStateException e) {
                Log.v(TAG, e.toString());
            }
        }
        // Sync is skipped while the service is updating. Ending the update dialog is therefore the
        // point where a pending sync gets another try.
        synch();
    }



	@Override
	public void showNoNetwork() {
	    // The same code goes to the handler now and is stored in the adapter, so later tab changes
	    // can resend it.
	    mNetworkHandler.sendEmptyMessage(NetworkErrorHadler.MSG_SHOW_NO_NETWORK); 
	    mAdapter.setNetworkErrorMsg(NetworkErrorHadler.MSG_SHOW_NO_NETWORK);
	}
	
	@Override
	public void showNetworkProblem() {
	    mNetworkHandler.sendEmptyMessage(NetworkErrorHadler.MSG_SHOW_NETWORK_PROBLEM);
	    mAdapter.setNetworkErrorMsg(NetworkErrorHadler.MSG_SHOW_NETWORK_PROBLEM);	    
	}
	
	
	private void setNoNetworkFragment(int position) {
        // The adapter keeps the last error code: 1 from showNoNetwork, 2 from showNetworkProblem,
        // 0 after a successful retry. Each tab change resends a non-zero code so the matching
        // overlay is shown again.
        int msg = mAdapter.getNetworkErrorMsg();
        if (msg != NetworkErrorHadler.MSG_NO_MESSAGE) {
            mNetworkHandler.sendEmptyMessage(msg);
        }
	}
	
    /**
     * Method used for create the fragment No Network and show it, with the new
     * syntax
     */
	@Override
    public void showNoNetworkFragment() {
        // The library tab (0) never gets this overlay, and none is shown while paused.
        if (mPager.getCurrentItem() != HomePagerAdapter.LIBRARY && mShowFragments) {
            // On the first launch without network, the app moves to the library tab instead of
            // covering the store. setLibraryFrameItem resends the stored error code, but the pager
            // is then on item 0, so this branch does not run again.
            if (onFirstLaunch) { 
            	onFirstLaunch = false;
            	setLibraryFrameItem();
            } else {
                Fragment fragment = new NoNetworkFragment();
                ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                        R.id.home_base_layout, fragment);
                showFragment.show();
            }
        }
    }
    
    /**
     * Method used for create the fragment Network Problem and show it, with the new
     * syntax 
     */
    @Override
    public void showNetworkProblemFragment() {
        if (mShowFragments) {
            Fragment fragment = new NetworkProblemFragment();
            ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                    R.id.home_base_layout, fragment);
            showFragment.show();
        }
    }

    @Override
	public void onNoNetworkRetry(View view) {
	    if (mShowFragments) {
    	    // Nothing happens while the device is still offline. Once it is online, the error code
    	    // is reset, the overlay and catalog cache are cleared, and the activity restarts.
    	    if (HttpRequestManager.isNetworkConection(this)) {
                mAdapter.setNetworkErrorMsg(NetworkErrorHadler.MSG_NO_MESSAGE);
    	        FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment fragment = fm.findFragmentById(R.id.home_base_layout);
                if (fragment != null) {
                    ft.remove(fragment);
                }
                ft.commit();
                EntitesController.clearCatalogCache(this);
                // This intent carries no extras, so the restarted activity opens on tab 1.
                Intent intent = new Intent(this, HomeActivity.class);
    	        finish();
    	        startActivity(intent);    	    }
	    }
	}

    /**
     * method used for create the fragment StoreTabFragment and show it,
     * with the new syntax
     */
    @Override
    public void showBooksTwoColumnsFragment(int itemType) {
        if (mShowFragments) {
            Fragment fragment = StoreTabFragment.newInstance(itemType, 0, "");
            ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                    R.id.home_base_layout, fragment, true);
            showFragment.show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    /**
     * method used for create the fragment StoreTabFragment and show it,
     * with the new syntax, this one sets the count and name of the fragment
     * 
     * @param itemType the data type of the new fragment
     * @param count the count for the new fragment
     * @param name the name of the new fragment
     */
    public void showBooksTwoColumnsFragment(int itemType, int count, String name) {
        if (mShowFragments) {
            // The count and name are applied after the fragment is shown, not through newInstance.
            Fragment fragment = StoreTabFragment.newInstance(itemType, 0, "");
            ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                    R.id.home_base_layout, fragment, true);
            showFragment.show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((StoreTabFragment)fragment).setCountAndName(count, name);
        }
    }
        
    /**
     * method used for create the fragment StoreTabFragment for a selection and show it
     * with the new syntax, this one sets the count and name of the fragment
     * 
     * @param itemType The data type of the new fragment
     * @param selectionId The id of the selection
     * @param count The count for the new fragment
     * @param name the name of the new fragment
     */
    public void showBooksTwoColumnsFragment(int itemType, int selectionId, int count, String name) {
        if (mShowFragments) {
            Fragment fragment = StoreTabFragment.newInstance(itemType, selectionId, 0, "");
            ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                    R.id.home_base_layout, fragment, true);
            showFragment.show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((StoreTabFragment)fragment).setCountAndName(count, name);
        }
    }

    /**
     * Method to show a collection of SelectionGroup
     */
    public void showSelectionGroupFragment() {
        Fragment fragment = new SelectionGroupFragment();
        ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                R.id.home_base_layout, fragment, true);
        showFragment.show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Method to show a collection of Group
     * 
     * @param ids the ids of the new fragment
     * @param name the name of the Group which contains the list
     * @param titles the titles of the new fragment
     * @param images the URL to the images for the new fragment
     * @param counts the counts of the new fragment
     */
    public void showSelectionsFragment(int[] ids, String name, String[] titles, String[] images, int[] counts) {
        Fragment fragment = SelectionFragment.newInstance(ids, name, titles, images, counts);
        ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(),
                R.id.home_base_layout, fragment, true);
        showFragment.show();
    }

    /**
     * method to close the fragment shown over the pager
     * of the main activity
     */
    public void closeFragment() {
        // Fragment transactions are skipped between onPause and onResume, when committing them
        // could throw. This also makes the call a no-op during onCreate, before the first
        // onResume.
        if (mShowFragments) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.home_base_layout);
            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_base_layout);
        // With no overlay, or only a network error overlay, Back leaves the activity. Otherwise
        // the default handling applies to the overlay.
        if (fragment == null 
                || fragment instanceof NoNetworkFragment
                || fragment instanceof NetworkProblemFragment) {
            finish();
        }
        super.onBackPressed();
    }
}
