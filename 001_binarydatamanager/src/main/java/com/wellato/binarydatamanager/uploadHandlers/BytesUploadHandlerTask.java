/*
 * Uploads one in-memory byte payload as a single HTTP PUT body, run as a task. execute reads the
 * task's input context, fires the start callback, and then parseTemplate checks the redirection
 * template and fills it in. When the template's Auth value is "HMACDigest", signed headers from
 * S3HMACGenerator are added next, and uploadToBackend then sends the request. The outcome arrives
 * asynchronously in the network callback: a 200 or 201 status ends the task, and any other result
 * goes through invokeFailureCallbackAndRaiseError. The steps share the url, headers, authParam and
 * redirectionTemplate fields, so they must run in this order.
 */
package com.wellato.binarydatamanager.uploadHandlers;

import android.util.Log;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryUploadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.binarydatamanager.util.S3HMACGenerator;
import com.wellato.binarydatamanager.util.TemplateUtil;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.KNYRequestContentType;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BytesUploadHandlerTask extends AbstractBackendUploadHandlerTask {
	private String url;
	/**
	 * Holds the headers that are actually sent. It starts from the context's "headers" entry, then
	 * gets the template headers merged in, and finally the HMAC headers when they apply.
	 */
	private HashMap<String,String> headers = new HashMap<String,String>();
	private HashMap<String,Object> uploadParameters = new HashMap<String,Object>();
	private String uploadFileName;
	private byte[] rawBytes;
	/**
	 * Parsed from the raw redirection template only so that its "Auth" value can be read.
	 */
	private JSONObject template;
	/**
	 * Starts as the raw template from the context and is replaced by the filled template in
	 * parseTemplate, so S3HMACGenerator receives the filled version.
	 */
	private String redirectionTemplate;
	private IBinaryUploadCallbacks binaryUploadCallbacks;
	private String authParam;
	/**
	 * Only created when authParam is "HMACDigest", otherwise it stays null.
	 */
	private S3HMACGenerator s3HMACGenerator;

	public BytesUploadHandlerTask(String taskName) {
		super(taskName);
	}

	/**
	 * Requires "uploadParams" to be a map and "redirectionTemplate" to be JSON with an "Auth" key.
	 * A missing entry, a bad cast or a JSONException propagates to execute's catch block and is
	 * reported as an upload failure.
	 */
	private void unpackInputContext() throws IOException, JSONException {
		// Copying the map means later putAll calls change this task's map rather than the caller's
		// map.
		uploadParameters = new HashMap<String, Object>(
				(Map<String, Object>) inputContext.get("uploadParams"));

		if (inputContext.containsKey("rawBytes")) {
			// If the content is sent as bytes, extract it
			rawBytes = (byte[]) inputContext.get("rawBytes");
		} else {
			// If the content is passed as a filepath, read all the bytes from
			// the file
			String fullyQualifiedFilePath = (String) inputContext.get("FilePath");
			File file = new File(fullyQualifiedFilePath);
			FileInputStream fin = new FileInputStream(file);
			// The whole file is read into one array sized from its length, so all of the content
			// is held in memory.
			rawBytes = new byte[(int) file.length()];
			fin.read(rawBytes);
			fin.close();
		}

		if (inputContext.containsKey("headers")) {
			headers = new HashMap<String, String>((Map<String, String>) inputContext.get("headers"));
		} else {
			headers = new HashMap<String, String>();
		}

		redirectionTemplate = (String)inputContext.get("redirectionTemplate");

		template = new JSONObject(redirectionTemplate);
		// String.valueOf turns a non-string Auth value into its text, so the comparison below
		// still works; a missing "Auth" key makes get throw a JSONException.
		authParam = String.valueOf(template.get("Auth"));
		// For HMAC uploads the uploaded name comes from the objectName upload parameter; in every
		// other case it comes from the context's "fileName".
		if(authParam.equals("HMACDigest")){
			uploadFileName = String.valueOf(uploadParameters.get("objectName"));
		} else{
			uploadFileName = (String) inputContext.get("fileName");
		}
		binaryUploadCallbacks = (IBinaryUploadCallbacks)inputContext.get("BinaryUploadCallbacks");
	}

	@Override
	public void parseTemplate(String template, HashMap<String, Object> uploadParams) throws BinaryDataException {
		// When execute calls this, the argument is the same map as the field, so this merge
		// changes nothing.
		uploadParameters.putAll(uploadParams);
		int opstatus = getOpstatusFromResponseBody(template);
		if (opstatus != 0) {
			throw new BinaryDataException(opstatus, "Upload error", getName());
		}
		try {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> templateParsingResult = TemplateUtil.populateJSONTemplate(template, uploadParams);

			String filledTemplate = templateParsingResult.get("processedTemplate").toString();
			redirectionTemplate = filledTemplate;
			JSONObject jsonTemplate = new JSONObject(filledTemplate);

			// A missing httpStatusCode defaults to Integer.MIN_VALUE and so fails the check. Only
			// 309 is accepted; for example, 200 raises error 6008.
			int httpStatusCode = jsonTemplate.optInt("httpStatusCode", Integer.MIN_VALUE);
			if(httpStatusCode != 309)
					throw new BinaryDataException(6008, "Unable to upload - Unexpected HTTP response code during upload : "+httpStatusCode, getName());
					
			BinaryLogger.logInfo("Updating the url");
			// An explicit endpointUrl takes precedence. The authorization header is injected only
			// in the branch that builds the URL from the context's "options".
			if (jsonTemplate.has("endpointUrl")) {
				url = jsonTemplate.getString("endpointUrl");
			} else {
				// Build the URL from the template and the options
				HashMap<String, Object> options = (HashMap<String, Object>) getInputContext().get("options");
				url = CommonUtils.getEndPointURL(jsonTemplate, options);
				// Add the Kony authorization header
				headers = CommonUtils.injectKonyAuthorization(headers, options);
			}
			
			BinaryLogger.logInfo("Updating the headers");
			// Set the headers
			JSONObject templateHeaders = jsonTemplate.optJSONObject("headers");
			if (templateHeaders != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = templateHeaders.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					headers.put(key, templateHeaders.getString(key));
				}
			}

		} catch (JSONException jsonException) {
			throw new BinaryDataException(6009, "Unable to upload file - JSONException encountered while parsing template", jsonException, getName());
		} 
	}

	@SuppressWarnings("finally")
	private int getOpstatusFromResponseBody(String responseBody) {
		BinaryLogger.logInfo("Attempting to extract opstatus");
		int opstatus = 0;
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(responseBody);
			opstatus = jsonObject.getInt("opstatus");
		} catch (Exception exp) {
			// No opstatus could be extracted
			opstatus = Integer.MIN_VALUE;
		} finally {
			return opstatus;
		}
	}

	@Override
	public void uploadToBackend(String uploadFileName, byte[] fileContent) throws BinaryDataException {
		try {
			BinaryLogger.logInfo("Performing upload to actual backend");

			KNYNetworkUtility.PUT(
				url,
				null,		// Query Params
				headers,
				KNYRequestContentType.KNYRequestContentTypePlain, // Body Type
				fileContent,	// Body
				new INetworkCallback() {	// Callback
		
					@Override
					public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {
		
						// A null response dictionary means the request failed at the network
						// level; networkException carries the cause.
						if(responseDictionary == null)
						{
							BinaryLogger.logError("Unexpected error : "+Log.getStackTraceString(networkException));
							BinaryDataException binaryDataException = new BinaryDataException(6006, "Upload error", networkException, getName());
							invokeFailureCallbackAndRaiseError(binaryDataException, null);
							return;
						}
						
						KNYHttpResponse httpResponse = (KNYHttpResponse) responseDictionary.get("httpResponse");
						Object status = responseDictionary.get("IntegrityStatus");
		
						// An integrity failure is reported with code 1019, which
						// invokeFailureCallbackAndRaiseError nests inside a 6006 exception.
						if(status.equals(KNYIntegrityCheckStatus.failed))
						{
							invokeFailureCallbackAndRaiseError(new BinaryDataException(1019, "Integrity check failed", null,getName()), httpResponse);
							return;
						}
						
						int httpStatusCode = httpResponse.getStatusCode();		
						String body = "";
		
						// body stays an empty string when the response carries no bytes.
						if (null != httpResponse && null != httpResponse.getBody() && httpResponse.getBody().length > 0) {
							body = new String(httpResponse.getBody());
						}
		
						// body contains the server response.
						if (200 != httpStatusCode && 201 != httpStatusCode) {
							invokeFailureCallbackAndRaiseError(new Exception("Unable to upload - Unexpected HTTP response code during upload : "+httpStatusCode), httpResponse);
						} else {
							try {
								if(null != binaryUploadCallbacks) {
									// Errors thrown by the callback are only logged
									BinaryLogger.logInfo("Invoking onBytesUploadCompleted");
									BinaryLogger.logInfo("File details for " + getName() + " : " + body);
									try {
										// An exception from the completion callback is logged and
										// swallowed, so the task still reaches Ended.
										binaryUploadCallbacks.onBytesUploadCompleted(getName(), body, (HashMap<String, Object>) inputContext.get("Context") );
									} catch (Throwable t) {
										BinaryLogger.logError("Unexpected error when invoking onBytesUploadCompleted : "+Log.getStackTraceString(t));
									}							
								} else {
									BinaryLogger.logWarning("No binaryUploadCallbacks are defined !");
								}
								setState(TaskState.Ended);
							} catch (Exception exp) {
								invokeFailureCallbackAndRaiseError(exp, httpResponse);
							}
						}
					}
				},
				CommonUtils.getNetworkOptions(inputContext)
			);
		} catch (Exception exp) {
			throw new BinaryDataException(6006, "Upload error", exp, getName());
		}
	}

	private HttpRequestBase createHttpRequest(String uploadFileName, byte[] fileContent) throws BinaryDataException {
		HttpPut putRequest = null;
		if(authParam.equals("HMACDigest")) {
			 putRequest = new HttpPut(url);
			 headers = s3HMACGenerator.getRequestHeaders();
		}
			BinaryLogger.logInfo("Populating the headers");
		for(String key : headers.keySet())
			putRequest.setHeader(key, headers.get(key));

		BinaryLogger.logInfo("Generating HTTP request body");
		HttpEntityEnclosingRequestBase postRequest = (HttpEntityEnclosingRequestBase) putRequest;


		HttpEntity entity = new ByteArrayEntity(fileContent);
		postRequest.setEntity(entity);

		return (HttpRequestBase) putRequest;
		
	}

	/**
	 * Every failure is wrapped once more as code 6006, keeping the given exception as its cause.
	 * The failure callback's own errors are only logged, and raiseError runs whether or not a
	 * callback exists.
	 */
	private void invokeFailureCallbackAndRaiseError(Exception exp, KNYHttpResponse response) {
		BinaryDataException binaryException = new BinaryDataException(6006, "Upload error", exp, getName());
		if( null != binaryUploadCallbacks) {
			BinaryLogger.logInfo("Invoking onUploadFailure");
			// Errors thrown by the callback are only logged
			try {
				binaryUploadCallbacks.onUploadFailure(getName(), binaryException, response, (HashMap<String, Object>) inputContext.get("Context") );
			} catch (Throwable t) {
				BinaryLogger.logError("Unexpected error when invoking onUploadFailure : "+Log.getStackTraceString(t));
			}
		}
		else {
			BinaryLogger.logWarning("No binaryUploadCallbacks are defined !");
		}
		raiseError(binaryException);
	}

	@Override
	public void execute() {
		try {
			unpackInputContext();
			if(null != binaryUploadCallbacks) {
				BinaryLogger.logInfo("Invoking onBytesUploadStarted callback");
				// Errors thrown by the callback are only logged
				try {
					binaryUploadCallbacks.onBytesUploadStarted(getName(), (HashMap<String, Object>) inputContext.get("Context") );
				} catch (Throwable t) {
					BinaryLogger.logError("Unexpected error when invoking onBytesUploadStarted : "+Log.getStackTraceString(t));
				}
			}
			else {
				BinaryLogger.logWarning("No binaryUploadCallbacks are defined !");
			}
			parseTemplate(redirectionTemplate, uploadParameters);
			if(authParam.equals("HMACDigest")) {
				s3HMACGenerator = new S3HMACGenerator(uploadParameters, redirectionTemplate, rawBytes, S3HMACGenerator.OperationType.UPLOAD);
				// HMAC headers are merged last, so they override template or context headers that
				// share the same names.
				headers.putAll(s3HMACGenerator.getRequestHeaders());
			}
			uploadToBackend(uploadFileName, rawBytes);
		} catch (Exception exp) {
			// Any exception, including a BinaryDataException from parseTemplate, is rewrapped as
			// code 6006 with no HTTP response attached.
			invokeFailureCallbackAndRaiseError(exp, null);
		}
	}
}
