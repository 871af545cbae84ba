/*
 * Immutable bus message carrying the service state at the moment it was created.
 */
package com.renroro.relay.lalibrairie.service;

public class ServiceStausChangedEvent {
    private  RenroroServiceState  state;

    public ServiceStausChangedEvent(RenroroServiceState  state) {
        this.state = state;
    }

    public  RenroroServiceState  getState() {
        return state;
    }
}
