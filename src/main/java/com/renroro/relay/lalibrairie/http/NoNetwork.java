package com.renroro.relay.lalibrairie.http;

import android.view.View;

/**
 * Implemented by screens that report network trouble and offer a retry.
 */
public interface NoNetwork {
    /**
     * Called when Network problems were detected.
     */
    public void showNetworkProblem();

    /**
     * Called when no network is available.
     */
    public void showNoNetwork();

    /**
     * Called when user clicked "retry" button
     * @param v - view, from which it was called
     */
    public void onNoNetworkRetry(View v);
}
