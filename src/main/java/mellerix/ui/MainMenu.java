/*
 * Builds and drives the browser's popup menus: a numbered main menu whose entries above 100 open
 * nested submenus, a bottom button bar, and five smaller menus, all held in static fields and laid
 * out upward from contentBottom. Items built here report to onResult, which closes every menu
 * through dispose and then dispatches the item's command byte to browser, helper or screen calls.
 * Commands that need text set pendingAction and open an InputBox on this object, whose setValue
 * later completes the action. The constructor must run before the methods that read the menu
 * fields; only refreshLayout checks for null.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.skin.SkinManager;
import mellerix.ui2.ItemInfo;

import java.util.Enumeration;
import java.util.Vector;


public class MainMenu implements ItemInfo, ResultListener {

    /**
     * Starting value only; buildButtonBar overwrites it with BrowserConfig.lineHeight + 4 before
     * refreshLayout reads it.
     */
    public static int barHeight = 20;

    public MainMenu() {

        // Lowest usable y for a menu, one pixel above a theme line at the screen bottom; buildMenu
        // clamps menu heights to it.
        int bottom = MainScreen.getInstance().getHeight() - MainScreen.getTheme().lineHeight - 1;
        // Type 1 marks the main menu; its keys above 100 become submenus of type 5 inside
        // buildMenu.
        mainForm = buildMenu(mainMenuKeys, mainMenuLabelIds, screenWidth, bottom, (byte) 1);
        // The button bar spans menuWidth, the screen width less a defaultRows margin on each side.
        optionsForm = buildButtonBar(menuWidth, bottom);
        toolbarForm = buildMenu(backIconKeys, backIconIds, screenWidth, bottom, (byte) 4);
        statusForm = buildMenu(closeIconKeys, closeIconIds, screenWidth, bottom, (byte) 3);
        searchForm = buildMenu(homeIconKeys, homeIconIds, screenWidth, bottom, (byte) 3);
        addressForm = buildMenu(groupIconKeys, groupIconIds, screenWidth, bottom, (byte) 3);
        footerForm = buildMenu(navIconKeys, navIconIds, screenWidth, bottom, (byte) 4);
    }

    /**
     * Does nothing until the constructor has built the main menu and button bar; only these two
     * are moved, and the other five menus keep their positions.
     */
    public void refreshLayout() {
        if (mainForm == null || optionsForm == null) {
            return;
        }

        // Unlike the constructor, this uses BrowserConfig.pageStage rather than the theme line
        // height as the bottom reserve.
        int bottom = MainScreen.getInstance().getHeight() - BrowserConfig.pageStage - 1;
        // Recomputes both static content bounds with the same formulas as their initializers, so a
        // changed screen height or pageStage is picked up.
        contentTop = MainScreen.getTheme().mediumFont.getHeight() + 3 + 4;
        contentBottom = MainScreen.getInstance().getHeight() - BrowserConfig.pageStage;
        // Keeps the main menu's bottom edge one pixel above contentBottom whatever its height.
        mainForm.setY(contentBottom - mainForm.getHeight2() - 1);
        optionsForm.setY(bottom - barHeight);
    }

    // leaves the start offset of the main menu unchanged
    private int adjustY(WidgetGroup container, int y) {
        return y;
    }

    /**
     * Lays the items out top to bottom from y = 5, widens all of them to the widest item (at least
     * charWidth + 23), and adds 5 pixels of padding below. For 7 items 20 pixels high: y = 5 + 140
     * + 5 = 150; with bottom 300 the height stays 150 and the form sits at contentBottom - 151.
     */
    private PopupMenu buildMenu(byte[] keys, int[] labelIds, int width, int bottom, byte menuType) {

        int height;
        int childWidth;
        int y = 5;

        childWidth = charWidth + 10 + 13;
        PopupMenu form = new PopupMenu(menuType);
        WidgetGroup container = form.getContent();

        for (int j = 0; j < keys.length; j++) {
            MenuItem child;
            // Only the first main-menu item passes through adjustY, which currently returns y
            // unchanged.
            if (keys == mainMenuKeys && j == 0) {
                y = adjustY(container, y);
            }

            // keys above 100 open a submenu
            if (keys[j] > 100) {
                // Keys from 101 upward index subMenuKeys from zero: 103 gives index 2, the list
                // {16, 15, 41, 17}. Nested keys such as 106..109 recurse the same way, reaching
                // index 8 at most in the tables shown.
                int index = (keys[j] - 100) - 1;
                if (index >= subMenuKeys.length) {
                    // An item with no submenu row is skipped, yet later items keep the j + 1
                    // numbering of their position in keys.
                    continue;
                }
                PopupMenu subMenu = buildMenu(subMenuKeys[index], subMenuLabelIds[index], width, bottom, (byte) 5);
                // The label is prefixed with its 1-based position, e.g. "1. " for the first key.
                child = new MenuItem((j + 1) + ". " + UiStrings.getLabel(labelIds[j]), keys[j], subMenu);
            } else {
                child = new MenuItem((j + 1) + ". " + UiStrings.getLabel(labelIds[j]), keys[j]);
            }

            child.setListener(this);

            int[] size = child.getSize();
            child.setX(0);
            child.setY(y);
            // Advancing y by each item's own height stacks items with no gap between them.
            y += size[1];
            child.setSize(size[0], size[1]);

            child.invalidate(true);
            if (size[0] > childWidth) {
                childWidth = size[0];
            }
            container.addChild(child);
        }

        // A second pass is needed because the final width is only known once every item has been
        // measured.
        for (int j = 0; j < container.children.size(); j++) {
            MenuItem child = (MenuItem) container.children.elementAt(j);
            child.setSize(childWidth, child.getHeight2());
        }

        y += 5;
        // The content keeps its full height y even when the form height below is clamped to
        // bottom.
        container.setSize(childWidth, y);
        container.invalidate(true);

        // Clamping the form height to bottom keeps a tall menu from being placed above the top of
        // the content area.
        if (y > bottom) {
            y = bottom;
        }
        height = y;

        form.setX(2);
        form.setY(contentBottom - height - 1);
        form.setSize(childWidth, height);
        form.finishLayout();
        return form;
    }

    /**
     * Static version of buildMenu for caller-supplied MenuItem objects and listener: same width
     * and padding rules, no submenu expansion, and no clamping of the height to a bottom limit.
     */
    public static final PopupMenu buildMenuForm(Vector fl, byte menuType, ResultListener listener) {

        int height;
        int childWidth;
        int y = 5;

        childWidth = charWidth + 10 + 13;
        PopupMenu form = new PopupMenu(menuType);
        WidgetGroup container = form.getContent();

        int size = fl.size();
        for (int j = 0; j < size; j++) {
            MenuItem child = (MenuItem) fl.elementAt(j);

            child.setListener(listener);
            int[] csize = child.getSize();
            child.setX(0);
            child.setY(y);
            y += csize[1];
            child.setSize(csize[0], csize[1]);

            child.invalidate(true);
            if (csize[0] > childWidth) {
                childWidth = csize[0];
            }
            container.addChild(child);
        }

        for (int j = 0; j < container.children.size(); j++) {
            MenuItem child = (MenuItem) container.children.elementAt(j);
            child.setSize(childWidth, child.getHeight2());
        }

        y += 5;
        container.setSize(childWidth, y);
        container.invalidate(true);

        height = y;

        form.setX(2);
        form.setY(contentBottom - height - 1);
        form.setSize(childWidth, height);
        form.finishLayout();
        return form;
    }

    /**
     * Builds the hidden bottom bar with one icon button per buttonCodes entry, each width / 5
     * wide. With width 230, step is 46 and the buttons start at x = defaultRows, defaultRows + 46,
     * and so on; they sit at y = barHeight + 1 inside the content.
     */
    public PopupMenu buildButtonBar(int width, int bottom) {
        PopupMenu form = new PopupMenu((byte) 2);

        WidgetGroup container = form.getContent();

        SkinManager skin = MainScreen.getTheme();
        // Sets the static barHeight here, so refreshLayout and later layouts position the bar with
        // this value.
        barHeight = BrowserConfig.lineHeight + 4;
        int step = width / buttonCodes.length;
        int height = skin.lineHeight;

        for (int j = 0; j < buttonCodes.length; j++) {
            MenuItem child = new MenuItem(buttonIcons[j], buttonCodes[j], UiStrings.getLabel(buttonLabelIds[j]));
            child.setListener(this);

            child.setSize(step, height);
            child.setX(BrowserConfig.defaultRows + j * step);
            child.setY(barHeight + 1);

            child.invalidate(true);
            container.addChild(child);
        }

        container.setSize(MainScreen.getInstance().getWidth(), height + barHeight + 1);
        container.invalidate(true);
        // The bar starts hidden; it is shown later through open, as in resetForms.
        form.visible = false;
        form.setX(0);
        form.setY(bottom - barHeight);
        form.invalidate(true);
        // Form height covers one button line plus the bar strip above it, the same height given to
        // the content.
        form.setSize(MainScreen.getInstance().getWidth(), skin.lineHeight + barHeight + 1);
        return form;
    }

    /**
     * Takes each listed item out of the main menu; items not found there are ignored. For a
     * removed item the remaining children move up by its height, the menu shrinks by that height
     * and moves down by it, so its bottom edge stays put: y 100 and height 150 minus a 20-pixel
     * item gives y 120 and height 130.
     */
    public void removeItems(ItemList il) {
        PopupMenu menu = mainForm;
        Enumeration iElements = il.elements();
        while (iElements.hasMoreElements()) {
            MenuItem delChild = (MenuItem) iElements.nextElement();
            WidgetGroup container = menu.getContent();
            if (container.removeChild(delChild)) {
                container.invalidate(true);

                for (int j = 0; j < container.children.size(); j++) {
                    Component child = (MenuItem) container.children.elementAt(j);
                    // Every remaining child is shifted, using the removed item's height field.
                    child.setY(child.getY() - delChild.height);
                }

                int newHeight = menu.getHeight2();
                int maxWidth = menu.getWidth2();
                int[] csize = delChild.getSize();
                int childHeight = csize[1];
                int childWidth = csize[0];

                newHeight -= childHeight;
                if (childWidth > maxWidth) {
                    maxWidth = childWidth;
                }

                menu.setY(menu.getY() + delChild.height);
                menu.setSize(maxWidth, newHeight);
            }
        }

    }

    /**
     * Inserts the listed items at the top of the main menu at indices 0, 1, 2 in list order. For
     * each, all current children move down by its height, and the content and menu grow by it
     * while the menu moves up by it so the bottom edge stays fixed: y 120 and height 130 plus a
     * 20-pixel item gives y 100 and height 150.
     */
    public void addItems(ItemList il) {
        PopupMenu menu = mainForm;
        Enumeration iElements = il.elements();
        int count = 0;
        while (iElements.hasMoreElements()) {
            MenuItem addChild = (MenuItem) iElements.nextElement();

            addChild.invalidate(true);
            WidgetGroup container = menu.getContent();
            for (int j = 0; j < container.children.size(); j++) {
                Component child = (MenuItem) container.children.elementAt(j);
                child.setY(child.getY() + addChild.getHeight2());
            }
            // The new item takes the top slot left free by the shift above.
            addChild.setY(0);
            menu.getContent().insertChildAt(addChild, count);
            menu.getContent().invalidate(true);
            menu.invalidate(true);
            count++;

            int newHeight = menu.getHeight2();
            int maxWidth = menu.getWidth2();
            int[] csize = addChild.getSize();
            int childHeight = csize[1];
            int childWidth = csize[0];

            newHeight += childHeight;
            if (childWidth > maxWidth) {
                maxWidth = childWidth;
            }

            container.setSize(maxWidth, newHeight);
            menu.setSize(maxWidth, newHeight);

            menu.setY(menu.getY() - addChild.getHeight2());
        }
    }


    // extra menus that dispose() closes as well
    public static Vector activeForms = new Vector(5);

    private int[] itemSizes = new int[99];
    private static final byte[] groupIconKeys = { 28, 29 };
    private static final int[] groupIconIds = { 31, 51 };
    private static final byte[] backIconKeys = { 22 };
    private static final int[] backIconIds = { 83 };
    private static final byte[] closeIconKeys = { 25, 26, 27, 16, 17 };
    private static final int[] closeIconIds = { 89, 87, 88, 35, 36 };
    private static final byte[] homeIconKeys = { 50, 17 };
    private static final int[] homeIconIds = { 171, 36 };
    private static final byte[] navIconKeys = { 4, 41, 47, 7, 18, 45, 46, 8, 42 };
    private static final int[] navIconIds = { 12, 143, 160, 15, 49, 157, 158, 20, 146 };

    private static final byte[] buttonCodes = { 5, 6, 15, 17, 24 };
    private static final String[] buttonIcons = { "icon_menu_back", "icon_menu_forward", "icon_menu_new",
            "icon_menu_close", "icon_menu_home" };
    private static final int[] buttonLabelIds = { 13, 7, 34, 36, 85 };
    private static final byte[] mainMenuKeys = { 101, 102, 103, 104, 105, 48, 1 };
    private static final int[] mainMenuLabelIds = { 141, 76, 33, 77, 10, 180, 3 };
    private static final byte[][] subMenuKeys = { { 24, 19, 3, 12, 20 }, { 7, 6, 5, 45, 46, 18, 51 },
            { 16, 15, 41, 17 }, { 106, 108, 14, 109, 38, 44 }, { 2, 107, 43, 23 }, { 34, 35 }, { 53, 54 },
            { 11, 10 }, { 56, 21, 49 } };

    private static final int[][] subMenuLabelIds = { { 85, 50, 11, 24, 70 }, { 15, 7, 13, 157, 158, 49, 174 },
            { 35, 34, 143, 36 }, { 103, 20, 38, 39, 131, 152 }, { 79, 173, 149, 84 }, { 104, 105 },
            { 176, 177 }, { 23, 22 }, { 179, 68, 168 } };


    // command per key slot, -1 where the key has none
    public static final byte[] keyMap = { 24, 4, -1, 15, -1, -1, -1, 16, -1, 17, 6, 5, 7, 3, 13, 8, -1, 12, 18, 19,
            20, 21, -1 };

    /**
     * Static initial bounds of the area menus are laid out in; refreshLayout recomputes both.
     */
    public static int contentTop = MainScreen.getTheme().mediumFont.getHeight() + 3 + 4;
    public static int contentBottom = MainScreen.getInstance().getHeight() - MainScreen.getTheme().lineHeight;

    public static PopupMenu mainForm;
    public static PopupMenu optionsForm;
    public static PopupMenu toolbarForm;
    public static PopupMenu statusForm;
    public static PopupMenu searchForm;
    public static PopupMenu addressForm;
    public static PopupMenu footerForm;

    public ImageElement dialogHandler;
    public byte pendingAction;

    public byte state = 0;

    public Vector items = new Vector(5);
    private int counter = 0;
    public static int screenWidth = MainScreen.getInstance().getWidth();
    public static int screenHeight = MainScreen.getInstance().getHeight();

    /**
     * Four times the width of one glyph of the default font, used as the base of the minimum menu
     * width.
     */
    public static int charWidth = 4 * BrowserConfig.defaultFont.charWidth('\u5668');

    public boolean enabled = false;
    public boolean visible = true;
    public static int menuWidth = screenWidth - 2 * BrowserConfig.defaultRows;

    ItemList itemList = new ItemList();

    public int getMaxLength() {
        // Reports through ItemInfo a maximum text length of 255.
        return 255;
    }

    public int getConstraints() {
        return 0;
    }

    public String getValue() {
        return "";
    }

    /**
     * Commands above 100 belong to items that carry submenus, so they return without closing
     * anything. Every other command first closes all menus through dispose and then runs its
     * branch; unmatched values fall through to default and do nothing more.
     */
    public void onResult(MenuItem item) {
        byte command = item.getType();
        if (command > 100) {
            return;
        }
        dispose();

        switch (command) {
            case 1:
                DxCommonBrowser.instance.confirmExit();
                break;
            case 2:
                BrowserHelper.openSettings();
                break;
            case 3:
                BrowserHelper.openHistoryView();
                break;
            case 4:
                // Cases 4, 14, 28 and 47 record pendingAction so that setValue knows what to do
                // with the text entered later; setValue acts on 14, 47 and 28.
                pendingAction = 4;
                BrowserHelper.openSearchInput();
                break;
            case 5:
                DxCommonBrowser.instance.goBack();
                break;
            case 6:
                DxCommonBrowser.instance.goForward();
                break;
            case 7:
                DxCommonBrowser.instance.reload();
                break;
            case 8:
                MainScreen.getInstance().showDisplayable(MemoryInfoList.getDetailInstance());
                break;
            case 10:
                BrowserHelper.scrollToTop();
                break;
            case 11:
                BrowserHelper.scrollToBottom();
                break;
            case 12:
                BrowserHelper.addCurrentToBookmarks();
                break;
            case 13:
                BrowserHelper.openBookmarks();
                break;
            case 14:
                pendingAction = 14;
                // The box is given this object, which is where setValue receives the entered text.
                MainScreen.getInstance().showDisplayable(new InputBox("", this));
                break;
            case 15:
                DxCommonBrowser.instance.openTab(true);
                break;
            case 16:
                DxCommonBrowser.instance.switchToNextTab();
                break;
            case 17:
                DxCommonBrowser.instance.closeCurrentTab();
                break;
            case 18:
                BrowserHelper.saveCurrentPage();
                break;
            case 19:
                BrowserHelper.openBookmarks();
                break;
            case 20:
                BrowserHelper.openDownloadManager();
                break;
            case 21:
                tryAutoLogin(true);
                break;
            case 22:
                // dialogHandler may be unset, in which case only the toolbar menu is closed.
                if (dialogHandler != null) {
                    dialogHandler.openLink();
                }
                toolbarForm.close();
                break;
            case 23:
                BrowserHelper.openKeySettings();
                break;
            case 24:
                DxCommonBrowser.instance.stop();
                break;
            case 25:
            case 26:
            case 27:
            case 50:
                // Cases 25, 26, 27 and 50 share one lookup of the download page and act on its
                // current entry; when no download page is found, nothing happens.
                BrowserMenu menu = BrowserHelper.findDownloadPage();
                if (menu != null) {
                    if (command == 25) {
                        menu.removeCurrent();
                    } else if (command == 26) {
                        menu.resumeCurrent();
                    } else if (command == 27) {
                        menu.cancelCurrent();
                    } else if (command == 50) {
                        menu.pauseCurrent();
                    }
                }
                break;
            case 28:
                pendingAction = 28;
                MainScreen.getInstance().showDisplayable(new InputBox("", this));
                break;
            case 29:
                BrowserPage activePage = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
                // Only a FavoritesScreen2 page supports this toggle; on any other page the command
                // has no effect.
                if (activePage instanceof FavoritesScreen2) {
                    ((FavoritesScreen2) activePage).toggleSelected();
                }
                break;
            case 34:
                MainScreen.getInstance().showDisplayable(PhoneForm.getInstance());
                break;
            case 35:
                AddFavoriteScreen addScr = new AddFavoriteScreen(new WidgetGroup(), 1, true);
                addScr.init("");
                MainScreen.getInstance().pushItem(addScr);
                break;
            case 36:
                AddFavoriteScreen pageScr = new AddFavoriteScreen(new WidgetGroup(), 1, true);
                pageScr.init(DxCommonBrowser.instance.getCurrentWindow().getCurrentPage().getUrl());
                MainScreen.getInstance().pushItem(pageScr);
                break;
            case 38:
                MainScreen.getInstance().showDisplayable(MemoryInfoList.getBasicInstance());
                break;
            case 41:
                BrowserHelper.openLinkInNewTab(true);
                break;
            case 42:
                // The page is reloaded right after the toggle so the new spacing mode is applied
                // to its content.
                BrowserConfig.spaceMode = !BrowserConfig.spaceMode;
                DxCommonBrowser.instance.getCurrentWindow().getCurrentPage().reload();
                break;
            case 43:
                BrowserHelper.toggleAutoRefresh();
                break;
            case 44:
                BrowserHelper.copyFocusedLink();
                break;
            case 45:
                DxCommonBrowser.instance.switchToNextTab();
                break;
            case 46:
                BrowserHelper.showTrafficStats();
                break;
            case 47:
                pendingAction = 47;
                MainScreen.getInstance().showDisplayable(new InputBox("", this));
                break;
            case 48:
                DxCommonBrowser.instance.getCurrentWindow().openAddress("jar:///help.wml");
                break;
            case 49:
                trySave(true);
                break;
            case 51:
                BrowserPage popPage = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
                popPage.showMenu(false);
                break;
            case 52:
                BrowserHelper.openLinkInNewTab(false);
                break;
            case 53:
                // Cases 53 and 54 set requestCounter to 0 or 1 and reload the skin only when the
                // value actually changes.
                if (BrowserConfig.requestCounter != 0) {
                    BrowserConfig.requestCounter = 0;
                    MainScreen.getTheme().loadSkin();
                }
                break;
            case 54:
                if (BrowserConfig.requestCounter != 1) {
                    BrowserConfig.requestCounter = 1;
                    MainScreen.getTheme().loadSkin();
                }
                break;
            case 56:
                syncData();
                break;
            case 98:
                MessageBox.create("Server Url:" + BrowserConfig.parseUrl, (byte) 2, (byte) 2);
                break;
            case 99:
                DxCommonBrowser.instance.exitApp();
                break;
            default:
                break;
        }
    }

    /**
     * Clears stored form entries, then runs the cookie and history clean-ups silently and shows
     * one combined message: label 169 only when both succeed, otherwise 170. trySave is not
     * attempted when tryAutoLogin fails.
     */
    private void syncData() {
        BrowserConfig.formEntries.clear();
        if (tryAutoLogin(false)) {
            if (trySave(false)) {
                MessageBox.create(UiStrings.getLabel(169), (byte) 1, (byte) 2);
            } else {
                MessageBox.create(UiStrings.getLabel(170), (byte) 1, (byte) 2);
            }
        } else {

            MessageBox.create(UiStrings.getLabel(170), (byte) 1, (byte) 2);
        }
    }

    /**
     * Clears history and the URL list; returns true unless either call throws. Messages appear
     * only when showMessage is set, so syncData can report the result once.
     */
    private boolean trySave(boolean showMessage) {
        try {
            BrowserHelper.clearHistory();
            BrowserHelper.clearUrlList();
            if (showMessage) {
                MessageBox.create(UiStrings.getLabel(169), (byte) 1, (byte) 2);
            }
            return true;
        } catch (Exception e) {
            if (showMessage) {
                MessageBox.create(UiStrings.getLabel(170), (byte) 1, (byte) 2);
            }
            return false;
        }
    }

    /**
     * Success depends only on clearing cookies: a failed record-store write is swallowed and still
     * yields true.
     */
    private boolean tryAutoLogin(boolean showMessage) {
        try {
            BrowserHelper.clearCookies();
            try {
                RecordStoreHelper.getInstance().write("dxautologin_4", new byte[] { 0x20 });
            } catch (Exception p) {}
            if (showMessage) {
                MessageBox.create(UiStrings.getLabel(169), (byte) 1, (byte) 2);
            }
            return true;
        } catch (Exception e) {
            if (showMessage) {
                MessageBox.create(UiStrings.getLabel(170), (byte) 1, (byte) 2);
            }
            return false;
        }
    }

    /**
     * Closes every menu this class tracks, then the current page's own menu when it has one, and
     * repaints once at the end.
     */
    public void dispose() {
        if (activeForms.size() > 0) {
            // Each pass reads element 0, so each close must take its form out of activeForms, as
            // unregisterForm does, for the loop to finish.
            while (activeForms.size() > 0) {
                ((PopupMenu) activeForms.elementAt(0)).close();
            }
        }

        mainForm.close();
        optionsForm.close();
        toolbarForm.close();
        statusForm.close();
        searchForm.close();
        addressForm.close();
        footerForm.close();

        BrowserPage page = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
        PopupMenu menu = page.pageMenu;
        if (null != menu) {
            menu.close();
        }

        MainScreen.getInstance().repaint();
    }

    public static void registerForm(PopupMenu form) {
        activeForms.addElement(form);
    }

    public static void unregisterForm(PopupMenu form) {
        activeForms.removeElement(form);
    }

    public boolean isOptionsShown() {
        return optionsForm.isShowing();
    }

    public boolean hasOpenForms() {
        // Only the main, status, address and search menus count; the button bar, toolbar and
        // footer menus are not checked.
        if (mainForm.isShowing() || statusForm.isShowing() || addressForm.isShowing() || searchForm.isShowing()) {
            return true;
        }

        return false;
    }

    /**
     * Swaps the main menu and button bar on the screen. Passing the button bar opens the main
     * menu; any other form closes the main menu and puts focus on the first button.
     */
    public void showForm(PopupMenu form) {
        form.clearFocus();
        MainScreen.getInstance().swapItems(mainForm, optionsForm);

        if (form == optionsForm) {
            mainForm.open();
        } else {
            mainForm.close();
            optionsForm.focusFirst();
        }
    }

    /**
     * Shows the bar with no focused button, then opens the main menu.
     */
    public void resetForms() {
        optionsForm.open();
        optionsForm.clearFocus();
        mainForm.open();
    }

    public String getTitle() {
        return "";
    }

    public String getTip() {
        return "";
    }

    public void activate() {
    }

    // receives the text entered in the input box opened by onResult
    public void setValue(String s) {
        // Null or empty input is ignored; each recognized pendingAction uses the text and then
        // closes all menus.
        if (s != null && s.length() > 0) {
            if (pendingAction == 14) {
                DxCommonBrowser.instance.findInPage(s);
                dispose();
            } else if (pendingAction == 47) {
                DxCommonBrowser.instance.openAddress(s);
                dispose();
            } else if (pendingAction == 28) {

                BrowserPage activePage = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
                // The text is saved only when the current page is a FavoritesScreen2; menus are
                // closed either way.
                if (activePage instanceof FavoritesScreen2) {
                    ((FavoritesScreen2) activePage).saveFavorite(s);
                }

                dispose();
            }

        }
    }
}
