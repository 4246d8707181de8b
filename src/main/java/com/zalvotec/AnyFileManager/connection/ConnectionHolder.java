package com.zalvotec.AnyFileManager.connection;

import com.zalvotec.AnyFileManager.data.GFile;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.DataConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reaches the files of one kind of place and carries out one operation on them at a time: its
 * copies report their bytes to updateProgress and can be paused and canceled.
 */
public abstract class ConnectionHolder {
    public static final String CANCELED = "Operation canceled by user";

    private volatile boolean paused, canceled;

    /** The connection in use, null when none is open */
    public abstract BasicConnection getBasicCon();

    /** The files and folders in dir */
    public abstract List<GFile> list(GFile dir) throws IOException;

    public abstract InputStream getInputStream(GFile f) throws IOException;

    /** Writes the whole stream into f */
    public abstract void write(GFile f, InputStream in) throws IOException;

    public abstract boolean mkdir(GFile dir) throws IOException;

    public abstract boolean delete(GFile f) throws IOException;

    public abstract boolean rename(GFile f, String toPath) throws IOException;

    /** Closes the connections that the holder opened */
    public abstract void close();

    /** Reports the bytes done of an operation; status "FAILED" with the reason in details */
    public void updateProgress(String op, String status, long total, String details) {
    }

    /** Copies the file's bytes into dst, false when that failed (reported to updateProgress) */
    public boolean copy(GFile src, final GFile dst) {
        final long[] done = {0};
        try {
            InputStream in = new ProgressInputStream(getInputStream(src), done, dst.name);
            try {
                write(dst, in);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            updateProgress("copy", DataConnection.FAILED, done[0], e.getMessage());
            return false;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    /** Counts what is read, waits while paused and stops when canceled */
    class ProgressInputStream extends java.io.FilterInputStream {
        final long[] done;
        final String name;

        ProgressInputStream(InputStream in, long[] done, String name) {
            super(in);
            this.done = done;
            this.name = name;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (paused && !canceled)
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(CANCELED);
                }
            if (canceled)
                throw new IOException(CANCELED);
            int n = super.read(b, off, len);
            if (n > 0) {
                done[0] += n;
                updateProgress("copy", DataConnection.GET, done[0], name);
            }
            return n;
        }
    }
}
