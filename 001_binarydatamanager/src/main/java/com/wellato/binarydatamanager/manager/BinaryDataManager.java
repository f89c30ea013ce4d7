/*
 * Keeps one shared registry of binary download tasks, keyed by blob id, and drives each task
 * through the task framework. The public entry points resolve a blob id from a database row
 * through DownloadTaskUtil, build or reuse a DownloadTask, fill its input context with the file
 * path and download metadata, and start, pause, resume or stop it. The manager subscribes to each
 * task it starts; taskEventReceived then routes Ended, Errored, Paused and Cancelled events to
 * handlers that update the stored binary metadata. Those handlers report results to the
 * BinaryDataHandler that the matching call registered per blob id. getBinary, createTask,
 * getBinaryDataFilePath and deleteBinaryObject each do their work on a new thread, while the other
 * operations run on the caller's thread.
 */
package com.wellato.binarydatamanager.manager;

import android.content.Context;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.ITaskListener;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.constant.BinaryDataManagerConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.task.DownloadTask;
import com.wellato.sdkcommons.Exceptions.BaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages the binary Object for downloading. Interacts
 * with task framework and provides apis to handle or control the downloaded task.
 *
 */

public class BinaryDataManager implements ITaskListener {
    /**
     * Set through setContext. getDirectoryPath calls getPackageName on it, so it must be set
     * before any call that builds a file path. It is also handed to every DownloadTaskUtil call
     * and placed in each task's input context.
     */
    private Context context;

    /**
     * Keyed by blobId. Written from the background threads in getBinary and createTask and from
     * the caller's thread in the other operations, so it and the handler maps are synchronized.
     */
    private Map<String, DownloadTask> tasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());

    /**
     * Handlers for the end of a download, keyed by blob id. startDownload and resumeDownload add
     * entries, and postProcess takes them out. getBinary adds none here; its callbacks travel in
     * the task's input context under "BinaryDownloadCallbacks".
     */
    private Map<String, BinaryDataHandler> downloadCompleteHandlers;
    /**
     * Handlers for pause results, keyed by blob id. pauseDownload adds an entry just before it
     * asks the task to pause, and handlePauseEvent takes it out when the Paused event arrives.
     */
    private Map<String, BinaryDataHandler> downloadPauseHandlers;
    /**
     * Handlers for stop results, keyed by blob id. stopDownload adds an entry, and handleStopEvent
     * takes it out, or stopDownload's own error path removes it.
     */
    private Map<String, BinaryDataHandler> downloadCancelHandlers;

    /**
     * Holder class for the single instance. The JVM initializes it only when getInstance first
     * reads INSTANCE, and class initialization runs once, so every caller gets the same manager
     * without explicit locking.
     */
    private static class SingletonHelper {
        private static final BinaryDataManager INSTANCE = new BinaryDataManager();
    }

    public static BinaryDataManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * The constructor is private, so the only instance is the one the holder creates. Each handler
     * map is wrapped with Collections.synchronizedMap because the background threads and task
     * events also touch them.
     */
    private BinaryDataManager() {
        downloadCompleteHandlers = Collections.synchronizedMap(new HashMap<String, BinaryDataHandler>());
        downloadPauseHandlers = Collections.synchronizedMap(new HashMap<String, BinaryDataHandler>());
        downloadCancelHandlers = Collections.synchronizedMap(new HashMap<String, BinaryDataHandler>());
    }

    /**
     * Replaces the context used by every later operation. Tasks built earlier keep the context
     * that was put into their input context when they were built.
     */
    public void setContext(Context context) {
        this.context = context;

    }

    /**
     * Clears the Binary Data Manager state.
     */
    public void clearBinaryDataManagerState() {
        BinaryLogger.logTrace("[BinaryDataManager clearBinaryDataManagerState] clearing tasks map " );
        clearTasksMap();
    }

    /**
     * Clears the map of tasks maintained by BinaryDataManager.
     */
    private void clearTasksMap() {
        // tasks is assigned at declaration and never reassigned, so this check always passes. Only
        // the task registry is cleared; the three handler maps keep their entries.
        if(tasks !=null){
            tasks.clear();
        }
    }

    /** {@link DownloadTask} Creates a new Task and starts downloading the binary
     *
     * @param downloadURL : downloadURL of the binary object
     * @param streaming : boolean to indicate if a multi part streaming has to be performed
     * @param options : {@link java.util.Map} :keys "SourceDB, TableName, BinaryColumn, PrimaryKeyTable"
     * @param binaryDownloadCallbacks : {@link IBinaryDownloadCallbacks}: binary, error, progress callbacks on
     *                                which corresponding callback is invoked by the SDK
     */
    public void getBinary(final String downloadURL, final boolean streaming, final Map<String, Object> options, final IBinaryDownloadCallbacks binaryDownloadCallbacks) {

        // All work, including the database lookup, runs on a new thread. The outcome therefore
        // reaches the caller only through binaryDownloadCallbacks, and only a BinaryDataException
        // is turned into onDownloadFailure.
        new Thread(new Runnable() {
            public void run() {
                // The lookup keys are read from the caller's options map. The same map is later
                // written to by setDownloadConfig, so the caller's map gains BlobID and FilePath
                // entries.
                String dbName = (String) options.get("SourceDB");
                String tableName = (String) options.get("TableName");
                String binaryColumnName = (String) options.get("BinaryColumn");
                HashMap<String, String> pkTable = (HashMap<String, String>) options.get("PrimaryKeyTable");
                DownloadTask downloadTask = null;
                String blobId = null;
                try {

                    // Resolves the row, given by database, table, binary column and primary key
                    // values, to a blob id. A null result means no binary record exists for those
                    // keys.
                    blobId = DownloadTaskUtil.checkAndCreateDownloadTask(context, dbName, tableName, binaryColumnName, pkTable);
                    if(blobId==null)
                    {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                                String.format("%s - %s", BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, pkTable)
                                .concat(", table - " + tableName), null);
                    }
                    // Throw missing server url
                    if (downloadURL == null || downloadURL.length() == 0) {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_MISSING_SERVER_URL,
                                BinaryErrorConstants.MSG_MISSING_SERVER_URL, blobId);
                    }
                    // An existing task for this blob is reused unless it is running. This lets a
                    // task in any other state be reconfigured and restarted; executeDownloadTask
                    // still decides later whether its state allows a start.
                    if (tasks.containsKey(blobId)) {
                        BinaryLogger.logDebug("Task for blobId " + blobId + " already exists..");
                        downloadTask = tasks.get(blobId);
                        // If download task is already start exception should be thrown
                        // If task is not started then only download task can be started
                        if (downloadTask.getState() == TaskState.Started) {
                            BinaryLogger.logDebug("[BinaryDataManager createTask] Task State is " + downloadTask.getState()
                                    + " Returning!! for blobId " + blobId);
                            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
                        }
                    } else {
                        BinaryLogger.logDebug("creating download task for blobid " + blobId);
                        // The new task is not in the registry yet; it is added only inside the
                        // synchronized block further down, so a lost race leaves it unreferenced.
                        downloadTask = new DownloadTask(blobId);
                    }
                    // Writes BlobID, the lookup keys and FilePath into options. Options is then
                    // copied wholesale into the input context on the next line, so that step must
                    // come after this one.
                    setDownloadConfig(options, dbName, tableName, binaryColumnName, pkTable, blobId);

                    //add the streamming flag detect streamming
                    downloadTask.getInputContext().putAll(options);
                    // Each of these put calls overrides any entry of the same name that putAll
                    // copied in from options.
                    downloadTask.getInputContext().put("Streaming", streaming);

                    downloadTask.getInputContext().put("applicationContext", context);
                    downloadTask.getInputContext().put("URL", downloadURL);

                    // Adds TotalBytesDownloaded and, when positive, TotalFileSize from stored
                    // metadata, so the task can tell how much has already been fetched.
                    setMetadataForDownload(dbName, blobId, downloadTask.getInputContext());

                    // The callbacks go into the input context rather than into
                    // downloadCompleteHandlers. postProcess therefore finds no handler for a
                    // getBinary download unless startDownload or resumeDownload registered one for
                    // the same blob.
                    downloadTask.getInputContext().put("BinaryDownloadCallbacks", binaryDownloadCallbacks);
                    //add task in the map, unless another request registered one for this blob meanwhile
                    synchronized (tasks) {
                        // Collections.synchronizedMap locks on the map object itself, so holding
                        // its monitor makes this check and the put atomic against every other call
                        // on the map. Example: two calls for blob "b1" that both built new tasks.
                        // The first puts its task, and the second finds a different object and
                        // fails with TASK_ALREADY_STARTED.
                        if (tasks.containsKey(blobId) && tasks.get(blobId) != downloadTask) {
                            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
                        }
                        tasks.put(blobId, downloadTask);
                    }
                    // If a reused task is in a state canTaskBeStarted rejects, such as Ended, this
                    // throws TASK_ALREADY_STARTED. That error reaches the caller through
                    // onDownloadFailure below.
                    executeDownloadTask(blobId, downloadTask);
                } catch (BinaryDataException bde) {
                    // A null blob id is passed to onDownloadFailure whatever step failed; the blob
                    // id, when known, is carried inside the exception.
                    if (binaryDownloadCallbacks != null) {
                        binaryDownloadCallbacks.onDownloadFailure(null, bde, null);
                    }

                }
            }
        }).start();
    }


    /**
     * createTask: creates the task based on the primary keys and assigns a file location
     * in the blobs directory to the task, based on the downloadConfig settings.
     *
     * @param dbname
     * @param tableName
     * @param binaryColumnName
     * @param pkTable
     * @param downloadConfig   : {@link Map} download configuration copied into the task input context
     * @param handler {@link BinaryDataHandler}
     */
    public void createTask(final String dbname, final String tableName, final String binaryColumnName, final HashMap<String, String> pkTable, final HashMap<String, Object> downloadConfig, final BinaryDataHandler handler) {

        // Runs the same lookup and task setup as getBinary, but does not start the task and needs
        // no URL. The caller learns the blob id from onCreateTask and then passes it to
        // startDownload.
        new Thread(new Runnable() {
            public void run() {
                String blobId = null;
                DownloadTask task = null;
                try {
                    // A null blob id means no binary record matches the primary key values.
                    blobId = DownloadTaskUtil.checkAndCreateDownloadTask(context, dbname, tableName, binaryColumnName, pkTable);

                    if(blobId==null)
                    {
                        throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                                String.format("%s - %s", BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, pkTable)
                                .concat(", table - " + tableName), null);
                    }

                    // As in getBinary, a running task is refused and a task in any other state is
                    // reused and reconfigured.
                    if (tasks.containsKey(blobId)) {
                        BinaryLogger.logDebug("Task for blobId " + blobId + " already exists..");
                        task = tasks.get(blobId);
                        // If download task is already start exception should be thrown
                        // If task is not started then only download task can be started
                        if(task.getState() == TaskState.Started) {
                            BinaryLogger.logDebug("[BinaryDataManager createTask] Task State is " + task.getState()
                                    + " Returning!! for blobId " + blobId);
                            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
                        }
                    } else {
                        BinaryLogger.logDebug("creating download task for blobid " + blobId);
                        task = new DownloadTask(blobId);
                    }

                    // downloadConfig, the caller's map, is written to here. Like options in
                    // getBinary, it gains BlobID and FilePath before being copied into the input
                    // context.
                    setDownloadConfig(downloadConfig, dbname, tableName, binaryColumnName, pkTable, blobId);

                    Map<String, Object> inputContext = task.getInputContext();
                    inputContext.putAll(downloadConfig);

                    // These entries are written after putAll, so they override any entry of the
                    // same name in downloadConfig.
                    inputContext.put("applicationContext", context);
                    //disable download integrity check for download task
                    inputContext.put("disableIntegrityCheck", true);

                    //add task in the map
                    tasks.put(blobId, task);

                    // The registry entry is written with a plain put, outside the synchronized
                    // check that getBinary uses. A concurrent create for the same blob leaves
                    // whichever task was put last.
                    invokeCreateTaskHandler(handler, blobId, true, null);
                } catch (BinaryDataException bde) {
                    // The error map holds only errorCode and errorMessage, built by
                    // getErrorContextFromException; onCreateTask gets a null blob id on failure.
                    HashMap<String, Object> error = getErrorContextFromException(bde);
                    invokeCreateTaskHandler(handler, null, false, error);
                }
            }
        }).start();
    }

    /**
     * Fills the per-task configuration. BlobID and FilePath are always written; each lookup key is
     * written only when non-null, so a value already in the map is kept when its argument is null.
     */
    private void setDownloadConfig(Map<String, Object> downloadConfig, String dbname, String tableName, String binaryColumnName, HashMap<String, String> pkTable, String blobId) throws BinaryDataException {

        // FilePath below is derived from this same blob id, so the two stay paired for the task.
        downloadConfig.put("BlobID", blobId);
        if (dbname != null)
            downloadConfig.put("SourceDB", dbname);
        if (tableName != null)
            downloadConfig.put("TableName", tableName);
        if (binaryColumnName != null)
            downloadConfig.put("BinaryColumn", binaryColumnName);
        if (pkTable != null)
            downloadConfig.put("PrimaryKeyTable", pkTable);

        // getFilePath throws when blobId is null. Both callers have already rejected a null blob
        // id, so that case does not arise from them.
        String filePath = getFilePath(blobId);
        downloadConfig.put("FilePath", filePath);
    }

    /**
     * This method takes database, table, binary column and primary key table as input and asynchronously
     * returns the filepath of the binary object.
     *
     * @param databaseName: name of the database
     * @param tableName: name of the table
     * @param binaryColumnName: name of the binary column
     * @param primaryKeyTable: primary key table
     * @param binaryDataHandler: instance which implements {@link BinaryDataHandler} interface
     */
    public void getBinaryDataFilePath(final String databaseName, final String tableName, final String binaryColumnName, final HashMap<String, String> primaryKeyTable, final BinaryDataHandler binaryDataHandler) {

        // A new thread to get file path of binary
        new Thread(new Runnable() {
            // The handler is called on this background thread, with true and the path on success,
            // or false and an errorCode/errorMessage map when DownloadTaskUtil throws a
            // BinaryDataException.
            public void run() {
                String filePath = null;
                try {
                    BinaryLogger.logDebug(String.format("[BinaryDataManager getBinaryDataFilePath] - input received " +
                            "databaseName %s tableName %s  binaryColumn %s primary keys %s", databaseName, tableName, binaryColumnName, primaryKeyTable));
                    filePath = DownloadTaskUtil.getFilePathForBinary(context, databaseName, tableName, binaryColumnName, primaryKeyTable);
                    BinaryLogger.logDebug("[BinaryDataManager getBinaryDataFilePath] filePath from DownloadTaskUtil is: " + filePath
                            + " for table:" + tableName + " and primaryKey:" + primaryKeyTable);
                    // The path is passed on exactly as DownloadTaskUtil returned it, including
                    // null, with a success flag of true.
                    binaryDataHandler.onFilePathReceived(true, filePath, null);


                } catch (BinaryDataException bde) {
                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] caught exception :" + bde);
                    HashMap<String, Object> errorContext = getErrorContextFromException(bde);
                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] errorContext received: " + errorContext);
                    binaryDataHandler.onFilePathReceived(false, null, errorContext);
                }
            }
        }).start();
    }


    /**
     * Deletes the stored binary for a row on a new thread, through
     * DownloadTaskUtil.checkAndDeleteBinaryObject. The task registry and the handler maps are left
     * as they are.
     */
    public void deleteBinaryObject(final String databaseName, final String tableName, final String binaryColumnName, final HashMap<String, String> primaryKeyTable, final HashMap<String, Object> options, final BinaryDataHandler binaryDataHandler) {
        // A new thread to delete binary object
        new Thread(new Runnable() {
            public void run() {
                try {

                    BinaryLogger.logDebug(String.format("[BinaryDataManager getBinaryDataFilePath] - input received " +
                            "databaseName %s tableName %s  binaryColumn %s primary keys %s", databaseName, tableName, binaryColumnName, primaryKeyTable));
                    HashMap<String, Object> deleteOperationResult = DownloadTaskUtil.
                            checkAndDeleteBinaryObject(context, databaseName, tableName, binaryColumnName, primaryKeyTable, options);
                    // The handler is called on success only when the result map has entries; an
                    // empty result produces no callback at all.
                    if (deleteOperationResult.size() > 0) {
                        binaryDataHandler.onBinaryDeleteComplete(true, deleteOperationResult, null);
                    }

                } catch (BinaryDataException bde) {
                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] caught exception :" + bde);
                    HashMap<String, Object> errorContext = getErrorContextFromException(bde);
                    BinaryLogger.logError("[BinaryDataManager getBinaryDataFilePath] errorContext received :" + errorContext);
                    // Failures carry only errorCode and errorMessage, the latter holding the
                    // exception's domain.
                    binaryDataHandler.onBinaryDeleteComplete(false, null, errorContext);
                }
            }
        }).start();
    }

    /*
     * Retrieves the directory path for storing binaries,
     * creating the directory if it doesn't exist.
     */
    private String getDirectoryPath() {
        String packageName = context.getPackageName();
        // The path is built from the package name. Example: package "com.example.app" gives
        // "/data/data/com.example.app/blobs/", which ends in a slash so that a file name can be
        // appended directly.
        String directoryPath = String.format("/data/data/%s/blobs/", packageName);

        BinaryLogger.logDebug("[BinaryDataManager] Directory path for storing binaries " + directoryPath);

        File f = new File(directoryPath);
        // mkdirs also creates any missing parent directories, and its result is not checked; the
        // path is returned either way.
        if (!f.exists()) {
            BinaryLogger.logInfo("[BinaryDataManager - getDirectoryPath] Directory doesn't exist..creating..");
            f.mkdirs();
        }
        return directoryPath;
    }

    /*
     * Retrieves the file path for storing binaries
     * Eventually the file name is the blob id of the binary data.
     */
    private String getFilePath(String blobId) throws BinaryDataException {
        // This method is called from setDownloadConfig, but the error message names startDownload.
        if (blobId == null) {
            throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                    String.format("%s for startDownload",
                            BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
        }
        // The file name is the blob id itself. Example: blob id "42" with the directory above
        // gives "/data/data/com.example.app/blobs/42".
        String filePath = String.format("%s%s", getDirectoryPath(), blobId);
        BinaryLogger.logDebug("[BinaryDataManager - getFilePath] File Path for the data persistent task " + filePath);
        return filePath;
    }

    // Set metadata information totalbytesdownloaded fileSize
    private void setMetadataForDownload(String dbname, String blobId, Map<String, Object> inputContext) throws BinaryDataException {
        // The stored metadata holds numeric strings. Each value is parsed with Integer.parseInt,
        // so values must fit in an int.
        HashMap<String, String> metadataForDownload = DownloadTaskUtil.getMetadataForBinaryDownload(context, dbname, blobId);

        if (metadataForDownload.containsKey("TotalBytesDownloaded")) {
            // The stored count is copied into the input context as an Integer under the same key.
            int totalBytesDownloaded = Integer.parseInt(metadataForDownload.get("TotalBytesDownloaded"));
            inputContext.put("TotalBytesDownloaded", totalBytesDownloaded);
            BinaryLogger.logDebug("[BinaryDataManager setMetadataForDownload] totalBytesDownloaded so far " + totalBytesDownloaded);
        }

        if (metadataForDownload.containsKey("FileSize")) {
            // A stored FileSize of 0 or below is treated as unknown and left out of the input
            // context. Example: "0" adds nothing, while "2048" adds TotalFileSize 2048.
            int totalFileSize = Integer.parseInt(metadataForDownload.get("FileSize"));
            //only a known (positive) file size is passed on to the task
            if (totalFileSize > 0) {
                inputContext.put("TotalFileSize", totalFileSize);
                BinaryLogger.logDebug("[BinaryDataManager setMetadataForDownload] totalFileSize is " + totalFileSize);
            }
        }
    }

    /*
     * invokes and notifies create task handlers
     */
    private void invokeCreateTaskHandler(BinaryDataHandler handler, String blobId, boolean isSuccess, HashMap<String, Object> errorContext) {
        // A null handler is allowed; the create result is then simply dropped.
        if (handler != null) {
            handler.onCreateTask(blobId, isSuccess, errorContext);
        }
    }

    /**
     * startDownload: Starts the downloading of a binary object if task is created successfully.
     * @param blobId blob Id for the task.
     * @param handler {@link BinaryDataHandler}
     */
    public void startDownload(String blobId, BinaryDataHandler handler) {
        // Runs synchronously on the caller's thread. Every BinaryDataException, whether from a
        // null id, a missing task, a metadata lookup or a refused start, is reported through
        // onDownloadComplete with false and an empty path.
        try {
            BinaryLogger.logDebug("[BinaryDataManager startDownload] starting download for blobId " + blobId);
            if (blobId == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                        String.format("%s for startDownload",
                                BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
            }
            // Only tasks added by createTask or getBinary and not yet removed by completion or
            // stop are found here.
            DownloadTask task = tasks.get(blobId);
            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s",
                                BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
            }

            Map<String, Object> inputContext = task.getInputContext();
            String dbname = (String) inputContext.get("SourceDB");
            // Metadata is re-read before each start, so a task that was paused earlier restarts
            // with the latest stored byte count and file size.
            setMetadataForDownload(dbname, blobId, inputContext);
            // The handler is registered before execution, so postProcess can find it when the task
            // ends. A call that executeDownloadTask refuses leaves the running download's handler.
            if (canTaskBeStarted(task)) {
                downloadCompleteHandlers.put(blobId, handler);
            }
            // executeDownloadTask repeats the state check under the manager's lock and throws
            // TASK_ALREADY_STARTED when the state no longer allows a start.
            executeDownloadTask(blobId, task);
        } catch (BinaryDataException bde) {
            BinaryLogger.logError("[BinaryDataManager startDownload] Caught BinaryDataException " + bde);
            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                // The error is delivered straight to the handler passed in, not to the one stored
                // in downloadCompleteHandlers.
                handler.onDownloadComplete(blobId, false, "", error);
            }
        }
    }

    /**
     * resumeDownload: Resume downloading a paused binary task.
     * @param blobId blob Id for the task
     * @param handler {@link BinaryDataHandler}
     */
    public void resumeDownload(String blobId, BinaryDataHandler handler) {
        // Follows the same steps as startDownload. canTaskBeStarted accepts Paused, and also
        // NotStarted and Errored, so this can start a task that was never paused.
        try {
            if (blobId == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                        String.format("%s for resumeDownload",
                                BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
            }
            DownloadTask task = tasks.get(blobId);
            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s",
                                BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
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
     * Synchronized on the manager, the same lock as taskEventReceived, so starting a task cannot
     * interleave with handling another task's event. scheduleTaskToStart runs before the
     * subscription and start; its effect lives in the task framework.
     */
    private synchronized void executeDownloadTask(String blobId, DownloadTask task) throws BinaryDataException {
        if (canTaskBeStarted(task)) {
            task.scheduleTaskToStart();
            BinaryLogger.logDebug("[BinaryDataManager executeDownloadTask] good state to start task " + task.getState()
                    + " for blobId " + blobId);
            // The subscription comes before start, so events raised once the task runs reach
            // taskEventReceived. A task reused after a pause is subscribed again here.
            task.subscribeForTaskUpdates(this);
            task.start();
        } else {
            BinaryLogger.logDebug("[BinaryDataManager executeDownloadTask]Task State is " + task.getState()
                    + " Returning!! for blobId " + blobId);
            // Any state other than NotStarted, Paused or Errored lands here and is reported as
            // TASK_ALREADY_STARTED, including Ended and Cancelled.
            throw new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, blobId);
        }
    }

    /**
     * States from which a task may be started or restarted: never run, paused, or failed. An
     * Errored task can thus be retried with the same task object.
     */
    private boolean canTaskBeStarted(DownloadTask task) {
        return task.getState() == TaskState.NotStarted || task.getState() == TaskState.Paused || task.getState() == TaskState.Errored;
    }

    /**
     * pauseDownload: Pauses downloading the binary.
     * @param blobId blob Id for the task
     * @param handler {@link BinaryDataHandler}
     */
    public void pauseDownload(String blobId, BinaryDataHandler handler) {

        // Pausing is only asked of the task. Its Paused event later reaches handlePauseEvent,
        // which updates metadata and calls the handler registered here.
        try {
            if (blobId == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
                        String.format("%s for pauseDownload",
                                BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED), null);
            }
            DownloadTask task = tasks.get(blobId);
            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s",
                                BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
            }
            BinaryLogger.logDebug("[BinaryDataManager pauseDownload] taskState is " + task.getState() + " blobId " + blobId);

            // Only a running task can be paused. Any other state is refused with INVALID_STATE,
            // and the message includes the current state.
            if (task.getState() != TaskState.Started) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_INVALID_STATE_FOR_BINARY_OPERATION,
                        String.format("%s for pauseDownload %s ",
                                BinaryErrorConstants.MSG_INVALID_STATE_FOR_BINARY_OPERATION, task.getState())
                        , blobId);
            }
            // The handler must be stored before pause so that handlePauseEvent can find it, even
            // if the Paused event arrives while pause is still running.
            downloadPauseHandlers.put(blobId, handler);
            task.pause();

        } catch (BaseException exp) {
            // The catch takes any BaseException, not only BinaryDataException, so a failure thrown
            // by task.pause is also reported to the handler.
            BinaryLogger.logError("[BinaryDataManager pauseDownload] - caught exception " + exp);
            HashMap<String, Object> error = getErrorContextFromException(exp);
            if (handler != null) {
                handler.onDownloadPaused(blobId, false, null, error);
            }
        }

    }

    /**
     * stopDownload: Stops downloading and cancels the task.
     * @param blobId blob Id for the task
     * @param handler {@link BinaryDataHandler}
     */
    public void stopDownload(String blobId, BinaryDataHandler handler) {
        // A null blob id simply finds no task and is reported as DOWNLOAD_TASK_NOT_CREATED.
        DownloadTask task = tasks.get(blobId);
        try {
            if (task == null) {
                throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_TASK_NOT_CREATED,
                        String.format("%s for id %s",
                                BinaryErrorConstants.MSG_DOWNLOAD_TASK_NOT_CREATED, blobId), blobId);
            }
            // The handler is stored before any branch runs, so handleStopEvent, whether called
            // directly below or later from the Cancelled event, can find it. For states other than
            // the three handled below, nothing runs and the entry stays.
            downloadCancelHandlers.put(blobId, handler);
            // Only a Started task is stopped, and its Cancelled event reaches handleStopEvent. A
            // NotStarted task stops notifying this manager; it and a Paused task send no Cancelled
            // event, so handleStopEvent is called here.
            if (task.getState() == TaskState.NotStarted) {
                task.unsubscribeForTaskUpdates(this);
                handleStopEvent(task);
            } else if (task.getState() == TaskState.Started) {
                task.stop();
            } else if (task.getState() == TaskState.Paused) {
                handleStopEvent(task);
            }
        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadCancelled(blobId, false, error);
            }
            // On error the blob's stop handler and task are both dropped, so a later call for this
            // blob id finds no task.
            downloadCancelHandlers.remove(blobId);
            tasks.remove(blobId);
        }
    }

    /*
     * Retrieve the error data from Exception
     */
    private HashMap<String, Object> getErrorContextFromException(BaseException bde) {
        // errorCode holds the exception's code and errorMessage holds getDomain(), not
        // getMessage().
        HashMap<String, Object> error = new HashMap<String, Object>();
        error.put("errorCode", bde.getErrorCode());
        error.put("errorMessage", bde.getDomain());
        return error;
    }

    /**
     * Called by the task framework for every task this manager subscribed to. Ended and Errored
     * finish the task; Paused and Cancelled go to their handlers; any other state is ignored.
     */
    public synchronized void taskEventReceived(TaskEvent event) {
        DownloadTask task = (DownloadTask) event.getEventSourceTask();
        // If task has completed remove it from map and postprocess
        if (isTaskCompleted(event)) {
            BinaryLogger.logDebug("[BinaryDataManager taskEventReceived] End state received from task.."
                    + task + " state " + event.getCurrentTaskState());
            // Only Ended counts as success; an Errored task goes through postProcess as a failure.
            boolean isTaskSuccessful = event.getCurrentTaskState() == TaskState.Ended ? true : false;
            // The task is removed here by its name and again in postProcess by the BlobID from its
            // input context; DownloadTask is built from the blob id.
            tasks.remove(task.getName());
            postProcess(task, isTaskSuccessful);
        } else if (event.getCurrentTaskState() == TaskState.Paused) {
            // Metadata is written with DOWNLOAD_PAUSED and the handler stored by pauseDownload is
            // called.
            handlePauseEvent(task);
        } else if (event.getCurrentTaskState() == TaskState.Cancelled) {
            handleStopEvent(task);
        }
    }

    /*
     * Method to check if task has finished (ended or errored)
     */
    private boolean isTaskCompleted(TaskEvent event) {
        // Ended and Errored are both terminal for this manager, while Paused and Cancelled are
        // handled apart.
        return event.getCurrentTaskState() == TaskState.Ended || event.getCurrentTaskState() == TaskState.Errored;
    }

    /*
     * Handles stop event received for the task (User has triggered a stopDownload)
     * Notifies to the observers
     */
    private void handleStopEvent(DownloadTask task) {
        // All identifiers come from the input context that setDownloadConfig filled, so this works
        // only for tasks built by getBinary or createTask.
        String dbname = (String) task.getInputContext().get("SourceDB");
        String tablename = (String) task.getInputContext().get("TableName");
        String binaryColumnName = (String) task.getInputContext().get("BinaryColumn");
        String blobId = (String) task.getInputContext().get("BlobID");
        // The handler, its map entry and the task are removed before the metadata is cleared, so
        // they are gone even when clearing fails.
        BinaryDataHandler handler = downloadCancelHandlers.get(blobId);
        downloadCancelHandlers.remove(blobId);
        tasks.remove(blobId);
        try {
            // Clears the stored metadata for the blob. The handler reports success only after this
            // returns without an exception.
            DownloadTaskUtil.clearBinaryMetadata(context, dbname, tablename, binaryColumnName, blobId);
        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadCancelled(blobId, false, error);
            }
            // On failure the handler gets false and an error map, and success is not reported.
            return;
        }
        if (handler != null) {
            handler.onDownloadCancelled(blobId, true, null);
        }
    }

    /*
     * Handles pause event for the task (user has triggered a pauseDownload)
     * Notifies registered observers
     */
    private void handlePauseEvent(DownloadTask task) {

        // The blob id is read from the input context, as in the other event handlers, not from the
        // task name.
        String blobId = (String) task.getInputContext().get("BlobID");
        BinaryLogger.logDebug("[BinaryDataManager handlePauseEvent] received pause event from task " + task + " for blobId " + blobId);

        // The handler is taken out of the map even if no handler was stored, so each pause request
        // yields at most one callback.
        BinaryDataHandler handler = downloadPauseHandlers.get(blobId);
        downloadPauseHandlers.remove(blobId);
        try {
            // If the output FilePath names a missing file, updateBinaryMetadata records
            // DOWNLOAD_NOT_STARTED instead of DOWNLOAD_PAUSED.
            updateBinaryMetadata(task, BinaryDataManagerConstants.DOWNLOAD_PAUSED);
        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);
            if (handler != null) {
                handler.onDownloadPaused(blobId, false, null, error);
            }
            return;
        }
        if (handler != null) {
            // The task's error context must hold an ArrayList under "ErrorContext". An empty list
            // means the pause happened without errors.
            if (((ArrayList<Throwable>) task.getErrorContext().get("ErrorContext")).size() == 0) {
                //No error present
                HashMap<String, Object> output = new HashMap<String, Object>(task.getOutputContext());
                // The handler receives a copy of the output context, so changes it makes do not
                // reach the task's own map.
                BinaryLogger.logDebug("[BinaryDataManager handlePauseEvent] Output Context for blobId " + blobId + " is " + output);
                handler.onDownloadPaused(blobId, true, output, null);

            } else {
                //Error present..triggering failure callback here
                HashMap<String, Object> errorContext = new HashMap<String, Object>(task.getErrorContext());
                // processErrorInformation removes entries from the map it is given; passing the
                // copy built above leaves the task's error context untouched.
                BinaryLogger.logError("[BinaryDataManager handlePauseEvent] Error Context for blobId " + blobId + " is " + errorContext);
                handler.onDownloadPaused(blobId, false, null, processErrorInformation(errorContext));
            }
        }
    }

    /*
     * Updates the state and local path in the binary metadata of the task
     */
    private boolean updateBinaryMetadata(DownloadTask task, int state) throws BinaryDataException {
        // Writes the given state and the file path to the stored metadata for the blob,
        // downgrading the state when the file is missing. It returns whether DownloadTaskUtil
        // reported any updated records.
        String blobId = (String) task.getInputContext().get("BlobID");
        BinaryLogger.logDebug("[BinaryDataManager updateBinaryMetadata] update for task "
                + task + " with state " + state);
        String filePath = "";
        // Without a FilePath output entry, localPath is written as an empty string and the state
        // is kept. A FilePath entry whose value is null is written as a null localPath.
        if (task.getOutputContext().containsKey("FilePath")) {
            filePath = (String) task.getOutputContext().get("FilePath");
            if (filePath != null) {
                File downloadedFile = new File(filePath);

                // A path that names no file on disk is stored as empty, and the state drops to
                // DOWNLOAD_NOT_STARTED. Example: postProcess passes FILE_AVAILABLE for a missing
                // file, and DOWNLOAD_NOT_STARTED is recorded.
                if (!downloadedFile.exists()) {
                    filePath = "";
                    state = BinaryDataManagerConstants.DOWNLOAD_NOT_STARTED;
                }
            }
        }
        String dbname = (String) task.getInputContext().get("SourceDB");
        HashMap<String, String> valuesToBeUpdated = new HashMap<String, String>();
        // The state is stored as its decimal string. Example: a state value of 3 becomes "3".
        valuesToBeUpdated.put("state", String.valueOf(state));
        valuesToBeUpdated.put("localPath", filePath);

        // The return value is only logged here; callers ignore it, and only an exception counts as
        // failure.
        boolean recordsUpdated = DownloadTaskUtil.updateBinaryMetadata(context, dbname, blobId, valuesToBeUpdated);
        if (recordsUpdated) {
            BinaryLogger.logDebug("State of the task with blob id "
                    + blobId + "updated to state " + BinaryDataManagerConstants.states.get(state));
        }
        return recordsUpdated;
    }

    /*
     * Converts the task error context into a map of error code, domain and message.
     * Entries are removed from the given map while processing.
     */
    HashMap<String, Object> processErrorInformation(HashMap<String, Object> data) {
        // Reduces a task error context to flat strings. Exception values, direct or first in an
        // ArrayList, give errorCode, errorDomain and errorMessage; any other value is copied under
        // its own key as a string.
        HashMap<String, Object> processedErrorInformation = new HashMap<String, Object>(8);
        Iterator iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry) iterator.next();

            // A BaseException value is cast to BinaryDataException, and its code, domain and
            // message are stored as strings.
            if (pair.getValue() instanceof BaseException) {
                BinaryDataException bde = (BinaryDataException) pair.getValue();
                processedErrorInformation.put("errorCode", String.valueOf(bde.getErrorCode()));
                processedErrorInformation.put("errorDomain", String.valueOf(bde.getDomain()));
                processedErrorInformation.put("errorMessage", String.valueOf(bde.getMessage()));

            } else if (pair.getValue() instanceof ArrayList) {
                // Only the first element of a list is checked, and only if it is a BaseException.
                // An empty list, or a list starting with some other object, adds nothing.
                ArrayList<Object> arrayList = (ArrayList<Object>) pair.getValue();
                //The array can contain more than one exception, only the first object is checked for error details
                Iterator arrayListIterator = arrayList.iterator();
                if (arrayListIterator.hasNext()) {
                    Object object = arrayListIterator.next();
                    if (object instanceof BaseException) {
                        processedErrorInformation.put("errorCode", String.valueOf(((BaseException) object).getErrorCode()));
                        processedErrorInformation.put("errorDomain", String.valueOf(((BaseException) object).getDomain()));
                        processedErrorInformation.put("errorMessage", String.valueOf(((BaseException) object).getMessage()));
                    }
                }

            } else {
                // If several entries carry exceptions, the one iterated last sets errorCode,
                // errorDomain and errorMessage; HashMap iteration order is unspecified.
                processedErrorInformation.put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
            }
            // Each processed entry is removed from the input map, so it ends up empty; both
            // callers pass a fresh copy for that reason.
            iterator.remove();
        }

        return processedErrorInformation;
    }

    /*
     * Post processing to be done on task completion.
     * Removes the task from map, updates the binary metadata
     * and notifies the download complete handler
     */
    private void postProcess(DownloadTask task, boolean isTaskSuccessful) {
        // Called only from taskEventReceived after an Ended or Errored event. It writes final
        // metadata and reports to the handler that startDownload or resumeDownload registered.
        String blobId = (String) task.getInputContext().get("BlobID");
        BinaryLogger.logDebug("[BinaryDataManager postProcess] task.. " + task + " with blobId " + blobId);

        // Ended maps to FILE_AVAILABLE and Errored to DOWNLOAD_ERRORED. updateBinaryMetadata may
        // still replace this with DOWNLOAD_NOT_STARTED.
        int state = isTaskSuccessful ? BinaryDataManagerConstants.FILE_AVAILABLE : BinaryDataManagerConstants.DOWNLOAD_ERRORED;

        String filePath = null;
        if (task.getOutputContext().containsKey("FilePath")) {
            filePath = (String) task.getOutputContext().get("FilePath");
        }
        //In case if task is successful but the file is not downloaded
        //trigger failure callback
        Boolean fileEmpty = false;
        // fileEmpty is set only for a successful task whose output FilePath names no file on disk.
        // A null or absent path leaves it false.
        if (state == BinaryDataManagerConstants.FILE_AVAILABLE && filePath != null) {
            File downloadedFile = new File(filePath);

            if (!downloadedFile.exists()) {
                fileEmpty = true;
            }
        }

        // The handler and the task are removed before the metadata is written, so a metadata
        // failure still leaves neither behind.
        BinaryDataHandler handler = downloadCompleteHandlers.get(blobId);
        downloadCompleteHandlers.remove(blobId);
        tasks.remove(blobId);
        try {
            // For a successful task whose file is missing, this records DOWNLOAD_NOT_STARTED with
            // an empty localPath, matching the failure the handler receives below.
            updateBinaryMetadata(task, state);

        } catch (BinaryDataException bde) {
            HashMap<String, Object> error = getErrorContextFromException(bde);
            // invoke transfer failure callbacks failed.
            if (handler != null) {
                // The handler gets an empty path here, while the other failure callbacks below
                // pass null.
                handler.onDownloadComplete(blobId, false, "", error);
            }

            return;
        }
        if (handler != null) {
            // An empty "ErrorContext" list means the task reported no errors. The list must be
            // present and be an ArrayList.
            if (((ArrayList<Throwable>) task.getErrorContext().get("ErrorContext")).size() == 0) {
                if (task.getOutputContext() != null) {
                    BinaryLogger.logDebug("[BinaryDataManager postProcess] outputContext for download " + task.getOutputContext());
                    // Success of the task alone is not enough; a missing file turns the result
                    // into CODE_BINARY_DOWNLOAD_FAILED.
                    if (fileEmpty) {
                        // invoke transfer failure callbacks failed.
                        BinaryLogger.logDebug("[BinaryDataManager postProcess] fileDownloaded is empty triggering failureCallback");
                        HashMap<String, Object> tempErrorContext = new HashMap<String, Object>();
                        List<Throwable> errors = new ArrayList<Throwable>();
                        errors.add(new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
                                String.format("%s - %s", BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, "Failed to download binary file, either the file does not exist or invalid"), null));
                        tempErrorContext.put("ErrorContext", errors);
                        // This error map holds the raw exception list under "ErrorContext", not
                        // the flat errorCode map that processErrorInformation builds.
                        handler.onDownloadComplete(blobId, false, null, tempErrorContext);
                    } else {
                        handler.onDownloadComplete(blobId, true, filePath, null);
                    }

                } else {
                    // With a null output context the handler is not called; only a warning is
                    // logged.
                    BinaryLogger.logWarning("[BinaryDataManager postProcess] outputContext for download " + task.getName() + " is null");
                }
            } else {
                // The copy keeps the task's error context intact while processErrorInformation
                // empties the map it is given.
                HashMap<String, Object> errorContext = new HashMap<String, Object>(task.getErrorContext());
                handler.onDownloadComplete(blobId, false, null, processErrorInformation(errorContext));
            }
        }
    }
}
