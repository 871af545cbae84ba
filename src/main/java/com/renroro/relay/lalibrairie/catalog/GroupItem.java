/*
 * An immutable triple of title, image string and item count, all set once by the constructor and
 * read back through getters; nothing is validated.
 */
package com.renroro.relay.lalibrairie.catalog;

public class GroupItem {
    private String title;
    private String image;
    private int countItems;

    public GroupItem(String title, String image, int countItems) {
        this.title = title;
        this.image = image;
        this.countItems = countItems;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getCountItems() {
        return countItems;
    }
}
