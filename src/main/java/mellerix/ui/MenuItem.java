/*
 * A menu entry that sizes itself from its label. On activation it does at most one of three
 * things, in this order of priority: opens its submenu beside the parent menu, reports itself to
 * its ResultListener, or closes the main menu and sends its default command to the key handler.
 * Activation comes from FIRE in handleKey, RIGHT on an entry with a submenu, a tap released on a
 * selected entry, or setFlag with bit 8. Items with an icon draw as a toolbar button; others draw
 * as a text row.
 */
package mellerix.ui;

import mellerix.DxCommonBrowser;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// one entry of a PopupMenu: a text line (opening a submenu when it has one)
// or, in the button bar, a skin icon whose label is shown as a tip
public class MenuItem extends Component {

    /**
     * Not read by this class; it is only returned by getType.
     */
    private byte type;
    private String text;
    private String icon;
    private PopupMenu subMenu;
    private ResultListener listener;
    /**
     * Bit set; bit 8 is set only briefly by setFlag and is cleared again there and in hide.
     */
    private int flags;

    public MenuItem(String text, byte type) {
        this.type = type;
        setHasHandler(true);
        setLabel(text);
    }

    public MenuItem(String text, byte type, PopupMenu subMenu) {
        this(text, type);
        this.subMenu = subMenu;
    }

    /**
     * The icon comes first and text becomes the label, which is drawn as a tip when the skin has
     * no image for the icon.
     */
    public MenuItem(String icon, byte type, String text) {
        this(text, type);
        this.icon = icon;
    }

    public byte getType() {
        return this.type;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    // flag 8 = picked by its number key: run it once
    public void setFlag(int flag) {
        this.flags |= flag;
        if ((flag & 8) != 0) {
            activate();
            this.flags &= ~8;
        }
    }

    public void setLabel(String text) {
        this.text = text;
        // Size is padded around the text: a 40-pixel label in a 14-pixel font gives 63 × 20.
        this.width = this.font.stringWidth(text) + 23;
        this.height = this.font.getHeight() + 6;
    }

    public String getDisplayLabel() {
        return this.text;
    }

    private void activate() {
        if (this.subMenu != null) {
            PopupMenu menu = (PopupMenu) findContainer();
            if (menu != null) {
                // The submenu starts at the parent menu's horizontal middle and is pushed left to
                // stay on screen. A menu at x 10 that is 100 wide gives 60; an 80-wide submenu on
                // a 128-wide screen would end at 140, so x becomes 48.
                int x = menu.getX() + (menu.getWidth2() >> 1);
                if (x + this.subMenu.getWidth2() > MainScreen.getInstance().getWidth()) {
                    x = MainScreen.getInstance().getWidth() - this.subMenu.getWidth2();
                }
                this.subMenu.setX(x);
            }
            this.subMenu.open();
        } else if (this.listener != null) {
            this.listener.onResult(this);
        } else if (this.keyHandler != null && this.defaultCommand != null) {
            // The main menu is disposed before the command runs.
            DxCommonBrowser.mainMenu.dispose();
            this.keyHandler.onAction(this.defaultCommand, this);
        }
    }

    protected boolean dispatchEvent(int keyCode) {
        int action = MainScreen.getInstance().getGameAction(keyCode);
        // RIGHT opens a submenu at once; FIRE only returns true here without activating, and
        // handleKey runs it.
        if (action == Canvas.RIGHT && this.subMenu != null) {
            activate();
            return true;
        }
        return action == Canvas.FIRE;
    }

    public boolean handleKey(int keyCode) {
        // a digit picked its entry when pressed (PopupMenu.dispatchEvent); its release (5 = FIRE) is no second pick
        if ((keyCode < Canvas.KEY_NUM1 || keyCode > Canvas.KEY_NUM9) && MainScreen.getInstance().getGameAction(keyCode) == Canvas.FIRE) {
            activate();
            return true;
        }
        // Other keys return false for the container to handle.
        return false;
    }

    protected void onPointerPressed(int px, int py) {
        // A first tap only selects; the release activates the item if it is selected by then.
        if (!isSelected()) {
            show();
        }
    }

    protected void onPointerReleased(int px, int py) {
        if (isSelected()) {
            activate();
        }
    }

    public void hide() {
        // Drops a pending number-key pick as focus leaves.
        this.flags &= ~8;
        super.hide();
    }

    public void paint(Graphics g) {
        SkinManager theme = MainScreen.getTheme();
        if (this.icon != null) {
            // Icon items fill their whole box with the page border gradient as a button
            // background.
            BorderPainter.paint(g, theme.pageBorderGradient[0], theme.pageBorderGradient[1], 0, 0, this.width, this.height, 0, false);
        }
        WidgetStyle style = (WidgetStyle) SkinManager.widgetCache.get("menu_item");
        if (this.selected) {
            // Text rows use the skin's "menu_item" box when it exists; icon items, and skins
            // without that box, get a gradient inset by 1 pixel.
            if (style != null && this.icon == null) {
                BrowserHelper.drawBoxElement(g, theme, style, (byte) 1, 0, 0, this.width, this.height);
            } else {
                BorderPainter.paint(g, theme.menuItemGradient[0], theme.menuItemGradient[1], 1, 1, this.width - 2, this.height - 2, 0, false);
            }
        }
        g.setFont(this.font);
        if (this.icon != null) {
            WidgetStyle iconStyle = (WidgetStyle) SkinManager.widgetCache.get(this.icon);
            // An icon with a skin image is centred at the skin's icon size; otherwise the label is
            // drawn centred as a text tip.
            if (iconStyle != null && iconStyle.imageNames[0] != null) {
                BrowserHelper.drawTextElementAligned(g, theme, iconStyle.imageNames[0], (byte) 0, (byte) 0, (this.width - SkinManager.iconWidth) >> 1, (this.height - SkinManager.iconHeight) >> 1, SkinManager.iconWidth, SkinManager.iconHeight, Graphics.LEFT);
            } else {
                g.setColor(this.selected ? theme.menuItemZero : theme.toolbarTextColor);
                g.drawString(this.text, this.width >> 1, (this.height - this.font.getHeight()) >> 1, Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
        // The selected colour applies only with the menu_item style, matching the box drawn above.
        g.setColor(this.selected && style != null ? theme.menuItemBackColor : theme.menuItemPadding);
        g.drawString(this.text, 5, (this.height - this.font.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        if (this.subMenu != null) {
            // Submenu arrow, 5 × 9, placed 10 pixels in from the right and centred vertically.
            BrowserHelper.drawArrow(g, this.width - 10, (this.height - 9) >> 1, 5, 9, theme.menuItemPadding, (byte) 1);
        }
    }
}
