/*
 * Holds one home-screen selection: its numeric id, its title and an array of ebook entries, each
 * made of an EAN and an image string. The two constructors let it be filled either all at once or
 * through setters.
 */
package com.renroro.relay.lalibrairie.catalog;

public class HomeScreenConfigEbook {
    private Ebooks[] ebooks;
    private int selection_id;
    private String title;

    public HomeScreenConfigEbook (int selection_id, String title, Ebooks[] ebooks) {
        this.selection_id = selection_id;
        this.title = title;
        this.ebooks = ebooks;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing HomeScreenConfigEbook and
     * must be created through one, as outer.new Ebooks(...).
     */
    public class Ebooks {
        private Long ean;
        private String image;

        public Ebooks(Long ean, String image) {
            this.ean = ean;
            this.image = image;
        }

        public Long getEan() {
            return ean;
        }

        public void setEan(Long ean) {
            this.ean = ean;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }

    public int getSelection_id() {
        return selection_id;
    }

    public void setSelection_id(int selection_id) {
        this.selection_id = selection_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Leaves ebooks and title null and selection_id 0 until the setters are called.
     */
    public HomeScreenConfigEbook () {}

    public Ebooks[] getEbooks() {
        return ebooks;
    }

    public void setEbooks(Ebooks[] ebooks) {
        this.ebooks = ebooks;
    }
}
