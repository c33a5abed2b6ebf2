/*
 * Receives numbered data chunks, either with explicit size details or with a stream and a
 * ResponseInfo.
 */
package mellerix.net;

import java.io.InputStream;

public interface ChunkListener {

    void onChunk(int index, byte[] data, int count, int taskType, byte flag, int totalLength);

    void onChunk(int index, byte[] data, InputStream stream, ResponseInfo info);
}
