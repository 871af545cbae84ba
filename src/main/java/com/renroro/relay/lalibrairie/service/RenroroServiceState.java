package com.renroro.relay.lalibrairie.service;

/**
 * Service states, posted on the bus as ServiceStausChangedEvent whenever one is set.
 */
public enum RenroroServiceState {
    ST_NOTREADY, // not entirely initialized
    ST_NOSD, // no SD-card
    ST_NOFOLDER, // no Renroro folder
    ST_NORMAL, // normal state
    ST_UPDATING, // just synchronizing contents with SD-card
}
