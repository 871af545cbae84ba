/*
 * Checked exception signalling that no network connection is available.
 */
package com.renroro.relay.lalibrairie.exception;

public class NoInternetException extends Exception {
	private static final long serialVersionUID = 2L;
	
	public NoInternetException() {
		super();
	}

}
