/*
 * A read-only record of one shelf entry: ean, title, joined authors, two status strings, a
 * creation time, a download link and a cover string, each with a getter.
 */
package com.renroro.relay.lalibrairie.catalog;

/**
 * One entry of the user's shelf; authors is one joined String.
 */
public class SynchItem {
    private String ean;
    private String title;
    private String authors;
    /**
     * acq_status and status are separate strings, and nothing in this class checks their values.
     */
    private String acq_status;
    private String status;
    private long created_at;
    private String linkToDownload;
    private String cover_full;

    public String getEan() {
        return ean;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthors() {
        return authors;
    }

    public String getAcq_status() {
        return acq_status;
    }

    public String getStatus() {
        return status;
    }

    public long getCreated_at() {
        return created_at;
    }

    public String getLinkToDownload() {
        return linkToDownload;
    }

    public String getCover_full() {
        return cover_full;
    }
}
