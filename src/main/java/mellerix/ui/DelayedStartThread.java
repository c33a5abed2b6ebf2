/*
 * Shows a shared overlay hint for three seconds, then lays out the current page's status bar and
 * clears the overlay.
 */
package mellerix.ui;

class DelayedStartThread extends Thread {
	private final BrowserPage owner;

	DelayedStartThread(BrowserPage owner) {
		this.owner = owner;
	}

	public void run() {
		ScrollablePanel.overlayText = "按[#]键显示快捷菜单";
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		owner.pageLoader.getCurrentPage().layoutStatusBar();
		ScrollablePanel.overlayText = null;
	}
}
