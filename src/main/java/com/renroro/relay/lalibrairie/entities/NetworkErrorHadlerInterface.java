/*
 * Callbacks that NetworkErrorHadler invokes, one for each error message it recognises.
 */
package com.renroro.relay.lalibrairie.entities;

public interface NetworkErrorHadlerInterface {

	public void showNoNetworkFragment();
	public void showNetworkProblemFragment();
}
