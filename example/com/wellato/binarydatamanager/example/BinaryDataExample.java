package com.wellato.binarydatamanager.example;

import android.util.Base64;

import com.konylabs.vm.Function;
import com.wellato.binarydatamanager.ffi.BinaryDataFFI;
import com.wellato.binarydatamanager.ffi.ScriptHost;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the script host's part, under Robolectric. ScriptHost, the tests' host, gives the module
 * the application context and creates the host's database; this serves the file given with -Dfile
 * through the server stand-in and calls BinaryDataFFI as a script would, printing every result.
 */
public class BinaryDataExample extends ScriptHost {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final List<String> downloaded = new ArrayList<>();
    private double chunkSize;

    /** A script callback: prints the Hashtable it receives (ChunkData as its decoded length). */
    private Function print(final String name) {
        return new Function() {
            @Override
            public Object[] execute(Object[] args) {
                Hashtable<?, ?> result = new Hashtable<>((Hashtable<?, ?>) args[0]);
                Object chunk = result.get("ChunkData");
                if (chunk != null) {
                    ((Map<Object, Object>) (Map<?, ?>) result).put("ChunkData",
                            Base64.decode((String) chunk, Base64.DEFAULT).length + " bytes");
                }
                Object filePath = result.get("FilePath");
                if (filePath != null && !downloaded.contains(filePath) && new File((String) filePath).isFile()) {
                    downloaded.add((String) filePath);
                }
                System.out.println(name + ": " + result);
                results.add(name);
                return null;
            }
        };
    }

    /** Waits for the next callback that ends a call (chunk callbacks are only printed). */
    private void await() throws InterruptedException {
        String name;
        do {
            name = results.poll(60, TimeUnit.SECONDS);
            if (name == null) {
                throw new IllegalStateException("no answer within a minute");
            }
        } while (name.endsWith("chunk"));
    }

    private String createTask(int row) throws InterruptedException {
        final String[] blobId = new String[1];
        Function print = print("createTask(row " + row + ") ok");
        BinaryDataFFI.createTask(DB, TABLE, COLUMN, pk(row), config(chunkSize), args -> {
            blobId[0] = (String) ((Hashtable<?, ?>) args[0]).get("BlobID");
            return print.execute(args);
        }, print("createTask(row " + row + ") error"));
        await();
        return blobId[0];
    }

    /** createTask then startDownload for the row, as a script calls them; returns the BlobID. */
    private String startDownload(int row) throws InterruptedException {
        String blobId = createTask(row);
        BinaryDataFFI.startDownload(blobId, print("startDownload ok"), print("startDownload error"));
        return blobId;
    }

    @Test
    public void run() throws Exception {
        String given = System.getProperty("file", "");
        File file = new File(given).getAbsoluteFile();
        if (given.isEmpty() || !file.isFile()) {
            throw new IllegalArgumentException("Name a file: mvn -q -Pexample test -Dfile=PATH (got '" + given + "')");
        }
        // The server's folder holds the file under its own name and, for rows 1 to 3, as photos/<id>.
        Files.copy(file.toPath(), new File(served, file.getName()).toPath());
        new File(served, TABLE).mkdir();
        for (int id = 1; id <= 3; id++) {
            Files.copy(file.toPath(), new File(served, TABLE + "/" + id).toPath());
        }
        // Each answer comes 50 ms late, so that a pause or a cancel lands within a download.
        startServer(exchange -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            gate.handle(exchange);
        });
        chunkSize = Math.max(1, file.length() / 8);
        System.out.println("Serving " + file + " (" + file.length() + " bytes) at " + serverUrl
                + " in chunks of " + (long) chunkSize + " bytes");

        for (boolean streaming : new boolean[] {false, true}) {
            String call = streaming ? "getBinaryData streamed" : "getBinaryData";
            Hashtable<String, String> fileParams = new Hashtable<>();
            fileParams.put("fileId", file.getName());
            Hashtable<String, Object> downloadParams = new Hashtable<>();
            downloadParams.put("endpointUrl", serverUrl + "${fileId}");
            downloadParams.put("ChunkSize", String.valueOf((long) chunkSize));
            downloadParams.put("headers", new Hashtable<String, String>());
            BinaryDataFFI.getBinaryData(fileParams, streaming, downloadParams, print(call + " started"),
                    print(call + " chunk"), print(call + " completed"), print(call + " failed"));
            await();
            await();
        }

        startDownload(1);
        await();

        String second = startDownload(2);
        Thread.sleep(120);
        BinaryDataFFI.pauseDownload(second, print("pauseDownload ok"), print("pauseDownload error"));
        await();
        // Resumed once the request that was on its way at the pause has answered: an answer that
        // came after the resume would be taken for the resumed request's.
        Thread.sleep(500);
        BinaryDataFFI.resumeDownload(second, print("resumeDownload ok"), print("resumeDownload error"));
        await();

        String third = startDownload(3);
        Thread.sleep(120);
        BinaryDataFFI.cancelDownload(third, print("cancelDownload ok"), print("cancelDownload error"));
        await();

        BinaryDataFFI.getBinaryDataFilePath(DB, TABLE, COLUMN, pk(1), print("getBinaryDataFilePath(row 1) ok"),
                print("getBinaryDataFilePath(row 1) error"));
        await();
        // The mistake: row 3's download was cancelled, so it has no file (error 5001).
        BinaryDataFFI.getBinaryDataFilePath(DB, TABLE, COLUMN, pk(3), print("getBinaryDataFilePath(row 3) ok"),
                print("getBinaryDataFilePath(row 3) error"));
        await();

        Hashtable<String, Object> options = new Hashtable<>();
        options.put("shouldDeleteBeforeSyncSession", false);
        BinaryDataFFI.deleteBinaryObject(DB, TABLE, COLUMN, pk(2), options, print("deleteBinaryObject(row 2) ok"),
                print("deleteBinaryObject(row 2) error"));
        await();

        BinaryDataFFI.clearBinaryDataManagerState();
        System.out.println("clearBinaryDataManagerState: done");

        byte[] bytes = Files.readAllBytes(file.toPath());
        System.out.println("Downloaded files:");
        for (String path : downloaded) {
            boolean same = Arrays.equals(bytes, Files.readAllBytes(new File(path).toPath()));
            System.out.println("  " + path + (same ? " (same bytes as " : " (differs from ") + file + ")");
        }
    }
}
