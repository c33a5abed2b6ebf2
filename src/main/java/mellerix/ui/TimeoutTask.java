/*
 * A timer task that reopens the page only while its owner is still the loader's current page.
 */
package mellerix.ui;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
	private final BrowserPage owner;

	TimeoutTask(BrowserPage owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.pageLoader.getCurrentPage() == owner) {
			owner.pageLoader.reopenPage();
		} // end if
	} // end run
}
