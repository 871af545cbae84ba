/*
 * Bundles an id and name with an int array of item ids and an array of GroupItem, all set by the
 * constructor.
 */
package com.renroro.relay.lalibrairie.catalog;

public class SelectionGroupItem {
    private int id;
    private String name;
    private int[] itemIds;
    private GroupItem[] items;

    public SelectionGroupItem(int id, String name, int[] itemIds, GroupItem[] items) {
        this.id = id;
        this.name = name;
        // Both arrays are kept by reference, so the getters return the caller's arrays and later
        // changes show through.
        this.itemIds = itemIds;
        this.items = items;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int[] getItemIds() {
        return itemIds;
    }

    public GroupItem[] getItems() {
        return items;
    }
}
