/*
 * Full-screen canvas that keeps a stack of UI components, paints them bottom to top and routes key
 * and pointer input to them top down. Index 0 is the base window, usually a BrowserPage, and the
 * last element is the topmost overlay; pushItem, detachItem and setRootItem edit the stack under a
 * shared lock. One instance is created by getInstance(Display) and shared through the static
 * getters. It can draw turned a quarter turn through an offscreen buffer, remapping pointer
 * coordinates and direction keys to match. It plays a page slide by drawing a snapshot over the
 * content while a timer task moves it, and key repeat runs on a timer started at each press.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainScreen extends Canvas {
    public static int backspaceKey = -8;
    public static boolean repeatEvents = false;
    public static boolean keyHeld = false;
    private Timer repeatTimer = null;
    private int lastKey;
    public static boolean inputActive;
    public static int softLeftKey = -6;
    public static int softRightKey = -7;
    /**
     * Escape, enter and the no-alternate code share one sentinel value until the platformType 6
     * override replaces the first two.
     */
    public static int escapeKey = -987654123;
    public static int enterKey = -987654123;
    public static int alternateLeftKey = -6;
    public static int alternateRightKey = -7;
    public static int noAlternateKey = -987654123;
    /**
     * The constructor replaces this with one fifteenth of the screen height, e.g. 21 for a
     * 320-pixel-high screen.
     */
    public static int rowHeight = 15;

    /**
     * Each row pairs a substring of the lowercased platform name with the left and right soft key
     * codes. The first row whose substring occurs in the name wins.
     */
    private static final Object[][] mapping = new Object[][]{
            {"nokia", new Integer(-6), new Integer(-7)},
            {"ricsson", new Integer(-6), new Integer(-7)},
            {"iemens", new Integer(-1), new Integer(-4)},
            {"otorola", new Integer(-21), new Integer(-22)},
            {"harp", new Integer(-21), new Integer(-22)},
            {"j2me", new Integer(-6), new Integer(-7)}
    };

    private static MainScreen instance = null;
    /**
     * One skin shared by the whole class and read through getTheme.
     */
    private static SkinManager theme = new SkinManager();
    private Display display = null;
    /**
     * Used only when orientation is not 0. It holds the logical, unrotated frame before it is
     * copied to the screen.
     */
    private Image buffer;
    /**
     * Physical canvas size as last reported; getWidth and getHeight swap these when rotated.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * 0 is upright; 1 and 2 are quarter turns drawn with TRANS_ROT90 and TRANS_ROT270.
     */
    private int orientation = 0;
    private final Object lock = new Object();
    private Vector items;
    private Component focused = null;

    /**
     * When set, the next paint fills the whole frame with the screen color before drawing
     * components.
     */
    private boolean needsRedraw = true;

    private boolean doubleBuffered = false;
    private Image overlayImage;
    private Timer animTimer;
    /**
     * Slide animation state is static so the package helpers at the end of the class can read and
     * move it.
     */
    private static int overlayX, slideWidth, slideEnd, overlayY;

    private MainScreen(Display display) {
        String name = null;
        // platformType 2 forces a fixed name, so the soft keys come from the mapping whatever the
        // platform property reports.
        if (BrowserConfig.platformType == 2) {
            name = "motorola";
        }
        if (name == null) {
            name = System.getProperty("microedition.platform");
            if (name != null) {
                name = name.toLowerCase();
            } else {
                name = "";
            }
        }
        for (int i = 0; i < mapping.length; i++) {
            if (name.indexOf((String) mapping[i][0]) != -1) {
                if (i == 1) {
                    if (name.indexOf("P900") == -1 && name.indexOf("P908") == -1) {
                        softLeftKey = ((Integer) mapping[i][1]).intValue();
                        softRightKey = ((Integer) mapping[i][2]).intValue();
                    } else {
                        softLeftKey = ((Integer) mapping[i][2]).intValue();
                        softRightKey = ((Integer) mapping[i][1]).intValue();
                    }
                } else {
                    softLeftKey = ((Integer) mapping[i][1]).intValue();
                    softRightKey = ((Integer) mapping[i][2]).intValue();
                }
                break;
            }
        }
        // platformType 6 overrides whatever the mapping chose, including escape, enter, backspace
        // and the alternate soft keys.
        if (BrowserConfig.platformType == 6) {
            softLeftKey = 4098;
            softRightKey = 27;
            escapeKey = 27;
            enterKey = 10;
            backspaceKey = -321123;
            alternateLeftKey = 113;
            alternateRightKey = 112;
        }
        super.setFullScreenMode(true);

        this.display = display;
        // super is used because this class's getWidth and getHeight report the logical, possibly
        // rotated size.
        this.baseWidth = super.getWidth();
        this.baseHeight = super.getHeight();
        this.items = new Vector();
        repeatEvents = hasRepeatEvents();
        doubleBuffered = isDoubleBuffered();
        // Adds the physical screen size to the app tag, e.g. "240x320".
        BrowserHelper.appendAppTag(new StringBuffer().append(baseWidth).append("x").append(baseHeight).toString());
        rowHeight = super.getHeight() / 15;
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn, not even the background, while the stack is empty.
        if (items.size() == 0) return;

        int width = getWidth();
        int height = getHeight();

        Graphics buf;
        // Upright drawing goes straight to the screen graphics and drops any buffer left from a
        // rotated mode.
        if (orientation == 0) {
            buf = graphics;
            if (buffer != null) {
                buffer = null;
            }
        } else {
            // The buffer is recreated whenever the logical size changes, for example after a
            // resize.
            if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer = Image.createImage(width, height);
            }
            buf = buffer.getGraphics();
        }

        if (needsRedraw) {
            needsRedraw = false;
            buf.setColor(theme.screenColor);
            // The translation is reset to the origin before the fill, so the fill covers the whole
            // frame.
            buf.translate(-buf.getTranslateX(), -buf.getTranslateY());
            buf.setClip(0, 0, width, height);
            buf.fillRect(0, 0, width, height);
        }
        Component top = null;
        // The clip and translation saved here are restored before and after each component, so one
        // component's clipping and offset never carry over to the next.
        int cx = buf.getClipX();
        int cy = buf.getClipY();
        int cw = buf.getClipWidth();
        int ch = buf.getClipHeight();
        int tx = buf.getTranslateX();
        int ty = buf.getTranslateY();
        for (int i = 0; i < items.size(); i++) {
            buf.translate(-buf.getTranslateX() + tx, -buf.getTranslateY() + ty);
            buf.setClip(cx, cy, cw, ch);
            Component c = (Component) items.elementAt(i);
            // Components outside the current clip are skipped entirely.
            if (c.intersects(cx, cy, cw, ch)) {
                boolean dirty = c.dirty;
                // Components not marked dirty get release() before painting; invalidateAll clears
                // the flag on every item.
                if (!dirty) c.release();
                // The clip is narrowed to the component's bounds and the origin moved to its
                // top-left corner, so the component paints in local coordinates.
                buf.clipRect(c.x, c.y, c.width, c.height);
                buf.translate(c.x, c.y);
                c.paint(buf);
                // A dismissable popup has the base page's soft key bar redrawn over it in frame
                // coordinates, using that page's left and right commands.
                if (c instanceof PopupMenu) {
                    if (((PopupMenu) c).isDismissable()) {
                        Component window = getFirstItem();
                        if (window instanceof BrowserPage) {
                            buf.translate(-buf.getTranslateX() + tx, -buf.getTranslateY() + ty);
                            buf.setClip(cx, cy, cw, ch);
                            ((BrowserPage) window).drawSoftKeys(window.getLeftCommand(), window.getRightCommand(), buf);
                        }
                    }

                }
                buf.translate(-buf.getTranslateX() + tx, -buf.getTranslateY() + ty);
                buf.setClip(cx, cy, cw, ch);
            }
        }

        // In rotated modes the logical frame is copied to the screen turned a quarter turn.
        if (buffer != null) {
            switch (orientation) {
                case 0:
                    break;
                case 1:
                    graphics.drawRegion(buffer, 0, 0, width, height, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    graphics.drawRegion(buffer, 0, 0, width, height, Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
            }
        }
        // The slide snapshot is drawn last, on top of everything, in physical coordinates at
        // overlayX and overlayY.
        if (overlayImage != null) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, baseWidth, baseHeight);
            graphics.drawImage(overlayImage, overlayX, overlayY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void invalidateAll(boolean redraw) {
        for (int i = 0; i < items.size(); i++) {
            ((Component) items.elementAt(i)).dirty = false;
        }
        if (redraw) {
            repaint();
        }
    }

    public void refresh() {
        invalidateAll(true);
    }

    public Component getFirstItem() {
        if (items.size() > 0) return (Component) items.elementAt(0);
        return null;
    }

    /**
     * Any held key and pending repeat are dropped before another displayable takes the screen, so
     * a press made here cannot keep repeating after the canvas leaves.
     */
    public void showDisplayable(Displayable displayable) {
        keyHeld = false;
        cancelRepeat();
        inputActive = false;
        display.setCurrent(displayable);
    }

    public Component getTopItem() {
        if (items.size() > 0) return (Component) items.lastElement();
        return null;
    }

    /**
     * Pushing an item that is already in the stack moves it to the top instead of adding a
     * duplicate.
     */
    public void pushItem(Component item) {
        synchronized (lock) {
            if (items.indexOf(item) != -1) items.removeElement(item);
            items.addElement(item);
        }
        repaint();
    }

    public void addDownload(Resource resource) {
        pushItem(resource);
    }

    /**
     * Removes the resource from the stack, exactly as detachItem does.
     */
    public void enqueueTask(Resource resource) {
        detachItem(resource);
    }

    /**
     * Swaps the stack positions of two items; if either one is missing, nothing changes and no
     * repaint is requested. Example: [page, menu, popup] with swapItems(menu, popup) becomes
     * [page, popup, menu].
     */
    public void swapItems(Component current, Component newItem) {
        int oldItemIndex = items.indexOf(current);
        int newItemIndex = items.indexOf(newItem);

        if (oldItemIndex < 0 || newItemIndex < 0) return;

        items.setElementAt(newItem, oldItemIndex);
        items.setElementAt(current, newItemIndex);
        repaint();
    }

    public boolean removeItem(Component item, boolean needRepaint) {
        // needsRedraw takes the argument's value, so this call can either request a full-frame
        // clear or cancel one.
        this.needsRedraw = needRepaint;
        return detachItem(item);
    }

    public boolean detachItem(Component item) {
        boolean removed;
        synchronized (lock) {
            removed = items.removeElement(item);
        }
        // A held key is let go here, so repeat stops when the item that may have received it goes
        // away.
        if (keyHeld) {
            keyHeld = false;
            cancelRepeat();
            inputActive = false;
        }
        if (removed) {
            Component window = getFirstItem();
            // Removing a page or a search input lets the base page, which may now be uncovered,
            // run onTick.
            if (item instanceof BrowserPage || item instanceof SearchInputCanvas) {
                if (window instanceof BrowserPage) {
                    ((BrowserPage) window).onTick();
                }
            }
            repaint();
        }
        return removed;
    }

    /**
     * Puts this canvas back on the display if another displayable is showing, then repaints.
     */
    public void restoreCurrent() {
        synchronized (lock) {
            if (display.getCurrent() != this) {
                display.setCurrent(this);
            }
        }
        repaint();
    }

    public void startTransition(int type, BrowserPage oldPage, BrowserPage newPage) {
        // A slide runs only when BrowserConfig.busy is set, type is -1 or 1 and both pages exist.
        // Otherwise nothing happens and no snapshot is taken.
        if (!BrowserConfig.busy) {
            return;
        }
        if (type != -1 && type != 1) {
            return;
        }
        if (oldPage != null && newPage != null) {

            // Any running slide is cancelled first, so two timers never move the same shared
            // overlay state.
            if (animTimer != null) {
                animTimer.cancel();
                animTimer = null;
            }
            int width = getWidth();
            int height = getHeight();
            overlayImage = null;
            int w = oldPage.getViewWidth() - oldPage.leftBarWidth - oldPage.rightBarWidth;
            int h = oldPage.getViewHeight();
            // A page with no area left after its side bars leaves overlayImage null and starts no
            // animation.
            if (w <= 0 || h <= 0) return;
            overlayImage = Image.createImage(w, h);
            Graphics g = overlayImage.getGraphics();
            g.setColor(theme.pageColor);
            g.fillRect(0, 0, overlayImage.getWidth(), overlayImage.getHeight());

            // overlayY takes the top bar height only for pages with bars; otherwise it keeps its
            // previous value.
            if (oldPage.hasBars) {
                overlayY = oldPage.topBarHeight;
            }
            WidgetGroup content = oldPage.getContent();
            if (content != null) {
                // Content is shifted up by overlayY, so content that starts under the top bar
                // lands at the snapshot's top row.
                g.clipRect(content.x, content.y - overlayY, content.width, content.height);
                g.translate(content.x, content.y - overlayY);
                content.paint(g);
            }

            // The sign of type sets the slide direction. Example for width 240 and type 1:
            // width>>2 is 60, so overlayX starts at 60, slideWidth is 60*3/5 = 36 and slideEnd is
            // 240; type -1 gives -60, -36 and -240.
            int direction = type;
            slideWidth = direction * (width >> 2) * 3 / 5;
            overlayX = direction * (width >> 2);
            slideEnd = direction * width;
            int interval = 100;
            animTimer = new Timer();
            // AnimationTask first runs after 50 ms and then every 100 ms.
            animTimer.schedule(new AnimationTask(this), 50, interval);
        }
    }

    public void setRootItem(Component root) {
        keyHeld = false;
        cancelRepeat();
        inputActive = false;
        // Root is removed from any WidgetGroup parent first, so it is not held by two containers.
        if (root.parent != null) {
            if (root.parent instanceof WidgetGroup) {
                ((WidgetGroup) root.parent).removeChild(root);
            }
            root.parent = null;
        }
        // The outgoing base page gets onRefresh before the stack is cleared.
        Component window = getFirstItem();
        if (window instanceof BrowserPage) {
            ((BrowserPage) window).onRefresh();
        }
        synchronized (lock) {
            items.removeAllElements();
            // The display switch and the new one-item stack are set while the lock is held.
            if (display.getCurrent() != this) {
                display.setCurrent(this);

            }
            items.addElement(root);
        }
        // A page root is reloaded and then gets onTick.
        if (root instanceof BrowserPage) {
            ((BrowserPage) root).reload();
            ((BrowserPage) root).onTick();
        }
        this.repaint();
    }

    /**
     * An instance is created only on the first call with a non-null display. Later calls return
     * that same instance whatever display they pass, and a null display before creation returns
     * null.
     */
    public static MainScreen getInstance(Display display) {
        if (display != null && instance == null) {
            instance = new MainScreen(display);
        }
        return instance;
    }

    public static MainScreen getInstance() {
        // Throws until the Display variant has created the instance.
        if (instance == null) throw new NullPointerException("MainScreen is not initialized.");
        return instance;
    }

    public static SkinManager getTheme() {
        return theme;
    }

    /**
     * Maps a physical pointer position into the logical, rotated frame. Orientation 1 gives lx = y
     * and ly = baseWidth - x; orientation 2 gives lx = baseHeight - y and ly = x. Example in
     * orientation 1 with baseWidth 240: physical (10, 50) becomes (50, 230).
     */
    private int toLogicalX(int x, int y) {
        if (orientation == 1) {
            x = y;
        } else if (orientation == 2) {
            x = baseHeight - y;
        }
        return x;
    }

    private int toLogicalY(int x, int y) {
        if (orientation == 1) {
            y = baseWidth - x;
        } else if (orientation == 2) {
            y = x;
        }
        return y;
    }

    /**
     * Each group or active component, from the top down, gets the event in its own local
     * coordinates. The walk stops at the first one whose bounds contain the point, so components
     * below still get the event when it misses. Edge pixels count as outside because the
     * comparisons are strict.
     */
    protected void pointerDragged(int x, int y) {
        int lx = toLogicalX(x, y);
        int ly = toLogicalY(x, y);
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c instanceof WidgetGroup || c.isActive()) {
                c.onPointerDragged(lx - c.x, ly - c.y);
                if (lx > c.x && ly > c.y && lx < c.x + c.width && ly < c.y + c.height) {
                    return;
                }
            }
        }
    }

    /**
     * Routed top down exactly like pointerDragged.
     */
    protected void pointerPressed(int x, int y) {
        int lx = toLogicalX(x, y);
        int ly = toLogicalY(x, y);
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c instanceof WidgetGroup || c.isActive()) {
                c.onPointerPressed(lx - c.x, ly - c.y);
                if (lx > c.x && ly > c.y && lx < c.x + c.width && ly < c.y + c.height) {
                    return;
                }
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        int lx = toLogicalX(x, y);
        int ly = toLogicalY(x, y);
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c instanceof WidgetGroup || c.isActive()) {
                c.onPointerReleased(lx - c.x, ly - c.y);
                if (lx > c.x && ly > c.y && lx < c.x + c.width && ly < c.y + c.height) {
                    return;
                }
            }
        }
    }

    public static boolean isDialKey(int keyCode) {
        // Digits 0-9, star and pound; mapKeyCode passes these through unchanged.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) return true;
        return false;
    }

    /**
     * Tries each step in order until one decides the code: pass-through for dial keys and letters,
     * fixed codes on platformTypes 1 and 8, the platform's key name, then the game action. -9999
     * marks the code as not yet decided between steps.
     */
    public int mapKeyCode(int keyCode) {
        if (isDialKey(keyCode)) {
            return keyCode;
        }
        // 97-122 and 65-90 are the ASCII letters a-z and A-Z.
        if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90)) {
            return keyCode;
        }
        String name = null;
        int code = -9999;
        if (BrowserConfig.platformType == 1 || BrowserConfig.platformType == 8) {
            // On these platforms 8 and -8 both mean backspace. Any other code outside -1..-5 stays
            // undecided and falls through to the name lookup.
            if (keyCode == 8 || keyCode == -8) {
                code = backspaceKey;
            } else {
                if (keyCode == -1) {
                    code = UP;
                } else if (keyCode == -2) {
                    code = DOWN;
                } else if (keyCode == -3) {
                    code = LEFT;
                } else if (keyCode == -4) {
                    code = RIGHT;
                } else if (keyCode == -5) {
                    code = FIRE;
                }
            }
        }
        if (code == -9999) {
            try {
                // If getKeyName fails, name stays null and the game action decides. Lowercasing
                // makes the name checks case-insensitive.
                name = getKeyName(keyCode).toLowerCase();
            } catch (Exception e) {
            }
            if (name != null) {
                if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown") || name.equals("\u2192")) {
                    code = RIGHT;
                } else if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup") || name.equals("\u2190")) {
                    code = LEFT;
                } else if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow") || name.equals("\u2193")) {
                    code = DOWN;
                } else if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow") || name.equals("\u2191")) {
                    code = UP;
                } else if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                    code = FIRE;
                } else if (name.indexOf("clear") != -1 || name.indexOf("delete") != -1) {
                    code = backspaceKey;
                }
            }
            if (code == -9999) {
                code = super.getGameAction(keyCode);
                // A game action of 0 means none, so a key with no name match and no game action
                // keeps its raw code.
                if (code == 0) {
                    code = keyCode;
                }
            }
        }
        return code;
    }

    public int getGameAction(int keyCode) {
        // Overrides Canvas.getGameAction so callers get the mapped command code, with directions
        // turned to match the rotation. Example: UP becomes LEFT in orientation 1 and RIGHT in
        // orientation 2.
        int code = BrowserHelper.toCommandCode(mapKeyCode(keyCode));
        if (orientation == 0) return code;
        if (orientation == 2) {
            if (code == Canvas.UP) code = Canvas.RIGHT;
            else if (code == Canvas.RIGHT) code = Canvas.DOWN;
            else if (code == Canvas.DOWN) code = Canvas.LEFT;
            else if (code == Canvas.LEFT) code = Canvas.UP;
            return code;
        } else if (orientation == 1) {
            if (code == Canvas.UP) code = Canvas.LEFT;
            else if (code == Canvas.RIGHT) code = Canvas.UP;
            else if (code == Canvas.DOWN) code = Canvas.RIGHT;
            else if (code == Canvas.LEFT) code = Canvas.DOWN;
            return code;
        }
        return code;
    }

    public void cancelRepeat() {
        if (repeatTimer != null) {
            repeatTimer.cancel();
            repeatTimer = null;
        }
    }

    protected void keyPressed(int keyCode) {
        keyHeld = true;
        // Each press cancels the previous repeat timer and starts a new StartupTask2 after 800 ms,
        // then every 100 ms. lastKey keeps the code and is readable through getLastKey.
        cancelRepeat();
        lastKey = keyCode;

        repeatTimer = new Timer();
        repeatTimer.schedule(new StartupTask2(this), 800, 100);

        // Only the topmost group or active component receives the press, unlike pointer events.
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c instanceof WidgetGroup || c.isActive()) {
                c.dispatchEvent(keyCode);
                break;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // A release with no recorded press is ignored, e.g. after showDisplayable, setRootItem or
        // detachItem cleared keyHeld.
        if (!keyHeld) return;
        keyHeld = false;
        cancelRepeat();
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c instanceof WidgetGroup || c.isActive()) {
                c.handleKey(keyCode);
                break;
            }
        }
        inputActive = false;
    }

    private void forwardKey(int keyCode) {
        // A repeated key is delivered only while inputActive is set; otherwise the repeat timer is
        // cancelled. Items are offered the key top down until one's handleAction returns true.
        if (!inputActive) {
            cancelRepeat();
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c instanceof WidgetGroup || c.isActive()) {
                if (c.handleAction(keyCode)) break;
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        super.sizeChanged(w, h);
        applySize(w, h);
    }

    private void applySize(int w, int h) {
        boolean resized = false;
        // resized is true only when the physical size actually changed. The buffer and the full
        // clear are reset in either case.
        if ((baseWidth != w) || (baseHeight != h)) {
            resized = true;
        }
        baseWidth = w;
        baseHeight = h;
        buffer = null;
        needsRedraw = true;
        layoutItems(resized);
    }

    public void layoutItems(boolean resize) {
        buffer = null;
        needsRedraw = true;
        Component top = getTopItem();
        Component window;
        // A search input canvas on top is resized on its own, to full height with fullScreenInput
        // or else leaving room for the title and one line. Otherwise the base window is resized,
        // the skin's cached bar images are dropped, the main menu is laid out again and everything
        // is repainted. The current page is refreshed only when resize is true.
        if (top instanceof SearchInputCanvas) {
            top.setSize(getWidth(), (BrowserConfig.fullScreenInput ? getHeight() : getHeight() - theme.titleHeight - theme.lineHeight));
        } else {
            window = getFirstItem();
            if (window != null) {
                window.setSize(getWidth(), getHeight());
                if (window instanceof BrowserPage) {
                    ((BrowserPage) window).updateStates();
                }
            }
            theme.bottomBarImage = null;
            theme.titleBarImage = null;
            if (DxCommonBrowser.mainMenu != null) {
                DxCommonBrowser.mainMenu.refreshLayout();
            }
            refresh();
            if (resize) {
                BrowserTab currentWindow = DxCommonBrowser.instance.getCurrentWindow();
                if (currentWindow != null) {
                    currentWindow.refreshPage();
                }
            }
        }
    }

    public void refreshAll() {
        refresh();
        BrowserTab currentWindow = DxCommonBrowser.instance.getCurrentWindow();
        if (currentWindow != null) {
            currentWindow.refreshPage();
        }
    }

    public int getWidth() {
        // Logical width is the physical width when upright and the physical height when rotated.
        // Example: a 240x320 screen in orientation 1 reports width 320 and height 240.
        if (orientation == 0) {
            return this.baseWidth;
        }
        return this.baseHeight;
    }

    public int getHeight() {
        if (orientation == 0) {
            return this.baseHeight;
        }
        return this.baseWidth;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int ori) {
        // Only 0, 1 and 2 are accepted. A new value lays out again at the physical size from super
        // and refreshes the current page; setting the same value does nothing.
        if (ori != 0 &&
                ori != 2 &&
                ori != 1) {
            throw new IllegalArgumentException("Unknown orientation value " + ori);
        }
        if (orientation != ori) {
            orientation = ori;
            applySize(super.getWidth(), super.getHeight());
            BrowserTab currentWindow = DxCommonBrowser.instance.getCurrentWindow();
            if (currentWindow != null) {
                currentWindow.refreshPage();
            }
        }
    }

    void setFocused(Component c) {
        if (c == focused) return;
        focused = c;
    }

    public void showNotify() {
        // Full-screen mode is requested again each time the canvas is shown, and every item is
        // invalidated and repainted.
        MainScreen.super.setFullScreenMode(true);
        refresh();
    }

    /**
     * Package helpers expose the static slide state and the per-screen timer, overlay and last key
     * to other classes in the package. moveOverlayX adds delta and returns the new offset.
     */
    static int moveOverlayX(int delta) {
        return overlayX += delta;
    }

    static int getSlideWidth() {
        return slideWidth;
    }

    static int getSlideEnd() {
        return slideEnd;
    }

    static int getOverlayX() {
        return overlayX;
    }

    static Timer getAnimTimer(MainScreen screen) {
        return screen.animTimer;
    }

    static Timer setAnimTimer(MainScreen screen, Timer timer) {
        screen.animTimer = timer;
        return timer;
    }

    static Image setOverlayImage(MainScreen screen, Image image) {
        screen.overlayImage = image;
        return image;
    }

    static int getLastKey(MainScreen screen) {
        return screen.lastKey;
    }

    static void repeatKey(MainScreen screen, int keyCode) {
        // Goes through forwardKey, so the key is dropped unless inputActive is set.
        screen.forwardKey(keyCode);
    }
}
