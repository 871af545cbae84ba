/*
 * Checked exception signalling an access token that was rejected.
 */
package com.renroro.relay.lalibrairie.exception;

public class InvalidAccessTokenException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public InvalidAccessTokenException() {
		super();
	}
}
