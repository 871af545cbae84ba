/*
 * Wraps one url string, exposed only through a getter.
 */
package com.renroro.relay.lalibrairie.catalog;

public class Extract {
    private String url;

    public String getUrl() {
        return url;
    }
}
