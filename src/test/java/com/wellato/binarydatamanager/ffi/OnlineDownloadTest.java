/*
 * Drives getBinaryData against the file server that ScriptHost starts, through BinaryDataFFI and
 * also directly through OnlineBinaryManager and OnlineDownloadTask. Four Callbacks collect the
 * started, chunk, completed and failed results of each download. The Gate records each request's
 * headers and Range and can hold one request, so that a test acts while a download is still
 * running. Files are asked for in chunks of 1000 bytes, and downloads to disk land in the app's
 * downloads folder.
 */
package com.wellato.binarydatamanager.ffi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.wellato.TaskFramework.Constants.TaskState;
import com.wellato.binarydatamanager.BinaryDownloadCallbacks.IBinaryDownloadCallbacks;
import com.wellato.binarydatamanager.exception.BinaryDataException;
import com.wellato.binarydatamanager.manager.OnlineBinaryManager;
import com.wellato.binarydatamanager.misc.Chunk;
import com.wellato.binarydatamanager.task.OnlineDownloadTask;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 1, 2 and 12: getBinaryData of a file from the file service, to disk and streamed. */
public class OnlineDownloadTest extends ScriptHost {

    /**
     * Each queue keeps the Hashtables of one getBinaryData callback, and tests take them in
     * arrival order with next().
     */
    private final Callback started = new Callback();
    private final Callback chunks = new Callback();
    private final Callback done = new Callback();
    private final Callback failed = new Callback();

    private static Hashtable<String, String> fileParams(String fileId) {
        Hashtable<String, String> fileParams = new Hashtable<>();
        fileParams.put("fileId", fileId);
        return fileParams;
    }

    /** endpointUrl under the server, chunks of 1000 bytes and one header of the script's own. */
    private Hashtable<String, Object> downloadParams(String endpoint) {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("X-App", "demo");
        Hashtable<String, Object> params = new Hashtable<>();
        // The module fills ${fileId} in the endpoint from fileParams, which is how files/${fileId}
        // reaches the served file.
        params.put("endpointUrl", serverUrl + endpoint);
        // Given as a string here, whereas config() in ScriptHost passes a Double.
        params.put("ChunkSize", "1000");
        params.put("headers", headers);
        return params;
    }

    private void getBinaryData(String fileId, boolean streaming) {
        BinaryDataFFI.getBinaryData(fileParams(fileId), streaming, downloadParams("files/${fileId}"),
                started, chunks, done, failed);
    }

    private File downloads() {
        // The downloads folder under the app's data directory, which ScriptHost empties before
        // each test.
        return new File("/data/data/" + context.getPackageName() + "/downloads");
    }

    @Test
    public void downloadsTheFileIntoTheDownloadsFolder() throws Exception {
        startServer();
        byte[] bytes = serve("report.pdf", 2500);

        getBinaryData("report.pdf", false);
        // An online download's BlobID is the fileId itself.
        assertEquals("report.pdf", started.next().get("BlobID"));
        Hashtable<String, Object> result = done.next();
        assertEquals("report.pdf", result.get("BlobID"));
        File file = new File((String) result.get("FilePath"));
        assertEquals(downloads(), file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The script's own X-App header reached the server on the first request.
        assertEquals("demo", gate.requests.get(0).getFirst("X-App"));
    }

    @Test
    public void streamsTheFileInBase64Chunks() throws Exception {
        startServer();
        byte[] bytes = serve("report.pdf", 2500);

        getBinaryData("report.pdf", true);
        Hashtable<String, Object> result = done.next();
        assertEquals("report.pdf", result.get("BlobID"));
        // Streamed results carry no FilePath: the bytes come only through the chunk callbacks,
        // which decode back to the served bytes in order.
        assertFalse(result.containsKey("FilePath"));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (Hashtable<String, Object> chunk : chunks.results) {
            assertEquals("report.pdf", chunk.get("BlobID"));
            received.write(Base64.decode((String) chunk.get("ChunkData"), Base64.DEFAULT));
        }
        assertArrayEquals(bytes, received.toByteArray());
    }

    @Test
    public void clearBinaryDataManagerStateStopsAndForgetsDownloads() throws Exception {
        startServer();
        // The second request is held, so the download is still running when the state is cleared.
        gate.hold = 2;
        byte[] bytes = serve("report.pdf", 2500);
        getBinaryData("report.pdf", false);
        gate.awaitHeld();

        OnlineBinaryManager.getInstance().clearBinaryDataManagerState();
        // Clearing removes the partial file from downloads. Only after that is the held request
        // let go, so its answer arrives once the task is gone.
        waitFor(() -> downloads().list().length == 0);
        gate.release.countDown();

        // The same fileId starts again, downloads in full and leaves a single file. It reports
        // completion once, so the cleared download never completes.
        getBinaryData("report.pdf", false);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get((String) done.next().get("FilePath"))));
        assertEquals(1, downloads().list().length);
        assertTrue(done.results.isEmpty());
    }

    @Test
    public void aStoppedDownloadEndsCancelledWithoutItsFile() throws Exception {
        startServer();
        gate.hold = 2;
        serve("report.pdf", 2500);
        final File file = new File(folder.getRoot(), "report.pdf");
        // Runs the task by hand with BlobID, URL, FilePath and ChunkSize in its input context,
        // writing into the test's temporary folder.
        OnlineDownloadTask task = new OnlineDownloadTask("report.pdf");
        task.getInputContext().put("BlobID", "report.pdf");
        task.getInputContext().put("URL", serverUrl + "files/report.pdf");
        task.getInputContext().put("FilePath", file.getPath());
        task.getInputContext().put("ChunkSize", "1000");
        final List<TaskState> states = new CopyOnWriteArrayList<>();
        task.subscribeForTaskUpdates(event -> states.add(event.getCurrentTaskState()));
        task.start();
        gate.awaitHeld();
        // The first 1000-byte chunk is on disk while the second request is held.
        waitFor(() -> file.length() == 1000);

        // Cancelled by stop, and again once the persister has deleted the file.
        task.stop();
        waitFor(() -> states.size() == 3);
        assertEquals(Arrays.asList(TaskState.Started, TaskState.Cancelled, TaskState.Cancelled), states);
        assertFalse(file.exists());
    }

    @Test
    public void aPartWithoutContentRangeFailsAndStreamsNothing() throws Exception {
        // Every request is answered 206 with 1000 bytes but no Content-Range header.
        startServer(exchange -> respond(exchange, 206, "application/octet-stream", new byte[1000]));

        getBinaryData("report.pdf", true);
        assertEquals(6002, errorCode(failed.next()));
        // No chunk reaches the script, not even after waiting a second.
        assertNull(chunks.results.poll(1, TimeUnit.SECONDS));
        assertTrue(done.results.isEmpty());
    }

    @Test
    public void aMissingRequiredCallbackFails() throws Exception {
        startServer();
        serve("report.pdf", 2500);
        for (boolean streaming : new boolean[] {false, true}) {
            // Non-streamed without the chunk callback, then streamed without the completed
            // callback: each fails with 6002 under the fileId, and the server never sees a
            // request.
            BinaryDataFFI.getBinaryData(fileParams("report.pdf"), streaming, downloadParams("files/${fileId}"),
                    started, streaming ? null : chunks, streaming ? chunks : null, failed);
            Hashtable<String, Object> result = failed.next();
            assertEquals("report.pdf", result.get("BlobID"));
            assertEquals(6002, errorCode(result));
        }
        assertTrue(gate.requests.isEmpty());
    }

    @Test
    public void aFileIdMustBeFreeAndStayInTheDownloadsFolder() throws Exception {
        startServer();
        // Holding the first request keeps report.pdf's download open. A second getBinaryData of
        // the same fileId then fails with 10002, and a fileId that climbs out with .. fails with
        // 6005.
        gate.hold = 1;
        serve("report.pdf", 2500);
        getBinaryData("report.pdf", false);
        gate.awaitHeld();

        getBinaryData("report.pdf", false);
        assertEquals(10002, errorCode(failed.next()));
        getBinaryData("../escape", false);
        assertEquals(6005, errorCode(failed.next()));
    }

    @Test
    public void aServerErrorFailsWithTheHttpErrorInside() throws Exception {
        // A JSON reply that is neither an error nor a template is an error too.
        startServer(exchange -> {
            // Only paths ending in /json get the {} reply; everything else goes through the gate,
            // where an unserved file fails.
            if (exchange.getRequestURI().getPath().endsWith("/json")) {
                respond(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                gate.handle(exchange);
            }
        });
        final LinkedBlockingQueue<BinaryDataException> failures = new LinkedBlockingQueue<>();
        // Calls the manager directly with a HashMap, so the endpoint is also copied under the URL
        // key beside endpointUrl.
        HashMap<String, Object> config = new HashMap<>(downloadParams("files/${fileId}"));
        config.put("URL", config.get("endpointUrl"));
        // missing has no served file and json gets {}. Both fail with 6002 wrapping the HTTP error
        // as the first inner exception: 6003 for missing and 10003 for json.
        for (String fileId : new String[] {"missing", "json"}) {
            OnlineBinaryManager.getInstance().createAndStartOnlineDownloadTask(new HashMap<>(fileParams(fileId)),
                    false, config, new IBinaryDownloadCallbacks() {
                        public void onFileDownloadStarted(String blobId) {
                        }

                        public void onChunkDownloadCompleted(String blobId, Chunk chunk) {
                        }

                        public void onFileDownloadCompleted(String blobId, String absFilePath) {
                        }

                        public void onDownloadFailure(String blobId, BinaryDataException e) {
                            failures.add(e);
                        }
                    });
            // Waits up to 20 seconds for the failure, since it arrives on the manager's own
            // thread.
            BinaryDataException failure = failures.poll(20, TimeUnit.SECONDS);
            assertEquals(6002, failure.getErrorCode());
            assertEquals(fileId.equals("json") ? 10003 : 6003,
                    ((BinaryDataException) failure.getInnerExceptions().get(0)).getErrorCode());
        }
    }

    @Test
    public void aTemplateReplyIsFollowedToItsEndpoint() throws Exception {
        byte[] bytes = serve("report.pdf", 2500);
        startServer(exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/files/")) {
                gate.handle(exchange);
            } else {
                // Any path outside /files/ answers a JSON template with httpStatusCode 309 that
                // names the file endpoint and adds a header.
                String template = "{\"httpStatusCode\":309,\"endpointUrl\":\"" + serverUrl
                        + "files/${fileId}\",\"headers\":{\"X-Redirected\":\"yes\"}}";
                respond(exchange, 200, "application/json", template.getBytes(StandardCharsets.UTF_8));
            }
        });

        BinaryDataFFI.getBinaryData(fileParams("report.pdf"), false, downloadParams("template"),
                started, chunks, done, failed);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get((String) done.next().get("FilePath"))));
        // The gate sees only /files/ requests, so the first one it records is already the followed
        // one: it carries the template's header and asks for bytes 0 to 999.
        assertEquals("yes", gate.requests.get(0).getFirst("X-Redirected"));
        assertEquals("bytes=0-999", gate.ranges.get(0));
    }

    @Test
    public void theServersDeviceLogLevelIsSentBackUntilItIsOff() throws Exception {
        final String[] level = {"DEBUG"};
        startServer(exchange -> {
            // Each answer sets the device log level from level[0], which the test changes between
            // downloads.
            exchange.getResponseHeaders().set("X-KONY-DEVICE-LOG-LEVEL", level[0]);
            gate.handle(exchange);
        });
        serve("report.pdf", 2500);
        serve("small", 500);

        getBinaryData("report.pdf", false);
        done.next();
        // The first request goes out without the header, and the next one sends back the DEBUG
        // level that the first answer gave.
        assertNull(gate.requests.get(0).getFirst("X-KONY-DEVICE-LOG-LEVEL"));
        assertEquals("DEBUG", gate.requests.get(1).getFirst("X-KONY-DEVICE-LOG-LEVEL"));

        // Two downloads of the 500-byte file after the switch to OFF; the last request follows an
        // OFF answer and carries no level.
        level[0] = "OFF";
        getBinaryData("small", false);
        done.next();
        getBinaryData("small", false);
        done.next();
        assertNull(gate.requests.get(gate.requests.size() - 1).getFirst("X-KONY-DEVICE-LOG-LEVEL"));
    }
}
