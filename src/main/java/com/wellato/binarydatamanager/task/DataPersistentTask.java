package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.util.FileHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Producer/consumer pair: taskEventReceived queues chunks from the network task, and
 * DataPersisterThread writes them in arrival order. A zero-length chunk tells the thread to stop.
 */
public class DataPersistentTask extends Task {

    /**
     * This task is responsible for dealing with the downloaded data
     * chunks received from network task. Based on the context received,
     * the downloaded data is persisted on a file
     */

    BlockingQueue<Chunk> queue = new LinkedBlockingQueue<Chunk>();
    /**
     * Refreshed from each chunk event's "TotalFileSize" entry, which must be present. It is copied
     * only into end-marker chunks.
     */
    int totalFileSize = 0;
    String filePath;
    String blobId;
    FileHandler fileHandler;
    private int totalBytesDownloaded;

    /**
     * Thread that writes the queued chunks to the file.
     */

    DataPersisterThread dataPersisterThread;

    public DataPersistentTask(String name) {
        super(name);
    }

    @Override
    public void execute() {
        // The writer thread starts inside unpackInputContext and blocks on queue.take() until the
        // first chunk arrives.
        unpackInputContext();
        fileHandler = new FileHandler(filePath);

    }

    private void unpackInputContext() {
        BinaryLogger.logTrace("[DataPersistentTask - unpackInputContext] Unpacking the input context..");
        Map<String, Object> config = new HashMap<String, Object>(inputContext);
        blobId = (String) config.get("BlobID");
        filePath = (String) config.get("FilePath");
        dataPersisterThread = new DataPersisterThread();
        dataPersisterThread.start();
    }

    private Chunk getEmptyChunk() {
        return new Chunk(BinaryConstants.EMPTY_BUFFER, 0, 0, totalFileSize);
    }

    public synchronized void taskEventReceived(TaskEvent event) {
        if (event == null)
            return;

        Task sourceTask = event.getEventSourceTask();
        if (sourceTask instanceof NetworkTask) {
            // A Started→Started event means the network task published a new chunk without
            // changing state.
            if (isContextChangedEvent(event)) {
                // Add to the queue
                Chunk chunkData = (Chunk) sourceTask.getOutputContext().get("DataChunk");
                queue.offer(chunkData);
                totalBytesDownloaded += chunkData.getChunkBuffer().length;
                BinaryLogger.logDebug("[DataPersistentTask - taskEventReceived] Added chunk with offset " + chunkData.getOffset()
                        + " to the queue..");
                totalFileSize = (Integer) sourceTask.getOutputContext().get("TotalFileSize");
                boolean isDownloadComplete = false;
                if (sourceTask.getOutputContext().containsKey("IsDownloadComplete")) {
                    isDownloadComplete = (Boolean) sourceTask.getOutputContext().get("IsDownloadComplete");
                }

                // Check if all the data is downloaded
                if (totalFileSize == chunkData.getEndByte() || isDownloadComplete) {
                    /*
                     * No more binary content to be downloaded, add an empty
                     * buffer to the persistent queue for conditional check
                     */
                    BinaryLogger
                            .logDebug("[DataPersistentTask - taskEventReceived] Total file size is downloaded or recevied downloadComplete flag.");
                    queue.offer(getEmptyChunk());
                }
            } else {

                BinaryLogger.logDebug("[DataPersistentTask - taskEventReceived] state received from network task "
                        + event.getCurrentTaskState());
                switch (sourceTask.getState()) {
                    // Ended, Paused and Errored all queue an end marker, so already-queued chunks
                    // are written before the thread stops. DownloadTask decides the outcome from
                    // the network task's state.
                    case Ended:
                        queue.offer(getEmptyChunk());
                        break;
                    case Paused:
                        queue.offer(getEmptyChunk());
                        break;
                    case Cancelled:
                        // Pending chunks are discarded so nothing more is written. The Cancelled
                        // state, set before the end marker wakes the writer, makes endTask skip
                        // Ended and makes the writer delete the file.
                        queue.clear();
                        setState(TaskState.Cancelled);
                        queue.offer(getEmptyChunk());
                        break;
                    case Errored:
                        // Only the error context is copied, before the end marker wakes the
                        // writer. This task itself still ends, and DownloadTask then finds the
                        // network task Errored and takes this error context.
                        errorContext.putAll(event.getErrorContext());
                        queue.offer(getEmptyChunk());
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private boolean isContextChangedEvent(TaskEvent event) {
        return event.getPreviousTaskState() == TaskState.Started && event.getCurrentTaskState() == TaskState.Started;
    }

    private TaskState getTaskState() {
        return getState();
    }

    private boolean isInputAvailable(Chunk dataChunk) {
        // In the context of binary download, empty buffer signifies that no
        // more data is available on the network. Finish up processing and
        // complete the task.
        if (dataChunk.getChunkBuffer().length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Errored or Cancelled tasks keep their state. Otherwise FilePath, BlobID and
     * TotalBytesDownloaded are published before Ended, so the parent reads them from the Ended
     * event.
     */
    private void endTask() {
        BinaryLogger.logDebug("[DataPersistentTask - endTask] Input is no longer available.. Ending dataPersistentTask for blobId "
                + blobId);
        // Need not move the state of this task to ENDED again.
        if (this.getTaskState() == TaskState.Errored || this.getTaskState() == TaskState.Cancelled) {
            BinaryLogger
                    .logDebug("[DataPersistentTask - endTask] received Errored task state. Need not End it again! " + blobId);
        } else {
            // Pass the file path and Binary ID to the parent task
            if (filePath != null) {
                this.outputContext.put("FilePath", filePath);
            }

            this.outputContext.put("BlobID", blobId);
            this.outputContext.put("TotalBytesDownloaded", totalBytesDownloaded);
            this.setState(TaskState.Ended);
        }
    }

    /**
     * Used after a cancel: deletes the file and moves the task from Cancelled to Ended, with only
     * BlobID in the output. A delete failure raises 8001 instead.
     */
    private void clearFileContents() {
        try {
            fileHandler.deleteFile();

            // Pass the Binary ID to download task
            this.outputContext.put("BlobID", blobId);

            /*
             * Task done, move the task to ENDED state.
             */
            this.setState(TaskState.Ended);
        } catch (IOException e) {
            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
                    String.format("%s due to %s",
                    BinaryErrorConstants.MSG_FILE_OPERATION_FAILED, e.getMessage()), e, blobId);
            handleError(bde);

        }
    }

    private void handleError(Exception exp) {
        raiseError(exp);
    }

    private class DataPersisterThread extends Thread {
        @Override
        public void run() {
            while (true) {
                try {
                    Chunk dataToBeWritten = queue.take();
                    if (!isInputAvailable(dataToBeWritten)) {
                        BinaryLogger
                                .logWarning("[DataPersisterThread run] isInputAvailable encountered empty chunk! End the download for "
                                        + blobId);

                        // Finish up the operation
                        endTask();

                        if (getTaskState() == TaskState.Cancelled) {
                            clearFileContents();
                        }

                        break;
                    } else {
                        fileHandler.setDataToBeWritten(dataToBeWritten);
                        try {
                            fileHandler.writeToTheFile();
                        } catch (IOException io) {
                            BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
                                    String.format("%s due to %s", BinaryErrorConstants.MSG_FILE_OPERATION_FAILED, io.getMessage()),
                                    io, blobId);
                            // After a write failure the loop exits, so chunks still queued are
                            // never written.
                            handleError(bde);
                            break;
                        }
                    }
                } catch (InterruptedException ie) {
                    BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_OPERATION_INTERRUPTED,
                            String.format("%s due to %s", BinaryErrorConstants.MSG_DOWNLOAD_OPERATION_INTERRUPTED, ie.getMessage()),
                            ie, blobId);
                    // Interruption while waiting raises 9001 and ends the thread.
                    handleError(bde);
                    break;
                }
            }
        }
    }

}
