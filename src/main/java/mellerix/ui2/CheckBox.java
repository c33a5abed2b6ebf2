/*
 * Two-state form control that toggles its checked flag on FIRE or on a tap of the focused box, and
 * reports its state as "1" or "0". Drawing uses the checkbox and checkbox_checked skin styles when
 * present, else a hand-drawn box with a check mark.
 */
package mellerix.ui2;

import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CheckBox extends BaseItem {

    public void activate() {
        // Resetting restores the starting state: checked only when a tip string is present.
        checked = (tip != null);
        repaint2();
    }

    /*
    *  return 1 if checkbox is checked, 0 otherwise
    */
    public String getDescription() {
        return isChecked() ? "1" : "0";
    }

    /*
    *  return value of checkbox: 1 if checked, 0 otherwise
    */
    public String getValue() {
        // The value follows the checked flag, not the stored value string.
        return isChecked() ? "1" : "0";
    }

    public void paint(Graphics g) {
        if (!everFocused) return;

        SkinManager theme = MainScreen.getTheme();

        int w = getWidth2();
        int h = getHeight2();

        WidgetStyle style = null;
        int idx = 0;
        // Style images and formats are indexed 0 for normal and 1 for focused.
        if (isSelected()) idx = 1;
        if (checked) {
            style = (WidgetStyle) SkinManager.widgetCache.get("checkbox_checked");
        } else {
            style = (WidgetStyle) SkinManager.widgetCache.get("checkbox");
        }
        if (style != null) {
            BrowserHelper.drawTextElementAligned(g, theme, style.imageNames[idx], style.vertFormats[idx], style.horzFormats[idx], 0,0, w,h, Graphics.TOP);
        } else {
            // The fallback draws a gradient fill inset 5 pixels and a frame; if checked it adds a
            // three-pixel-thick check mark whose right stroke reaches w-3.
            BorderPainter.paint(g, theme.tabSelectGradient[0], theme.tabSelectGradient[1], 5,5, w-9, h-10, 1, false);

            g.setColor(theme.menuTextColor);
            g.drawRect(3,3, w-7, h-7);

            if (checked) {
                // draw checkmark, middle - bottom, then top right
                g.setColor(theme.menuZeroColor);
                g.drawLine(2,8,8,14);
                g.drawLine(2,9,8,15);
                g.drawLine(4,12,8,16);

                // top right stroke
                g.drawLine(9,14,w-3,4);
                g.drawLine(9,15,w-3,5);
                g.drawLine(9,16,w-3,6);
            }

        	// The double focus frame is drawn only in the fallback drawing.
        	if (isSelected()) {
                g.setColor(theme.listBorderColor);
        	    g.drawRect(0,0, w-1, h-1);
        	    g.drawRect(1,1, w-3, h-3);
        	}
        }
    }

    public int[] getOffset() {
        // Fixed 22 by 22 size.
        return new int[] { 22, 22 };
    }

    protected void onPointerReleased(int x, int y) {
        // Tapping the focused box toggles it; the first tap on an unfocused box goes to BaseItem,
        // which focuses it.
        if (isSelected()) {
            setChecked(!isChecked());
            repaint2();
        } else {
            super.onPointerReleased(x, y);
        }
    }

    public boolean handleKey(int keyCode) {
        // Unlike BaseItem, the game action is compared without toCommandCode and busyLevel is not
        // checked.
        int action = MainScreen.getInstance().getGameAction(keyCode);
        if (action == Canvas.FIRE) {
            setChecked(!isChecked());
            repaint2();
            // the default command follows fire only, as in BaseItem
            if (defaultCommand != null && keyHandler != null)	{
                keyHandler.onAction(defaultCommand, this);
            }
            return true;
        }
        return super.handleKey(keyCode);
    }

}
