package mellerix.ui;

import java.util.TimerTask;

class RefreshTask3 extends TimerTask {
	private final Tab owner;

	RefreshTask3(Tab owner) {
		this.owner = owner;
	}

	// 打开刷新地址后清除刷新地址和延时
	public void run() {
		owner.history.reset();
		owner.openAddress(Tab.getRefreshUrl(owner));
		Tab.setRefreshUrl(owner, null);
		Tab.setRefreshDelay(owner, 0);
	} // end run
}
