/*
 * Uploads one chunk of a binary file, taken either from a file path or from in-memory raw bytes,
 * as a multipart POST and reports upload progress. execute reads the input context, cuts out the
 * slice that starts at bytesOffset, builds the chunk's query parameters and sends the request with
 * this task as the network callback. onNetworkResponseReceived then ends the task or raises an
 * error. One instance handles one chunk: the output keys isLastChunk, bytesOffset, commitUrl and
 * file_id carry the next offset forward for another instance. The url, headers, metadata, file,
 * options and Callback keys it reads match what FileMetadataCreatorTask writes to its output.
 */
package com.wellato.binarydatamanager.BinaryFileAdapterWithMetadata.subtasks;

import android.util.Pair;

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

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChunkUploaderTask extends Task implements INetworkCallback {

    private String url = null;
    private HashMap<String, String> headers = null;
    private HashMap<String, String> queryParams = null;
    private HashMap<String, Object> metadata = null;
    private HashMap<String, Object> options = null;
    private HashMap<String, Object> fileMap = null;
    /**
     * Holds the start of this chunk while unpacking and is then advanced past the bytes read, so
     * after a chunked read it is the offset where the next chunk begins.
     */
    private int byteOffset = 0;
    private int chunkSize = 1024 * 1024;
    private byte[] dataBytes = null;
    private BinaryCallback binaryCallback = null;
    private boolean isLastChunk = false;
    /**
     * 1-based position of this chunk, derived from byteOffset and sent as chunk_sequence.
     */
    private int chunkId = 0;
    private String fileId = null;
    /**
     * Bytes uploaded so far including this chunk, computed only after a successful response.
     */
    private int bytesUploadedTillNow;
    private int totalFileSize;

    private void unpackInputContext() throws IOException {
        url = inputContext.get("url").toString();
        headers = ConversionUtils.getStringHashMapFromMap((Map) inputContext.get("headers"));
        // The incoming headers can carry the JSON Content-Type that FileMetadataCreatorTask adds;
        // removing it keeps that header off this multipart request.
        headers.remove("Content-Type");
        metadata = ConversionUtils.getHashMapFromMap((Map) inputContext.get("metadata"));
        fileId = inputContext.get("file_id").toString();
        // Copied into metadata because generateQueryParamsForCurrentChunk reads file_id from
        // there.
        metadata.put("file_id", fileId);
        options = ConversionUtils.getHashMapFromMap((Map) inputContext.get("options"));
        fileMap = ConversionUtils.getHashMapFromMap((Map) inputContext.get("file"));

        if (inputContext.containsKey("Callback")) {
            binaryCallback = (BinaryCallback) inputContext.get("Callback");
        }

        if (inputContext.containsKey("bytesOffset")) {
            byteOffset = Integer.parseInt(inputContext.get("bytesOffset").toString());
        }

        // options must hold chunkSize, so the field's default is always replaced here. The chunk
        // number follows from the offset. For example, a chunkSize of 1048576 and a bytesOffset of
        // 2097152 give chunkId 1 + 2 = 3.
        chunkSize = Integer.parseInt(options.get("chunkSize").toString());
        chunkId = 1 + byteOffset/chunkSize;

        if (fileMap.containsKey("filePath")) {
            // data is file
            try (RandomAccessFile randomAccessFile = new RandomAccessFile(fileMap.get("filePath").toString(), "r")) {
                totalFileSize = (int) randomAccessFile.length();
                // When the whole file fits in one chunk, the file is read from its start whatever
                // byteOffset is. In this branch byteOffset is not advanced.
                if (totalFileSize <= chunkSize) {
                    // Single chunk
                    dataBytes = new byte[totalFileSize];
                    randomAccessFile.readFully(dataBytes);
                    isLastChunk = true;
                } else {
                    // chunked
                    int lastChunkSize = Math.min(chunkSize, totalFileSize - byteOffset);
                    dataBytes = new byte [lastChunkSize];
                    randomAccessFile.seek(byteOffset);
                    randomAccessFile.read(dataBytes, 0, lastChunkSize);
                    // The chunk is last once a full chunk would reach or pass the end. With a
                    // total of 2097152, an offset of 1048576 and a chunkSize of 1048576, 2097152
                    // is not below the total, so isLastChunk is true.
                    if ( (byteOffset + chunkSize) < totalFileSize) {
                        isLastChunk = false;
                    } else {
                        isLastChunk = true;
                    }

                    byteOffset = byteOffset + lastChunkSize;
                }
            }
        } else {
            // data is byte
            byte[] existingBytes = (byte[]) fileMap.get("rawBytes");
            totalFileSize = existingBytes.length;
            // Same slicing rule as the file branch, applied to the raw byte array. The offset must
            // not exceed the array length, or the size goes negative and copyOfRange throws, which
            // execute reports as 6006.
            int lastChunkSize = Math.min(chunkSize, totalFileSize - byteOffset);
            dataBytes = new byte [lastChunkSize];
            dataBytes = Arrays.copyOfRange(existingBytes, byteOffset, byteOffset + lastChunkSize);

            if ( (byteOffset + chunkSize) < totalFileSize) {
                isLastChunk = false;
            } else {
                isLastChunk = true;
            }

            byteOffset = byteOffset + lastChunkSize;
            existingBytes = null;
        }
    }
    /**
     * Rebuilds the query map on each run with file_id and chunk_sequence. file_namespace and
     * security_key are added only when the metadata has them.
     */
    private void generateQueryParamsForCurrentChunk() {
        queryParams = new HashMap<String, String>();
        queryParams.put("file_id", metadata.get("file_id").toString());
        queryParams.put("chunk_sequence", String.valueOf(chunkId));

        if (metadata.containsKey("file_namespace")) {
            queryParams.put("file_namespace", metadata.get("file_namespace").toString());
        }
        if (metadata.containsKey("security_key")) {
            queryParams.put("security_key", metadata.get("security_key").toString());
        }
    }

    @Override
    public void execute() {
        try {
            unpackInputContext();
            generateQueryParamsForCurrentChunk();

            Map<String, Object> body = new HashMap<>();
            List<LinkedHashMap<String, Object>> list = new ArrayList<>();
            List<LinkedHashMap<String, Object>> filePartList = new ArrayList<>();
            // The single multipart part, named "data", pairs the file name with this chunk's
            // bytes. metadata must contain file_name, otherwise toString throws and the upload
            // fails with 6006.
            Pair<String, byte[]> pair = new Pair<>(metadata.get("file_name").toString(), dataBytes);
            LinkedHashMap<String, Object> binaryPart = new LinkedHashMap<>(3);
            binaryPart.put("Content-Type", "application/octet-stream");
            binaryPart.put("partContent", pair);
            binaryPart.put("name", "data");
            filePartList.add(binaryPart);
            list.addAll(filePartList);
            body.put("parts", list);
            // The request is asynchronous; its result or error arrives in
            // onNetworkResponseReceived.
            KNYNetworkUtility.POST(url,
                    queryParams, headers, KNYRequestContentType.KNYRequestContentTypeMultipart,
                    body , this, CommonUtils.getNetworkOptions(inputContext));
        } catch (Exception exp) {
            // A BinaryDataException is passed on as is. Any other exception, including an I/O
            // failure from reading the file, is wrapped as code 6006 with the file id, which is
            // still null if file_id was never read.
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
    public void onNetworkResponseReceived(HashMap responseDictionary, NetworkException networkException) {
        if (networkException != null) {
            CallbackUtility.executeFailureCallback(binaryCallback, networkException, "Error in MetadataCreatorTask");
            raiseError(networkException);
        } else {
            // These keys are written before the op status check, so the failure callback below
            // also receives them.
            outputContext.put("isLastChunk", isLastChunk);
            outputContext.put("bytesOffset", byteOffset);
            outputContext.put("commitUrl", inputContext.get("commitUrl"));
            outputContext.put("file_id", fileId);
            KNYHttpResponse response = (KNYHttpResponse) responseDictionary.get("httpResponse");
            String bodyJson = new String(response.getBody());
            Gson gson = new Gson();
            HashMap<String, Object> bodyMap = gson.fromJson(bodyJson, HashMap.class);
            if (ResponseParser.isValidOpStatus(bodyMap)) {
                // Counts full chunks before this one plus this chunk's real length. For example,
                // chunkId 3, chunkSize 1048576 and a 402848-byte chunk give 2 × 1048576 + 402848 =
                // 2500000.
                bytesUploadedTillNow = (dataBytes.length + (chunkId - 1) * chunkSize);
                Map<String, Object> progressData = new HashMap<>();
                progressData.put("chunkSize", chunkSize);
                progressData.put("chunkId", chunkId);
                progressData.put("bytesUploadedTillNow", bytesUploadedTillNow);
                progressData.put("totalBytesToUpload", totalFileSize);
                progressData.put("isLastChunk", isLastChunk);
                CallbackUtility.executeProgressCallback(binaryCallback, OperationState.UploadInProgress, progressData); // Report progress with other params
                // On the last chunk, UploadEnded is reported after the UploadInProgress report for
                // that same chunk.
                if (isLastChunk){
                    CallbackUtility.executeProgressCallback(binaryCallback, OperationState.UploadEnded, null);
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
