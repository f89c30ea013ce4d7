/*
 * Writes a downloaded blob to disk as its chunks arrive from a NetworkTask. taskEventReceived
 * queues each chunk, and a single DataPersisterThread takes them in order and writes them through
 * a FileHandler. A zero-length chunk is the end marker: the writer then stops and either ends the
 * task with the file path, blob id and byte count, or deletes the file after a cancel. execute
 * must be called to unpack the blob id and path and start the writer; chunks that arrive earlier
 * wait in the queue.
 */
package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.misc.KonySyncLog;
import com.wellato.binarydatamanager.util.FileHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DataPersistentTask extends Task {

/**
 * Unbounded, so offer never blocks or fails; the event side produces and the writer thread is its
 * sole consumer.
 */
BlockingQueue<Chunk> queue =new LinkedBlockingQueue<Chunk>();
FileHandler fileHandler;
String blobId;
String filePath;
int totalFileSize=0;
DataPersisterThread dataPersisterThread;
/**
 * Summed from chunk lengths as they are queued, so it can count bytes not yet written.
 */
private int totalBytesDownloaded;


public DataPersistentTask(String taskName) {
    super(taskName);
}

@Override
public void execute() {   
    this.unpackInputContext(); 
    fileHandler = new FileHandler(filePath);
    
}

private void unpackInputContext(){
    KonySyncLog.log("[DataPersistentTask - unpackInputContext] Unpacking the input context..");

    // Reads from a copy of the input context; a missing key leaves the field null, and a
    // non-String value throws ClassCastException.
    Map<String,Object> config = new HashMap<>(inputContext);
    blobId=(String)config.get(BinaryConstants.BLOB_ID);
    filePath=(String)config.get(BinaryConstants.FILE_PATH);
    dataPersisterThread=new DataPersisterThread();
    dataPersisterThread.start();
}

/**
 * Synchronized, so chunk offers and byte-count updates from separate events never interleave;
 * events from sources other than NetworkTask are ignored.
 */
@Override
public synchronized void taskEventReceived(TaskEvent event) {
    if (event == null) {
        return;
    }

    Task sourceTask = event.getEventSourceTask();
    if (sourceTask instanceof NetworkTask) {
        // Here NetworkTask can send either chunk(incremental/final) or ended/paused/errored task event.
        if (isContextChangedEvent(event)) { // if it is an in progress event with a valid chunk
            Chunk chunkData = (Chunk) sourceTask.getOutputContext().get("DataChunk");
            queue.offer(chunkData);
            this.totalBytesDownloaded += chunkData.getChunkBuffer().length;
            KonySyncLog.log("[DataPersistentTask - taskEventReceived] Added chunk with offset "+chunkData.getOffset() + " to the queue..");
            // Unboxing the Integer throws NullPointerException if the network output context lacks
            // the total size.
            totalFileSize = (Integer) sourceTask.getOutputContext().get(BinaryConstants.TOTAL_FILE_SIZE);
            boolean isDownloadComplete = false;
            if (sourceTask.getOutputContext().containsKey("IsDownloadComplete"))
                isDownloadComplete = (Boolean) sourceTask.getOutputContext().get("IsDownloadComplete");
            // Either test queues the end marker right behind this chunk; for example, a total of
            // 1000 bytes and a chunk ending at byte 1000 closes the stream.
            if (totalFileSize == chunkData.getEndByte() || isDownloadComplete) {
                KonySyncLog.log("[DataPersistentTask - taskEventReceived] Total file size is downloaded or recevied downloadComplete flag.");
                queue.offer(getEmptyChunk());
            }
        } else { // if it is an end/paused/cancelled/errored event.. then end the task
            KonySyncLog.log("[DataPersistentTask - taskEventReceived] state received from network task " + event.getCurrentTaskState());
            // Switches on the network task's own state rather than on the event's current state.
            switch (sourceTask.getState()) {
                // The marker goes behind any pending chunks, so all queued data is written before
                // the task ends.
                case Ended :
                case Paused :
                    queue.offer(getEmptyChunk());
                    break;
                case Cancelled:
                    // Clearing first drops unwritten chunks, so the end marker is taken next. The
                    // Cancelled state is set before the marker wakes the writer, which then
                    // deletes the file.
                    queue.clear();
                    setState(TaskState.Cancelled);
                    queue.offer(getEmptyChunk());
                    break;
                case Errored :
                    // Copies the network task's error details into this task's error context and
                    // errors this task before the end marker wakes the writer, so it does not end.
                    this.errorContext.putAll(event.getErrorContext());
                    setState(TaskState.Errored);
                    queue.offer(getEmptyChunk());
                    break;
                default:
                    break;
            }
        }
    }
}

/**
 * Treats a Started-to-Started transition as a progress event whose chunk sits in the network
 * task's output context.
 */
private boolean isContextChangedEvent(TaskEvent event) {
    return (event.getPreviousTaskState() == TaskState.Started && event.getCurrentTaskState() == TaskState.Started);
}

private TaskState getTaskState() {
    return this.getState();
}

/**
 * Any zero-length buffer counts as the end marker, including an empty chunk sent by the network
 * task.
 */
private boolean isInputAvailable(Chunk dataChunk){
        if(dataChunk.getChunkBuffer().length==0){
            return false;
        }
    return true;
}



/**
 * Leaves an Errored or Cancelled state untouched; otherwise it publishes the results, with the
 * path under the literal key "filePath", and sets Ended.
 */
private void endTask() {
    KonySyncLog.log("[DataPersistentTask - endTask] Input is no longer available.. Ending dataPersistentTask for blobId "+blobId);
    if (this.getTaskState() == TaskState.Errored || this.getTaskState() == TaskState.Cancelled) {
        KonySyncLog.log("[DataPersistentTask - endTask] received Errored task state. Need not End it again! "+blobId);
    } else {
        this.outputContext.put("filePath",filePath);
        this.outputContext.put(BinaryConstants.BLOB_ID,blobId);
        this.outputContext.put(BinaryConstants.TOTAL_BYTES_DOWNLOADED, totalBytesDownloaded);
        this.setState(TaskState.Ended);
    }
}

/**
 * Deletes the file and ends the task with only the blob id in its output; a failed delete raises a
 * file-operation error instead.
 */
private void clearFileContents() {
    try {
        fileHandler.deleteFile();
        this.outputContext.put(BinaryConstants.BLOB_ID,blobId);
        this.setState(TaskState.Ended);
    } catch (IOException e) {
        BinaryDataException bde = new BinaryDataException(
                BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
                String.format("%s due to %s", BinaryErrorConstants.MSG_FILE_OPERATION_FAILED, e.getMessage()), e, blobId);
        this.raiseError(bde);
    }
}

/**
 * Each call builds a new Chunk at offsets 0 and 0 around the shared zero-length buffer.
 */
private Chunk getEmptyChunk() {
    return new Chunk(BinaryConstants.EMPTY_BUFFER,0,0);
}
/**
 * Single consumer, so chunks reach the file in the order they were queued; take blocks while the
 * queue is empty.
 */
private class DataPersisterThread extends Thread {

    @Override
    public void run() {
        try {
            while(true) {
                Chunk dataToBeWritten =queue.take();
                if(!isInputAvailable(dataToBeWritten)){
                    KonySyncLog.log("[DataPersisterThread run] isInputAvailable encountered empty chunk! End the download for "+blobId);
                    endTask();
                    // endTask keeps the Cancelled state, so a cancelled download reaches this
                    // delete, while other endings keep the file.
                    if(getTaskState() == TaskState.Cancelled){
                        clearFileContents();
                        return;
                    }
                    return;
                }
                fileHandler.setDataToBeWritten(dataToBeWritten);
                // A write failure raises an error and stops the writer, leaving any later chunks
                // unread in the queue.
                try {
                    fileHandler.writeToTheFile();
                } catch (IOException io) {
                    BinaryDataException bde = new BinaryDataException(
                            BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
                            String.format("%s due to %s", BinaryErrorConstants.MSG_FILE_OPERATION_FAILED, io.getMessage()), io, blobId);
                    raiseError(bde);
                    return;
                }
            } 
        } catch (InterruptedException ie) {
            // Interrupting the writer while it waits in take is reported as an
            // interrupted-download error.
            BinaryDataException bde = new BinaryDataException(
                    BinaryErrorConstants.CODE_DOWNLOAD_OPERATION_INTERRUPTED,
                    String.format("%s due to %s", BinaryErrorConstants.MSG_DOWNLOAD_OPERATION_INTERRUPTED, ie.getMessage()), ie, blobId);
            raiseError(bde);
            return;
        }

    }
}
}
