package com.wellato.binarydatamanager.constant;

import java.util.HashMap;

/**
 * Class encapsulating constants needed by binary data manager.
 */
public class BinaryConstants {

    /**
     * File operation Status
     * Used by Binary Download manager.
     */
    public static int DOWNLOAD_NOT_STARTED = 101;
    public static int DOWNLOAD_STARTED = 102;
    public static int DOWNLOAD_FAILED = 103;
    public static int DOWNLOAD_PAUSED = 104;
    /**
     * This code lies outside the 101–104 run of download codes, so state checks must compare
     * against the constant rather than test a numeric range.
     */
    public static int FILE_AVAILABLE = 50;
    /**
     * DELETE_ACCEPTED is never put into states, so states.get(DELETE_ACCEPTED) returns null and
     * any caller showing the text needs its own fallback.
     */
    public static int DELETE_ACCEPTED = 201;

    /**
     * Filled once, by the static block below, from the values the status fields hold at class
     * initialization. These fields are not final, so reassigning one later leaves the map keyed by
     * its old value.
     */
    public static HashMap<Integer, String> states = new HashMap<>();

    static {
        // Keys are boxed int codes. If two status fields ever held the same value, the later put
        // would overwrite the earlier text.
        states.put(DOWNLOAD_NOT_STARTED, "Download not started");
        states.put(DOWNLOAD_STARTED, "Download Started");
        states.put(DOWNLOAD_FAILED, "Download failed");
        states.put(DOWNLOAD_PAUSED, "Download paused");
        states.put(FILE_AVAILABLE, "File is available");
    }

    /**
     * Number of worker threads
     */
    public static final int WORKER_THREAD_SIZE = 5;

    /**
     * Number of retry attempts to download a chunk in case of failure
     */
    public static final int RETRY_ATTEMPTS = 3;

    /**
     * Number of chunks that can be downloaded in parallel
     */
    public static final int MAX_PARALLEL_DOWNLOADS = 5;

    /**
     * Standard byte chunk size used for download operation
     */
    public static final int DEFAULT_CHUNK_SIZE = 1024 * 1024;

    /**
     * Blob ID for the binary field respectively
     */
    public static final String BLOB_ID = "BlobID";

    /**
     * Total number of bytes currently downloaded for the blob id field
     */
    public static final String TOTAL_BYTES_DOWNLOADED = "TotalBytesDownloaded";

    /**
     * Absolute file path of the file anme for the binary field
     */
    public static final String FILE_PATH = "FilePath";

    /**
     * File Size of the file in bytes for the binary field
     */
    public static final String FILE_SIZE = "FileSize";

    /**
     * Constant used to validate null file path updates to file system manager
     */
    public static final String NULL_FILE_PATH = "";

    /**
     * Default path of the download directory where all the downloads are stored
     */
    public static final String PARENT_DIRECTORY_PATH = "/data/data/%s/downloads/";

    /**
     * Default path of the blobs directory
     */
    public static final String BLOB_DIRECTORY_PATH = "/data/data/%s/blobs/";

    /**
     * Name of the primary key table field in binary metaData table
     */
    public static final String PRIMARY_KEY_TABLE = "PrimaryKeyTable";

    /**
     * Name of the binary field row in binary metaData table
     */
    public static final String BINARY_COLUMN = "BinaryColumn";

    /**
     * Simple table name for entity table
     */
    public static final String TABLE_NAME = "TableName";

    public static final String SCOPE_NAME = "ScopeName";

    /**
     * Name of the source database attribute in binary meta data table
     */
    public static final String SOURCE_DB = "SourceDB";

    /**
     * Name of the chunk size to be used for download operation of a particular blob id
     */
    public static final String CHUNK_SIZE = "ChunkSize";

    /**
     * Name of the total file size for the blob id
     */
    public static final String TOTAL_FILE_SIZE = "TotalFileSize";

    /**
     * Download url for the download operation
     */
    public static final String DOWNLOAD_URL = "URL";

    /**
     * Authorisation header field key
     */
    public static final String KONY_AUTH_HEADER = "X-Kony-Authorization";

    /**
     * Http headers field
     */
    public static final String HEADERS = "Headers";

    /**
     * Http header key for content type
     */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Range header value template
     */
    public static final String RANGE_HEADER_VALUE = "bytes=%d-%d";

    /**
     * Range header key
     */
    public static final String RANGE_HEADER = "Range";

    // ------------------------------- Export Partial Record Streaming Callbacks -------------------------------
    public static final String CLIENT_ID = "ClientID";
    public static final String SESSION_ID = "SessionID";
    public static final String ASTERISK = "*";
    public static final String DATA_CHUNK = "DataChunk";
    public static final String IS_DOWNLOAD_COMPLETE = "IsDownloadComplete";
    public static final String CHUNK_OFFSET = "ChunkOffset";
    public static final String CHUNK_DATA = "ChunkData";
    public static final String CHUNK_END_BYTE = "ChunkEndByte";

    /**
     * Constants for Response JS object
     */
    public static final String ERROR = "Error"; //error
    /**
     * Lookups by these keys are exact and case-sensitive, so "opstatus" must stay lower case and
     * the two keys below must stay camel case, unlike the capitalized keys above.
     */
    public static final String OP_STATUS = "opstatus"; //operationStatus
    public static final String HTTP_STATUS_CODE = "httpStatusCode";
    public static final String ENDPOINT_URL = "endpointUrl";

    /**
     * Empty byte buffer used to represent streaming file unavailable in DB case
     */
    public static final byte[] EMPTY_BUFFER = new byte[0];

    /**
     * Constant encapsulating the literal streaming
     */
    public static final String STREAMING = "Streaming";
    // --------------------------------------------------------------------------------------------------------

    // ----------------------------- Keys to fetch object instances from global state cache ---------------------
    /**
     * Key used to fetch binary download callbacks object fetched from global state cache.
     */
    public static final String BINARY_DOWNLOAD_CALLBACKS = "BinaryDownloadCallbacks";

    /**
     * Key used to fetch sync BLOB database instance fetched from global state cache.
     */
    public static final String KONY_SYNC_BLOB_STORE_MANAGER = "konysyncBLOBSTOREMANAGER";

    /**
     * Key used to fetch online BLOB database instance fetched from global state cache.
     */
    public static final String KONY_ONLINE_BLOB_STORE_MANAGER = "konyOnlineBLOBSTOREMANAGER";
    // --------------------------------------------------------------------------------------------------------

    public static final String FILE_ID = "fileId";
}
