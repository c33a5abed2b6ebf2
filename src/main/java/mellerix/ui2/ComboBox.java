/*
 * Drop-down selector that shows the chosen entry's text with an arrow. On FIRE or a tap of the
 * focused box it opens its ListBox inside a floating ActionScreen pushed onto MainScreen. The
 * combo box is the list's selection listener, so choosing an entry calls onSelect. onSelect
 * updates the text, detaches the overlay and may open the entry's link or fetch more items. The
 * overlay goes below or above the box, depending on the room left on the screen.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.Component;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ComboBox extends Component implements SelectionListener {
     /**
      * Either the given list or a new empty one; this combo box is always added as one of its
      * listeners.
      */
     ListBox listBox;
     /**
      * The overlay while it is open, null while closed.
      */
     ActionScreen dropDown = null;
     private String text;


    public ComboBox(ListBox listBox) {
        if (listBox != null) {
            this.listBox = listBox;
        } else {
            this.listBox = new ListBox();
        }
        this.listBox.addSelectionListener(this);
    }

    public boolean isFocusable() {
        return true;
    }

     protected void onPointerPressed(int x, int y) {
        if (!selected) {
            show();
            repaint2();
        } else {
            super.onPointerPressed(x, y);
        }
    }

    protected void onPointerReleased(int x, int y) {
        if (selected) {
            openDropDown();
        } else {
            super.onPointerReleased(x, y);
        }
    }

    public boolean handleKey(int keyCode) {
        // soft keys go up, fire opens the drop-down
        if (keyCode == MainScreen.softLeftKey ||
                keyCode == MainScreen.softRightKey) {
            return super.handleKey(keyCode);
        } else if (MainScreen.getInstance().getGameAction(keyCode) ==
                Canvas.FIRE) {
            openDropDown();
            return true;
        }
        return super.handleKey(keyCode);
    }

    public void setText(String s) {
        text = s;
    }

    public void onSelect(final TextItem item, boolean notify) {
        // The shown text becomes the item's key, the string TextItem paints.
        text = item.getKey();
        // Closing comes first, so any link or fetch below runs with the overlay gone.
        if (dropDown != null) {
            MainScreen.getInstance().detachItem(dropDown);
            dropDown = null;
        }
        // Links are followed only when notify is true, so selections made while adding or
        // resetting items open nothing.
        if (item.link != null && notify) {
            DxCommonBrowser.instance.getCurrentWindow().openAddress(item.link);

        }
        // fetchItems runs only for an index other than -1 with a positive busyCount, and only when
        // the box is inside a screen.
        if (item.index != -1 && item.busyCount > 0 && findScreen() != null) {
            findScreen().fetchItems(item.index, item.busyCount);
        }
    }

    private void openDropDown() {
        // The list height is its item heights plus twice retryLimit plus one. Each item is
        // narrowed by retryLimit + 1 and the theme's softKeyGap, then moved to x 0.
        SkinManager theme = MainScreen.getTheme();
        // open the listview as an overlay
        listBox.setSize(width, listBox.getBorderWidth() + (BrowserConfig.retryLimit<<1) + 1);

        for (int i = 0; i < listBox.getChildCount(); i++) {
            TextItem item = (TextItem) listBox.getChild(i);
            item.setSize(width-BrowserConfig.retryLimit -1 - theme.softKeyGap, item.getHeight2());
            item.setX(0);
            item.invalidate(true);
        }
        listBox.invalidate(true);
        listBox.setX(0);

        // w and h are the list's size after the resizing above.
        int w = listBox.getWidth2();
        int h = listBox.getHeight2();

        // absolute position from the parent chain
        int x = 0;
        int y = 0;
        // Adds up the x and y of this box and every parent to get screen coordinates.
        for (Component comp = this; comp != null; comp = comp.getParent()) {
            x += comp.getX();
            y += comp.getY();
        }
        // The room available for the overlay is the screen's getBorderWidth().
        int maxHeight = findScreen().getBorderWidth();

        int height = 0;
        // Opens above when the list is taller than the room below and any of these holds: it fits
        // above, fewer than two line heights remain below y, or the box sits lower than the room
        // below it. Example with maxHeight 300, box height 20 and list h 100: at y 250 the room
        // below is 30, so y becomes 150 and height 100. At y 20 the room below is 260, so the list
        // opens below at y 40 with height 260.
        if (h > maxHeight - (y+this.height) && (h < y || maxHeight-y < BrowserConfig.lineHeight<<1 || y > maxHeight - (y+this.height))) {
            // not enough room below: open above
            int t = y;
            y -= h;
            // The clamp keeps the overlay on screen when the list is taller than the space above;
            // height then shrinks to the gap between y and the box.
            if (y <= 0) y = 1;
            height = t - y;
        } else {
            // shouldn't try to go beyond bottom border
            y += this.height;
            height = maxHeight-y;
        }
        // The ActionScreen wraps the list, floating, not full screen and not animated.
        dropDown = new ActionScreen(listBox, 1, false);
        dropDown.setFloating(true);
        dropDown.setFullScreen(false);

        dropDown.setX(x);
        dropDown.setY(y);
        dropDown.animating = false;

        // fit the dropDown to the available screen height (above or below)
        if (h > height) h = height;
        dropDown.setSize(w, h);
        MainScreen.getInstance().pushItem(dropDown);
        // Focuses the currently selected entry once the overlay is pushed.
        listBox.activateSelected();
    }

    public void paint(Graphics g) {
        if (!everFocused) return;

        SkinManager theme = MainScreen.getTheme();

        int w = getWidth2();
        int h = getHeight2();

        g.setFont(font);

        WidgetStyle style = (WidgetStyle) SkinManager.widgetCache.get("combobox");
       
        // Index 1 picks the focused variant of the skin style and its text colour.
        int i = 0;
        int color = foreColor;
        if (style != null) {
            if (isSelected()) i = 1;
        } else {
            // Without a skin style, the background is filled with one of two tab colours depending
            // on focus.
            if (!isSelected()) {
                g.setColor(theme.tabHighlightColor);
            } else {
                g.setColor(theme.tabTextColor);
            }
            g.fillRect(1, 1, w-2, h-2);
        }

        if (style != null) {
            BrowserHelper.drawTextElement(g, theme, style.imageNames[i], style.vertFormats[i], style.horzFormats[i], 0,0, w, h);
            color = style.foreColors[i];
        }

        String value = text;
        int x = 5;
        int y = 5;

        g.setColor(color);
        if (value != null) {
            g.drawString(value, x, y, Graphics.TOP|Graphics.LEFT);
        }

        style = (WidgetStyle) SkinManager.widgetCache.get("listbox_arrow");
        if (style != null) {
            // The arrow image is a square of side h-6, placed 6 pixels from the right edge.
            int size = (h-6);
            BrowserHelper.drawTextElementAligned(g, theme, style.imageNames[i], style.vertFormats[i], style.horzFormats[i], (w-6)-size,3, size, h-6, Graphics.BOTTOM);
        } else {
            if (isSelected()) {
                g.setColor(theme.listBorderColor);
                BrowserHelper.drawFrame(g, 0,0, w, h, 2);
                BrowserHelper.drawBevel(g, theme.listHeaderColor, theme.listHeaderTextColor, 2,2, w-4, h-4);
            } else {
                g.setColor(theme.tabColor);
                BrowserHelper.drawFrame(g, 0,0, w, h, 1);
                BrowserHelper.drawBevel(g, theme.listSelectColor, theme.listTextColor, 1,1, w-2, h-2);
            }

            int tw = h-12;
            int th = h-12;
            if (isSelected()) {
                BrowserHelper.drawRoundedFrame(g, theme.checkGradient, theme.listBorderColor,  (w-6)-tw, 6, tw, th, 1, false, (byte) 2);
            } else {
                BrowserHelper.drawRoundedFrame(g, theme.inputGradient, theme.checkColor,  (w-6)-tw, 6, tw, th, 1, false, (byte) 2);
            }

            g.setColor(theme.normalTextColor);
            // Downward arrow: with w 100 and h 30, tw is 18 and the corners are (80,12), (90,12)
            // and (85,18).
            int sx = (w-6)-tw + (tw / 4);
            int sy = (w-6)-(tw / 4);
            int ex = (w-6)-tw + (tw / 2);
            int tth = (h-6)/4;
            int ty = (h / 2) - (tth/2);
            g.fillTriangle(sx, ty, sy, ty, ex, ty+tth);
        }
    }

    public int[] getOffset() {
        // Width 16 and a height of one font line plus twice retryLimit.
        return new int[] { 16, font.getHeight() + (BrowserConfig.retryLimit<<1)};
    }

    public ListBox getListBox() {
        return listBox;
    }
}
