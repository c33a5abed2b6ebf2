/*
 * Timer task that marks main screen input active and replays the screen's last key.
 */
package mellerix.ui;

import java.util.TimerTask;

class StartupTask2 extends TimerTask {
   private final MainScreen screen;

   StartupTask2(MainScreen screen) {
      this.screen = screen;
   }

   public void run() {
      MainScreen.inputActive = true;
      MainScreen.repeatKey(this.screen, MainScreen.getLastKey(this.screen));
   }
}
