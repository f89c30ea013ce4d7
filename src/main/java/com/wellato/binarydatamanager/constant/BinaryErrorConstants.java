package com.wellato.binarydatamanager.constant;

/**
 * Class encapsulating all error messages specific to binary data manager.
 */
public class BinaryErrorConstants {

    // ------------------------------------------- MobileFabric Specific -----------------------------------------------------------------------
    public static final int MF_METHOD_NOT_SUPPORTED = 14047;
    // -----------------------------------------------------------------------------------------------------------------------------------------

    // ------------------------------------------- Invalid Binary State Operations -------------------------------------------------------------
    /**
     * Code representing invalid binary state error
     */
    public static final int CODE_INVALID_STATE_FOR_BINARY_OPERATION = 5001;

    /**
     * Code representing invalid binary state error during download position
     */
    public static final int CODE_INVALID_STATE_FOR_DOWNLOAD_TASK_CREATION = 5002;

    /**
     * Code representing download task could not be created
     */
    public static final int CODE_DOWNLOAD_TASK_NOT_CREATED = 5003;

    /**
     * Code representing binary record does not exist
     */
    public static final int CODE_BINARY_RECORD_DOES_NOT_EXIST = 5004;

    /**
     * Code representing null value received for binary operation
     */
    public static final int CODE_NULL_DOWNLOAD_TASK_ID_RECEIVED = 5005;

    /**
     * Code thrown when a download task is attempted to be re-started
     */
    public static final int CODE_TASK_ALREADY_STARTED_EXCEPTION = 5006;

    /**
     * Error message thrown when a binary record is in invalid operation state
     */
    public static final String MSG_INVALID_STATE_FOR_BINARY_OPERATION = "Binary record is in invalid state to perform the operation ";

    /**
     * Error message thrown when a binary record is in invalid operation state
     */
    public static final String MSG_INVALID_STATE_FOR_DOWNLOAD_TASK_CREATION = "Binary record can't be downloaded in the state ";

    /**
     * Error message thrown when a download task could not be created
     */
    public static final String MSG_DOWNLOAD_TASK_NOT_CREATED = "Download task is not created!! ";

    /**
     * Error message thrown when a binary record does not exist in table
     */
    public static final String MSG_BINARY_RECORD_DOES_NOT_EXIST = "Binary record doesn't exist for the given primary keys ";

    /**
     * Error message thrown when null wa received from the server during a binary operation
     */
    public static final String MSG_NULL_DOWNLOAD_TASK_ID_RECEIVED = "Null value received for the binary operation ";

    /**
     * Error message thrown when a download task is attempted to be re-started
     */
    public static final String MSG_TASK_ALREADY_STARTED_EXCEPTION = "Download Task is already started! ";
    //-----------------------------------------------------------------------------------------------------------------------------------------

    //-------------------------------------------- Network Errors(6xxx) ---------------------------------------------------------------------
    /**
     * Error code returned when client cannot connect to the server
     */
    public static final int CODE_FAILED_TO_CONNECT_TO_SERVER = 6001;

    /**
     * Error code returned when download operation of binary failed
     */
    public static final int CODE_BINARY_DOWNLOAD_FAILED = 6002;

    /**
     * Error code returned for generic http errors
     */
    public static final int CODE_HTTP_REQUEST_FAILED = 6003;

    /**
     * Error code returned to indicate that Content-Range response header was not received from the server.
     */
    public static final int CODE_CONTENT_RANGE_NOT_RECEIVED = 6004;

    /**
     * Error code returned to indicate server URL is missing
     */
    public static final int CODE_MISSING_SERVER_URL = 6005;

    /**
     * Error message returned when client cannot connect to the server
     */
    public static final String MSG_FAILED_TO_CONNECT_TO_SERVER = "Cannot connect to the server ";

    /**
     * Error message returned when download operation of binary failed
     */
    public static final String MSG_BINARY_DOWNLOAD_FAILED = "Download operation of binary failed ";

    /**
     * Error message returned for generic http errors
     */
    public static final String MSG_HTTP_REQUEST_FAILED = "Network operation failed ";

    /**
     * Error message returned to indicate that Content-Range response header was not received from the server.
     */
    public static final String MSG_CONTENT_RANGE_NOT_RECEIVED = "Content-Range response header not received from the server.";

    /**
     * Error message returned to indicate server URL is missing
     */
    public static final String MSG_MISSING_SERVER_URL = "Missing server url";
    //-----------------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------- Database Errors(7xxx) -----------------------------------------------------------------------
    /**
     * Error code returned for binary operation failed due to sql errors
     */
    public static final int CODE_SQLITE_EXECUTE_FAILED = 7001;

    /**
     * Error code returned when template parsing fails
     */
    public static final int CODE_TEMPLATE_PARSING = 10003;

    /**
     * Error message returned for binary operation failed due to database errors
     */
    public static final String MSG_SQLITE_EXECUTE_FAILED = "Binary operation failed due to SQL query ";
    //-----------------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------- Local Storage Errors(80xx) ------------------------------------------------------------------
    /**
     * Error code returned for generic IO based operations
     */
    public static final int CODE_FILE_OPERATION_FAILED = 8001;

    /**
     * Error message returned for generic IO based operations
     */
    public static final String MSG_FILE_OPERATION_FAILED = "Binary operation failed due to IO Operation ";
    //-----------------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------- Download Thread Errors(90xx) ----------------------------------------------------------------
    /**
     * Error code returned when binary download operation is interrupted
     */
    public static final int CODE_DOWNLOAD_OPERATION_INTERRUPTED = 9001;

    /**
     * Error code returned when onChunkDownloadCompleted callback is not supplied
     */
    public static final int CODE_MISSING_CHUNK_DOWNLOAD_CALLBACK = 9501;

    /**
     * Error code returned when onFileDownloadCompleted callback is not supplied
     */
    public static final int CODE_MISSING_FILE_DOWNLOAD_COMPLETION_CALLBACK = 9502;

    /**
     * Error code returned when a download request is received for file which is already in queue
     */
    public static final int CODE_DOWNLOAD_NOT_STARTED_ALREADY_EXISTS_IN_QUEUE = 10002;

    /**
     * Error message returned when binary download operation is interrupted
     */
    public static final String MSG_DOWNLOAD_OPERATION_INTERRUPTED = "Binary download operation is interrupted ";

    /**
     * Error message returned when onChunkDownloadCompleted callback is not supplied
     */
    public static final String MSG_MISSING_CHUNK_DOWNLOAD_CALLBACK = "onChunkDownloadCompletedCallback is null or undefined";

    /**
     * Error message returned when onFileDownloadCompleted callback is not supplied
     */
    public static final String MSG_MISSING_FILE_DOWNLOAD_COMPLETION_CALLBACK = "onFileDownloadCompletedCallback is null or undefined";

    /**
     * Error message scenario when file already exists on the fc
     */
    public static final String MSG_FILE_EXISTS_ABORTING_DOWNLOAD = "File is already downloaded - hence aborting download";

    /**
     * Error message returned when a download request is received for file which is already in queue
     */
    public static final String MSG_DOWNLOAD_NOT_STARTED_ALREADY_EXISTS_IN_QUEUE = "File download already in progress";

    /**
     * Error message returned when template file parsing fails
     */
    public static final String MSG_TEMPLATE_PARSING = "Template Parsing error";
    //-----------------------------------------------------------------------------------------------------------------------------------------
}
