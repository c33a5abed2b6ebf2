/*
 * Full-screen startup canvas that draws a centred logo image, a status line and a small marker
 * sliding back and forth. Its constructor starts two threads. One runs the browser's startup with
 * this canvas; the other repaints every 30 ms until finished is set. Startup reports progress
 * through checkNetwork and ends the animation through finish or showError. After an error is
 * shown, releasing any key exits the application.
 */
package mellerix;

import mellerix.net.check.NetworkChecker;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SplashCanvas extends Canvas
    implements Runnable {
    Image enterImage = null;
    Image dotImage = null;
    int imageX;
    int imageY;
    int imageWidth;
    int imageHeight;
    boolean drawn = false;
    boolean movingRight = true;
    int minX;
    int maxX;
    int dotX;
    DxCommonBrowser browser = null;
    /**
     * Static, so it is shared by every instance and by RepaintThread, and nothing here resets it
     * to false.
     */
    public static boolean finished = false;
    static final String[] messages = {"掌上精彩 尽在Webnest", "正在检测网络", "网络连接失败！", "任意键退出！"};
    public static String statusText = SplashCanvas.messages[0];
    private String errorText = null;

    public SplashCanvas(DxCommonBrowser browser) {
        this.browser = browser;
        try {
            this.enterImage = Image.createImage("/enter.png");
            this.imageWidth = this.enterImage.getWidth();
            // The bottom 7 rows of the image hold a separate 152 × 7 strip, drawn on its own in
            // paint, so they are excluded from the main logo area.
            this.imageHeight = (this.enterImage.getHeight() - 7);
            // Subtraction binds tighter than the shift, so this is (screen width - image width) /
            // 2.
            this.imageX = ((getWidth() - this.imageWidth >> 1));
            this.imageY = ((getHeight() - this.imageHeight >> 1));
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            this.dotImage = Image.createImage("/dot.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setFullScreenMode(true);

        new Thread(this).start();

        new RepaintThread(this).start();
    }

    protected void paint(Graphics graphics) {
        if (!this.drawn) {
            // The marker bounces between these bounds. On a 240-pixel screen minX is 45 and maxX
            // is 149. These bounds are set only before the logo is first drawn; if the image
            // failed to load, drawn stays false and they reset on every paint.
            this.minX = (((getWidth() - 152) / 2) + 1);
            this.maxX = (((getWidth() - 152) / 2) + 105);
            this.dotX = this.minX;
            this.movingRight = true;
        }

        graphics.setFont(BrowserConfig.defaultFont);
        graphics.setColor(210802);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (null != this.enterImage) {
            graphics.drawRegion(this.enterImage, 0, 0, this.imageWidth, this.imageHeight, Sprite.TRANS_NONE, this.imageX, this.imageY, Graphics.TOP | Graphics.LEFT);
            // 16777215 is 0xFFFFFF, white, for the status and error lines.
            graphics.setColor(16777215);
            graphics.drawString(statusText, getWidth() / 2, this.imageY + this.imageHeight, Graphics.TOP | Graphics.HCENTER);
            if (null != this.errorText) {
                graphics.drawString(this.errorText, getWidth() / 2, this.imageY + this.imageHeight + BrowserConfig.defaultFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }

            this.drawn = true;
            graphics.drawRegion(this.enterImage, 0, this.imageHeight, 152, 7, Sprite.TRANS_NONE, (getWidth() - 152) / 2, this.imageY + this.imageHeight - 25, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(this.enterImage, 155, 205, 44, 3, Sprite.TRANS_NONE, this.dotX, this.imageY + this.imageHeight - 22, Graphics.TOP | Graphics.LEFT);
        }

        // The marker moves one pixel per paint. Rightwards it turns once it reaches maxX.
        // Leftwards it keeps going until it passes below minX, e.g. to 44 with minX 45, and then
        // turns right again.
        if (this.movingRight) {
            this.dotX += 1;
            this.movingRight = (this.dotX < this.maxX);
        } else {
            this.dotX -= 1;
            this.movingRight = (this.dotX < this.minX);
        }
    }

    public void run() {
        this.browser.startBrowser(this);
    }

    public void finish() {
        finished = true;
    }

    /**
     * Shows the checking message before the check runs. The result comes straight from
     * NetworkChecker.
     */
    public synchronized boolean checkNetwork() {
        statusText = SplashCanvas.messages[1];

        return new NetworkChecker(this).check();
    }

    public void showError() {
        statusText = SplashCanvas.messages[2];
        this.errorText = SplashCanvas.messages[3];
        // Setting finished stops the repaint thread, so this explicit repaint is what shows both
        // error lines.
        finished = true;
        repaint();
    }

    public void keyReleased(int keyCode) {
        // errorText is set only by showError, so a key release exits only after a failed network
        // check.
        if (null != this.errorText)
            DxCommonBrowser.instance.notifyDestroyed();
    }
}
