package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.logger.Core.KonyNativeFacade;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Stores the outcome from onSuccess or onFailure and reports it to the callback only in onFinish,
 * so the callback gets one result per request.
 */
public class BinaryAsyncHttpResponseHandler extends
		AsyncHttpResponseHandler {

	private int statusCode;
	private Header[] headers;
	private byte[] responseBody;
	private Throwable error;
	OnResponseCallback callback;
	
	public BinaryAsyncHttpResponseHandler(OnResponseCallback callback) {
		super();
		this.callback = callback;
	}

	private void setResponse(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		this.statusCode = statusCode;
		this.headers = headers;
		this.responseBody = responseBody;
		this.error = error;
	}

	/**
	 * With false, the library delivers callbacks through the creating thread's looper, not the
	 * request thread.
	 */
	@Override
	public boolean getUseSynchronousMode() {
		return false;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		// The server's log level is applied before the result is stored, on failures as well as
		// successes.
		parseLogLevelHeaderAndAct(headers);
		BinaryLogger.logInfo("onSuccess invoked for binary response handler..");
		setResponse(statusCode, headers, responseBody, null);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		parseLogLevelHeaderAndAct(headers);
		BinaryLogger
				.logDebug("onError invoked for binary response handler with status code "
						+ statusCode);
		setResponse(statusCode, headers, responseBody, error);
	}

	@Override
	public void onRetry(int retryNo) {
		BinaryLogger.logInfo("[kony.sync.pollingThread.post] Got the post request in OnRetry");
	}

	@Override
	public void onProgress(long bytesWritten, long totalSize) {

	}

	@Override
	public void onFinish() {
		BinaryLogger.logInfo("[kony.sync.pollingThread.post] Got the post request in OnFinish");
		// Without a callback, the result is dropped. If neither onSuccess nor onFailure ran, the
		// callback gets status 0 and null fields.
		if (this.callback != null) {
			this.callback.onHttpResponse(statusCode, headers, responseBody, error);
		}
	}

	// Applies the device log level sent by the server and keeps sending it
	// as a global header unless it is OFF.
	private void parseLogLevelHeaderAndAct(Header[] headers) {
		String logLevelValue;
		// Only the first matching header counts, and its name is matched case-insensitively. Any
		// case of "OFF" removes the global header.
		if (headers != null && headers.length > 0) {
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase("X-KONY-DEVICE-LOG-LEVEL")) {
					logLevelValue = header.getValue();
					KonyNativeFacade.setLogLevelAndActivateNetworkPersistor(logLevelValue);
					if(!logLevelValue.equalsIgnoreCase("OFF")) {
						BinaryAsyncHttpClient.globalHeaders.put("X-KONY-DEVICE-LOG-LEVEL", logLevelValue);
					}else {
						BinaryAsyncHttpClient.globalHeaders.remove("X-KONY-DEVICE-LOG-LEVEL");
					}
					return;
				}
			}
		}
	}
}
