package com.renroro.relay.lalibrairie.http;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * The Class HttpRequest.
 */
public class HttpRequest {
	
	/** The url. */
	private String url;
	
	/** The entity to POST. */
	private HttpEntity entity;
	
	/**
	 * Instantiates a new http request.
	 * 
	 * @param url the url to GET
	 */
	public HttpRequest(String url) {
		this.url = url;
	}
	
	/**
	 * Gets the url.
	 * 
	 * @return the url to GET
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * To override.
	 * 
	 * @return the url parameters
	 */
	public Map<String, String> getUrlParameters() {
		// The base class returns null, which HttpRestClient treats as "no parameters". Subclasses
		// override it.
		return null;
	}
	
	/**
	 * To override.
	 * 
	 * @return the headers
	 */
	public Map<String, String> getHeaders() {
		// Null here means no headers are added.
		return null;
	}
	
	/**
	 * Gets the httpEntity.
	 * 
	 * @return the httpEntity to POST
	 */
	public HttpEntity getEntity() {
		return entity;
	}
	
	/**
	 * Adds the entity to POST.
	 * 
	 * @param entity the entity
	 */
	public void addEntity(HttpEntity entity) {
		// Replaces any earlier entity. Only a POST sends it.
		this.entity = entity;
	}
}
