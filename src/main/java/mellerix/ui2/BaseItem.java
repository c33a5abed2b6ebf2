/*
 * Base form control that holds the title, value, tip and key strings and the input flags used by
 * check boxes, radio boxes and list items. A release on the selected item or the FIRE key runs the
 * default command. When busyLevel is 0 the command goes to keyHandler, otherwise the busy level
 * goes to BrowserHelper.handleMenuCommand; all other input falls back to Component. It draws
 * nothing itself and leaves painting to subclasses.
 */
package mellerix.ui2;

import mellerix.browser.BrowserHelper;
import mellerix.ui.Component;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class BaseItem extends Component implements ItemInfo {
    protected String title;
    protected String value;
    protected String tip;
    protected String key;
    protected boolean inputEnabled = true;
    /**
     * Starts at 120, but the constructor replaces it with the screen width.
     */
    protected int maxWidth = 120;
    protected boolean readOnly = false;
    protected boolean checked = false;
    protected boolean digitsOnly = false;
    protected boolean notEmpty = false;

    public BaseItem() {
        // The font comes from the current theme, so MainScreen must already have a theme when any
        // item is built.
        font = MainScreen.getTheme().getFont();

        maxWidth = MainScreen.getInstance().getWidth();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean c) {
        checked = c;
    }

    public void setDigitsOnly(boolean digitsOnly) {
        this.digitsOnly = digitsOnly;
    }

    public void setNotEmpty(boolean notEmpty) {
        this.notEmpty = notEmpty;
    }

    public boolean isEmptyAllowed() {
        return !notEmpty;
    }

    public boolean isFocusable() {
        return inputEnabled;
    }

    public void paint(Graphics g) {
        // Returns before drawing until the item has been focused once; the subclasses repeat this
        // guard.
        if (!everFocused) return;
    }

    public void activate() {

    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String s) {
        title = s;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        value = s;
        repaint2();
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String s) {
        tip = s;
    }

    public int[] getOffset() {
        return new int[]{ 0, 0 };
    }

    public int getBorderWidth() {
        // Throws unless dirty is set; the result is the second entry of getSizeCopy().
        if (!dirty)
            throw new IllegalStateException("The element is not validated.");

        return getSizeCopy()[1];
    }

    protected void onPointerPressed(int x, int y) {
        // A first tap on an unselected, focusable item only focuses and repaints it; taps on an
        // already selected item go to Component.
        if (!isSelected() && isFocusable()) {
            show();
            repaint2();
        } else {
            super.onPointerPressed(x, y);
        }
    }

    protected void onPointerReleased(int x, int y) {
        // The default command runs only when the item is selected and both a command and a handler
        // are set.
        if (isSelected() && defaultCommand != null && keyHandler != null) {
            if (busyLevel == 0) {
                keyHandler.onAction(defaultCommand, this);
            } else {
                BrowserHelper.handleMenuCommand(busyLevel, this);
            }
        } else {
            super.onPointerReleased(x, y);
        }
    }

    public boolean handleKey(int keyCode) {
        int action = BrowserHelper
                .toCommandCode(MainScreen.getInstance().getGameAction(keyCode));
        // The key code becomes a game action and is mapped through toCommandCode before it is
        // compared with FIRE; returning true stops further handling.
        if (defaultCommand != null && keyHandler != null &&
                action == Canvas.FIRE) {
            if (busyLevel == 0) {
                keyHandler.onAction(defaultCommand, this);
            } else {
                BrowserHelper.handleMenuCommand(busyLevel, this);
            }
            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }

    public boolean isInputEnabled() {
        return inputEnabled;
    }

    public void setEnabled(boolean v) {
        inputEnabled = v;
    }

    public boolean isActive() {
        // Reports the read-only flag.
        return readOnly;
    }

    public void setReadOnly(boolean b) {
        readOnly = b;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String s) {
        key = s;
    }

    public void setMaxWidth(int w) {
        maxWidth = w;
    }

    public int getMaxLength() {
        return 1;
    }

    public int getConstraints() {
        // digitsOnly gives numeric input; otherwise any text is allowed.
        return digitsOnly ? TextField.NUMERIC : TextField.ANY;
    }

    public void reset() {
        // Clears the four strings before Component resets its own state; flags such as checked are
        // kept.
        title = null;
        value = null;
        tip = null;
        key = null;
        super.reset();
    }
}
