/*
 * Loads the selection groups asynchronously and shows them in a grid. onCreateView shows a
 * progress bar and asks EntitesController.getSelectionGroup to fetch them, passing a
 * ResultReceiver. When that receiver gets result code 1 with no error entry, displayGroups fills
 * the title, count and grid from the static list kept by RenroroStoreRestService. The isFromStore
 * argument only decides whether the bottom menu is shown.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.SelectionGroupAdapter;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.ExpandableHeightGridView;

public class SelectionGroupFragment extends Fragment{

    private View viewRoot;
    private ProgressBar mProgressBar;
    private final String TAG = "SelectionGroupFragment";
    private static final String KEY_IS_FROM_STORE = "key_from_store";
    private ResultReceiver mResultReceiver;
    private boolean isFromStore;

    public static SelectionGroupFragment newInstance(boolean isFromStore) {
        SelectionGroupFragment fragment = new SelectionGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_FROM_STORE, isFromStore);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_selection_group, null);
        mProgressBar = (ProgressBar) viewRoot.findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        Bundle arg = getArguments();
        // Arguments are absent when the fragment was built without newInstance; the flag then
        // defaults to false, which shows the bottom menu.
        if (arg != null) {
            isFromStore = arg.getBoolean(KEY_IS_FROM_STORE, false);
        } else {
            isFromStore = false;
        }

        // The Handler is bound to the thread running onCreateView, the main thread, so
        // onReceiveResult may touch views directly.
        mResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The progress bar is hidden for every result code, so a failed load leaves an
                // empty screen rather than a spinner.
                mProgressBar.setVisibility(View.GONE);
                // Only code 1 is handled: a bundle without RESULT_ERROR_CODE means success and
                // triggers displayGroups, one with it logs RESULT_ERROR_MESSAGE, and a null bundle
                // does nothing.
                if (resultCode == 1) {
                    if (null != resultData && !resultData.containsKey("RESULT_ERROR_CODE")) {
                        displayGroups();
                    } else if (null != resultData) {
                        Log.e(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
                    }
                }
            }
        };
        EntitesController.getSelectionGroup(getActivity(), mResultReceiver);
        return viewRoot;
    }

    /**
     * The count label and the adapter both read the same static list from RenroroStoreRestService.
     */
    private void displayGroups() {
        // getResources throws IllegalStateException when the fragment is detached; the catch then
        // leaves the view partly filled, for example with the click listener set but no title.
        try {
            viewRoot.findViewById(R.id.bottom_menu_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing but avoid getting it work behind
                }
            });
            // When opened from the store the container keeps the visibility given by the layout.
            if (!isFromStore) {
                viewRoot.findViewById(R.id.bottom_menu_container).setVisibility(View.VISIBLE);
            }
            ((TextView) viewRoot.findViewById(R.id.title_text)).setText(R.string.groups_title);
            ((TextView) viewRoot.findViewById(R.id.found)).setText(
                    RenroroStoreRestService.getSelectionGroupitems().size() + " " + getResources().getString(R.string.groups_found));

            ExpandableHeightGridView gridView = (ExpandableHeightGridView) viewRoot.findViewById(R.id.gridView);
            gridView.setAdapter(new SelectionGroupAdapter(getActivity(), RenroroStoreRestService.getSelectionGroupitems()));
            gridView.setExpanded(true);
        } catch (IllegalStateException e) {
            // The fragment may no longer be attached when the result arrives
        }

    }


}
