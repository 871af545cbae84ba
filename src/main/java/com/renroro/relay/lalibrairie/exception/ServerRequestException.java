/*
 * Checked exception carrying a numeric error code and a message from a failed server request.
 */
package com.renroro.relay.lalibrairie.exception;

public class ServerRequestException extends Exception{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only by the constructor, so it never changes once the exception is thrown.
	 */
	private int mErrorCode;
	/**
	 * Holds the same text that the constructor also passes to the superclass.
	 */
	private String message;
	
	public ServerRequestException(int errorNumberCode, String message) {
		super(message);
		this.message = message;
		this.mErrorCode = errorNumberCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	public String getErrorMessage() {
		return message;
	}
	
}
