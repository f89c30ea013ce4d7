package com.wellato.binarydatamanager.manager;

import java.util.HashMap;

/**
 * Receives the results of BinaryDataManager operations. Every callback does nothing here, so a
 * handler overrides only the one its operation reports through.
 */
public abstract class BinaryDataHandler {

    public void onCreateTask(String blobID, boolean success, HashMap<String, Object> error) {
    }

    public void onDownloadComplete(String blobID, boolean success, String filePath,
                                   HashMap<String, Object> error) {
    }

    public void onDownloadPaused(String blobID, boolean success, HashMap<String, Object> output,
                                 HashMap<String, Object> error) {
    }

    public void onDownloadCancelled(String blobId, boolean success, HashMap<String, Object> error) {
    }

    public void onFilePathReceived(boolean success, String filePath,
                                   HashMap<String, Object> errorContext) {
    }

    public void onBinaryDeleteComplete(boolean success, HashMap<String, Object> outputContext,
                                       HashMap<String, Object> errorContext) {
    }
}
