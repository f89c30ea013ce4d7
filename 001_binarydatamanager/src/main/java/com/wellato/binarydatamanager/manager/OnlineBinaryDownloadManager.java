package com.wellato.binarydatamanager.manager;

import android.content.Context;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.ITaskListener;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.TaskFramework.Exceptions.TaskCancellationInProgressException;
import com.wellato.TaskFramework.Exceptions.TaskCannotCancelException;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.task.DownloadTask;
import com.wellato.binarydatamanager.util.CommonUtils;
import com.wellato.binarydatamanager.util.S3HMACGenerator;
import com.wellato.binarydatamanager.util.TemplateUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Manager class which will handle the download for all the binary related backend operations online.
 */
public class OnlineBinaryDownloadManager implements ITaskListener {
	private Context context;
	/**
	 * Keyed by blob id. An entry lives from task creation until the task reports Ended or Errored,
	 * and it blocks a second download with the same id.
	 */
	private HashMap<String, DownloadTask> downloadTasksMap = new HashMap<String, DownloadTask>();

	private OnlineBinaryDownloadManager() {
	}

	/**
	 * returns the instance of OnlineBinaryDownloadManager.
	 */
	public static OnlineBinaryDownloadManager getInstance() {
		return SingletonHelper.INSTANCE;
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that thread-safe.
	 */
	private static class SingletonHelper {
		private static final OnlineBinaryDownloadManager INSTANCE = new OnlineBinaryDownloadManager();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * This method creates a DowmloadTask and starts it for downloading binary data according to the downloadConfig. It
	 * will invoke the callbacks specified in binaryDownloadCallbacks on the download operation status. There is an
	 * exception to this flow: if any exception occurs even before creating the task ( like for invalid parameters),
	 * onDownloadFailure of the callbacks is invoked.
	 * 
	 * @param fileParams
	 *            Information about the binary data
	 * @param streaming
	 *            boolean specifying whether the data should be streamed or persisted to the local storage of the device.
	 * @param downloadConfig
	 *            Data regarding the backend url and method and all its necessary parameters
	 * @param binaryDownloadCallbacks
	 *            Callbacks for the download operation
	 * @param options
	 *            Options used to build the endpoint URL and the authorization headers.
	 *            
	 */
	public void createAndStartOnlineDownloadTask(HashMap<String, Object> fileParams, boolean streaming,
			HashMap<String, Object> downloadConfig, IBinaryDownloadCallbacks binaryDownloadCallbacks,
			HashMap<String, Object> options) {
		String blobId = null;
		try {
			blobId = checkAndCreateDownloadTask(fileParams, streaming, downloadConfig, options);
			startDownloadTask(blobId, binaryDownloadCallbacks);
		} catch (BinaryDataException exp) {
			if (binaryDownloadCallbacks != null) {
				binaryDownloadCallbacks.onDownloadFailure(exp.getBlobId(), exp, fileParams);
			} else {
				BinaryLogger.logWarning("No binaryDownloadCallback found " + exp.toString());
			}

		}

	}

	/**
	 * This cancels the download task with the blobID provided
	 * 
	 * @param blobID
	 * @return true if cancel was initiated successfully, false otherwise
	 * @throws BinaryDataException
	 *             is thrown if no such task found or if unable to cancel the task.
	 * 
	 */

	public boolean cancelDownloadTask(String blobID) throws BinaryDataException {
		Task downloadTask = downloadTasksMap.get(blobID);
		if (downloadTask == null)
			throw new BinaryDataException(5011, "Task cannot be cancelled",
					new NullPointerException("No such running download task found"), blobID);
		else {
			boolean canceled = false;
			try {
				// The map entry is not removed here; that happens only when an Ended or Errored
				// event arrives.
				canceled = downloadTask.cancel();
			} catch (TaskCannotCancelException | TaskCancellationInProgressException e) {
				throw new BinaryDataException(5011, "Task cannot be cancelled",
						e, blobID);
			}

			return canceled;
		}

	}

	private String checkAndCreateDownloadTask(HashMap<String, Object> fileParams, boolean streaming,
			HashMap<String, Object> downloadConfig, HashMap<String, Object> options) throws BinaryDataException {
		String fileId = "";
		if (fileParams.containsKey("fileId")) {
			fileId = String.valueOf(fileParams.get("fileId"));
		} else {
			// Without a fileId the blob id is "_" plus the current milliseconds, e.g. "_123456".
			// Two such calls in the same millisecond share an id, and the second fails with 10002.
			fileId = "_" + System.currentTimeMillis();
		}
		// Runs before the duplicate check, so the downloads directory may be created even when the
		// request is rejected.
		String filePath = getFilePath(fileId);
		if (!downloadTasksMap.containsKey(fileId)) {
			DownloadTask downloadTask = new DownloadTask(fileId);
			// Copied first so the fixed keys put below override same-named entries of
			// downloadConfig.
			downloadTask.getInputContext().putAll(downloadConfig);

			// apply the HMAC digest to the download tasks inputs if necessary
			if (downloadConfig.containsKey("Auth")) {
				if ("HMACDigest".equals(downloadConfig
						.get("Auth"))) {

					// create the template json string from downloadConfig
					String templateString = new JSONObject(downloadConfig).toString();
					HashMap<String, Object> responseMap = TemplateUtil.populateJSONTemplate(templateString, fileParams);
					String populatedTemplateString = String.valueOf(responseMap.get("processedTemplate"));
					JSONObject authParameters = null;
					try {
						// A missing AuthParameters key raises JSONException and ends as error
						// 5009.
						authParameters = (JSONObject) new JSONObject(populatedTemplateString)
								.get("AuthParameters");
					} catch (JSONException e) {
						String errMsg = "caught exception while parsing the template to JSONObject";
						BinaryLogger.logError("[OnlineBinaryDownloadManager checkAndCreateDownloadTask] " + errMsg
								+ e.getMessage());
						throw new BinaryDataException(5009, "Unable to covert to JSON Object", e, fileId);
					}
					S3HMACGenerator s3HMACGenerator = new S3HMACGenerator(
							CommonUtils.getHashMapFromJSONObject(authParameters), populatedTemplateString,
							"".getBytes(), S3HMACGenerator.OperationType.DOWNLOAD);
					downloadTask.getInputContext().put(BinaryConstants.HEADERS.toLowerCase(),
							s3HMACGenerator.getRequestHeaders());
				}
			}
			downloadTask.getInputContext().put("Context", fileParams);
			downloadTask.getInputContext().put("BlobID", fileId);
			downloadTask.getInputContext().put("FilePath", filePath);
			downloadTask.getInputContext().put("Streaming", streaming);
			downloadTask.getInputContext().put("OnlineDownloadTask", true);
			downloadTask.getInputContext().put("applicationContext", context);
			downloadTask.getInputContext().put("disableIntegrityCheck",true);

			// create the endpoint url
			String downloadUrl = "";
			// An explicit URL is used as given and gets no Kony authorization. Only an endpoint
			// built from downloadConfig and options has authorization injected into the headers.
			if ((downloadConfig.containsKey("URL")) ) {
				downloadUrl = (downloadConfig.get("URL")).toString();
			}
			else {
				downloadUrl = CommonUtils.getEndPointURL(downloadConfig, options);
				//apply konyauthorization on headers
				// A task without headers starts from an empty map.
				Map<String, String> contextHeaders = (Map<String, String>) downloadTask.getInputContext().get(BinaryConstants.HEADERS.toLowerCase());
				HashMap<String, String> headers = contextHeaders == null ? new HashMap<String, String>() : new HashMap<String, String>(contextHeaders);
				headers = CommonUtils.injectKonyAuthorization(headers, options);
				downloadTask.getInputContext().put(BinaryConstants.HEADERS.toLowerCase(), headers);
			}
			

			if (downloadUrl == null) {
				throw new BinaryDataException(BinaryErrorConstants.CODE_MISSING_SERVER_URL,
						BinaryErrorConstants.MSG_MISSING_SERVER_URL, fileId);
			}

			// templatize the endpoint
			downloadUrl = TemplateUtil.populateJSONTemplate(downloadUrl, fileParams)
					.get("processedTemplate").toString();
			downloadTask.getInputContext().put("URL", downloadUrl);
			// Registered only after every earlier step succeeded, so a failed setup leaves no
			// entry and the same fileId can be retried.
			downloadTasksMap.put(fileId, downloadTask);
			return fileId;
		} else {
			throw new BinaryDataException(BinaryErrorConstants.CODE_DOWNLOAD_NOT_STARTED_ALREADY_EXISTS_IN_QUEUE,
					BinaryErrorConstants.MSG_DOWNLOAD_NOT_STARTED_ALREADY_EXISTS_IN_QUEUE,
					fileId);
		}
	}

	// builds a timestamped file path inside the app's downloads directory, creating the directory if needed
	private String getFilePath(String fileId) {
		// Requires setContext to have been called. A null context fails here with a
		// NullPointerException, which the caller's catch does not handle.
		String packageName = context.getPackageName();
		String directoryPath = String.format("/data/data/%s/downloads/", packageName);
		File f = new File(directoryPath);
		if (!f.exists()) {
			BinaryLogger.logInfo("[BinaryDataManager - getDirectoryPath] Directory doesn't exist..creating..");
			f.mkdirs();
		}

		// The millisecond prefix keeps repeated downloads of the same fileId from sharing a file,
		// e.g. "/data/data/<package>/downloads/123456_abc".
		return String.format("%s%s_%s", directoryPath, System.currentTimeMillis(), fileId);
	}

	private void startDownloadTask(String blobId, IBinaryDownloadCallbacks binaryDownloadCallbacks)
			throws BinaryDataException {
		if (!downloadTasksMap.containsKey(blobId)) {
			throw new BinaryDataException(BinaryErrorConstants.CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED,
					BinaryErrorConstants.MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED, blobId);
		}
		DownloadTask downloadTask = downloadTasksMap.get(blobId);

		// Stored in the task because postProcess can only reach the callbacks through the finished
		// task.
		downloadTask.getInputContext().put("BinaryDownloadCallbacks", binaryDownloadCallbacks);
		// Subscribed before start so the end event of a fast task is not missed.
		downloadTask.subscribeForTaskUpdates(this);
		if (binaryDownloadCallbacks != null) {
			// Called on the caller's thread before the task starts.
			binaryDownloadCallbacks.onFileDownloadStarted(blobId,
					(HashMap<String, Object>) downloadTask.getInputContext().get("Context"));
		}
		downloadTask.start();

	}

	/*
	 * This is exposed because the class implements ITaskListener. (non-Javadoc)
	 * @see com.wellato.TaskFramework.Core.ITaskListener#taskEventReceived(com.wellato.TaskFramework .Core.TaskEvent)
	 */
	public synchronized void taskEventReceived(TaskEvent taskEvent) {
		// Ended counts as success and Errored as failure. Every other state is ignored and keeps
		// the subscription.
		if (taskEvent.getEventSourceTask() instanceof DownloadTask) {
			DownloadTask downloadTask = (DownloadTask) taskEvent.getEventSourceTask();
			if (isTaskCompleted(taskEvent)) {
				BinaryLogger.logDebug("[BinaryDataManager taskEventReceived] End state received from task.."
						+ downloadTask + " state " + taskEvent.getCurrentTaskState());
				boolean isTaskSuccessful = taskEvent.getCurrentTaskState() == TaskState.Ended;
				postProcess(taskEvent, isTaskSuccessful);
				downloadTask.unsubscribeForTaskUpdates(this);
			}
		}
	}

	private boolean isTaskCompleted(TaskEvent event) {
		return event.getCurrentTaskState() == TaskState.Ended || event.getCurrentTaskState() == TaskState.Errored;
	}

	/*
	 * Should be run only if task completed
	 */
	private void postProcess(TaskEvent taskEvent, boolean isTaskSuccessful) {
		if (taskEvent.getEventSourceTask() instanceof DownloadTask) {
			DownloadTask task = (DownloadTask) taskEvent.getEventSourceTask();
			String blobId = (String) task.getInputContext().get("BlobID");
			IBinaryDownloadCallbacks binaryDownloadCallbacks = (IBinaryDownloadCallbacks) task.getInputContext().get(
					"BinaryDownloadCallbacks");
			// Removed before any callback runs, so a callback may start a new download with the
			// same fileId without hitting error 10002.
			downloadTasksMap.remove(blobId);
			if (binaryDownloadCallbacks != null) {
				if (isTaskSuccessful) {
					String filePath = null;
					// filePath stays null when the task reports none.
					if (task.getOutputContext().containsKey("FilePath")) {
						filePath = (String) task.getOutputContext().get("FilePath");
					}
					binaryDownloadCallbacks.onFileDownloadCompleted(blobId, filePath, (HashMap<String, Object>) taskEvent
							.getInputContext().get("Context"));
				} else {
					BinaryDataException binaryDataException = new BinaryDataException(
							BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
							BinaryErrorConstants.MSG_BINARY_DOWNLOAD_FAILED, blobId);
					// Errored events are expected to carry a throwable list under "ErrorContext";
					// each throwable becomes an inner exception of error 6002.
					List<Throwable> throwableList = (List<Throwable>) taskEvent.getErrorContext().get(
							"ErrorContext");
					for (Throwable throwable : throwableList) {
						binaryDataException.addInnerException(throwable);
					}
					binaryDownloadCallbacks.onDownloadFailure(blobId, binaryDataException,
							(HashMap<String, Object>) taskEvent.getInputContext().get("Context"));
				}
			}

		}
	}

}
