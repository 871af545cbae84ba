/*
 * Wraps one content string, exposed only through a getter.
 */
package com.renroro.relay.lalibrairie.catalog;

public class ApiText {
    private String content;

    public String getContent() {
        return content;
    }
}
