/*
 * Downloads one binary over HTTP GET and hands what arrives to the task framework through the
 * output context, either as the whole file or as a series of byte ranges. execute unpacks the
 * input context into fields, appends scope, table and key parts to the URL unless the task is
 * online, and calls downloadChunk. downloadChunk sets the Range and authorization headers and
 * starts an asynchronous GET whose callback feeds handleResponse. A 200 publishes the whole body
 * as one finished chunk. A 206 publishes the chunk, advances the offset and, while bytes remain,
 * calls downloadChunk again. A Paused, Cancelled or Errored state stops further requests.
 */
package com.wellato.binarydatamanager.task;

import android.net.Uri;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Exceptions.InvalidTaskInputException;
import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryDataManagerConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTask extends Task {

    private String clientID;
    private String sessionID;
    private String url;
    private String blobId;
    private String authKey;
    private HashMap<String, String> headers;
    private String scopeName, tableName;
    private HashMap<String, String> pkTable;
    /**
     * Defaults to 1048576 bytes. A value of zero or less from the input makes
     * setRangeRequestHeader add no Range header at all.
     */
    private int chunkSize = 1024 * 1024;
    /**
     * Offset of the next byte to request. It starts at the resume offset from the input, if given,
     * and grows by each 206 body length.
     */
    private int totalBytesDownloaded = 0;
    /**
     * Zero means the size is still unknown. It is filled from the Content-Range total on the first
     * 206, unless that total is an asterisk.
     */
    private int totalFileSize = 0;
    private boolean isOnlineTask;
    /**
     * Set when the Content-Range total is "*". The download then keeps requesting ranges until a
     * 206 arrives with an empty body.
     */
    private boolean isAsteriskReceived = false;

    public NetworkTask(String name) {
        super(name);
        // Offline by default, so the URL gets scope, table and key parts unless OnlineDownloadTask
        // says otherwise.
        isOnlineTask = false;
    }

    /**
     * Task validates whether mandatory fields for processing are present or not
     * 
     * @throws InvalidTaskInputException
     *             if any of mandatory fields are missing
     * 
     */
    public void validateInput() throws InvalidTaskInputException {

        // The checks run in order and the first failing one throws. BlobID and a non-empty String
        // URL are required in every case.
        if (inputContext == null || inputContext.size() == 0) {
            throw new InvalidTaskInputException(
                    new NullPointerException("Null or empty inputContext for " + this.getClass().getName()));
        }

        if (!inputContext.containsKey("BlobID")) {
            throw new InvalidTaskInputException(new InvalidParameterException("Could not find BlobID"));
        }

        if (!inputContext.containsKey("URL")) {
            throw new InvalidTaskInputException(new InvalidParameterException("Could not find URL"));
        }

        Object val = inputContext.get("BlobID");
        if (!(val instanceof String)) {
            throw new InvalidTaskInputException(new UnknownFormatConversionException("The value of BlobID is not a String"));
        }

        val = inputContext.get("URL");
        if (!(val instanceof String)) {
            throw new InvalidTaskInputException(new UnknownFormatConversionException("The value of URL is not a String"));
        }

        if (val.toString().length() == 0) {
            throw new InvalidTaskInputException(new NullPointerException("Empty value for URL"));
        }

        // A missing OnlineDownloadTask counts as offline, which also requires the three entries
        // used to build the URL.
        boolean isOnline = false;
        if (inputContext.containsKey("OnlineDownloadTask")) {
            isOnline = (boolean) inputContext.get("OnlineDownloadTask");
        }

        if (!isOnline) {

            if (!inputContext.containsKey("ScopeName")) {
                throw new InvalidTaskInputException(new InvalidParameterException("Could not find ScopeName"));
            }

            if (!inputContext.containsKey("TableName")) {
                throw new InvalidTaskInputException(new InvalidParameterException("Could not find TableName"));
            }

            if (!inputContext.containsKey("PrimaryKeyTable")) {
                throw new InvalidTaskInputException(new InvalidParameterException("Could not find PrimaryKeyTable"));
            }

            val = inputContext.get("ScopeName");
            if (!(val instanceof String)) {
                throw new InvalidTaskInputException(new UnknownFormatConversionException("The value of ScopeName is not a String"));
            }

            if (val.toString().length() == 0) {
                throw new InvalidTaskInputException(new NullPointerException("Empty value for ScopeName"));
            }

            val = inputContext.get("TableName");
            if (!(val instanceof String)) {
                throw new InvalidTaskInputException(new UnknownFormatConversionException("The value of TableName is not a String"));
            }

            if (val.toString().length() == 0) {
                throw new InvalidTaskInputException(new NullPointerException("Empty value for TableName"));
            }

            val = inputContext.get("PrimaryKeyTable");
            // Only the type is checked. An empty map passes and simply adds no key parameters to
            // the URL.
            if (!(val instanceof HashMap)) {
                throw new InvalidTaskInputException(new UnknownFormatConversionException("The value of PrimaryKeyTable is not a HashMap"));
            }

        }

    }

    // Unpack the input parameters from inputContext object and store it in local variables
    private void unpackInputContext() {

        // Reads from a new map holding the same entries as inputContext.
        Map<String, Object> config = new HashMap<>(inputContext);
        this.blobId = (String) config.get("BlobID");
        this.url = (String) config.get("URL");

        if (config.containsKey("ChunkSize")) {
            try {
                Object val = config.get("ChunkSize");
                // Any Number is truncated by intValue, so 524288.9 becomes 524288. A String such
                // as "1024" is not parsed and falls back to the default.
                if (val instanceof Number) {
                    this.chunkSize = ((Number) val).intValue();
                } else {
                    BinaryLogger.logWarning("Could not parse non-numeric value of ChunkSize : using default = 1048576");
                    // using default chunk size since we were not able to parse the value correctly
                    this.chunkSize = 1048576;
                }
            } catch (Exception exp) {
                BinaryLogger.logWarning("Could not parse ChunkSize : using default = 1048576");
                // using default chunk size since we were not able to parse the value correctly
                this.chunkSize = 1048576;
            }

        }

        if (config.containsKey("TotalBytesDownloaded")) {
            // Lets a resumed download start at a later offset. The stored value must be an Integer
            // for this cast to succeed.
            this.totalBytesDownloaded = (int) config.get("TotalBytesDownloaded");
        }

        BinaryLogger.logDebug("Starting download for " + this.totalBytesDownloaded);

        if (config.containsKey("TotalFileSize")) {
            this.totalFileSize = (int) config.get("TotalFileSize");
        }

        if (config.containsKey("X-Kony-Authorization")) {
            this.authKey = (String) config.get("X-Kony-Authorization");
        }

        // The key is the lower-case form of BinaryConstants.HEADERS. The entries go into a new
        // map, so the Range and authorization entries added later are not written into the
        // caller's map.
        if (config.containsKey(BinaryConstants.HEADERS.toLowerCase())) {
            headers = new HashMap<>(((Map<String, String>) config.get(BinaryConstants.HEADERS.toLowerCase())));
        }

        // Guarantees a non-null map, because both header setters put entries into it without
        // checking.
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (config.containsKey("SessionID")) {
            this.sessionID = (String) config.get("SessionID");
        }

        if (config.containsKey("ClientID")) {
            this.clientID = (String) config.get("ClientID");
        }

        if (config.containsKey("OnlineDownloadTask")) {
            this.isOnlineTask = (boolean) config.get("OnlineDownloadTask");
        }

        // Online tasks use the given URL unchanged.
        if (!this.isOnlineTask) {

            this.scopeName = (String) config.get("ScopeName");
            this.tableName = (String) config.get("TableName");
            this.pkTable = (HashMap<String, String>) config.get("PrimaryKeyTable");

            // Must run after clientID and sessionID are read above, because buildURL appends them
            // as well.
            buildURL();
        }

    }

    // Build URL for Binary Download
    private void buildURL() {

        // The scope is joined with no separator, so the base URL must already end with one.
        if (this.scopeName != null && this.scopeName.length() > 0) {
            this.url = String.format("%s%s", this.url, this.scopeName);

        }

        if (this.tableName != null && this.tableName.length() > 0) {
            this.url = String.format("%s/%s/binary?type=bytes", this.url, this.tableName);
        }

        // Parameter order follows HashMap iteration and is not fixed. Only the values are encoded;
        // the keys are appended as they are.
        if (this.pkTable != null && this.pkTable.size() > 0) {
            for (String key : this.pkTable.keySet()) {
                BinaryLogger.logDebug("[NetworkTask buildURL] adding primaryKey " + key + " with value " + this.pkTable.get(key));
                this.url = String.format("%s&%s=%s", this.url, key, Uri.encode(this.pkTable.get(key)));
            }

        }

        // Client and session ids come after the key parameters, each URL-encoded, and are skipped
        // when null.
        if (this.clientID != null) {
            BinaryLogger.logDebug("[NetworkTask buildURL] adding client id " + this.clientID);
            this.url = String.format("%s&%s=%s", this.url, "clientid", Uri.encode(this.clientID));
        }

        if (this.sessionID != null) {
            BinaryLogger.logDebug("[NetworkTask buildURL] adding konysyncsessionid " + this.sessionID);
            this.url = String.format("%s&%s=%s", this.url, "konysyncsessionid", Uri.encode(this.sessionID));
        }

        BinaryLogger.logDebug("[NetworkTask buildURL] URL formed for binary download " + this.url);
    }

    // Method to set Authorization key Header in Http request
    private void setAuthKeyRequestHeader() {

        // Put on every request, replacing any caller-supplied entry of the same name. An empty key
        // adds nothing.
        if (this.authKey != null && this.authKey.length() > 0) {
            headers.put("X-Kony-Authorization", this.authKey);
        }

    }

    // Method to set Range Header in Http request which is used by server to serve the relevant chunk
    private void setRangeRequestHeader() {

        if (chunkSize > 0) {
            int startByte = this.totalBytesDownloaded;
            // Range ends are inclusive, hence the minus one.
            int endByte = this.totalBytesDownloaded + this.chunkSize - 1;

            // Example: chunk 1048576, offset 2097152 and total 2500000 give an end of 3145727,
            // clamped to 2499999. While the total is still unknown (0), the end stays unclamped.
            if (this.totalFileSize > 0 && endByte >= this.totalFileSize) {
                endByte = this.totalFileSize - 1;
            }

            BinaryLogger.logDebug("Setting range request header to startByte " + startByte + " - " + endByte);
            // Overwrites the previous request's Range, because the same headers map is reused for
            // every chunk.
            headers.put("Range", String.format("bytes=%d-%d", startByte, endByte));
        }

    }

    @Override
    public void execute() {
        BinaryLogger.logInfo("unpack Input Context..");
        // Must come first, because downloadChunk reads the url, headers and offsets set while
        // unpacking.
        unpackInputContext();
        downloadChunk();
    }

    // Method to download Chunks of files at a time
    private void downloadChunk() {

        // Checked before each request, so a pause, cancel or error stops the chain of chunk
        // requests at the next step instead of mid-response.
        if (isTaskInterrupted()) {
            BinaryLogger.logDebug("[NetworkTask downloadChunk] State is " + getState() + ". Next request will not be processed for blobId " + this.blobId);
            return;
        }

        BinaryLogger.logDebug("[NetworkTask downloadChunk] Starting download for the chunk..");

        setRangeRequestHeader();
        setAuthKeyRequestHeader();

        // The GET is asynchronous. Its callback reaches handleResponse, which may call
        // downloadChunk again, so ranges are fetched strictly one after another. Network options
        // are built from this task's input context.
        KNYNetworkUtility.GET(url, null, headers, new INetworkCallback() {
            public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {

                // No response dictionary at all is reported as a failed HTTP request with status
                // 0, carrying the network exception as cause.
                if (responseDictionary == null) {

                    BinaryDataException binaryException = new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                            String.format("%s with status code %d", BinaryErrorConstants.MSG_HTTP_REQUEST_FAILED, 0), networkException, blobId);
                    handleError(binaryException);
                    return;
                } else if (responseDictionary.get("IntegrityStatus").equals(KNYIntegrityCheckStatus.failed)) {

                    handleError(new BinaryDataException(1019,
                            String.format("%s with response %s", "Integrity check failed", responseDictionary.get("httpResponse")), blobId));
                    return;
                } else {
                    // Only a response that passed this check reaches handleResponse, with its
                    // status, headers and raw body.
                    KNYHttpResponse response = (KNYHttpResponse) responseDictionary.get("httpResponse");
                    handleResponse(response.getStatusCode(), response.getHeaders(), response.getBody(), networkException);
                }

            }
        }, CommonUtils.getNetworkOptions(this.inputContext));

    }

    private boolean isTaskInterrupted() {
        // If Task is cancelled or paused or errored - do not process next HTTP request

        return (getState() == TaskState.Paused || getState() == TaskState.Cancelled || getState() == TaskState.Errored);

    }

    // Method to cancel the Task
    @Override
    public boolean cancel() {
        // Only the state changes. A request already sent still completes, but handleResponse drops
        // its result and no further range is requested.
        setState(TaskState.Cancelled);
        return true;
    }

    // Method to parse the json response sent by server in case of an error and create corresponding Binary data exception
    private BinaryDataException parseErrorResponse(String responseText) {

        // Stays null unless the body is a JSON object whose "d" object has error set to true. In
        // that case the message carries d's mfcode and msg. Parse failures are printed and also
        // yield null.
        BinaryDataException result = null;
        boolean isError = true;

        try {
            JSONObject response = new JSONObject(responseText);
            JSONObject d = response.getJSONObject("d");
            if (d == null)
                return null;

            isError = d.getBoolean("error");
            if (isError) {
                result = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
                        String.format("%s due to mfcode - %s - %s", BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, d.getString("mfcode"),
                                d.getString("msg")),
                        blobId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Method to get a specific response header
    private String getResponseHeader(Map<String, List<String>> headers, String requiredHeader) {
        if (headers == null) {
            return null;
        }

        // Header names are compared ignoring case. The first matching name wins, and only the
        // first value of that header is returned.
        for (String header : headers.keySet()) {
            String headerValue = headers.get(header).get(0);

            if ((header != null) && header.equalsIgnoreCase(requiredHeader)) {
                return headerValue;
            }
        }

        return null;

    }

    // Method to update the total downloaded bytes in NetworkTask
    private void updateDownloadedBytes(int downloadedBytes) {
        this.totalBytesDownloaded += downloadedBytes;
        BinaryLogger.logDebug("[NetworkTask] totalBytesDownloaded updated to " + this.totalBytesDownloaded);
    }

    // Method that retrieves the total file size from content-range header of Http response in case the response does not provide full file content
    private void populateFileSizeFromHttpResponse(Map<String, List<String>> headers) {
        BinaryLogger.logDebug("[NetworkTask] Populate file size from Http Response..");

        // For example, Content-Range "bytes 0-1048575/5000000" yields the text after the slash,
        // "5000000", which becomes totalFileSize.
        String contentRange = getResponseHeader(headers, "content-range");
        // Without this header the total size cannot be learned, so the task is failed with
        // CODE_CONTENT_RANGE_NOT_RECEIVED.
        if (contentRange == null) {
            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_CONTENT_RANGE_NOT_RECEIVED,
                    BinaryErrorConstants.MSG_CONTENT_RANGE_NOT_RECEIVED, this.blobId);
            handleError(bde);
            return;

        }
        String totalFileSizeStr = contentRange.substring(contentRange.indexOf('/') + 1);
        if (totalFileSizeStr.equals("*")) {
            this.isAsteriskReceived = true;
            BinaryLogger.logInfo("[NetworkTask] -> Asterisk Received in Content-Range");

        } else {
            this.totalFileSize = Integer.parseInt(totalFileSizeStr);
            BinaryLogger.logDebug("[NetworkTask] Total File Size calculated is " + this.totalFileSize);
        }
    }

    // Raises the given exception as the error of this task
    private void handleError(Exception exp) {
        raiseError(exp);

    }

    // Handles the HTTP response of a chunk request
    public void handleResponse(int statusCode, Map<String, List<String>> headers, byte[] responseBody, NetworkException error) {
        // Responses arriving after a pause, cancel or error are dropped without touching the
        // output context.
        if (isTaskInterrupted()) {
            BinaryLogger.logDebug("[NetworkTask - onHttpResponse] NetworkTask in " + getState() + " return!");
            return;
        }

        BinaryLogger.logDebug("[NetworkTask onHttpResponse] handling status code " + statusCode);
        // Decoded with the platform default charset. A null or empty body gives "", which the JSON
        // checks below cannot parse.
        String responseString = getResponseString(responseBody);
        Chunk downloadChunk;
        switch (statusCode) {
        // Status 0 is treated as no connection; the network exception's message is appended to the
        // error text.
        case 0:

            /*
             * Could not connect to the server
             */
            BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Status Code 0 -> Throwable error " + error);
            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FAILED_TO_CONNECT_TO_SERVER,
                    String.format("%s %s", BinaryErrorConstants.MSG_FAILED_TO_CONNECT_TO_SERVER, error.getMessage()), error, this.blobId);

            handleError(bde);
            break;

        case 200:

            /*
             * The server sent the complete file in one response
             * 
             */
            String contentType = getResponseHeader(headers, "Content-Type");

            // Integer.MIN_VALUE marks a body without a readable opstatus, such as raw file bytes.
            // Only a present, non-zero opstatus fails the download, and that opstatus becomes the
            // error code.
            int opstatus = getOpstatusFromResponseBody(responseString);
            if (opstatus != 0 && opstatus != Integer.MIN_VALUE) {
                BinaryDataException binaryDataException = new BinaryDataException(opstatus, BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, this.blobId);
                raiseError(binaryDataException);
                return;
            }

            // A JSON body is also checked for the d.error form. If that yields nothing, the JSON
            // body is delivered as the file content.
            if (contentType != null && contentType.toLowerCase().contains("application/json")) {
                bde = parseErrorResponse(responseString);
                if (bde != null) {
                    BinaryLogger.logDebug("[NetworkTask - onHttpResponse] -> Exception raised" + bde);
                    handleError(bde);
                    return;
                }
            }

            // A null body still completes the task, as an empty chunk with total size 0.
            if (responseBody == null) {
                downloadChunk = new Chunk(BinaryDataManagerConstants.EMPTY_BUFFER, 0, 0, 0);
                BinaryLogger.logWarning("Empty Response received from server");
                outputContext.put("TotalFileSize", 0);
            } else {

                // The single chunk spans bytes 0 to the body length of a file of exactly that
                // length.
                downloadChunk = new Chunk(responseBody, 0, responseBody.length, responseBody.length);
                BinaryLogger.logDebug("Size of total file downloaded.. " + responseBody.length);
                outputContext.put("TotalFileSize", responseBody.length);
            }

            // Add the downloaded chunk to the outputContext and notify the Task Management Agent
            outputContext.put("DataChunk", downloadChunk);
            outputContext.put("IsDownloadComplete", true);
            // Notifies the framework that the output context holds the chunk, before the state
            // moves to Ended.
            taskContextUpdated();

            BinaryLogger.logInfo("[NetworkTask - onHttpResponse] - File Download Complete with status code 200!!");
            setState(TaskState.Ended);
            break;

        case 206:

            /*
             * The server sent only a part of the file - the rest needs to be downloaded in chunks
             * 
             */
            if (this.totalFileSize == 0 && !this.isAsteriskReceived) {
                populateFileSizeFromHttpResponse(headers);
                // Without Content-Range the task has errored, and the chunk is not handed on.
                if (isTaskInterrupted()) {
                    break;
                }
            }

            BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Size of the chunk data downloaded... " + responseBody.length);
            // Built from the offset before this body, so with offset 1048576 and a 1048576-byte
            // body the chunk covers 1048576 up to 2097152.
            downloadChunk = new Chunk(responseBody, this.totalBytesDownloaded, this.totalBytesDownloaded + responseBody.length, this.totalFileSize);

            // Add the downloaded chunk to the outputContext and notify the Task Management Agent
            outputContext.put("DataChunk", downloadChunk);
            outputContext.put("TotalFileSize", this.totalFileSize);
            // An empty 206 body marks the download as complete.
            if (responseBody.length == 0) {
                outputContext.put("IsDownloadComplete", true);
            }
            // Must follow the Chunk construction, which needs the old offset. The next Range
            // request starts from the new one.
            updateDownloadedBytes(responseBody.length);
            taskContextUpdated();

            if (this.isAsteriskReceived && responseBody.length > 0) {
                // If asterisk is received - always call downloadChunk if response_body is not empty
                BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File not completely downloaded..Calling download Chunk");
                downloadChunk();
            } else if (!this.isAsteriskReceived && this.totalBytesDownloaded < this.totalFileSize) {
                // If asterisk is not received - call downloadChunk if the bytes downloaded so far are less than totalFile Size
                BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File not completely downloaded..Calling download Chunk");
                // Example: total 2500000 with 1048576-byte chunks continues after 1048576 and
                // 2097152 bytes, and ends after the third range of 402848 bytes brings the count
                // to 2500000.
                downloadChunk();
            } else {
                BinaryLogger.logInfo("[NetworkTask - onHttpResponse] File Download Complete..");
                // Reached once the offset meets the total, or when a body is empty under an
                // asterisk total.
                setState(TaskState.Ended);
            }
            break;
        default:

            /*
             * Any other status code is treated as a failed network operation
             * 
             */
            BinaryLogger.logDebug("[NetworkTask - onHttpResponse] Status Code -> " + statusCode + " Throwable error " + error);
            // Every other status, such as 3xx, 4xx or 5xx, fails the task with that status in the
            // message.
            BinaryDataException binaryException = new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                    String.format("%s with status code %d", BinaryErrorConstants.MSG_HTTP_REQUEST_FAILED,
                            statusCode),
                    error, this.blobId);
            handleError(binaryException);

        }

    }

    /**
     * Returns the integer opstatus of a JSON object body, for example 5 for {"opstatus":5}. Any
     * parse failure or a missing opstatus returns Integer.MIN_VALUE.
     */
    private int getOpstatusFromResponseBody(String responseBody) {

        try {
            JSONObject jsonObject = new JSONObject(responseBody);
            return jsonObject.getInt("opstatus");

        } catch (Exception exp) {
            // The body is not JSON or has no opstatus
        }

        return Integer.MIN_VALUE;

    }

    /**
     * Returns "" for null or empty data; otherwise decodes with the platform default charset.
     */
    private String getResponseString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }

        return new String(data);
    }
}
