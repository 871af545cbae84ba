/*
 * Checked exception signalling an access token past its validity.
 */
package com.renroro.relay.lalibrairie.exception;

public class ExpiredAccessTokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExpiredAccessTokenException() {
		super();
	}
}
