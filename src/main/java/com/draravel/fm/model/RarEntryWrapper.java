/*
 * Exposes one entry of a RAR archive by holding the shared Archive and that entry's FileHeader.
 * openInputStream extracts on a background thread into a pipe and returns the reading end at once,
 * so the caller consumes data while extraction runs. The name field is filled in by RarFileWrapper
 * while it builds the tree. A null header is treated as a directory with zero length and time, and
 * its encryption status comes from the archive flag alone.
 */
package com.draravel.fm.model;

import android.util.Log;

import de.brirovio.unrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Date;

public class RarEntryWrapper extends CompressEntryWrapper {

    private Archive archive;
    private FileHeader header;

    public RarEntryWrapper(Archive archive, FileHeader header) {
        this.archive = archive;
        this.header = header;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // A solid entry depends on data from earlier entries, so it is rejected before any thread
        // starts.
        if (header.isSolid())
            throw new IOException("Solid RAR can not be extract independently.");

        // A single-element array lets the extraction thread hand its failure to the anonymous
        // stream on the reader's side.
        final Throwable[] error = new Throwable[1];
        // A failed extraction is thrown at the end of the data instead of a normal end.
        final PipedInputStream in = new PipedInputStream() {
            @Override
            public synchronized int read() throws IOException {
                int b = super.read();
                if (b == -1 && error[0] != null)
                    throw new IOException("Error when extract rar entry: " + RarEntryWrapper.this.getName(), error[0]);
                return b;
            }
        };
        // The pipe is connected before the thread starts, so the writer always has a sink.
        final PipedOutputStream out = new PipedOutputStream(in);

        new Thread("Get RAR Stream Thread") {
            @Override
            public void run() {
                try {
                    // Writes block whenever the pipe buffer is full, until the caller reads, which
                    // is why extraction cannot run on the calling thread.
                    RarEntryWrapper.this.archive.extractFile(header, out, null);
                } catch (Exception e) {
                    // The error is recorded before out is closed in finally, so the reader sees it
                    // when it reaches the end of the stream.
                    error[0] = e;
                    Log.e("com.draravel.fm", "Error when extract rar entry: " + RarEntryWrapper.this.getName(), e);
                } catch (OutOfMemoryError e) {
                    error[0] = e;
                    System.gc();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e1) {
                        }
                    }
                }

            }

        }.start();

        // Returned before extraction finishes.
        return in;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        return header != null ? header.isDirectory() : true;
    }

    @Override
    public void setLastModified(long time) {
        if (header != null)
            header.setMTime(new Date(time));
    }

    @Override
    public long lastModified() {
        // Rounds to the nearest whole second, for example 1499 ms becomes 1000 and 1500 ms becomes
        // 2000.
        return header != null ? (header.getMTime().getTime() + 500) / 1000 * 1000 : 0;
    }

    @Override
    public long length() {
        return header != null ? header.getFullUnpackSize() : 0;
    }

    @Override
    public Object getContent() {
        return header;
    }

    @Override
    public boolean isEncrypted() {
        // An entry counts as encrypted if either its own header or the archive is flagged.
        return header != null ? (header.isEncrypted() || archive.isEncrypted()) : archive.isEncrypted();
    }

}
