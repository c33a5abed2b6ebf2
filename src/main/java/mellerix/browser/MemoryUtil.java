/*
 * Memory helpers: free heap read after requesting garbage collection, page reset, and emptying a
 * Vector that may be null.
 */
package mellerix.browser;

import mellerix.ui.BrowserPage;

import java.util.Vector;

public class MemoryUtil {

    public static long freeMemory() {
        System.gc();
        return Runtime.getRuntime().freeMemory();
    }

    public static void dispose(BrowserPage page) {
        page.reset();
    }

    public static void clearList(Vector list) {
        if (list != null) {
            list.removeAllElements();
        }
    }
}
