package com.wellato.binarydatamanager.manager;

import android.content.Context;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.ITaskListener;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.binarydatamanager.BinaryDownloadCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.task.OnlineDownloadTask;
import com.wellato.binarydatamanager.util.TemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Each download moves scheduledQueue → inProgressQueue → finishedQueue. Its tasks entry is removed
 * when it finishes, so only unfinished file IDs block a new request. At most 5 tasks run at once.
 */
public class OnlineBinaryManager implements ITaskListener {

    /*
     * Tasks waiting to be started. The queues and the map are used from the caller's thread and
     * the tasks' event threads, so each is safe for concurrent use.
     */
    private ConcurrentLinkedDeque<OnlineDownloadTask> scheduledQueue = new ConcurrentLinkedDeque<OnlineDownloadTask>();

    /*
     * List of all operations that are currently in progress. At most 5
     * operations run at the same time.
     */

    private ConcurrentLinkedDeque<OnlineDownloadTask> inProgressQueue = new ConcurrentLinkedDeque<OnlineDownloadTask>();

    /*
     * Final Queue to which operations will be moved after they are executed or
     * errored out.
     */
    private ConcurrentLinkedDeque<OnlineDownloadTask> finishedQueue = new ConcurrentLinkedDeque<OnlineDownloadTask>();

    /*
     * Map to have list of all tasks that are in any of these 3 queues
     */
    private Map<String, OnlineDownloadTask> tasks = Collections.synchronizedMap(new HashMap<String, OnlineDownloadTask>());

    /**
     * Must be set through setContext before any download is created, because getFilePath reads the
     * package name from it.
     */
    private Context context;

    private OnlineBinaryManager() {
    }

    private static class SingletonHelper {
        /**
         * Holder idiom: the instance is created when getInstance first loads SingletonHelper, and
         * JVM class initialisation runs that only once.
         */
        private static final OnlineBinaryManager INSTANCE = new OnlineBinaryManager();
    }

    public static OnlineBinaryManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 
     * The purpose of this method is to create and kick start an
     * OnlineDownloadTask.
     * 
     * @param fileParams -> Hash map consisting of all file related details like fileId
     * @param streaming -> Boolean to indicate whether the binary should be downloaded in
     * chunks or as complete data
     * @param downloadConfig -> Configuration details for this download operation
     * @param binaryDownloadCallbacks  -> Callbacks to report the completion of the download operation
     */
    public void createAndStartOnlineDownloadTask(HashMap<String, String> fileParams, boolean streaming,
            HashMap<String, Object> downloadConfig, IBinaryDownloadCallbacks binaryDownloadCallbacks) {
        // Stays null if task creation throws, so a creation failure reaches onDownloadFailure with
        // a null blobId. The ID is still carried inside the exception.
        String blobId = null;
        try {
            blobId = checkAndCreateDownloadTask(fileParams, streaming, downloadConfig);
            startDownloadTask(blobId, binaryDownloadCallbacks);
        } catch (BinaryDataException exp) {
            // If callbacks not registered, just log the exception
            if (binaryDownloadCallbacks != null) {
                binaryDownloadCallbacks.onDownloadFailure(blobId, exp);
            } else {
                BinaryLogger.logWarning("No binaryDownloadCallback found " + exp.toString());
            }
        }
    }

    /**
     * Helper method to check of any existing download operations are in
     * progress for the file, otherwise create a download task
     * 
     * @param fileParams -> Hash map consisting of all file related details like fileId
     * @param streaming -> Boolean to indicate whether the binary should be downloaded in
     * chunks or as complete data
     * @param downloadConfig -> Configuration details for this download operation
     * @return blobId (if this operation was a success)
     * @throws BinaryDataException
     */
    private String checkAndCreateDownloadTask(HashMap<String, String> fileParams, boolean streaming,
            HashMap<String, Object> downloadConfig) throws BinaryDataException {

        /*
         * File ID comes from HashMap..if none present, then use a default ID
         * and generate one now
         */
        String fileId = "";
        // fileParams must not be null. Without a "fileId" entry a generated ID of the form "_"
        // plus the current millis, such as "_12345", is used.
        if (fileParams.containsKey("fileId")) {
            fileId = fileParams.get("fileId");
        } else {
            fileId = "_" + System.currentTimeMillis();
        }

        String filePath = getFilePath(fileId);

        // Only one active download is allowed per file ID. A second request for an ID still in
        // tasks fails with 10002 and leaves the running task untouched.
        if (!tasks.containsKey(fileId)) {
            OnlineDownloadTask onlineDownloadTask = new OnlineDownloadTask(fileId);
            // downloadConfig is copied in first, so the BlobID, FilePath, Streaming and URL
            // entries put below override any same-named keys it carries.
            onlineDownloadTask.getInputContext().putAll(downloadConfig);
            onlineDownloadTask.getInputContext().put("BlobID", fileId);
            /*
             * filePath is suffixed with the current time so that separate
             * downloads of the same file use separate files
             */
            String downloadFilePath = filePath + "_" + System.currentTimeMillis();
            // For fileId "img" the path is <downloads dir>/img_<millis>. A fileId that resolves
            // outside the downloads directory, for example through "..", is rejected with 6005.
            if (!isInsideDownloadsDirectory(downloadFilePath)) {
                throw new BinaryDataException(6005, "Invalid file id", fileId);
            }
            onlineDownloadTask.getInputContext().put("FilePath", downloadFilePath);
            onlineDownloadTask.getInputContext().put("Streaming", streaming);
            // A missing or null "URL" fails with 6005 before the task is registered.
            Object urlValue = downloadConfig.get("URL");
            String downloadUrl = urlValue == null ? null : urlValue.toString();
            if (downloadUrl == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_MISSING_SERVER_URL,
                        BinaryErrorConstants.MSG_MISSING_SERVER_URL, fileId);
            }
            downloadUrl = TemplateUtil.populateJsonTemplate(downloadUrl, fileParams);
            // This replaces the raw template copied from downloadConfig, so only the populated URL
            // reaches the task.
            onlineDownloadTask.getInputContext().put("URL", downloadUrl);
            // Registered only after every check passes, so a rejected request leaves no entry that
            // would block a retry with the same ID.
            tasks.put(fileId, onlineDownloadTask);
            return fileId;
        } else {
            throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_NOT_STARTED_ALREADY_EXISTS_IN_QUEUE,
                    BinaryErrorConstants.MSG_DOWNLOAD_NOT_STARTED_ALREADY_EXISTS_IN_QUEUE, fileId);
        }
    }

    /**
     * Returns "/data/data/<package>/downloads/" plus fileId and creates the directory if it is
     * absent. With fileId "" it returns the directory itself, with a trailing separator.
     */
    private String getFilePath(String fileId) {
        String packageName = context.getPackageName();
        String directoryPath = String.format("/data/data/%s/downloads/", packageName);
        File f = new File(directoryPath);
        // If the directory does not exist yet, create it
        if (!f.exists()) {
            BinaryLogger.logInfo("[BinaryDataManager - getDirectoryPath] Directory doesn't exist..creating..");
            f.mkdirs();
        }
        return String.format("%s%s", directoryPath, fileId);
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the real locations are compared.
     * The appended separator makes the directory itself and siblings such as "downloads2" fail.
     * Any IOException counts as outside.
     */
    private boolean isInsideDownloadsDirectory(String filePath) {
        try {
            String base = new File(getFilePath("")).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Throws 5005 when blobId has no registered task. The callback object is stored in the task's
     * input context and replaces any earlier one.
     */
    private void startDownloadTask(String blobId, IBinaryDownloadCallbacks binaryDownloadCallbacks)
            throws BinaryDataException {
        if (tasks.containsKey(blobId)) {
            OnlineDownloadTask downloadTask = tasks.get(blobId);

            downloadTask.getInputContext().put("BinaryDownloadCallbacks", binaryDownloadCallbacks);
            // This guard keeps a task from being queued or subscribed twice.
            if (!scheduledQueue.contains(downloadTask)) {
                // Tasks enter at the head and are taken from the tail (getLast/removeLast), so
                // waiting tasks start oldest first.
                scheduledQueue.addFirst(downloadTask);
                downloadTask.subscribeForTaskUpdates(this);
            }
            checkAndStartExecution(downloadTask);
        } else {
            throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                    BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                    blobId);
        }
    }

    // Starts the task if a slot in the in-progress queue is free.
    private void checkAndStartExecution(OnlineDownloadTask task) {
        // Check if there is any resource available
        if (inProgressQueue.size() < BinaryConstants.MAX_PARALLEL_DOWNLOADS) {
            // Paused or Cancelled tasks stay in scheduledQueue and take none of the 5 slots.
            if (task.getState() == TaskState.Paused || task.getState() == TaskState.Cancelled) {
                BinaryLogger.logDebug("Task is paused. Move aside..");
            } else {
                BinaryLogger.logDebug("InProgress queue has empty slots.. triggering download..");
                scheduledQueue.remove(task);
                inProgressQueue.addFirst(task);

                if (task.getInputContext().containsKey("BinaryDownloadCallbacks")) {
                    IBinaryDownloadCallbacks binaryDownloadCallbacks = (IBinaryDownloadCallbacks) task.getInputContext().get(
                            "BinaryDownloadCallbacks");

                    if (binaryDownloadCallbacks != null) {
                        String blobId = (String) task.getInputContext().get("BlobID");
                        // Fires before task.start(), so the listener always sees the start before
                        // any completion callback.
                        binaryDownloadCallbacks.onFileDownloadStarted(blobId);
                    }
                }

                task.start();
            }

        }
    }

    /**
     * Only Ended and Errored events change the queues. Other states, including Paused and
     * Cancelled, leave the task where it is.
     */
    public void taskEventReceived(TaskEvent taskEvent) {
        OnlineDownloadTask onlineDownloadTask = (OnlineDownloadTask) taskEvent.getEventSourceTask();

        if (isTaskCompleted(taskEvent)) {
            // if the task is finished. Move it to finishedQueue
            BinaryLogger.logDebug("[BinaryDataManager taskEventReceived] End state received from task.." + onlineDownloadTask
                    + " state " + taskEvent.getCurrentTaskState());
            // Removing the task from inProgressQueue first frees its slot before the next
            // scheduled task is checked.
            moveTaskToFinishedQueue(onlineDownloadTask);

            boolean isTaskSuccessful = taskEvent.getCurrentTaskState() == TaskState.Ended;
            postProcess(taskEvent, isTaskSuccessful);

            // Unsubscribed only after postProcess, so this task sends no further events here once
            // it has been reported.
            onlineDownloadTask.unsubscribeForTaskUpdates(this);

            // Start the next scheduled download task
            startNextDownloadTask();
        }
    }

    private boolean isTaskCompleted(TaskEvent event) {
        return event.getCurrentTaskState() == TaskState.Ended || event.getCurrentTaskState() == TaskState.Errored;
    }

    private void moveTaskToFinishedQueue(OnlineDownloadTask task) {
        BinaryLogger.logDebug("[BinaryDataManager taskEventReceived] Task " + task + " moved to finishedQueue ");
        inProgressQueue.remove(task);
        finishedQueue.add(task);
    }

    @SuppressWarnings("unchecked")
    private void postProcess(TaskEvent taskEvent, boolean isTaskSuccessful) {
        OnlineDownloadTask task = (OnlineDownloadTask) taskEvent.getEventSourceTask();
        String blobId = (String) task.getInputContext().get("BlobID");
        IBinaryDownloadCallbacks binaryDownloadCallbacks = (IBinaryDownloadCallbacks) task.getInputContext().get(
                "BinaryDownloadCallbacks");
        // Removing the entry before the callbacks lets a callback request the same file ID again
        // without a 10002 error.
        tasks.remove(blobId);
        if (binaryDownloadCallbacks != null) {
            if (isTaskSuccessful) {
                String filePath = null;
                // filePath stays null when the task reported no "FilePath".
                if (task.getOutputContext().containsKey("FilePath")) {
                    filePath = (String) task.getOutputContext().get("FilePath");
                }
                binaryDownloadCallbacks.onFileDownloadCompleted(blobId, filePath);

            } else {
                BinaryDataException binaryDataException = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
                        BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, blobId);

                // An errored event must carry a List<Throwable> under "ErrorContext". Each element
                // becomes an inner exception of the 6002 failure.
                List<Throwable> throwableList = (List<Throwable>) taskEvent.getErrorContext().get("ErrorContext");
                for (Throwable throwable : throwableList) {
                    binaryDataException.addInnerException(throwable);
                }
                binaryDownloadCallbacks.onDownloadFailure(blobId, binaryDataException);
            }
        }
    }

    /**
     * Starts at most one task per finished task: the oldest waiting one that is neither paused nor
     * cancelled.
     */
    private void startNextDownloadTask() {
        if (scheduledQueue.size() > 0) {
            OnlineDownloadTask nextTask = scheduledQueue.getLast();
            for (OnlineDownloadTask waitingTask : scheduledQueue) {
                if (waitingTask.getState() != TaskState.Paused && waitingTask.getState() != TaskState.Cancelled) {
                    nextTask = waitingTask;
                }
            }
            BinaryLogger.logDebug("[OnlineBinaryManager startNextDownloadTask] next task to be started " + nextTask);
            checkAndStartExecution(nextTask);
        }
    }

    /**
     * Clears all state without invoking any callbacks. In-progress tasks are unsubscribed before
     * they are stopped, so their later events no longer reach this manager. Scheduled tasks are
     * only dropped from the queue.
     */
    public void clearBinaryDataManagerState() {

        if (tasks != null) {
            tasks.clear();
        }

        if (scheduledQueue != null) {
            scheduledQueue.clear();
        }

        if (inProgressQueue != null) {
            for (OnlineDownloadTask downloadTask : inProgressQueue) {
                downloadTask.unsubscribeForTaskUpdates(this);
                downloadTask.stop();
            }
            inProgressQueue.clear();
        }

        if (finishedQueue != null) {
            finishedQueue.clear();
        }
    }
}
