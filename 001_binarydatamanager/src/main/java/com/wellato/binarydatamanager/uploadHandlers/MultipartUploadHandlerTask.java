/*
 * Uploads file content as a multipart HTTP POST, run as a task. execute unpacks the context, fires
 * the start callback, and then parseTemplate validates the redirection template and sets the url
 * and headers. parseTemplate also stores the template's "requestBody" object as text in
 * uploadParameters. uploadToBackend turns that object into multipart parts: JSON-object entries
 * become JSON data parts, and entries equal to "${fileContent}" become binary parts holding the
 * file name and bytes. The network callback ends the task on a 200 or 201 status and otherwise
 * reports the failure through the callbacks.
 */
package com.wellato.binarydatamanager.uploadHandlers;

import android.util.Log;
import android.util.Pair;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryUploadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.binarydatamanager.util.TemplateUtil;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.KNYRequestContentType;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartUploadHandlerTask extends AbstractBackendUploadHandlerTask {
	private String url;
	private HashMap<String, String> headers = new HashMap<String, String>();
	/**
	 * This map also carries the serialized "requestBody" from parseTemplate to uploadToBackend.
	 */
	private HashMap<String, Object> uploadParameters = new HashMap<String, Object>();
	private String uploadFileName;
	private byte[] rawBytes;
	/**
	 * Holds the raw template text from the context; it is not replaced by the filled template.
	 */
	private String redirectionTemplate;
	private IBinaryUploadCallbacks binaryUploadCallbacks;

	public MultipartUploadHandlerTask(String taskName) {
		super(taskName);
	}

	@Override
	public void parseTemplate(String template, HashMap<String, Object> uploadParams) throws BinaryDataException {

		// When execute calls this, the argument is this same map, so the merge adds nothing.
		uploadParameters.putAll(uploadParams);
		int opstatus = getOpstatusFromResponseBody(template);

		// A missing or unreadable opstatus arrives as Integer.MIN_VALUE and is thrown as that
		// error code.
		if (opstatus != 0)
			throw new BinaryDataException(opstatus, "Upload error", getName());

		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> templateParsingResult = TemplateUtil.populateJSONTemplate(template,
					uploadParams);

			String filledTemplate = templateParsingResult.get("processedTemplate").toString();
			JSONObject jsonTemplate;
			jsonTemplate = new JSONObject(filledTemplate);
			
			// Only 309 is accepted; a missing value defaults to Integer.MIN_VALUE and fails with
			// code 6008.
			int httpStatusCode = jsonTemplate.optInt("httpStatusCode", Integer.MIN_VALUE);
			if(httpStatusCode != 309)
					throw new BinaryDataException(6008, "Unable to upload - Unexpected HTTP response code during upload : "+httpStatusCode, getName());
					
			BinaryLogger.logInfo("Updating the url");
			// With endpointUrl present, no URL is built and no authorization header is injected.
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
			// Template headers overwrite context headers that have the same key.
			if (templateHeaders != null) {
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = templateHeaders.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					headers.put(key, templateHeaders.getString(key));
				}
			}

			// getJSONObject throws when "requestBody" is missing or is not an object, which
			// surfaces as code 6009. The object is stored as text and parsed again in
			// uploadToBackend.
			JSONObject body = jsonTemplate.getJSONObject("requestBody");
			String requestBody = body.toString();
			uploadParameters.put("requestBody", requestBody);

		} catch (JSONException jsonException) {
			throw new BinaryDataException(6009,
					"Unable to upload file - JSONException encountered while parsing template", jsonException,
					getName());
		}

	}

	/**
	 * Requires "uploadParams" and, unless "rawBytes" is given, a readable "FilePath". The
	 * try-with-resources block closes the stream even if the read throws.
	 */
	private void unpackInputContext() throws IOException {
		uploadParameters = new HashMap<String, Object>(
				(Map<String, Object>) inputContext.get("uploadParams"));
		uploadFileName = (String) inputContext.get("fileName");
		if (inputContext.containsKey("rawBytes")) {
			// If the content is sent as bytes, extract it
			rawBytes = (byte[]) inputContext.get("rawBytes");
		} else {
			// If the content is passed as a filepath, read all the bytes from
			// the file
			String fullyQualifiedFilePath = (String) inputContext.get("FilePath");
			File file = new File(fullyQualifiedFilePath);
			try (FileInputStream fin = new FileInputStream(file)) {
				rawBytes = new byte[(int) file.length()];
				fin.read(rawBytes);
			}
		}
		redirectionTemplate = (String) inputContext.get("redirectionTemplate");
		binaryUploadCallbacks = (IBinaryUploadCallbacks) inputContext.get("BinaryUploadCallbacks");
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

	/**
	 * Builds a part description whose keys are Content-Type, partContent and name. LinkedHashMap
	 * keeps those keys in insertion order.
	 */
	private LinkedHashMap<String, Object> getDataPart(String body, String name) {

		LinkedHashMap<String, Object> dataPart = new LinkedHashMap<String, Object>(3);
		dataPart.put("Content-Type", "application/json");
		dataPart.put("partContent", body);
		dataPart.put("name", name);
		return dataPart;
	}

	/**
	 * The binary content is passed as a Pair of the file name and the bytes.
	 */
	private LinkedHashMap<String, Object> getBinaryPart(String fileName, byte[] body, String name) {
		Pair<String, byte[]> fileContentData= new Pair<String, byte[]>(fileName, body);
		LinkedHashMap<String, Object> binaryPart = new LinkedHashMap<String, Object>(3);
		binaryPart.put("Content-Type", "application/octet-stream");
		binaryPart.put("partContent", fileContentData);
		binaryPart.put("name", name);
		return binaryPart;
	}

	@Override
	public void uploadToBackend(String uploadFileName, byte[] fileContent) throws BinaryDataException {
		try {

			BinaryLogger.logInfo("Performing upload to actual backend");

			Map map = new HashMap();
			List<LinkedHashMap<String, Object>> listOfMaps = new ArrayList<>();
			String requestBody = String.valueOf(uploadParameters.get("requestBody"));
			JSONObject jsonObject = new JSONObject(requestBody);
			List<LinkedHashMap<String, Object>> binaryPartsList = new ArrayList<>();
			Iterator<String> iterator = jsonObject.keys();

			String key;
			while(iterator.hasNext()) {
				key = iterator.next();
				// The first branch catches everything except the exact placeholder string, and
				// within it only JSONObject values become parts.
				if (!(jsonObject.get(key) instanceof String) || !jsonObject.getString(key).contentEquals("${fileContent}")) {
					if (jsonObject.get(key) instanceof JSONObject ){
						listOfMaps.add(getDataPart(jsonObject.getJSONObject(key).toString(), key));
					}
				} else {
						binaryPartsList.add(getBinaryPart(uploadFileName, fileContent,key));
				}
			}

			// Binary parts are appended after all data parts, whatever order the keys come in.
			listOfMaps.addAll(binaryPartsList);
			map.put("parts",listOfMaps);

			// The POST is asynchronous, so the result is handled in the callback below; errors
			// thrown while issuing it are rethrown as code 6006.
			KNYNetworkUtility.POST(
					url,
					null,        // Query Params
					headers,
					KNYRequestContentType.KNYRequestContentTypeMultipart, // Body Type
					map,    // Body
					new INetworkCallback() {    // Callback

						@Override
						public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {

							if (responseDictionary == null) {
								// Log the error
								BinaryLogger.logError("Unexpected error : " + Log.getStackTraceString(networkException));
								// Set the exception
								BinaryDataException binaryDataException = new BinaryDataException(6006, "Upload error", networkException, getName());
								// Indicate failure
								invokeFailureCallbackAndRaiseError(binaryDataException, null);
								return;
							}

							KNYHttpResponse httpResponse = (KNYHttpResponse) responseDictionary.get("httpResponse");
							Object status = responseDictionary.get("IntegrityStatus");

							// An integrity-check failure is reported as 1019 and ends up nested
							// inside a 6006 exception.
							if(status.equals(KNYIntegrityCheckStatus.failed))
							{
								invokeFailureCallbackAndRaiseError(new BinaryDataException(1019, "Integrity check failed", null,getName()), httpResponse);
								return;
							}

							int httpStatusCode = httpResponse.getStatusCode();
							String body = "";

							// body stays empty when the response has no bytes.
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
											// Exceptions from this callback are swallowed so the
											// task still reaches Ended.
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

	/**
	 * Wraps every failure once more as 6006. Callback errors are only logged, and raiseError
	 * always runs afterwards.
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
			uploadToBackend(uploadFileName, rawBytes);
		} catch (Exception exp) {
			// Any exception, including BinaryDataException codes from parseTemplate, is rewrapped
			// as 6006 with no response attached.
			invokeFailureCallbackAndRaiseError(exp, null);
		}
	}
}
