/*
 * Drives a two-stage online upload and reports the outcome through IBinaryUploadCallbacks.
 * createAndStartOnlineUploadTask generates a session id, validates the upload config and starts an
 * UploadTemplateGetterTask with this manager subscribed as listener. When that task ends,
 * taskEventReceived reads the "uploadMode" of its "redirectionTemplate" output, builds a multipart
 * or binary backend handler task, copies the outputs into it and starts it as the second stage.
 * Errored events and setup failures go to onUploadFailure. Each running task sits in the shared
 * map from start until its Ended or Errored event, and the map is what cancelUploadTask searches.
 */
package com.wellato.binarydatamanager.manager;

import android.content.Context;
import android.util.Log;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.TaskFramework.Core.ITaskListener;
import com.wellato.TaskFramework.Core.Task;
import com.wellato.TaskFramework.Core.TaskEvent;
import com.wellato.TaskFramework.Exceptions.TaskCancellationInProgressException;
import com.wellato.TaskFramework.Exceptions.TaskCannotCancelException;
import com.wellato.binarydatamanager.OnlineBinaryCallbacks.IBinaryUploadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.task.UploadTemplateGetterTask;
import com.wellato.binarydatamanager.uploadHandlers.AbstractBackendUploadHandlerTask;
import com.wellato.binarydatamanager.uploadHandlers.BytesUploadHandlerTask;
import com.wellato.binarydatamanager.uploadHandlers.MultipartUploadHandlerTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.UnknownFormatConversionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Manager class which will handle the upload for all the binary related backend operations online.
 */
public class OnlineBinaryUploadManager implements ITaskListener {

	private Context context;

	/**
	 * Keyed by task ID, not by session id, and holds first the template getter task and then the
	 * backend handler task that replaces it. The synchronized wrapper makes each single get, put
	 * or remove atomic; the listener method is also synchronized on the manager.
	 */
	private Map<String, Task> uploadTemplateGetterTaskMap = Collections.synchronizedMap(new HashMap<String, Task>());

	private OnlineBinaryUploadManager() {
	}

	/**
	 * Returns the instance of OnlineBinaryUploadManager.
	 */
	public static OnlineBinaryUploadManager getInstance() {
		// The holder class is initialized on the first call here, so the JVM's class
		// initialization creates exactly one instance without explicit locking.
		return SingletonHelper.INSTANCE;
	}

	private static class SingletonHelper {
		private static final OnlineBinaryUploadManager INSTANCE = new OnlineBinaryUploadManager();
	}

	/**
	 * Must be called before creating uploads, because the stored context is copied as
	 * "applicationContext" into every task this manager creates, whatever its value at that
	 * moment.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * This validates the inputs, then creates and starts a task to manage uploading of the data to the backend. The
	 * callback methods of binaryUploadCallbacks are invoked as necessary. If the validation or initialization fails,
	 * the onUploadFailure method is invoked.
	 * 
	 * @param uploadConfig
	 *            Data regarding the backend url and method(PUT/POST) and all its necessary parameters
	 * @param binaryUploadCallbacks
	 *            Callbacks for the upload operation
	 * @param options
	 *            Options passed on to the upload tasks.
	 * @return the generated upload session id
	 */
	public String createAndStartOnlineUploadTask(HashMap<String, Object> uploadConfig,
			IBinaryUploadCallbacks binaryUploadCallbacks, HashMap<String, Object> options) {
		String uploadSessionId = null;
		try {
			// The id is generated before validation so that a config rejected by validateInputs is
			// still reported to onUploadFailure and returned under a real session id.
			uploadSessionId = generateSessionId();
			validateInputs(uploadSessionId, uploadConfig);

			UploadTemplateGetterTask uploadTemplateGetterTask = new UploadTemplateGetterTask(uploadSessionId);
			// The whole config goes in unchanged under "Context", and putAll also spreads its keys
			// as separate inputs; the "Context" entry is what every callback receives and what is
			// copied into the backend handler task.
			uploadTemplateGetterTask.getInputContext().put("Context", uploadConfig);
			uploadTemplateGetterTask.getInputContext().putAll(uploadConfig);
			uploadTemplateGetterTask.getInputContext().put("BinaryUploadCallbacks",
					binaryUploadCallbacks);
			uploadTemplateGetterTask.getInputContext().put("applicationContext", context);
			if (options != null) {
				uploadTemplateGetterTask.getInputContext().put("options", options);
			}
			// Subscribing and registering before start means even a task that finishes quickly is
			// seen by taskEventReceived and can be found by cancelUploadTask.
			uploadTemplateGetterTask.subscribeForTaskUpdates(this);
			uploadTemplateGetterTaskMap.put(uploadTemplateGetterTask.getID(), uploadTemplateGetterTask);
			uploadTemplateGetterTask.start();

		} catch (BinaryDataException exp) {
			if (binaryUploadCallbacks != null) {
				BinaryLogger.logInfo("Invoking onUploadFailure");
				// Only BinaryDataException from validation or task setup is handled; failures
				// after start arrive later through taskEventReceived instead.
				binaryUploadCallbacks.onUploadFailure(uploadSessionId, exp, null, uploadConfig);
			} else {
				BinaryLogger.logError("No binaryUploadCallback found " + Log.getStackTraceString(exp));
			}
		}
		// The session id is returned whether or not the upload started, so the return value alone
		// does not signal success.
		return uploadSessionId;
	}

	/**
	 * This cancels the upload task with the sessionID provided
	 * 
	 * @param sessionID
	 * @throws BinaryDataException
	 *             is thrown if no such task found or if unable to cancel the task.
	 * 
	 */
	public void cancelUploadTask(String sessionID) throws BinaryDataException {
		// Only a task still in the map, that is one that has not yet reached Ended or Errored, can
		// be cancelled.
		Task uploadTask = uploadTemplateGetterTaskMap.get(sessionID);
		if (uploadTask == null)
			throw new BinaryDataException(5011, "Task cannot be cancelled",
					new NullPointerException("No such running upload task found"), sessionID);
		else {
			try {
				// The boolean result of cancel is discarded; only the two cancellation exceptions
				// surface, both as code 5011.
				uploadTask.cancel();
			} catch (TaskCannotCancelException | TaskCancellationInProgressException e) {
				throw new BinaryDataException(5011, "Task cannot be cancelled",
						e, sessionID);
			}
		}

	}

	/**
	 * Checks run in a fixed order and the first failure throws: 6010 for a missing parameter, 6011
	 * for a wrong type, 6012 for a bad value. For example, a config whose "URL" is "" passes the
	 * presence and String checks and fails with 6012.
	 */
	private void validateInputs(String uploadSessionID, HashMap<String, Object> uploadConfig)
			throws BinaryDataException {
		BinaryLogger.logInfo("Validating inputs for upload");
		// A null or empty config skips every check and ends in the final else branch with 6010.
		if (uploadConfig != null && uploadConfig.size() != 0) {
			//
			// validate the URL parameter
			//
			BinaryLogger.logInfo("Validating URL");
			if (!uploadConfig.containsKey("URL")) {
				throw new BinaryDataException(6010, "Unable to upload file - Missing parameter",
						new InvalidParameterException("Could not find URL"), uploadSessionID);
			}
			Object val = uploadConfig.get("URL");
			if (!(val instanceof String)) {
				throw new BinaryDataException(6011, "Unable to upload file - Invalid data type of parameter",
						new UnknownFormatConversionException("Invalid data type found for URL"), uploadSessionID);
			}
			if (val.toString().length() == 0) {
				throw new BinaryDataException(6012, "Unable to upload file - Invalid parameter value",
						new NullPointerException("Empty string value found for URL"), uploadSessionID);
			}
			BinaryLogger.logInfo("Completed validation of URL");
			//
			// validate any one of FilePath OR rawBytes parameter
			//

			boolean isFilePathParameterPresent = uploadConfig.containsKey("FilePath");
			boolean isRawBytesParameterPresent = uploadConfig.containsKey("rawBytes");

			// Exactly one source of data is allowed: neither key gives 6010, both keys give 6012,
			// whatever their values.
			if (!isFilePathParameterPresent && !isRawBytesParameterPresent) {
				throw new BinaryDataException(6010, "Unable to upload file - Missing parameter",
						new InvalidParameterException("Either FilePath or rawBytes needs to be specified"),
						uploadSessionID);
			}
			if (isFilePathParameterPresent && isRawBytesParameterPresent) {
				throw new BinaryDataException(6012, "Unable to upload file - Invalid parameter value",
						new InvalidParameterException("FilePath and rawBytes - both CANNOT be specified"),
						uploadSessionID);
			}
			if (isFilePathParameterPresent) {
				BinaryLogger.logInfo("Validating FilePath");
				val = uploadConfig.get("FilePath");
				if (!(val instanceof String)) {
					throw new BinaryDataException(6011,
							"Unable to upload file - Invalid data type of parameter", new UnknownFormatConversionException(
									"The value of FilePath is not a String"), uploadSessionID);
				}
				String filePath = val.toString();

				// The file must exist and have non-zero length at validation time; a file of 0
				// bytes is rejected with 6012.
				File file = new File(filePath);
				// does this file exist?
				if (!file.exists()) {
					throw new BinaryDataException(6012,
							"Unable to upload file - Invalid parameter value", new FileNotFoundException("Could not find "
									+ filePath), uploadSessionID);
				}

				// is there any data in the file?
				if (file.length() == 0) {
					throw new BinaryDataException(6012,
							"Unable to upload file - Invalid parameter value", new IOException("No data in " + filePath),
							uploadSessionID);
				}
				BinaryLogger.logInfo("Completed validation of FilePath");
			} else if (isRawBytesParameterPresent) {
				BinaryLogger.logInfo("Validating rawBytes");
				val = uploadConfig.get("rawBytes");
				if (!(val instanceof byte[])) {
					throw new BinaryDataException(6011,
							"Unable to upload file - Invalid data type of parameter", new UnknownFormatConversionException(
									"The value of FilePath is not a byte[] array"), uploadSessionID);
				}
				if (val == null) {
					throw new BinaryDataException(6012,
							"Unable to upload file - Invalid parameter value", new IllegalArgumentException(
									"Null value found for rawBytes"), uploadSessionID);
				}
				BinaryLogger.logInfo("Completed validation of rawBytes");
			}

			//
			// headers parameter - if given, must be a Map
			//
			BinaryLogger.logInfo("Validating headers");
			// The optional keys headers, uploadParams and BinaryUploadCallbacks are only
			// type-checked when present; their absence is merely logged.
			if (uploadConfig.containsKey("headers")) {
				val = uploadConfig.get("headers");
				if (!(val instanceof Map)) {
					throw new BinaryDataException(6011,
							"Unable to upload file - Invalid data type of parameter", new UnknownFormatConversionException(
									"The value of headers is not a Map"), uploadSessionID);
				}
				BinaryLogger.logInfo("Completed validation of headers");
			} else
				BinaryLogger.logInfo("Did not find headers");

			//
			// uploadParams parameter - if given, must be a Map
			//
			BinaryLogger.logInfo("Validating uploadParams");
			if (uploadConfig.containsKey("uploadParams")) {
				val = uploadConfig.get("uploadParams");
				if (!(val instanceof Map)) {
					throw new BinaryDataException(6011,
							"Unable to upload file - Invalid data type of parameter", new UnknownFormatConversionException(
									"The value of uploadParams is not a Map"), uploadSessionID);
				}
				BinaryLogger.logInfo("Completed validation of uploadParams");
			} else
				BinaryLogger.logInfo("Did not find uploadParams");

			//
			// BinaryUploadCallbacks parameter - if given, must be a IBinaryUploadCallbacks
			//
			BinaryLogger.logInfo("Validating BinaryUploadCallbacks");
			if (uploadConfig.containsKey("BinaryUploadCallbacks")) {
				val = uploadConfig.get("BinaryUploadCallbacks");
				if (!(val instanceof IBinaryUploadCallbacks)) {
					throw new BinaryDataException(6011,
							"Unable to upload file - Invalid data type of parameter", new UnknownFormatConversionException(
									"The value of BinaryUploadCallbacks is not IBinaryUploadCallback"), uploadSessionID);
				}
				BinaryLogger.logInfo("Completed validation of BinaryUploadCallbacks");
			} else
				BinaryLogger.logInfo("Did not find BinaryUploadCallbacks");
			BinaryLogger.logInfo("Completed validation of inputs for upload");
		} else {
			throw new BinaryDataException(6010, "Unable to upload file - Missing parameter",
					new NullPointerException("Null or empty uploadConfig"), uploadSessionID);

		}
	}

	/**
	 * The UUID gives uniqueness and the timestamp a readable prefix; the pattern uses the 12-hour
	 * "hh" field with no AM/PM marker. The result is always 23 + 1 + 36 = 60 characters.
	 */
	private String generateSessionId() {
		String guid = UUID.randomUUID().toString();
		String timestamp = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss.SSS").format(new Date());
		return timestamp + "_" + guid;
	}

	/*
	 * This is exposed because the class implements ITaskListener. (non-Javadoc)
	 * @see com.wellato.TaskFramework.Core.ITaskListener#taskEventReceived(com.wellato.TaskFramework .Core.TaskEvent)
	 */
	public synchronized void taskEventReceived(TaskEvent taskEvent) {
		// Read from whichever task raised the event; the backend handler task has this key only if
		// the template getter's output context carried it, because that output is what gets copied
		// into its inputs.
		IBinaryUploadCallbacks binaryUploadCallbacks = (IBinaryUploadCallbacks) taskEvent.getInputContext().get(
				"BinaryUploadCallbacks");
		// An Errored task of either stage becomes a 6006 exception carrying each Throwable the
		// task collected under "ErrorContext", and the task's name stands in as the session id in
		// the callback.
		if (taskEvent.getCurrentTaskState() == TaskState.Errored) {
			if (taskEvent.getInputContext().containsKey("BinaryUploadCallbacks")) {
				if (binaryUploadCallbacks != null) {
					BinaryDataException binaryDataException = new BinaryDataException(
							6006, "Upload error", taskEvent
									.getEventSourceTask().getName());
					List<Throwable> throwableList = (List<Throwable>) taskEvent.getErrorContext().get(
							"ErrorContext");
					for (Throwable throwable : throwableList) {
						binaryDataException.addInnerException(throwable);
					}
					// A callback that throws is caught and logged so handleTaskCompletion still
					// runs and the task does not stay in the map.
					try {
						binaryUploadCallbacks.onUploadFailure(taskEvent.getEventSourceTask().getName(),
								binaryDataException, null, (HashMap<String, Object>) taskEvent.getInputContext().get(
										"Context"));
					} catch (Throwable error) {
						BinaryLogger
								.logError("Unexpected error when invoking onUploadFailure : " + Log.getStackTraceString(error));
					}
				}
			}
			handleTaskCompletion(taskEvent);
		} else if (taskEvent.getCurrentTaskState() == TaskState.Ended) {
			// Only the end of the template getter stage chains into the second stage; an Ended
			// backend handler task gets no callback here, only cleanup.
			if (taskEvent.getEventSourceTask() instanceof UploadTemplateGetterTask) {
				AbstractBackendUploadHandlerTask backendUploadHandlerTask = null;
				try {
					backendUploadHandlerTask = generateBackendUploaderTask(taskEvent.getEventSourceTask().getName(),
							taskEvent.getOutputContext());
				} catch (BinaryDataException bde) {
					BinaryLogger.logError("[OnlineBinaryUploadManager taskEventReceived] caught exception  " + bde);
					if (binaryUploadCallbacks != null) {
						binaryUploadCallbacks.onUploadFailure(taskEvent.getEventSourceTask().getName(), bde, null,
								(HashMap<String, Object>) taskEvent.getInputContext().get("Context"));
					}
					// The early return is needed because there is no handler task to configure, so
					// cleanup has to happen here rather than at the shared call below.
					handleTaskCompletion(taskEvent);
					return;
				}
				// These three entries are not part of the template getter's output, so they are
				// copied over explicitly for the handler stage.
				backendUploadHandlerTask.getInputContext().put("applicationContext", context);
				backendUploadHandlerTask.getInputContext().put("Context",
						taskEvent.getInputContext().get("Context"));
				if (taskEvent.getInputContext().get("options") != null) {
					backendUploadHandlerTask.getInputContext().put("options",taskEvent.getInputContext().get("options"));
				}

				backendUploadHandlerTask.subscribeForTaskUpdates(this);
				// The handler gets its own ID in the map before start, so cancellation switches to
				// it once the template getter is removed.
				uploadTemplateGetterTaskMap.put(backendUploadHandlerTask.getID(), backendUploadHandlerTask);
				backendUploadHandlerTask.start();
			}
			// Removing the template getter only after the handler is registered leaves no gap in
			// which the upload has no entry in the map.
			handleTaskCompletion(taskEvent);
		}
	}

	/**
	 * Unsubscribing stops any further events from the task, and removing it from the map ends the
	 * ability to cancel it.
	 */
	private void handleTaskCompletion(TaskEvent taskEvent) {
		Task task = taskEvent.getEventSourceTask();
		String taskId = task.getID();
		task.unsubscribeForTaskUpdates(this);
		uploadTemplateGetterTaskMap.remove(taskId);
	}

	/**
	 * The handler is chosen from "uploadMode" inside the JSON in "redirectionTemplate":
	 * "multipart" gives MultipartUploadHandlerTask, "binary" gives BytesUploadHandlerTask, any
	 * other value 5012. A missing template becomes the string "null", which fails to parse as a
	 * JSON object and gives 5009, as does a template without "uploadMode".
	 */
	private AbstractBackendUploadHandlerTask generateBackendUploaderTask(String taskName,
			Map<String, Object> taskParameters) throws BinaryDataException {
		AbstractBackendUploadHandlerTask backendUploadHandlerTask = null;
		String uploadMode = null;
		JSONObject adapterTemplate = null;
		try {
			adapterTemplate = new JSONObject(String.valueOf(taskParameters
					.get("redirectionTemplate")));
			uploadMode = String.valueOf(adapterTemplate
					.get("uploadMode"));
		} catch (JSONException e) {
			String errMsg = "caught exception while parsing the template to JSONObject";
			BinaryLogger.logError("[OnlineBinaryUploadManager generateBackendUploaderTask] " + errMsg
					+ e.getMessage());
			throw new BinaryDataException(5009, "Unable to covert to JSON Object", e, taskName);
		}
		
		if (uploadMode.equals("multipart"))
			backendUploadHandlerTask = new MultipartUploadHandlerTask(taskName);
		else if (uploadMode.equals("binary"))
			backendUploadHandlerTask = new BytesUploadHandlerTask(taskName);
		else {
			BinaryLogger
					.logError("[OnlineBinaryUploadManager generateBackendUploaderTask] Unexpected upload mode received");
			throw new BinaryDataException(5012,
					"Unexpected upload mode received", null, taskName);
		}

		// Every output of the template getter becomes a handler input, and "disableIntegrityCheck"
		// is written afterwards so it is true even if the copied outputs held another value.
		backendUploadHandlerTask.getInputContext().putAll(taskParameters);
		backendUploadHandlerTask.getInputContext().put("disableIntegrityCheck",true);

		return backendUploadHandlerTask;

	}
}
