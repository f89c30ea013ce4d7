/*
 * Manages binary (blob) objects stored in SQLite: a parent table row points to a blob record
 * through a column named "blobref_" plus the binary column name, and the blob store manager table
 * keeps each blob's local path, size and state. Every database-facing public method opens a
 * DatabaseHandler directly or through a helper, does its work, and closes the database and handler
 * in a finally block, so no connection outlives a call. SQLException is wrapped into
 * BinaryDataException. The three-way result of getBlobRef drives the branching in file path
 * lookup, download task creation and deletion. New blob records are always inserted first, and
 * their id is then written into the parent row.
 */
package com.wellato.binarydatamanager.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.wellato.binarydatamanager.constant.BinaryConstants;
import com.wellato.binarydatamanager.constant.BinaryErrorConstants;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.misc.BinaryLogger;
import com.wellato.binarydatamanager.util.DatabaseHandler;
import com.wellato.binarydatamanager.util.FileHandler;
import com.wellato.binarydatamanager.util.SQLiteUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class is specific to the Binary fetch download tasks
 * and has all the helper methods required to Download Binary
 */
public class DownloadTaskUtil {

    /**
     * Method to get the metadata for binary download based on the input parameters passed
     * @param context
     * @param dbname
     * @param blobId
     * @return HashMap which contaisn the metadata info for the binary download
     * @throws BinaryDataException
     */
    public static HashMap<String, String> getMetadataForBinaryDownload(Context context, String dbname, String blobId) throws BinaryDataException {

        // Both start as null so the finally block closes only what was actually opened before a
        // failure.
        DatabaseHandler dbHandler = null;
        SQLiteDatabase sqlite = null;

        try {
            // A fresh handler is opened per call; the database and the handler are closed in
            // finally, database first.
            dbHandler = new DatabaseHandler(context, dbname, 1);
            sqlite = dbHandler.getWritableDatabase();

            HashMap<String, String> whereClause = new HashMap<>();
            // The blob record is found by its "id" column, which holds the same value the parent
            // row stores in its blobref column.
            whereClause.put("id",blobId);

            // Returns an empty map when no blob record has this id, so callers must check for keys
            // before reading them.
            return getBinaryMetadata(sqlite, whereClause);
        } catch (SQLException sqle) {
            // Failures are reported with the blob id attached so the caller can tell which binary
            // failed.
            throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                    BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, sqle, blobId);
        } finally {
            if (sqlite != null) {
                sqlite.close();
            }
            if (dbHandler != null) {
                dbHandler.close();
            }
        }
    }


    /**
     * Reads the first matching blob record into a map with the keys FilePath, FileSize, state and
     * TotalBytesDownloaded, all as strings; the map stays empty when nothing matches. SQLException
     * is not caught here but passes up to the public caller, which wraps it. The cursor is closed
     * by try-with-resources whether or not a row is found.
     */
    private static HashMap<String, String> getBinaryMetadata(SQLiteDatabase sqlite, HashMap<String, String> whereClause) {

        HashMap<String, String> response = new HashMap<>();
        // No column list is passed, unlike getBinaryState, because several columns are read from
        // the row.
        try (Cursor c = SQLiteUtil.executeSelect(sqlite, "konysyncBLOBSTOREMANAGER",null,whereClause)) {

            // Only the first row is used, since "id" identifies a single blob record.
            if(c.moveToFirst()) {
                response.put("FilePath", c.getString(c.getColumnIndex("localPath")));
                response.put("FileSize", c.getString(c.getColumnIndex("size")));
                response.put("state", c.getString(c.getColumnIndex("state")));

                String filePath = response.get("FilePath");
                // TotalBytesDownloaded is measured from the file on disk at localPath. It can
                // differ from the stored size column.
                long totalBytesDownloaded = new FileHandler(filePath).getFileSize();

                response.put("TotalBytesDownloaded", String.valueOf(totalBytesDownloaded));
            }
        }
        return response;
    }

    /**
     * Method to clear the metadata for the binary object and delete the binary mapping from konysyncBLOBSTOREMANAGER
     * @param context
     * @param dbname
     * @param tableName
     * @param binaryColumnName
     * @param blobId
     * @return number of binary metadata records deleted
     */
    public static int clearBinaryMetadata(Context context, String dbname, String tableName, String binaryColumnName, String blobId) throws BinaryDataException {
        // Clears the link in two steps: it clears the parent's reference first, then deletes the
        // blob record only if exactly one parent row was changed.
        DatabaseHandler dbHandler = null;
        SQLiteDatabase sqlite = null;

        try {
            dbHandler = new DatabaseHandler(context, dbname, 1);
            sqlite = dbHandler.getWritableDatabase();

            HashMap<String,String> pkTableToUpdateParentTable = new HashMap<>();
            // The where clause matches on the reference column rather than the parent's primary
            // key, so it selects whichever parent rows point at this blob id.
            pkTableToUpdateParentTable.put(String.format("blobref_%s",binaryColumnName),blobId);

            HashMap<String,String> valuesToBeSet = new HashMap<>();
            // The text "NULL" is written. getBlobRef treats it the same as a real null and reports
            // 0, meaning no binary reference.
            valuesToBeSet.put(String.format("blobref_%s",binaryColumnName),"NULL");

            int recordsUpdated = SQLiteUtil.executeUpdate(sqlite, tableName, valuesToBeSet, pkTableToUpdateParentTable);

            // If zero rows or more than one row were updated, the blob record is kept and the
            // method falls through to return 0.
            if(recordsUpdated == 1){
                HashMap<String,String> pkTableToDeleteBinaryMeta = new HashMap<>();
                pkTableToDeleteBinaryMeta.put("id",blobId);

                //one parent Table record gets one Binary deletion. Other records will have different blobIds
                // so no worry on deleting multiple records

                return SQLiteUtil.executeDelete(sqlite,"konysyncBLOBSTOREMANAGER",pkTableToDeleteBinaryMeta);
            }

        } catch (SQLException sqle) {
            throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                    BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, sqle, blobId);
        } finally {
            if (sqlite != null) {
                sqlite.close();
            }
            if (dbHandler != null) {
                dbHandler.close();
            }
        }
        // Reached when the parent update did not touch exactly one row. For example, if no parent
        // row holds this blob id, nothing is deleted and 0 is returned.
        return 0;
    }

    /**
     * Method to get the file path for the binary object based on the input parameters passed
     * @param context
     * @param databaseName
     * @param tableName
     * @param binaryColumnName
     * @param primaryKeyTable
     * @return filePath
     */
    public static String getFilePathForBinary(Context context, String databaseName,
                                                String tableName, String binaryColumnName, HashMap<String, String> primaryKeyTable) throws BinaryDataException{

        String filePath=null;
        long blobRef = -1;

        DatabaseHandler dbHandler = null;
        SQLiteDatabase sqlite = null;

        try {
            dbHandler = new DatabaseHandler(context, databaseName, 1);
            // Only a read is needed here. The connection is closed in finally before the blob
            // metadata is fetched on a second connection.
            sqlite = dbHandler.getReadableDatabase();

            blobRef = getBlobRef(sqlite,  tableName,  binaryColumnName, primaryKeyTable);

        } catch (SQLException sqle) {

            BinaryLogger.logDebug("[DownloadTaskUtil getFilePathForBinary] SQLiteException thrown "+sqle);

            throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                    BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, sqle, null);

        } finally {
            if (sqlite != null) {
                sqlite.close();
            }
            if (dbHandler != null) {
                dbHandler.close();
            }
        }

        BinaryLogger.logDebug("[DownloadTaskUtil getFilePathForBinary] blobRef received "+blobRef);

        // -1 means no parent row matched primaryKeyTable. The map is included in the message so
        // the missing key is visible.
        if(blobRef == -1){
            BinaryLogger.logDebug("[DownloadTaskUtil getFilePathForBinary] blobref = -1 throwing exception record doesn't exist");

            throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                    String.format("%s - %s",BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, primaryKeyTable), null);
        }
        else if(blobRef == 0){
            // 0 means the parent row exists but has no blob record yet, so there is no file to
            // return.
            BinaryLogger.logDebug("[DownloadTaskUtil getFilePathForBinary] blobref = 0 throwing exception binary not downloaded");

            throw new BinaryDataException(BinaryErrorConstants.CODE_INVALID_STATE_FOR_BINARY_OPERATION,
                    String.format("%s %s",BinaryErrorConstants.MSG_INVALID_STATE_FOR_BINARY_OPERATION,"Binary File Not Downloaded."), String.valueOf(blobRef));
        }
        else{
            BinaryLogger.logDebug("[DownloadTaskUtil getFilePathForBinary] blobref = "+blobRef+" Checking konysyncBLOBSTOREMANAGER");

            // Opens its own connection, because the one used for getBlobRef was already closed in
            // finally.
            HashMap<String,String> binaryMeta = getMetadataForBinaryDownload(context, databaseName, String.valueOf(blobRef));

            BinaryLogger.logDebug("[DownloadTaskUtil getFilePathForBinary] binaryMeta received for blobref "+blobRef+" is "+binaryMeta);

            // The path is returned only when the stored state, parsed as an integer, equals
            // FILE_AVAILABLE. If no blob record exists, the map is empty, and the else branch
            // throws with "null" as the state in the message.
            if(binaryMeta.containsKey("FilePath") && binaryMeta.containsKey("state")
                    && Integer.parseInt(binaryMeta.get("state")) == BinaryConstants.FILE_AVAILABLE){

                filePath = binaryMeta.get("FilePath");
            }else{
                throw new BinaryDataException(BinaryErrorConstants.CODE_INVALID_STATE_FOR_BINARY_OPERATION,
                        String.format("%s %s",BinaryErrorConstants.MSG_INVALID_STATE_FOR_BINARY_OPERATION,binaryMeta.get("state")),String.valueOf(blobRef));
            }
        }

        return filePath;
    }

    /**
     * Method to check the binary state and create a download task for the binary object based on the input parameters passed
     * @param context
     * @param dbname
     * @param tableName
     * @param binaryColumnName
     * @param pkTable
     * @return blobId
     */
    public static String checkAndCreateDownloadTask(Context context, String dbname, String tableName, String binaryColumnName, HashMap<String, String> pkTable) throws BinaryDataException{

        DatabaseHandler dbHandler = null;
        SQLiteDatabase sqlite = null;

        try {
            dbHandler = new DatabaseHandler(context, dbname, 1);
            // One connection is used for the lookup, the insert and the parent update.
            sqlite = dbHandler.getReadableDatabase();

            long blobRef = getBlobRef(sqlite,  tableName,  binaryColumnName, pkTable);

            // Stays null when the parent row is missing or the insert fails, so callers receive
            // null rather than an exception in those cases.
            String response = null;

            if(blobRef == -1){
                BinaryLogger.logDebug("[DownloadTaskUtil checkAndCreateDownloadTask] Record doesn't exist in "+tableName+" with pkTable "+pkTable);
            }
            else if(blobRef == 0){

                // A new blob record starts in DOWNLOAD_NOT_STARTED with size "0" and an empty
                // localPath.
                long blobId = createBinaryRecord(sqlite, tableName, binaryColumnName, BinaryConstants.DOWNLOAD_NOT_STARTED);

                BinaryLogger.logDebug("[DownloadTaskUtil checkAndCreateDownloadTask] blobId generated "+blobId);

                // The code treats -1 from executeInsert as a failed insert. In that case the
                // parent row is left unlinked and null is returned.
                if(blobId != -1){

                    blobRef = blobId;

                    // The update count is only logged. The new blob id is returned even if no
                    // parent row was updated.
                    int updateResult = updateTableWithBlobRef(sqlite, tableName, binaryColumnName, blobRef, pkTable);

                    BinaryLogger.logDebug("[DownloadTaskUtil checkAndCreateDownloadTask] update table "+tableName+" with blobReference result "+updateResult);

                    response = String.valueOf(blobRef);

                }

            }else{ // blob Reference exists. Checking binary state

                // A reference already exists. The existing id is returned unless its state forbids
                // a new download task.
                response = String.valueOf(blobRef);

                HashMap<String,String> whereClause = new HashMap<>();
                whereClause.put("id",response);

                // Yields -1 when the parent points at an id with no blob record. That state does
                // not throw, so the existing id is returned.
                int state = getBinaryState(sqlite, whereClause);

                BinaryLogger.logDebug("[DownloadTaskUtil checkAndCreateDownloadTask] state for binary record is "+BinaryConstants.states.get(state));

                // A file that is already available or already downloading rejects a new task. Any
                // other state returns the existing id for reuse.
                if(state != -1 && (state == BinaryConstants.FILE_AVAILABLE || state == BinaryConstants.DOWNLOAD_STARTED)){

                    throw new BinaryDataException(BinaryErrorConstants.CODE_INVALID_STATE_FOR_DOWNLOAD_TASK_CREATION,
                            String.format("%s %s for id %s",BinaryErrorConstants.MSG_INVALID_STATE_FOR_DOWNLOAD_TASK_CREATION,BinaryConstants.states.get(state),response),response);
                }

            }
            return response;
        } catch (SQLException sqle) {

            BinaryLogger.logDebug("[DownloadTaskUtil checkAndCreateDownloadTask] SQLiteException thrown "+sqle);

            throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                    BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, sqle, null);

        } finally {
            if (sqlite != null) {
                sqlite.close();
            }
            if (dbHandler != null) {
                dbHandler.close();
            }
        }
    }

    /**
     * Generic update on its own connection, returning the number of rows that
     * SQLiteUtil.executeUpdate reports as changed.
     */
    private static int updateRecordInTable(Context context, String dbname, String tableName, HashMap<String,String> valuesToBeUpdated, HashMap<String, String> whereClause) throws BinaryDataException{

        DatabaseHandler dbHandler = null;
        SQLiteDatabase sqlite = null;

        try {
            dbHandler = new DatabaseHandler(context, dbname, 1);
            sqlite = dbHandler.getReadableDatabase();

            return SQLiteUtil.executeUpdate(sqlite, tableName, valuesToBeUpdated, whereClause);
        } catch (SQLException sqle) {

            BinaryLogger.logDebug("[DownloadTaskUtil checkAndCreateDownloadTask] SQLiteException thrown "+sqle);

            throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                    BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, sqle, null);

        } finally {
            if (sqlite != null) {
                sqlite.close();
            }
            if (dbHandler != null) {
                dbHandler.close();
            }
        }
    }

    /**
     * Method to update the metadata for the binary object based on the input parameters passed
     * @param context
     * @param dbname
     * @param blobId
     * @param valuesToBeUpdated
     * @return int
     * @throws BinaryDataException
     */
    public static int updateBinaryMetadata(Context context, String dbname, String blobId, HashMap<String,String> valuesToBeUpdated) throws BinaryDataException {

        // Targets the blob record by its "id" column. The caller supplies the column-to-value map,
        // for example a new state or localPath.
        HashMap<String,String> whereClause = new HashMap<>();
        whereClause.put("id",blobId);

        return updateRecordInTable(context, dbname, "konysyncBLOBSTOREMANAGER", valuesToBeUpdated, whereClause);
    }

    /**
     * Reads only the state column of the first matching blob record and parses it as an integer.
     * It returns -1 when no record matches.
     */
    private static int getBinaryState(SQLiteDatabase sqlite, HashMap<String, String> whereClause) throws SQLException {

        try (Cursor c = SQLiteUtil.executeSelect(sqlite, "konysyncBLOBSTOREMANAGER",new String[]{"state"},whereClause)) {

            if(c.moveToFirst()){

                return Integer.parseInt(c.getString(c.getColumnIndex("state")));
            }else{

                //Record should be there in konysyncBLOBSTOREMANAGER . But it didn't exist. Which is not a valid state
                return -1;
            }
        }

    }

    /**
     * Inserts a blob record for the given parent table and column in the given state, with size
     * "0" and an empty localPath. It returns the new id that executeInsert reports.
     */
    private static long createBinaryRecord(SQLiteDatabase sqlite, String tableName, String columnName, int state) throws SQLException {

        HashMap<String,String> valuesToBeInserted = new HashMap<>();

        valuesToBeInserted.put("tableName",tableName);
        valuesToBeInserted.put("columnName",columnName);
        valuesToBeInserted.put("state",String.valueOf(state));
        valuesToBeInserted.put("size","0");
        valuesToBeInserted.put("localPath","");

        return SQLiteUtil.executeInsert(sqlite, "konysyncBLOBSTOREMANAGER", valuesToBeInserted);
    }

    /**
     * Stores the blob id as a decimal string in the reference column of the rows matching pkTable.
     * For example, binaryColumnName "photo" and blobRef 42 set blobref_photo to "42". It returns
     * the updated row count.
     */
    private static int updateTableWithBlobRef(SQLiteDatabase sqlite, String tableName, String binaryColumnName, long blobRef, HashMap<String,String> pkTable) throws SQLException {

        String blobRefColumn = String.format("blobref_%s",binaryColumnName);

        HashMap<String,String> valuesToBeUpdated = new HashMap<>();
        valuesToBeUpdated.put(blobRefColumn,String.format("%d",blobRef));

        return SQLiteUtil.executeUpdate(sqlite, tableName, valuesToBeUpdated, pkTable);
    }

    // Returns -1 if the record doesn't exist, 0 if it has no binary reference, else the blob id
    private static long getBlobRef(SQLiteDatabase sqlite, String tableName, String binaryColumnName, HashMap<String,String> pkTable) throws SQLException {

        // The reference column name is derived the same way as in updateTableWithBlobRef and
        // clearBinaryMetadata, so all of them address the same column.
        String blobRefColumn = String.format("blobref_%s",binaryColumnName);
        String[] requiredColumns = new String[]{blobRefColumn};
        try (Cursor c = SQLiteUtil.executeSelect(sqlite, tableName,requiredColumns,pkTable)) {

            if(c.moveToFirst()){
                String blobRefValue =  c.getString(c.getColumnIndex(blobRefColumn));

                // A null value or the text "null" in any letter case both count as no reference.
                // For example, "42" parses to 42, and "NULL" gives 0.
                if(blobRefValue == null || blobRefValue.equalsIgnoreCase("NULL")){
                    return 0;
                }else{
                    return Long.parseLong(blobRefValue);
                }
            }else{
                //Record doesn't exist
                return -1;
            }
        }
    }

    /**
     * Marks a parent row's binary for deletion and returns a map with BlobID, IsFileDeleted and
     * IsBinaryRecordMarkedForDelete. When the row has no blob record yet, one is created directly
     * in DELETE_ACCEPTED and linked to the row. When a blob record exists, its local file is
     * optionally deleted, and its state is set to DELETE_ACCEPTED.
     */
    public static HashMap<String, Object> checkAndDeleteBinaryObject(Context context,
                                                                         String databaseName,
                                                                         String tableName,
                                                                         String binaryColumnName,
                                                                         HashMap<String, String> primaryKeyTable,
                                                                         HashMap<String, Object> options) throws BinaryDataException {

        DatabaseHandler dbHandler = null;
        SQLiteDatabase sqlite = null;

        HashMap<String,Object> binaryDeleteResult = new HashMap<>();

        boolean shouldDeleteBeforeSyncSession = false;

        // The option defaults to false when the key is absent. When present, it must hold a
        // Boolean.
        if(options.containsKey("shouldDeleteBeforeSyncSession")){
            shouldDeleteBeforeSyncSession = (Boolean)options.get("shouldDeleteBeforeSyncSession");
        }
        // Kept outside the try so the SQLException handler can report the id reached so far, which
        // is -1 if getBlobRef itself failed.
        long blobRef = -1;
        try {
            dbHandler = new DatabaseHandler(context, databaseName, 1);
            sqlite = dbHandler.getWritableDatabase();

            blobRef = getBlobRef(sqlite,  tableName,  binaryColumnName, primaryKeyTable);

            // A missing parent row is an error here, unlike in checkAndCreateDownloadTask. This
            // BinaryDataException is not caught by the SQLException handler below, so it reaches
            // the caller, and the connection is still closed in finally.
            if(blobRef == -1){

                BinaryLogger.logError("[DownloadTaskUtil checkAndDeleteBinaryObject] Record doesn't exist in "+tableName+" with pkTable "+primaryKeyTable);

                throw new BinaryDataException(BinaryErrorConstants.CODE_BINARY_RECORD_DOES_NOT_EXIST,
                        BinaryErrorConstants.MSG_BINARY_RECORD_DOES_NOT_EXIST, String.valueOf(blobRef));

            }else if(blobRef == 0){

                BinaryLogger.logDebug("[DownloadTaskUtil checkAndDeleteBinaryObject] Binary Object doesn't exist. Creating new record ");

                // The new record starts in DELETE_ACCEPTED, so no separate state update is needed
                // on this path.
                blobRef = createBinaryRecord(sqlite, tableName, binaryColumnName, BinaryConstants.DELETE_ACCEPTED);

                // An insert result of -1 is treated as a failure, and the error is thrown before
                // the parent row is touched.
                if(blobRef == -1){
                    throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                            BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, String.valueOf(blobRef));
                }

                updateTableWithBlobRef(sqlite, tableName, binaryColumnName, blobRef, primaryKeyTable);

                BinaryLogger.logDebug("[DownloadTaskUtil checkAndDeleteBinaryObject] update table "+tableName+" with blobID "+blobRef);

            }else{

                BinaryLogger.logDebug("[DownloadTaskUtil checkAndDeleteBinaryObject] binary object exists with blod id "+blobRef);

                HashMap<String, String> whereClause = new HashMap<>();
                whereClause.put("id",String.valueOf(blobRef));

                HashMap<String, String> valuesToBeUpdated = new HashMap<>();

                // Reads the existing record on the same open connection to get its local path.
                HashMap<String, String> binaryMeta = getBinaryMetadata(sqlite, whereClause);

                String filePath = binaryMeta.get("FilePath");

                // The file is removed now only when the caller asked for deletion before the sync
                // session. Otherwise only the record state changes.
                if(shouldDeleteBeforeSyncSession){

                    BinaryLogger.logDebug("[DownloadTaskUtil checkAndDeleteBinaryObject] deleting the file before sync session at "+filePath);

                    try {
                        new FileHandler(filePath).deleteFile();
                    } catch (IOException e) {
                        // An IOException from the file deletion is wrapped with the blob id. The
                        // database record is then left unchanged, because the update below is
                        // skipped.
                        throw new BinaryDataException(BinaryErrorConstants.CODE_FILE_OPERATION_FAILED,
                                BinaryErrorConstants.MSG_FILE_OPERATION_FAILED, e, String.valueOf(blobRef));
                    }
                }

                BinaryLogger.logDebug("[DownloadTaskUtil checkAndDeleteBinaryObject] updating the filepath " +filePath);

                // The state becomes DELETE_ACCEPTED, and localPath is written back with the value
                // read above.
                valuesToBeUpdated.put("state",String.valueOf(BinaryConstants.DELETE_ACCEPTED));
                valuesToBeUpdated.put("localPath",filePath);

                // The update count is not checked. The result map reports the record as marked
                // whenever this line completes without an exception.
                SQLiteUtil.executeUpdate(sqlite,"konysyncBLOBSTOREMANAGER",valuesToBeUpdated,whereClause);
            }

        } catch (SQLException sqle) {


            throw new BinaryDataException(BinaryErrorConstants.CODE_SQLITE_EXECUTE_FAILED,
                    BinaryErrorConstants.MSG_SQLITE_EXECUTE_FAILED, sqle, String.valueOf(blobRef));

        } finally {
            if (sqlite != null) {
                sqlite.close();
            }
            if (dbHandler != null) {
                dbHandler.close();
            }
        }

        // Reached only when no exception was thrown. BlobID is the newly created id or the
        // existing one.
        binaryDeleteResult.put("BlobID",String.valueOf(blobRef));

        // Echoes the option. In the branch that creates a new record, no file deletion is
        // attempted even when this is true.
        binaryDeleteResult.put("IsFileDeleted",shouldDeleteBeforeSyncSession);

        // Every failure path throws before this point, so this flag is true whenever a map is
        // returned.
        binaryDeleteResult.put("IsBinaryRecordMarkedForDelete",true);


        return binaryDeleteResult;

    }
}
