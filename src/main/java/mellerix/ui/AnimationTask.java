/*
 * Runs on each timer tick to slide the main screen's overlay by the slide width and repaint; the
 * sign of slideEnd gives the direction, and once overlayX passes it the timer and overlay image
 * are cleared.
 */
package mellerix.ui;

import java.util.TimerTask;

class AnimationTask extends TimerTask {
   private final MainScreen screen;

   AnimationTask(MainScreen screen) {
      this.screen = screen;
   }

   public void run() {
      MainScreen.moveOverlayX(MainScreen.getSlideWidth());
      // stop once the overlay has passed the end position in either direction
      if(MainScreen.getSlideEnd() > 0 && MainScreen.getOverlayX() > MainScreen.getSlideEnd() || MainScreen.getSlideEnd() < 0 && MainScreen.getOverlayX() < MainScreen.getSlideEnd()) {
         // Cancelling the timer stops any further ticks before the overlay image is dropped.
         MainScreen.getAnimTimer(this.screen).cancel();
         MainScreen.setAnimTimer(this.screen, null);
         MainScreen.setOverlayImage(this.screen, null);
      }

      MainScreen.getInstance().repaint();
   }
}
