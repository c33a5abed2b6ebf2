/*
 * A text input item that shows its value wrapped into at most rows lines, using asterisks when the
 * PASSWORD flag is set. On FIRE or pointer release it opens an InputBox to edit the value, unless
 * a busyLevel menu command handles the event first. textLayout caches the wrapped lines: setting
 * or activating a value clears it, and paint or invalidate rebuild it. Size comes from maxColumns
 * half-widths of a wide character and from rows lines of font height. An optional codeImage sends
 * its request on the first show after it is set.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.browser.TextLines;
import mellerix.browser.TextUtil;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.ImageView;
import mellerix.ui.InputBox;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextInputField extends BaseItem {
    protected int maxColumns;
    protected int maxLength;
    protected int rows;
    protected int flags;
    protected int textOffset;
    private ImageView codeImage;
    /**
     * Stays true until a show with codeImage set, so a code image attached after the first show is
     * still requested.
     */
    private boolean pendingInit;
    /**
     * Set when the edit box opens, not when text changes; nothing here clears it, so isEdited
     * stays true afterwards.
     */
    private boolean confirmed;
    protected TextLines textLayout;

    public void setValue(String text) {
        applyText(text, true);
    }

    public void applyText(String text, boolean refresh) {
        this.value = text;
        // Clearing the cache forces the text to be rewrapped on the next paint.
        this.textLayout = null;
        if (refresh) {
            this.repaint2();
        }
    }

    public String getDescription() {
        return this.value;
    }

    public boolean isChecked() {
        return true;
    }

    public void setCodeImage(ImageView codeImage) {
        this.codeImage = codeImage;
    }

    public void invalidate(boolean force) {
        // A forced invalidate marks the item as focused once, so layout and painting start even
        // before real focus.
        if (!this.dirty || force) {
            if (!this.everFocused && force) {
                this.everFocused = true;
            }

            this.dirty = true;
        }

        if (this.everFocused) {
            if (this.getSizeCopy() == null) {
                this.getOffset();
            }

            if (this.value != null) {
                // Wrapping uses width - 5, leaving room for the border and padding.
                this.textLayout = TextUtil.wrapText(this.value, this.font, this.width - 5, this.width, this.font.stringWidth(this.value));
            }

            this.dirty = true;
        }

    }

    public boolean isFocusable() {
        return true;
    }

    public void show() {
        super.show();
        if (this.pendingInit && this.codeImage != null) {
            this.codeImage.sendRequest();
            this.pendingInit = false;
        }

    }

    public void activate() {
        if (super.tip != null) {
            this.value = super.tip;
            this.textLayout = null;
        }

        this.repaint2();
    }

    public void paint(Graphics g) {
        if (this.everFocused) {
            // The layout is rebuilt lazily when setValue or activate cleared it.
            if (this.textLayout == null && this.value != null) {
                this.textLayout = TextUtil.wrapText(this.value, this.font, this.width - 5, this.width, this.font.stringWidth(this.value));
            }

            SkinManager skin = MainScreen.getTheme();
            int w = this.getWidth2();
            int h = this.getHeight2();
            g.setFont(this.font);
            int textColor = this.foreColor;
            int state = 0;
            WidgetStyle wstyle = (WidgetStyle) SkinManager.widgetCache.get("textbox");
            if (wstyle != null) {
                if (!this.inputEnabled) {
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
                if (!this.inputEnabled) {
                    // Only in the unskinned path is disabled text recolored with inputColor;
                    // skinned text uses the widget's disabled color.
                    textColor = skin.inputColor;
                }
            }

            int y;
            if (this.textLayout != null) {
                String[] text = this.textLayout.getLines();
                // y first holds the font height for line spacing; inside the password branch it is
                // reused as the line length.
                y = this.font.getHeight();
                int lines = this.textLayout.size();
                int lineHeight = 0 + y;
                int xoff;
                int yoff = BrowserConfig.retryLimit + 1;
                xoff = BrowserConfig.retryLimit + 1 + this.textOffset;

                // Lines beyond rows are not drawn; with 5 wrapped lines and rows 2, only the first
                // two appear.
                for (int i = 0; i < lines && i < this.rows; ++i) {
                    String line = text[i];
                    // masked input: one '*' per character
                    if ((this.flags & TextField.PASSWORD) == TextField.PASSWORD) {
                        y = line.length();
                        String str = "";

                        for (int j = 0; j < y; ++j) {
                            str = str + "*";
                        }

                        line = str;
                    }

                    g.setColor(textColor);
                    g.drawString(line, xoff, yoff, Graphics.TOP | Graphics.LEFT);
                    // Each line moves down one font height from the starting padding of retryLimit
                    // + 1.
                    yoff += lineHeight;
                }
            }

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
        // The multiplication runs before the shift: a 12-pixel character and 15 columns give 180
        // >> 1 = 90, plus 6 padding with retryLimit 2, for 96, capped at maxWidth.
        int width = this.font.charWidth('中') * this.maxColumns >> 1;
        width += (BrowserConfig.retryLimit + 1) * 2;
        if (width > this.maxWidth) {
            width = this.maxWidth;
        }

        // The height is rows lines of font height plus top and bottom padding.
        return new int[]{width, this.font.getHeight() * this.rows + (BrowserConfig.retryLimit + 1) * 2};
    }

    private boolean handleFire() {
        if (this.isSelected()) {
            // A handled menu command returns before any edit box opens.
            if (super.busyLevel > 0 && BrowserHelper.handleMenuCommand(super.busyLevel, this)) {
                return true;
            }

            if (this.inputEnabled) {
                // confirmed is set before the user types anything, as soon as the box is shown.
                this.confirmed = true;
                InputBox box = new InputBox(this.title, this);
                MainScreen.getInstance().showDisplayable(box);
                return true;
            }
        }

        return false;
    }

    protected void onPointerReleased(int x, int y) {
        // Unlike a press-guarded button, every pointer release on a selected field tries to fire.
        if (this.handleFire()) {
            return;
        }
        super.onPointerReleased(x, y);
    }

    public boolean handleKey(int keyCode) {
        // The game action goes through toCommandCode before the FIRE test. handleFire's result is
        // ignored, so the base key handling always runs.
        if (BrowserHelper.toCommandCode(MainScreen.getInstance().getGameAction(keyCode)) == Canvas.FIRE) {
            this.handleFire();
        }

        return super.handleKey(keyCode);
    }

    public void reset() {
        // The code image is reset and released, and the cached layout dropped, before the base
        // reset.
        if (this.codeImage != null) {
            this.codeImage.reset();
            this.codeImage = null;
        }

        this.textLayout = null;
        super.reset();
    }

    public int getConstraints() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getRows() {
        return this.rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setMultiline(boolean multiline) {
        // Multiline means exactly two rows, which affects both height and how many lines paint
        // draws.
        this.rows = multiline ? 2 : 1;
    }

    public boolean isEdited() {
        return this.confirmed;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMaxColumns(int maxChars) {
        this.maxColumns = maxChars;
    }

    /**
     * Returns the current value, not the tip field.
     */
    public String getTip() {
        return this.value;
    }

    public TextInputField() {
        // Defaults are 15 columns, 100 characters and one row, with the code image request still
        // pending.
        this.maxColumns = 15;
        this.maxLength = 100;
        this.rows = 1;
        this.flags = 0;
        this.textOffset = 0;
        this.codeImage = null;
        this.pendingInit = true;
        this.confirmed = false;
        this.textLayout = null;
    }
}
