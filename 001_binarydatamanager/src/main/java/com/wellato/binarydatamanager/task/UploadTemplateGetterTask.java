/*
 * Runs the first step of an upload: a form-URL-encoded POST of the upload parameters, whose
 * response body is passed on as the redirection template. execute unpacks the input context into
 * fields and then starts the asynchronous POST. The callback either raises a BinaryDataException
 * or calls markTaskAsEnded, which copies the file source, file name, parameters, callbacks and
 * template into the output context and ends the task. Exceptions thrown while unpacking or
 * starting the request are raised as one upload error with code 6007.
 */
package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryUploadCallbacks;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYIntegrityCheckStatus;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.KNYRequestContentType;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the upload parameters to the server and passes the returned redirection template, together with
 * the file to upload, on in the output context.
 */
public class UploadTemplateGetterTask extends Task {

    private String url;
    private String localFilePath;
    /**
     * Holds the raw bytes when no file path is given.
     */
    private byte[] fileContent;
    private HashMap<String, String> uploadParams;
    private HashMap<String, String> headers;
    private IBinaryUploadCallbacks binaryUploadCallbacks;
    /**
     * Defaults to the task name, and is replaced by the fileName entry of uploadParams when that
     * entry exists.
     */
    private String uploadFileName;

    public UploadTemplateGetterTask(String taskName) {
        super(taskName);
        uploadFileName = taskName;
    }

    @Override
    public void execute() {

        try {
            // First, extract the required parameters from the input context...
            unpackInputContext();

            // Then call the server and ask for the redirectionTemplate
            getUploadTemplate();
        } catch (Exception exp) {
            BinaryDataException binaryDataException = new BinaryDataException(6007,
                    "Unable to upload file - IOException while uploading", exp, getName());
            raiseError(binaryDataException);
        }

    }

    private void unpackInputContext() throws IOException {
        BinaryLogger.logInfo("Extracting parameters from input context");
        // URL is required. A missing key throws here, and execute turns that into the upload
        // error.
        this.url = this.inputContext.get("URL").toString();

        // FilePath takes precedence over rawBytes. With neither key, both file fields keep their
        // previous values.
        if (inputContext.containsKey("FilePath")) {
            this.localFilePath = (String) inputContext.get("FilePath");
            this.fileContent = null;
        } else if (inputContext.containsKey("rawBytes")) {
            this.localFilePath = null;
            this.fileContent = (byte[]) inputContext.get("rawBytes");
        }

        // Headers and parameters go into new maps, and missing keys give empty maps, so the POST
        // always receives non-null maps.
        if (inputContext.containsKey("headers"))
            this.headers = new HashMap<>((Map<String, String>) inputContext.get("headers"));
        else
            this.headers = new HashMap<>();

        if (inputContext.containsKey("uploadParams")) {
            this.uploadParams = new HashMap<>((Map<String, String>) inputContext.get("uploadParams"));
            if (uploadParams.containsKey("fileName")) {
                this.uploadFileName = uploadParams.get("fileName");
            }
        } else {
            this.uploadParams = new HashMap<>();
        }

        if (inputContext.containsKey("BinaryUploadCallbacks")) {
            this.binaryUploadCallbacks = (IBinaryUploadCallbacks) inputContext.get("BinaryUploadCallbacks");
        }

        BinaryLogger.logInfo("Extracted all input parameters");
    }

    /**
     * Picks the constructor with or without a cause, so a null exception is never passed as the
     * cause.
     */
    private void triggerError(int errorCode, String errorMessage, Exception ex, String id) {
        if (ex == null)
            raiseError(new BinaryDataException(errorCode, errorMessage, id));
        else
            raiseError(new BinaryDataException(errorCode, errorMessage, ex, id));
    }

    private void getUploadTemplate() throws NetworkException {
        BinaryLogger.logInfo("Contacting the server for performing upload");
        // Only the application context is passed as a network option.
        HashMap<String, Object> options = new HashMap<>(1);
        options.put("context", inputContext.get("applicationContext"));

        // Sends the upload parameters as the form body, with the headers unpacked above.
        KNYNetworkUtility.POST(this.url, null, this.headers, KNYRequestContentType.KNYRequestContentTypeFormURLEncoded, this.uploadParams, new INetworkCallback() {
            @Override
            public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {
                // No response dictionary means the request itself failed; it is reported as an
                // HTTP failure with status 0.
                if (responseDictionary == null) {
                    // Error occurred while making a network call
                    // Stop the task with the following error code
                    triggerError(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                            String.format("%s with status code %d", BinaryErrorConstants.MSG_HTTP_REQUEST_FAILED, 0),
                            networkException, getName());
                    return;
                } else if (responseDictionary.get("IntegrityStatus").equals(KNYIntegrityCheckStatus.failed)) {
                    // An integrity failure is raised as 1019 with no cause and no response text.
                    triggerError(1019,
                            "Integrity check failed",
                            null, getName());
                    return;
                }

                KNYHttpResponse response = (KNYHttpResponse) responseDictionary.get("httpResponse");
                int statusCode = response.getStatusCode();
                String responseString = "";
                if (response != null && response.getBody() != null && response.getBody().length > 0) {
                    responseString = new String(response.getBody());
                }
                // Any status from 200 through 300 counts as success. The body, possibly empty,
                // becomes the redirection template.
                if (statusCode >= 200 && statusCode <= 300) {

                    // Log the end of the task
                    BinaryLogger.logInfo("End of " + this.getClass().getName() + " : " + getName());

                    // Phew. This was a success. Reach the terminal state...
                    // End the sequence and return
                    markTaskAsEnded(responseString);
                } else {
                    BinaryLogger.logError("Unexpected HTTP response code : " + statusCode);
                    // Other statuses fail with 6008, and both the status and the server's body
                    // text go into the message.
                    triggerError(6008, String.format(
                            "%s : %d and Server Response : %s", "Unable to upload - Unexpected HTTP response code during upload", statusCode, responseString), networkException,
                            getName());
                }
            }
        }, options);
    }

    private void markTaskAsEnded(String response) {
        outputContext.put("uploadParams", this.uploadParams);
        // Passes on whichever file source was unpacked: the raw bytes if present, otherwise the
        // path.
        if (this.fileContent != null)
            outputContext.put("rawBytes", this.fileContent);
        else
            outputContext.put("FilePath", this.localFilePath);
        outputContext.put("fileName", this.uploadFileName);
        outputContext.put("redirectionTemplate", response);
        outputContext.put("BinaryUploadCallbacks", this.binaryUploadCallbacks);
        // Ended is set only after every output entry is in place, so whatever reads the output
        // sees it complete.
        setState(TaskState.Ended);
    }
}
