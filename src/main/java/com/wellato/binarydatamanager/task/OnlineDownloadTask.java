/*
 * Runs the download of one blob as a parent task with two sub tasks: a network task that fetches
 * the bytes and a data persister task that is subscribed to the network task's updates. execute
 * reads the input context first, so blobId and the optional callbacks are set. It then wires the
 * subscription before the base execute runs. The parent finishes only on the persister's Ended
 * event, whose output context is copied up, and an Errored event from any source task is passed to
 * handleTaskError.
 */
package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.TaskFramework.Exceptions.BaseException;
import com.wellato.binarydatamanager.BinaryDownloadCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;

import java.util.List;
import java.util.Map;

public class OnlineDownloadTask extends Task {

    private String blobId;

    //Sub tasks
    private OnlineNetworkTask networkTask;
    private OnlineDataPersisterTask dataPersisterTask;

    //Binary callbacks
    private IBinaryDownloadCallbacks binaryDownloadCallbacks = null;

    /**
     * create an instance of DownloadTask and add the sub tasks
     **/
    public OnlineDownloadTask(String taskname) {
        super(taskname);
        blobId = null;
        // Sub task names are derived from the parent name, so a task named "dl1" gets
        // "dl1_networkTask" and "dl1_dataPersisterTask".
        String networkTaskName = String.format("%s_%s", taskname, "networkTask");
        String dpTaskName = String.format("%s_%s", taskname, "dataPersisterTask");
        networkTask = new OnlineNetworkTask(networkTaskName);
        dataPersisterTask = new OnlineDataPersisterTask(dpTaskName);
        try {
            addSubTask(dataPersisterTask);
            addSubTask(networkTask);
            BinaryLogger.logDebug("[DownloadTask] -> Added networkTask and dataPersistentTasks to the DownloadTask");
        } catch (BaseException e) {
            e.printStackTrace();
            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, e, null);
            raiseError(bde);
        }

    }

    /***
     * unpack input context and populate the fields
     */
    private void unpackInputContext() {
        // blobId is kept so that createException can tag the download failure with it.
        blobId = (String) inputContext.get("BlobID");
        // The callbacks are optional; without the key the field stays null.
        if (inputContext.containsKey("BinaryDownloadCallbacks")) {
            binaryDownloadCallbacks = (IBinaryDownloadCallbacks)
                    inputContext.get("BinaryDownloadCallbacks");
        }

    }

    @Override
    public void execute() {
        unpackInputContext();

        // The subscription is made before super.execute so that the persister is already listening
        // when the network task produces its first chunk.
        networkTask.subscribeForTaskUpdates(dataPersisterTask);

        super.execute();
    }

    @Override
    public void pause() {
        throw new UnsupportedOperationException();
    }

    public void resume() {
        throw new UnsupportedOperationException();
    }

    /**
     * The method is synchronized, so events from the sub tasks are handled one at a time and do
     * not interleave their updates to outputContext and state.
     */
    public synchronized void taskEventReceived(TaskEvent taskEvent) {
        switch (taskEvent.getCurrentTaskState()) {

            case Errored:
                handleTaskError(taskEvent.getEventSourceTask());
                break;
            // An Ended event from the network task is ignored here; the parent ends only after the
            // persister has finished with the data.
            case Ended:
                //just assign all outputcontext from subTask
                if (taskEvent.getEventSourceTask() instanceof OnlineDataPersisterTask) {
                    outputContext.putAll(taskEvent.getOutputContext());
                    // The persister also ends once it has deleted the file of a cancelled download.
                    setState(networkTask.getState() == TaskState.Cancelled ? TaskState.Cancelled : TaskState.Ended);
                }
                break;
        }
    }

    /**
     * create a the binary exception
     */
    private BinaryDataException createException(Map<String, Object> errorContext) {
        // Each Throwable in the "ErrorContext" list becomes an inner exception of a single
        // download-failed exception carrying blobId.
        List<Throwable> errors =
                (List<Throwable>) errorContext.get("ErrorContext");
        BinaryDataException exception =
                new BinaryDataException(BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
                        BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, blobId);
        for (Throwable error : errors) {
            exception.addInnerException(error);
        }
        return exception;
    }

}
