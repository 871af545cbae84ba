/*
 * Holds a selection id, title, image string and book count; all four are read-only through getters
 * and nothing in the class assigns them.
 */
package com.renroro.relay.lalibrairie.catalog;

public class HomeScreenConfig {
    private int selection_id;
    private String title;
    private String image;
    private int nb_books;

    public int getSelection_id() {
        return selection_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getNb_books() {
        return nb_books;
    }
}
