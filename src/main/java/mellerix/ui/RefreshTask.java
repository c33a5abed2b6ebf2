/*
 * Timer task that, on each run, asks UpdateManager to load the item at the page's current index.
 */
package mellerix.ui;

import java.util.TimerTask;

import mellerix.browser.UpdateManager;

class RefreshTask extends TimerTask {

    private final TabPage2 page;

    RefreshTask(TabPage2 tabPage2) {
        page = tabPage2;
    }

    public void run() {
        UpdateManager.getInstance().loadItem(page.getItemIndex());
    }
}
