/*
 * A clickable label that opens a picker on FIRE: mode 1 shows a file browser inside a full-screen
 * popup, and mode 2 creates a font selector. The popup field is non-null only while that popup is
 * open. attach creates it, and setValue, onAction and reset drop it. setValue also shows the
 * chosen name as the caption and loads it into the optional PhotoItem store, whose image bytes
 * getBytes returns.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.BrowserPage;
import mellerix.ui.Component;
import mellerix.ui.DataSource;
import mellerix.ui.FileBrowserPage;
import mellerix.ui.FontSelectorPage;
import mellerix.ui.ItemActionListener;
import mellerix.ui.MainScreen;
import mellerix.ui.PhotoItem;
import mellerix.ui.ScrollablePanel;
import mellerix.ui.TextSource;
import mellerix.ui.WidgetGroup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class PopupLabel extends BaseItem implements DataSource, ItemActionListener {
    public ScrollablePanel popup;
    /**
     * Selects the picker: 1 is the file browser and 2 the font selector. Any other value makes
     * FIRE consume the key without doing anything.
     */
    private byte mode;
    private PhotoItem store;
    public boolean clickable;

    /**
     * The label takes focus, and so reacts to FIRE, only when clickable is set.
     */
    public boolean isFocusable() {
        return this.clickable;
    }

    public void saveStore() {
        if (this.store != null) {
            // Only the store's image data is cleared; without a store nothing happens.
            this.store.clearImageData();
        }

    }

    public byte[] getBytes() {
        byte[] data = null;
        if (this.store != null) {
            // Stays null when no store was given.
            data = this.store.getImageData();
        }

        return data;
    }

    public PopupLabel(byte type) {
        this.mode = type;
    }

    public void activate() {
        if (super.tip != null) {
            super.value = super.tip;
        } else {
            // Without a tip, the value is reset to an empty string rather than left as it was.
            super.value = "";
        }

        this.repaint2();
    }

    public void paint(Graphics g) {
        if (this.everFocused) {
            SkinManager skin = MainScreen.getTheme();
            int w = this.getWidth2();
            int h = this.getHeight2();
            g.setFont(this.font);
            WidgetStyle wstyle = (WidgetStyle) SkinManager.widgetCache.get("textbox");
            int textColor = this.foreColor;
            if (wstyle != null) {
                int state = 0;
                // State indexes the textbox widget arrays: 3 disabled, 1 selected, 0 otherwise.
                if (!super.inputEnabled) {
                    state = 3;
                } else if (this.isSelected()) {
                    state = 1;
                }

                if (wstyle.imageNames[state] != null) {
                    BrowserHelper.drawTextElement(g, skin, wstyle.imageNames[state], wstyle.vertFormats[state], wstyle.horzFormats[state], 0, 0, w, h);
                }

                textColor = wstyle.foreColors[state];
            } else {
                if (!this.isSelected()) {
                    g.setColor(skin.tabHighlightColor);
                } else {
                    g.setColor(skin.tabTextColor);
                }

                g.fillRect(1, 1, w - 2, h - 2);
            }

            g.setColor(textColor);
            int offset = 1 + BrowserConfig.retryLimit;
            // The clip keeps a long caption inside the padded area; with retryLimit 2 the offset
            // is 3 and the clip is w - 6 by h - 6.
            g.setClip(offset, offset, w - (offset << 1), h - (offset << 1));
            if (super.key != null) {
                g.drawString(super.key, offset, offset, Graphics.TOP | Graphics.LEFT);
            }

            // The full clip is restored before the frame and bevel are drawn, so they are not cut
            // off.
            g.setClip(0, 0, w, h);
            if (wstyle == null) {
                if (this.isSelected()) {
                    g.setColor(skin.listBorderColor);
                    BrowserHelper.drawFrame(g, 0, 0, w, h, 2);
                    BrowserHelper.drawBevel(g, skin.listHeaderColor, skin.listHeaderTextColor, 2, 2, w - 4, h - 4);
                } else {
                    g.setColor(skin.tabColor);
                    BrowserHelper.drawFrame(g, 0, 0, w, h, 1);
                    BrowserHelper.drawBevel(g, skin.listSelectColor, skin.listTextColor, 1, 1, w - 2, h - 2);
                }
            }
        }

    }

    public int[] getOffset() {
        // The width is one 'W' plus padding, capped at maxWidth; with 'W' 10 pixels wide and
        // retryLimit 2, that gives 16.
        int width = this.font.charWidth('W');
        width += (1 + BrowserConfig.retryLimit) * 2;
        if (width > super.maxWidth) {
            width = super.maxWidth;
        }

        return new int[]{width, this.font.getHeight() + (1 + BrowserConfig.retryLimit) * 2};
    }

    public void attach(WidgetGroup parent) {
        // Only one popup exists at a time; calling attach while one is open does nothing.
        if (this.popup == null) {
            int modalWidth = MainScreen.getInstance().getWidth();
            int modalHeight = MainScreen.getInstance().getHeight();
            // The page covers the whole screen at the origin and is pushed onto the main screen
            // before its command, key handler and label are set.
            this.popup = new BrowserPage(parent, 1, true, (byte) 0, DxCommonBrowser.instance.getCurrentWindow());
            this.popup.setX(0);
            this.popup.setY(0);
            this.popup.setSize(modalWidth, modalHeight);
            MainScreen.getInstance().pushItem(this.popup);
            TextSource cmd = new TextSource(UiStrings.getLabel(3), 3, 1);
            this.popup.setRightCommand(cmd);
            this.popup.setKeyHandler(this);
            this.popup.setLabel(UiStrings.getLabel(25));
            // The parent is shown only after the popup has been pushed.
            parent.show();
        }

    }

    public boolean handleKey(int keyCode) {
        if (MainScreen.getInstance().getGameAction(keyCode) == Canvas.FIRE && this.clickable) {
            FileBrowserPage page;
            switch (this.mode) {
                case 1:
                    page = new FileBrowserPage((byte) 3, this);
                    page.setSize(MainScreen.getInstance().getWidth(), MainScreen.getInstance().getHeight());
                    this.attach(page);
                    break;
                case 2:
                    new FontSelectorPage(this);
            }

            // FIRE is consumed even when mode matches neither case.
            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }

    public void setLabelText(String text) {
        super.value = text;
        super.key = text;
    }

    public void setValue(String file) {
        super.value = file;
        super.key = file;
        // Closing and clearing the popup here lets a later attach create a fresh one.
        if (this.popup != null) {
            MainScreen.getInstance().detachItem(this.popup);
            this.popup = null;
        }

        if (this.store != null) {
            // The store receives the same string that becomes the caption.
            this.store.loadFile(file);
        }

    }

    public void onAction(TextSource source, Component sender) {
        if (this.popup != null) {
            MainScreen.getInstance().detachItem(this.popup);
            this.popup = null;
        }

    }

    public void commandAction(Command c, Displayable d) {
    }

    public void reset() {
        // The popup is reset and the reference dropped before the base reset.
        if (this.popup != null) {
            this.popup.reset();
            this.popup = null;
        }

        super.reset();
    }

    public PopupLabel() {
        // Without arguments the label uses the file browser mode.
        this.mode = 1;
    }

    public PopupLabel(PhotoItem store) {
        this.mode = 1;
        this.store = store;
    }
}
