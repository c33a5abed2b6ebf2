package mellerix.browser;

/**
 * Interface for a key-value data store.
 */
public interface KeyValueStore {

    /**
     * Keys name records and values are raw bytes.
     */
    public byte[] read(String key);
    
    public void write(String key, byte[] data);
    
    public void remove(String key);
}
