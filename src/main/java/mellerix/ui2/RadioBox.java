/*
 * One-choice form control that reports "1" or "0" by its checked flag. It draws from the radiobox
 * or radiobox_checked skin style, or else concentric filled circles. It has no input handling of
 * its own, so keys and taps go through BaseItem.
 */
package mellerix.ui2;

import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Graphics;

public class RadioBox extends BaseItem {
    public String getDescription() {
        return (checked ? "1" : "0");
    }

    public void activate() {
        // Resetting restores the starting state: checked only when a tip is present.
        checked = (tip != null);
        repaint2();
    }

    public void paint(Graphics g) {
        if (!everFocused) return;

        SkinManager theme = MainScreen.getTheme();
        int w = getWidth2();
        int h = getHeight2();

        WidgetStyle style = null;
        int idx = 0;
        // Index 1 picks the focused variant of the style.
        if (isSelected()) idx = 1;
        if (checked) {
            style = (WidgetStyle) SkinManager.widgetCache.get("radiobox_checked");
        } else {
            style = (WidgetStyle) SkinManager.widgetCache.get("radiobox");
        }
        if (style != null) {
            BrowserHelper.drawTextElementAligned(g, theme, style.imageNames[idx], style.vertFormats[idx], style.horzFormats[idx], 0,0, w,h, Graphics.TOP);
        } else {
            g.setColor(theme.menuItemColor);
            // The fallback draws an outer disc and a highlight disc 1 pixel inside it; when
            // checked it adds a dot inset 5 and 6 pixels.
            g.fillArc(2, 2, w-4, h-4, 0, 360);
            g.setColor(theme.menuItemHighlight);
            g.fillArc(3, 3, w-6, h-6, 0, 360);

            if (checked) {
                g.setColor(theme.menuItemColor);
                g.fillArc(5, 5, w-10, h-10, 0, 360);
                g.setColor(theme.menuItemZero);
                g.fillArc(6, 6, w-12, h-12, 0, 360);
            }
            if (isSelected()) {
                g.setColor(theme.listBorderColor);
                g.drawRect(0,0, w-1, h-1);
                g.drawRect(1,1, w-3, h-3);
            }
        }
    }

    public int[] getOffset() {
        // Fixed 20 by 20 size.
        return new int[] { 20, 20 };
    }
}
