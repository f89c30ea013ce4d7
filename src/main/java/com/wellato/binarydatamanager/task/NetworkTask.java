/*
 * Downloads one binary over HTTP in byte-range chunks under the task framework. execute reads
 * settings from inputContext, builds the download URL and sends the first GET. Every response
 * comes back through the shared handler to onHttpResponse, which publishes a Chunk in
 * outputContext, calls taskContextUpdated and asks for the next range. The size comes from
 * Content-Range, and with a "*" total, requests go on until an empty 206 body arrives. A 200 reply
 * is taken as the whole file, a JSON error, or a redirect answered by a POST whose reply supplies
 * a new URL and headers. url, headers and the byte counters are shared mutable state across these
 * requests, and a pause, cancel or error ends the chain.
 */
package com.wellato.binarydatamanager.task;

import android.net.Uri;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.util.BinaryAsyncHttpClient;
import com.wellato.binarydatamanager.util.BinaryAsyncHttpResponseHandler;
import com.wellato.binarydatamanager.util.OnResponseCallback;
import com.wellato.binarydatamanager.util.TemplateUtil;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTask extends Task implements OnResponseCallback  {
	private BinaryAsyncHttpClient httpClient;
	private BinaryAsyncHttpResponseHandler httpRequestResponseHandler;
	private BinaryAsyncHttpResponseHandler postResponseHandler;
	private String url;
	/**
	 * Bytes asked for per Range request; a value of zero or less leaves the Range header unset, so
	 * the server decides how much to send.
	 */
	private int chunkSize = BinaryConstants.DEFAULT_CHUNK_SIZE; //1 MB
	/**
	 * Zero means the size is not yet known; the first 206 response fills it from Content-Range
	 * unless the input context supplied it.
	 */
	private int totalFileSize = 0;
	/**
	 * Offset of the next byte to request; it seeds the Range start and the start offset of each
	 * published Chunk.
	 */
	private int totalBytesDownloaded= 0;
	private HashMap<String, String> headers;
	private String authKey;
	private String blobId;
	private String tableName;
	private HashMap<String, String> pkTable;
	private String scopeName;
	private String clientID;
	private String sessionID;
	/**
	 * Set when Content-Range reports "*" as the total; downloading then goes on until an empty 206
	 * body arrives instead of stopping at totalFileSize.
	 */
	private boolean isAsteriskReceived = false;
	
	public NetworkTask(String taskName) {
		super(taskName);
	}
	
	@Override
	public void stop() {
		// Only the state changes here; a request already in flight is not aborted, but its
		// response is dropped by the interrupted check in onHttpResponse.
		setState(TaskState.Cancelled);	
	}
	
	private void unpackInputContext(){
		// The copy is shallow, so a Headers map read from it is the caller's own map object, and
		// the Range and authorization entries put later land in that map.
		Map<String,Object> config=new HashMap<String, Object>(inputContext);
		if(config.containsKey("BlobID")){
			blobId = (String)config.get("BlobID");
		}
		if(config.containsKey("URL")){
			url = (String)config.get("URL");
		}else{
			// The error is raised, but the remaining keys are still read.
			raiseError(new BinaryDataException(BinaryErrorConstants.CODE_MISSING_SERVER_URL,
					BinaryErrorConstants.MSG_MISSING_SERVER_URL, blobId));
		}
		
		if(config.containsKey("ChunkSize")){
			// ChunkSize must arrive as a Double, and TotalBytesDownloaded and TotalFileSize as
			// Integer; any other boxed type makes the cast throw ClassCastException.
			chunkSize = ((Double)config.get("ChunkSize")).intValue();
		}
		if(config.containsKey("TotalBytesDownloaded")){
			totalBytesDownloaded = (Integer)config.get("TotalBytesDownloaded");
		}
		BinaryLogger.logDebug("Starting download for "+totalBytesDownloaded);
		if(config.containsKey("TotalFileSize")){
			totalFileSize = (Integer)config.get("TotalFileSize");
		}
		if(config.containsKey("X-Kony-Authorization")){
			authKey = (String) config.get("X-Kony-Authorization");
		}
		if(config.containsKey("Headers")){
			headers = (HashMap<String, String>)config.get("Headers");
		}
		if(null==headers){
			headers =new HashMap<String, String>();
		}
		
		httpClient = new BinaryAsyncHttpClient(blobId);
		
		if(config.containsKey("PrimaryKeyTable")){
			pkTable = (HashMap<String, String>)config.get("PrimaryKeyTable");
		}

		if(config.containsKey("TableName")){
			tableName = (String) config.get("TableName");
		}
		
		if(config.containsKey("ScopeName")){
			scopeName = (String) config.get("ScopeName");
		}
		if(config.containsKey("SessionID")){
			sessionID = (String) config.get("SessionID");
		}
		
		if(config.containsKey("ClientID")){
			clientID = (String) config.get("ClientID");
		}
		
		// For the table name matched here the URL from the input is used unchanged; for any other
		// value it is extended with scope, table and query parameters.
		if(!"konyOnlineBLOBSTOREMANAGER".equals(tableName)){
			createDownloadBinaryURL();
		}
		
		// One handler serves every chunk request and routes each response back to onHttpResponse
		// of this task.
		httpRequestResponseHandler = new BinaryAsyncHttpResponseHandler(this);
	}
	
	private void downloadChunk(){
		// Checked before each request so that a pause, cancel or error stops the chain of chunk
		// requests.
		if(isTaskInterrupted()){
			BinaryLogger.logDebug("[NetworkTask downloadChunk] State is "+ getState()+ ". Next request will not be processed for blobId " +blobId);
			return;
		}
		BinaryLogger.logDebug("[NetworkTask downloadChunk] Starting download for the chunk..");
		// Range is rewritten on each call from the current byte counter, so the shared headers map
		// carries the range of the next chunk.
		setRangeRequestHeader();
		setAuthKeyRequestHeader();
		httpClient.get(url, headers, httpRequestResponseHandler);
	}
	
	/*
	 * Returns false if the task state is not a interrupted state.
	 */
	private boolean isTaskInterrupted(){
		return ((getState()== TaskState.Paused) || (getState() == TaskState.Cancelled) || (getState() == TaskState.Errored));
	}
	
	private void createDownloadBinaryURL(){
		// Example: with base B, scope S, table T and primary key id="a b", the result is
		// BS/T/binary?type=bytes&id=a%20b; the scope is joined with no separator.
		if(scopeName!= null && scopeName.length() > 0){
			url = String.format("%s%s", url, scopeName);
		}
		
		if(tableName!= null && tableName.length() > 0){
			url = String.format("%s/%s/binary?type=bytes", url, tableName);
		}
		
		if(pkTable!= null && pkTable.size() > 0){
			// Parameters follow HashMap iteration order, and values are URL-encoded.
			for (String key:pkTable.keySet()) {
				BinaryLogger.logDebug("[NetworkTask createDownloadBinaryURL] adding primaryKey "+ key + " with value " + pkTable.get(key));
				url = String.format("%s&%s=%s", url, key, Uri.encode(pkTable.get(key)));
			}
		}
		
		// Client and session ids are appended last, after the primary key parameters.
		if(clientID != null){
			BinaryLogger.logDebug("[NetworkTask createDownloadBinaryURL] adding client id " + clientID);
			url = String.format("%s&%s=%s", url, "clientid", Uri.encode(clientID));
		}
		
		if(sessionID != null){
			BinaryLogger.logDebug("[NetworkTask createDownloadBinaryURL] adding konysyncsessionid "+sessionID);
			url = String.format("%s&%s=%s", url, "konysyncsessionid", Uri.encode(sessionID));
		}
		BinaryLogger.logDebug("[NetworkTask createDownloadBinaryURL] URL formed for binary download " + url);
	}
	
	private void setAuthKeyRequestHeader() {
		if(authKey != null && authKey.length()>0){
			headers.put("X-Kony-Authorization", authKey);
		}
	}
	
	private void setRangeRequestHeader() {
		if(chunkSize> 0){
			int startByte = totalBytesDownloaded;
			int endByte = totalBytesDownloaded + chunkSize -1;
			
			// Example: with 1048576-byte chunks and a 1500000-byte file, the second request starts
			// at 1048576, and its end of 2097151 is clamped to 1499999. No clamping happens while
			// the size is still unknown.
			if(totalFileSize > 0 && endByte >= totalFileSize){
				endByte = totalFileSize -1;
			}
			BinaryLogger.logDebug("Setting range request header to startByte " + startByte + " - " + endByte);
			headers.put("Range", String.format("bytes=%d-%d", startByte ,endByte));
		}		
	}
	
	@Override
	public void execute() {
		BinaryLogger.logInfo("unpack Input Context..");
		unpackInputContext();
		
		// Only the first chunk is requested here; later ones are chained from onHttpResponse.
		downloadChunk();
	}	
	
	/**
	 * Expects a body shaped {"d":{"error":…,"mfcode":…,"msg":…}}. It returns null when error is
	 * false or when parsing fails on any missing key, so only an explicit true error flag yields
	 * an exception.
	 */
	private BinaryDataException parseErrorResponse(String responseString){
		BinaryDataException result = null;
		boolean isError=true;
		try {
			JSONObject response=new JSONObject(responseString);
			JSONObject d=response.getJSONObject("d");
			if(d==null) return null;
			isError=d.getBoolean("error");
			if(isError){
				result = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED, 
						String.format("%s due to mfcode - %s - %s", BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED ,
								d.getString("mfcode"), d.getString("msg")), blobId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Names are matched ignoring case, and the first match wins; null means the array is null or
	 * has no such header.
	 */
	private String getResponseHeader(Header[] headers, String requiredHeader){
		if(headers==null) return null;
		for (int i =0; i< headers.length; i++){
			Header header = headers[i];
			String headerName = header.getName();
			String headerValue = header.getValue();
			if(headerName.equalsIgnoreCase(requiredHeader)){
				return headerValue;
			}
		}
		return null;
	}
	
	
	private void updateDownloadedBytes(int downloadedBytes) {
		totalBytesDownloaded += downloadedBytes;
		BinaryLogger.logDebug("[NetworkTask] totalBytesDownloaded updated to " + totalBytesDownloaded); 
	}

	private void populateFileSizeFromHttpResponse(Header[] headers) {
		BinaryLogger.logDebug("[NetworkTask] Populate file size from Http Response..");
		String contentRange = getResponseHeader(headers, "content-range");
		if(null==contentRange){
			BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_CONTENT_RANGE_NOT_RECEIVED, 
					BinaryErrorConstants.MSG_CONTENT_RANGE_NOT_RECEIVED, blobId);
			handleError(bde);
			return;
		}
		// Takes the text after the first slash; for example, "bytes 0-1048575/1500000" gives
		// 1500000. A non-numeric total other than "*" makes parseInt throw NumberFormatException.
		String totalFileSizeStr = contentRange.substring(contentRange.indexOf('/')+1);
		
		//If Asterisk is received in Content-Range
		if(totalFileSizeStr.equals("*")){
			isAsteriskReceived = true;
			BinaryLogger.logInfo("[NetworkTask] -> Asterisk Received in Content-Range");
		} else{
			totalFileSize = Integer.parseInt(totalFileSizeStr);
			BinaryLogger.logDebug("[NetworkTask] Total File Size calculated is "+ totalFileSize); 
		}				
	}
	
	private void handleError(Exception exp){
		raiseError(exp);
	}

	@Override
	public void onHttpResponse(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// Responses arriving after a pause, cancel or error are ignored, so no chunk is published
		// and no further request is made.
		if(isTaskInterrupted()){
			BinaryLogger.logDebug("[NetworkTask - onHttpResponse] NetworkTask in " + getState() + " return!");
			return;
		}
		BinaryLogger.logDebug("[NetworkTask onHttpResponse] handling status code "+statusCode);
		switch (statusCode) {
		case 200:
			String contentType = getResponseHeader(headers, "Content-Type");
			
			// A binary body is not JSON, so opstatus comes back as Integer.MIN_VALUE and the body
			// is treated as file data.
			int opstatus = getOpstatusFromResponseBody(new String(responseBody));
			
			// Any opstatus other than 0, the MIN_VALUE sentinel or the redirect code is raised
			// with opstatus as the error code.
			if(opstatus != 0 && opstatus != Integer.MIN_VALUE && opstatus != BinaryErrorConstants.MF_METHOD_NOT_SUPPORTED) {
				// Error in getting url from service - opstatus has some error code
				BinaryDataException binaryDataException = new BinaryDataException(opstatus, BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, blobId);
				raiseError(binaryDataException);
				
			}else if(opstatus == BinaryErrorConstants.MF_METHOD_NOT_SUPPORTED) {
				// opstatus is 14047 - Handle redirection
				// Post to the service again; the redirect url comes in the response body
				postResponseHandler = new BinaryAsyncHttpResponseHandler(new OnResponseCallback() {
					@Override
					public void onHttpResponse(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						try {
							// handleRedirection rejects a nonzero opstatus itself, and
							// downloadChunk rechecks the task state before sending.
							handleRedirection(new String(responseBody));
						}catch(Exception exp) {
							BinaryDataException binaryDataException = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
									BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, exp, blobId);
							handleError(binaryDataException);
						}
					}
				});
				// this.headers is named explicitly because the callback's headers parameter
				// shadows the field; the POST goes to the same URL with the same headers as the
				// GET.
				httpClient.post(url, this.headers, postResponseHandler);
				
			}else{
				// A JSON body with opstatus 0 or none may still carry an error flag under d, which
				// parseErrorResponse turns into an exception.
				if(contentType != null && contentType.toLowerCase().contains("application/json")){
					BinaryDataException bde = parseErrorResponse(new String(responseBody));
					if(bde != null){
						BinaryLogger.logDebug("[NetworkTask - onHttpResponse] -> Exception raised" + bde);
						handleError(bde);
					}
				}
				// Rechecked so that, if the error raised above moved the task into an interrupted
				// state, the body is not published as file data.
				if(!isTaskInterrupted()){
					//If no explicit error present - Download complete
					Chunk downloadChunk = new Chunk(responseBody, 0, responseBody.length, responseBody.length);
					BinaryLogger.logDebug("Size of total file downloaded.. "+ responseBody.length);
					outputContext.put("DataChunk", downloadChunk);
					outputContext.put("IsDownloadComplete", true);
					outputContext.put("TotalFileSize", responseBody.length);
					taskContextUpdated();
					BinaryLogger.logInfo("[NetworkTask - onHttpResponse] - File Download Complete with status code 200!!");
					setState(TaskState.Ended);
				}

			}

			break;
		
		case 206:
			//Set file size on the first full chunk fetch
			if(totalFileSize == 0 && !isAsteriskReceived){
				populateFileSizeFromHttpResponse(headers);
				// Without Content-Range the task has errored, and the chunk is not handed on.
				if(isTaskInterrupted()){
					break;
				}
			}
			
			BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Size of the chunk data downloaded... "+ responseBody.length);
			
			// Offsets come from the counter before it is advanced; for example, a second
			// 1048576-byte chunk spans 1048576 to 2097152.
			Chunk downloadChunk = new Chunk(responseBody, totalBytesDownloaded, totalBytesDownloaded + responseBody.length, totalFileSize);
			
			//Set Download Chunk in outputContext
			outputContext.put("DataChunk", downloadChunk);
			outputContext.put("TotalFileSize", totalFileSize);
			
			// An empty body ends an unknown-size download, and the flag tells the consumer that no
			// more data will come.
			if(responseBody.length == 0 ){
				outputContext.put("IsDownloadComplete", true);
			}
			
			// The counter is advanced before taskContextUpdated and before the next request, so
			// the next Range starts right after this chunk.
			updateDownloadedBytes(responseBody.length);
			
			taskContextUpdated();
			
			//If Asterisk is received in Content-Range
			if(isAsteriskReceived && responseBody.length > 0){
				BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File not completely downloaded..Calling download Chunk");
				downloadChunk();
			} 
			
			//If total file size is calculated - Chunk downloaded < File Size
			else if(!isAsteriskReceived && totalBytesDownloaded < totalFileSize){
				BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File not completely downloaded..Calling download Chunk");
				downloadChunk();

			}else{
				BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File Download Complete..");
				setState(TaskState.Ended);
			}	
			break;
			
		// Status 0 is reported as a failed connection, with the throwable's message added and the
		// throwable wrapped.
		case 0:
			BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Status Code 0 -> Throwable error " + error);
			BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FAILED_TO_CONNECT_TO_SERVER,
					String.format("%s %s", BinaryErrorConstants.MSG_FAILED_TO_CONNECT_TO_SERVER, error.getMessage()), error, blobId);
			handleError(bde);
			break;
			
		// Every other status becomes a request-failed error whose message carries the status code.
		default:
			BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Status Code -> " + statusCode + " Throwable error " + error);
			BinaryDataException binaryException = new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED, 
					String.format("%s with status code %d", BinaryErrorConstants.MSG_HTTP_REQUEST_FAILED, statusCode), 
					error, blobId
				);
			handleError(binaryException);
			break;
		}

	}

	private int getOpstatusFromResponseBody(String responseBody) {
		// Integer.MIN_VALUE marks a body that is not JSON or has no integer opstatus.
		int opstatus = Integer.MIN_VALUE;
		try {
			JSONObject jsonObject = new JSONObject(responseBody);
			opstatus = jsonObject.getInt("opstatus");
		}catch(Exception exp) {
			// Response without any opstatus value will not be handled in redirection 
			// Proceed to download
		}
		return opstatus;
	}

	private void handleRedirection(String response) throws Exception {
		int opstatus = getOpstatusFromResponseBody(response);
		// Only opstatus 0 is accepted here, so the MIN_VALUE sentinel for a reply that is not JSON
		// is rejected as well.
		if(opstatus != 0) {
			// Error in getting url from service - opstatus has some error code
			throw new BinaryDataException(opstatus, BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, blobId);
		}
		
		// Only String values from the input context are offered to the template, so numbers, maps
		// and callbacks are left out.
		HashMap<String, String> filteredInputContext = new HashMap<>();
        for (String key: inputContext.keySet()) {
            if (inputContext.get(key) instanceof String) {
                filteredInputContext.put(key, (String)inputContext.get(key));
            }
        }
        String filledTemplate = TemplateUtil.populateJsonTemplate(response, filteredInputContext);
        //process the filled template
        JSONObject jsonTemplate = new JSONObject(filledTemplate);
        int httpStatusCode = jsonTemplate.optInt("httpStatusCode", Integer.MIN_VALUE);
        // Only httpStatusCode 309 is followed; a missing code gives MIN_VALUE and, like any other
        // value, throws, and the POST callback raises that as a download failure.
        if (httpStatusCode == 309) {
            // The new endpoint replaces url for this request and all later chunk requests.
            url = jsonTemplate.getString("endpointUrl");
            JSONObject templateHeaders = jsonTemplate.optJSONObject("headers");
            if(templateHeaders != null) {
            	Iterator<String> iterator = templateHeaders.keys();
            	String key = null;
            	while(iterator.hasNext()) {
                	key = iterator.next();
                	// Template headers are merged into the shared map, overwriting entries with
                	// the same name, and go out with every later request.
                	headers.put(key, templateHeaders.getString(key));            		
            	}
            }
            // Resumes from the current byte counter with a freshly computed Range header.
            downloadChunk();
        }else{
            throw new Exception("Unexpected HTTP status code : " + httpStatusCode);
        }
	}
}
