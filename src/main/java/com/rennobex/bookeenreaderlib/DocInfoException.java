/*
 * Checked exception declared by DocumentInfo's constructor and its native initialisation and
 * cover-loading calls, with the standard message and cause constructors.
 */
package com.rennobex.bookeenreaderlib;

public class DocInfoException extends Exception {

	private static final long serialVersionUID = 6156143483079164325L;

	public DocInfoException () {
		super();
	}
	public DocInfoException (String message) {
		super(message);
	}
	public DocInfoException (Throwable throwable) {
		super(throwable);
	}
	public DocInfoException (String message, Throwable throwable) {
		super(message, throwable);
	}

}
