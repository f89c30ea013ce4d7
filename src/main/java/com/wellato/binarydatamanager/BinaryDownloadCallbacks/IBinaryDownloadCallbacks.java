package com.wellato.binarydatamanager.BinaryDownloadCallbacks;

import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.Chunk;

/**
 * Callback interface which encapsulates callbacks triggered by the download manager during various phases of download operation.
 * These callbacks need to be implemented and passed while configuring the download manager.
 */
public interface IBinaryDownloadCallbacks {
    /**
     * Callback method which will be invoked before the actual file download is started.
     * This can be used for cases when applications want to perform certain actions before
     * actual file download is started - like showing progress indication, or updating UI
     * about scheduling of download etc.
     * @param blobId Blob id for which the download is going to be started.
     */
    void onFileDownloadStarted(String blobId);

    /**
     * Method which will be invoked when a chunk of file is downloaded.
     * This callback can be used for cases when a operation needs to be performed on downloaded data
     * before the entire binary is downloaded. For e.g - displaying an image while the download is in progres
     * @param blobId Blob Id for which chunk is downloaded for
     * @param chunk Object encapsulating the details of downloaded chunk
     */
    void onChunkDownloadCompleted(String blobId, Chunk chunk);

    /**
     * Callback method which will be invoked after the binary download is completed.
     * This can be used for cases when user wants to perform some action upon download completion.
     * For e.g. sending an email with attached downloaded binary.
     * @param blobId Blob id for which download is completed
     * @param absFilePath Absolute file path where the binary is stored.
     */
    void onFileDownloadCompleted(String blobId, String absFilePath);

    /**
     * Callback method which will be invoked when the binary download fails.
     * @param blobId Blob id for which the download failed
     * @param e Exception describing the failure
     */
    void onDownloadFailure(String blobId, BinaryDataException e);
}
