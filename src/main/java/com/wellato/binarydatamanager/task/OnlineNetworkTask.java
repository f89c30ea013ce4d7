/*
 * Downloads a blob over HTTP in byte ranges, one request per chunk. execute unpacks the input
 * (URL, blobId, optional chunk size, resume offset, file size, headers, auth key) and calls
 * downloadChunk. downloadChunk sends a GET with Range and auth headers, and the response handler
 * calls back into onHttpResponse. onHttpResponse either puts the chunk into outputContext and
 * requests the next range, or ends or errors the task. State kept across requests is the byte
 * offset, the known file size, the asterisk flag, and the url and headers. A 309 JSON template can
 * replace the url and headers before the same range is requested again.
 */
package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Exceptions.InvalidTaskInputException;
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
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineNetworkTask extends Task implements OnResponseCallback {

    // Variables passed in
    private String blobId;
    private String authKey;
    private String url;
    /**
     * A value of zero or less means no Range header is sent at all.
     */
    private int chunkSize;

    // Internal use
    private int totalBytesDownloaded;
    /**
     * Zero means the size is still unknown; it is then learned from Content-Range on the first 206
     * response.
     */
    private int totalFileSize;
    private HashMap<String, String> headers;
    private BinaryAsyncHttpClient httpClient;
    private BinaryAsyncHttpResponseHandler httpRequestResponseHandler;
    /**
     * Set when Content-Range reports the total as "*". From then on chunks are requested until the
     * server returns an empty body.
     */
    private boolean isAsteriskReceived = false;

    public OnlineNetworkTask(String name) {
        super(name);
        url = null;
        blobId = null;
        chunkSize = BinaryConstants.DEFAULT_CHUNK_SIZE;
        totalBytesDownloaded = 0;
        totalFileSize = 0;
    }

    /**
     * Only BlobID and URL are checked; the optional keys are read later in unpackInputContext
     * without type checks.
     */
    public void validateInput() throws InvalidTaskInputException {
        if (this.inputContext == null || this.inputContext.size() == 0) {
            throw new InvalidTaskInputException(new NullPointerException("Null or empty inputContext"));
        }
        if (inputContext.containsKey("BlobID") == false) {
            throw new InvalidTaskInputException(new UnsupportedOperationException("Missing parameter BlobID"));
        }
        if ((inputContext.get("BlobID") instanceof String) == false) {
            throw new InvalidTaskInputException(new UnsupportedOperationException("BlobID is not a String"));
        }
        if (inputContext.containsKey("URL") == false) {
            throw new InvalidTaskInputException(new UnsupportedOperationException("Missing parameter URL"));
        }
        if ((inputContext.get("URL") instanceof String) == false) {
            throw new InvalidTaskInputException(new UnsupportedOperationException("URL is not a String"));
        }

    }

    @Override
    public void execute() {
        // Unpacking must come first because it creates httpClient and its response handler, which
        // downloadChunk uses.
        unpackInputContext();
        downloadChunk();
    }

    /**
     * Do the downloading of chunk data
     */
    private void downloadChunk() {
        // Each response calls downloadChunk again, so this check is what stops the chain of
        // requests after a pause, cancel or error.
        if (isTaskInterrupted()) {
            BinaryLogger.logDebug("[OnlineNetworkTask downloadChunk] State is " + getState() + ". " +
                    "Next request will not be processed for blobId " + blobId);
            return;
        }

        BinaryLogger.logDebug("[OnlineNetworkTask downloadChunk] Starting download for the chunk..");
        // The same headers map is reused for every request, and put replaces the previous Range
        // value.
        setRangeRequestHeader();
        setAuthKeyRequestHeader();
        //Calling the HTTPClient to download the next binary chunk
        httpClient.get(url, headers, this.httpRequestResponseHandler);

    }

    /**
     * Returns true if the state of the task is Paused/Cancelled/Errored
     */
    private boolean isTaskInterrupted() {
        return (getState() == TaskState.Paused) || (getState() == TaskState.Cancelled) || (getState() ==
                TaskState.Errored);
    }

    /**
     * Sets the token in the headers
     */
    private void setAuthKeyRequestHeader() {
        // An empty or null key adds nothing, so any authorization header already in the copied
        // input headers stays as it was.
        if (authKey != null && authKey.length() > 0)
            headers.put("X-Kony-Authorization", authKey);
    }

    /**
     * Sets the range of the data to be downloaded in the headers
     */
    private void setRangeRequestHeader() {
        // Example: chunkSize 1000, totalBytesDownloaded 2000 and totalFileSize 2500 give endByte
        // 2999, which is clamped to 2499, so the header is bytes=2000-2499. With an unknown size
        // of 0, no clamping happens.
        if (chunkSize > 0) {
            int startByte = totalBytesDownloaded;
            int endByte = (totalBytesDownloaded + chunkSize) - 1;

            if (totalFileSize > 0 && endByte >= totalFileSize) {
                endByte = totalFileSize - 1;
            }
            BinaryLogger.logDebug("Setting range request header to startByte " + startByte + " - " + endByte);

            headers.put("Range", String.format("bytes=%d-%d", startByte, endByte));
        }

    }

    /***
     * unpack input context and populate the fields
     */
    private void unpackInputContext() {
        blobId = (String) inputContext.get("BlobID");
        url = (String) inputContext.get("URL");

        //Extract optional parameters
        if (inputContext.containsKey("ChunkSize")) {
            try {
                // Any value whose toString parses as an int is accepted; a parse failure silently
                // keeps the default chunk size.
                chunkSize = Integer.parseInt(inputContext.get("ChunkSize").toString());
            } catch (Exception ignore) {
            }
        }

        if (inputContext.containsKey("TotalBytesDownloaded")) {
            // Both offset values must be stored as Integer objects for these casts to work.
            totalBytesDownloaded = (Integer) inputContext.get("TotalBytesDownloaded");
        }

        if (inputContext.containsKey("TotalFileSize")) {
            totalFileSize = (Integer) inputContext.get("TotalFileSize");
        }

        // the headers key is looked up in lowercase
        if (inputContext.containsKey(BinaryConstants.HEADERS.toLowerCase())) {
            headers = new HashMap<>((Hashtable<String, String>) inputContext.get(BinaryConstants.HEADERS
                    .toLowerCase()));
        }

        // A map is always present afterwards, because downloadChunk writes Range and auth entries
        // into it.
        if (headers == null) {
            headers = new HashMap<>();
        }

        if (inputContext.containsKey("X-Kony-Authorization")) {
            authKey = (String) inputContext.get("X-Kony-Authorization");
        }

        // A fresh client and handler are made on each execute; the handler reports every response
        // back to onHttpResponse on this task.
        httpClient = new BinaryAsyncHttpClient(blobId);
        httpRequestResponseHandler = new BinaryAsyncHttpResponseHandler(this);

    }

    @Override
    public void onHttpResponse(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        BinaryLogger.logDebug("[OnlineNetworkTask onHttpResponse] handling status code " + statusCode);

        switch (statusCode) {
            //Invalid server response or not a server response
            case 0: {
                BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] Status Code 0 -> Throwable" +
                        " error " + error);
                BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FAILED_TO_CONNECT_TO_SERVER,
                        String.format("%s %s",
                        BinaryErrorConstants.MSG_FAILED_TO_CONNECT_TO_SERVER, error.getMessage()), error, blobId);
                handleError(bde);
                break;
            }//Successful without response callbacks

            case 200: {
                // A JSON body on a 200 response is a control message rather than file data: it is
                // either an error payload or a redirect template.
                String contentType = getResponseHeader(headers, "Content-Type");
                if (contentType != null && contentType.toLowerCase().contains("application/json")) {
                    // parseErrorResponse returns null both when the payload says there is no error
                    // and when it cannot be read as an error payload; either way the body is then
                    // tried as a template.
                    BinaryDataException bde = parseErrorResponse(new String(responseBody));
                    if (bde != null) {
                        BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] -> Exception raised" + bde);
                        handleError(bde);
                        break;
                    }
                    //this is the template download case
                    try {
                        JSONObject jsonTemplate = new JSONObject(new String(responseBody));
                        int httpStatusCode = jsonTemplate.optInt("httpStatusCode", Integer.MIN_VALUE);
                        // For a 309 template, blobId is substituted as fileId into the endpoint
                        // URL and any template headers are merged in. Because totalBytesDownloaded
                        // is unchanged, downloadChunk then asks for the same range again at the
                        // new URL.
                        if (httpStatusCode == 309) {
                            HashMap<String, String> fileParams = new HashMap<>();
                            fileParams.put("fileId", blobId);

                            //Process template to update params
                            url = jsonTemplate.getString("endpointUrl");
                            url = TemplateUtil.populateJsonTemplate(url, fileParams);

                            //Append received headers if any.
                            JSONObject templateHeaders = jsonTemplate.optJSONObject(BinaryConstants.HEADERS
                                    .toLowerCase());
                            if (templateHeaders != null) {
                                Iterator<String> iterator = templateHeaders.keys();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    // Template headers overwrite entries with the same name and
                                    // stay in the map for all later chunks.
                                    this.headers.put(key, templateHeaders.getString(key));
                                }
                            }

                            //Revert to download the same chunk
                            downloadChunk();
                        } else {
                            // Any other or a missing httpStatusCode in a JSON body that is no error
                            // payload is reported as a template parsing error with code 10003.
                            throw new Exception("Unexpected or missing httpStatusCode : " + httpStatusCode);
                        }
                    } catch (Exception exp) {
                        // This catch also covers a missing endpointUrl or a bad header value in
                        // the template, not only the thrown unexpected-code exception.
                        BinaryDataException binaryDataException = new BinaryDataException(BinaryErrorConstants.CODE_TEMPLATE_PARSING,
                                BinaryErrorConstants.MSG_TEMPLATE_PARSING, exp, blobId);
                        handleError(binaryDataException);
                    }//catch ends

                } else {
                    // A non-JSON 200 response means the server sent the whole file instead of a
                    // range, so it becomes one chunk from 0 to its length, marked complete, with
                    // the file size set to that length.
                    Chunk downloadChunk = new Chunk(responseBody, 0, responseBody.length, responseBody
                            .length);
                    BinaryLogger.logDebug("Size of total file downloaded.. " + responseBody.length);
                    outputContext.put("DataChunk", downloadChunk);
                    outputContext.put("IsDownloadComplete", true);
                    outputContext.put("TotalFileSize", responseBody.length);
                    // The context update comes before setState so that the final chunk is passed
                    // on before the task is marked Ended.
                    taskContextUpdated();
                    BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] - File Download " +
                            "Complete with status code 200!!");
                    setState(TaskState.Ended); //Complete the task.
                }
                break;
            }//Successful with response call backs
            case 206: {
                // Content-Range is read only when no size was given in the input and only on the
                // first 206 response. After a "*" total the flag prevents reading it again,
                // because totalFileSize stays 0.
                if (totalFileSize == 0 && !isAsteriskReceived) {
                    //This is the first call and populate the file size from header call the http
                    // response to calculate the remaining range.
                    populateFileSizeFromHttpResponse(headers);
                    // Without Content-Range the task has errored, and the chunk is not handed on.
                    if (isTaskInterrupted()) {
                        break;
                    }
                }

                BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] Size of the chunk data " +
                        "downloaded... " + responseBody.length);
                // Example: at offset 2000 with a 500-byte body of a 2500-byte file, the chunk
                // spans 2000 to 2500 with total 2500. In asterisk mode the total passed on is 0.
                Chunk downloadChunk = new Chunk(responseBody, totalBytesDownloaded, totalBytesDownloaded
                        + responseBody.length, totalFileSize);
                outputContext.put("DataChunk", downloadChunk);
                outputContext.put("TotalFileSize", totalFileSize);

                // An empty body is the only end signal when the total size is unknown ("*").
                if (responseBody.length == 0) {
                    outputContext.put("IsDownloadComplete", true);
                }

                // The offset is advanced before the next request is chosen, so the next Range
                // starts right after this chunk.
                updateDownloadedBytes(responseBody.length);
                taskContextUpdated();

                // In asterisk mode, requests continue while bodies are non-empty. With a known
                // size they continue while the offset is below the total; for example, 2500 of
                // 2500 bytes ends the task.
                if (isAsteriskReceived && responseBody.length > 0) {
                    BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] File not completely " +
                            "downloaded..Calling download Chunk");
                    downloadChunk();
                } else if (!isAsteriskReceived && totalBytesDownloaded < totalFileSize) {
                    BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] File not completely " +
                            "downloaded..Calling download Chunk");

                    downloadChunk();
                } else {
                    BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] File Download " +
                            "Complete..");
                    setState(TaskState.Ended); //File download has completed
                }

                break;
            }
            //Successful - Other cases
            // Temporary Redirect from server
            // Client Error of some sort like 404, 502

            default: {
                BinaryLogger.logDebug("[OnlineNetworkTask - onHttpResponse] Status Code -> " +
                        statusCode + " Throwable error " + error);
                BinaryDataException binaryException = new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                        String
                        .format("%s with status code %d", BinaryErrorConstants.MSG_HTTP_REQUEST_FAILED,
                                statusCode), error, blobId);
                handleError(binaryException);
                break;
            }
        }
    }

    private void handleError(Exception exp) {
        raiseError(exp);
    }

    /**
     * This function will check header names in case insensitive
     * and get the first occurrence of the value
     */
    private String getResponseHeader(Header[] headers, String requiredHeader) {

        // Names are compared case-insensitively and the first match wins; a null array or no match
        // gives null.
        if (headers == null) //just a fail-safe function
            return null; //avoiding null pointer

        for (int i = 0; i < headers.length; i++) {

            Header header = headers[i];
            String headerName = header.getName();
            String headerValue = header.getValue();

            if (headerName.equalsIgnoreCase(requiredHeader)) {
                // exit at first occurrence of header
                return headerValue;
            }

        }
        return null; // return null any case that didn't find at top
    }

    /**
     * The expected payload is a "d" object with "error", "mfcode" and "msg". Any JSONException,
     * such as a missing "d", "error" or "mfcode", is swallowed before the exception is assigned,
     * so the method returns null.
     */
    private BinaryDataException parseErrorResponse(String responseString) {

        boolean isError = true;
        BinaryDataException binaryDataException = null;

        try {
            JSONObject response = new JSONObject(responseString);
            JSONObject d = response.getJSONObject("d");
            BinaryLogger.logDebug("D object from sync " + d);

            if (d == null) {
                return null;
            }

            isError = d.getBoolean("error");
            if (isError) {
                binaryDataException = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED, String
                        .format("%s due to mfcode - %s - %s", BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED,
                                d.getString("mfcode"), d.getString("msg")), blobId);
            }


        } catch (JSONException e) {
            e.printStackTrace();


        }
        return binaryDataException;

    }

    /**
     * This is the only place the offset advances, and it is called once per 206 response.
     */
    private void updateDownloadedBytes(int downloadedBytes) {
        totalBytesDownloaded = totalBytesDownloaded + downloadedBytes;
        BinaryLogger.logDebug("[OnlineNetworkTask] totalBytesDownloaded updated to " +
                totalBytesDownloaded);
    }

    /***
     * This method is used to check for the Content_range in the HTTP response
     * Extract the totalFileSize from the Content-range response
     */
    private void populateFileSizeFromHttpResponse(Header[] headers) {
        BinaryLogger.logDebug("[OnlineNetworkTask] Populate file size from Http Response..");
        // Process this only if the totalFileSize is not provided as part of the input context
        // Function will verify if the header contains Content-range.
        // If present function will extract the total file size of the file to be downloaded

        String contentRange = getResponseHeader(headers, "content-range");
        if (contentRange == null) {
            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_CONTENT_RANGE_NOT_RECEIVED,
                    BinaryErrorConstants.MSG_CONTENT_RANGE_NOT_RECEIVED, blobId);
            handleError(bde);
            return;
        }

        int indexOfForward = contentRange.indexOf('/');
        String totalFileSizeStr = contentRange.substring(indexOfForward + 1);
        if (totalFileSizeStr.equals("*")) {
            isAsteriskReceived = true;
            BinaryLogger.logDebug("[OnlineNetworkTask] -> Asterisk Received in Content-Range");
        } else {
            totalFileSize = Integer.parseInt(totalFileSizeStr);
            BinaryLogger.logDebug("[OnlineNetworkTask] Total File Size calculated is " + totalFileSize);
        }

    }

}
