/*
 * Joins a position and an arrangement with a HomeScreenConfig and turns them into a ContentValues
 * row for storage. The row is built only for configs that have a positive selection id.
 */
package com.renroro.relay.lalibrairie.catalog;

import android.content.ContentValues;

public class HomeScreenItem {
    private int position;
    private String arrangement;
    private HomeScreenConfig config;

    public HomeScreenItem(int position, String arrangement, HomeScreenConfig config) {
        this.position = position;
        this.arrangement = arrangement;
        this.config = config;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getArrangement() {
        return arrangement;
    }

    public void setArrangement(String arrangement) {
        this.arrangement = arrangement;
    }

    public HomeScreenConfig getConfig() {
        return config;
    }

    public void setConfig(HomeScreenConfig config) {
        this.config = config;
    }

    /**
     * Returns null, not an empty ContentValues, when the config's selection id is 0 or below, so
     * callers must check for null before inserting. For example, selection_id 0 gives null, while
     * 7 gives six columns. The config must not be null, or getSelection_id throws a
     * NullPointerException.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();

        if(config.getSelection_id() > 0){
            values.put("position", position);
            values.put("selection_id", config.getSelection_id());
            values.put("title", config.getTitle());
            values.put("arrangement", arrangement);
            values.put("image", config.getImage());
            values.put("number_books", config.getNb_books());
        } else {
            values = null;
        }

        return values;
    }
}
