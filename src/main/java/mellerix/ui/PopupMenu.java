/*
 * Popup menu built on a scrollable panel: its entries are children of the content group, and it
 * tracks which MenuItem has focus. open pushes the menu onto MainScreen and close detaches it, and
 * both reset focus; mode 5 menus also register with MainMenu when opened and unregister when
 * closed. handleKey deals with soft keys and FIRE for the focused item. dispatchEvent handles
 * navigation: it wraps focus around the list ends and passes some sideways moves to the main
 * menu's showForm. In mode 2, paint draws the content plus a tip label over the focused entry;
 * every other mode draws a framed box.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PopupMenu extends ScrollablePanel {
    /**
     * Left edge of the tip label drawn in mode 2, recomputed on every paint and clamped so the
     * label ends inside the menu width.
     */
    private int tipX;
    /**
     * Menu type from the constructor; the values 1, 2, 4 and 5 select different key handling,
     * painting, dismissal and registration rules below.
     */
    private byte mode;
    /**
     * Guards open and close so their push, detach and registration work runs once per showing.
     */
    private boolean showing;
    private boolean dismissed;
    /**
     * Entry that currently has focus, kept in step by setFocusedItem; it is cleared to null by
     * close, by clearFocus, and by open in mode 1. Null means no entry has focus.
     */
    private MenuItem focusedItem;

    public PopupMenu(byte menuType) {
        super(new WidgetGroup(), 1, false);
        this.mode = 1;
        this.dismissed = false;
        this.focusedItem = null;
        // Only mode 2 menus clear scrollFlags; paintBackground is reset for every mode at the end.
        if (menuType == 2) {
            this.scrollFlags = 0;
            this.paintBackground = false;
        }
        setShowScrollIndicators(false);
        // The field was set to 1 above and is replaced here with the requested type; the mode-2
        // check has already used the argument.
        this.mode = menuType;
        this.font = BrowserConfig.defaultFont;
        this.backColor = this.theme.menuBackColor2;
        this.smoothScroll = false;
        this.paintBackground = false;
    }

    /**
     * LEFT in mode 2 and RIGHT in mode 1 open the main menu form for this popup. Every key is
     * reported as handled, so in other modes the key is swallowed with no effect.
     */
    protected boolean handleAction(int keyCode) {
        int gameAction = MainScreen.getInstance().getGameAction(keyCode);
        if (this.mode == 2) {
            if (gameAction == Canvas.LEFT) {
                DxCommonBrowser.mainMenu.showForm(this);
            }
        } else if (this.mode == 1 && gameAction == Canvas.RIGHT) {
            DxCommonBrowser.mainMenu.showForm(this);
        }
        return true;
    }

    protected void paintScrollIndicators(Graphics graphics) {
    }

    /**
     * Walks the children from start in steps of +1 or -1, stopping at either end of the list. It
     * moves focus (hide current, show candidate) to the first focusable child it finds. If none is
     * found it returns false and changes nothing. For example, with 4 children, start 0 and step
     * 1, it scans indices 0 to 3.
     */
    private boolean focusNext(Component current, int start, int step) {
        int childCount = this.content.getChildCount();
        for (int index = start; index > -1 && index < childCount; index += step) {
            Component candidate = (Component) this.content.children.elementAt(index);
            if (candidate.isFocusable()) {
                current.hide();
                candidate.show();
                repaint2();
                return true;
            }
        }
        return false;
    }

    /**
     * Like focusNext, but starts one step away from the component's own index. If the component is
     * not a child, indexOf gives -1, target stays -1 and nothing is tried. For index 2 and step -1
     * it checks 1 and then 0.
     */
    private boolean canFocusFrom(Component component, int step) {
        Component current = component;
        int target = -1;
        int indexOf = this.content.children.indexOf(current);
        if (indexOf > -1) {
            target = indexOf + step;
        }
        int size = content.children.size();
        if (target > -1 && target < size) {
            for (int index = target; index > -1 && index < size; index += step) {
                Component candidate = (Component) content.children.elementAt(index);
                if (candidate.isFocusable()) {
                    current.hide();
                    candidate.show();
                    repaint2();
                    return true;
                }
            }
        }
        return false;
    }

    protected void onPointerPressed(int px, int py) {
        // A press outside the box from 0 to width by 0 to height closes the popup; presses inside
        // are passed to the panel.
        if (px < 0 || px > this.width || py < 0 || py > this.height) {
            close();
        } else {
            super.onPointerPressed(px, py);
        }
    }

    protected void onPointerReleased(int px, int py) {
        super.onPointerReleased(px, py);
    }

    /**
     * While MainScreen.inputActive is set, every key is ignored. Either soft key disposes the
     * whole main menu. Otherwise only FIRE can be consumed, and only when there is a focused item
     * whose own handleKey accepts the key.
     */
    public boolean handleKey(int keyCode) {
        if (MainScreen.inputActive) {
            return false;
        }
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            DxCommonBrowser.mainMenu.dispose();
            return true;
        }
        if (MainScreen.getInstance().getGameAction(keyCode) != Canvas.FIRE || this.focusedItem == null || !this.focusedItem.handleKey(keyCode)) {
            return false;
        }
        return true;
    }

    /**
     * In mode 2 the menu works as a horizontal bar: FIRE goes to the focused item, LEFT and RIGHT
     * move one step, and UP and DOWN always call showForm. Other modes handle digit keys, RIGHT or
     * FIRE, LEFT, and wrap-around UP and DOWN. Anything not handled here goes to the panel.
     */
    protected boolean dispatchEvent(int keyCode) {
        int gameAction = MainScreen.getInstance().getGameAction(keyCode);
        if (this.mode == 2) {
            if (gameAction == Canvas.FIRE && this.focusedItem != null) {
                return this.focusedItem.dispatchEvent(keyCode);
            }
            if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                // When no focusable entry lies further in that direction, the sideways move falls
                // back to showing the main menu form.
                if (!canFocusFrom(this.focusedItem, gameAction == Canvas.LEFT ? -1 : 1)) {
                    DxCommonBrowser.mainMenu.showForm(this);
                }
                return true;
            } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                DxCommonBrowser.mainMenu.showForm(this);
                return true;
            }
        } else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // number keys 1-9 pick the matching entry directly
            int index = keyCode - Canvas.KEY_NUM1;
            // KEY_NUM1 maps to index 0, so KEY_NUM3 picks the third child. A digit beyond the
            // child count is consumed with no effect. The picked child is cast to MenuItem.
            if (this.content.children.size() > index) {
                MenuItem picked = (MenuItem) this.content.children.elementAt(index);
                if (!(this.focusedItem == null || picked == this.focusedItem)) {
                    this.focusedItem.hide();
                }
                picked.show();
                repaint2();
                // Flag 8 is set on the picked entry only if it is not already set.
                if (!picked.hasFlag(8)) {
                    picked.setFlag(8);
                }
            }
            return true;
        } else if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
            if (this.focusedItem != null) {
                // In mode 1, RIGHT opens the form only when the focused item does not consume the
                // key itself; FIRE never opens the form here.
                if (!this.focusedItem.dispatchEvent(keyCode) && this.mode == 1 && gameAction == Canvas.RIGHT) {
                    DxCommonBrowser.mainMenu.showForm(this);
                }
            } else if (this.mode == 1 && gameAction == Canvas.RIGHT) {
                DxCommonBrowser.mainMenu.showForm(this);
            }
            return true;
        } else if (gameAction == Canvas.LEFT) {
            // LEFT closes the popup in every mode but 1, and mode 5 menus are also removed from
            // MainMenu's registry.
            if (this.mode != 1) {
                close();
                if (this.mode == 5) {
                    MainMenu.unregisterForm(this);
                }
            }
            return true;
        } else if (gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
            Component firstOrLast;
            Component focused = getFocused();
            int i = content.getChildCount();
            if (focused != null) {
                int indexOf = content.children.indexOf(focused);
                // DOWN on the last child wraps to the first focusable child, starting from index
                // 0, and scrolls back to the top. For example, with 5 children, indexOf 4 triggers
                // the wrap.
                if (indexOf == i - 1 && gameAction == Canvas.DOWN) {
                    if (focusNext(focused, 0, 1)) {
                        if (getScrollY() > 0) {
                            scrollTo(0, 0);
                        }
                        repaint2();
                    }
                    return true;
                } else if (indexOf == 0 && gameAction == Canvas.UP) {
                    // UP on the first child wraps to the last focusable child and scrolls so the
                    // bottom of the content fills the view. For example, content height 200 and
                    // view height 120 give a scroll of 80.
                    if (focusNext(focused, i - 1, -1)) {
                        if (this.viewHeight < this.content.height) {
                            scrollTo(0, this.content.height - this.viewHeight);
                        }
                        repaint2();
                    }
                    return true;
                }
            } else if (gameAction == Canvas.DOWN) {
                // With nothing focused, DOWN shows child 0 from the top, and UP shows the last
                // child with the content scrolled to its bottom.
                firstOrLast = this.content.getChild(0);
                firstOrLast.show();
                if (getScrollY() > 0) {
                    scrollTo(0, 0);
                }
                repaint2();
                findActiveBox(firstOrLast);
                return true;
            } else if (gameAction == Canvas.UP) {
                firstOrLast = this.content.getChild(i - 1);
                firstOrLast.show();
                if (this.viewHeight < this.content.height) {
                    scrollTo(0, this.content.height - this.viewHeight);
                }
                repaint2();
                findActiveBox(firstOrLast);
                return true;
            }
        }
        // UP and DOWN in the middle of the list, and all other keys, reach the panel's own
        // handling.
        return super.dispatchEvent(keyCode);
    }

    public boolean isDismissable() {
        // Modes 2, 4 and 5 report that they cannot be dismissed; every other mode, including 1,
        // can be.
        return (this.mode == 5 || this.mode == 2 || this.mode == 4) ? false : true;
    }

    public void paint(Graphics graphics) {
        if (this.mode != 2) {
            // When the cached "menu" skin style exists, it draws the box. Without it, the menu
            // draws a filled background, then the children, then four one-pixel edges in the
            // theme's menu colours.
            WidgetStyle widgetStyle = (WidgetStyle) SkinManager.widgetCache.get("menu");
            if (widgetStyle != null) {
                BrowserHelper.drawBoxElement(graphics, this.theme, widgetStyle, (byte) 0, 0, 0, this.width, this.height);
                super.paint(graphics);
                return;
            }
            graphics.setColor(this.backColor);
            graphics.fillRect(0, 0, this.width, this.height);
            super.paint(graphics);
            graphics.setColor(this.theme.menuSelectColor);
            graphics.drawLine(0, 0, this.width, 0);
            graphics.setColor(this.theme.menuBorderColor);
            graphics.drawLine(0, 0, 0, this.height);
            graphics.setColor(this.theme.menuZero2Color);
            graphics.drawLine(this.width - 1, 1, this.width - 1, this.height);
            graphics.setColor(this.theme.menuZero3Color);
            graphics.drawLine(1, this.height - 1, this.width, this.height - 1);
        } else {
            // Mode 2 paints only the content. It then restores the saved translation and clip so
            // the tip label is drawn in the popup's own coordinates. When content.dirty is false,
            // it asks MainScreen to refresh and draws nothing.
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if (this.content != null) {
                if (this.content.dirty) {
                    graphics.translate(this.content.x, this.content.y);
                    this.content.paint(graphics);
                    // Translating by the difference returns the origin to the saved translation,
                    // whatever offset the content has.
                    graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                } else {
                    MainScreen.getInstance().refresh();
                    return;
                }
            }
            if (this.focusedItem != null) {
                String displayLabel = this.focusedItem.getDisplayLabel();
                // The tip is the label width plus 6, which leaves 3 pixels on each side because
                // the text is drawn at tipX + 3. It is centred on the item: a label width of 40
                // and an item width of 30 give a tip width of 46 and tipX = itemX - 8.
                int stringWidth = this.font.stringWidth(displayLabel) + 6;
                this.tipX = this.focusedItem.getX() - ((stringWidth - this.focusedItem.getWidth2()) >> 1);
                // Only the right edge is clamped, pulled back to the menu width.
                if (this.tipX + stringWidth > this.width) {
                    this.tipX = this.width - stringWidth;
                }
                // When the "icon_menu_tips" skin element is cached, it draws the tip box and
                // supplies the text colour. Otherwise the tip gets a gradient box, a one-pixel
                // ring of menu-coloured edges, and titleBackColor text.
                WidgetStyle widgetStyle2 = (WidgetStyle) SkinManager.widgetCache.get("icon_menu_tips");
                int i = this.theme.titleBackColor;
                if (widgetStyle2 != null) {
                    BrowserHelper.drawTextElement(graphics, this.theme, widgetStyle2.imageNames[0], widgetStyle2.vertFormats[0], widgetStyle2.horzFormats[0], this.tipX, 0, stringWidth, MainMenu.barHeight);
                    i = widgetStyle2.foreColors[0];
                } else {
                    BorderPainter.paint(graphics, MainScreen.getTheme().pageBorderGradient[0], MainScreen.getTheme().pageBorderGradient[1], this.tipX + 1, 1, stringWidth - 2, MainMenu.barHeight - 2, 0, false);
                    graphics.setColor(this.theme.pageBorder2Color);
                    int i2 = 0;
                    while (i2 < 1) {
                        graphics.setColor(this.theme.menuSelectColor);
                        graphics.drawLine(this.tipX + 1, i2, (this.tipX + stringWidth) - 2, i2);
                        graphics.setColor(this.theme.menuZero3Color);
                        graphics.drawLine(this.tipX + 1, (MainMenu.barHeight - 1) - i2, (this.tipX + stringWidth) - 2, (MainMenu.barHeight - 1) - i2);
                        graphics.setColor(this.theme.menuBorderColor);
                        graphics.drawLine(this.tipX + i2, 1, this.tipX + i2, MainMenu.barHeight - 2);
                        graphics.setColor(this.theme.menuZero2Color);
                        graphics.drawLine(((this.tipX + stringWidth) - 1) - i2, 1, ((this.tipX + stringWidth) - 1) - i2, MainMenu.barHeight - 2);
                        i2++;
                    }
                }
                graphics.setColor(i);
                graphics.setFont(this.font);
                graphics.drawString(displayLabel, this.tipX + 3, 2, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public void setFocusedItem(Component menuItem) {
        // The argument must be a MenuItem, because focusedItem is a cast of what the panel now has
        // focused.
        super.setFocusedItem(menuItem);
        this.focusedItem = (MenuItem) menuItem;
    }

    public MenuItem getFocusedItem() {
        return this.focusedItem;
    }

    public void open() {
        // Runs once per showing. It shows the first focusable entry, registers mode 5 menus and
        // pushes the popup onto MainScreen. Mode 1 then hides and drops that focus again, so the
        // menu opens with no focused entry.
        if (!showing) {
            showing = true;
            focusFirst();
            if (mode == 5) {
                MainMenu.registerForm(this);
            }
            MainScreen.getInstance().pushItem(this);
            if (mode == 1 && focusedItem != null) {
                focusedItem.hide();
                focusedItem = null;
            }
        }
    }

    public void close() {
        // Undoes open. Resetting the content offset to 0,0 makes the next open start unscrolled;
        // mode 5 menus leave the registry.
        if (showing) {
            showing = false;
            if (focusedItem != null) {
                focusedItem.hide();
                focusedItem = null;
            }
            content.x = 0;
            content.y = 0;
            if (mode == 5) {
                MainMenu.unregisterForm(this);
            }
            MainScreen.getInstance().detachItem(this);
        }
    }

    public void finishLayout() {
        release();
    }

    public void clearFocus() {
        if (focusedItem != null) {
            focusedItem.hide();
            focusedItem = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Shows the first focusable child and stops; does nothing when no child is focusable.
     */
    public void focusFirst() {
        for (int i = 0; i < content.getChildCount(); i++) {
            Component child = (Component) content.children.elementAt(i);

            if (child.isFocusable()) {
                child.show();
                return;
            }
        }
    }
}
