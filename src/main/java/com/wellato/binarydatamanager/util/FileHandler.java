package com.wellato.binarydatamanager.util;

import com.wellato.binarydatamanager.misc.Chunk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the size of, writes chunks into and deletes the file at one path. A chunk lands at its own
 * offset, so a resumed or repeated chunk overwrites the same bytes.
 */
public class FileHandler {

    private String filePath;
    private Chunk dataToBeWritten;

    public FileHandler(String filePath) {
        this.filePath = filePath;
    }

    // A null or empty path names no file.
    private File getFile() {
        return (filePath == null || filePath.length() == 0) ? null : new File(filePath);
    }

    public long getFileSize() {
        File file = getFile();
        return (file != null && file.isFile()) ? file.length() : 0;
    }

    public void deleteFile() throws IOException {
        File file = getFile();
        if (file != null && file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + filePath);
        }
    }

    public void setDataToBeWritten(Chunk dataToBeWritten) {
        this.dataToBeWritten = dataToBeWritten;
    }

    public void writeToTheFile() throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            file.seek(dataToBeWritten.getOffset());
            file.write(dataToBeWritten.getChunkBuffer());
        }
    }
}
