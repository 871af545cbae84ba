/*
 * Pairs a result count with an array of SynchItem entries, all of which can be replaced through
 * setters.
 */
package com.renroro.relay.lalibrairie.catalog;

public class ItemsPageSynch {

    /**
     * Set separately from items, so nothing here keeps it equal to items.length.
     */
    private int countResults;

    private SynchItem[] items;

    public ItemsPageSynch(int countResults, SynchItem[] items) {
        this.countResults = countResults;
        this.items = items;
    }

    public int getCountResults() {
        return countResults;
    }

    public void setCountResults(int countResults) {
        this.countResults = countResults;
    }

    public SynchItem[] getItems() {
        return items;
    }

    public void setItems(SynchItem[] items) {
        this.items = items;
    }
}
