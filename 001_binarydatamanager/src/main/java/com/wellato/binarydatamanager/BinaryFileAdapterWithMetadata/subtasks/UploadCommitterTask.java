/*
 * Commits a finished upload by sending the file's metadata as JSON to commitUrl, using a PUT that
 * carries an X-HTTP-Method-Override of PATCH. The body is the caller's metadata without file_name,
 * plus the file_id from the input and a commit_properties value that defaults to "{}". On a valid
 * op status, the output context gets the sent metadata, the response body fields and the caller's
 * metadata under requestContext, and goes to the success callback before the task ends. Otherwise
 * the failure callback and raiseError run.
 */
package com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.subtasks;

import com.google.gson.Gson;
import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.callback.BinaryCallback;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.constants.CallbackType;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.CallbackUtility;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.ConversionUtils;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.ResponseParser;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.KNYRequestContentType;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.util.HashMap;
import java.util.Map;

public final class UploadCommitterTask extends Task implements INetworkCallback {

    private String url = null;
    private HashMap<String, String> headers = null;
    private HashMap<String, String> metadata = null;
    private HashMap<String, Object> requestContext = null;
    private BinaryCallback binaryCallback = null;
    private String fileId = null; 

    private void unpackInputContext() {
        url = inputContext.get("commitUrl").toString();
        Map<String, Object> uploadParams = (Map<String, Object>) inputContext.get("uploadParams");
        headers = ConversionUtils.getStringHashMapFromMap((Map<String, Object>) uploadParams.get("headers"));
        // The request goes out as a PUT, and this header asks the server to treat it as a PATCH.
        headers.put("X-HTTP-Method-Override", "PATCH");
        headers.put("Content-Type", "application/json");
        metadata = ConversionUtils.getStringHashMapFromMap((Map<String, Object>) uploadParams.get("metadata"));
        requestContext = new HashMap<String, Object>();
        // requestContext is a separate map built from the metadata as the caller passed it. It is
        // returned under "requestContext" in the output, apart from the body sent to the server.
        ConversionUtils.copyDataToOtherMapWithNullValueCleanup((Map<String, Object>) uploadParams.get("metadata"), requestContext);
        metadata.remove("file_name");

        // file_id must be present in the input; if it is missing, toString throws and execute
        // reports error 6006.
        metadata.put("file_id", inputContext.get("file_id").toString());
        // Because metadata maps strings to strings, "{}" is serialized as a JSON string and not as
        // an object.
        if (metadata.containsKey("commit_properties") == false) {
            metadata.put("commit_properties", "{}");
        }

        if (inputContext.containsKey("Callback")) {
            binaryCallback = (BinaryCallback) inputContext.get("Callback");
        }
    }

    @Override
    public void execute() {
        try {
            unpackInputContext();
            Gson gson = new Gson();
            String body = gson.toJson(metadata);
            KNYNetworkUtility.PUT(url
                    , null, headers, KNYRequestContentType.KNYRequestContentTypeJSON, body, this, CommonUtils.getNetworkOptions(inputContext));
        } catch(Exception exp) {
            if(exp instanceof BinaryDataException) {
                CallbackUtility.executeFailureCallback(binaryCallback, exp, "Unexpected exception");
                raiseError(exp);
            } else {
                BinaryDataException bde = new BinaryDataException(6006, "Upload error", exp, fileId);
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
            // The sent metadata is written first and the response body fields are copied in after
            // it.
            outputContext.putAll(metadata);
            KNYHttpResponse response = (KNYHttpResponse) responseDictionary.get("httpResponse");
            String bodyJson = new String(response.getBody());
            Gson gson = new Gson();
            HashMap<String, Object> bodyMap = gson.fromJson(bodyJson, HashMap.class);
            ConversionUtils.copyDataToOtherMapWithNullValueCleanup(bodyMap, outputContext);
            outputContext.put("requestContext", requestContext);
            if (ResponseParser.isValidOpStatus(bodyMap)) {
                if (binaryCallback != null) {
                    // The callback receives outputContext itself, with metadata, response fields
                    // and requestContext together.
                    binaryCallback.execute(CallbackType.Success, outputContext);
                } else {
                    BinaryLogger.logWarning("Success callback not defined");
                }
                setState(TaskState.Ended);
            } else {
                CallbackUtility.executeFailureCallback(binaryCallback, outputContext, "Failure callback not defined");
                raiseError(new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                        "Network operation failed Unexpected opstatus", null));
            }
        }
    }
}
