/*
 * Mutable record of a URL's strings, hit count, data bytes and kind, all filled by the
 * constructor.
 */
package mellerix.browser;

public class UrlEntry {
    public String[] strings;
    public int hits;
    public byte[] data;
    public byte kind;

    public UrlEntry(UrlHistory history, String[] strings, int hits, byte[] data, byte kind) {
        this.strings = strings;
        this.hits = hits;
        this.data = data;
        this.kind = kind;
    }
}
