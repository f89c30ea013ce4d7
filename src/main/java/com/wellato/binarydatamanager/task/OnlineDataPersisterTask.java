/*
 * Receives events from an OnlineNetworkTask and, for each chunk, either hands it to the callbacks
 * or queues it for a background thread that writes it to the file through FileHandler. execute
 * must run first, because it reads the settings and starts that thread. The event side and the
 * thread share the queue, and an empty chunk is the only stop signal. On that signal the thread
 * ends the task with BlobID, the byte count and, in file mode, FilePath; after a cancel in file
 * mode it deletes the partial file instead. The end marker is queued when a chunk reaches the
 * reported total size, when IsDownloadComplete is set, or when the network task reaches Ended,
 * Paused, Cancelled or Errored.
 */
package com.wellato.binarydatamanager.task;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.binarydatamanager.BinaryDownloadCallbacks.IBinaryDownloadCallbacks;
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
 * The OnlineDataPersisterTask, gets the download chunks from OnlineNetworkTask and, based on the value of streaming input parameter, 
 * will either pass the chunk to the IBinaryDownloadCallbacks or will write the chunk to the file. 
 */
public class OnlineDataPersisterTask extends Task {

	/**
	 * Chunks waiting for the writer thread; an empty chunk in it marks the end of input.
	 */
	BlockingQueue<Chunk> queue = new LinkedBlockingQueue<Chunk>();
	int totalFileSize = 0;

	FileHandler fileHandler;
	String filePath;
	String blobId;

	IBinaryDownloadCallbacks binaryDownloadCallbacks= null;
	DataPersisterThread dataPersisterThread;
	/**
	 * When true, chunks go straight to the callbacks and the file is never written, though end
	 * markers still pass through the queue.
	 */
	private boolean streaming = false;
	/**
	 * Sum of the chunk buffer lengths seen, in both modes; it is reported in the output context
	 * when the task ends.
	 */
	private int totalBytesDownloaded;

	public OnlineDataPersisterTask(String taskName) {
		super(taskName);
	}

	@Override
	public void execute() {
		unpackInputContext();
		// The writer thread is already running by now and blocks on the queue until the first
		// chunk arrives.
		fileHandler = new FileHandler(filePath);
	}

	private void unpackInputContext() {
		BinaryLogger.logDebug("[OnlineDataPersisterTask - unpackInputContext] Unpacking the input context..");
		Map<String, Object> config = new HashMap<String, Object>(inputContext);
		blobId = (String) config.get("BlobID");
		filePath = (String) config.get("FilePath");
		if(config.containsKey("Streaming")) {
			// Streaming must be stored as a Boolean, which this cast unboxes.
			streaming = (boolean)config.get("Streaming");
		}

		if(config.containsKey("BinaryDownloadCallbacks")) {
			binaryDownloadCallbacks = (IBinaryDownloadCallbacks)config.get("BinaryDownloadCallbacks");
		}
		
		dataPersisterThread = new DataPersisterThread();
		dataPersisterThread.start();
	}

	private Chunk getEmptyChunk() {
		return new Chunk(BinaryConstants.EMPTY_BUFFER, 0, 0, totalFileSize);
	}

	/**
	 * Synchronized so that the queue, the counters and the state changes from successive events
	 * are applied one at a time.
	 */
	public synchronized void taskEventReceived(TaskEvent event) {
		if(event == null){
			return;
		}
		Task sourceTask = event.getEventSourceTask();

		if (sourceTask instanceof OnlineNetworkTask) {
			if(isContextChangedEvent(event)){
				Chunk chunkData = (Chunk) sourceTask.getOutputContext().get("DataChunk");

				if(streaming) {
					BinaryLogger.logDebug("[Streaming = TRUE] Sending chunk to callback method");
						if(null!= binaryDownloadCallbacks){
							binaryDownloadCallbacks.onChunkDownloadCompleted(blobId, chunkData);
					}else{
						BinaryLogger.logWarning("No binaryDownloadCallbacks are defined");
					}
				}
				else {
					BinaryLogger.logDebug("[Streaming = FALSE] Handling chunk in memory");
					queue.offer(chunkData);
				}

				// Bytes are counted whether the chunk went to the callbacks or to the queue.
				totalBytesDownloaded = totalBytesDownloaded + chunkData.getChunkBuffer().length;

				BinaryLogger.logDebug("[OnlineDataPersisterTask - taskEventReceived] Added chunk with offset "+chunkData.getOffset()+" to the queue..");
				
				// The cast unboxes an Integer, so the network task must have put TotalFileSize
				// before raising the event.
				totalFileSize = (int) sourceTask.getOutputContext().get("TotalFileSize");
				boolean isDownloadComplete = false;
				
				if(sourceTask.getOutputContext().containsKey("IsDownloadComplete")){
					 isDownloadComplete = (boolean) sourceTask.getOutputContext().get("IsDownloadComplete");
				}
				
				// Example: a 1500000-byte file ends when a chunk's end byte reaches 1500000;
				// downloads of unknown size rely on IsDownloadComplete instead.
				if((totalFileSize == chunkData.getEndByte()) || isDownloadComplete){
					BinaryLogger.logDebug("[OnlineDataPersisterTask - taskEventReceived] Total file size is downloaded or recevied downloadComplete flag.");
					queue.offer(getEmptyChunk());
				}				

			}else {
				BinaryLogger.logDebug("[OnlineDataPersisterTask - taskEventReceived] state received from network task " + event.getCurrentTaskState());
			
				// A state change of the network task also queues an end marker, so a second marker
				// may follow the one sent on completion; the writer stops at the first.
				switch (sourceTask.getState()) {
				case Ended:
						// The empty chunk tells the data persisting thread that no more input will come
						queue.offer(getEmptyChunk());
						break;
					
				case Paused:
						queue.offer(getEmptyChunk());
						break;
						
				case Cancelled:
						// Cancelling drops chunks not yet written. The Cancelled state is set before
						// the end marker wakes the writer, so the writer deletes the file.
						queue.clear();
						// As of now it is abrupt cancel and does not wait to get the queue contents cleared till now. 
						setState(TaskState.Cancelled);
						queue.offer(getEmptyChunk());
						break;
				
				case Errored:
					queue.offer(getEmptyChunk());
					// The network task's error details are copied so they appear in this task's
					// error context.
					errorContext.putAll(event.getErrorContext());
					break;
					
				default:
					break;
				}
			}
		}
	}

	private boolean isContextChangedEvent(TaskEvent event) {
		// An event whose state did not change is taken as an output-context update from the
		// network task.
		return (event.getPreviousTaskState()  == event.getCurrentTaskState());
	}
	
	private TaskState getTaskState(){
		return getState();
	}
	
	private boolean isInputAvailable(Chunk dataChunk){
		if(dataChunk.getChunkBuffer().length == 0)
			return false;
		else
			return true;
	}
	
	private void endTask() {
		BinaryLogger.logDebug("[OnlineDataPersisterTask - endTask] Input is no longer available.. Ending dataPersistentTask for blobId "+blobId);
		// Errored and Cancelled states are left as they are, and no output is published.
		if(getTaskState() == TaskState.Errored || getTaskState() == TaskState.Cancelled) {
			BinaryLogger.logDebug("[OnlineDataPersisterTask - endTask] received Errored task state. Need not End it again! "+ blobId);
		}else{
			if(!streaming && filePath != null)
				outputContext.put("FilePath", filePath);
			outputContext.put("BlobID", blobId);
			outputContext.put("TotalBytesDownloaded", totalBytesDownloaded);
			setState(TaskState.Ended);
		}
	}
	
	/**
	 * Runs after a cancel in file mode: it deletes the partial file, then marks the task Ended
	 * with only BlobID in the output.
	 */
	private void clearFileContents() {
		try {
			fileHandler.deleteFile();
			outputContext.put("BlobID", blobId);
			setState(TaskState.Ended);
		}catch(IOException e) {
			BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
					String.format("%s due to %s",BinaryErrorConstants.MSG_FILE_OPERATION_FAILED,e.getMessage()), e, blobId);
			handleError(bde);
		}
	}

	private void handleError(Exception exp){
		raiseError(exp);
	}

	private class DataPersisterThread extends Thread {

		@Override
		public void run() {
			try {
				while(true){
					// take blocks until the next chunk arrives, so the thread idles between
					// network responses.
					Chunk dataToBeWritten = queue.take();

					// An empty buffer is never written; it only ends the loop.
					if(!isInputAvailable(dataToBeWritten)){
						BinaryLogger.logDebug("[DataPersisterThread run] isInputAvailable encountered empty chunk! End the download for "+blobId);
						endTask();
						if(getTaskState() == TaskState.Cancelled && !streaming) 
							clearFileContents();
						break;
					}
					if(!streaming) {
						// Chunks are written in queue order, which is the order in which the
						// events were received.
						fileHandler.setDataToBeWritten(dataToBeWritten);
						try {
							fileHandler.writeToTheFile();
						}catch(IOException io) {
							BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
									String.format("%s due to %s",BinaryErrorConstants.MSG_FILE_OPERATION_FAILED, io.getMessage()), io, blobId);
							handleError(bde);
							// After a write failure the loop stops, leaving any later chunks
							// unwritten in the queue.
							break;
						}
					}
				}
			} catch (InterruptedException ie) {
				BinaryDataException bde = new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_OPERATION_INTERRUPTED,
						String.format("%s due to %s",BinaryErrorConstants.MSG_DOWNLOAD_OPERATION_INTERRUPTED, ie.getMessage()), ie, blobId);
				handleError(bde);		
			}
		}
	}
}
