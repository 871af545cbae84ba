/*
 * Holds one catalog book as parsed fields and turns it into a ContentValues row for the catalog
 * table. getContentValue joins the authors into one string and formats the current and previous
 * prices with a CurrencyFormater built from the price currency. It also replaces a missing extract
 * with an empty string, stores the promotion flag as 1 or 0 and marks the cover thumbnail as not
 * loaded. The remaining members are plain accessors.
 */
package com.renroro.relay.lalibrairie.catalog;

import android.content.ContentValues;
import android.content.Context;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.utils.CurrencyFormater;

import java.text.DecimalFormat;

public class BookItem {
    private String ean;
    private String lang;
    private String title;
    private String sub_title;
    private String collection;
    private String[] authors;
    private String publisher;
    private int pages;
    private String drm;
    private String format;
    private boolean has_currently_promotion;
    private String cover_thumbnail;
    private String cover_full;
    private String web_url;
    private Price price;
    private Extract extract;
    private String description;
    private long publication_date;

    /**
     * Only the EAN is checked, so a book with an EAN but no title or price still passes.
     */
    public Boolean isValid() {
        if(ean != null)
            return true;
        return false;
    }

    /**
     * Stores the references it is given; the authors array is shared with the caller, not copied.
     */
    public BookItem (String ean, String lang, String title, String sub_title, String collection, String[] authors,
                     String publisher, int pages, String drm, String format, boolean has_currently_promotion,
                     String cover_thumbnail, String cover_full, String web_url, Price price, Extract extract, Categories []categories,
                     String description, long publication_date) {
        this.ean = ean;
        this.lang = lang;
        this.title = title;
        this.sub_title = sub_title;
        this.collection = collection;
        this.authors = authors;
        this.publisher = publisher;
        this.pages = pages;
        this.drm = drm;
        this.format = format;
        this.has_currently_promotion = has_currently_promotion;
        this.cover_thumbnail = cover_thumbnail;
        this.cover_full = cover_full;
        this.web_url = web_url;
        this.price = price;
        this.extract = extract;
        this.description = description;
        this.publication_date = publication_date;
    }

    /**
     * Builds the row from the current field values, using context only to read the FREE string.
     * price must be non-null, since both price branches call its getters without a check.
     */
    public ContentValues getContentValue (Context context) {

        ContentValues bookDatas;
        String priceString;
        String prevPriceString = "";

        bookDatas = new ContentValues();

        bookDatas.put("ean", ean);
        bookDatas.put("lang", lang);
        bookDatas.put("title", title);
        bookDatas.put("sub_title", sub_title);
        bookDatas.put("collection", collection);

        // Joins the authors with a comma and a space, so {"A","B","C"} gives "A, B, C". A null
        // array gives an empty string, and a null entry is appended as the text null.
        boolean firstName = true;
        StringBuilder allAuthors = new StringBuilder();
        if (authors != null) {
            for (String author : authors) {
                if (firstName) {
                    allAuthors.append(author);
                    firstName = false;
                } else {
                    allAuthors.append(", ");
                    allAuthors.append(author);
                }
            }
        }

        // The price is formatted only when it is a non-empty string other than the literal text
        // null; otherwise the column gets CurrencyFormater.NULL_PRICE.
        if (price.getValue() != null && !price.getValue().equals(null) && !price.getValue().equals("null") && price.getValue().length() != 0) {
            // Only the exact string 0 is shown as free; a value such as 0.00 goes through the
            // currency formatter. A non-numeric value makes parseFloat throw
            // NumberFormatException.
            if(price.getValue().equals("0")){
                priceString = context.getString(R.string.FREE);
            }else {
                CurrencyFormater currencyFormater = new CurrencyFormater(price.getCurrency());
                DecimalFormat formater = currencyFormater.getCurrencyFormat();
                priceString = formater.format(Float.parseFloat(price.getValue()));
            }
            
        } else {
            priceString = CurrencyFormater.NULL_PRICE;
        }

        bookDatas.put("all_authors", allAuthors.toString());
        // A missing extract becomes an empty string rather than a null column.
        if(extract==null)
            bookDatas.put("extract", "");
        else
            bookDatas.put("extract", extract.getUrl());
        bookDatas.put("publisher", publisher);
        bookDatas.put("pages", this.pages);
        bookDatas.put("drm", this.drm);
        bookDatas.put("format", this.format);
        // The boolean is stored as the integer 1 or 0.
        bookDatas.put("has_currently_promotion", this.has_currently_promotion ? 1 : 0);
        bookDatas.put("cover_thumbnail_url", this.cover_thumbnail);
        bookDatas.put("cover_full_url", this.cover_full);
        bookDatas.put("web_url", this.web_url);
        bookDatas.put("description", this.description);
        bookDatas.put("publication_date", this.publication_date);
        bookDatas.put("price", priceString);

        // Uses the same absent-value test as the current price but has no free case: 0 is
        // formatted like any number, and an absent previous price leaves the empty string set at
        // the start.
        if (price.getPrevious_price_value() != null && !price.getPrevious_price_value().equals(null) && !price.getPrevious_price_value().equals("null") && price.getPrevious_price_value().length() != 0) {
            CurrencyFormater currencyFormater = new CurrencyFormater(price.getCurrency());
            DecimalFormat formater = currencyFormater.getCurrencyFormat();
            prevPriceString = formater.format(Float.parseFloat(price.getPrevious_price_value()));
        }
        bookDatas.put("is_promotion", Integer.valueOf(price.isIs_promotion()));
        bookDatas.put("previous_price", prevPriceString);

        // Every row built here starts with its thumbnail marked as not loaded, whatever was stored
        // for that book before.
        bookDatas.put("cover_thumbnail_status", Catalog.Item.IMAGE_STATUS_NOT_LOAD);

        return bookDatas;

    }

    /**
     * Getteurs et Setteurs
     * |  |  |  |  |  |  | v  |  |  |  |  |  |
     */

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSub_title() {
        return sub_title;
    }

    public void setSub_title(String sub_title) {
        this.sub_title = sub_title;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String[] getAuthors() {
        return authors;
    }

    public void setAuthors(String[] authors) {
        this.authors = authors;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public String getDrm() {
        return drm;
    }

    public void setDrm(String drm) {
        this.drm = drm;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public boolean isHas_currently_promotion() {
        return has_currently_promotion;
    }

    public void setHas_currently_promotion(boolean has_currently_promotion) {
        this.has_currently_promotion = has_currently_promotion;
    }

    public String getCover_thumbnail() {
        return cover_thumbnail;
    }

    public void setCover_thumbnail(String cover_thumbnail) {
        this.cover_thumbnail = cover_thumbnail;
    }

    public String getCover_full() {
        return cover_full;
    }

    public void setCover_full(String cover_full) {
        this.cover_full = cover_full;
    }

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public Price getPrice() {
        return price;
    }

    /**
     * getContentValue dereferences price, so it must not be null when that method runs.
     */
    public void setPrice(Price price) {
        this.price = price;
    }

    public Extract getExtract() {
        return extract;
    }

    public void setExtract(Extract extract) {
        this.extract = extract;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getPublication_date() {
        return publication_date;
    }

    /**
     * The value goes unchanged into the publication_date column; no unit conversion is applied
     * here.
     */
    public void setPublication_date(long publication_date) {
        this.publication_date = publication_date;
    }

    /**
     * |  |  |  |  |  |  | ^  |  |  |  |  |  |
     * Getteurs et Setteurs
     */

}
