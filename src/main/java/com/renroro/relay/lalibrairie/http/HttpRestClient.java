package com.renroro.relay.lalibrairie.http;

import android.util.Log;

import com.renroro.relay.lalibrairie.exception.ExpiredAccessTokenException;
import com.renroro.relay.lalibrairie.exception.InvalidAccessTokenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The Class HttpRestClient.
 */
public class HttpRestClient {

	/** The tag for debug purpose */
	private final String TAG_REQUEST = "HttpRequest";

	/** The api url. */
	private String url;

	/** Timeout connection delay */
	private static final int TIMEOUT_CONNECTION = 15000;

	/** Timeout socket delay */
	private static final int TIMEOUT_SOCKET = 60000;

	/** The Constant REQUEST_MESSAGE_WHAT_OK. */
	public final static int REQUEST_MESSAGE_WHAT_OK = 0;

	/** The Constant REQUEST_MESSAGE_WHAT_ERROR. */
	public final static int REQUEST_MESSAGE_WHAT_ERROR = -1;
	
	/**
	 * Instantiates a new http rest client.
	 * 
	 * @param url the url
	 */
	public HttpRestClient(String url) {
		// Each executeRequest call builds its own HTTP client and shuts it down afterwards.
		// Nothing is pooled between calls.
		this.url = url;
	}

	/**
	 * Create and execute a HttpGet request.
	 * 
	 * @param parameters the url parameters
	 * @param headers the headers
	 * @return the http result of the http request
	 * @throws RestConnectionException the rest connection exception
	 * @throws HttpResponseException the http response exception
	 * @throws ExpiredAccessTokenException
	 * @throws InvalidAccessTokenException
	 */
	public HttpResult get(Map<String, String> parameters, Map<String, String> headers) 
			throws RestConnectionException, HttpResponseException, ExpiredAccessTokenException, InvalidAccessTokenException {
		HttpGet request = new HttpGet(createUrl(parameters));
		addHeaders(request, headers);
		return executeRequest(request);
	}

	/**
	 * Create and execute a HttpPost request.
	 * 
	 * @param parameters the url parameters
	 * @param headers the headers
	 * @param entity the entity to POST
	 * @return the http result of the http request
	 * @throws RestConnectionException the rest connection exception
	 * @throws HttpResponseException the http response exception
	 * @throws ExpiredAccessTokenException
	 * @throws InvalidAccessTokenException
	 */
	public HttpResult post(Map<String, String> parameters, Map<String, String> headers, HttpEntity entity) 
			throws RestConnectionException, HttpResponseException, ExpiredAccessTokenException, InvalidAccessTokenException {
		// A null entity sends a POST with no body.
		HttpPost request = new HttpPost(createUrl(parameters));
		addHeaders(request, headers);
		request.setEntity(entity);
		return executeRequest(request);
	}
	
	public HttpResult delete(Map<String, String> parameters, Map<String, String> headers) 
			throws RestConnectionException, HttpResponseException, ExpiredAccessTokenException, InvalidAccessTokenException {
		HttpDelete request = new HttpDelete(createUrl(parameters));
		addHeaders(request, headers);
		return executeRequest(request);
	}

	/**
	 * Creates the url corresponding to the conjunction:
	 * uri + key/value parameters.
	 * 
	 * @param parameters the key/value parameters
	 * @return the full url to request
	 */
	public String createUrl(Map<String, String> parameters) {
		// Example: url "/api/x" with {currentPage=2, maxResults=20} gives
		// "/api/x?currentPage=2&maxResults=20". Parameter order follows map iteration, which
		// HashMap does not fix.
		StringBuffer fullUrl = new StringBuffer();

		fullUrl.append(url);

		if ((parameters != null) && (parameters.size() > 0)) {
			// A url already holding "?" gets no second "?": the parameters follow it directly when
			// it ends with "?", and after an "&" otherwise.
			boolean urlHasParams = url.contains("?");

			List<NameValuePair> list = new ArrayList<NameValuePair>(parameters.size());

			Set<Entry<String, String>> entrys = parameters.entrySet();
			for (Entry<String, String> item : entrys) {
				list.add(new BasicNameValuePair(item.getKey(), item.getValue()));
			}
			// Form encoding in UTF-8; spaces become "+".
			String paramString = URLEncodedUtils.format(list, "utf-8");

			if (!urlHasParams) {
				fullUrl.append("?");
			} else if (!url.endsWith("?")) {
				fullUrl.append("&");
			}

			fullUrl.append(paramString);
		}

		return fullUrl.toString();
	}

	/**
	 * Adds request headers (API key...).
	 * 
	 * @param request the http request
	 * @param headers the headers
	 */
	private void addHeaders(HttpUriRequest request, Map<String, String> headers) {
		// A null or empty map adds no headers.
		if ((headers != null) && (headers.size() > 0)) {
			Set<Entry<String, String>> entries = headers.entrySet();
			for (Entry<String, String> entry : entries) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Gets the default http client.
	 * 
	 * @return the default http client
	 */
	private DefaultHttpClient getDefaultHttpClient() {
		// 15 s to establish a connection and 60 s for each wait on data.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for 
		// waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Execute request.
	 * 
	 * @param request the http request
	 * @return the http result
	 * @throws RestConnectionException the rest connection exception
	 * @throws HttpResponseException the http response exception
	 * @throws ExpiredAccessTokenException
	 * @throws InvalidAccessTokenException
	 */
	public HttpResult executeRequest(HttpUriRequest request) 
			throws RestConnectionException, HttpResponseException, ExpiredAccessTokenException, InvalidAccessTokenException {
		HttpClient client =  getDefaultHttpClient();
		HttpResult result = new HttpResult();
		try {
			// Turns off "Expect: 100-continue", so POST bodies are sent without waiting for an
			// interim response.
			client.getParams().setParameter("http.protocol.expect-continue", false);
			logRequest(request);
			HttpResponse httpResponse = client.execute(request);
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			result.setHttpResponseCode(responseCode);
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				entity.writeTo(ostream);
				// An empty body counts as a connection failure even when the status is 200.
				if (ostream.size() == 0) {
					result.setContainError(true);
					result.setErrorMessage("ostream.size() == 0");
					throw new RestConnectionException("ostream.size() == 0");
				}
				byte[] data = ostream.toByteArray();
				ostream.close();
				result.setBuffer(data);
				
				// A 401 is told apart by its body text. An expired token throws so the caller can
				// refresh and retry; an invalid token throws a separate exception. Any other 401
				// falls through to the status check below.
				if(responseCode == HttpStatus.SC_UNAUTHORIZED && result.getString().contains("expired_access_token")) {
					Log.v("HttpRestClient", "401 expired_access_token");
					result.setContainError(true);
					result.setErrorMessage("Expired access token");
					throw new ExpiredAccessTokenException();
				} else if(responseCode == HttpStatus.SC_UNAUTHORIZED && result.getString().contains("invalid_access_token")) {
					Log.v("HttpRestClient", "401 invalid_access_token");
					result.setContainError(true);
					result.setErrorMessage("Invalid access token");
					throw new InvalidAccessTokenException();
				}
			} else {
				// A missing entity is an error only for 200. Other codes are handled by the status
				// check below.
				if (responseCode == HttpStatus.SC_OK) {
					result.setContainError(true);
					result.setErrorMessage("No entity returned");
					throw new RestConnectionException("No entity returned");
				}
			}
			// Any status but 200, including other 2xx codes, is thrown as HttpResponseException.
			if (responseCode != HttpStatus.SC_OK) {
				result.setContainError(true);
				result.setErrorMessage("Response was " + responseCode);
				throw new HttpResponseException(responseCode, "Response was " + responseCode);
			}
		} catch (HttpResponseException hre) {
			result.setErrorMessage(hre.getMessage());
			throw hre;
		} catch (UnknownHostException uhe) {
			String errMes = "Unknown Host " + uhe.getMessage();
			result.setErrorMessage(errMes);
			throw new RestConnectionException(errMes, uhe);
		} catch (IOException ioe) {
			String message = "IOException" + ioe.getMessage();
			result.setErrorMessage(message);
			throw new RestConnectionException(message, ioe);
		} finally {
			// Runs on every path, success or throw. The body bytes were already copied into
			// result, so they stay usable.
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Hook for logging the request; currently does nothing.
	 * 
	 * @param request the request
	 */
	private void logRequest(HttpUriRequest request) {
	}

	/**
	 * The Class RestConnectionException.
	 */
	public class RestConnectionException extends Exception {

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = -7133370587717193647L;

		/**
		 * Instantiates a new rest connection execption.
		 */
		public RestConnectionException() {
		}

		/**
		 * Instantiates a new rest connection execption.
		 *
		 * @param detailMessage the detail message
		 */
		public RestConnectionException(String detailMessage) {
			// This is an inner class, so each instance is tied to the HttpRestClient that created
			// it.
			super(detailMessage);
		}

		/**
		 * Instantiates a new rest connection execption.
		 *
		 * @param throwable the throwable
		 */
		public RestConnectionException(Throwable throwable) {
			super(throwable);
		}

		/**
		 * Instantiates a new rest connection execption.
		 *
		 * @param detailMessage the detail message
		 * @param throwable the throwable
		 */
		public RestConnectionException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}
}
