/*
 * Drives the download entry points of BinaryDataFFI and BinaryDataManager.getBinary against a
 * local HTTP server. It checks the stored bytes, the record's state string and the error codes
 * that each path reports. Each test starts a server, serves or scripts replies, makes a task for a
 * row with createTask, then reads results from Callback objects or blocking queues. The shared
 * gate records request headers and Range values and holds requests on its release latch, so tests
 * can pause, cancel or restart a transfer part-way.
 */
package com.wellato.binarydatamanager.ffi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.wellato.binarydatamanager.BinaryDownloadCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.manager.BinaryDataManager;
import com.wellato.binarydatamanager.misc.Chunk;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 4 to 7 and 11: a row's binary downloaded from the sync server in chunks of 1000 bytes. */
public class SyncDownloadTest extends ScriptHost {

    /**
     * Returns the first result delivered to the success callback; the error callback is created
     * but never read, so this helper only suits downloads expected to succeed.
     */
    private Hashtable<String, Object> download(String blobId) throws InterruptedException {
        Callback ok = new Callback();
        Callback err = new Callback();
        BinaryDataFFI.startDownload(blobId, ok, err);
        return ok.next();
    }

    /** The first error of a failed download, as the error callback receives it. */
    @SuppressWarnings("unchecked")
    private BinaryDataException downloadError(String blobId) throws InterruptedException {
        Callback err = new Callback();
        BinaryDataFFI.startDownload(blobId, new Callback(), err);
        // The error result carries a map under Error whose ErrorContext list holds the throwables;
        // the first one is cast to BinaryDataException, so any other first entry throws
        // ClassCastException.
        Map<String, Object> error = (Map<String, Object>) err.next().get("Error");
        return (BinaryDataException) ((List<Throwable>) error.get("ErrorContext")).get(0);
    }

    /** Starts row 1's download of 2500 served bytes; returns its BlobID once request hold waits. */
    private String startHeld(int hold, Callback done) throws Exception {
        startServer();
        gate.hold = hold;
        // 2500 bytes at chunk size 1000 take three range requests; the tests using hold 2 find the
        // first 1000-byte chunk on disk while the next request waits, and hold 1 keeps the first
        // request waiting.
        serve("photos/1", 2500);
        String blobId = createTask(1, 1000);
        BinaryDataFFI.startDownload(blobId, done, new Callback());
        // Returns only after the gate reports a held request, so the task is mid-transfer when the
        // caller acts on it.
        gate.awaitHeld();
        return blobId;
    }

    private static byte[] read(Object path) throws Exception {
        // Paths come back in result maps as Object; anything but a String fails the cast.
        return Files.readAllBytes(Paths.get((String) path));
    }

    @Test
    public void startDownloadStoresTheServedBytes() throws Exception {
        startServer();
        byte[] bytes = serve("photos/1", 2500);
        String blobId = createTask(1, 1000);

        Hashtable<String, Object> result = download(blobId);
        assertEquals(blobId, result.get("BlobID"));
        assertArrayEquals(bytes, read(result.get("FilePath")));
        // The state string 50 is what a completed download leaves, and the record's localPath must
        // equal the FilePath in the result.
        assertEquals("50", record(blobId).get("state"));
        assertEquals(result.get("FilePath"), record(blobId).get("localPath"));

        // The host marks the binary to be fetched again: the ended task gives way to a new one.
        ContentValues values = new ContentValues();
        values.put("state", 101);
        values.put("localPath", "");
        update(blobId, values);
        // createTask hands back the same BlobID, so the record is reused rather than a second one
        // being made.
        assertEquals(blobId, createTask(1, 1000));
        assertArrayEquals(bytes, read(download(blobId).get("FilePath")));
    }

    @Test
    public void aWaitingDownloadStartsOnceASlotIsFree() throws Exception {
        // Each request is logged and then blocked on the release latch before the gate answers, so
        // started downloads stay in flight and the number of logged requests shows how many run at
        // once.
        startServer(exchange -> {
            gate.requests.add(exchange.getRequestHeaders());
            try {
                gate.release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            gate.target.handle(exchange);
        });
        SQLiteDatabase db = context.openOrCreateDatabase(DB, 0, null);
        // Rows 4 to 7 are added so the loop below has seven rows to make tasks for.
        for (int id = 4; id <= 7; id++) {
            db.execSQL("INSERT INTO " + TABLE + " (id) VALUES (?)", new Object[] {id});
        }
        db.close();
        // Both arrays are indexed by row id 1 to 7; slot 0 is unused.
        String[] blobIds = new String[8];
        Callback[] done = new Callback[8];
        for (int id = 1; id <= 7; id++) {
            serve("photos/" + id, 1000);
            blobIds[id] = createTask(id, 1000);
            done[id] = new Callback();
            if (id == 7) {
                // Rows 1 to 5 run and row 6 waits; pausing row 1 frees a slot for row 7.
                waitFor(() -> gate.requests.size() == 5);
                Callback paused = new Callback();
                BinaryDataFFI.pauseDownload(blobIds[1], paused, new Callback());
                // Waiting on the pause result makes sure the slot is free before row 7 starts.
                paused.next();
            }
            BinaryDataFFI.startDownload(blobIds[id], done[id], new Callback());
        }
        // One countDown releases every blocked request; row 1 is left unchecked because it was
        // paused, while rows 6 and 7 must finish too.
        gate.release.countDown();
        for (int id = 2; id <= 7; id++) {
            assertEquals(blobIds[id], done[id].next().get("BlobID"));
        }
    }

    @Test
    public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
        Callback done = new Callback();
        String blobId = startHeld(2, done);

        Callback paused = new Callback();
        BinaryDataFFI.pauseDownload(blobId, paused, new Callback());
        Hashtable<String, Object> result = paused.next();
        assertEquals(blobId, result.get("BlobID"));
        // The pause result points at the partial file, which holds exactly the first 1000-byte
        // chunk.
        assertEquals(1000, read(result.get("FilePath")).length);
        assertEquals("104", record(blobId).get("state"));

        // Resuming reports to done, the callback first given to startHeld.
        BinaryDataFFI.resumeDownload(blobId, done, new Callback());
        assertArrayEquals(read(served + "/photos/1"), read(done.next().get("FilePath")));
        // Index 2 is the third request the gate saw: the resumed download asks for bytes
        // 1000-1999, so it continues from the 1000 bytes on disk rather than from zero.
        assertEquals("bytes=1000-1999", gate.ranges.get(2));
        assertEquals("50", record(blobId).get("state"));
    }

    @Test
    public void cancelDownloadDeletesThePartialFileAndTheRecord() throws Exception {
        String blobId = startHeld(2, new Callback());
        // The partial file sits under the app's blobs folder, named by the BlobID.
        final File partial = new File("/data/data/" + context.getPackageName() + "/blobs/" + blobId);
        // Waiting until the first chunk is written gives cancel a partial file to delete.
        waitFor(() -> partial.length() == 1000);

        Callback ok = new Callback();
        BinaryDataFFI.cancelDownload(blobId, ok, new Callback());
        assertEquals(blobId, ok.next().get("BlobID"));
        assertFalse(partial.exists());
        assertNull(record(blobId));
        // The row's blob reference is expected to read NULL once its task is cancelled.
        assertEquals("NULL", blobref(1));

        // A task that never started can be cancelled too, with the same success result.
        String notStarted = createTask(2, 1000);
        BinaryDataFFI.cancelDownload(notStarted, ok, new Callback());
        assertEquals(notStarted, ok.next().get("BlobID"));
        assertNull(record(notStarted));
        assertEquals("NULL", blobref(2));
    }

    @Test
    public void getBinaryDownloadsInOneCallAndReportsToItsCallbacks() throws Exception {
        startServer();
        byte[] bytes = serve("photos/1", 2500);
        final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<BinaryDataException> failures = new LinkedBlockingQueue<>();
        // Started and completed reports go to one queue in order and failures to another; chunk
        // progress is ignored.
        IBinaryDownloadCallbacks callbacks = new IBinaryDownloadCallbacks() {
            public void onFileDownloadStarted(String blobId) {
                reports.add("started " + blobId);
            }

            public void onChunkDownloadCompleted(String blobId, Chunk chunk) {
            }

            public void onFileDownloadCompleted(String blobId, String absFilePath) {
                reports.add(absFilePath);
            }

            public void onDownloadFailure(String blobId, BinaryDataException e) {
                failures.add(e);
            }
        };

        BinaryDataManager.getInstance().getBinary(serverUrl, false, options(1), callbacks);
        // poll returns null after 20 seconds without a report, which then fails the assertion
        // instead of hanging.
        String started = reports.poll(20, TimeUnit.SECONDS);
        assertEquals("started " + blobref(1), started);
        String path = reports.poll(20, TimeUnit.SECONDS);
        assertArrayEquals(bytes, read(path));
        assertEquals("50", record(blobref(1)).get("state"));

        // No file was served for row 2; the failure is expected as 6002 wrapping an inner 6003,
        // the code startDownload gives in serverErrorsFailTheDownload.
        BinaryDataManager.getInstance().getBinary(serverUrl, false, options(2), callbacks);
        BinaryDataException failure = failures.poll(20, TimeUnit.SECONDS);
        assertEquals(6002, failure.getErrorCode());
        assertEquals(6003, ((BinaryDataException) failure.getInnerExceptions().get(0)).getErrorCode());

        // A null server URL is expected to fail with 6005.
        BinaryDataManager.getInstance().getBinary(null, false, options(3), callbacks);
        assertEquals(6005, failures.poll(20, TimeUnit.SECONDS).getErrorCode());
    }

    private HashMap<String, Object> options(int id) {
        // Both config(1000) and pk(id) are copied into new HashMaps, so adding the database,
        // table, column and key entries leaves the originals unchanged.
        HashMap<String, Object> options = new HashMap<>(config(1000));
        options.put("SourceDB", DB);
        options.put("TableName", TABLE);
        options.put("BinaryColumn", COLUMN);
        options.put("PrimaryKeyTable", new HashMap<>(pk(id)));
        return options;
    }

    @Test
    public void serverErrorsFailTheDownload() throws Exception {
        startServer();
        String blobId = createTask(1, 1000);
        assertEquals(6003, downloadError(blobId).getErrorCode());
        assertEquals("103", record(blobId).get("state"));

        // The first server is stopped before the second one starts.
        server.stop(0);
        // Every request gets a 206 with 1000 zero bytes and no Content-Range set by this handler,
        // which is expected to fail with 6004; both failures leave state 103.
        startServer(exchange -> respond(exchange, 206, "application/octet-stream", new byte[1000]));
        blobId = createTask(2, 1000);
        assertEquals(6004, downloadError(blobId).getErrorCode());
        assertEquals("103", record(blobId).get("state"));
    }

    @Test
    public void aJsonReplyFailsTheDownloadOnlyWhenItReportsAnError() throws Exception {
        final byte[] json = "{\"name\":\"photo\"}".getBytes(StandardCharsets.UTF_8);
        startServer(exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // The row id is the query's last parameter: id=1 gets JSON with error true, id=2 plain
            // JSON with a JSON content type, and any other id the same JSON with no content type
            // set.
            if (query.endsWith("id=1")) {
                respond(exchange, 200, "application/json; charset=utf-8",
                        "{\"d\":{\"error\":true,\"mfcode\":\"E1\",\"msg\":\"denied\"}}".getBytes(StandardCharsets.UTF_8));
            } else if (query.endsWith("id=2")) {
                respond(exchange, 200, "application/json", json);
            } else {
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
                exchange.close();
            }
        });

        // Only the reply whose JSON reports an error fails, with 6002; both other JSON replies are
        // stored unchanged as the file's bytes.
        assertEquals(6002, downloadError(createTask(1, 1000)).getErrorCode());
        assertArrayEquals(json, read(download(createTask(2, 1000)).get("FilePath")));
        assertArrayEquals(json, read(download(createTask(3, 1000)).get("FilePath")));
    }

    @Test
    public void unknownSizeEndsOnAnEmptyPart() throws Exception {
        final byte[] bytes = new byte[2500];
        Arrays.fill(bytes, (byte) 7);
        startServer(exchange -> {
            // substring(6) drops the bytes= prefix; both bounds are clamped to the 2500-byte
            // array, so 2000-2999 gets 500 bytes and 3000-3999 gets start 2500 and end 2500, an
            // empty part.
            String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
            int start = Math.min(Integer.parseInt(range[0]), bytes.length);
            int end = Math.min(Integer.parseInt(range[1]) + 1, bytes.length);
            // The total is sent as *, so the size is never given; the download is expected to end
            // at the empty part with all 2500 bytes stored.
            exchange.getResponseHeaders().set("Content-Range", "bytes " + range[0] + "-" + range[1] + "/*");
            respond(exchange, 206, "application/octet-stream", Arrays.copyOfRange(bytes, start, end));
        });
        String blobId = createTask(1, 1000);

        assertArrayEquals(bytes, read(download(blobId).get("FilePath")));
        assertEquals("50", record(blobId).get("state"));
    }

    @Test
    public void opstatus14047IsFollowedToTheTemplatesEndpoint() throws Exception {
        byte[] bytes = serve("photos_1", 2500);
        startServer(exchange -> {
            // Paths outside /scope/ go to the gate; under /scope/, GET answers opstatus 14047 and
            // any other method answers a template with httpStatusCode 309, an endpoint pattern and
            // an extra header.
            if (!exchange.getRequestURI().getPath().startsWith("/scope/")) {
                gate.handle(exchange);
            } else if (exchange.getRequestMethod().equals("GET")) {
                respond(exchange, 200, "application/json", "{\"opstatus\":14047}".getBytes(StandardCharsets.UTF_8));
            } else {
                String template = "{\"opstatus\":0,\"httpStatusCode\":309,\"endpointUrl\":\"" + serverUrl
                        + "${TableName}_${BlobID}\",\"headers\":{\"X-Redirected\":\"yes\"}}";
                respond(exchange, 200, "application/json", template.getBytes(StandardCharsets.UTF_8));
            }
        });
        String blobId = createTask(1, 1000);

        assertArrayEquals(bytes, read(download(blobId).get("FilePath")));
        // The first request the gate saw carries the template's header and asks for the first
        // chunk, so the template's URL and headers drove the chunked download.
        assertEquals("yes", gate.requests.get(0).getFirst("X-Redirected"));
        assertEquals("bytes=0-999", gate.ranges.get(0));
    }

    @Test
    public void operationsCheckTheTaskAndItsState() throws Exception {
        Callback done = new Callback();
        String running = startHeld(1, done);
        Callback err = new Callback();
        // Starting a task that is already running fails with 5006; the held request is then
        // released so the first download can finish.
        BinaryDataFFI.startDownload(running, new Callback(), err);
        assertEquals(5006, errorCode(err.next()));
        gate.release.countDown();
        assertEquals(running, done.next().get("BlobID"));

        String notStarted = createTask(2, 1000);
        // Pausing a task that never started fails with 5001.
        BinaryDataFFI.pauseDownload(notStarted, new Callback(), err);
        assertEquals(5001, errorCode(err.next()));

        BinaryDataFFI.cancelDownload("99", new Callback(), err);
        // An unknown BlobID still comes back in the error result, with code 5003.
        Hashtable<String, Object> result = err.next();
        assertEquals("99", result.get("BlobID"));
        assertEquals(5003, errorCode(result));
        // err.results must be empty afterwards, so each call above produced exactly one error
        // result.
        assertTrue(err.results.isEmpty());
    }
}
