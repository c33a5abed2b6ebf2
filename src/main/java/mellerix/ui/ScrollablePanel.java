package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a single WidgetGroup and scrolls it by moving the content's x and y. It also paints the
 * surrounding bars and scroll indicators, and turns keys, drags and swipes into scrolling or
 * navigation.
 */
public class ScrollablePanel
        extends WidgetGroup {
    protected Timer scrollTimer;
    /**
     * Not the scroll position (see getScrollX). This is the smooth-scroll offset still to be
     * animated away. paint subtracts it from the content position, so a non-zero value draws the
     * content shifted back toward where it was before scrollTo moved it.
     */
    protected int scrollX, scrollY;
    protected int scrollStepX, scrollStepY;
    protected boolean scrollTimerStarted;
    protected int pendingScroll;

    /**
     * The margin at the bottom bar of the screen.
     */
    protected int bottomMargin = 0;

    /**
     * The margin at the right size of the screen.
     */
    protected int rightMargin;

    /**
     * Show scroll indicators when scrolling? This is subject to the scroll flags.
     */
    private boolean showScrollIndicators = true;

    public int scrollbarWidth;

    /**
     * Display a smooth scrolling effect
     * when scrolling via the scrollTo() method in wap mode.
     */
    public boolean smoothScroll = true;

    protected boolean paintBackground = true;

    /**
     * Scroll flags: 1 allows vertical scrolling, 0x100 horizontal scrolling.
     */
    protected int scrollFlags = 0;

    /**
     * The widget inside this one.
     */
    protected WidgetGroup content = null;

    /**
     * Whether the panel paints its surrounding bars
     */
    public boolean hasBars = false;

    /**
     * Whether to paint a top bar
     */
    protected boolean showTopBar = false;

    /**
     * Whether to paint a bottom bar
     */
    protected boolean showBottomBar = false;

    /**
     * The position of the scrollbar's thumb relative to the left side of its track.
     */
    protected int horizontalThumbPos;

    /**
     * The position of the scrollbar's thumb relative to the top of its track.
     */
    protected int verticalThumbPos;

    /**
     * Whether this panel has been dismissed.
     */
    protected boolean disposed = false;

    /**
     * The view width of this panel, accounting for bars, scrollbars, etc.
     */
    protected int viewWidth;

    /**
     * The view height of this panel, accounting for bars, scrollbars, etc.
     */
    protected int viewHeight;

    /**
     * Whether to fill the whole view area with the background on the next paint
     */
    protected boolean repaintPending = true;

    /**
     * Whether this panel should dismiss itself when the user touches the stylus outside its boundaries.
     */
    protected boolean dismissOnOutsideTap = false;

    protected SkinManager theme;

    protected Vector layoutCache = null;

    /**
     * The width of the panel's left bar.
     */
    public int leftBarWidth = 0;

    /**
     * The height of the panel's top bar.
     */
    public int topBarHeight = 0;

    /**
     * The width of the panel's right bar.
     */
    public int rightBarWidth;

    /**
     * The height of the panel's bottom bar.
     */
    public int bottomBarHeight;

    /**
     * The panel's title.
     */
    protected String title = null;

    public boolean animating = false;

    private boolean dragging;

    public boolean swipeEnabled = true;

    /**
     * Shared by every panel. Any panel with bars draws it.
     */
    public static String overlayText = null;

    public PopupMenu pageMenu = null;

    private int touchStartX, touchStartY;
    private int pressX, pressY;
    private long pressTime;
    private boolean moved = false;
    private float velocity = 0;
    private byte state = 1;

    /**
     * Creates a new panel with the specified widget inside of it.
     *
     * @param content The widget to put inside this one.
     */
    public ScrollablePanel(WidgetGroup content, int scrollDir, boolean hasBars) {
        super();
        this.setHasHandler(true);
        // scrollDir uses the scrollFlags bits. hasBars shows both the top and bottom bars.
        this.scrollFlags = scrollDir;
        this.hasBars = hasBars;
        if (hasBars) {
            this.showTopBar = true;
            this.showBottomBar = true;
        }
        if (content != null) {
            this.setContent(content);
        }
        theme = MainScreen.getTheme();
        // The scrollbar width comes from the theme's softKeyGap.
        scrollbarWidth = theme.softKeyGap;
    }

    /**
     * Set the visible bars on the panel.
     */
    public void setBarsVisible(boolean top, boolean bottom) {
        // Read by release() when it sizes the bars.
        this.showTopBar = top;
        this.showBottomBar = bottom;
    }

    public ScrollablePanel() {
        this(null, 0, false);
    }

    public void setPaintBackground(boolean paintBackground) {
        this.paintBackground = paintBackground;
    }

    public WidgetGroup getContent() {
        return content;
    }

    /**
     * @return true if the panel has been disposed.
     */
    public boolean isActive() {
        return disposed;
    }

    public void setShowScrollIndicators(boolean show) {
        this.showScrollIndicators = show;
    }

    protected void startScrollTimer() {
        if (scrollTimer == null) {
            scrollTimer = new Timer();
        }
        scrollTimerStarted = true;
        // Runs the ScrollTask every 100 ms after a first 100 ms delay. The Timer is created once
        // and then reused.
        scrollTimer.schedule(new ScrollTask(this), 100, 100);
    }

    /**
     * Paints the background, the content, the bars and the scroll indicators.
     *
     * @param g
     */
    public void paint(Graphics g) {
        if (disposed) {
            return;
        }
        // Translation and clip are saved so they can be restored after painting the content,
        // before the bars are drawn.
        int offsetX = g.getTranslateX(), offsetY = g.getTranslateY();
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // The theme's screen color replaces backColor when font colors are ignored or
        // autoBackColor is set.
        int bgColor = SkinManager.ignoreFontColor || autoBackColor ? theme.screenColor : backColor;
        // After scrollTo, the whole view area is filled once regardless of the clip. Later paints
        // fill only the clip.
        if (repaintPending && paintBackground) {
            g.setColor(bgColor);
            g.fillRect(leftBarWidth, topBarHeight, viewWidth, viewHeight);
            repaintPending = false;
        }
        if (paintBackground) {
            g.setColor(bgColor);
            g.fillRect(clipX, clipY, clipW, clipH);
        }
        Component active = content;
        if (active != null) {
            // Content that has not been laid out yet (dirty still false) is not painted. A screen
            // refresh is requested and the method returns after the bars and indicators.
            if (!active.dirty) {
                MainScreen.getInstance().refresh();
                paintBars(clipY, g, clipH, clipX, clipW);
                paintScrollIndicators(g);
                return;
            }
            // Resets the translation to its value on entry, undoing any left by the calls above.
            g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());

            g.setClip(clipX, clipY, clipW, clipH);
            if (active.intersects(clipX, clipY, clipW, clipH)) {
                if (hasBars) {
                    //Restrict clip region to the usable area below the title bar
                    g.clipRect(leftBarWidth, topBarHeight, viewWidth, viewHeight);
                }
                //Clip the active container to its visible area
                g.clipRect(active.x - scrollX, active.y - scrollY, active.width, active.height);
                // The content paints in its own coordinates. Its origin is its position minus the
                // pending smooth-scroll offset.
                g.translate(active.x - scrollX, active.y - scrollY);
                active.paint(g);
                g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
        if (!BrowserConfig.spaceMode) {
            paintBars(clipY, g, clipH, clipX, clipW);
        }

        if (showScrollIndicators) {
            paintScrollIndicators(g);
        }
    }

    /**
     * Note the argument order: clipY, g, clipH, clipX, clipW. Each bar is painted only when the
     * clip reaches into it.
     */
    protected void paintBars(int clipY, Graphics g, int clipH, int clipX, int clipW) {
        if (hasBars) {
            //Paint top bar
            if (showTopBar && clipY < topBarHeight) {
                paintTitleBar(g);
            }

            //Paint bottom bar
            if (showBottomBar && clipY + clipH > height - bottomBarHeight) {
                paintBottomBar(g, bottomBarHeight);
            }

            //Left bar
            if (clipX < leftBarWidth) {
                paintLeftBar(g);
            }

            //Right bar
            if (clipX + clipW > width - rightBarWidth) {
                paintRightBar(g);
            }
            if (null != overlayText) {
                g.setColor(MainScreen.getTheme().bottomBarColor);
                Font font = getFont();
                g.setFont(font);
                // Centers the overlay horizontally and draws it 2 px above the bottom edge. With
                // width 240 and a 100 px string it starts at x 70.
                int centre = (getWidth2() - font.stringWidth(overlayText)) / 2;
                g.drawString(overlayText, centre, getHeight2() - font.getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Paints the vertical and horizontal scroll indicators.
     *
     * @param g The graphics object.
     */
    protected void paintScrollIndicators(Graphics g) {
        if (content != null) {
            int thumbX, thumbY;

            //Vertical scrolling
            if (((scrollFlags & 1) == 1)
                    && content.height > viewHeight) {
                int sbLength = height - bottomBarHeight - topBarHeight - bottomMargin;

                g.setColor(theme.accentColor);

                //Vertical scrollbar
                int scrollY = getScrollY();
                // Places the thumb center along the track in proportion to the middle of the view.
                // Track 200, scrollY 300, view 100, content 1000: 200 * 35000 / 1000 / 100 = 70.
                verticalThumbPos = sbLength * (100 * (scrollY + viewHeight / 2)) / (content.height) / 100;
                // The thumb length is the view's share of the content. View 100 with content 1000
                // gives 10, which is then raised to at least softKeyWidth.
                int thumbHeight = viewHeight * (100 * (viewHeight)) / (content.height) / 100;
                if (thumbHeight < theme.softKeyWidth) {
                    thumbHeight = theme.softKeyWidth;
                }
                //Keep the scroll indicator within the bounds of the scrollbar track
                if (verticalThumbPos < thumbHeight >> 1
                        || scrollY == 0) {
                    // At scroll 0 the thumb is pinned to the top even if the ratio says otherwise.
                    // At the last scroll position it is pinned to the bottom the same way.
                    verticalThumbPos = thumbHeight >> 1; //Top of scrollbar
                } else if (verticalThumbPos > sbLength - (thumbHeight >> 1)
                        || scrollY == content.height - viewHeight) {
                    verticalThumbPos = sbLength - (thumbHeight >> 1); //Bottom of scrollbar
                }

                g.setColor(theme.scrollbarBackColor);
                int sbX = width - scrollbarWidth;
                g.drawLine(sbX, topBarHeight, sbX, height - bottomBarHeight);
                thumbX = sbX - 1;
                // thumbY is the thumb's top edge: track top plus the center, minus half the thumb.
                thumbY = topBarHeight + verticalThumbPos - (thumbHeight >> 1);
                BrowserHelper.drawScrollbar(g, theme,
                        thumbX, thumbY,
                        scrollbarWidth, thumbHeight, 1);
            }

            //Horizontal scrollbar
            if (((scrollFlags & 0x100) == 256)
                    && content.width > viewWidth) {
                int sbLength = width - leftBarWidth - rightBarWidth - 6;
                g.setColor(theme.scrollbarBackColor);

                int scrollX = getScrollX();
                // Uses the same ratio as the vertical thumb, on a track 6 px shorter than the
                // space between the side bars.
                horizontalThumbPos = sbLength * (100 * (scrollX + viewWidth / 2)) / (content.width) / 100;
                // This is half of the drawn thumb width, softKeyWidth. The clamps keep the thumb
                // center at least this far from either end.
                int thumbWidth = theme.softKeyWidth / 2;
                //Keep the scroll indicator within the bounds of the scrollbar track
                if (horizontalThumbPos < thumbWidth
                        || scrollX == 0) {
                    horizontalThumbPos = thumbWidth; //Left end of scrollbar
                } else if (horizontalThumbPos > sbLength - (thumbWidth)
                        || scrollX == content.width - viewWidth) {
                    horizontalThumbPos = sbLength - (thumbWidth); //Right end of scrollbar
                }
                thumbX = leftBarWidth + horizontalThumbPos - thumbWidth;
                thumbY = height - bottomBarHeight - scrollbarWidth + 1;
                BrowserHelper.drawScrollbar(g, theme,
                        thumbX, thumbY,
                        theme.softKeyWidth, scrollbarWidth - 1, 256);
            }
        }
    }

    /**
     * Paints the title bar, caching its image in the theme.
     *
     * @param g
     */
    protected void paintTitleBar(Graphics g) {
        if (topBarHeight == 0) {
            return;
        }

        // The title bar image is cached on the theme and shared by all panels using it. It has the
        // width and topBarHeight of the panel that first painted it.
        if (theme.titleBarImage == null) {
            theme.titleBarImage = Image.createImage(width, topBarHeight);
            Graphics bufferGraphics = theme.titleBarImage.getGraphics();
            WidgetStyle style = (WidgetStyle) SkinManager.widgetCache.get("titlebar");
            if (style != null) {
                // This also sets the theme's progressColor, which is used below as the title text
                // color.
                theme.progressColor = style.foreColors[0];
                theme.processBarFill = style.foreColors[0];
                BrowserHelper.drawTextElement(bufferGraphics, theme,
                        style.imageNames[0], style.vertFormats[0], style.horzFormats[0],
                        0, 0, width, topBarHeight);
            } else {
                BorderPainter.paint(bufferGraphics,
                        theme.pageGradient[0],
                        theme.pageGradient[1],
                        0, 0,
                        width, topBarHeight
                        , 0, false);
            }
            Image logo = theme.getLogo();
            if (logo != null) {
                // loadCounter is the title text's left indent: logo width plus menuGap. Without a
                // logo it keeps whatever value it had.
                theme.loadCounter = logo.getWidth() + theme.menuGap;
                //Logo alignment: 1 = centered, 2 = right, 4 = left
                switch (theme.menuPadding) {
                    case 1:
                        // Shift binds looser than minus, so this is (width - logo width) / 2.
                        // Width 240 and a 40 px logo give x 100.
                        bufferGraphics.drawImage(logo, width - logo.getWidth() >> 1, theme.menuGap, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 2:
                        bufferGraphics.drawImage(logo, width - logo.getWidth() - theme.menuGap, theme.menuGap, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        bufferGraphics.drawImage(logo, theme.menuGap, theme.menuGap, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
        }
        g.drawImage(theme.titleBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (title != null) {
            g.setFont(BrowserConfig.defaultFont);

            g.setColor(theme.progressColor);

            //Clip out the right side of the title bar to avoid overwriting the bandwidth meter
            g.setClip(0, 0,
                    width - BrowserConfig.digitsWidth,
                    topBarHeight);
            // Centers the text vertically. A bar shorter than the line height puts it at 0.
            int y = ((topBarHeight - BrowserConfig.lineHeight) >> 1);
            int x = 2 + theme.loadCounter;
            g.drawString(title, x, y > 0 ? y : 0, Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the whole panel, not to the clip the caller passed in.
            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Paints the bottom bar, caching its image in the theme.
     *
     * @param g            The graphics object.
     * @param bottomHeight The height of the bottom bar to paint.
     */
    protected void paintBottomBar(Graphics g, int bottomHeight) {
        if (bottomHeight == 0) {
            return;
        }
        // Nothing is painted until the browser has a current window.
        if (null == DxCommonBrowser.instance.getCurrentWindow()) {
            return;
        }
        // Cached on the theme like the title bar image, at the first painter's width.
        if (theme.bottomBarImage == null) {
            theme.bottomBarImage = Image.createImage(width, bottomHeight);
            Graphics bufferGraphics = theme.bottomBarImage.getGraphics();
            WidgetStyle style = (WidgetStyle) SkinManager.widgetCache.get("bottombar");
            if (style != null) {
                BrowserHelper.drawTextElement(bufferGraphics, theme,
                        style.imageNames[0], style.vertFormats[0], style.horzFormats[0],
                        0, 0, width, bottomHeight);
            } else {
                BorderPainter.paint(bufferGraphics,
                        theme.pageBorderGradient[0],
                        theme.pageBorderGradient[1],
                        0, 0,
                        width, bottomHeight
                        , 0, false);
            }
        }
        if (theme.bottomBarImage != null) {
            g.drawImage(theme.bottomBarImage, 0, height - bottomHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void paintLeftBar(Graphics g) {
        if (leftBarWidth == 0) {
            return;
        }

        // A solid left bar is drawn only when the theme has no placeholder image. The right bar
        // likewise needs the background image to be absent.
        if (theme.getPlaceholderImage() == null) {
            g.setColor(theme.titleBackColor);
            g.fillRect(0, topBarHeight, leftBarWidth,
                    height - bottomBarHeight - topBarHeight);
        }
    }

    protected void paintRightBar(Graphics g) {
        int barHeight = height - bottomBarHeight - topBarHeight;
        if (theme.getBackgroundImage() == null && rightBarWidth > 0) {
            g.setColor(theme.menuBackColor);
            g.fillRect(width - rightBarWidth, topBarHeight,
                    rightBarWidth, barHeight);
        }
    }

    //---------------------------------------------------------------------
    // Layout management
    //---------------------------------------------------------------------

    public void release() {
        if (!dirty) {
            theme = MainScreen.getTheme();
            if (BrowserConfig.spaceMode || !hasBars) {
                leftBarWidth = topBarHeight = bottomBarHeight = rightBarWidth = 0;
            } else {
                leftBarWidth = theme.titleTextColor;
                //Account for top bar, if visible
                if (showTopBar) {
                    topBarHeight = theme.titleHeight;
                }

                //Account for bottom bar, if visible
                if (showBottomBar) {
                    bottomBarHeight = theme.lineHeight;
                }
                rightBarWidth = theme.titleShadowColor;
            }
            if (BrowserConfig.spaceMode) {
                bottomMargin = 0;
            } else {
                bottomMargin = BrowserConfig.tabBarHeight;
            }
            layoutCache = null;


            // Without a stored size, getOffset gives the screen size when the panel has no parent.
            int[] sz = this.getSizeCopy();
            if (sz == null) {
                sz = this.getOffset();
            }

            width = sz[0];
            height = sz[1];
            if (content == null) {
                this.dirty = true;
                return;
            }


            //Set the view height and width minus the menu and title bars
            viewHeight = height
                    - bottomBarHeight - topBarHeight - bottomMargin;
            viewWidth = width - leftBarWidth - rightBarWidth - rightMargin;

            //Move the content to the left edge of the view
            //if it sits at zero or at the theme's default left bar offset
            if (content.x == 0 || content.x == theme.titleTextColor) {
                content.x = leftBarWidth;
            }
            //Move the content below the top bar
            //if it sits at zero or at the theme's default top bar offset
            if (content.y == 0 || content.y == theme.titleHeight) {
                content.y = topBarHeight;
            }

            //If nonscrolling, let the container itself be scrollable
            if (scrollFlags == 0) {
                //Set initial size of container to fill the entire available view space
                content.setSize(viewWidth, viewHeight);
                //Recalculate dimensions of container's children
                content.style.layout(content);
                content.release();

                this.dirty = true;
                return;
            }
            // Lays out content that has no size yet, before its size is read below.
            if (content.getSizeCopy() == null) {
                content.style.layout(content);
            }
            int[] newSize = content.getSizeCopy();
            int[] dim = new int[]{newSize[0], newSize[1]};
            // The content grows to at least the view on each axis, and an axis without its scroll
            // flag is set to exactly the view size. Content 300x80 in a 240x200 view with flags 1
            // ends up 240x200.
            if (dim[1] < viewHeight) {
                dim[1] = viewHeight;
            }
            if (dim[0] < viewWidth) {
                dim[0] = viewWidth;
            }
            //If vertical scrolling isn't available,
            //make the container's height match the panel's view height
            if ((this.scrollFlags & 1) != 1) {
                dim[1] = viewHeight;
            }
            //Same if on horizontal scrolling
            if ((this.scrollFlags & 0x100) != 256) {
                dim[0] = viewWidth;
            }
            content.setSize(dim[0], dim[1]);

            //Recalculate dimensions of container's children
            content.style.layout(content);
            content.release();
            this.dirty = true;
        }
    }

    /**
     * Set the content of this panel.  Removes any current content.
     *
     * @param content The container to add to this panel's children.
     */
    public void setContent(WidgetGroup content) {
        if (content == null) {
            throw new IllegalArgumentException("Cannot set a null container to a Panel. Use remove() instead.");
        }
        if (this.content != null) {
            this.content.parent = null;
        }
        this.content = content;
        if (content.parent != null && content.parent instanceof WidgetGroup) {
            ((WidgetGroup) content.parent).removeChild(content);
        }

        //Use the container's title for the title bar, if present
        String label = content.getLabel();
        if (label != null) {
            title = label;
        } else {
            title = null;
        }
        content.parent = this;
        // Clearing dirty makes the next release() lay out the new content.
        this.dirty = false;
    }

    /**
     * Removes the content from this panel.
     *
     * @param child The current content of this panel.
     * @return always true; throws if the specified child is not the content.
     */
    public boolean removeChild(Component child) {
        // Only the current content can be removed. null is accepted only when there is no content,
        // and then nothing changes.
        if (content != child) {
            throw new IllegalArgumentException("Container " + child + " is not inside this panel.");
        }
        if (content != null) {
            content.parent = null;
            content = null;
            this.dirty = false;
        }
        return true;
    }

    /**
     * @return The child count of the content, or 0 without content.
     */
    public int getChildCount() {
        if (content != null) {
            return content.getChildCount();
        }
        return 0;
    }

    /**
     * Scroll the contents of the panel to the specified position.
     * This will scroll the entire panel, not the region inside a single container.
     * If the smoothScroll field is set in wap mode, the specified position will be smoothly
     * scrolled to, filling in intermediate steps to give the effect of motion.
     *
     * @param x The horizontal scroll position.
     * @param y The vertical scroll position.
     * @return True if the panel actually scrolled anywhere.
     */
    public boolean scrollTo(int x, int y) {
        if (content == null) {
            return false;
        }

        // The scroll position is kept only in the content's offset: scroll = bar size - content
        // position. With topBarHeight 20 and content.y -180, prevY is 200.
        int prevX = leftBarWidth - content.x;
        int prevY = topBarHeight - content.y;

        //Stay within bounds
        if (x + viewWidth > content.width) {
            x = content.width - viewWidth;
        } else if (x < 0) {
            x = 0;
        }
        if (y + viewHeight > content.height) {
            y = content.height - viewHeight;
        } else if (y < 0) {
            y = 0;
        }

        //No scrolling will take place if there's no change
        if (x == prevX
                && y == prevY) {
            return false;
        } else if (smoothScroll && BrowserConfig.wapMode) {
            //Result = old position + initial position - new position
            scrollX = scrollX + leftBarWidth - x - content.x;
            scrollY = scrollY + topBarHeight - y - content.y;
            // Integer division happens before the multiply. A pending vertical distance of 70
            // gives a step of 40, and any distance under 7 in magnitude gives 0.
            scrollStepX = scrollX / 3;
            scrollStepY = scrollY / 7 * 4;

            //Start the auto-scroll timer
            if (!scrollTimerStarted) {
                startScrollTimer();
            }
        } else {
            scrollX = 0;
            scrollStepY = 0;
        }
        content.x = leftBarWidth - x;
        content.y = topBarHeight - y;

        // updateStates runs here only outside wap mode and while no input is active.
        if (!MainScreen.inputActive && !BrowserConfig.wapMode) {
            updateStates();
        }
        // Makes the next paint fill the whole view, not just the clip.
        repaintPending = true;
        repaint2();
        return true;
    }

    /**
     * @return the horizontal scroll position.
     */
    public int getScrollX() {
        if (content == null) {
            return 0;
        }
        return leftBarWidth - content.x;
    }

    /**
     * @return the vertical scroll position.
     */
    public int getScrollY() {
        if (content == null) {
            return 0;
        }
        return topBarHeight - content.y;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Scroll the panel down by half a view if vertical scrolling is enabled.
     */
    public void pageDown() {
        if ((scrollFlags & 1) != 1) {
            return;
        }
        scrollInDirection(16, 50, 0);
    }

    /**
     * Scroll the panel up by half a view if vertical scrolling is enabled.
     */
    public void pageUp() {
        if ((scrollFlags & 1) != 1) {
            return;
        }
        scrollInDirection(8, 50, 0);
    }

    /**
     * Scroll left by half a view if horizontal scrolling is enabled,
     * otherwise scroll up by most of a view.
     */
    public void scrollUpOrLeft() {
        if ((scrollFlags & 0x100) != 256) {
            scrollInDirection(8, 90, 0);
        } else {
            scrollInDirection(4, 50, 0);
        }
    }

    /**
     * Scroll right by half a view if horizontal scrolling is enabled,
     * otherwise scroll down by most of a view.
     */
    public void scrollDownOrRight() {
        if ((scrollFlags & 0x100) != 256) {
            scrollInDirection(16, 90, 0);
        } else {
            scrollInDirection(2, 50, 0);
        }
    }

    public void findActiveBox(Component start) {
        if (content != null) {
            content.findActiveBox(start);
        }
    }

    public Component getFocused() {
        if (content != null) {
            return content.getFocused();
        }
        return null;
    }

    public Component getFocusedItem() {
        return getFocused();
    }

    public void setFocusedItem(Component c) {
        findActiveBox(c);
    }

    /**
     * Scrolls vertically so that the specified component becomes visible.
     *
     * @return true if the panel scrolled, false if the component is already
     * visible or spans the whole view.
     */
    public boolean requestFocus(Component c) {
        int scrollX = getScrollX(), scrollY = getScrollY();
        int maxX = scrollX + viewWidth, maxY = scrollY + viewHeight;
        int absX = 0, absY = 0;
        int fontHeight = c.getFont().getHeight();
        int height = c.getHeight2();

        //Find the position of the component relative to the content
        for (Component cn = c; cn != null; cn = cn.parent) {
            absX += cn.x;
            absY += cn.y;
            if (cn.parent == content) {
                break;
            }
        }

        //The component covers the whole view, nothing needs to be scrolled
        if (absY < scrollY
                && absY + height > maxY) {
            return false;
        }
        if (absY < scrollY) {
            int newPos;
            if (height < viewHeight) {
                // Leaves two font lines of margin above the component.
                newPos = absY - (fontHeight << 1);
            } else {
                //Widget is too tall, so show its bottom part
                newPos = absY + height - viewHeight;
            }
            scrollTo(scrollX, newPos);
        } else if (absY + height > maxY) {
            int newPos;
            if (height > viewHeight) {
                // A component taller than the view is shown from its top.
                newPos = absY;
            } else {
                // Scrolls just far enough to show its bottom, plus two font lines.
                newPos = scrollY + (absY + height - maxY) + (fontHeight << 1);
            }
            scrollTo(scrollX, newPos);
        } else {
            //Already visible, do not scroll
            return false;
        }
        // Returns true whenever a scroll was requested, even if scrollTo clamped it to no
        // movement.
        return true;
    }

    /**
     * Scroll the panel in some direction.
     * Vertical scrolling does nothing if the content is shorter than the view.
     *
     * @param direction     The direction to scroll: 2 = right, 4 = left, 8 = up, 16 = down.
     * @param scrollPercent The percent of the view width or height (depending on
     *                      whether in a vertical or horizontal direction scrolling is requested)
     *                      to actually scroll. If not positive, maxScroll pixels are scrolled.
     * @param maxScroll     The amount of pixels to scroll when scrollPercent is not positive.
     */
    public void scrollInDirection(int direction, int scrollPercent,
                                  int maxScroll) {
        int scrollWindowSize;

        // The vertical directions dereference content, so callers need content set. The horizontal
        // directions do not check whether the content is wider than the view.
        switch (direction) {
            case 8:
            case 16:
                if (content.getHeight2() < getViewHeight()) {
                    return;
                }
                scrollWindowSize = getViewHeight();
                break;
            default:
                scrollWindowSize = getViewWidth();
        }

        int scrollAmt = maxScroll;
        if (scrollPercent > 0) {
            // Percentages over 100 scroll more than one view. With a 200 px view, 400 scrolls 800
            // px and 50 scrolls 100 px.
            scrollAmt = scrollWindowSize * scrollPercent / 100;
        }

        int scrollX = getScrollX(), scrollY = getScrollY();
        switch (direction) {
            case 8:
                this.scrollTo(scrollX, scrollY - scrollAmt);
                break;
            case 16:
                this.scrollTo(scrollX, scrollY + scrollAmt);
                break;
            case 2:
                this.scrollTo(scrollX + scrollAmt, scrollY);
                break;
            case 4:
                this.scrollTo(scrollX - scrollAmt, scrollY);
                break;
        }
    }

    protected boolean dispatchEvent(int keyCode) {
        //Command codes: 1 = up, 6 = down, 2 = left, 5 = right, 8 = fire
        int action = BrowserHelper.toCommandCode(MainScreen.getInstance().getGameAction(keyCode));
        if ((action == Canvas.UP)
                || (action == Canvas.DOWN)
                || (action == Canvas.LEFT)
                || (action == Canvas.RIGHT)
                || (action == Canvas.FIRE)) {
            Component child = getFocused();
            if (child != null) {
                // The focused child gets the key first. Without one, up and down move focus inside
                // the content.
                if (child.dispatchEvent(keyCode)) {
                    return true;
                }
            } else if (content != null) {
                if (action == Canvas.UP) {
                    if (content.focusPrevious()) {
                        return true;
                    }
                } else if (action == Canvas.DOWN) {
                    if (content.focusNext()) {
                        return true;
                    }
                }
            }
        }
        if (content != null) {
            int command = BrowserHelper.toCommandCode(action);
            if (command == Canvas.UP) {
                pageUp();
            } else if (command == Canvas.DOWN) {
                pageDown();
            } else if (command == Canvas.LEFT) {
                scrollUpOrLeft();
            } else if (command == Canvas.RIGHT) {
                scrollDownOrRight();
            } else if (command == MainScreen.backspaceKey) {
                DxCommonBrowser.instance.closeCurrentTab();
            }
            // With content present, every key is consumed here, whether or not anything scrolled.
            return true;
        }
        return super.dispatchEvent(keyCode);
    }

    /**
     * Determine whether some part of the specified component lies
     * within the current view.
     *
     * @param box
     * @return true if the component has a positive height and is at least partly visible.
     */
    protected boolean isVisible(Component box) {
        if (box.getHeight2() <= 0) {
            return false;
        }
        int y = computeOffset(box);
        // The box counts as visible when its offset range overlaps 0..viewHeight; touching an edge
        // counts.
        return (y + box.getHeight2() >= 0) && (y <= viewHeight);
    }

    public boolean handleKey(int keyCode) {
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            return super.handleKey(keyCode);
        }

        //Let a visible focused child handle navigation keys first
        int action = MainScreen.getInstance().getGameAction(keyCode);
        if ((action == Canvas.UP) || (action == Canvas.DOWN) || (action == Canvas.LEFT) || (action == Canvas.RIGHT) || (action == Canvas.FIRE)) {
            Component child = getFocused();
            if (child != null) {
                // A focused child outside the view does not get the key. It is hidden instead, and
                // its Block parent is collapsed.
                if (!this.isVisible(child)) {
                    if (child.parent instanceof Block) {
                        ((Block) child.parent).setExpanded(false);
                    }
                    child.hide();
                } else if (child.handleKey(keyCode)) {
                    return true;
                }
            }
        }
        if (MainScreen.inputActive) {
            updateStates();
        }
        return super.handleKey(keyCode);
    }

    protected boolean handleAction(int keyCode) {
        if (content != null) {
            int action = BrowserHelper.toCommandCode(MainScreen.getInstance().getGameAction(keyCode));
            if (action == Canvas.RIGHT) {
                if ((scrollFlags & 0x100) != 256) {
                    // Without horizontal scrolling, left and right jump four views vertically.
                    scrollInDirection(16, 400, 0);
                } else {
                    scrollInDirection(2, 50, 0);
                }
                return true;
            } else if (action == Canvas.LEFT) {
                if ((scrollFlags & 0x100) != 256) {
                    scrollInDirection(8, 400, 0);
                } else {
                    scrollInDirection(4, 50, 0);
                }
                return true;
            } else if (action == Canvas.UP) {
                if ((scrollFlags & 0x100) != 256) {
                    pageUp();
                } else {
                    scrollInDirection(8, 50, 0);
                }
                return true;
            } else if (action == Canvas.DOWN) {
                if ((scrollFlags & 0x100) != 256) {
                    pageDown();
                } else {
                    scrollInDirection(16, 50, 0);
                }
                return true;
            }
        }
        return super.handleAction(keyCode);
    }

    public boolean isDragging() {
        return dragging;
    }

    protected void onPointerPressed(int x, int y) {
        this.dragging = false;
        if (content == null) {
            return;
        }
        // -1 means no drag anchor; the first drag event sets it.
        touchStartX = touchStartY = -1;
        pressX = x;
        pressY = y;
        pressTime = System.currentTimeMillis();
        this.moved = false;
        // Only presses strictly inside the bars reach the content, in content coordinates.
        if (x > leftBarWidth && x < (width - rightBarWidth)
                && y > topBarHeight && y < height - bottomBarHeight) {
            content.onPointerPressed(x - content.x, y - content.y);
        }
    }

    protected void onPointerReleased(int x, int y) {
        // When enabled, releases outside 0..width and 0..height dismiss the panel. The edges
        // themselves count as inside.
        if (dismissOnOutsideTap && (x < 0 || x > width
                || y < 0 || y > height)) {
            MainScreen.getInstance().detachItem(this);
        }
        if (content == null) {
            return;
        }
        int rbWidth = this.rightBarWidth;
        // With vertical scrolling, at least 2 * softKeyGap at the right edge is kept for the
        // scrollbar, so releases there are not passed to the content.
        if (((scrollFlags & 1) == 1)
                && rbWidth < 2 * theme.softKeyGap) {
            rbWidth = 2 * theme.softKeyGap;
        }

        if (x > leftBarWidth && x < (width - rbWidth)
                && y > topBarHeight && y < height - bottomBarHeight) {
            content.onPointerReleased(x - content.x, y - content.y);
        }
        int tx = getViewWidth();
        int ty = getViewHeight();
        int tdx = pressX - x;
        int tdy = pressY - y;
        long elapsed = System.currentTimeMillis() - this.pressTime;
        //A fast horizontal swipe navigates, a fast vertical swipe flings the content
        if (swipeEnabled && Math.abs(tdx) > tx >> 1) {
            if (elapsed < 500) {
                if (tdx < 0) {
                    DxCommonBrowser.instance.goForward();
                } else {
                    DxCommonBrowser.instance.goBack();
                }
            }
        } else if (Math.abs(tdy) > ty / 3 * 2 && elapsed < 500) {
            // A fling needs more than two thirds of the view height within 500 ms; a 300 px view
            // gives a 200 px threshold. A downward finger move scrolls up.
            if (tdy < 0) {
                // The fling distance is one view plus a view scaled by 500 / elapsed. A 300 px
                // view released after 250 ms scrolls 900 px. Horizontal scroll is reset to 0.
                scrollTo(0, getScrollY() - (ty + ty * 500 / (int) elapsed));
            } else {
                scrollTo(0, getScrollY() + ty + ty * 500 / (int) elapsed);
            }
        }

        touchStartX = touchStartY = -1;
    }

    protected void onPointerDragged(int x, int y) {
        if (content == null) {
            return;
        }

        //Send the translated coordinates to the active child
        if (x > leftBarWidth && x < (width - rightBarWidth)
                && y > topBarHeight && y < height - bottomBarHeight) {
            content.onPointerDragged(x - content.x, y - content.y);
        }
        if (touchStartX < 0) {
            touchStartX = x;
        }
        if (touchStartY < 0) {
            touchStartY = y;
        }

        int deltaX = touchStartX - x;
        int deltaY = touchStartY - y;
        // Moves of up to rowHeight across and 3 px down are ignored. The anchor stays put, so
        // small moves add up.
        if (Math.abs(deltaX) <= MainScreen.rowHeight && Math.abs(deltaY) <= 3) {
            return;
        }

        int origX = getScrollX(), origY = getScrollY();

        //Do not scroll while dragging vertically over the scrollbar at the right edge
        if (x <= width - scrollbarWidth
                || x >= width
                || Math.abs(touchStartY - y) <= MainScreen.rowHeight) {
            // The content follows the finger, so dragging up scrolls down. This is skipped when
            // the pointer is in the scrollbar column and has moved more than rowHeight vertically.
            scrollTo(origX + deltaX, origY + deltaY);
        }

        // Set even when the scrollbar column suppressed the scroll.
        this.dragging = true;

        // Moving the anchor makes later deltas incremental from the last processed event.
        touchStartX = x;
        touchStartY = y;
    }

    /**
     * Without a parent, the panel takes the size of the screen.
     *
     * @return the screen width and height if there is no parent.
     */
    public int[] getOffset() {
        if (parent == null) {
            MainScreen rcd = MainScreen.getInstance();
            return new int[]{rcd.getWidth(), rcd.getHeight()};
        }
        return super.getOffset();
    }

    public void setShowDismiss(boolean dismiss) {
        dismissOnOutsideTap = dismiss;
    }

    public String getLabel() {
        //Return the title as the panel label, for use in titlebar and such
        return title;
    }

    public void setLabel(String s) {
        this.title = s;
    }

    public void reset() {
        if (content != null) {
            content.reset();
            content = null;
        }
    }

    public void onTick() {
        if (content != null) {
            content.onTick();
        }
    }

    public void onRefresh() {
        if (content != null) {
            content.onRefresh();
        }
    }
}
