/*
 * Timer task that moves a PageView's offsets back to zero by one velocity step per run, then
 * cancels itself and calls onMotionEnd.
 */
package mellerix.ui;

import java.util.TimerTask;

class ScrollTask2 extends TimerTask {
	private final PageView state;

	ScrollTask2(final PageView motionState) {
		state = motionState;
	}

	public void run() {
		synchronized (this) {
			// Motion ends once neither axis still has offset on the side its velocity points to; a
			// zero velocity counts as done for its axis.
			if (((state.velocityX >= 0) && (state.offsetX <= 0)) ||
					((state.velocityX <= 0) && (state.offsetX >= 0))) {
				if (((state.velocityY >= 0) && (state.offsetY <= 0)) ||
						((state.velocityY <= 0) && (state.offsetY >= 0))) {
					state.stepCount = 0;
					state.offsetX = 0;
					state.offsetY = 0;
					state.velocityX = 0;
					state.velocityY = 0;
					cancel();
					state.running = false;
					state.onMotionEnd();
					return;
				}
			}
		}
		// A remaining offset smaller than one step snaps to zero. Example: velocityX 5 and offsetX
		// 12 go to 7, 2, then 0.
		if (((state.velocityX < 0) && (state.offsetX > state.velocityX)) ||
				((state.velocityX > 0) && (state.offsetX < state.velocityX))) {
			state.offsetX = 0;
		} else
			state.offsetX -= state.velocityX;

		if (((state.velocityY < 0) && (state.offsetY > state.velocityY)) ||
				((state.velocityY > 0) && (state.offsetY < state.velocityY))) {
			state.offsetY = 0;
		} else
			state.offsetY -= state.velocityY;
		++state.stepCount;
		state.repaint2();
	}
}
