package mellerix.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class AnimationTask extends TimerTask {
   private final MainScreen screen;

   AnimationTask(MainScreen screen) {
      this.screen = screen;
   }

   public void run() {
      MainScreen.moveOverlayX(MainScreen.getSlideWidth());
      // stop once the overlay has passed the end position in either direction
      if(MainScreen.getSlideEnd() > 0 && MainScreen.getOverlayX() > MainScreen.getSlideEnd() || MainScreen.getSlideEnd() < 0 && MainScreen.getOverlayX() < MainScreen.getSlideEnd()) {
         MainScreen.getAnimTimer(this.screen).cancel();
         MainScreen.setAnimTimer(this.screen, (Timer)null);
         MainScreen.setOverlayImage(this.screen, (Image)null);
      }

      ((Canvas)MainScreen.getInstance()).repaint();
   }
}
