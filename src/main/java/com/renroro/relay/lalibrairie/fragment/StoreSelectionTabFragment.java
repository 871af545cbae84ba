/*
 * Hosts the store's selection tab as three child fragments, a RenroroSelectionFragment with banner
 * and header, a NewReleasesFragment and a FeaturesFragment, each in its own container of
 * fragment_store_selection_tab. onActivityCreated first asks EntitesController to load the
 * selection, then adds each child only if its container is still empty.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;

/**
 * Represents tabs item selection
 *
 */
public class StoreSelectionTabFragment extends Fragment implements View.OnClickListener {
    private static final int STORE_FOR_FEATURES = R.id.store_for_fragment_features_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_store_selection_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EntitesController.loadSelection(getActivity());
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After recreation the child fragment manager restores the earlier children, so the lookup
        // prevents adding a second copy to the same container.
        Fragment fragment = fm.findFragmentById(R.id.store_for_fragment_selection_layout);
        if ( fragment == null) {
            fragment = new RenroroSelectionFragment();
            ((RenroroSelectionFragment) fragment).setIsNeedToShowBanner(true);
            ((RenroroSelectionFragment) fragment).setIsNeedToShowHeader(true);
            ft.add(R.id.store_for_fragment_selection_layout, fragment);
        }

        Fragment releasesFragment = fm.findFragmentById(R.id.store_for_fragment_release_layout);
        if (releasesFragment == null) {
            releasesFragment = new NewReleasesFragment();
            ft.add(R.id.store_for_fragment_release_layout, releasesFragment);
        }

        Fragment featuresFragment = fm.findFragmentById(R.id.store_for_fragment_features_layout);
        if (featuresFragment == null) {
            featuresFragment = new FeaturesFragment();
            ft.add(R.id.store_for_fragment_features_layout, featuresFragment);

        }
        // Committed even when every child already existed, in which case the transaction is empty.
        ft.commit();
    }

    @Override
    public void onClick(View v) {

    }
}
