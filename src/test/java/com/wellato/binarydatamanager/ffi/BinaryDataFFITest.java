/*
 * Checks BinaryDataFFI's database calls against the host database that ScriptHost creates.
 * createTask links a photos row to a new konysyncBLOBSTOREMANAGER record, and
 * getBinaryDataFilePath gives a path only once that record holds one. deleteBinaryObject marks the
 * record and deletes the file only when asked, and clearBinaryDataManagerState makes startDownload
 * reject earlier tasks. Results are read from the ok and error Callbacks in the order the calls
 * report them.
 */
package com.wellato.binarydatamanager.ffi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;

import java.io.File;
import java.util.Hashtable;

public class BinaryDataFFITest extends ScriptHost {

    @Test
    public void createTaskLinksTheRowToANewRecord() throws Exception {
        String blobId = createTask(2, 1000);

        // The BlobID is the record's id, and the same value is stored in the row's blobref_image
        // column.
        assertEquals(blobId, blobref(2));
        assertEquals("101", record(blobId).get("state"));
        assertEquals(TABLE, record(blobId).get("tableName"));

        Callback ok = new Callback();
        Callback err = new Callback();
        // Row 9 is not among the photos rows 1 to 3, so only the error callback fires, with code
        // 5004.
        BinaryDataFFI.createTask(DB, TABLE, COLUMN, pk(9), config(1000), ok, err);
        assertEquals(5004, errorCode(err.next()));
        assertTrue(ok.results.isEmpty());
    }

    @Test
    public void getBinaryDataFilePathGivesThePathOnceDownloaded() throws Exception {
        Callback ok = new Callback();
        Callback err = new Callback();
        BinaryDataFFI.getBinaryDataFilePath(DB, TABLE, COLUMN, pk(9), ok, err);
        assertEquals(5004, err.next().get("errorCode"));
        BinaryDataFFI.getBinaryDataFilePath(DB, TABLE, COLUMN, pk(1), ok, err);
        // Row 1 exists but has no task yet, which gives 5001 rather than the 5004 of a missing
        // row.
        assertEquals(5001, err.next().get("errorCode"));

        String blobId = createTask(1, 1000);
        BinaryDataFFI.getBinaryDataFilePath(DB, TABLE, COLUMN, pk(1), ok, err);
        // A task that is only created still gives 5001.
        assertEquals(5001, err.next().get("errorCode"));

        ContentValues values = new ContentValues();
        values.put("state", 50);
        values.put("localPath", "/stored/path");
        // Once the record has state 50 and a localPath, the call returns that path as it is
        // stored.
        update(blobId, values);
        BinaryDataFFI.getBinaryDataFilePath(DB, TABLE, COLUMN, pk(1), ok, err);
        assertEquals("/stored/path", ok.next().get("FilePath"));
    }

    @Test
    public void deleteBinaryObjectMarksTheRecordAndDeletesTheFileOnlyWhenAsked() throws Exception {
        File kept = folder.newFile("kept");
        File deleted = folder.newFile("deleted");
        String[] blobIds = {createTask(1, 1000), createTask(2, 1000)};
        File[] files = {kept, deleted};
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("state", 50);
            values.put("localPath", files[i].getPath());
            update(blobIds[i], values);
        }

        for (int i = 0; i < 2; i++) {
            Hashtable<String, Object> options = new Hashtable<>();
            // Row 1 keeps its file and row 2 asks for it to be deleted; both records end with
            // state 201 either way.
            options.put("shouldDeleteBeforeSyncSession", i == 1);
            Callback ok = new Callback();
            BinaryDataFFI.deleteBinaryObject(DB, TABLE, COLUMN, pk(i + 1), options, ok, new Callback());
            Hashtable<String, Object> result = ok.next();
            assertEquals(blobIds[i], result.get("BlobID"));
            assertEquals(i == 1, result.get("IsFileDeleted"));
            assertEquals(true, result.get("IsBinaryRecordMarkedForDelete"));
            assertEquals("201", record(blobIds[i]).get("state"));
        }
        assertTrue(kept.exists());
        assertFalse(deleted.exists());
    }

    @Test
    public void clearBinaryDataManagerStateForgetsCreatedTasks() throws Exception {
        String blobId = createTask(1, 1000);
        BinaryDataFFI.clearBinaryDataManagerState();

        Callback err = new Callback();
        BinaryDataFFI.startDownload(blobId, new Callback(), err);
        // After clearing, the BlobID created earlier is unknown to startDownload, which fails with
        // 5003.
        assertEquals(5003, errorCode(err.next()));
    }
}
