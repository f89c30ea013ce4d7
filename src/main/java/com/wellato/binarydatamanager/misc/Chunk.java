package com.wellato.binarydatamanager.misc;

/**
 * Holder whose fields are set only by the constructor. The buffer array is stored as passed, not
 * copied. A zero-length buffer is the end-of-data marker used by DataPersistentTask.
 */
public class Chunk {

    /**
     * A chunk is a unit of downloaded data
     * @param buffer -> the chunk of bytes downloaded
     * @param offset -> offset of this chunk from the beginning of binary file being downloaded
     * @param endByte -> indicates the end point of this chunk
     * @param totalExpectedDownloadSize -> the total size of the binary data that is expected.    
     */

    private byte[] buffer;
    private int offset;
    private int endByte;
    private int totalExpectedDownloadSize;

    /**
     * On the last chunk of a complete download, endByte equals totalExpectedDownloadSize.
     */
    public Chunk(byte[] buffer, int offset, int endByte, int totalExpectedDownloadSize) {
        this.buffer = buffer;
        this.offset = offset;
        this.endByte = endByte;
        this.totalExpectedDownloadSize = totalExpectedDownloadSize;
    }

    public byte[] getChunkBuffer() {
        return buffer;
    }

    public int getOffset() {
        return offset;
    }

    public int getEndByte() {
        return endByte;
    }

    public int getTotalExpectedDownloadSize() {
        return totalExpectedDownloadSize;
    }

}
