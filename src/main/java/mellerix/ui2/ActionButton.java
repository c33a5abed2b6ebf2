/*
 * A focusable button item that draws itself from the "button" skin widget, or from frame and line
 * primitives when the skin has none. When activated it scrolls to an anchor, runs a menu command,
 * opens a URL or fetches items. A pointer press, or FIRE in dispatchEvent, only sets pressed and
 * repaints. A pointer release or FIRE in handleKey then calls handleAction, which clears pressed
 * and takes one branch in priority order. Sizes are font metrics plus a padding of retryLimit + 1
 * on each side.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ActionButton extends BaseItem {
    private int command;
    protected boolean pressed;
    private String actionUrl;
    /**
     * Holds the hash code of the anchor name, not the name; 0 means no anchor, and handleAction
     * tests for exactly that.
     */
    private int anchorHash;

    public ActionButton() {
        this.anchorHash = 0;
    }

    public ActionButton(int cmdCode) {
        this.anchorHash = 0;
        this.command = cmdCode;
    }

    public int getCommand() {
        return this.command;
    }

    public void setAnchorName(String hash) {
        // Only the hash is kept and scrollToAnchor receives it; a null name throws
        // NullPointerException here.
        this.anchorHash = hash.hashCode();
    }

    public void setUrl(String url) {
        this.actionUrl = url;
    }

    public void setKey(String key) {
        this.key = key;
        // Auto-sizing happens only while width is still 0, so a size set earlier is kept; with
        // stringWidth 40 and retryLimit 2 the size becomes 46 by font height plus 6.
        if (this.width == 0) {
            this.setSize(this.font.stringWidth(key) + (BrowserConfig.retryLimit + 1) * 2, this.font.getHeight() + (BrowserConfig.retryLimit + 1) * 2);
        }

    }

    public void activate() {
        if (super.tip != null) {
            // paint falls back to value as the caption when key is empty, so copying the tip here
            // shows it after the repaint.
            this.value = super.tip;
        }

        this.repaint2();
    }

    private boolean handleAction() {
        if (this.isSelected()) {
            // pressed is cleared and repainted before dispatching, so the pressed look goes away
            // even when the action moves to another page.
            if (this.pressed) {
                this.pressed = false;
                this.repaint2();
            }

            Log.log("anchorHash:" + this.anchorHash);
            Log.log("cmd:" + super.busyLevel);
            // Priority is anchor, then menu command, then URL, then item fetch. The anchor branch
            // returns false, so the caller still passes the event to the base handler.
            if (this.anchorHash != 0) {
                this.findScreen().scrollToAnchor(this.anchorHash);
            } else if (super.busyLevel > 0) {
                // True is returned only when the menu handler reports the command handled;
                // otherwise control falls to the final false.
                if (BrowserHelper.handleMenuCommand(super.busyLevel, this)) {
                    return true;
                }
            } else {
                if (this.actionUrl != null) {
                    DxCommonBrowser.instance.getCurrentWindow().openAddress(this.actionUrl);
                    return true;
                }

                // index -1 or a busyCount of 0 means there is nothing to fetch.
                if (super.index != -1 && super.busyCount > 0) {
                    this.findScreen().fetchItems(super.index, super.busyCount);
                    return true;
                }
            }
        }

        return false;
    }

    protected void onPointerPressed(int x, int y) {
        if (this.isSelected()) {
            this.pressed = true;
            this.repaint2();
        } else {
            // pressed is set in both cases, but only a selected button repaints its pressed look.
            this.pressed = true;
        }

        super.onPointerPressed(x, y);
    }

    protected void onPointerReleased(int x, int y) {
        // A release acts only after a press on this item; when handleAction returns false, the
        // base release handling runs.
        if (this.pressed && this.handleAction()) {
            return;
        }

        super.onPointerReleased(x, y);
    }

    protected boolean dispatchEvent(int keyCode) {
        // FIRE here only shows the pressed state and consumes the event; the action itself runs
        // from handleKey.
        if (MainScreen.getInstance().getGameAction(keyCode) == Canvas.FIRE && this.isSelected()) {
            this.pressed = true;
            this.repaint2();
            return true;
        } else {
            return super.dispatchEvent(keyCode);
        }
    }

    public boolean handleKey(int keyCode) {
        if (MainScreen.getInstance().getGameAction(keyCode) == Canvas.FIRE && this.handleAction()) {
            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }

    public void paint(Graphics g) {
        // Nothing is drawn until the item has been focused once.
        if (this.everFocused) {
            if (this.key == null || this.key.length() == 0) {
                this.key = this.value;
            }

            SkinManager skin = MainScreen.getTheme();
            int w = this.getWidth2();
            int h = this.getHeight2();
            g.setFont(this.font);
            WidgetStyle wstyle = SkinManager.getWidget(skin, "button");
            int textColor = skin.captionShadowColor;
            // state indexes the skin widget arrays: 0 normal, 1 selected, 2 pressed.
            int state = 0;
            if (this.isSelected()) {
                if (this.pressed) {
                    if (wstyle != null) {
                        state = 2;
                    } else {
                        BrowserHelper.drawRoundedFrame(g, skin.menuItemBorderGradient, skin.listBorderColor, 0, 0, w - 1, h - 1, 1, false, (byte) 2);
                    }
                } else {
                    if (wstyle != null) {
                        state = 1;
                    } else {
                        BrowserHelper.drawRoundedFrame(g, skin.menuItemBorderGradient, skin.listBorderColor, 0, 0, w - 1, h - 1, 2, false, (byte) 2);
                        g.setColor(skin.hintColor);
                        // The three hint-colored lines run along the bottom and right edges, inset
                        // by 3 pixels from the corners.
                        g.drawLine(3, h - 1, w - 3, h - 1);
                        g.drawLine(w - 1, 3, w - 1, h - 2);
                        g.drawLine(w - 1, h - 2, w - 3, h - 2);
                    }
                }
            } else if (wstyle != null) {
                state = 0;
            } else {
                BrowserHelper.drawRoundedFrame(g, skin.menuItemGradient, skin.listColor, 0, 0, w - 1, h - 1, 1, false, (byte) 2);
                g.setColor(skin.hintColor);
                g.drawLine(3, h - 1, w - 3, h - 1);
                g.drawLine(w - 1, 3, w - 1, h - 2);
                g.drawLine(w - 1, h - 2, w - 3, h - 2);
            }

            if (wstyle != null) {
                BrowserHelper.drawBoxElement(g, skin, wstyle, (byte) state, 0, 0, w, h);
                // Text color comes from the skin widget only when one exists; otherwise
                // captionShadowColor stays.
                textColor = wstyle.foreColors[state];
            }

            if (this.key != null) {
                g.setColor(textColor);
                g.drawString(this.key, 1 + BrowserConfig.retryLimit, 1 + BrowserConfig.retryLimit, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    public int[] getOffset() {
        // With maxWidth 100 and retryLimit 2, width starts at 94; a 30-pixel value shrinks it to
        // 36. A value wider than 94 keeps 94.
        int width = this.maxWidth - BrowserConfig.retryLimit * 2 - 2;
        if (this.value != null) {
            int textWidth = this.font.stringWidth(this.value);
            if (textWidth < width) {
                width = textWidth + BrowserConfig.retryLimit * 2 + 2;
            }
        }

        return new int[]{width, this.font.getHeight() + BrowserConfig.retryLimit * 2 + 2};
    }
}
