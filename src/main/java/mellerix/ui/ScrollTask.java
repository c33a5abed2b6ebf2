/*
 * Timer task that winds a ScrollablePanel's leftover scrollX/scrollY back to zero by one step per
 * run, repainting each time. When both axes are finished, it zeroes all scroll state, cancels
 * itself, clears scrollTimerStarted and calls updateStates.
 */
package mellerix.ui;

import java.util.TimerTask;

class ScrollTask extends TimerTask {

	private final ScrollablePanel screen;

	ScrollTask(final ScrollablePanel s) {
		screen = s;
	}

	public void run() {
		boolean done = false;
		synchronized (this) {
			// A zero step counts as finished for that axis whatever the offset is, so once the
			// halving step reaches 0 the remaining offset snaps to zero.
			if (((screen.scrollStepX >= 0) && (screen.scrollX <= 0))
				|| ((screen.scrollStepX <= 0) && (screen.scrollX >= 0))) {
				if (((screen.scrollStepY >= 0) && (screen.scrollY <= 0))
					|| ((screen.scrollStepY <= 0) && (screen.scrollY >= 0))) {

					screen.pendingScroll = 0;
					screen.scrollX = 0;
					screen.scrollY = 0;
					screen.scrollStepX = 0;
					screen.scrollStepY = 0;
					try {
						cancel();
					} catch (Exception ex) {
					}

					screen.scrollTimerStarted = false;
					done = true;
				}
			}

			if (!done) {
				if (((screen.scrollStepX < 0) && (screen.scrollX > screen.scrollStepX))
					|| ((screen.scrollStepX > 0) && (screen.scrollX < screen.scrollStepX))) {
					screen.scrollX = 0;
				} else {
					screen.scrollX -= screen.scrollStepX;

				}
				if (((screen.scrollStepY < 0) && (screen.scrollY > screen.scrollStepY))
					|| ((screen.scrollStepY > 0) && (screen.scrollY < screen.scrollStepY))) {
					screen.scrollY = 0;
				} else {
					screen.scrollY -= screen.scrollStepY;
					// Only the vertical step halves: scrollY 100 with step 40 goes to 60 (step
					// 20), then 40 (step 10), 30, 25, 23, and 22 with step 0, after which the next
					// run finishes.
					screen.scrollStepY >>= 1;
				}

				screen.pendingScroll++;
			}
		}

		if (done) {
			screen.repaint2();
			screen.updateStates();
		} else {
			screen.repaint2();
		}

	}
}
