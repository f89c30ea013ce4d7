/*
 * Sets up, before each test under Robolectric, what the module expects from its host. That means
 * the application context for KonyMain and BinaryDataFFI, cleared module state and global headers,
 * emptied blobs and downloads folders, and host.db with photos rows 1 to 3 and an empty
 * konysyncBLOBSTOREMANAGER table. Tests start BinaryFileServer over a temporary served folder,
 * usually behind a Gate that records and can hold requests. They read results back through
 * Callback queues and direct queries on host.db, and stopHost releases any held request before
 * stopping the server.
 */
package com.wellato.binarydatamanager.ffi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.konylabs.android.KonyMain;
import com.konylabs.vm.Function;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.wellato.binarydatamanager.manager.OnlineBinaryManager;
import com.wellato.binarydatamanager.util.BinaryAsyncHttpClient;
import com.wellato.server.BinaryFileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The script host's part for the tests and the example: it gives the module this test's context, creates the
 * host's database (table photos with rows 1 to 3 and konysyncBLOBSTOREMANAGER), and serves files
 * through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScriptHost {

    /**
     * Every database call into BinaryDataFFI names these, and a row's link lives in the column
     * blobref_image.
     */
    protected static final String DB = "host.db";
    protected static final String TABLE = "photos";
    protected static final String COLUMN = "image";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Context context;
    protected File served;
    protected HttpServer server;
    protected String serverUrl;
    protected Gate gate;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        KonyMain.setAppContext(context);
        BinaryDataFFI.setContext(context);
        // Both the FFI and the OnlineBinaryManager singleton are cleared, so no task from a
        // previous test is still known.
        BinaryDataFFI.clearBinaryDataManagerState();
        OnlineBinaryManager.getInstance().clearBinaryDataManagerState();
        // globalHeaders is static, so headers added during one test would otherwise reach the next
        // one's requests.
        BinaryAsyncHttpClient.globalHeaders.clear();
        for (String dir : new String[] {"blobs", "downloads"}) {
            // listFiles gives null when the folder does not exist yet, hence the empty array.
            File[] files = new File("/data/data/" + context.getPackageName() + "/" + dir).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        SQLiteDatabase db = context.openOrCreateDatabase(DB, 0, null);
        // CREATE TABLE without IF NOT EXISTS fails on a table that is already there, so this needs
        // a new database for each test.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, blobref_" + COLUMN + " TEXT)");
        // Tests look records up by id = BlobID, so the AUTOINCREMENT id is what the module hands
        // back as the BlobID.
        db.execSQL("CREATE TABLE konysyncBLOBSTOREMANAGER (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " tableName TEXT, columnName TEXT, state INTEGER, size INTEGER, localPath TEXT)");
        for (int id = 1; id <= 3; id++) {
            db.execSQL("INSERT INTO " + TABLE + " (id) VALUES (?)", new Object[] {id});
        }
        db.close();
        served = folder.newFolder("served");
        // The gate forwards every request it records to a BinaryFileServer handler over the served
        // folder.
        gate = new Gate(new BinaryFileServer(served));
    }

    @After
    public void stopHost() {
        // Counts down first, so that a handler thread still waiting on the latch finishes instead
        // of staying blocked.
        gate.release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the server stand-in behind the gate, or behind the given handler. */
    protected void startServer(HttpHandler handler) throws IOException {
        server = BinaryFileServer.start(handler);
        // The URL ends with a slash, so callers append paths such as files/${fileId} or a bare
        // file name.
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected void startServer() throws IOException {
        startServer(gate);
    }

    protected static void respond(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // HttpServer reads -1 as no body, while a length of 0 would mean a chunked reply.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Writes size random bytes to the served file at path. */
    protected byte[] serve(String path, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded by the size, so the same size always gives the same bytes, across tests and runs.
        new Random(size).nextBytes(bytes);
        File file = new File(served, path);
        // Paths may contain folders, which are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    protected static Hashtable<String, String> pk(int id) {
        Hashtable<String, String> pk = new Hashtable<>();
        pk.put("id", String.valueOf(id));
        return pk;
    }

    /** The download config a script passes: server URL, scope and chunk size (a Double). */
    protected Hashtable<String, Object> config(double chunkSize) {
        Hashtable<String, Object> config = new Hashtable<>();
        // Before startServer there is no URL, so the key is left out rather than put as null.
        if (serverUrl != null) {
            config.put("URL", serverUrl);
        }
        config.put("ScopeName", "scope");
        // A Double here, unlike the string ChunkSize of getBinaryData's params.
        config.put("ChunkSize", chunkSize);
        return config;
    }

    /** createTask for the row, as a script calls it; returns the BlobID. */
    protected String createTask(int id, double chunkSize) throws InterruptedException {
        Callback ok = new Callback();
        BinaryDataFFI.createTask(DB, TABLE, COLUMN, pk(id), config(chunkSize), ok, new Callback());
        // Blocks until the ok callback fires, for at most 20 seconds. The error callback is thrown
        // away, so a failed createTask shows up as the "no callback" assertion.
        return (String) ok.next().get("BlobID");
    }

    /** The konysyncBLOBSTOREMANAGER record of blobId, or null. */
    protected Map<String, String> record(String blobId) {
        return row("SELECT * FROM konysyncBLOBSTOREMANAGER WHERE id = ?", blobId);
    }

    protected String blobref(int id) {
        return row("SELECT * FROM " + TABLE + " WHERE id = ?", String.valueOf(id)).get("blobref_" + COLUMN);
    }

    /**
     * Opens and closes its own connection for each query. It gives every column as a string, or
     * null when no row matches.
     */
    private Map<String, String> row(String sql, String arg) {
        SQLiteDatabase db = context.openOrCreateDatabase(DB, 0, null);
        try (Cursor c = db.rawQuery(sql, new String[] {arg})) {
            if (!c.moveToFirst()) {
                return null;
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            return row;
        } finally {
            db.close();
        }
    }

    protected void update(String blobId, ContentValues values) {
        SQLiteDatabase db = context.openOrCreateDatabase(DB, 0, null);
        // Matches on the record id, which is the BlobID.
        db.update("konysyncBLOBSTOREMANAGER", values, "id = ?", new String[] {blobId});
        db.close();
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    protected static int errorCode(Hashtable<String, Object> result) {
        // Error results hold a map under Error with an Integer errorCode. A result without it
        // makes this throw NullPointerException rather than fail an assertion.
        return (Integer) ((Map<String, Object>) result.get("Error")).get("errorCode");
    }

    /** A script callback that keeps each Hashtable it receives. */
    protected static class Callback implements Function {
        /**
         * Unbounded, so a callback on a module thread never waits; tests poll it in arrival order.
         */
        final BlockingQueue<Hashtable<String, Object>> results = new LinkedBlockingQueue<>();

        @Override
        @SuppressWarnings("unchecked")
        public Object[] execute(Object[] args) {
            results.add((Hashtable<String, Object>) args[0]);
            return null;
        }

        Hashtable<String, Object> next() throws InterruptedException {
            Hashtable<String, Object> result = results.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback", result);
            return result;
        }
    }

    /** Records each request's headers; holds request number hold until release. */
    protected static class Gate implements HttpHandler {
        final HttpHandler target;
        /**
         * Synchronized because HttpServer runs handlers on its own threads. Each request adds to
         * both lists together, so index i names the same request in each.
         */
        final List<Headers> requests = Collections.synchronizedList(new ArrayList<Headers>());
        final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * The request number to hold, counted from 1. The default 0 holds none, since the size is
         * at least 1 once a request is added.
         */
        volatile int hold;

        Gate(HttpHandler target) {
            this.target = target;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            requests.add(exchange.getRequestHeaders());
            ranges.add(exchange.getRequestHeaders().getFirst("Range"));
            // Only the request whose number equals hold waits. Once release is counted down, that
            // latch never blocks again.
            if (requests.size() == hold) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            target.handle(exchange);
        }

        void awaitHeld() throws InterruptedException {
            // Fails if no request was held within 20 seconds, for example when hold is larger than
            // the number of requests.
            assertTrue("request not held", held.await(20, TimeUnit.SECONDS));
        }
    }
}
