package com.renroro.relay.lalibrairie.http;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * The Class HttpResult.
 */
public class HttpResult {

	/** The message. */
	private String message = "Network error";

	/** The http response code. */
	private int httpResponseCode = -1;

	/** The boolean for errors. */
	private boolean isErrors = false;

	/** The http request buffer. */
	private byte[] buffer = null;

	/** The http request. */
	private HttpRequest request;

	/**
	 * Instantiates a new http result with a null error message.
	 */
	public HttpResult() {
		// A null message makes getErrorMessage fall back to "Network error".
		this.message = null;
		this.isErrors = false;
	}

	/**
	 * Instantiates a new http result.
	 * 
	 * @param msg the error message
	 */
	public HttpResult(String msg) {
		// The buffer stays null, so hasErrors() is true even though isErrors is false.
		this.message = msg;
		this.isErrors = false;
	}

	/**
	 * Instantiates a new http result.
	 * 
	 * @param bufferStream the taken use data buffer
	 */
	public HttpResult(byte[]  bufferStream) {
		this.buffer = bufferStream;
		this.message = null;
		this.isErrors = false;
	}

	/**
	 * Sets the buffer.
	 *
	 * @param bufferStream the new buffer
	 */
	public void setBuffer(byte[] bufferStream) {
		this.buffer = bufferStream;
	}

	/**
	 * Gets the buffer.
	 *
	 * @return the buffer
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Sets the request.
	 *
	 * @param request the new request
	 */
	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	/**
	 * Gets the request.
	 *
	 * @return the request
	 */
	public HttpRequest getRequest() {
		return request;
	}

	/**
	 * Creates a Stream from buffer.
	 * 
	 * @return the input stream over the buffer
	 */
	public InputStream getInputStream() {
		// Needs a non-null buffer; check getBuffer() or hasErrors() first.
		return new ByteArrayInputStream(buffer);
	}

	/**
	 * Gets the result as a string.
	 * 
	 * @return the string
	 */
	public String getString() {
		return convertStreamToString(getInputStream());
	}

	/**
	 * Converts the result to a string.
	 * 
	 * @param is the input sequence
	 * @return the response string
	 */
	private String convertStreamToString(InputStream is) {
		String s = "";
		try {
			// The "\A" delimiter reads the whole stream as one token, decoded with the platform
			// default charset. An empty stream gives "".
			s = new Scanner(is).useDelimiter("\\A").next();
		} catch (NoSuchElementException e) {
			s = "";
		}
		return s;
	}

	/**
	 * Gets the error message.
	 * 
	 * @return the error message
	 */
	public String getErrorMessage() {
		// A null or empty message falls back to "Network error".
		return TextUtils.isEmpty(message) ? "Network error" : message;
	}

	/**
	 * Sets the error message.
	 */
	public void setErrorMessage(String errMes) {
		this.message = errMes;
	}

	/**
	 * Sets the http response code.
	 * 
	 * @param code the http response code
	 */
	public void setHttpResponseCode(int code) {
		this.httpResponseCode = code;
	}

	/**
	 * Gets the http response code.
	 * 
	 * @return the http response code
	 */
	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	/**
	 * Sets whether the result contains errors.
	 * 
	 * @param value true if the result contains errors
	 */
	public void setContainError(boolean value) {
		this.isErrors = value;
	}

	/**
	 * Tell if buffer contains errors.
	 * 
	 * @return true, if errors
	 */
	public boolean hasErrors() {
		// A missing buffer always counts as an error, whatever setContainError set.
		return (this.buffer == null) || this.isErrors;
	}
}
