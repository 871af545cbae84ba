/*
 * Wraps one HomeScreenConfigEbook config, readable only through its getter.
 */
package com.renroro.relay.lalibrairie.catalog;

public class HomeScreenItemWithEbooks {
    private HomeScreenConfigEbook config;

    public HomeScreenConfigEbook getConfig() {
        return config;
    }
}
