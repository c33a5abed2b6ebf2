/*
 * Base UI node for a tree of components linked through parent: it holds position, size, colours,
 * font, soft-key commands and handlers, and implements focus, repaint and input routing by walking
 * up that chain. Repaint requests climb to the root, adding each ancestor's offset, and end on the
 * MainScreen canvas. Key, action and select events go to the node's own handler first and
 * otherwise bubble to the parent until a container type ends the walk. The nearest BrowserPage and
 * ScrollablePanel ancestors are cached in screen and container, and invalidate and reset drop
 * those caches so the next lookup walks the tree again. show and hide move focus between items and
 * expand or collapse the enclosing Block.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Component {

    /**
     * Upward link used by every tree walk in this class; a root component has null here and its
     * repaints go straight to the canvas.
     */
    public Component parent;
    public boolean visible = true;
    Object tag = null;
    protected int x;
    protected int y;
    protected int width = 0;
    protected int height = 0;
    protected int gapX = 0;
    protected int gapY = 0;
    protected Font font;
    protected int foreColor;
    protected int backColor;
    protected boolean selected;
    protected boolean enabled;
    protected boolean dirty;
    /**
     * Focus flag that setKeyHandler and setDefaultCommand only ever raise, so only setHasHandler
     * can clear it.
     */
    private boolean hasHandler;
    private boolean scrollable;
    protected ItemActionListener keyHandler;
    protected ItemListener commandHandler;
    protected ItemListener2 touchHandler;
    protected TextSource defaultCommand;
    protected TextSource leftCommand;
    protected TextSource rightCommand;
    public short margin;
    public short padding;
    public short spacing;
    /**
     * Read by isCentered, where the value 1 means centered.
     */
    public byte alignment = 0;
    public int alignFlags;
    public int maxItems = 4;
    public boolean autoBackColor = true;
    public boolean autoForeColor = true;
    /**
     * Set by invalidate(true) and never cleared in this class.
     */
    public boolean everFocused;
    /**
     * Lazily cached ancestor lookups filled by findScreen and findContainer; null means not looked
     * up yet or not found, so a component with no such ancestor walks the chain again on every
     * call.
     */
    protected BrowserPage screen = null;
    protected ScrollablePanel container = null;
    protected boolean active;
    public byte busyLevel;
    public String label;
    public int busyCount;
    public int index = -1;
    public String caption = null;
    public String cookieHost = null;

    /**
     * Takes the starting colours from the current theme and the font from BrowserConfig;
     * autoBackColor and autoForeColor stay true until a colour setter is called.
     */
    public Component() {
        SkinManager skin = MainScreen.getTheme();
        this.backColor = skin.captionColor;
        this.foreColor = skin.captionBackColor;
        this.font = BrowserConfig.defaultFont;
    }

    public boolean isActive() {
        return this.active;
    }

    public java.lang.String getDescription() {
        return "";
    }

    /**
     * A clean component is invalidated once and repeated calls are ignored while dirty is set,
     * unless forceRefresh is true. Clearing screen and container makes the next findScreen or
     * findContainer search again, which matters after the node has been moved under a different
     * parent.
     */
    public void invalidate(boolean forceRefresh) {
        if (!this.dirty || true == forceRefresh) {
            if (!this.everFocused && true == forceRefresh) {
                this.everFocused = true;
            }
            this.screen = null;
            this.container = null;
            this.dirty = true;
        }
    }

    protected boolean isFireKey(int keyCode) {
        return BrowserHelper.findKeyIndex(keyCode) == 5;
    }

    /**
     * Returns this itself when it is a BrowserPage, otherwise the nearest BrowserPage ancestor,
     * and caches the answer in screen.
     */
    public BrowserPage findScreen() {
        if (this.screen == null) {
            if (!(this instanceof BrowserPage)) {
                Component p = this.parent;
                while (null != p) {
                    if (p instanceof BrowserPage) {
                        this.screen = (BrowserPage) p;
                        break;
                    }
                    p = p.parent;
                }
            } else { this.screen = (BrowserPage) this; }
        }
        return this.screen;
    }

    public ScrollablePanel findContainer() {
        if (this.container == null) {
            if (!(this instanceof ScrollablePanel)) {
                Component p = this.parent;
                while (null != p) {
                    if (p instanceof ScrollablePanel) {
                        this.container = (ScrollablePanel) p;
                        break;
                    }
                    p = p.parent;
                }
            } else { this.container = (ScrollablePanel) this; }
        }
        return this.container;
    }

    public void setAlignment(byte align) {
        this.alignment = align;
    }

    public boolean isCentered() {
        return this.alignment == 1;
    }

    /**
     * Sums y over this node and its ancestors, stopping at and including the first
     * ScrollablePanel. Example: own y 5 inside a Block at y 10 inside a ScrollablePanel at y 20
     * gives 35; with no ScrollablePanel above, every ancestor up to the root is added.
     */
    public int getAbsoluteY() {
        int accum = this.y;
        Component p = this.parent;
        while (p != null && !(p instanceof ScrollablePanel)) {
            accum += p.y;
            // Stopping at the root keeps p non-null and not a panel, so the check after the loop
            // does not add the root a second time.
            if (p.parent == null) {
                break;
            }
            p = p.parent;
        }
        if (p != null && p instanceof ScrollablePanel) {
            accum += p.y;
        }
        return accum;
    }

    public void paint(Graphics g) {
    }

    public void release() {
        this.invalidate(false);
    }

    public int getHeight2() {
        return this.height;
    }

    public void setHeight(int h) {
        this.height = h;
        this.onSizeChanged(this.width, h);
    }

    public int getWidth2() {
        return this.width;
    }

    public void setWidth(int w) {
        this.width = w;
        this.onSizeChanged(w, this.height);
    }

    /**
     * A dimension of -1 means the size is not known yet, and null is returned instead of an array.
     */
    public int[] getSize() {
        if (this.width != -1 && this.height != -1) {
            return new int[]{this.width, this.height};
        }
        return null;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getAbsoluteX() {
        int accum = this.x;
        Component p = this.parent;
        while (p != null && !(p instanceof ScrollablePanel)) {
            accum += p.x;
            if (p.parent == null) {
                break;
            }
            p = p.parent;
        }
        if (p != null && p instanceof ScrollablePanel) {
            accum += p.x;
        }
        return accum;
    }

    public int getX() {
        return this.x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return this.y;
    }

    public void repaint2() {
        this.repaintRegion(0, 0, this.width, this.height);
    }

    public int[] getSizeCopy() {
        return this.getSize();
    }

    /**
     * Each level shifts the region by its own x and y, so the canvas receives root-relative
     * coordinates. Example: a 10x4 region at offset 0,0 in a child at 3,7 under a root at 0,0
     * reaches the canvas as 3,7,10,4.
     */
    void repaintRegion(int offsetX, int offsetY, int regionWidth, int regionHeight) {
        if (this.parent != null) {
            this.parent.repaintRegion(this.x + offsetX, this.y + offsetY, regionWidth, regionHeight);
        } else {
            MainScreen screen = MainScreen.getInstance();
            if (screen != null) {
                // Only in orientation 0 on platforms other than type 6 is the clipped region
                // repainted; otherwise the whole canvas is repainted.
                if (screen.getOrientation() == 0 && BrowserConfig.platformType != 6) {
                    Canvas c = (Canvas) screen;
                    c.repaint(this.x + offsetX, this.y + offsetY, regionWidth, regionHeight);
                } else {
                    Canvas c = (Canvas) screen;
                    c.repaint();
                }
            }
        }
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.onSizeChanged(w, h);
    }

    /**
     * Takes coordinates relative to this component's own top-left corner, unlike intersects, which
     * compares against x and y in the parent's space.
     */
    public boolean contains(int px, int py) {
        return px >= 0 && py >= 0 && px < this.width && py < this.height;
    }

    public boolean intersects(int ax, int ay, int aw, int ah) {
        int width = this.width;
        int height = this.height;
        // An empty rectangle on either side never intersects anything.
        if (aw <= 0 || ah <= 0 || width <= 0 || height <= 0) {
            return false;
        } else {
            int bx = this.x;
            int by = this.y;
            int aRight = ax + aw;
            int aBottom = ay + ah;
            int bRight = bx + width;
            int bBottom = by + height;
            // Each side test also accepts an edge sum that wrapped below its start, so rectangles
            // whose right or bottom edge passes the int range still compare; edges that only touch
            // do not count as overlap.
            return (aRight < ax || aRight > bx) && (aBottom < ay || aBottom > by) && (bRight < bx || bRight > ax) && (bBottom < by || bBottom > ay);
        }
    }

    protected void onPointerDragged(int px, int py) { if (this.touchHandler != null) { this.touchHandler.onItemDragged(px, py, this); } }

    protected void onPointerPressed(int px, int py) { if (this.touchHandler != null) { this.touchHandler.onItemPressed(px, py, this); } }

    protected void onPointerReleased(int px, int py) { if (this.touchHandler != null) { this.touchHandler.onItemReleased(px, py, this); } }

    /**
     * Selection goes to this node's command handler; without one it climbs the parents and returns
     * false when the next parent is missing, a ScrollablePanel or a PageView.
     */
    protected boolean dispatchEvent(int action) {
        if (null != this.commandHandler) {
            this.commandHandler.onItemSelect(action, this);
            return true;
        } else if (this.parent != null && !(this.parent instanceof ScrollablePanel) && !(this.parent instanceof PageView)) {
            return this.parent.dispatchEvent(action);
        } else {
            return false;
        }
    }

    /**
     * Soft keys are handled only when the matching command and a keyHandler are both set;
     * otherwise any key, soft keys included, goes to the command handler's onItemHold, and without
     * one bubbles like dispatchEvent.
     */
    public boolean handleKey(int keyCode) {
        if (keyCode == MainScreen.softLeftKey && null != this.leftCommand && null != this.keyHandler) {
            this.keyHandler.onAction(this.leftCommand, this);
            return true;
        } else if (keyCode == MainScreen.softRightKey && null != this.rightCommand && null != this.keyHandler) {
            this.keyHandler.onAction(this.rightCommand, this);
            return true;
        } else if (null != this.commandHandler) {
            this.commandHandler.onItemHold(keyCode, this);
            return true;
        } else if (this.parent != null && !(this.parent instanceof ScrollablePanel) && !(this.parent instanceof PageView)) {
            return this.parent.handleKey(keyCode);
        } else {
            return false;
        }
    }

    /**
     * Unlike dispatchEvent and handleKey, this bubble stops at a BrowserPage or PageView parent
     * and passes through a ScrollablePanel.
     */
    protected boolean handleAction(int keyCode) {
        if (null != this.commandHandler) {
            this.commandHandler.onItemRelease(keyCode, this);
            return true;
        } else if (this.parent != null && !(this.parent instanceof BrowserPage) && !(this.parent instanceof PageView)) {
            return this.parent.handleAction(keyCode);
        } else {
            return false;
        }
    }

    public TextSource getLeftCommand() {
        return this.leftCommand;
    }

    /**
     * A command cannot be replaced by one of lower mode: with mode 2 installed, a mode 1 command
     * is refused and false returned, while an equal or higher mode replaces it. Passing null
     * always clears the slot.
     */
    public boolean setLeftCommand(TextSource cmd) {
        if (cmd != null && this.leftCommand != null && this.leftCommand.getMode() > cmd.getMode()) {
            return false;
        }
        this.leftCommand = cmd;
        return true;
    }

    public TextSource getRightCommand() {
        return this.rightCommand;
    }

    public boolean setRightCommand(TextSource cmd) {
        if (cmd != null && this.rightCommand != null && this.rightCommand.getMode() > cmd.getMode()) {
            return false;
        }
        this.rightCommand = cmd;
        return true;
    }

    public Component getParent() {
        return this.parent;
    }

    /**
     * Marks the colour as explicit by clearing autoForeColor.
     */
    public void setForeColor(int color) {
        this.autoForeColor = false;
        this.foreColor = color;
    }

    public void setBackColor(int color) {
        this.autoBackColor = false;
        this.backColor = color;
    }

    public boolean isAutoBackColor() {
        return this.autoBackColor;
    }

    public int[] getOffset() {
        return new int[]{0, 0};
    }

    public Font getFont() {
        return this.font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getMaxItems() {
        return this.maxItems;
    }

    public void setMaxItems(int count) {
        this.maxItems = count;
    }

    public int getBorderWidth() {
        return 0;
    }

    public void setHasHandler(boolean hasHandler) {
        this.hasHandler = hasHandler;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public java.lang.String toString() {
        return "";
    }

    /**
     * Does nothing for a component that isFocusable rejects. Focus moves inside the owning
     * BrowserPage if there is one, otherwise inside the nearest ScrollablePanel; the previously
     * focused item is hidden first and its expanded Block collapsed when it differs from this
     * one's.
     */
    public void show() {
        if (this.isFocusable()) {
            Component prev = null;
            if (this.findScreen() != null) {
                prev = this.screen.getFocusedItem();
                if (prev != null && prev.isFocusable()) {
                    prev.hide();
                    Block prevBlock = this.findActiveBox(prev);
                    // When both items share the same active block it stays expanded, so moving
                    // focus inside one block does not collapse and regrow it.
                    if (null != prevBlock && prevBlock != this.findActiveBox(this)) {
                        prevBlock.setExpanded(false);
                        prevBlock.restoreHeight();
                        prevBlock.repaint2();
                    }
                }
                Block block = this.findActiveBox(this);
                if (null != block) {
                    block.setExpanded(true);
                }
                this.screen.setFocusedItem(this);
            } else if (this.findContainer() != null) {
                prev = this.container.getFocusedItem();
                if (prev != null && prev.isFocusable()) {
                    prev.hide();
                    // In the panel path only the direct parent Block is considered, not the first
                    // typed Block that findActiveBox would return.
                    if (prev.parent != null && prev.parent instanceof Block && prev.parent != this.parent) {
                        ((Block) prev.parent).setExpanded(false);
                        ((Block) prev.parent).restoreHeight();
                        prev.parent.repaint2();
                    }
                }
                this.container.setFocusedItem(this);
            }
            this.selected = true;
            this.repaint2();
        }
    }

    /**
     * Walks up only through consecutive Block ancestors and returns the first whose hasBlockType
     * is true; the first non-Block ancestor ends the search with null.
     */
    private Block findActiveBox(Component c) {
        if (null == c) {
            return null;
        } else {
            for (Component p = c.parent; null != p && p instanceof Block; p = p.parent) {
                Block block = (Block) p;
                if (block.hasBlockType()) {
                    return block;
                }
            }
            return null;
        }
    }

    /**
     * Focus is cleared on the owner only when this item was selected, so hiding an unfocused item
     * leaves another item's focus alone. The enclosing active block is always collapsed and a
     * repaint follows.
     */
    public void hide() {
        if (this.selected) {
            if (this.findScreen() != null) { this.findScreen().setFocusedItem((Component) null); } else if (this.findContainer() != null) { this.findContainer().setFocusedItem((Component) null); }
        }
        this.selected = false;
        Block block = this.findActiveBox(this);
        if (null != block) {
            block.setExpanded(false);
        }
        this.repaint2();
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ItemActionListener getKeyHandler() {
        return this.keyHandler;
    }

    public TextSource getDefaultCommand() {
        return this.defaultCommand;
    }

    public int getGapY() {
        return this.gapY;
    }

    public int getGapX() {
        return this.gapX;
    }

    /**
     * Negative gaps are ignored and the old value kept.
     */
    public void setGapY(int gapY) {
        if (gapY >= 0) {
            this.gapY = gapY;
        }
    }

    public void setGapX(int gapX) {
        if (gapX >= 0) {
            this.gapX = gapX;
        }
    }

    protected void onSizeChanged(int newWidth, int newHeight) {
    }

    public void reset() {
        this.screen = null;
        this.container = null;
    }

    /**
     * True while busyLevel or busyCount is positive, or once any handler has been registered.
     */
    public boolean isFocusable() {
        return this.busyLevel > 0 || this.busyCount > 0 || this.hasHandler;
    }

    public void setDefaultCommand(TextSource cmd) {
        this.defaultCommand = cmd;
        // Recomputed with OR, so setting a handler to null never lowers hasHandler.
        this.hasHandler = this.hasHandler || null != this.keyHandler || null != this.commandHandler || null != this.touchHandler || null != this.defaultCommand;
    }

    public void setKeyHandler(ItemActionListener handler) {
        this.keyHandler = handler;
        this.hasHandler = this.hasHandler || null != this.keyHandler || null != this.commandHandler || null != this.touchHandler || null != this.defaultCommand;
    }
}
