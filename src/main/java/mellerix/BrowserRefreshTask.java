/*
 * Timer task that calls the browser's updateClock each time its timer fires.
 */
package mellerix;

import java.util.TimerTask;

class BrowserRefreshTask extends TimerTask {
    private final DxCommonBrowser browser;

    BrowserRefreshTask(DxCommonBrowser browser) {
        this.browser = browser;
    }

    public void run() {
        this.browser.updateClock();
    }
}
