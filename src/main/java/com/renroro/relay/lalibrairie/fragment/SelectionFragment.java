/*
 * Builds a grid of selections entirely from fragment arguments: newInstance packs a display name
 * and parallel arrays of type ids, titles, image references and counts into a Bundle, and
 * onCreateView unpacks them into GroupItem objects that go, together with the ids, to a
 * SelectionAdapter. The ids array sets the number of entries, so the other three arrays must be at
 * least as long.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.adapters.SelectionAdapter;
import com.renroro.relay.lalibrairie.catalog.GroupItem;
import com.renroro.relay.lalibrairie.utils.ExpandableHeightGridView;

public class SelectionFragment extends Fragment {

    private static final String ITEM_NAME = "NAME";
    private static final String ITEM_TYPES = "TYPES";
    private static final String ITEM_TITLES = "TITLES";
    private static final String ITEM_IMAGES = "IMAGES";
    private static final String ITEM_COUNTS = "COUNTS";

    private View viewRoot;
    private int[] ids;
    private String name;

    /**
     * Index i of iTitles, iImages and iCounts describes the entry whose type id is iTypes[i];
     * these arrays are only read back in onCreateView.
     */
    public static SelectionFragment newInstance(int[] iTypes, String iName, String[] iTitles, String[] iImages, int[] iCounts) {
        SelectionFragment f = new SelectionFragment();
        Bundle bundle = new Bundle();
        bundle.putIntArray(ITEM_TYPES, iTypes);
        bundle.putString(ITEM_NAME, iName);
        bundle.putStringArray(ITEM_TITLES, iTitles);
        bundle.putStringArray(ITEM_IMAGES, iImages);
        bundle.putIntArray(ITEM_COUNTS, iCounts);
        f.setArguments(bundle);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = inflater.inflate(R.layout.fragment_selection_group, null);

        ids = getArguments().getIntArray(ITEM_TYPES);
        name = getArguments().getString(ITEM_NAME);

        viewRoot.findViewById(R.id.bottom_menu_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing but avoid getting it work behind
            }
        });
        // Shown unconditionally here, whereas SelectionGroupFragment shows it only when not opened
        // from the store.
        viewRoot.findViewById(R.id.bottom_menu_container).setVisibility(View.VISIBLE);
        ((TextView)viewRoot.findViewById(R.id.title_text)).setText(RenroroApplication.fromHtmlNoException(name));
        ((TextView)viewRoot.findViewById(R.id.found)).setText(ids.length +" " + getResources().getString(R.string.selections_found));

        ExpandableHeightGridView gridView = (ExpandableHeightGridView) viewRoot.findViewById(R.id.gridView);
        // One GroupItem per type id: with ids {4, 9} the loop reads titles, images and counts at
        // indexes 0 and 1, and a shorter titles, images or counts array throws
        // ArrayIndexOutOfBoundsException.
        GroupItem[] items = new GroupItem[ids.length];
        for(int i = 0; i < ids.length; i++){
            items[i] = new GroupItem(getArguments().getStringArray(ITEM_TITLES)[i], getArguments().getStringArray(ITEM_IMAGES)[i], getArguments().getIntArray(ITEM_COUNTS)[i]);
        }
        gridView.setAdapter(new SelectionAdapter(getActivity(), ids, items));
        gridView.setExpanded(true);
        return viewRoot;
    }



}
