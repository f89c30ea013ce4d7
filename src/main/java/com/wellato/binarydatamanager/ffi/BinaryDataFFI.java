/*
 * Bridges script calls to the native binary download managers. Each public method copies its
 * Hashtable arguments into HashMaps and calls a singleton manager with an anonymous handler. That
 * handler packs the manager's result into a Hashtable, wraps it in a one-element Object array, and
 * executes the script's success or error Function. The shared context is pushed into
 * BinaryDataManager when the class loads and again by setContext, and getBinaryData also hands it
 * to OnlineBinaryManager on every call. Exceptions thrown by a script callback are logged and
 * swallowed inside each handler, so a faulty callback does not unwind into the manager.
 */
package com.wellato.binarydatamanager.ffi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.wellato.binarydatamanager.BinaryDownloadCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.manager.BinaryDataHandler;
import com.wellato.binarydatamanager.manager.BinaryDataManager;
import com.wellato.binarydatamanager.manager.OnlineBinaryManager;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.util.DatabaseHandler;
import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;

import java.util.HashMap;
import java.util.Hashtable;

public class BinaryDataFFI {

	static SQLiteDatabase sqlite;
	/**
	 * Shared application context, read by getBinaryData each time it starts an online download.
	 */
	public static Context context = null;
	static DatabaseHandler handler;

	static {
		// Runs once when the class loads, so BinaryDataManager has an application context before
		// any bridge method runs; setContext can replace it later.
		context = KonyMain.getAppContext();
		BinaryDataManager bdm = BinaryDataManager.getInstance();
		bdm.setContext(context);
	}

	/**
	 * Replaces the shared context and pushes it into BinaryDataManager at once;
	 * OnlineBinaryManager only receives it on the next getBinaryData call, which sets it every
	 * time.
	 */
	public static void setContext(Context c) {
		context = c;
		BinaryDataManager bdm = BinaryDataManager.getInstance();
		bdm.setContext(context);
	}

	/**
	 * Builds the nested error map that script callbacks receive under "Error"; "errorMessage" is
	 * filled from the exception's error domain, not from getMessage.
	 */
	private static HashMap<String, Object> getErrorContextFromException(
			BinaryDataException bde) {
		HashMap<String, Object> error = new HashMap<String, Object>();
		error.put("errorCode", bde.getErrorCode());
		error.put("errorMessage", bde.getErrorDomain());
		return error;
	}

	/**
	 * Starts an online download through OnlineBinaryManager and reports its four events to the
	 * matching script callbacks. Anything thrown before the task is handed over, including
	 * validation failures, is caught below and reported through the failure callback instead of
	 * being thrown to the script.
	 */
	public static void getBinaryData(Hashtable<String, String> fileParams,
			boolean streaming, Hashtable<String, Object> downloadParams,
			final Function onFileDownloadStartedCallback,
			final Function onChunkDownloadCompletedCallback,
			final Function onFileDownloadCompletedCallback,
			final Function onFileDownloadFailureCallback) {
		try {
			// Runs before any copying, so a missing required callback is reported through
			// onFileDownloadFailureCallback and no download task is created.
			validateInputs(downloadParams, streaming,
					onChunkDownloadCompletedCallback,
					onFileDownloadCompletedCallback);
			// Hashtable holds no null keys or values, so every entry copied into these HashMaps is
			// non-null.
			HashMap<String, String> fileParameters = new HashMap<String, String>(
					fileParams);
			HashMap<String, Object> downloadParameters = new HashMap<String, Object>(
					downloadParams);

			// A missing "endpointUrl" makes get return null and toString throw
			// NullPointerException, which the outer catch turns into a failure callback.
			String downloadURL = downloadParams
					.get("endpointUrl").toString();

			// The manager receives the endpoint under "URL" as well as under the original
			// "endpointUrl" key, because both stay in the copied map.
			downloadParameters.put("URL", downloadURL);

			// Set on every call, so a context replaced through setContext also reaches the online
			// manager.
			OnlineBinaryManager.getInstance().setContext(context);

			OnlineBinaryManager
					.getInstance()
					.createAndStartOnlineDownloadTask(
							fileParameters,
							streaming,
							downloadParameters,
							new IBinaryDownloadCallbacks() {

								@Override
								public void onFileDownloadStarted(String blobID) {
									if (onFileDownloadStartedCallback != null) {
										Hashtable<String, Object> result = new Hashtable<String, Object>();
										BinaryLogger
												.logDebug("[BinaryDataFFI - onFileDownloadStartedCallback] "
														+ "Started download for blobID "
														+ blobID);
										result.put("BlobID", blobID);
										Object[] resultObject = new Object[1];
										resultObject[0] = result;
										try {
											onFileDownloadStartedCallback
													.execute(resultObject);
										} catch (Exception e) {
											BinaryLogger
													.logError("[BinaryFFI - onFileDownloadStartedCallback] "
															+ "Error in invoking callback "
															+ e);
											e.printStackTrace();
										}
									} else {
										BinaryLogger
												.logWarning("[BinaryFFI - onFileDownloadStartedCallback] "
														+ "Callback not defined !");
									}
								}

								@Override
								public void onChunkDownloadCompleted(
										String blobID, Chunk chunkData) {
									if (onChunkDownloadCompletedCallback != null) {
										Hashtable<String, String> result = new Hashtable<String, String>();
										BinaryLogger
												.logDebug("[BinaryDataFFI - onChunkDownloadCompletedCallback] "
														+ "Got a chunk for download with blobID "
														+ blobID);
										result.put("BlobID", blobID);
										// Base64.DEFAULT wraps lines and ends with a newline: a
										// 3-byte chunk becomes four characters plus "\n". The
										// script side must accept that form.
										result.put("ChunkData",
												Base64.encodeToString(
														chunkData.getChunkBuffer(),
														Base64.DEFAULT));
										Object[] resultObject = new Object[1];
										resultObject[0] = result;
										try {
											onChunkDownloadCompletedCallback
													.execute(resultObject);
										} catch (Exception e) {
											BinaryLogger
													.logError("[BinaryFFI - onChunkDownloadCompletedCallback] "
															+ "Error in invoking callback "
															+ e);
											e.printStackTrace();
										}
									} else {
										BinaryLogger
												.logWarning("[BinaryFFI - onChunkDownloadCompletedCallback] "
														+ "Callback not defined !");
									}
								}

								@Override
								public void onFileDownloadCompleted(
										String blobID, String filePath) {
									if (onFileDownloadCompletedCallback != null) {
										Hashtable<String, Object> result = new Hashtable<String, Object>();
										BinaryLogger
												.logDebug("[BinaryDataFFI - onFileDownloadCompletedCallback] "
														+ "Completed file download with blobID "
														+ blobID);
										result.put("BlobID", blobID);
										// A null path is left out because Hashtable cannot store
										// it, so the script then sees only BlobID.
										if (filePath != null) {
											result.put("FilePath",
													filePath);
										}
										Object[] resultObject = new Object[1];
										resultObject[0] = result;
										try {
											onFileDownloadCompletedCallback
													.execute(resultObject);
										} catch (Exception e) {
											BinaryLogger
													.logError("[BinaryFFI - onFileDownloadCompletedCallback] "
															+ "Error in invoking callback "
															+ e);
											e.printStackTrace();
										}
									} else {
										BinaryLogger
												.logWarning("[BinaryFFI - onFileDownloadCompletedCallback] "
														+ "Callback not defined !");
									}
								}

								@Override
								public void onDownloadFailure(String blobID,
										BinaryDataException exception) {
									if (onFileDownloadFailureCallback != null) {
										Hashtable<String, Object> result = new Hashtable<String, Object>();
										BinaryLogger
												.logError("[BinaryDataFFI - onFileDownloadFailureCallback] "
														+ "Error in file download with blobID "
														+ blobID);
										// A task that could not be created fails with a null
										// blobID, which Hashtable cannot store.
										if (blobID != null) {
											result.put("BlobID", blobID);
										}
										// Nests {errorCode, errorMessage} under "Error", the same
										// shape the outer catch sends.
										result.put("Error",
												getErrorContextFromException(exception));
										Object[] resultObject = new Object[1];
										resultObject[0] = result;
										try {
											onFileDownloadFailureCallback
													.execute(resultObject);
										} catch (Exception e) {
											BinaryLogger
													.logError("[BinaryFFI - onFileDownloadFailureCallback] "
															+ "Error in invoking callback "
															+ e);
											e.printStackTrace();
										}
									} else {
										BinaryLogger
												.logWarning("[BinaryFFI - onFileDownloadFailureCallback] "
														+ "Callback not defined !");
									}
								}
							});
		} catch (Exception exception) {
			// Reached for validation errors, missing or invalid parameters, and anything
			// createAndStartOnlineDownloadTask throws synchronously; no task blob ID exists yet.
			if (onFileDownloadFailureCallback != null) {
				Hashtable<String, Object> result = new Hashtable<String, Object>();
				// Without a blob ID, the caller's "fileId" is the only identifier the failure
				// report can carry; if it is absent, the payload has just "Error".
				String fileId = null;
				if(fileParams.containsKey("fileId")) {
					fileId = fileParams.get("fileId");
				}
				BinaryLogger
						.logError("[BinaryDataFFI - onFileDownloadFailureCallback] "
								+ "Error in file download with blobID "
								+ fileId);
				if(fileId != null) {
					result.put("BlobID",
							fileId);
				}

				// Every synchronous failure is reported under CODE_BINARY_DOWNLOAD_FAILED, keeping
				// the original exception as the cause. A missing chunk callback, for example,
				// reaches the script with that code rather than
				// CODE_MISSING_CHUNK_DOWNLOAD_CALLBACK.
				BinaryDataException binaryDataException = new BinaryDataException(
						BinaryErrorConstants.CODE_BINARY_DOWNLOAD_FAILED,
						exception.getMessage(), exception, fileId);
				result.put("Error",
						getErrorContextFromException(binaryDataException));
				Object[] resultObject = new Object[1];
				resultObject[0] = result;
				try {
					onFileDownloadFailureCallback.execute(resultObject);
				} catch (Exception e) {
					BinaryLogger
							.logError("[BinaryFFI - onFileDownloadFailureCallback] "
									+ "Error in invoking callback " + e);
					e.printStackTrace();
				}
			} else {
				BinaryLogger
						.logWarning("[BinaryFFI - onFileDownloadFailureCallback] "
								+ "Callback not defined !");
			}
		}
	}

	/**
	 * Checks only the callback that the chosen mode needs: the chunk callback when streaming,
	 * otherwise the completion callback. The started and failure callbacks are always optional,
	 * and downloadParams is not checked here. The thrown exception carries a NullPointerException
	 * naming the missing callback and a null final argument.
	 */
	private static void validateInputs(
			Hashtable<String, Object> downloadParams, boolean streaming,
			Function onChunkDownloadCompletedCallback,
			Function onFileDownloadCompletedCallback) throws BinaryDataException {

		if (streaming) {
			if (onChunkDownloadCompletedCallback == null) {
				throw new BinaryDataException(
						BinaryErrorConstants.CODE_MISSING_CHUNK_DOWNLOAD_CALLBACK,
						BinaryErrorConstants.MSG_MISSING_CHUNK_DOWNLOAD_CALLBACK,
						new NullPointerException(
								"onChunkDownloadCompletedCallback"), null);
			}
		} else {
			if (onFileDownloadCompletedCallback == null) {
				throw new BinaryDataException(
						BinaryErrorConstants.CODE_MISSING_FILE_DOWNLOAD_COMPLETION_CALLBACK,
						BinaryErrorConstants.MSG_MISSING_FILE_DOWNLOAD_COMPLETION_CALLBACK,
						new NullPointerException(
								"onFileDownloadCompletedCallback"), null);
			}
		}
	}

	/**
	 * Registers a download task for one binary column of the row selected by the primary-key map.
	 * The script learns the resulting blob ID only through successCallback, and the pause, resume,
	 * cancel and start methods take such an ID.
	 */
	public static void createTask(String databaseName, String tableName,
			String binaryColumnName, Hashtable<String, String> pkTableObject,
			Hashtable<String, Object> downloadConfigObject,
			final Function successCallback, final Function errorCallback) {

		// pkTableObject and downloadConfigObject must be non-null, because the HashMap copy
		// constructor throws on null. That exception is not caught here and reaches the script
		// caller.
		HashMap<String, String> pkMap = new HashMap<String, String>(pkTableObject);
		HashMap<String, Object> dcMap = new HashMap<String, Object>(
				downloadConfigObject);

		BinaryLogger.logDebug(String.format(
				"[BinaryDataFFI - createTask] Creating downloadTask for %s tablename %s with binaryColName %s "
						+ "with primary keys %s ", databaseName, tableName,
				binaryColumnName, pkMap));
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.createTask(databaseName, tableName, binaryColumnName,
				pkMap, dcMap, new BinaryDataHandler() {

					@Override
					public void onCreateTask(String blobID,
							boolean success, HashMap<String, Object> error) {
						Hashtable<String, Object> result = new Hashtable<String, Object>();
						// On success the payload is {BlobID}. On failure it is {Error: manager's
						// error map} with no BlobID, so error must be non-null for Hashtable.put.
						if (success) {
							BinaryLogger.logDebug("[BinaryDataFFI - createTask] Created task with blobID "
									+ blobID);
							result.put("BlobID", blobID);
							Object[] resultObject = new Object[1];
							resultObject[0] = result;
							try {
								// A null callback is skipped silently here, unlike getBinaryData,
								// which logs a warning for an undefined callback.
								if (successCallback != null) {
									successCallback.execute(resultObject);
								}
							} catch (Exception e) {
								BinaryLogger.logError("[BinaryFFI - createTask] Error in invoking successCallback "
										+ e);
								e.printStackTrace();
							}
						} else {
							result.put("Error", error);
							BinaryLogger
									.logError("[BinaryDataFFI - createTask] error in creating task "
											+ error);
							Object[] resultObject = new Object[1];
							resultObject[0] = result;
							try {
								if (errorCallback != null) {
									errorCallback.execute(resultObject);
								}
							} catch (Exception e) {
								BinaryLogger.logError("[BinaryFFI - createTask] Error in invoking errorCallback "
										+ e);
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Starts the download registered under blobId. The script gets {BlobID, FilePath} on success
	 * or {BlobID, Error} on failure, once the manager calls onDownloadComplete.
	 */
	public static void startDownload(String blobId,
			final Function successCallback, final Function errorCallback) {
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.startDownload(blobId, new BinaryDataHandler() {

			@Override
			public void onDownloadComplete(String blobID, boolean success,
					String filePath, HashMap<String, Object> error) {
				BinaryLogger
						.logDebug("[BinaryDataFFI - startDownload] onDownloadComplete invoked for "
								+ blobID);
				Object[] resultObject = new Object[1];
				Hashtable<String, Object> result = new Hashtable<String, Object>();
				// BlobID is put before the success check, so both payloads carry it; blobID itself
				// must be non-null.
				result.put("BlobID", blobID);
				if (success) {
					BinaryLogger
							.logInfo("[BinaryDataFFI - startDownload] filePath saved is "
									+ filePath);
					// On success, filePath must be non-null, since Hashtable.put rejects null
					// values.
					result.put("FilePath", filePath);
					resultObject[0] = result;
					try {
						if (successCallback != null) {
							successCallback.execute(resultObject);
						}
					} catch (Exception e) {
						BinaryLogger.logError("[BinaryFFI - startDownload] Error in invoking successCallback "
								+ e);
						e.printStackTrace();
					}
				} else {
					// The manager's error map is nested, not merged: the script reads
					// result.Error.errorCode and similar fields, provided the manager uses those
					// keys.
					result.put("Error", error);
					resultObject[0] = result;
					try {
						if (errorCallback != null) {
							errorCallback.execute(resultObject);
						}
					} catch (Exception e) {
						BinaryLogger.logError("[BinaryFFI - startDownload] Error in invoking errorCallback "
								+ e);
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Pauses the download for blobId and forwards the manager's output map to the script on
	 * success, or its error map on failure.
	 */
	public static void pauseDownload(String blobId,
			final Function successCallback, final Function errorCallback) {
		BinaryLogger.logTrace("[BinaryDataFFI - pauseDownload] Entered pauseDownload for blobId " + blobId);
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.pauseDownload(blobId, new BinaryDataHandler() {

			@Override
			public void onDownloadPaused(String blobID, boolean success,
					HashMap<String, Object> output,
					HashMap<String, Object> error) {
				BinaryLogger
						.logInfo("[BinaryDataFFI - pauseDownload] onDownloadPaused invoked for "
								+ blobID);
				BinaryLogger
						.logInfo("[BinaryDataFFI - pauseDownload] outputContext "
								+ output + " errorContext " + error);
				Object[] resultObject = new Object[1];
				Hashtable<String, Object> result = new Hashtable<String, Object>();
				result.put("BlobID", blobID);
				if (success) {
					// Output entries are merged flat beside BlobID. An output key named "BlobID"
					// would overwrite the one put above, and a null output map would throw
					// NullPointerException from putAll.
					result.putAll(output);
					resultObject[0] = result;
					try {
						if (successCallback != null) {
							successCallback.execute(resultObject);
						}
					} catch (Exception e) {
						BinaryLogger.logError("[BinaryFFI - pauseDownload] Error in invoking successCallback "
								+ e);
						e.printStackTrace();
					}
				} else {
					result.put("Error", error);
					resultObject[0] = result;
					try {
						if (errorCallback != null) {
							errorCallback.execute(resultObject);
						}
					} catch (Exception e) {
						BinaryLogger.logError("[BinaryFFI - pauseDownload] Error in invoking errorCallback "
								+ e);
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Uses the same onDownloadComplete hook and payload shape as startDownload, so the script
	 * cannot tell from the payload whether the result came from a start or a resume.
	 */
	public static void resumeDownload(String blobId,
			final Function successCallback, final Function errorCallback) {
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.resumeDownload(blobId, new BinaryDataHandler() {

			@Override
			public void onDownloadComplete(String blobID, boolean success,
					String filePath, HashMap<String, Object> error) {
				BinaryLogger
						.logDebug("[BinaryDataFFI - resumeDownload] onDownloadComplete invoked for "
								+ blobID);
				Object[] resultObject = new Object[1];
				Hashtable<String, Object> result = new Hashtable<String, Object>();
				result.put("BlobID", blobID);
				// Logged before the success check, so a failed resume logs whatever path the
				// manager passed, possibly null.
				BinaryLogger
						.logDebug("[BinaryDataFFI - resumeDownload] filePath saved is "
								+ filePath);
				// Success needs a non-null filePath, and failure a non-null error map, for the
				// Hashtable puts below.
				if (success) {
					result.put("FilePath", filePath);
					resultObject[0] = result;
					try {
						if (successCallback != null) {
							successCallback.execute(resultObject);
						}
					} catch (Exception e) {
						BinaryLogger.logError("[BinaryFFI - resumeDownload] Error in invoking successCallback "
								+ e);
						e.printStackTrace();
					}
				} else {
					result.put("Error", error);
					resultObject[0] = result;
					try {
						if (errorCallback != null) {
							errorCallback.execute(resultObject);
						}
					} catch (Exception e) {
						BinaryLogger.logError("[BinaryFFI - resumeDownload] Error in invoking errorCallback "
								+ e);
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Cancels through the manager's stopDownload. The script gets {BlobID} on success or {BlobID,
	 * Error} on failure.
	 */
	public static void cancelDownload(String blobId,
			final Function successCallback, final Function errorCallback) {
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.stopDownload(blobId, new BinaryDataHandler() {
			@Override
			public void onDownloadCancelled(String blobId, boolean success,
					HashMap<String, Object> error) {
				BinaryLogger
						.logInfo("[BinaryDataFFI - cancelDownload] onDownloadCancelled invoked for "
								+ blobId + " errorContext " + error);
				Object[] resultObject = new Object[1];
				Hashtable<String, Object> result = new Hashtable<String, Object>();
				result.put("BlobID", blobId);
				// Chooses the callback first and swaps to errorCallback only on failure, so one
				// guarded execute serves both outcomes.
				Function callback = successCallback;
				if (!success) {
					result.put("Error", error);
					callback = errorCallback;
				}
				resultObject[0] = result;
				try {
					if (callback != null) {
						callback.execute(resultObject);
					}
				} catch (Exception e) {
					BinaryLogger.logError("[BinaryFFI - cancelDownload] Error in invoking callback "
							+ e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Looks up the stored file path for one binary column of a row. The error payload differs from
	 * the other methods: it carries no BlobID, and the manager's error entries sit at the top
	 * level rather than under "Error".
	 */
	public static void getBinaryDataFilePath(String databaseName,
			String tableName, String binaryColumnName,
			Hashtable<String, String> pkTableObject, final Function successCallback,
			final Function errorCallback) {

		HashMap<String, String> pkMap = new HashMap<String, String>(pkTableObject);
		BinaryLogger.logInfo(String
				.format("[BinaryDataFFI - getBinaryDataFilePath] getBinaryDataFilePath "
						+ "for %s tablename %s with binaryColName %s with primary keys %s ",
						databaseName, tableName, binaryColumnName, pkMap));
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.getBinaryDataFilePath(databaseName, tableName,
				binaryColumnName, pkMap, new BinaryDataHandler() {

					@Override
					public void onFilePathReceived(boolean success,
							String filePath, HashMap<String, Object> errorContext) {
						Object[] resultObject = new Object[1];
						Hashtable<String, Object> result = new Hashtable<String, Object>();
						if (success) {
							result.put("FilePath", filePath);
							resultObject[0] = result;
							try {
								if (successCallback != null) {
									successCallback.execute(resultObject);
								}
							} catch (Exception e) {
								BinaryLogger.logError("[BinaryFFI - getBinaryDataFilePath] "
										+ "Error in invoking successCallback " + e);
								e.printStackTrace();
							}
						} else {
							// Replaces result with a copy of errorContext. For example,
							// {errorCode, errorMessage} reaches the script as those two top-level
							// keys, and a null errorContext would make the copy constructor throw.
							result = new Hashtable<String, Object>(errorContext);
							resultObject[0] = result;
							try {
								if (errorCallback != null) {
									errorCallback.execute(resultObject);
								}
							} catch (Exception e) {
								BinaryLogger.logError("[BinaryFFI - getBinaryDataFilePath] "
										+ "Error in invoking errorCallback " + e);
								e.printStackTrace();
							}
						}
					}
				});

	}

	/**
	 * Delegates straight to the manager, with no callback and no result sent back to the script.
	 */
	public static void clearBinaryDataManagerState() {
		BinaryLogger
				.logInfo("[BinaryDataFFI - clearBinaryDataManagerState] Clearning BinaryDataManager state. ");
		BinaryDataManager bdm = BinaryDataManager.getInstance();
		bdm.clearBinaryDataManagerState();
	}

	/**
	 * Deletes the stored binary for one row and column. The manager's output or error map is
	 * flattened into the script payload, and no BlobID is added.
	 */
	public static void deleteBinaryObject(String databaseName, String tableName,
			String binaryColumnName, Hashtable<String, String> primaryKeyTable,
			Hashtable<String, Object> options, final Function successCallback,
			final Function errorCallback) {

		HashMap<String, String> pkMap = new HashMap<String, String>(primaryKeyTable);
		// options must be non-null, because the HashMap copy constructor throws on null before the
		// manager is reached.
		HashMap<String, Object> opts = new HashMap<String, Object>(options);

		BinaryLogger.logDebug(String
				.format("[BinaryDataFFI - deleteBinaryObject] delete binary for %s tablename %s with binaryColName %s "
						+ "with primary keys %s ", databaseName, tableName,
						binaryColumnName, pkMap));
		BinaryDataManager binaryDataManager = BinaryDataManager.getInstance();
		binaryDataManager.deleteBinaryObject(databaseName, tableName,
				binaryColumnName, pkMap, opts, new BinaryDataHandler() {

					@Override
					public void onBinaryDeleteComplete(boolean success,
							HashMap<String, Object> outputContext, HashMap<String, Object> errorContext) {
						Hashtable<String, Object> result = new Hashtable<String, Object>();
						Object[] resultObject = new Object[1];
						BinaryLogger
								.logInfo("[BinaryDataFFI deleteBinaryObject] onBinaryDeleteComplete with output "
										+ outputContext + " and error " + errorContext);
						// Both maps are merged with putAll, so whichever map matches the outcome
						// must be non-null and must not hold null values, which Hashtable rejects.
						if (success) {
							result.putAll(outputContext);
							resultObject[0] = result;
							try {
								if (successCallback != null) {
									successCallback.execute(resultObject);
								}
							} catch (Exception e) {
								BinaryLogger.logError("[BinaryFFI - deleteBinaryObject] Error in invoking successCallback "
										+ e);
								e.printStackTrace();
							}
						} else {
							result.putAll(errorContext);
							resultObject[0] = result;
							try {
								if (errorCallback != null) {
									errorCallback.execute(resultObject);
								}
							} catch (Exception e) {
								BinaryLogger.logError("[BinaryFFI - deleteBinaryObject] Error in invoking errorCallback "
										+ e);
								e.printStackTrace();
							}
						}
					}
				});
	}

}
