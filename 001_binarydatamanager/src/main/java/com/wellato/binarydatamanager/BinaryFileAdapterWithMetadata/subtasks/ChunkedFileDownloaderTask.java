/*
 * Downloads a binary file's content into the app's downloads directory, or reuses a copy already
 * stored there. execute reads the single record for the file and resolves its download URL from
 * the record's download_template. It then either sends a GET with type=bytes or, when a local file
 * exists and forceDownload is not true, ends at once with that file's path.
 * onNetworkResponseReceived writes the whole response body to the same path. Both success paths
 * put filePath and file_name in the output, and failures are reported through raiseError.
 */
package com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.subtasks;

import android.content.Context;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.ConversionUtils;
import com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.utils.ResponseParser;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Network.KNYNetworkUtility;
import com.wellato.sdkcommons.Network.NetworkCore.INetworkCallback;
import com.wellato.sdkcommons.Network.NetworkCore.KNYHttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ChunkedFileDownloaderTask extends Task implements INetworkCallback {

    private String fileName = null;
    private HashMap<String,String> queryParams = null;
    private HashMap<String,String> headers = null;
    private HashMap<String,Object> options = null;
    private String url = null;
    private Context context = null;
    private String fileId;

    private void unpackInputContext() throws BinaryDataException {
        // The parent task's name serves as the file id, both in error reports and when resolving
        // the URL template.
        fileId = getParentTask().getName();
        ArrayList<Object> records = (ArrayList) inputContext.get("records");
        // Exactly one record is accepted: none means the record does not exist, and more than one
        // is treated as an invalid state.
        if (records.size() == 0) {
            throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                    BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, fileId);
        }
        if (records.size() > 1) {
            throw new BinaryDataException(BinaryErrorConstants.CODE_INVALID_STATE_FOR_BINARY_OPERATION,
                    BinaryErrorConstants.MSG_INVALID_STATE_FOR_BINARY_OPERATION, fileId);
        }
        Map<String, Object> firstRecord = ((Map<String, Object>) records.get(0));
        fileName = firstRecord.get("file_name").toString();
        String currentUrl = inputContext.get("url").toString();
        String downloadTemplate = firstRecord.get("download_template").toString();
        // Fills the record's download_template using the current url and the file id.
        url = ResponseParser.extractFileOperationUrl(downloadTemplate, currentUrl, fileId);
        context = (Context) inputContext.get("applicationContext");
        if (inputContext.containsKey("queryParamsForDownload")){
            queryParams = ConversionUtils.getStringHashMapFromMap((Map<String, Object>) inputContext.get("queryParamsForDownload"));
        }
        // Falls back to an empty map so that the type parameter below can always be added.
        if (queryParams == null) {
            queryParams = new HashMap<>();
        }

        // Always sent, replacing any caller-supplied value for "type".
        queryParams.put("type", "bytes");

        if (inputContext.containsKey("headers")){
            headers = ConversionUtils.getStringHashMapFromMap((Map<String, Object>) inputContext.get("headers"));
        }
        if (inputContext.containsKey("options")) {
            options = ConversionUtils.getHashMapFromMap((Map<String, Object>) inputContext.get("options"));
        }
    }
    @Override
    public void execute() {
        try {
            unpackInputContext();

            // A GET is sent only when shouldDownloadFile says so; otherwise the existing local
            // file is returned without any network call.
            if (shouldDownloadFile()) {
                KNYNetworkUtility.GET(url, queryParams, headers, this, CommonUtils.getNetworkOptions(inputContext));
            } else {
                outputContext.put("filePath", getFilePath());
                outputContext.put("file_name", fileName);
                setState(TaskState.Ended);
            }
        } catch (BinaryDataException exp) {
            raiseError(exp);
        } catch (Exception exp) {
            BinaryDataException binaryDataException = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
                    BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, exp, fileId);
            raiseError(binaryDataException);
        }
    }

    @Override
    public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {
        if (networkException != null) {
            raiseError(networkException);
        } else {
            KNYHttpResponse response = (KNYHttpResponse) responseDictionary.get("httpResponse");
            if (ResponseParser.isHttpSuccess(response)) {
                try {
                    // The whole body is held in memory as one byte array and written in a single
                    // step.
                    String filePath = saveFile(response.getBody());
                    outputContext.put("filePath", filePath);
                    outputContext.put("file_name", fileName);
                    setState(TaskState.Ended);
                } catch (IOException exp) {
                    BinaryDataException binaryDataException = new BinaryDataException(11001, "Chunk could not be saved", exp, fileId);
                    raiseError(binaryDataException);
                }
            } else {
                raiseError(new BinaryDataException(BinaryErrorConstants.CODE_HTTP_REQUEST_FAILED,
                        "Network operation failed Unexpected opstatus", null));
            }
        }
    }
    /**
     * Turns a rejected file name from getFilePath into an IOException, so
     * onNetworkResponseReceived reports it as error 11001.
     */
    private String saveFile(byte[] bytesToSave) throws IOException{
        String filePath;
        try {
            filePath = getFilePath();
        } catch (IllegalArgumentException exp) {
            throw new IOException(exp);
        }
        // Opened with append set to false, so an earlier file of the same name is overwritten
        // rather than extended.
        try (FileOutputStream out = new FileOutputStream(filePath, false)) {
            out.write(bytesToSave);
        }
        return filePath;
    }

    /**
     * Builds the target path inside the app's downloads directory and creates that directory if it
     * is absent. A name whose canonical path leaves the directory, such as one starting with
     * "../", throws IllegalArgumentException. The returned string is the joined path, not the
     * canonical one.
     */
    private String getFilePath() {
        String packageName = context.getPackageName();
        String directoryPath = String.format("/data/data/%s/downloads/", packageName);

        File f = new File(directoryPath);

        // check if directory exists or not
        if (!f.exists()) {
            BinaryLogger.logInfo("[BinaryDataManager - getDirectoryPath] Directory doesn't exist..creating..");
            f.mkdirs();
        }

        File targetFile = new File(directoryPath, fileName);
        try {
            String directoryCanonicalPath = f.getCanonicalPath() + File.separator;
            if (!targetFile.getCanonicalPath().startsWith(directoryCanonicalPath)) {
                throw new IllegalArgumentException("File name resolves outside the downloads directory");
            }
        } catch (IOException exp) {
            throw new IllegalArgumentException(exp);
        }

        return String.format("%s%s", directoryPath, fileName);
    }

    /**
     * Downloads when forceDownload parses as true, or when the file is not yet on disk.
     * getFilePath can throw from here, and execute then reports CODE_BINARY_DOWNLOAD_FAILED.
     */
    private boolean shouldDownloadFile() {
        boolean result = false;
        if (options != null) {
            if (options.containsKey("forceDownload")) {
                try {
                    // parseBoolean gives true only for "true" in any letter case. A null value
                    // throws in toString and is caught, leaving false.
                    result = Boolean.parseBoolean(options.get("forceDownload").toString());
                } catch (Exception exp) {
                    result = false;
                }
            }
        }
        if (result == false) {
            String filePath = getFilePath();
            File file = new File(filePath);
            if (! file.exists()) {
                BinaryLogger.logDebug("forceDownload = false but File not found - hence need to download");
                result = true;
            }
        }
        return result;
    }
        
}
