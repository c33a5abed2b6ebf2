/*
 * Opens an address in a tab on a thread of its own; data must be a String, or run throws
 * ClassCastException.
 */
package mellerix.ui;

/**
 * 解析完成后跳转到页面指定的地址（记录31 / onenterforward）
 */
public class WorkerThread extends Thread {
	private BrowserTab tab;
	private Object data;

	public WorkerThread(BrowserTab tab, Object data) {
		this.tab = tab;
		this.data = data;
	}

	public void run() {
		tab.openAddress((String) data);
	}
}
