/*
 * Receives a download's total length, each chunk with its offset, and the final count.
 */
package mellerix.io;

public interface ProgressListener {

    void onLength(int length);

    void onData(int offset, byte[] data, int size);

    void onComplete(int downloaded);
}
