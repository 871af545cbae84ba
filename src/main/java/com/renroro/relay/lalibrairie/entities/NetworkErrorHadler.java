/*
 * An Android Handler that turns messages into listener calls. MSG_SHOW_NO_NETWORK calls
 * showNoNetworkFragment and MSG_SHOW_NETWORK_PROBLEM calls showNetworkProblemFragment. Any other
 * what value, MSG_NO_MESSAGE included, does nothing.
 */
package com.renroro.relay.lalibrairie.entities;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class NetworkErrorHadler extends Handler {

	public static final int MSG_NO_MESSAGE = 0;
	public static final int MSG_SHOW_NO_NETWORK = 1;
	public static final int MSG_SHOW_NETWORK_PROBLEM = 2;

	/**
	 * Weak, so this handler does not keep the listener alive; once it is collected, messages are
	 * dropped.
	 */
	private final WeakReference<NetworkErrorHadlerInterface> mNoNetworkInterface;

	public NetworkErrorHadler(NetworkErrorHadlerInterface instance) {
		mNoNetworkInterface = new WeakReference<NetworkErrorHadlerInterface>(instance);
	}

	@Override
	public void handleMessage(Message msg) {
		NetworkErrorHadlerInterface listener = mNoNetworkInterface.get();
		if (listener != null) {
			if (msg.what == MSG_SHOW_NO_NETWORK) {

				listener.showNoNetworkFragment();

			} else if (msg.what == MSG_SHOW_NETWORK_PROBLEM) {

				listener.showNetworkProblemFragment();
			}
		}
	}
}
