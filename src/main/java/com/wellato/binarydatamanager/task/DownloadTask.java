/*
 * Downloads one blob through two subtasks: a network task that produces chunks and a persister
 * task, subscribed to it, that writes them to a file. Pause and stop go only to the network task.
 * The persister follows that task's state through its events and then ends. When the persister
 * ends, this task reads the network task's state to choose its own final state. The subscription
 * is made in execute, so it exists only once this task runs.
 */
package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.TaskFramework.Exceptions.CyclicParentChildHierarchyException;
import com.wellato.TaskFramework.Exceptions.InvalidSubtaskException;
import com.wellato.TaskFramework.Exceptions.TaskAlreadyStartedException;
import com.wellato.TaskFramework.Exceptions.TooManySubTasksException;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;

public class DownloadTask extends Task {

    /*
     * Download task would have 2 child tasks:
     * 
     * 1. NetworkTask: Task which fetches the binary data in chunks
     * 2. DataPersistentTask: Task which receives the fetched chunks and
     * saves them
     */
    private NetworkTask networkTask;
    private DataPersistentTask dpTask;

    private String blobId = null;
    String networkTaskName;
    String dpTaskName;

    public DownloadTask(String name) {
        super(name);

        // Subtask names are derived from this task's name; for "abc" they are "abc_networkTask"
        // and "abc_dataPersistentTask".
        networkTaskName = String.format("%s_%s", name, "networkTask");
        dpTaskName = String.format("%s_%s", name, "dataPersistentTask");
        networkTask = new NetworkTask(networkTaskName);
        dpTask = new DataPersistentTask(dpTaskName);

        try {
            this.addSubTask(dpTask);
            this.addSubTask(networkTask);
            BinaryLogger.logInfo("[DownloadTask] -> Added networkTask and dataPersistentTasks to the DownloadTask");
        } catch (TaskAlreadyStartedException | TooManySubTasksException | CyclicParentChildHierarchyException
                | InvalidSubtaskException e) {
            e.printStackTrace();

            // A failure here is reported through raiseError rather than thrown, so the constructor
            // still returns. All four exception types map to the same error code.
            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_TASK_ALREADY_STARTED_EXCEPTION,
                    BinaryErrorConstants.MSG_TASK_ALREADY_STARTED_EXCEPTION, e, null);
            this.raiseError(bde);
        }
    }

    @Override
    public void execute() {
        unpackInputContext();
        // Without this subscription the persister never receives chunks or state changes, so it
        // never ends, and this task never leaves its running state.
        setUpListeners();
        BinaryLogger.logInfo("[DownloadTask execute] - Firing off the Download task.. ");
        super.execute();
    }

    private void unpackInputContext() {
        // Fetch the required keys from inputContext
        blobId = (String) inputContext.get("BlobID");
    }

    @Override
    public void pause() {
        BinaryLogger.logInfo("[DownloadTask pause] - Pausing the Download task.. ");
        // Only the network task is paused. The persister sees Paused, writes the chunks already
        // queued and ends, after which this task moves to Paused.
        networkTask.pause();
    }

    @Override
    public void stop() {
        BinaryLogger.logInfo("[DownloadTask stop] - Stopping the Download task.. ");
        // Only the network task is stopped. If it reports Cancelled, the persister drops pending
        // chunks, deletes the file and ends, and this task becomes Cancelled.
        networkTask.stop();
    }

    private void setUpListeners() {
        BinaryLogger.logInfo("[DownloadTask setUpListeners] -> Registering DataPersistentTask as listener to NetworkTask..");
        networkTask.subscribeForTaskUpdates(dpTask);
    }

    public synchronized void taskEventReceived(TaskEvent event) {
        if (event == null)
            return;

        Task sourceTask = event.getEventSourceTask();
        // Network task events are not handled here. Their effect arrives only through the
        // persister's own Errored or Ended event.
        if (sourceTask instanceof DataPersistentTask) {
            if (event.getCurrentTaskState() == TaskState.Errored) {
                BinaryLogger.logDebug("[DownloadTask taskEventReceived] DataPersistentTask got errored " + sourceTask);
                BinaryLogger.logDebug("[DownloadTask taskEventReceived] Error context is " + event.getErrorContext());
                handleTaskError(sourceTask);
            } else if (event.getCurrentTaskState() == TaskState.Ended) {
                // The persister's output (FilePath, BlobID, TotalBytesDownloaded) is copied before
                // the state change, so it is in place when this task ends.
                this.outputContext.putAll(event.getOutputContext());
                BinaryLogger.logDebug("[DownloadTask taskEventReceived] DataPersistentTask got ended " + sourceTask);
                BinaryLogger.logDebug("[DownloadTask taskEventReceived] Received " + networkTask.getState()
                        + " state for networktask !!");
                handleDownloadTaskEndedEvent(event);
            }
        }
    }

    private void handleDownloadTaskEndedEvent(TaskEvent event) {
        Task sourceTask = event.getEventSourceTask();
        /*
         * DataPersistentTask Ends when the entire file is saved and it passes
         * through the blobId and filePath to the outputContext.
         */
        // Depending on the current state of the network task, figure out the next step
        switch (networkTask.getState()) {
            case Paused:
                setState(TaskState.Paused);
                break;
            case Cancelled:
                setState(TaskState.Cancelled);
                break;
            // The persister copied the network task's error context into its own before ending, so
            // this event carries the network failure.
            case Errored:
                BinaryLogger.logDebug("[DownloadTask taskEventReceived] Error context is " + event.getErrorContext());
                handleTaskError(sourceTask);
                break;
            // The persister ends on the last chunk while the network task, which queued that
            // chunk, may not have set Ended yet.
            case Started:
            case Ended:
                BinaryLogger.logDebug("[DownloadTask taskEventRecevied] Download Task completed.." + event.getOutputContext());
                setState(TaskState.Ended);
                break;
            default:
                break;
        }
    }

    /**
     * Only resets the state to NotStarted; it neither starts the task nor touches the subtasks.
     */
    public void scheduleTaskToStart() {
        setState(TaskState.NotStarted);
    }

}
