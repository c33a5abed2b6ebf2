/*
 * Wraps JSR-75 file connections for the memory card. Each static helper opens a short-lived
 * connection and closes it before returning, turning any failure into false, -1 or null. An
 * instance instead holds one read-write connection to a file, created if missing, plus an output
 * stream that is reused for sequential writes. Callers write through writeAt and must call close
 * to release both.
 */
package mellerix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Files on the memory card through JSR-75 FileConnection. Paths are file URLs
 * (file:///root1/dir/name); a path without the scheme is taken below file:///.
 */
public class FileUtil {

    /**
     * Null after a failed constructor or after close, which makes writeAt return false.
     */
    private FileConnection connection;

    /**
     * Opened lazily by writeAt at a file offset and kept open while writes stay contiguous.
     */
    private OutputStream output;

    /**
     * File offset where the next byte written to output will land.
     */
    private long position;

    /**
     * Opens the file read-write and creates it if missing; on any failure close() leaves the
     * instance unusable instead of throwing.
     */
    public FileUtil(String path) {
        try {
            this.connection = open(path, Connector.READ_WRITE);
            if (!this.connection.exists()) {
                this.connection.create();
            }
        } catch (Exception e) {
            close();
        }
    }

    private static FileConnection open(String path, int mode) throws IOException {
        if (!path.startsWith("file://")) {
            path = path.startsWith("/") ? "file://" + path : "file:///" + path;
        }
        return (FileConnection) Connector.open(path, mode);
    }

    private static void closeQuietly(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opened read-only; any failure, including a malformed URL, counts as absent.
     */
    public static boolean exists(String path) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            return fc.exists();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Creates the file (emptied if overwrite is set and it exists); false if it cannot be written.
     */
    public static boolean openFile(String path, boolean overwrite) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.create();
            } else if (overwrite) {
                // Overwrite empties an existing file, so no old bytes remain past the end of the
                // new data.
                fc.truncate(0);
            }
            // The connection is closed in finally whether or not the file is writable.
            return fc.canWrite();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * Size of the file in bytes, -1 if it does not exist or cannot be read.
     */
    public static int fileSize(String path) {
        FileConnection fc = null;
        try {
            fc = open(path, Connector.READ);
            if (!fc.exists()) {
                return -1;
            }
            return (int) fc.fileSize();
        } catch (Exception e) {
            return -1;
        } finally {
            closeQuietly(fc);
        }
    }

    public static int getFileSize(String path) {
        return fileSize(path);
    }

    public static byte[] readBytes(String path) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = open(path, Connector.READ);
            int size = (int) fc.fileSize();
            byte[] data = new byte[size];
            in = fc.openInputStream();
            int read = 0;
            // Loops because read may return fewer bytes than asked; -1 ends the loop.
            while (read < size) {
                int n = in.read(data, read, size - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            closeQuietly(fc);
        }
    }

    /**
     * Creates the directory (and its missing parents); hidden sets the hidden attribute.
     */
    public static boolean createDirectory(String path, boolean hidden) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        int start = path.startsWith("file:///") ? 8 : 0;
        int slash = path.indexOf('/', path.indexOf('/', start) + 1);
        boolean made = false;
        while (slash > 0) {
            FileConnection fc = null;
            try {
                fc = open(path.substring(0, slash + 1), Connector.READ_WRITE);
                if (!fc.exists()) {
                    fc.mkdir();
                }
                made = fc.isDirectory();
                if (hidden && slash == path.length() - 1) {
                    fc.setHidden(true);
                }
            } catch (Exception e) {
                made = false;
            } finally {
                closeQuietly(fc);
            }
            slash = path.indexOf('/', slash + 1);
        }
        return made;
    }

    /**
     * Writes the whole array at the given offset of the file; false if it could not be written.
     */
    public boolean writeAt(byte[] data, int offset) {
        // Delegates with start 0 and the whole array length.
        return writeAt(data, 0, data.length, offset);
    }

    /**
     * Writes len bytes of data from start at the given offset of the file; false if they could not be written.
     */
    public boolean writeAt(byte[] data, int start, int len, int offset) {
        if (this.connection == null) {
            return false;
        }
        try {
            // A write at position reuses the open stream; any other offset closes it and reopens
            // at that offset. Example: 100 bytes at 0, then a write at 100, reuses the stream,
            // while a later write at 50 reopens it.
            if (this.output == null || this.position != offset) {
                if (this.output != null) {
                    this.output.close();
                }
                this.output = this.connection.openOutputStream(offset);
                this.position = offset;
            }
            this.output.write(data, start, len);
            // Flushed on every call, so the data is pushed out before the method reports success.
            this.output.flush();
            this.position += len;
            return true;
        } catch (IOException e) {
            // Only IOException becomes false; runtime exceptions pass to the caller.
            return false;
        }
    }

    /**
     * Can be called repeatedly: both fields are nulled, so later calls only pass through null
     * checks.
     */
    public void close() {
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (IOException e) {
        }
        this.output = null;
        closeQuietly(this.connection);
        this.connection = null;
    }
}
