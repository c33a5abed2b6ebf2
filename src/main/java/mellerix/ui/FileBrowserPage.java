/*
 * Lists file-system roots, then the folders and files under a chosen root, as rows of TextItem2
 * children, and hands a picked file's full URL to an ItemInfo listener. Listing and opening are
 * not done inline: show posts DeferredAction code 0 and the FIRE key posts code 1 to the page's
 * TaskQueue. The open FileConnection is the shared navigation state, and null means the roots list
 * is showing; openSelected, changeFolder, loadDirectory and showRoots all read or replace it. Each
 * listing rebuilds the children, stacks them one line apart and then resizes the page and reloads
 * the screen.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.browser.TaskQueue;
import mellerix.ui2.ItemInfo;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *        文件浏览器，列出根目录、文件夹和文件，供选择文件使用。
 */
public class FileBrowserPage extends WidgetGroup {
    /**
     * Static, so every instance shares these icons and each constructor loads them again.
     */
    private static Image rootIcon;
    private static Image folderIcon;
    private static Image fileIcon;

    /**
     * Used to spot folder names, which end in it; it falls back to '/' when the property is
     * absent, and every folder test also accepts a trailing '/'.
     */
    private static final String separator = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";

    private final TaskQueue taskQueue = new TaskQueue();
    /**
     * Root names from FileSystemRegistry, filled by loadRoots; openSelected checks them to decide
     * when '..' should return to the roots list instead of climbing a folder.
     */
    private Vector rootNames = new Vector(5);
    /**
     * Current folder, opened read-only; it is null while the roots list is shown, which
     * isShowingRoots reports and openSelected uses to open a root by URL instead of calling
     * changeFolder.
     */
    private FileConnection connection = null;
    private String basePath = null;
    private int topIndex2;
    private int cellCount;
    /**
     * 2 lists folders only; 3 makes plain files kind 2 so that FIRE passes their URL to the
     * listener; with other values files are listed as kind 1 rows.
     */
    private byte viewMode;
    private ItemInfo selectListener;
    /**
     * Applies when viewMode isn't 2: 1 lists every entry, 2 lists folders plus .jpg, .jpeg, .png,
     * .gif and .bmp files, and any other value leaves only the '..' row.
     */
    private byte filterMode = 1;
    private int baseX;

    /**
     * Only loads icons and font and stores the mode; no rows exist until a listing is built later.
     */
    public FileBrowserPage(byte init) {
        rootIcon = BrowserHelper.loadAppImage("root.png");
        folderIcon = BrowserHelper.loadAppImage("fb_folder.png");
        fileIcon = BrowserHelper.loadAppImage("fb_file.png");
        font = MainScreen.getTheme().getFont();
        children = new Vector(20);
        topIndex2 = 0;
        cellCount = 0;
        viewMode = init;
    }

    public void setFilterMode(byte mode) {
        filterMode = mode;
    }

    /**
     * The listener is what openSelected hands file URLs to; the one-argument constructor leaves it
     * null, so picking files needs this form.
     */
    public FileBrowserPage(byte viewMode, ItemInfo listener) {
        this(viewMode);
        selectListener = listener;
    }

    private void openSelected() {
        // Prefers the screen's focused component; otherwise it scans the rows and keeps the last
        // one marked selected, because the loop never breaks.
        Component selected = findScreen().getFocused();
        if (selected == null) {
            for (int i = 0; i < children.size(); i++) {
                Component item = (Component) children.elementAt(i);
                if (item.isSelected()) {
                    selected = item;
                }
            }
        }
        if (selected != null) {
            // The value from getColor picks the action: 1 moves into or out of a folder, 2 passes
            // the file URL to the listener, and any other value does nothing.
            TextItem2 c = (TextItem2) selected;
            String label = c.getText();
            switch (c.getColor()) {
                case 1:
                    if (label.equals("..")) {
                        // Takes the current folder as path plus name; when the URL doesn't end
                        // with that, only the path is kept.
                        String currentFolder = connection.getPath() + connection.getName();
                        if (!connection.getURL().endsWith(currentFolder)) {
                            currentFolder = connection.getPath();
                        }
                        // A current folder that matches a root name, with or without its first
                        // character, means '..' leaves the file system; for example '/root1/'
                        // matches a root listed as 'root1/' through substring(1).
                        if (!rootNames.contains(separator + currentFolder)
                                && !rootNames.contains(currentFolder.substring(1))) {
                            // not a root drive
                            try {
                                // Failures are swallowed, so the previous rows stay on screen.
                                changeFolder("..");
                                loadDirectory();
                            } catch (IOException e) {
                            } catch (SecurityException e) {
                            }
                        } else {
                            showRoots();
                        }
                    } else {
                        try {
                            if (connection == null) {
                                connection = (FileConnection) Connector.open(
                                        "file:///" + label, Connector.READ);
                            } else {
                                changeFolder(label);
                            }
                            loadDirectory();
                        } catch (IOException e) {

                        } catch (SecurityException e) {
                        }
                    }
                    break;
                case 2:
                {
                    // The folder URL already ends in '/', so appending the name gives the file's
                    // full URL.
                    selectListener.setValue(connection.getURL() + label);
                }
            }
        }
    }

    // opens the folder anew: MicroEmulator's FileConnection.setFileConnection does nothing
    private void changeFolder(String name) throws IOException {
        String url = connection.getURL();
        url = name.equals("..") ? url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1) : url + name;
        connection.close();
        connection = (FileConnection) Connector.open(url, Connector.READ);
    }

    public boolean handleKey(int code) {
        // Soft keys are passed to the parent class before the game action is checked, so they
        // never open an item, even on a device that maps them to FIRE.
        if (code == MainScreen.softLeftKey || code == MainScreen.softRightKey) {
            return super.handleKey(code);
        }
        if (MainScreen.getInstance().getGameAction(code) == Canvas.FIRE) {
            // FIRE only queues action 1 and consumes the key; the item is opened later, from the
            // task queue.
            taskQueue.post(new DeferredAction(this, 1));
            return true;
        }
        return super.handleKey(code);
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    // 页面建好后才列出根目录
    public void show() {
        super.show();
        taskQueue.post(new DeferredAction(this, 0));
    }

    public void setSize(int width, int height) {
        super.setSize(width, height);
    }

    /**
     * Releases the folder connection, empties the root list and stops the task queue.
     */
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        if (!rootNames.isEmpty()) {
            rootNames.removeAllElements();
        }
        this.taskQueue.stop();
    }

    private void loadRoots() {
        // Refills from scratch so that repeated calls don't duplicate roots; a SecurityException
        // keeps whatever roots were read before it.
        if (!rootNames.isEmpty()) {
            rootNames.removeAllElements();
        }
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            while (roots.hasMoreElements()) {
                rootNames.addElement((String) roots.nextElement());
            }
        } catch (SecurityException e) {

        }
    }

    /**
     * Needs an open folder, because it reads the connection; check isShowingRoots first.
     */
    public String getFolderUrl() {
        return connection.getURL();
    }

    public boolean isShowingRoots() {
        return connection == null;
    }

    private void loadDirectory() {
        try {
            // basePath, when set, replaces the URL in the title; '..' is always the first row, so
            // even the top folder of a drive can go back to the roots list.
            setLabel("[" + (basePath != null ? basePath : connection.getURL()) + "]");
            clearItems();
            addItem("..", folderIcon);
            if (viewMode == 2) {
                Enumeration enm = connection.list("*", false);
                while (enm.hasMoreElements()) {
                    String fileName = (String) enm.nextElement();
                    // A name counts as a folder when it ends in the system separator or in '/'.
                    if (fileName.endsWith(separator) || fileName.charAt(fileName.length() - 1) == '/') {
                        addItem(fileName, folderIcon);
                    }
                }
            } else {
                if (filterMode == 1) {
                    Enumeration enm = connection.list("*", false);
                    while (enm.hasMoreElements()) {
                        String fileName = (String) enm.nextElement();
                        if (fileName.endsWith(separator) || fileName.charAt(fileName.length() - 1) == '/') {
                            addItem(fileName, folderIcon);
                        } else {
                            addItem(fileName, fileIcon);
                        }
                    }
                } else if(filterMode == 2) {
                    Enumeration enm = connection.list("*", false);
                    while (enm.hasMoreElements()) {
                        String fileName = (String) enm.nextElement();
                        if (fileName.endsWith(separator) || fileName.charAt(fileName.length() - 1) == '/') {
                            addItem(fileName, folderIcon);
                        }
                    }
                    // Each extension is listed in its own pass after all folders, so the images
                    // appear grouped by extension.
                    addMatchingFiles("*.jpg", false);
                    addMatchingFiles("*.jpeg", false);
                    addMatchingFiles("*.png", false);
                    addMatchingFiles("*.gif", false);
                    addMatchingFiles("*.bmp", false);
                }
            }
        } catch (IOException e) {
        } catch (SecurityException e) {
        }

        // Runs even after an exception, so the rows added before it are shown and the height
        // matches them.
        refresh();
        repaint2();
    }

    private void addMatchingFiles(String pattern, boolean hidden) throws IOException {
        Enumeration enm = connection.list(pattern, hidden);
        while (enm.hasMoreElements()) {
            String fileName = (String) enm.nextElement();
            // MicroEmulator's list() ignores the filter: keep only names ending like the pattern
            if (!fileName.endsWith(separator) && fileName.charAt(fileName.length() - 1) != '/'
                    && fileName.toLowerCase().endsWith(pattern.substring(1))) {
                addItem(fileName, fileIcon);
            }
        }
    }

    private void showRoots() {
        // The title and the scroll reset apply only inside a ScrollablePanel; the rows are rebuilt
        // whatever the parent is.
        if (parent instanceof ScrollablePanel) {
            setLabel("[Roots]");
            ((ScrollablePanel) parent).scrollTo(0, 0);
        }
        clearItems();
        Enumeration roots = rootNames.elements();
        while (roots.hasMoreElements()) {
            addItem((String) roots.nextElement(), rootIcon);
        }
        refresh();
        repaint2();
        // Set after the rows are shown; from then on openSelected treats a row as a root to open
        // by URL.
        connection = null;
    }

    private void clearItems() {
        if (!children.isEmpty()) {
            children.ensureCapacity(20);
            children.removeAllElements();
        }
    }

    private void addItem(String fileName, Image icon) {
        // Kind and icon come from the name: folders and '..' always get kind 1 and the folder
        // icon, while other names get kind 2 only in viewMode 3 and kind 1 otherwise, with the
        // file icon.
        byte kind = 1;
        Image icn = fileIcon;
        if (fileName.endsWith(separator) || fileName.charAt(fileName.length() - 1) == '/' || fileName.equals("..")) {
            kind = 1;
            icn = folderIcon;
        } else if (viewMode == 3) {
            kind = 2;
            icn = fileIcon;
        }
        TextItem2 c = new TextItem2(fileName, kind, icn);
        // Rows take the page width, so setSize has to run before a listing; each row is lineHeight
        // + 1 tall and placed by its index, so with lineHeight 15 the third row sits at y 32.
        c.setSize(width, BrowserConfig.lineHeight + 1);
        c.setX(baseX);
        c.setY(children.size() * (BrowserConfig.lineHeight + 1));
        addChild(c);
    }

    private void refresh() {
        // The page height follows the row count; for example, 5 rows at lineHeight 15 give 80.
        height = children.size() * (BrowserConfig.lineHeight + 1);
        if (!children.isEmpty()) {
            getChild(0).show();
        }
        cellCount = children.size();
        findScreen().reload();
    }

    // 包内访问私有操作
    static void loadRoots(FileBrowserPage page) {
        page.loadRoots();
    }

    static void showRoots(FileBrowserPage page) {
        page.showRoots();
    }

    static void openSelected(FileBrowserPage page) {
        page.openSelected();
    }
}
