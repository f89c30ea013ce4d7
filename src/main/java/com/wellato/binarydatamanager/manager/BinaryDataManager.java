/*
 * Coordinates downloads of binary blobs stored against database records, reporting results to the
 * caller through handler objects or download callbacks. Public calls either find or create a
 * DownloadTask for a blob id, or act on a task already registered under that id. Work runs on
 * short-lived threads or on the caller's thread. Tasks wait in a scheduled queue until an
 * in-progress slot frees up, then start and report state changes back through taskEventReceived.
 * That method finishes each task, updates the blob's stored metadata, invokes the handler saved
 * for the blob and then starts the oldest waiting task. setContext must be called before any call
 * that reaches the database or the file system.
 */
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
import com.wellato.binarydatamanager.task.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Registers itself as the task listener of every task it schedules, so end, pause and cancel
 * events from the task framework all arrive in taskEventReceived.
 */
public class BinaryDataManager implements ITaskListener {

    // The queues and maps are used from the callers' threads, the threads of getBinary and
    // createTask and the tasks' event threads, so each is safe for concurrent use.
    private ConcurrentLinkedDeque<DownloadTask> scheduledQueue;
    /**
     * Holds tasks that have been started and not yet ended, errored, paused or stopped; its size
     * is what checkAndStartExecution compares against the parallel download limit.
     */
    private ConcurrentLinkedDeque<DownloadTask> inProgressQueue;
    /**
     * Receives a task when its end or error event arrives; postProcess removes it again during the
     * same event, so a task stays here only while its completion is being handled.
     */
    private ConcurrentLinkedDeque<DownloadTask> finishedQueue;

    /**
     * Maps each blob id to its latest task, so start, resume, pause and stop calls can reach a
     * task by id alone; the map is also the lock for the check-and-register step in getBinary.
     */
    private Map<String, DownloadTask> tasks;

    /**
     * Used for the package name in file paths and is passed to every DownloadTaskUtil call; it
     * stays null until setContext is called.
     */
    private Context context;

    /**
     * Handler per blob id for the end of a download, stored by startDownload and resumeDownload
     * and taken out once by postProcess; a later call for the same blob replaces the earlier
     * handler.
     */
    private Map<String, BinaryDataHandler> downloadCompleteHandlers;
    /**
     * Handler per blob id for a pending pause, stored by pauseDownload and removed by
     * handlePauseEvent when the Paused event arrives.
     */
    private Map<String, BinaryDataHandler> downloadPauseHandlers;
    /**
     * Handler per blob id for a pending stop, stored by stopDownload and taken out by
     * handleStopEvent, either at once or when the Cancelled event arrives.
     */
    private Map<String, BinaryDataHandler> downloadCancelHandlers;

    private static BinaryDataManager binaryDataManager = null;

    /**
     * Returns the one shared manager, which the holder class creates on first use; the class
     * loader's initialisation lock keeps it to a single instance across threads.
     */
    public static BinaryDataManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Loaded only when getInstance first reads INSTANCE, so the manager is built lazily without
     * explicit locking.
     */
    private static class SingletonHelper {
        private final static BinaryDataManager INSTANCE = new BinaryDataManager();
    }

    /**
     * Private so getInstance is the only way to obtain the manager; each collection is wrapped or
     * chosen for concurrent use from the worker threads and event threads.
     */
    private BinaryDataManager() {

        scheduledQueue = new ConcurrentLinkedDeque<>();
        inProgressQueue = new ConcurrentLinkedDeque<>();
        finishedQueue = new ConcurrentLinkedDeque<>();
        tasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
        downloadCompleteHandlers = Collections.synchronizedMap(new HashMap<String, BinaryDataHandler>());
        downloadPauseHandlers = Collections.synchronizedMap(new HashMap<String, BinaryDataHandler>());
        downloadCancelHandlers = Collections.synchronizedMap(new HashMap<String, BinaryDataHandler>());
    }

    /**
     * Must be set before getBinary, createTask, the file-path lookup, delete or any download call,
     * since those pass the context on or call getPackageName on it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Resets the manager to empty queues and an empty task map. Running tasks are stopped, and the
     * three handler maps are left as they are.
     */
    public void clearBinaryDataManagerState() {
        BinaryLogger.logTrace("[BinaryDataManager clearBinaryDataManagerState] clearing tasks map ");
        clearTasksMap();

        BinaryLogger.logTrace("[BinaryDataManager clearBinaryDataManagerState] clearing scheduled queue ");
        clearScheduledQueue();

        BinaryLogger.logTrace("[BinaryDataManager clearBinaryDataManagerState] clearing in progress queue ");
        clearInProgressQueue();

        BinaryLogger.logTrace("[BinaryDataManager clearBinaryDataManagerState] clearing finished queue ");
        clearFinishedQueue();
    }

    private void clearTasksMap() {
        if (tasks != null) {
            tasks.clear();
        }
    }

    private void clearScheduledQueue() {
        if (scheduledQueue != null) {
            scheduledQueue.clear();
        }
    }

    private void clearInProgressQueue() {
        BinaryLogger.logTrace("[BinaryDataManager clearInProgressQueue] cancelling all inProgressQueue tasks");
        // Unsubscribing before stop means the Cancelled event of each running task no longer
        // reaches taskEventReceived, so no cancel handler or metadata cleanup runs for these
        // tasks.
        for (DownloadTask task : inProgressQueue) {
            task.unsubscribeForTaskUpdates(this);
            task.stop();
        }
        if (inProgressQueue != null) {
            inProgressQueue.clear();
        }
    }

    private void clearFinishedQueue() {
        if (finishedQueue != null) {
            finishedQueue.clear();
        }
    }

    /**
     * Finds or creates the blob's task, fills its input context and schedules it, all on a new
     * thread. Any failure reaches binaryDownloadCallbacks.onDownloadFailure with a null blob id,
     * while start, completion and failure of the download itself are reported through the same
     * callbacks from checkAndStartExecution and postProcess.
     */
    public void getBinary(
            final String downloadURL,
            final boolean streaming,
            final Map<String,Object> options,
            final IBinaryDownloadCallbacks binaryDownloadCallbacks) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The record is identified by these four option keys; a value of another type
                // fails the cast with a ClassCastException rather than a BinaryDataException, so
                // the callbacks are not called for it.
                String dbName = (String) options.get("SourceDB");
                String tableName = (String) options.get("TableName");
                String binaryColumnName = (String) options.get("BinaryColumn");
                HashMap<String, String> pkTable = (HashMap<String, String>) options.get("PrimaryKeyTable");

                String blobId = null;

                try {

                    // A null result means no binary record matches the given primary keys, which
                    // is reported as a missing record together with the key table.
                    blobId = DownloadTaskUtil.checkAndCreateDownloadTask(context, dbName, tableName, binaryColumnName, pkTable);

                    if (blobId == null) {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                                String.format("%s - %s", BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, pkTable), null);
                    }

                    // The URL is checked only after the record lookup, so a missing record is
                    // reported ahead of a missing URL.
                    if (downloadURL == null || downloadURL.length() == 0) {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_MISSING_SERVER_URL,
                                BinaryErrorConstants.MSG_MISSING_SERVER_URL,
                                blobId);
                    }

                    DownloadTask downloadTask = null;

                    // An existing task for the same blob is reused and reconfigured unless it is
                    // Started, which is rejected with 5006, or Ended or Cancelled, which a new task
                    // replaces.
                    if (canTaskBeReused(tasks.get(blobId))) {
                        BinaryLogger.logDebug("Task for blobId " + blobId + " already exists..");
                        downloadTask = tasks.get(blobId);

                        if(downloadTask.getState() == TaskState.Started) {
                            BinaryLogger.logDebug("[BinaryDataManager createTask] Task State is " + downloadTask.getState() +
                                    " Returning!! for blobId " + blobId);

                            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
                        }
                    } else {
                        BinaryLogger.logDebug("creating download task for blobid " + blobId);
                        downloadTask = new DownloadTask(blobId);
                    }

                    // Writes BlobID, the non-null source fields and the derived FilePath into the
                    // caller's options map, which the next steps then copy into the task's input
                    // context.
                    setDownloadConfig(options, dbName, tableName, binaryColumnName, pkTable, blobId);

                    Map<String, Object> inputContext = downloadTask.getInputContext();
                    // The options are copied first so the Streaming and URL values set here win
                    // over any same-named option keys.
                    inputContext.putAll(options);
                    inputContext.put("Streaming", streaming);
                    inputContext.put("URL", downloadURL);

                    // Adds the stored progress and file size, so a task created for a partly
                    // downloaded blob can continue from the stored byte count.
                    setMetadataForDownload(dbName, blobId, inputContext);
                    // Stored in the input context because checkAndStartExecution and postProcess
                    // read the callbacks from the task rather than from this call.
                    inputContext.put("BinaryDownloadCallbacks", binaryDownloadCallbacks);

                    // The task is registered under its blob id before it runs, so pauseDownload
                    // and stopDownload can find it by that id. A task that another request
                    // registered for the same blob meanwhile is not replaced.
                    synchronized (tasks) {
                        // Throws when the map now holds a different task for the blob that is
                        // still usable. The task that was reused here, or an Ended or Cancelled
                        // one, may be overwritten.
                        if (tasks.get(blobId) != downloadTask && canTaskBeReused(tasks.get(blobId))) {
                            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
                        }
                        tasks.put(blobId, downloadTask);
                    }

                    // Throws the already-started error if the task is no longer in a startable
                    // state; that error goes to the same catch as the lookup errors.
                    executeDownloadTask(blobId, downloadTask);

                } catch (BinaryDataException bde) {
                    // The blob id is passed as null even when it is known, so callers read it from
                    // the exception instead.
                    if (binaryDownloadCallbacks != null) {
                        binaryDownloadCallbacks.onDownloadFailure(null, bde);
                    }
                }
            }
        }).start();
    }

    /**
     * Prepares a task without starting it and reports the new blob id through handler.onCreateTask
     * on a background thread; the caller then passes that id to startDownload. Errors are reported
     * through onCreateTask with success false and an error map holding errorCode and errorMessage.
     */
    public void createTask(
            final String dbname,
            final String tableName,
            final String binaryColumnName,
            final HashMap<String, String> pkTable,
            final HashMap<String, Object> downloadConfig,
            final BinaryDataHandler handler) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    String blobId = DownloadTaskUtil.checkAndCreateDownloadTask(
                            context, dbname, tableName, binaryColumnName, pkTable);

                    if (blobId == null) {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                                String.format("%s - %s", BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, pkTable), null);
                    }

                    DownloadTask task = null;

                    if (canTaskBeReused(tasks.get(blobId))) {
                        BinaryLogger.logDebug("Task for blobId " + blobId + " already exists..");
                        task = tasks.get(blobId);

                        if(task.getState() == TaskState.Started) {
                            BinaryLogger.logDebug("[BinaryDataManager createTask] Task State is " + task.getState() +
                                    " Returning!! for blobId " + blobId);

                            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
                        }
                    } else {
                        BinaryLogger.logDebug("creating download task for blobid " + blobId);
                        task = new DownloadTask(blobId);
                    }

                    // The download configuration map is written to in place, gaining BlobID and
                    // FilePath before it is copied into the task.
                    setDownloadConfig(downloadConfig, dbname, tableName, binaryColumnName, pkTable, blobId);

                    Map<String, Object> inputContext = task.getInputContext();
                    inputContext.putAll(downloadConfig);

                    // Registered without the tasks lock used in getBinary, so a concurrent request
                    // for the same blob can leave either task in the map.
                    tasks.put(blobId, task);

                    // Success is reported only after registration, so a startDownload call made
                    // from this callback finds the task.
                    invokeCreateTaskHandler(handler, blobId, true, null);
                } catch (BinaryDataException bde) {
                    HashMap<String, Object> error = getErrorContextFromException(bde);
                    invokeCreateTaskHandler(handler, null, false, error);
                }
            }
        }).start();

    }

    /**
     * Adds the keys that tasks, metadata updates and stop handling later read back by name. Null
     * arguments are skipped, keeping any value the map already holds for that key.
     */
    private void setDownloadConfig(
            Map<String, Object> downloadConfig,
            String dbname,
            String tableName,
            String binaryColumnName,
            HashMap<String, String> pkTable,
            String blobId) throws BinaryDataException {

        // BlobID is always written; handlePauseEvent, handleStopEvent, updateBinaryMetadata and
        // postProcess take the blob id from this key of the input context.
        downloadConfig.put("BlobID", blobId);

        if (dbname != null) {
            downloadConfig.put("SourceDB", dbname);
        }

        if (tableName != null) {
            downloadConfig.put("TableName", tableName);
        }

        if (binaryColumnName != null) {
            downloadConfig.put("BinaryColumn", binaryColumnName);
        }

        if (pkTable != null) {
            downloadConfig.put("PrimaryKeyTable", pkTable);
        }

        // Throws for a null blob id and creates the blobs directory if needed, so a configured
        // task always has a target path.
        String filePath = getFilePath(blobId);
        downloadConfig.put("FilePath", filePath);
    }

    /**
     * Looks up the local file path of a stored binary on a background thread and answers through
     * onFilePathReceived; the handler is called without a null check, so it must not be null.
     */
    public void getBinaryDataFilePath(
            final String databaseName,
            final String tableName,
            final String binaryColumnName,
            final HashMap<String, String> primaryKeyTable,
            final BinaryDataHandler binaryDataHandler
    ) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String filePath;
                try {

                    BinaryLogger.logDebug(String.format("[BinaryDataManager getBinaryDataFilePath] - input received " +
                            "databaseName %s tableName %s  binaryColumn %s primary keys %s",
                            databaseName, tableName,
                            binaryColumnName, primaryKeyTable));

                    // The lookup throws BinaryDataException for failures, which become success
                    // false with an errorCode and errorMessage map.
                    filePath = DownloadTaskUtil.getFilePathForBinary(
                            context, databaseName, tableName, binaryColumnName, primaryKeyTable);

                    BinaryLogger.logDebug("[BinaryDataManager getBinaryDataFilePath] filePath from DownloadTaskUtil is " +
                            filePath);

                    // On success the error argument is null; on failure the path argument is null.
                    binaryDataHandler.onFilePathReceived(true, filePath, null);

                } catch (BinaryDataException bde) {

                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] caught exception  " + bde);

                    HashMap<String, Object> errorContext = getErrorContextFromException(bde);
                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] errorContext received " +
                            errorContext);

                    binaryDataHandler.onFilePathReceived(false, null, errorContext);
                }
            }
        }).start();
    }

    /**
     * Deletes a stored binary on a background thread via DownloadTaskUtil and reports the result
     * map or an error map through onBinaryDeleteComplete.
     */
    public void deleteBinaryObject(
            final String databaseName,
            final String tableName,
            final String binaryColumnName,
            final HashMap<String, String> primaryKeyTable,
            final HashMap<String, Object> options,
            final BinaryDataHandler binaryDataHandler
    ) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, Object> deleteOperationResult;
                try {

                    BinaryLogger.logDebug(String.format("[BinaryDataManager getBinaryDataFilePath] - input received " +
                            "databaseName %s tableName %s  binaryColumn %s primary keys %s",
                            databaseName, tableName,
                            binaryColumnName, primaryKeyTable));

                    // Success is reported only when the returned map has at least one entry.
                    deleteOperationResult = DownloadTaskUtil.checkAndDeleteBinaryObject(
                            context, databaseName, tableName, binaryColumnName, primaryKeyTable, options );

                    if (deleteOperationResult.size() > 0) {
                        binaryDataHandler.onBinaryDeleteComplete(true, deleteOperationResult, null);
                    }
                } catch (BinaryDataException bde) {

                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] caught exception  " + bde);

                    HashMap<String, Object> errorContext = getErrorContextFromException(bde);
                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] errorContext received " +
                            errorContext);

                    binaryDataHandler.onBinaryDeleteComplete(false, null, errorContext);
                }
            }
        }).start();
    }

    /**
     * Builds the app-private blobs directory from the package name and creates it, with any
     * missing parents, when it does not exist yet.
     */
    private String getDirectoryPath() {

        String packageName = context.getPackageName();

        // For a package name pkg this yields /data/data/pkg/blobs/ with the trailing slash, which
        // getFilePath relies on when appending the blob id.
        String directoryPath = String.format("/data/data/%s/blobs/", packageName);

        BinaryLogger.logDebug("[BinaryDataManager] Directory path for storing binaries " + directoryPath);

        File f = new File(directoryPath);
        if (!f.exists()) {
            BinaryLogger.logInfo("[BinaryDataManager - getDirectoryPath] Directory doesn't exist..creating..");
            // The result of mkdirs is not checked, so the path is returned even if creation fails.
            f.mkdirs();
        }
        return directoryPath;
    }

    /**
     * Derives the local file for a blob by appending its id to the blobs directory, so each blob
     * id maps to exactly one file.
     */
    private String getFilePath(String blobId) throws BinaryDataException{

        if (blobId == null) {
            throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                    String.format("%s for startDownload", BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
        }

        // With package pkg and blob id 42 the path is /data/data/pkg/blobs/42.
        String filePath = String.format("%s%s", getDirectoryPath(), blobId);
        BinaryLogger.logDebug("[BinaryDataManager - getFilePath] File Path for the data persistent task " + filePath);

        return filePath;
    }

    /**
     * Copies stored download progress into the input context, reading string values from the
     * blob's metadata and parsing them as int.
     */
    private void setMetadataForDownload(String dbname, String blobId, Map<String, Object> inputContext)
            throws BinaryDataException
    {

        HashMap<String, String> metadataForDownload =
                DownloadTaskUtil.getMetadataForBinaryDownload(context, dbname, blobId);

        // Example: stored values TotalBytesDownloaded 2048 and FileSize 0 put 2048 into the
        // context and leave TotalFileSize unset, because only a positive size is copied.
        if (metadataForDownload.containsKey("TotalBytesDownloaded")) {

            int totalBytesDownloaded = Integer.parseInt(
                    metadataForDownload.get("TotalBytesDownloaded"));

            inputContext.put("TotalBytesDownloaded", totalBytesDownloaded);

            BinaryLogger.logDebug("[BinaryDataManager setMetadataForDownload] totalBytesDownloaded so far " +
                    totalBytesDownloaded);
        }

        if (metadataForDownload.containsKey("FileSize")) {
            int totalFileSize = Integer.parseInt(metadataForDownload.get("FileSize"));
            // A zero or negative stored size is treated as unknown and not passed to the task.
            if (totalFileSize > 0) {
                inputContext.put("TotalFileSize", totalFileSize);
                BinaryLogger.logDebug("[BinaryDataManager setMetadataForDownload] totalFileSize is " + totalFileSize);
            }
        }
    }

    /**
     * Lets the create path report success and failure with one call while allowing a null handler.
     */
    private void invokeCreateTaskHandler(BinaryDataHandler handler, String blobId,
                                         boolean isSuccess, HashMap<String, Object> errorContext) {
        if(handler != null) {
            handler.onCreateTask(blobId, isSuccess, errorContext);
        }
    }

    /**
     * Starts a task prepared by createTask, running on the caller's thread until the task is
     * scheduled. Errors are returned through handler.onDownloadComplete with success false, an
     * empty path and an error map.
     */
    public void startDownload(String blobId, BinaryDataHandler handler) {

        try {
            BinaryLogger.logDebug("[BinaryDataManager startDownload] starting download for blobId " + blobId);

            if (blobId == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                        String.format("%s for startDownload", BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED),
                        null);
            }

            // Only tasks registered through createTask or getBinary can be started; an unknown id
            // gives the task-not-created error.
            DownloadTask task = tasks.get(blobId);

            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s", BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId),
                        blobId);
            }

            // get totalBytesDownloaded and FileSize
            // from database
            Map<String, Object> inputContext = task.getInputContext();
            String dbname = (String) inputContext.get("SourceDB");
            setMetadataForDownload(dbname, blobId, inputContext);
            // The handler is stored before the task runs so postProcess can find it by blob id. A
            // call that executeDownloadTask refuses leaves the running download's handler in place.
            if (canTaskBeStarted(task)) {
                downloadCompleteHandlers.put(blobId, handler);
            }
            // Throws the already-started error when the task is in neither NotStarted, Paused nor
            // Errored, which the catch below turns into a failed completion for this handler.
            executeDownloadTask(blobId, task);

        } catch (BinaryDataException bde) {
            BinaryLogger.logError("[BinaryDataManager startDownload] Caught BinaryDataException " +
                    bde);

            // The error map carries errorCode and errorMessage, the format shared by every handler
            // failure in this class.
            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadComplete(blobId, false, "", error);
            }
        }
    }

    /**
     * Behaves exactly like startDownload, including the reload of stored progress before
     * scheduling, so a Paused or Errored task continues from the saved byte count; only the error
     * text for a null id differs.
     */
    public void resumeDownload(String blobId, BinaryDataHandler handler) {

        try {

            if (blobId == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                        String.format("%s for resumeDownload", BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
            }

            DownloadTask task = tasks.get(blobId);

            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s", BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
            }

            Map<String, Object> inputContext = task.getInputContext();
            String dbname = (String) inputContext.get("SourceDB");
            setMetadataForDownload(dbname, blobId, inputContext);
            if (canTaskBeStarted(task)) {
                downloadCompleteHandlers.put(blobId, handler);
            }
            executeDownloadTask(blobId, task);

        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);

            if (handler != null) {
                handler.onDownloadComplete(blobId, false, "", error);
            }
        }
    }

    /**
     * Synchronized on the manager, like taskEventReceived, so queue moves and slot checks from
     * callers and from task events never interleave.
     */
    private synchronized void executeDownloadTask(String blobId, DownloadTask task) throws BinaryDataException {

        if (canTaskBeStarted(task)) {
            task.scheduleTaskToStart();
            BinaryLogger.logDebug("[BinaryDataManager executeDownloadTask] good state to start task "
                    + task.getState() + " for blobId " + blobId);

            // A task still waiting from an earlier call is neither queued nor subscribed a second
            // time. New tasks go to the front while startNextDownloadTask takes from the back,
            // giving first-in, first-out order.
            if (!scheduledQueue.contains(task)) {
                scheduledQueue.addFirst(task);
                task.subscribeForTaskUpdates(this);
            }

            // Starts the task now if a slot is free; otherwise it stays queued until a finishing
            // task calls startNextDownloadTask.
            checkAndStartExecution(task);
        } else {
            BinaryLogger.logDebug("[BinaryDataManager executeDownloadTask]Task State is " + task.getState() +
                    " Returning!! for blobId " + blobId);
            // Reached for states outside NotStarted, Paused and Errored, such as Started, Ended or
            // Cancelled.
            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
        }
    }

    /**
     * Errored is included so a failed download can be started again through startDownload or
     * resumeDownload.
     */
    private boolean canTaskBeStarted(DownloadTask task) {

        return (task.getState() == TaskState.NotStarted ||
                task.getState() == TaskState.Paused || task.getState() == TaskState.Errored);
    }

    // An Ended or Cancelled task is not used again for its blob.
    private boolean canTaskBeReused(DownloadTask task) {

        return task != null && task.getState() != TaskState.Ended && task.getState() != TaskState.Cancelled;
    }

    /**
     * Requests a pause of a running task. The handler gets its answer later from handlePauseEvent,
     * or at once with success false when the id is null, unknown or the task is not Started.
     */
    public void pauseDownload(String blobId, BinaryDataHandler handler) {

        try {

            if (blobId == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                        String.format("%s for pauseDownload", BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
            }
            DownloadTask task = tasks.get(blobId);
            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s", BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
            }

            BinaryLogger.logDebug("[BinaryDataManager pauseDownload] taskState is " + task.getState() +
                    " blobId " + blobId);

            // Only a Started task is paused; pausing a queued or finished task is reported as an
            // invalid state.
            if (task.getState() != TaskState.Started) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_INVALID_STATE_FOR_BINARY_OPERATION,
                        String.format("%s for pauseDownload %s ",
                                BinaryErrorConstants.MSG_INVALID_STATE_FOR_BINARY_OPERATION,
                                task.getState()),
                        blobId);
            }

            // Stored before pause so the Paused event, which may arrive on another thread, finds
            // the handler.
            downloadPauseHandlers.put(blobId, handler);
            task.pause();
            // Removing the task frees its slot, but a waiting task takes it only at the next
            // completion or the next executeDownloadTask call.
            inProgressQueue.remove(task);

        } catch (BinaryDataException bde) {
            BinaryLogger.logError("[BinaryDataManager pauseDownload] - caught exception " + bde);

            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadPaused(blobId, false, null, error);
            }
        }

    }

    /**
     * Cancels a blob's task and reports through onDownloadCancelled, either at once or when the
     * task's Cancelled event arrives.
     */
    public void stopDownload(String blobId, BinaryDataHandler handler) {

        DownloadTask task = tasks.get(blobId);
        try {

            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s", BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
            }

            // Stored first because handleStopEvent, called directly or from the event, takes the
            // handler from this map.
            downloadCancelHandlers.put(blobId, handler);

            // A task that has not started yet is dropped from the waiting queue and unsubscribed,
            // so this manager gets no further events from it. It and a paused task send no
            // Cancelled event, so their cancel is handled here.
            if (task.getState() == TaskState.NotStarted) {
                scheduledQueue.remove(task);
                task.unsubscribeForTaskUpdates(this);
                handleStopEvent(task);
            } else if (task.getState() == TaskState.Started) {
                // A running task is stopped and dropped from the running set; its Cancelled event
                // then calls handleStopEvent, which clears the metadata and answers the handler.
                task.stop();
                inProgressQueue.remove(task);
            } else if (task.getState() == TaskState.Paused) {
                // A paused task is in neither queue, so only its stored metadata is cleared and
                // the handler answered.
                handleStopEvent(task);
            }
        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);

            if (handler != null) {
                handler.onDownloadCancelled(blobId, false, error);
            }

            // Removed so a later Cancelled event cannot answer a request that already failed.
            downloadCancelHandlers.remove(blobId);
        }
    }

    /**
     * Converts an exception into the map handed to handlers; errorMessage is filled from
     * getErrorDomain, not from a separate message field.
     */
    private HashMap<String, Object> getErrorContextFromException(BinaryDataException bde) {

        HashMap<String, Object> error = new HashMap<>();
        error.put("errorCode", bde.getErrorCode());
        error.put("errorMessage", bde.getErrorDomain());

        return error;
    }

    /**
     * Moves a task from the scheduled queue to the running queue and starts it when the running
     * count is below MAX_PARALLEL_DOWNLOADS; otherwise it does nothing and the task waits.
     */
    private void checkAndStartExecution(DownloadTask task) {

        // at most 5 downloads run at the same time
        if (inProgressQueue.size() < BinaryConstants.MAX_PARALLEL_DOWNLOADS) {
            // A task paused or cancelled while it waited stays in the scheduled queue and is not
            // started.
            if (task.getState() == TaskState.Paused || task.getState() == TaskState.Cancelled) {
                BinaryLogger.logInfo("Task is paused. Move aside..");
                return;
            }
            BinaryLogger.logInfo("InProgress queue has empty slots.. triggering download..");
            // The queue move happens before start so a fast end event finds the task in the
            // in-progress queue.
            scheduledQueue.remove(task);
            inProgressQueue.addFirst(task);
            // Only getBinary puts callbacks into the input context.
            IBinaryDownloadCallbacks callbacks = (IBinaryDownloadCallbacks) task.getInputContext().get(
                    "BinaryDownloadCallbacks");
            if (callbacks != null) {
                // Tells getBinary callers that transfer begins, using the blob id stored in the
                // input context.
                callbacks.onFileDownloadStarted((String) task.getInputContext().get("BlobID"));
            }
            task.start();
        }

    }

    /**
     * Receives state changes from every subscribed task. Ended and Errored finish the task and
     * free a slot, Paused and Cancelled answer the waiting handler, and any other state is
     * ignored.
     */
    @Override
    public synchronized void taskEventReceived(TaskEvent event) {
        DownloadTask task = (DownloadTask) (event.getEventSourceTask());

        if (isTaskCompleted(event)) {

            BinaryLogger.logDebug("[BinaryDataManager taskEventReceived] End state received from task.."
                    + task + " state " + event.getCurrentTaskState());

            // The task leaves the running queue first, so the slot is free when
            // startNextDownloadTask checks the count.
            moveTaskToFinishedQueue(task);
            // Errored counts as completed but not successful, giving DOWNLOAD_FAILED in
            // postProcess.
            boolean isTaskSuccessful = (event.getCurrentTaskState() == TaskState.Ended);
            postProcess(task, isTaskSuccessful);
            // One finished task lets at most one waiting task start.
            startNextDownloadTask();

        } else if (event.getCurrentTaskState() == TaskState.Paused) {

            handlePauseEvent(task);

        } else if (event.getCurrentTaskState() == TaskState.Cancelled) {

            handleStopEvent(task);
        }
    }

    /**
     * Ended and Errored are the two states that free a slot and trigger postProcess.
     */
    private boolean isTaskCompleted(TaskEvent event) {

        return (event.getCurrentTaskState() == TaskState.Ended ||
                event.getCurrentTaskState() == TaskState.Errored);
    }

    /**
     * Tries only the oldest waiting task; if that task is paused or cancelled, nothing starts on
     * this event.
     */
    private void startNextDownloadTask() {

        if (scheduledQueue.size() > 0) {
            // getLast returns the oldest entry because executeDownloadTask adds at the front; with
            // A then B queued the deque is B, A and A is tried first.
            DownloadTask nextTask = scheduledQueue.getLast();
            BinaryLogger.logDebug("[BinaryDataManager startNextDownloadTask] next task to be started " +
                    nextTask);
            checkAndStartExecution(nextTask);
        }
    }

    /**
     * Keeps the running queue's size in step with the number of active downloads, which is what
     * limits parallel starts.
     */
    private void moveTaskToFinishedQueue(DownloadTask task) {

        BinaryLogger.logDebug("[BinaryDataManager taskEventReceived] Task " + task + " moved to finishedQueue ");
        inProgressQueue.remove(task);
        finishedQueue.add(task);
    }

    /**
     * Completes a cancel by clearing the blob's stored metadata and answering the stop handler, if
     * any, with the result.
     */
    private void handleStopEvent(DownloadTask task) {
        String dbname = (String) task.getInputContext().get("SourceDB");
        String tablename = (String) task.getInputContext().get("TableName");
        String binaryColumnName = (String) task.getInputContext().get("BinaryColumn");
        String blobId = (String) task.getInputContext().get("BlobID");

        // The handler is removed before the metadata call, so each stop request is answered at
        // most once even if cleanup fails.
        BinaryDataHandler handler = downloadCancelHandlers.get(blobId);
        downloadCancelHandlers.remove(blobId);

        try {

            // A cleanup failure is reported as an unsuccessful cancel even though the task itself
            // has already stopped.
            DownloadTaskUtil.clearBinaryMetadata(context, dbname, tablename, binaryColumnName, blobId);
        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadCancelled(blobId, false, error);
            }
            return;
        }

        if (handler != null) {
            handler.onDownloadCancelled(blobId, true, null);
        }

    }

    /**
     * Completes a pause by saving the DOWNLOAD_PAUSED state and file path for the blob, then
     * answering the pause handler.
     */
    private void handlePauseEvent(DownloadTask task) {

        String blobId = (String) task.getInputContext().get("BlobID");
        BinaryLogger.logDebug("[BinaryDataManager handlePauseEvent] received pause event from task " + task +
                " for blobId " + blobId);

        // Taken and removed together so a second Paused event for the blob finds no handler.
        BinaryDataHandler handler = downloadPauseHandlers.get(blobId);
        downloadPauseHandlers.remove(blobId);

        try {

            // The state is saved first so that later startDownload or resumeDownload calls read
            // the stored progress for this blob.
            updateBinaryMetadata(task, BinaryConstants.DOWNLOAD_PAUSED);

        } catch (BinaryDataException bde) {

            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadPaused(blobId, false, null, error);
            }
            return;
        }

        if (handler != null) {

            // Success depends on the task's ErrorContext list being empty, not on the event; any
            // recorded error turns the pause into a failure.
            if (((ArrayList) task.getErrorContext().get("ErrorContext")).size() == 0) {
                // A copy of the output context is passed, so the handler receives its own map.
                HashMap<String, Object> output = new HashMap<>(task.getOutputContext());
                BinaryLogger.logDebug("[BinaryDataManager handlePauseEvent] Output Context for blobId " +
                        blobId + " is " + output);
                handler.onDownloadPaused(blobId, true, output, null);
            } else {
                HashMap<String, Object> errorContext = new HashMap<>(task.getErrorContext());
                BinaryLogger.logError("[BinaryDataManager handlePauseEvent] Error Context for blobId " +
                        blobId + " is " + errorContext);
                handler.onDownloadPaused(blobId, false, null, errorContext);
            }
        }
    }

    /**
     * Writes the given state code and the task's output file path into the blob's metadata and
     * returns the number of updated records.
     */
    private int updateBinaryMetadata(DownloadTask task, int state) throws BinaryDataException {
        String blobId = (String) task.getInputContext().get("BlobID");
        BinaryLogger.logDebug("[BinaryDataManager updateBinaryMetadata] update for task " + task +
                " with state " + state);

        // A task with no FilePath output stores an empty local path.
        String filePath = "";
        if (task.getOutputContext().containsKey("FilePath")) {
            filePath = (String) task.getOutputContext().get("FilePath");
        }

        String dbname = (String) task.getInputContext().get("SourceDB");

        HashMap<String, String> valuesToBeUpdated = new HashMap<>();
        // Both values are stored as strings, the state code as its decimal text.
        valuesToBeUpdated.put("state", String.valueOf(state));
        valuesToBeUpdated.put("localPath", filePath);

        // Exactly one updated record is the expected result; other counts are returned without an
        // error.
        int recordsUpdated = DownloadTaskUtil.updateBinaryMetadata(context, dbname, blobId, valuesToBeUpdated);

        if (recordsUpdated == 1) {
            BinaryLogger.logDebug("State of the task with blob id " +
                    blobId + "updated to state " + BinaryConstants.states.get(state));
        }

        return recordsUpdated;
    }

    /**
     * Completes a finished task: saves the final state to the metadata, then notifies the
     * getBinary callbacks and the startDownload handler, each of which may be absent.
     */
    private void postProcess(DownloadTask task, boolean isTaskSuccessful) {

        String blobId = (String) task.getInputContext().get("BlobID");
        BinaryLogger.logDebug("[BinaryDataManager postProcess] task.. " + task + " with blobId " + blobId);

        // Ended gives FILE_AVAILABLE and Errored gives DOWNLOAD_FAILED.
        int state = (isTaskSuccessful) ? BinaryConstants.FILE_AVAILABLE : BinaryConstants.DOWNLOAD_FAILED;

        // The handler is taken out before any call, so it is called once at most for this
        // completion.
        BinaryDataHandler handler = downloadCompleteHandlers.get(blobId);
        downloadCompleteHandlers.remove(blobId);
        // Removing here undoes moveTaskToFinishedQueue, so finished tasks are not kept.
        finishedQueue.remove(task);
        IBinaryDownloadCallbacks callbacks = (IBinaryDownloadCallbacks) task.getInputContext().get(
                "BinaryDownloadCallbacks");

        // If the metadata update fails, both listeners get a failure and nothing else is reported,
        // even for a successful download.
        try {

            updateBinaryMetadata(task, state);

        } catch (BinaryDataException bde) {

            HashMap<String, Object> error = getErrorContextFromException(bde);

            if (handler != null) {
                handler.onDownloadComplete(blobId, false, "", error);
            }
            if (callbacks != null) {
                callbacks.onDownloadFailure(blobId, bde);
            }
            return;
        }

        // Callbacks follow the event's outcome, while the handler below follows whether the error
        // list is empty, so the two can disagree.
        if (callbacks != null) {
            if (isTaskSuccessful) {
                callbacks.onFileDownloadCompleted(blobId, (String) task.getOutputContext().get("FilePath"));
            } else {
                // Each throwable recorded by the task becomes an inner exception, giving callbacks
                // one failure that carries all causes.
                BinaryDataException failure = new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
                        BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, blobId);
                for (Throwable throwable : (List<Throwable>) task.getErrorContext().get("ErrorContext")) {
                    failure.addInnerException(throwable);
                }
                callbacks.onDownloadFailure(blobId, failure);
            }
        }

        if (handler != null) {

            // A task can report Ended and still be passed to the handler as a failure when it
            // recorded errors.
            if (((ArrayList) task.getErrorContext().get("ErrorContext")).size() == 0) {

                // With no output context only a warning is logged and the handler gets no call.
                if (task.getOutputContext() != null) {
                    BinaryLogger.logDebug("[BinaryDataManager postProcess] outputContext for download " +
                            task.getOutputContext());

                    String filePath = (String) task.getOutputContext().get("FilePath");

                    handler.onDownloadComplete(blobId, true, filePath, null);
                } else {
                    BinaryLogger.logWarning("[BinaryDataManager postProcess] outputContext for download " +
                            task.getName() + " is null");
                }

            } else {
                HashMap<String, Object> errorContext = new HashMap<>(task.getErrorContext());
                handler.onDownloadComplete(blobId, false, null, errorContext);
            }
        }
    }

}
