/*
 * Shows the books of one catalog category, either as swipeable tabs when the launch intent says
 * the category has subcategories, or as a single category fragment in the frame layout otherwise.
 * While started, the activity stays bound to the background service. It also listens on the
 * application event bus, so an update in progress shows a non-cancelable dialog that closes when
 * the state changes. The action-bar search view places a live results container over the frame on
 * each keystroke and adds a search fragment on submit. Network failures are posted as messages to
 * a handler built with this activity, and the fragment-showing methods act only between onResume
 * and onPause.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.CategoryPagerAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.dialog.UpdateDialogFragment;
import com.renroro.relay.lalibrairie.entities.NetworkErrorHadler;
import com.renroro.relay.lalibrairie.entities.NetworkErrorHadlerInterface;
import com.renroro.relay.lalibrairie.entities.ShowBooksTwoColumnsFragment;
import com.renroro.relay.lalibrairie.fragment.NetworkProblemFragment;
import com.renroro.relay.lalibrairie.fragment.NoNetworkFragment;
import com.renroro.relay.lalibrairie.fragment.SearchFragment;
import com.renroro.relay.lalibrairie.fragment.ShowFragment;
import com.renroro.relay.lalibrairie.fragment.StoreCategoryTabFragment;
import com.renroro.relay.lalibrairie.fragment.StoreTabFragment;
import com.renroro.relay.lalibrairie.http.NoNetwork;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.service.RenroroServiceState;
import com.renroro.relay.lalibrairie.service.ServiceStausChangedEvent;
import com.renroro.relay.lalibrairie.utils.SearchTask;
import com.squareup.otto.Subscribe;

public class CategoryActivity extends BaseActivity implements ServiceConnection, NoNetwork, ShowBooksTwoColumnsFragment,NetworkErrorHadlerInterface {

    /**
     * Keys for the extras written by getIntent and read back in onCreate, so both sides must use
     * the same names.
     */
    private static final String EXTRA_HAS_SUBCATEGORY = "HAS_SUBCATEGORY";
    private static final String EXTRA_PARENT = "PARENT";
    private static final String EXTRA_PARENT_NAME = "PARENT_NAME";

    private static final String TAG = CategoryActivity.class.getSimpleName();
    public static final String PREFS_FIRST_SYNCH = "is_first_synch";

    /**
     * Container for the single category fragment, the search fragment, the live search container
     * and the network error fragments; every fragment lookup in this class reads this id.
     */
    private static final int FRAGMENT_FRAME_LAYOUT = R.id.category_layout;
    private CategoryPagerAdapter mAdapter;
    private ViewPager mPager;
    private Menu mMenu;
    /**
     * True between onResume and onPause. The fragment-showing methods return early when it is
     * false, so they do nothing while the activity is paused.
     */
    private boolean mShowFragments;
    private String mParent;
    /**
     * Non-null from the moment a dialog is created until it is dismissed; it is the only guard
     * against showing a second dialog.
     */
    private UpdateDialogFragment mUpdateDialog;
    private final String UPDATE_DIALOG_TAG = "UpdateDialog";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; serviceStatusChanged only
     * closes the dialog while it is null.
     */
    private RenroroService mService = null;
    private SearchView searchView;
    /**
     * Records whether searchFragment was added on submit, so collapsing the search view knows
     * whether it must be removed.
     */
    private boolean isSearchShown = false;
    private Fragment searchFragment;
    /**
     * Live result view added straight to the frame layout, outside any fragment; it is rebuilt on
     * each non-empty keystroke.
     */
    private LinearLayout searchedContainer;
    /**
     * Last text seen by onQueryTextChange, used to detect a change from non-empty to empty, which
     * collapses the search view.
     */
    private String previousText = "";
    private NetworkErrorHadler mNetworkHandler = new NetworkErrorHadler(this);



    /**
     * Get the intent for this activity
     * 
     * @param context The calling context
     * @param hasSubcategory True if this active has a sub category
     * @param parentCategory The parent category
     * @param parentName The category name
     * @return Intent for this activity
     */
    public static Intent getIntent(Context context, boolean hasSubcategory, String parentCategory, String parentName){
        // onCreate reads these three extras back; hasSubcategory chooses between the tab pager and
        // the single fragment.
        Intent intent = new Intent(context, CategoryActivity.class);
        intent.putExtra(EXTRA_HAS_SUBCATEGORY, hasSubcategory);
        intent.putExtra(EXTRA_PARENT, parentCategory);
        intent.putExtra(EXTRA_PARENT_NAME, parentName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        // Registered here and unregistered in onDestroy, so bus events reach serviceStatusChanged
        // for the whole life of the activity, including while it is stopped and unbound.
        RenroroApplication.getBus().register(this);

        // Requires an intent built by getIntent, since getExtras returns null when no extras were
        // put.
        Bundle extras = getIntent().getExtras();
        boolean hasSubcategory = extras.getBoolean(EXTRA_HAS_SUBCATEGORY);
        mParent = extras.getString(EXTRA_PARENT);
        String parentName = extras.getString(EXTRA_PARENT_NAME);

        /** Set current title */
        getSupportActionBar().setTitle(parentName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With subcategories the pager shows one tab per entry of the category_tab_name array, and
        // the adapter receives those names and mParent. Without them, mPager and mAdapter stay
        // null.
        if(hasSubcategory){
            PagerTabStrip pagerTabStrip = (PagerTabStrip)  findViewById(R.id.pager_title_strip);
            pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.light_green));
            pagerTabStrip.setDrawFullUnderline(true);
            String[] categoryTabNames = getResources().getStringArray(R.array.category_tab_name);
            /** The pager adapter, which provides fragments for each tab */
            mAdapter = new CategoryPagerAdapter(getSupportFragmentManager(),categoryTabNames, mParent);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.setAdapter(mAdapter);
            mPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        }else{
           // Without subcategories a single StoreCategoryTabFragment for mParent is placed in the
           // frame layout through ShowFragment, and no pager is set up.
           StoreCategoryTabFragment fragment = StoreCategoryTabFragment.newCategoryInstance(Catalog.Item.TYPE_CATEGORIES, 0, mParent, "", true);
           ShowFragment showFragment = new ShowFragment(getSupportFragmentManager(), FRAGMENT_FRAME_LAYOUT, fragment);
           showFragment.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mShowFragments = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unbindService in onStop; onServiceConnected runs again on each start.
        bindService(new Intent(this, RenroroService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShowFragments = false;
    }

    @Override
    protected void onStop() {
        // Unbinding before super.onStop pairs with the bind in onStart. onServiceDisconnected is
        // not called for an explicit unbind, so mService keeps its last value until the next
        // connect.
        unbindService(this);
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A local bind to RenroroService returns its RenroroServiceBinder, which hands back the
        // service instance itself.
        mService = ((RenroroService.RenroroServiceBinder) service).getService();
        // A state change posted while unbound is not seen, so an update already running shows here.
        if (mService.getState() == RenroroServiceState.ST_UPDATING) {
            showUpdateDialog();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Reached when the connection drops unexpectedly. Clearing mService makes later status
        // events only close the dialog, and any dialog already open is closed here.
        mService = null;
        dismissUpdateDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RenroroApplication.getBus().unregister(this);
    }

    /**
     * Needs the pager, so it applies only when the category has subcategories. It also refreshes
     * the menu through initMenu with the saved mMenu.
     */
    private void setCurrentFrameItem(int position) {
        getSupportActionBar().setSelectedNavigationItem(position);
        mPager.setCurrentItem(position, false);
        initMenu(mMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getSupportMenuInflater().inflate(R.menu.base_home, menu);

        // initMenu runs on the freshly inflated menu, and the menu is kept in mMenu for later
        // refreshes.
        initMenu(menu);

        /** Saving the menu */
        mMenu = menu;


                searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

                menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {

                        return true; // Return true to expand action view
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                     // Collapsing resets the last query and takes down both search displays: the
                     // submitted search fragment, if one was added, and the live results
                     // container.
                     previousText = "";
                        if (isSearchShown){
                            getSupportFragmentManager().beginTransaction().remove(searchFragment).commit();
                            isSearchShown = false;
                        }
                        // The view leaves the frame layout but the field still holds it;
                        // onQueryTextChange removes it again before adding a new one.
                        if (searchedContainer != null) {
                            ((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).removeView(searchedContainer);
                        }
                        return true;  // Return true to collapse action view
                    }
                });

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String s) {



                        // Hides the soft keyboard before the results fragment is added.
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        // Change to the search fragment
                        SearchFragment.searchKeyWords = s;
                        // The query reaches SearchFragment through the static field set just
                        // above, not through arguments. If the fragment now in the frame is an
                        // earlier SearchFragment it is detached. Any other fragment stays, and the
                        // new SearchFragment is added over it.
                        searchFragment = fm.findFragmentById(FRAGMENT_FRAME_LAYOUT);
                        if (searchFragment instanceof SearchFragment) ft.detach(searchFragment);


                        searchFragment = new SearchFragment();
                        ft.add(FRAGMENT_FRAME_LAYOUT, searchFragment);

                        ft.commit();
                        // Marks that searchFragment must be removed when the search view
                        // collapses.
                        isSearchShown = true;
                        // Returning false lets the SearchView also run its default submit
                        // handling.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        // Each non-empty keystroke discards the previous live container and builds
                        // a new one, which a fresh SearchTask fills. Example: typing "ab" builds
                        // two containers and runs two tasks, and only the second container stays
                        // attached, so the first task's results land in a detached view.
                        if (s.length() >= 1) {
                            ((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).removeView(searchedContainer); // Remove this and his content
                            searchedContainer = new LinearLayout(getApplicationContext()); // regenerate a new whole one
                            SearchTask.setupContainer(CategoryActivity.this, searchedContainer, searchView);
                            ((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).addView(searchedContainer); // Add the container to the page layout
                            SearchTask task = new SearchTask(CategoryActivity.this, searchedContainer, s);
                            task.execute();
                        } else if (searchedContainer != null) {
                            ((FrameLayout) findViewById(FRAGMENT_FRAME_LAYOUT)).removeView(searchedContainer); // Remove this and his content

                        }

                        // Detects the field being cleared: previousText "a" and s "" trigger the
                        // collapse, while "" to "" does not. The collapse is posted, so it runs
                        // after this listener call has returned.
                        if ((s.length() == 0) && (previousText.length() > 0)) {

                            searchView.post(new Runnable() {
                                @Override
                                public void run() {

                                    menu.findItem(R.id.action_search).collapseActionView();
                                    previousText = "" ;
                                }
                            });

                        }

                        // Stored after the check above, so that check compares against the text
                        // from before this change.
                        previousText = s;

                        return false;
                    }
                });

        return true;
    }

    @Subscribe
    public void serviceStatusChanged(final ServiceStausChangedEvent event){
        // Events come from the service's threads; the dialog is shown and closed on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no service reference, any event only closes the dialog, whatever state it
                // carries.
                if(mService == null){
                    dismissUpdateDialog();
                    return ;
                }

                RenroroServiceState state = event.getState();
                // Only ST_UPDATING shows the dialog and every other state closes it. Repeated
                // UPDATING events are absorbed by the null check in showUpdateDialog.
                if(state == RenroroServiceState.ST_UPDATING){
                    showUpdateDialog();
                }else{
                    dismissUpdateDialog();
                }
            }
        });
    }

    /**
     * The null check keeps a second dialog from being shown over the first. IllegalStateException
     * from showing after state is saved is logged, and the field is cleared so a later update
     * shows the dialog.
     */
    public void showUpdateDialog(){
        try{
            if(mUpdateDialog == null){
                mUpdateDialog = new UpdateDialogFragment();
                mUpdateDialog.setCancelable(false);
                mUpdateDialog.show(getSupportFragmentManager(), UPDATE_DIALOG_TAG);
            }

        }catch(IllegalStateException e){
            Log.v(TAG, e.toString());
            mUpdateDialog = null;
        }
    }

    public void dismissUpdateDialog(){
        // If dismiss throws, mUpdateDialog keeps its value and the next call tries again. Until
        // then showUpdateDialog does not create a new dialog.
        if(mUpdateDialog != null){
            try{
                mUpdateDialog.dismiss();
                mUpdateDialog = null;
            }catch(IllegalStateException e){
                Log.v(TAG, e.toString());
            }
        }
    }

    @Override
    public void showNoNetwork() {
        // Sends only a message code to mNetworkHandler instead of changing fragments here, so the
        // change happens when the handler processes the message.
        mNetworkHandler.sendEmptyMessage(NetworkErrorHadler.MSG_SHOW_NO_NETWORK);
    }

    @Override
    public void showNetworkProblem() {
        mNetworkHandler.sendEmptyMessage(NetworkErrorHadler.MSG_SHOW_NETWORK_PROBLEM);
    }

    /**
     * Show the No Network Fragment
     */
    @Override
    public void showNoNetworkFragment(){
        if(mShowFragments != true){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(FRAGMENT_FRAME_LAYOUT);
        // The error fragment is placed only when the frame is empty. If any fragment is already
        // there, including an earlier error fragment, the transaction commits with no operations.
        if(fragment == null){
            Fragment noNetworkFragment = new NoNetworkFragment();
            ft.replace(FRAGMENT_FRAME_LAYOUT, noNetworkFragment);
        }

        ft.commit();
    }

    @Override
    public void showNetworkProblemFragment(){
        if(mShowFragments != true){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(FRAGMENT_FRAME_LAYOUT);

        // Same rule as showNoNetworkFragment: a fragment already in the frame blocks this one, and
        // the commit is then empty.
        if(fragment == null){
            Fragment networkProblemFragment = new NetworkProblemFragment();
            ft.replace(FRAGMENT_FRAME_LAYOUT, networkProblemFragment);
        }

        ft.commit();
    }

    @Override
    public void onNoNetworkRetry(View v) {
        if(mShowFragments != true){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(FRAGMENT_FRAME_LAYOUT);
        // Clears the frame so that a later error call finds it empty and can show its fragment
        // again, then asks EntitesController to reload with this activity.
        if(fragment != null)
            ft.remove(fragment);
        ft.commit();

        EntitesController.reload(this);
    }

    /**
	 * Show the BookFragment
	 * @param itemType The item type
	 */
    @Override
    public void showBooksTwoColumnsFragment(int itemType){

        if(mShowFragments != true){
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = fm.findFragmentById(FRAGMENT_FRAME_LAYOUT);
        // Back returns to the previous frame content. The fragment looked up just above is
        // overwritten by the new StoreTabFragment.
        ft.addToBackStack(null);

        fragment = StoreTabFragment.newInstance(itemType, 0, "");
        ft.replace(FRAGMENT_FRAME_LAYOUT, fragment);
        ft.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


}
