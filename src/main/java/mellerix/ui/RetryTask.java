/*
 * A timer task that lets a focused ImageElement show its own popup; if that fails, it places the
 * page menu at the last pressed point.
 */
package mellerix.ui;

import java.util.TimerTask;

class RetryTask extends TimerTask {
	private final BrowserPage owner;

	RetryTask(BrowserPage owner) {
		this.owner = owner;
	}

	public void run() {
		boolean placed = false;
		Component item = owner.getFocusedItem();
		if (item instanceof ImageElement) {
			placed = ((ImageElement) item).showPopup();
		}
		if (!placed) {
			BrowserPage.placeMenuFor(owner, owner.pressPointX, owner.pressPointY);
		}
	}
}
