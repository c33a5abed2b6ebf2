/*
 * Callbacks for a request's start, typed events along the way, and its finish with the chunks.
 */
package mellerix.net;

public interface CompletionListener {

    void onStart(String url);

    void onEvent(int type, Object data);

    void onFinish(HttpTask task, byte[][] chunks);
}
