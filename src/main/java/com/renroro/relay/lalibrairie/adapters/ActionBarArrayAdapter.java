/*
 * Adapter that shows a fixed set of strings in a navigation list, built either from a string array
 * or from a string-array resource.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Adapter for an ActionBar navigation list.
 */
public class ActionBarArrayAdapter extends ArrayAdapter<String> {

    public ActionBarArrayAdapter(Context context, int textViewResourceId, String[] objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Loads the strings from the given string-array resource and hands them to the array
     * constructor.
     */
    public ActionBarArrayAdapter(Context context, int textViewResourceId, int objectsResId) {
        this(context, textViewResourceId, context.getResources().getStringArray(objectsResId));
    }
}
