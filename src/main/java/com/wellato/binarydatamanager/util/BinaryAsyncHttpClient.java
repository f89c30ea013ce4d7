package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.loopj.android.http.AsyncHttpClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BinaryAsyncHttpClient {
	
	/**
	 * Each request clears the headers of the last one before it adds its own, so a global header
	 * that was removed is no longer sent.
	 */
	AsyncHttpClient client = new AsyncHttpClient();
	private String tag;
	/**
	 * Shared by all instances. The response handler adds or removes the device log level header
	 * here after each response.
	 */
	public static Map<String,String> globalHeaders = new HashMap<String, String>();
	
	public BinaryAsyncHttpClient(String tag) {
		// Cached thread pool so that concurrent requests are not queued up and idle threads end.
		client.setThreadPool(Executors.newCachedThreadPool());
		// 3 retries with a 1500 ms sleep between them.
		client.setMaxRetriesAndTimeout(BinaryConstants.RETRY_ATTEMPTS, 1500);
		// Setting the default network timeout as 180000 ms
		setNetworkTimeout(180000);
		this.tag = tag;
	}
	
	// Sets a client level timeout that is different from the default value
	public void setNetworkTimeout(int networkTimeoutValue) {
		BinaryLogger
		.logDebug("Setting a network timeout of " + networkTimeoutValue
				+ " to the async client");
		client.setResponseTimeout(networkTimeoutValue);
	}
	
	public void post(String url, HashMap<String,String> headers, BinaryAsyncHttpResponseHandler handler) {
		// A blank or whitespace-only url is rejected before any header is added to the client.
		if (url == null || url.trim().length() == 0) {
			throw new NullPointerException("Empty/null url not allowed");
		}
		// Adding Headers
		client.removeAllHeaders();
		if (BinaryAsyncHttpClient.globalHeaders != null && BinaryAsyncHttpClient.globalHeaders.size() > 0) {
			for (String headerName : BinaryAsyncHttpClient.globalHeaders.keySet()) {
				client.addHeader(headerName, BinaryAsyncHttpClient.globalHeaders.get(headerName));
			}
		}
		if (headers != null && headers.size() > 0) {
			for (String header : headers.keySet()) {
				client.addHeader(header, headers.get(header));
			}
		}
		BinaryLogger.logTrace("Invoking HTTP post ...");
		// The handler may be null. The tag is set only when a handler is given.
		if (handler != null) {
			handler.setTag(this.tag);
		}
		client.post(url, handler);
	}

	public void get(String url, HashMap<String,String> headers, BinaryAsyncHttpResponseHandler handler) {
		if(url == null || url.trim().length() == 0) {
			throw new NullPointerException("Empty or Null URL will not be allowed.");
		}
		// Adding the headers
		client.removeAllHeaders();
		if (BinaryAsyncHttpClient.globalHeaders != null && BinaryAsyncHttpClient.globalHeaders.size() > 0) {
			for (String headerName : BinaryAsyncHttpClient.globalHeaders.keySet()) {
				client.addHeader(headerName, BinaryAsyncHttpClient.globalHeaders.get(headerName));
			}
		}
		if (headers != null && headers.size() > 0) {
			for (String header : headers.keySet()) {
				client.addHeader(header, headers.get(header));
			}
		}
		BinaryLogger.logTrace("Calling the get request..");
		if (handler != null) {
			handler.setTag(this.tag);
		}
		client.get(url, handler);
	
	}
}
