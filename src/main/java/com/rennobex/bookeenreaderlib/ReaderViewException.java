/*
 * Checked exception declared by ReaderView's native loadUrl and loadEpubSettingsNative. Each
 * constructor passes its arguments to the matching Exception constructor.
 */
package com.rennobex.bookeenreaderlib;

public class ReaderViewException extends Exception {

	/**
	 * Fixed serialization identifier for this Serializable exception.
	 */
	private static final long serialVersionUID = -391600694073906903L;

	public ReaderViewException() {
		super();
	}

	public ReaderViewException(String detailMessage) {
		super(detailMessage);
	}

	public ReaderViewException(Throwable throwable) {
		super(throwable);
	}

	public ReaderViewException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
