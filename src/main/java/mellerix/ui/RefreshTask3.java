/*
 * A timer task for a tab's delayed refresh: it clears the history, then opens the stored refresh
 * URL.
 */
package mellerix.ui;

import java.util.TimerTask;

class RefreshTask3 extends TimerTask {
	private final BrowserTab owner;

	RefreshTask3(BrowserTab owner) {
		this.owner = owner;
	}

	// 打开刷新地址后清除刷新地址和延时
	public void run() {
		owner.history.clear();
		owner.openAddress(BrowserTab.getRefreshUrl(owner));
		BrowserTab.setRefreshUrl(owner, null);
		BrowserTab.setRefreshDelay(owner, 0);
	} // end run
}
