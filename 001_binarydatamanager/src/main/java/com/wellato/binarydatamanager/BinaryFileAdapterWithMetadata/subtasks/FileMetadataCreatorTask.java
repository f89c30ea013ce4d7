/*
 * Creates the server-side record for a file about to be uploaded by POSTing its metadata as JSON
 * to the given url plus /objects/File, and reports UploadStarted before the request. On a response
 * it passes the upload parameters forward into the output context. It also adds the file_id the
 * server returned and the upload URL resolved from the returned upload_template, then ends the
 * task if the op status is valid. The commitUrl it outputs is that same /objects/File address,
 * which UploadCommitterTask reads as the target of its commit request.
 */
package com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.subtasks;

import com.google.gson.Gson;
import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.callback.BinaryCallback;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.constants.OperationState;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.CallbackUtility;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.ConversionUtils;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.ResponseParser;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.KNYRequestContentType;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.util.HashMap;
import java.util.Map;

public final class FileMetadataCreatorTask extends Task implements INetworkCallback {

    private String url = null;
    private HashMap<String, String> headers = null;
    private HashMap<String, String> metadata = null;
    private HashMap<String, Object> options = null;
    private BinaryCallback binaryCallback = null;
    private String bodyString = null;
    private HashMap<String, Object> fileMap = null;

    @SuppressWarnings("unchecked")
    private void unpackInputContext() {
        // The /objects/File suffix is appended here, and this same full URL is later given out as
        // commitUrl.
        url = inputContext.get("url").toString() + "/objects/File";
        Map<String, Object> uploadParams = (Map) inputContext.get("uploadParams");
        headers = ConversionUtils.getStringHashMapFromMap((Map<String, Object>) uploadParams.get("headers"));
        // The header map is passed on to the output context with these two headers still in it.
        headers.put("Content-Type", "application/json");
        headers.put("X-Fabric-Ignore-Mapper-Response-Filtering", String.valueOf(true));
        // The metadata map of strings is the entire JSON request body.
        metadata = ConversionUtils.getStringHashMapFromMap((Map<String, Object>) uploadParams.get("metadata"));
        Gson gson = new Gson();
        bodyString = gson.toJson(metadata);

        if (inputContext.containsKey("Callback")) {
            binaryCallback = (BinaryCallback) inputContext.get("Callback");
        }
        // file and options are not used in this request; they are only carried through to the
        // output context.
        fileMap = ConversionUtils.getHashMapFromMap((Map<String, Object>) uploadParams.get("file"));
        options = ConversionUtils.getHashMapFromMap((Map<String, Object>) inputContext.get("options"));
    }

    @Override
    public void execute() {
        try {
            unpackInputContext();
            // Reported before the POST is sent, so a callback can see UploadStarted even when the
            // request then fails.
            CallbackUtility.executeProgressCallback(binaryCallback, OperationState.UploadStarted, null);
            KNYNetworkUtility.POST(url
                    , null, headers, KNYRequestContentType.KNYRequestContentTypeJSON, bodyString, this, CommonUtils.getNetworkOptions(inputContext));
        } catch (Exception exp) {
            if(exp instanceof BinaryDataException) {
                CallbackUtility.executeFailureCallback(binaryCallback, exp, "Unexpected exception");
                raiseError(exp);
            } else {
                // Error code 6006 carries no file id, because none exists before the server
                // answers.
                BinaryDataException bde = new BinaryDataException(6006, "Upload error", exp, null);
                CallbackUtility.executeFailureCallback(binaryCallback, bde, "Unexpected exception");
                raiseError(bde);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {
        if (networkException != null) {
            CallbackUtility.executeFailureCallback(binaryCallback, networkException, "Error in MetadataCreatorTask");
            raiseError(networkException);
        } else {
            // The output keys are filled before the op status check, so the failure callback below
            // receives them as well.
            outputContext.put("metadata", metadata);
            outputContext.put("commitUrl", url);
            outputContext.put("headers", headers);
            outputContext.put("options", options);
            outputContext.put("file", fileMap);
            if (binaryCallback != null) {
                outputContext.put("Callback", binaryCallback);
            }
            KNYHttpResponse response = (KNYHttpResponse) responseDictionary.get("httpResponse");
            String bodyJson = new String(response.getBody());
            Gson gson = new Gson();
            HashMap<String, Object> bodyMap = gson.fromJson(bodyJson, HashMap.class);
            // Stays null when the response has no file_id field.
            outputContext.put("file_id", bodyMap.get("file_id"));
            // A missing upload_template or file_id makes toString throw. The failure callback is
            // then invoked, and processing continues to the op status check without a url entry in
            // the output.
            try {
                String uploadTemplate = bodyMap.get("upload_template").toString();
                String uploadUrl = ResponseParser.extractFileOperationUrl(uploadTemplate, url, bodyMap.get("file_id").toString());
                outputContext.put("url", uploadUrl);
            } catch (Exception exp) {
                CallbackUtility.executeFailureCallback(binaryCallback, exp, "Failure callback not defined");
            }
            if (ResponseParser.isValidOpStatus(bodyMap)) {
                setState(TaskState.Ended);
            } else {
                CallbackUtility.executeFailureCallback(binaryCallback, outputContext, "Failure callback not defined");
                raiseError(new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                        "Network operation failed Unexpected opstatus", null));
            }
        }
    }
}
