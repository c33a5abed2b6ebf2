/*
 * Singleton full-screen canvas that shows a camera preview above a painted label bar and takes a
 * picture on any key press. startPreview creates the player and VideoControl, which must exist
 * before capture; a key press starts a thread that grabs a snapshot, stops the preview, returns
 * the main screen to its first item and passes the bytes and a file name to the ContentListener.
 */
package mellerix.browser;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.ui.ContentListener;
import mellerix.ui.MainScreen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class SnapshotCanvas extends Canvas implements Runnable {

  private ContentListener listener;
  private static SnapshotCanvas instance;
  private Player player;
  private VideoControl videoControl;

  private SnapshotCanvas() {
    this.setFullScreenMode(true);
  }

  public void startPreview() {
    try {
      // createPlayer returns null when no capture locator works, which shows error message 6.
      player = createPlayer(0);
      if (player == null) {
        BrowserHelper.showErrorMessage(6);
        return;
      }
      player.realize();
      videoControl = (VideoControl) ((Controllable) player)
          .getControl("VideoControl");
      this.setFullScreenMode(true);
      if (videoControl != null) {
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        videoControl.setDisplayLocation(0, 0);
        // The video area leaves lineHeight + 2 pixels at the bottom, the strip paint fills with
        // the label.
        videoControl.setDisplaySize(MainScreen.getInstance().getWidth(),
            MainScreen.getInstance().getHeight() - BrowserConfig.lineHeight - 2);
        videoControl.setVisible(true);
        try {
          // A device that refuses full screen keeps the sized window set above.
          videoControl.setDisplayFullScreen(true);
        } catch (MediaException e) {
        }
      }
      MainScreen.getInstance().showDisplayable(this);
      player.start();
    } catch (MediaException me) {
      BrowserHelper.showErrorMessage(6);
    }
  }

  public static SnapshotCanvas getInstance() {
    if (instance == null)
      instance = new SnapshotCanvas();
    return instance;
  }

  public void keyPressed(int keyCode) {
    startCapture();
  }

  protected void paint(Graphics g) {
    g.setFont(BrowserConfig.defaultFont);
    int sw = BrowserConfig.defaultFont.stringWidth(UiStrings.getLabel(121));
    // Centers the label: width 240 and label width 100 give x = 70.
    int sx = (this.getWidth() - sw) >> 1;
    int sy = this.getHeight() - BrowserConfig.lineHeight - 2;
    g.setColor(0x000000);
    g.fillRect(0, sy, this.getWidth(), BrowserConfig.lineHeight + 2);
    g.setColor(0xFFFFFF);
    g.drawString(UiStrings.getLabel(121), sx, sy, Graphics.TOP
        | Graphics.LEFT);
  }

  public void run() {
    try {
      // Any exception, such as capturing after the preview was stopped, still sends the screen
      // back to its first item.
      captureSnapshot();
    } catch (Exception e) {
      MainScreen screen =  MainScreen.getInstance();
      screen.setRootItem(screen.getFirstItem());
    }
  }

  private void captureSnapshot() {
    byte[] snapshot = null;
    long msec = System.currentTimeMillis();
    String fileName = "bdimg_" + msec;
    if (fileName.length() < 7) {
      Random rand = new Random();
      fileName += rand.nextInt();
    }
    try {
      // Encodings are tried as JPEG, then PNG, then the device default; the extension is added
      // only for the first two, so a default-encoded file name has none.
      snapshot = videoControl
          .getSnapshot("encoding=jpeg");
      fileName += ".jpg";
    } catch (Exception e) {
    }
    if (snapshot == null) {
      try {
        snapshot = videoControl.getSnapshot("encoding=png");
        fileName += ".png";
      } catch (Exception e) {
      }
    }
    if (snapshot == null) {
      try {
        snapshot = videoControl.getSnapshot(null);
      } catch (Exception e) {
      }
    }
    stopPreview();
    MainScreen screen =  MainScreen.getInstance();
    screen.setRootItem(screen.getFirstItem());
    // Without a listener the snapshot is discarded.
    if (snapshot != null && null != listener) {
      listener.onData(snapshot, fileName);
    }
  }

  public void setListener(ContentListener listener) {
    this.listener = listener;
  }

  public void startCapture() {
    new Thread(this).start();
  }

  public void stopPreview() {
    if (player != null) {
      videoControl.setVisible(false);
      player.close();
      player = null;
      videoControl = null;
    }
  }

  private final Player createPlayer(int cameraIndex) {
    Player player;
    try {
      player = Manager.createPlayer("capture://devcam" + cameraIndex);
      return player;
    } catch (Exception e) {
    }
    try {
      player = Manager.createPlayer("capture://image");
      return player;
    } catch (Exception e) {
    }
    try {
      player = Manager.createPlayer("capture://video");
      return player;
    } catch (Exception e) {
    }
    return null;
  }
}
