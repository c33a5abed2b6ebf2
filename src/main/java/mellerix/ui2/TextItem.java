/*
 * Selectable list entry that paints its key as text. When focused, a tap, FIRE or the left soft
 * key makes its parent ListBox select it and notify listeners. Its width follows the key's text
 * width and its height the font height plus a margin; both are recomputed when the font changes.
 * link holds an address that ComboBox opens when the item is chosen.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends BaseItem {
    /**
     * The item's own font, used to measure and draw the key.
     */
    public Font font3 = MainScreen.getTheme().getFont();
    public String link;

    public TextItem(String s) {
        // Height is the font height plus 1 + retryLimit at the top and again at the bottom.
        height = font3.getHeight() + ((1 + BrowserConfig.retryLimit) << 1);
        if (s != null) setKey(s);
    }

    public void setKey(String s) {
        key = s;
        // Width is the pixel width of the key in font3.
        width = font3.stringWidth(key);
    }

    public void setFont(Font f) {
        super.setFont(f);
        font3 = f;
        if (key != null) setKey(key);
        // Height is recomputed after setKey, so the new font sets both dimensions.
        height = f.getHeight() + ((1 + BrowserConfig.retryLimit) << 1);
    }

    public String getDescription() {
        return (checked ? "1" : "0");
    }

    public void activate() {
        // reset: the option selected when the page came is selected again
        if (tip != null && parent instanceof ListBox) {
            ((ListBox) parent).selectItem(this, false);
        }
    }

    protected void onPointerReleased(int x, int y) {
        // Only a tap on the focused item selects it; other releases are dropped, not passed to
        // BaseItem.
        if (selected && parent instanceof ListBox) {
            ((ListBox) parent).selectAndNotify(this);
        }
    }

    public boolean handleKey(int keyCode) {
        int action;

        if (keyCode == MainScreen.softLeftKey ||
        		 keyCode == MainScreen.softRightKey) {
        	// The right soft key goes to BaseItem. The left soft key selects only when the item is
        	// focused; otherwise it falls through to the FIRE check.
        	if (keyCode == MainScreen.softRightKey) {
        		return super.handleKey(keyCode);
        	}
        	else if (keyCode == MainScreen.softLeftKey && selected) {
                if ( parent instanceof ListBox)
                    ((ListBox) parent).selectAndNotify(this);

                // trick so that mainscreen doesn't handle the key
                return true;

            }
        }
        action = MainScreen.getInstance().getGameAction(keyCode);
        
        if (selected && action == Canvas.FIRE) {
            if ( parent instanceof ListBox)
                ((ListBox) parent).selectAndNotify(this);

            // trick so that mainscreen doesn't handle the key
            return true;
        }
        return super.handleKey(keyCode);
    }

   public boolean isFocusable() {
        return true;
    }

    public void paint(Graphics g) {
        if (!everFocused) return;

        SkinManager theme = MainScreen.getTheme();

        int w = getWidth2();
        int h = getHeight2();

        g.setFont(font3);

        String s = key;

        WidgetStyle style = SkinManager.getWidget(theme, "listbox_item");
        int i = 0;
        int color = foreColor;
        // Index 1 is the focused look; a style without an image for that state still sets the text
        // colour.
        if (selected) i = 1;

        if (style != null) {
            if (style.imageNames[i] != null)
                BrowserHelper.drawBoxElement(g, theme, style, (byte) i, 0,0, w, h);
            color = style.foreColors[i];
        } else {
            if (selected) {
                // Without a style, only the focused item gets a rounded highlight frame.
                BrowserHelper.drawRoundedFrame(g, theme.sliderGradient, theme.sliderColor, 0, 0, w-3, h, 1, false, (byte) 1);
            }
        }

        g.setColor(color);
        g.drawString(s, 1, 1 + BrowserConfig.retryLimit, Graphics.TOP|Graphics.LEFT);
    }
}
