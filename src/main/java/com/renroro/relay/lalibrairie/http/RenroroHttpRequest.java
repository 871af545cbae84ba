package com.renroro.relay.lalibrairie.http;

import com.renroro.relay.lalibrairie.RenroroApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * The Class RenroroHttpRequest.
 */
public class RenroroHttpRequest extends HttpRequest {

	/** The api_key header field name. */
	private final static String FIELD_API_KEY = "api-key";
	
	/** The header map. */
	private Map<String, String> headerMap = new HashMap<String, String>();
	
	/** The URL parameters map */
	private Map<String, String> urlParametersMap = new HashMap<String, String>(); 
	
	/**
	 * Instantiates a new renroro http request for GET.
	 *
	 * @param url the url to GET
	 */
	public RenroroHttpRequest(String url) {
		// Only the URL is stored here; headers and parameters come from the overridden getters
		// below.
		super(url);
		// Every request carries the api-key header, read from the "api_key" application property
		// when the request is built.
		headerMap.put(FIELD_API_KEY, RenroroApplication.getProperty("api_key"));
	}

	/**
	 * Instantiates a new renroro http request.
	 *
	 * @param url the url to GET
	 * @param requestParam the request parameters
	 * @param entityParams the entity parameters
	 */
	public RenroroHttpRequest(String url, Map<String, String> requestParam, ArrayList<NameValuePair> entityParams) {
		this(url);
		
		// A null map adds no URL parameters. The entries are copied, so later changes to
		// requestParam do not reach this request.
		if(requestParam != null)
			getUrlParameters().putAll(requestParam);
		
		// Entity params become a UTF-8 form body. Only then does getEntity return non-null.
		if(entityParams != null) {
			HttpEntity entity;
			try {
				entity = new UrlEncodedFormEntity(entityParams, "UTF-8");
				addEntity(entity);
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported by the Java platform, so this is not expected to
				// happen.
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public Map<String, String> getHeaders() {
		return headerMap;
	}
	
	@Override
	public Map<String, String> getUrlParameters() {
		return urlParametersMap;
	}

}
