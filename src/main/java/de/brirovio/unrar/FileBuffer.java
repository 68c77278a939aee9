/*
 * Holds a ByteBuffer together with the RandomAccessFile and File behind it, so that one close call
 * releases all three: it closes the file handle, deletes the file and drops the buffer reference.
 */
package de.brirovio.unrar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class FileBuffer {

    private RandomAccessFile randomAccessFile;
    private File memoryFile;
    private ByteBuffer byteBuffer;

    public FileBuffer(RandomAccessFile randomAccessFile, File memoryFile, ByteBuffer byteBuffer) {
        this.randomAccessFile = randomAccessFile;
        this.memoryFile = memoryFile;
        this.byteBuffer = byteBuffer;
    }

    public final ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    /**
     * Each field is set to null after it is released, so a repeated call does nothing, and
     * getByteBuffer returns null from then on.
     */
    public final void close() {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                // do nothing
            }
            randomAccessFile = null;
        }
        if (memoryFile != null) {
            memoryFile.delete();
            memoryFile = null;
        }
        byteBuffer = null;
    }
}
