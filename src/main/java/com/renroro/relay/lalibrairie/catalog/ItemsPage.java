/*
 * Holds one page of book results with its paging counters. The only constructor is private and
 * there are no setters, so the class's own API cannot change a page after it is built.
 */
package com.renroro.relay.lalibrairie.catalog;

public class ItemsPage {

    private int maxResults;

    private int currentPage;

    private int countResults;

    /**
     * getItems returns this same array reference, so changes a caller makes to it show up in the
     * page.
     */
    private BookItem[] items;

    private ItemsPage(final int maxResults, final int currentPage, final int countResults, final BookItem[] items) {
        this.maxResults = maxResults;
        this.currentPage = currentPage;
        this.countResults = countResults;
        this.items = items;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getCountResults() {
        return countResults;
    }

    public BookItem[] getItems() {
        return items;
    }
}
