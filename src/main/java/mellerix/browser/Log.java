package mellerix.browser;

public final class Log
{
    /**
     * Set only in the static block; log and logError never read it, so every message is dropped.
     */
    private static Tag[] sinks;
    
    static
    {
        EmptyTag	emptyTag = new EmptyTag();
        
        sinks = new Tag[] { emptyTag };
    }
    
    private Log()
    {
    }

    /**
     * Logging is disabled; the message is discarded.
     * @param message
     */
    static public void log(String message)
    {
    }

    /**
     * Logging is disabled; the error is discarded.
     */
    static public void logError(String description, Throwable t)
    {
    }    
}
