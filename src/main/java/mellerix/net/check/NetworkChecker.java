package mellerix.net.check;

import mellerix.BrowserConfig;
import mellerix.SplashCanvas;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.net.HttpTask;
import mellerix.ui.UpdateLoader;

/**
 * Network detection at start-up. While the record store dxfirst_4 is absent (first start, or the
 * network setting was put back to "auto-detect") the network is probed once; on success the access
 * mode is stored, dxfirst_4 is written and a full update (tab info, then every home tab) runs.
 */
public class NetworkChecker {

    private static final String FIRST_STORE = "dxfirst_4";

    private static boolean updating = false;
    private static SplashCanvas splash;

    public NetworkChecker(SplashCanvas splash) {
        NetworkChecker.splash = splash;
    }

    /**
     * Probes the maker server (status-only request, taskType 14) in the access mode the user chose:
     * direct, or through the gateway only if gateway mode is set. Blocks until the probe ends.
     */
    public boolean check() {
        HttpTask probe = new HttpTask(BrowserConfig.baseUrl + "/", (byte) 14, (byte) 1);
        probe.run();
        int status = probe.getStatus();
        // Only status 0 or 10 counts as success; otherwise dxfirst_4 stays absent and the probe
        // runs again at the next start.
        if (status != 0 && status != 10) {
            return false;
        }
        BrowserHelper.saveContentType();
        try {
            // A failed write is ignored; the store stays absent, so the next start probes again.
            RecordStoreHelper.getInstance().write(FIRST_STORE, new byte[]{1});
        } catch (Exception e) {
        }
        // Set before the loader is made; only finishUpdate clears it.
        updating = true;
        new UpdateLoader(splash);
        return true;
    }

    public static boolean isCheckNeeded() {
        try {
            return RecordStoreHelper.getInstance().read(FIRST_STORE) == null;
        } catch (Exception e) {
            // An unreadable store counts as absent, so the check runs.
            return true;
        }
    }

    public static boolean isUpdating() {
        return updating;
    }

    public static void finishUpdate() {
        updating = false;
        if (splash != null) {
            splash.finish();
        }
    }
}
