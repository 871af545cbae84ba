package com.renroro.relay.lalibrairie.http;

/**
 * Callback that receives the result of an HTTP request once it finishes.
 */
public interface HttpResultListener {
	
	/**
	 * 
	 * @param result - HttpResult structure
	 */
	public void onRequestComplete(HttpResult result);
}
