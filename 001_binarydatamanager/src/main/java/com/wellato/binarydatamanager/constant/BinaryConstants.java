/*
 * Holds shared constants for the binary download code: integer download-state codes with a label
 * map filled once at class load, plus the string keys, header names and format templates that
 * tasks use to pass values through their context maps and HTTP requests.
 */
package com.wellato.binarydatamanager.constant;

import java.util.HashMap;

public class BinaryConstants {

public static int DOWNLOAD_NOT_STARTED = 101;
public static int DOWNLOAD_STARTED = 102;
public static int DOWNLOAD_FAILED = 103;
public static int DOWNLOAD_PAUSED = 104;
public static int FILE_AVAILABLE = 50;
public static int DELETE_ACCEPTED = 201;

/**
 * Filled in the static block from the state fields' values at class load; DELETE_ACCEPTED gets no
 * label, so looking it up returns null.
 */
public static HashMap<Integer, String> states = new HashMap<Integer, String>();

    
static {        
states.put(DOWNLOAD_NOT_STARTED, "Download not started");
states.put(DOWNLOAD_STARTED, "Download Started");
states.put(DOWNLOAD_FAILED, "Download failed");
states.put(DOWNLOAD_PAUSED, "Download paused");
states.put(FILE_AVAILABLE, "File is available");
}


public static final int WORKER_THREAD_SIZE = 5; 
public static final int RETRY_ATTEMPTS = 3;
public static final int MAX_PARALLEL_DOWNLOADS = 5;
public static final String BLOB_ID = "BlobID";
public static final String TOTAL_BYTES_DOWNLOADED = "TotalBytesDownloaded";
public static final String FILE_PATH = "FilePath";

public static final String NULL_FILE_PATH = "";
public static final String PARENT_DIRECTORY_PATH = "/data/data/%s/blobs/";
public static final String PRIMARY_KEY_TABLE = "PrimaryKeyTable";
public static final String BINARY_COLUMN = "BinaryColumn";
public static final String TABLE_NAME = "TableName";
public static final String SCOPE_NAME = "ScopeName";
public static final String SOURCE_DB = "SourceDB";
public static final String CHUNK_SIZE = "ChunkSize";
public static final String TOTAL_FILE_SIZE = "TotalFileSize";
public static final String DOWNLOAD_URL = "URL";
public static final String KONY_AUTH_HEADER = "X-Kony-Authorization";
public static final String HEADERS = "Headers";
/**
 * Filled with String.format using start and end byte offsets; for example 0 and 1023 give
 * "bytes=0-1023".
 */
public static final String RANGE_HEADER_VALUE = "bytes=%d-%d";
public static final String RANGE_HEADER = "Range";
public static final String CLIENT_ID = "ClientID";
public static final String SESSION_ID = "SessionID";
public static final String ASTERISK = "*";
/**
 * Zero-length buffer that DataPersistentTask wraps in a Chunk as its end-of-data marker.
 */
public static final byte[] EMPTY_BUFFER = new byte[0];
}
