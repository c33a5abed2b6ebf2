/*
 * Callback interface that receives a block of raw bytes with its MIME type.
 */
package mellerix.ui;

public interface ContentListener {
    void onData(byte[] data, String mime);
}
