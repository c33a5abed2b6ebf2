/*
 * Implements a grouping widget whose behaviour depends on a byte type (plain block, tab, button or
 * stretch block) and on an optional shrunk mode that keeps a short collapsed height apart from the
 * full content height. setHeight records both heights. show and the first select in handleSelect
 * grow a collapsed block to its full height, and hide and restoreHeight shrink it back. Every such
 * change is reported to the owning screen through canFocusFrom with the signed height delta.
 * Pointer and key input end in handleSelect, which runs the type-specific action: tab and button
 * focus moves, item fetches, default commands, or toggling a linked block and repositioning the
 * screen content. paint picks skin widget styles by type, selection, pressed and shrunk state,
 * then draws children clipped to the collapsed height when collapsed.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.skin.ImageEntry;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui2.ActionButton;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 普通的分组块=block标签
 */
public class Block extends WidgetGroup implements ItemActionListener {

    /**
     * Target of a stretch block: handleSelect flips its active flag, and paint picks the "hide"
     * stretch styles while it is active.
     */
    public Block linked;
    public boolean hasStretchContent = false;

    /**
     * When true, setHeight tracks shrunkHeight and fullHeight separately; setHeight clears it if
     * the content fits in the collapsed height.
     */
    private boolean shrunk;
    private int shrunkHeight;
    private int fullHeight;
    /**
     * When set, height changes never clear resized, paint uses the block_content style branch, and
     * no hidden mark is drawn.
     */
    private boolean fixed = false;
    /**
     * Set when a button block is pressed by pointer or FIRE, cleared on release or in
     * handleSelect; while selected it picks style index 2.
     */
    public boolean pressed;
    /**
     * If positive, replaces the font-derived collapsed height in setHeight and in paint's
     * visible-height limit.
     */
    public int fixedHeight;
    public boolean collapsed = false;
    public boolean confined, noWrapSpacing;
    /**
     * One of the AREA_* values; paint draws it only while the block is not selected.
     */
    private byte borderStyle = 0;
    private byte blockType = TYPE_BLOCK;
    public static final byte TYPE_BLOCK = 0;
    public static final byte TYPE_TAB = 1;
    public static final byte TYPE_BUTTON = 2;
    public static final byte TYPE_STRETCHBLOCK = 3;
    /**
     * onAction compares incoming actions to this instance by identity to trigger show.
     */
    public TextSource label4 = new TextSource(UiStrings.getLabel(3), 3, 1);
    /**
     * Cleared after a collapse on non-fixed blocks so the next select only expands the block
     * instead of running its action; starts true.
     */
    private boolean resized = true;
    private static final byte AREA_NORMAL = 0;
    private static final byte AREA_CURVED = 1;
    private static final byte AREA_DOTTED = 2;

    public Block() {
        // Default line colour used by the AREA_CURVED and AREA_DOTTED borders.
        foreColor = 0xCCCCCC;
    }

    public Block(byte blockType) {
        // Chained so the default foreColor is kept for typed blocks.
        this();
        this.blockType = blockType;
    }

    /**
     * The flag is stored in active, which makes paint skip this block. With notify, the screen
     * gets -height when it turns on and +height when it turns off, and only the off case refreshes
     * states.
     */
    public void setSelected(boolean selected, boolean notify) {
        this.active = selected;
        // Also caches the screen that restoreHeight uses later.
        screen = findScreen();
        if (notify) {
            if (active) {
                screen.canFocusFrom(this, 0 - height);
            } else {
                screen.canFocusFrom(this, height);
                this.updateStates();
            }
        }
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setShrunk(boolean shrunk) {
        this.shrunk = shrunk;
    }

    public boolean isShrunk() {
        return shrunk;
    }

    public void setBorderStyle(byte style) {
        borderStyle = style;
    }

    /**
     * An ActionButton with command 1 detaches this block from the main screen, and other
     * ActionButton commands are ignored. The label4 action shows the block, and any other action
     * goes to the browser's request handler.
     */
    public void onAction(TextSource action, Component source) {
        if (source instanceof ActionButton) {
            int actionType = ((ActionButton) source).getCommand();
            if (actionType == 1) {
                MainScreen.getInstance().detachItem(this);
            }
        } else if (action == label4) {
            handleCollapse();
        } else {
            DxCommonBrowser.instance.handleRequest(action, source);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public void setBlockType(byte type) {
        blockType = type;
    }

    public byte getBlockType() {
        return blockType;
    }

    /**
     * True for every type except TYPE_BLOCK.
     */
    public boolean hasBlockType() {
        if (blockType == TYPE_BLOCK) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Plain blocks are never focusable. With needsRestart every other type is. Otherwise tabs are
     * focusable only while shrunk, and buttons and stretch blocks always are.
     */
    public boolean isFocusable() {
        if (blockType == TYPE_BLOCK) {
            return false;
        }
        if (BrowserConfig.needsRestart) {
            return true;
        }
        if (blockType == TYPE_TAB && !shrunk) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For a non-shrunk tab (without needsRestart), a successful focus move into the children also
     * marks the block expanded; a failed move leaves it unchanged.
     */
    public boolean focusNext() {
        if (BrowserConfig.needsRestart
                || blockType != TYPE_TAB
                || shrunk) {
            return super.focusNext();
        } else {
            if (super.focusNext()) {
                this.setExpanded(true);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Mirrors focusNext: an expanded-on-success rule for non-shrunk tabs and plain delegation
     * otherwise.
     */
    public boolean focusPrevious() {
        if (BrowserConfig.needsRestart
                || blockType != TYPE_TAB
                || shrunk) {
            return super.focusPrevious();
        }

        if (super.focusPrevious()) {
            this.setExpanded(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only shows the block, which may grow a collapsed block to full height; always reports
     * handled.
     */
    private boolean handleCollapse() {
        this.show();
        return true;
    }

    /**
     * Writes enabled and repaints only when the value actually changes, so repeated calls cost
     * nothing. Elsewhere enabled gates paint's border and restoreHeight's collapse.
     */
    public void setExpanded(boolean expand) {
        if (expand && !this.enabled) {
            this.enabled = expand;
            repaint2();
        } else if (!expand && this.enabled) {
            this.enabled = expand;
            repaint2();
        }
    }

    /**
     * A press on a selected button marks it pressed and consumes the event without calling super.
     * On an unselected focusable block it may mark a button pressed, then shows the block before
     * the default handling.
     */
    protected void onPointerPressed(int x, int y) {
        if (this.isSelected()) {
            if (blockType == TYPE_BUTTON) {
                pressed = true;
                repaint2();
                return;
            }
        } else {
            if (isFocusable()) {
                // pressed is set unless the block is shrunk and its full height exceeds the
                // one-line threshold in exceedsHeight.
                if (blockType == TYPE_BUTTON
                        && (!isShrunk() || !exceedsHeight(this))) {
                    pressed = true;
                }
                this.show();
            }
        }
        super.onPointerPressed(x, y);
    }

    protected void onPointerReleased(int x, int y) {
        // The select action runs only on a selected block, when no drag is in progress, and for
        // buttons only when the press started here.
        if (this.isSelected()
                && !findScreen().isDragging()
                && (blockType != TYPE_BUTTON || pressed)) {
            if (handleSelect()) {
                return;
            }
        }

        // Reached when the release was not consumed; clears any leftover pressed look before
        // default handling.
        if (pressed) {
            pressed = false;
            repaint2();
        }
        super.onPointerReleased(x, y);
    }

    /**
     * Returns true when the select was consumed. The first select of a collapsed block only
     * expands it. For example, shrunkHeight 20 and fullHeight 80 give height 80 and
     * canFocusFrom(this, 60). When the page is disabled, that first select is swallowed without
     * expanding.
     */
    private boolean handleSelect() {
        boolean pageEnabled = true;
        screen = findScreen();
        if (screen != null) {
            pageEnabled = screen.pageEnabled;
        }
        // 如果resized=false 则当选中Block时,将其高度设置成fullHeight
        if (!fixed
                && !resized
                && shrunk
                && height == shrunkHeight) {
            if (!pageEnabled) {
                return true;
            }
            resized = true;
            height = fullHeight;
            screen.canFocusFrom(this, fullHeight - shrunkHeight);
            return true;
        }
        // After this point every later select goes straight to the type-specific action until a
        // collapse clears it again.
        resized = true;

        if (blockType == TYPE_TAB) {
            // The tab expands and tries to move focus inside; if nothing takes focus, the
            // expansion is undone and the method falls through to false.
            if (BrowserConfig.needsRestart || shrunk) {
                this.setExpanded(true);
                if (focusNext()) {
                    return true;
                }
                this.setExpanded(false);
            }
        } else if (blockType == TYPE_BUTTON) {
            // TextSource
            pressed = false;
            // A button with an index and a positive busyCount asks the screen to fetch items.
            // Otherwise it fires its default command through keyHandler, or failing that behaves
            // like a tab. A button select is always consumed.
            if (index != -1
                    && busyCount > 0) {
                findScreen().fetchItems(index, busyCount);
            } else {
                if (defaultCommand != null
                        && keyHandler != null) {
                    keyHandler.onAction(defaultCommand, this);
                } else {
                    this.setExpanded(true);
                    if (focusNext()) {
                        return true;
                    }
                    this.setExpanded(false);
                }
            }
            repaint2();
            return true;
        } else if (blockType == TYPE_STRETCHBLOCK
                && linked != null
                && pageEnabled) {
            // toggle the linked block
            Log.log("controlBlock add");
            // Flips the linked block; setSelected with notify also shifts the screen by the linked
            // block's height.
            linked.setSelected(!linked.isActive(), true);
            if (!linked.isActive()) {// 如果是revert状态,则不需要调整contentblock位置
                //1-如果block上部的高度是大于一页的,则需要移动contentBlock上移,即负数移动
                int blockTopHeight = screen.getContent().getHeight2();
                int viewHeight = screen.getViewHeight();
                // Top margin of 2 px, plus the top bar height when the screen shows one and is not
                // a TabPage2.
                int top = 2;
                if (!(screen instanceof TabPage2)
                        && screen.showTopBar) {
                    top += screen.topBarHeight;
                }

                if (blockTopHeight > viewHeight) {// block上部内容是大于viewheight的
                    // For example, a content height of 500, a view of 300 and this block at y 150
                    // give 350 >= 300, so the content is moved to y = top - 150, which brings this
                    // block to the top of the view.
                    if (blockTopHeight - this.getY() >= viewHeight) {// eg:.当前的block是上一页的最底部,即肯定完全不可见,
                        // 这时就将contentBlock的位置返回到在当前block的位置
                        screen.getContent().setY(top - this.getY());
                    } else {
                        if (blockTopHeight > viewHeight) {
                            // Otherwise, for example a y of 250 with the same sizes gives max(-200
                            // - h, -200) = -200 for a non-negative h, which puts the content's end
                            // at the bottom of the view.
                            int tmpY = Math.max(viewHeight - blockTopHeight - this.getHeight2(), viewHeight - blockTopHeight);
                            screen.getContent().setY(tmpY);
                        }
                    }
                }
                screen.updateStates();
            }
            return true;
        }
        // Reached by plain blocks, by stretch blocks without a link or with the page disabled, and
        // by tabs whose focus move failed.
        return false;
    }

    protected boolean dispatchEvent(int repeatCount) {
        // FIRE on a selected button only shows the pressed look and is consumed here; the action
        // itself runs from handleKey.
        int key = MainScreen.getInstance().getGameAction(repeatCount);
        if (this.isSelected()
                && key == Canvas.FIRE
                && (blockType == TYPE_BUTTON)) {
            pressed = true;
            repaint2();
            return true;
        } else {
            return super.dispatchEvent(repeatCount);
        }
    }

    public boolean handleKey(int key) {
        // Soft keys skip the select logic so menu commands keep working while a block is selected.
        if (key == MainScreen.softLeftKey
                || key == MainScreen.softRightKey) {
            return super.handleKey(key);
        }

        int command = BrowserHelper.toCommandCode(MainScreen.getInstance().getGameAction(key));
        // FIRE on a selected block runs handleSelect; unconsumed keys fall through to the default
        // handling.
        if (this.isSelected() && command == Canvas.FIRE) {
            if (handleSelect()) {
                return true;
            }
        }
        return super.handleKey(key);
    }

    /**
     * Hides any selected child and resets each non-null child before the list is cleared, so no
     * child keeps focus state after leaving the group.
     */
    public void refreshChildren() {
        int count = children.size();
        for (int i = 0; i < count; ++i) {
            Component item = this.getChild(i);
            if (item != null) {
                if (item.isSelected()) {
                    item.hide();
                }
                item.reset();
            }
        }
        this.clearChildren();
    }

    /**
     * Compares this block's visible height, not the item's, with a one-line threshold. For
     * example, a font height of 16, minDelay 2 and maxDelay 3 give 16 + 2 + 4 + 6 = 28, so a
     * visible height of 40 exceeds it.
     */
    private boolean exceedsHeight(Component item) {
        return getVisibleHeight() > item.getFont().getHeight() + 2
                + (BrowserConfig.minDelay << 1)
                + (BrowserConfig.maxDelay << 1);
    }

    /**
     * Fills the area only while not expanded, using hintBackColor for auto colours unless the skin
     * ignores font colours. It always draws an inset frame and, while not expanded, an outer frame
     * too, giving a double line.
     */
    private void paintFill(Graphics g, int x, int y, int width, int height,
            int focusColor, SkinManager theme) {
        int backColor = this.backColor;
        if (SkinManager.ignoreFontColor) {
            backColor = theme.screenColor;
        }

        // draw fill
        if (!super.enabled) {
            if (this.isAutoBackColor() && !SkinManager.ignoreFontColor) {
                backColor = theme.hintBackColor;
            }

            g.setColor(backColor);
            g.fillRect(x, y, width, height);
        }

        // draw border
        g.setColor(focusColor);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        if (!enabled) {
            g.drawRect(x, y, width - 1, height - 1);
        }
    }

    public void paint(Graphics g) {
        // Nothing is drawn while active is set or before children exist.
        if (active || super.children == null) {
            return;
        }

        // get parent context
        int x = g.getTranslateX();
        int y = g.getTranslateY();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // get current region
        int bx = 0;
        int by = 0;
        int bw = this.width;
        int bh = this.height;

        // predefined values
        int backColor = this.backColor;
        SkinManager theme = MainScreen.getTheme();
        if (SkinManager.ignoreFontColor) {
            backColor = theme.screenColor;
        }

        int lText = -1;
        int focusColor = theme.hintBorderColor;
        int stretchIcon = 0;
        int forborder = 0;

        WidgetStyle pp = null;

        // Index into the style arrays: 0 for normal and 1 for selected; a pressed button later
        // uses 2.
        int index = 0;
        if (selected) {
            index = 1;
        }

        // border color from the block_content style
        pp = SkinManager.getWidget(theme, "block_content");
        if (pp != null) {
            focusColor = pp.borderColors[index];
        }

        // draw block type background
        if (blockType == TYPE_BUTTON) {
            // button=block
            if (selected) {
                pp = SkinManager.getWidget(theme, "block_content");
                if (pressed) {
                    if (pp != null) {
                        index = 2;
                    } else {
                        BrowserHelper.drawPanel(g, theme.pageFrameGradient2, clipX, clipY,
                                clipWidth - 1, clipHeight - 1, 2, false, (byte) 1);
                    }
                } else {
                    if (pp != null) {
                        index = 1;
                    } else {
                        BrowserHelper.drawPanel(g, theme.pageFrameGradient, clipX, clipY, clipWidth - 1,
                                clipHeight - 1, 2, false, (byte) 1);
                    }
                }

                // set button font color
                if (pp != null) {
                    lText = pp.foreColors[index];
                }
                if (pp != null && pp.imageNames[index] != null) {
                    if (pp.gradientTypes[index] >= 0) {
                        BrowserHelper.drawRoundedFrame(g, pp.gradientRanges[index],
                                pp.borderColors[index], clipX, clipY,
                                clipWidth - 1, clipHeight - 1, 2, false, (byte) 1);
                    } else {
                        BrowserHelper.drawBoxElement(g, theme, pp, (byte) index, bx,
                                by, bw, bh);
                    }
                } else {
                    g.setColor(theme.pageSoftColor);
                    g.drawLine(clipX + clipWidth - 1, clipY + 2, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                    g.drawLine(clipX + 2, clipY + clipHeight - 1, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                    g.setColor(theme.pageSoftColor);
                    g.drawLine(clipX + clipWidth - 1, clipY + 2, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                    g.drawLine(clipX + 2, clipY + clipHeight - 1, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                }
            } else {
                if (!isAutoBackColor()) {
                    g.setColor(backColor);
                    g.fillRect(clipX, clipY, clipWidth, clipHeight);
                }
            }
        } else if (blockType == TYPE_STRETCHBLOCK) {
            // The style is chosen by whether the linked block is active. Selection picks index 1
            // or 0 and a rounded-frame fallback when the skin lacks the style.
            if (linked != null) {
                if (linked.isActive()) {// for EXPANDED
                    pp = SkinManager.getWidget(theme, "stretch_block_hide");
                } else {
                    pp = SkinManager.getWidget(theme, "stretch_block");
                }
            } else {
                pp = SkinManager.getWidget(theme, "stretch_block");
            }
            if (selected) {
                index = 1;

                if (pp != null) {
                    lText = pp.foreColors[index];
                    BrowserHelper.drawBoxElement(g, theme, pp, (byte) index, bx, by, bw, bh);
                } else {
                    BrowserHelper.drawRoundedFrame(g, theme.selectGradient, theme.selectBorderColor, clipX, clipY, clipWidth - 1, clipHeight - 1, 2, false, (byte) 1);
                }
            } else {
                index = 0;

                if (pp != null) {
                    lText = pp.foreColors[index];
                    BrowserHelper.drawBoxElement(g, theme, pp, (byte) index, bx, by, bw, bh);
                } else {
                    BrowserHelper.drawRoundedFrame(g, theme.focusFillGradient, theme.selectBackColor, clipX, clipY, clipWidth - 1, clipHeight - 1, 1, false, (byte) 1);
                }
            }

            if (linked != null) {
                // 如果是revert的块,即处于展开状态时
                if (linked.isActive()) {
                    pp = SkinManager.getWidget(theme, "stretch_block_arrow_hide");
                    if (pp == null) {
                        BrowserHelper.drawCheckbox(g, theme.toolbarTextColor, theme.toolbarColor, width - 10 - 6, bh - 10 >> 1, 10, 10, true);
                    }
                } else {
                    pp = SkinManager.getWidget(theme, "stretch_block_arrow");
                }
                if (pp != null) {
                    if (pp.imageNames[index] != null) {
                        ImageEntry Ir = (ImageEntry) SkinManager.imageCache.get(pp.imageNames[index]);
                        BrowserHelper.drawTextElement(g, theme, pp.imageNames[index], pp.vertFormats[index],
                                pp.horzFormats[index], 6, bh - Ir.height >> 1, Ir.width, Ir.height);
                        // The arrow image sits 6 px from the left, so children are shifted right
                        // by its width plus 8; for example, a 12 px image moves them by 20 px.
                        stretchIcon = Ir.width + 8;
                    }
                }
            }
        } else if (fixed) {
            if (selected) {
                pp = SkinManager.getWidget(theme, "block_content");
                if (pp != null) {
                    BrowserHelper.drawBoxElement(g, theme, pp, (byte) 0, bx, by, bw, bh);
                } else {
                    g.setColor(theme.pageSoftColor);
                    g.drawLine(clipX + clipWidth - 1, clipY + 2, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                    g.drawLine(clipX + 2, clipY + clipHeight - 1, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                    g.setColor(theme.pageSoftColor);
                    g.drawLine(clipX + clipWidth - 1, clipY + 2, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                    g.drawLine(clipX + 2, clipY + clipHeight - 1, clipX
                            + clipWidth - 1, clipY + clipHeight - 1);
                }
            } else if (enabled) { //显示边框
                pp = SkinManager.getWidget(theme, "block_content");
                if (pp != null) {
                    BrowserHelper.drawBoxElement(g, theme, pp, (byte) 0, bx, by, bw, bh);
                } else {
                    forborder = 1;
                }
            } else {
                if (!isAutoBackColor()) {
                    g.setColor(backColor);
                    g.fillRect(clipX, clipY, clipWidth, clipHeight);
                }
            }
        } else if (selected) {
            // A selected, collapsed shrunk block draws the shrink_block image at index 1 over its
            // whole area; every other selected non-fixed block uses paintFill.
            if (shrunk) {
                if (shrunkHeight == height) {
                    pp = SkinManager.getWidget(theme, "shrink_block");
                    if (pp != null) {
                        BrowserHelper.drawTextElement(g, theme, pp.imageNames[1],
                                pp.vertFormats[1], pp.horzFormats[1], bx, by,
                                bw, bh);
                    }
                } else {
                    paintFill(g, bx, by, bw, bh, focusColor, theme);
                }
            } else {
                paintFill(g, bx, by, bw, bh, focusColor, theme);
            }
        } else {
            pp = null;
            // Unselected shrunk blocks use block_content when expanded and shrink_block when not;
            // without such a style, stretch content gets its own background, or the plain back
            // colour is used unless it is automatic.
            if (shrunk) {
                if (enabled) {
                    pp = SkinManager.getWidget(theme, "block_content");
                } else {
                    pp = SkinManager.getWidget(theme, "shrink_block");
                }
            }

            if (pp != null) {
                BrowserHelper.drawBoxElement(g, theme, pp, (byte) 0, bx, by, bw, bh);
            } else if (this.hasStretchContent) {
                pp = SkinManager.getWidget(theme, "stretch_block_content");
                if (pp != null) {
                    if (pp.imageNames[0] != null) {
                        BrowserHelper.drawBoxElement(g, theme, pp, (byte) 0,
                                bx, by, bw, bh);
                    } else {
                        g.setColor(pp.backColors[0]);
                        g.fillRect(clipX, clipY, clipWidth, clipHeight);
                    }
                } else {
                    g.setColor(theme.hintBackColor);
                    g.fillRect(clipX, clipY, clipWidth, clipHeight);
                }
            } else {
                if (!isAutoBackColor()) {
                    g.setColor(backColor);
                    g.fillRect(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }

        // draw fixed frame
        if (!selected) {
            // Border decorations are drawn only while the block is unselected.
            switch (borderStyle) {
                case AREA_NORMAL:
                    //no frame
                    break;

                case AREA_CURVED:
                    g.setColor(foreColor);
                    // Two lines along the bottom edge, inset 1 px on each side.
                    g.drawLine(1, height - 2, width - 2, height - 2);
                    g.drawLine(1, height - 1, width - 2, height - 1);
                    break;
                case AREA_DOTTED:
                    g.setColor(foreColor);
                    // Lines on all four edges in foreColor.
                    g.drawLine(0, height - 1, width, height - 1);
                    g.drawLine(0, 0, 0, height);
                    g.drawLine(0, 0, width, 0);
                    g.drawLine(width - 1, 0, width - 1, height);
                    break;
            }
        }

        // visible height of a shrunk block
        int curHeight = 0;
        if (shrunk) {
            if (shrunkHeight == height) {
                curHeight = fixedHeight > 0 ? fixedHeight
                        : this.getFont().getHeight();
            }
        }

        // paint children
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int full = super.children.size();
        for (int i = 0; i < full; i++) {
            Component item = this.getChild(i);
            if (item != null && !item.isActive()) {
                // A child is drawn only if it is not active, intersects the clip and, while
                // collapsed, starts at or above curHeight.
                if ((curHeight <= 0 || item.y <= curHeight
                        + BrowserConfig.minDelay)
                        && item.intersects(clipX, clipY, clipWidth, clipHeight)) {
                    if ((curHeight <= 0 || item.y <= curHeight)) {

                        // handle shrink child height
                        if (curHeight > 0 && exceedsHeight(item)) {
                            curHeight = fixedHeight > 0 ? fixedHeight
                                    : item.getFont().getHeight()
                                    + BrowserConfig.minDelay;
                            g.clipRect(item.x, item.y, item.width, curHeight);
                        } else {
                            g.clipRect(item.x, item.y, item.width, item.height);
                        }

                        // Children are offset by the stretch arrow width, which is 0 unless an
                        // arrow image was drawn.
                        g.translate(item.x + stretchIcon, item.y);
                        // Stretch blocks apply any style colour including 0; other types apply it
                        // only when it is positive, so a colour of 0 is ignored for them.
                        if (this.blockType == TYPE_STRETCHBLOCK && lText > -1) {
                            item.setForeColor(lText);
                        } else if (lText > 0) {
                            item.setForeColor(lText);
                        }
                        item.paint(g);

                        // set context
                        g.translate(x - g.getTranslateX(), y
                                - g.getTranslateY());
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
        }

        // draw hidden mark
        if (curHeight > 0 && !fixed) {
            pp = SkinManager.getWidget(theme, "symbol");
            int type = 0;
            if (pp != null && pp.imageNames[type] != null) {
                ImageEntry Ir = (ImageEntry) SkinManager.imageCache.get(pp.imageNames[type]);
                BrowserHelper.drawTextElement(g, theme, pp.imageNames[type], pp.vertFormats[type],
                        pp.horzFormats[type], width - Ir.width - 6, bh - Ir.height >> 1, Ir.width, Ir.height);
            } else {
                BrowserHelper.drawCheckbox(g, theme.toolbarTextColor, theme.toolbarColor, width - 10 - 6, (bh >> 1) - 5, 10, 10, true);
            }
        }

        // draw border
        if (enabled && !shrunk) {
            g.setColor(focusColor);
            g.drawRect(bx, by, bw - 1, bh - 1);
        }

        // clear region
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A shrunk block reports its full content height even while collapsed; exceedsHeight relies on
     * this.
     */
    public int getVisibleHeight() {
        if (shrunk) {
            return fullHeight;
        }
        return height;
    }

    /**
     * For a shrunk block, the full height is stored and the collapsed height is derived. For
     * example, a font height of 16 and minDelay 2 give 20; setHeight(15) then turns shrunk off,
     * while setHeight(60) on a non-expanded block keeps height 20. onSizeChanged always gets the
     * requested height, not the collapsed one.
     */
    public void setHeight(int height) {
        if (shrunk) {
            fullHeight = height;
            if (fixedHeight > 0) {
                shrunkHeight = fixedHeight;
            } else {
                shrunkHeight = this.getFont().getHeight() + (
                        BrowserConfig.minDelay << 1);
            }
            if (fullHeight <= shrunkHeight) {
                shrunk = false;
                this.height = height;
            } else if (!this.isEnabled()) {
                this.height = shrunkHeight;
            } else {
                this.height = height;
            }

            // Non-fixed blocks must be expanded again by their next select before it acts.
            if (!fixed) {
                resized = false;
            }
        } else {
            this.height = height;
        }
        this.onSizeChanged(width, height);
    }

    /**
     * Clears the expanded flag first. A collapsed block then grows only if it was resized, no text
     * input is active and the gap is at least 12 px; for example, 20 versus 28 is only 8, so it
     * stays collapsed.
     */
    public void show() {
        this.setExpanded(false);
        if (shrunk
                && resized
                && height == shrunkHeight
                && !MainScreen.inputActive
                && Math.abs(height - fullHeight) >= 12) {
            height = fullHeight;
            findScreen().canFocusFrom(this, fullHeight - shrunkHeight);
        }

        super.show();
    }

    public void hide() {
        // Collapses before hiding so the screen layout is adjusted while the block is still
        // attached.
        restoreHeight();
        super.hide();
    }

    /**
     * Only a shrunk, non-expanded block at full height collapses. The screen gets the negative
     * delta, for example 20 - 80 = -60, through the cached screen field, which setSelected,
     * handleSelect or show assigns.
     */
    public void restoreHeight() {
        if (shrunk
                && !this.enabled
                && height == fullHeight) {
            // collapse back to the shrunk height
            height = shrunkHeight;
            screen.canFocusFrom(this, shrunkHeight - fullHeight);
            if (!fixed) {
                resized = false;
            }
        }
    }
}
