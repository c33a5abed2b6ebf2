package mellerix.ui;

import java.util.TimerTask;

class RetryTask extends TimerTask {
	private final BaseScreen owner;

	RetryTask(BaseScreen owner) {
		this.owner = owner;
	}

	public void run() {
		boolean placed = false;
		Component item = owner.getFocusedItem();
		if (item instanceof Element) {
			placed = ((Element) item).showPopup();
		}
		if (!placed) {
			BaseScreen.placeMenuFor(owner, owner.pressX2, owner.pressY2);
		}
	}
}
