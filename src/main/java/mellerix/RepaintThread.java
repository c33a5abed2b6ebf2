/*
 * Repaints the splash canvas once, then every 30 ms until SplashCanvas.finished is set. If the
 * flag is already true, it stops after that first repaint.
 */
package mellerix;

class RepaintThread extends Thread {
	private final SplashCanvas splashCanvas;

	RepaintThread(SplashCanvas splashCanvas) {
		this.splashCanvas = splashCanvas;
	}

	public void run() {
		this.splashCanvas.repaint();
		while (!SplashCanvas.finished) {
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.splashCanvas.repaint();
		}
	}
}
