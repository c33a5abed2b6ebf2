/*
 * Timer tick that animates a ProgressBar: each run repaints it and bumps its dot count, and every
 * odd count advances its position until 50.
 */
package mellerix.ui;

import java.util.TimerTask;

class TickTask extends TimerTask {

    private final ProgressBar owner;

    TickTask(ProgressBar bar) {
        this.owner = bar;
    }

    public void run() {
        this.owner.repaint2();
        ProgressBar.advanceDotCount(this.owner);
        if (ProgressBar.getDotCount(this.owner) % 2 == 1) {
            if (ProgressBar.getAnimPosition(this.owner) < 50) {
                ProgressBar.advanceAnimPosition(this.owner);
            }
        }
    }
}
