/*
 * Offers one static prepare method, and its body does nothing.
 */
package mellerix.net;

public final class FileOps {

    public static void prepare() {
    }
}
