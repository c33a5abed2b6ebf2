/*
 * Runs one browser tab: it starts page loads, receives the streamed response, builds pages from it
 * and keeps the tab's history. A load method builds a PacketWriter payload or a plain URL and
 * submits one HttpTask, with this object registered as both task and data listener. The network
 * then calls onStart, onEvent, onChunk and onFinish. onChunk creates or reuses a BrowserPage and
 * starts a WmlPageParser on it, and the parser reports back through onResponse, onStatus and
 * onResponseWith. A page being built off screen waits in pendingPage and is swapped into
 * currentPage later. Any history push that arrives during that wait is held in deferredUrl until
 * the swap.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.PageHistory;
import mellerix.UiStrings;
import mellerix.browser.ActionThread;
import mellerix.browser.BrowserHelper;
import mellerix.browser.ImageCache;
import mellerix.browser.KeyValueBundle;
import mellerix.browser.Log;
import mellerix.browser.MemoryUtil;
import mellerix.browser.SmsComposeForm;
import mellerix.browser.TextUtil;
import mellerix.browser.UpdateManager;
import mellerix.net.ChunkListener;
import mellerix.net.CompletionListener;
import mellerix.net.HttpTask;
import mellerix.net.ResponseInfo;
import mellerix.net2.Callback;
import mellerix.net2.HttpRequest;
import mellerix.net2.PacketWriter;
import mellerix.net2.WmlPageParser;
import mellerix.ui2.BaseItem;
import mellerix.ui2.PopupLabel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as the key handler for every page it creates, as the listener for its HttpTask requests and
 * as the callback for its parsers. All of them act on the shared fields currentPage, pendingPage,
 * request and loader. At most one request runs at a time: each load method returns at once while
 * request is still running.
 */
public class BrowserTab implements ItemActionListener, ChunkListener,
        CompletionListener, Callback {

    /**
     * onAction compares commands by identity, so each of these shared instances is its own action
     * even when two share a label. stopCommand and scrollCommand are built from the same arguments
     * but still dispatch differently.
     */
    public static TextSource backCommand = new TextSource(UiStrings.getLabel(0), 4, 1);

    public static TextSource goCommand = new TextSource(UiStrings.getLabel(4), 2, 1);

    /**
     * Paired with emptyCommand as the soft keys for the whole time a load is in progress. In
     * onAction it cancels the load.
     */
    public static TextSource stopCommand = new TextSource(UiStrings.getLabel(16), 3, 2);

    public static TextSource reloadCommand = new TextSource(UiStrings.getLabel(48), 3, 1);

    /**
     * A blank soft key used as the left key during loading. onAction ignores it.
     */
    public static TextSource emptyCommand = new TextSource("", 3, 1);

    public static TextSource submitCommand = new TextSource(UiStrings.getLabel(159), 3, 1);

    public static TextSource menuCommand = new TextSource(UiStrings.getLabel(1), 4, 1);

    public static TextSource optionCommand = new TextSource(UiStrings.getLabel(2), 3, 1);

    public static TextSource scrollCommand = new TextSource(UiStrings.getLabel(16), 3, 2);

    /**
     * The URL history of this tab. It is set to null by dispose, so no method may run on the tab
     * after that.
     */
    public PageHistory history;

    /**
     * The page that is shown, or that receives the response when no page is pending. Most methods
     * expect it to be non-null.
     */
    public BrowserPage currentPage;

    /**
     * A page being filled by the parser while currentPage stays on screen. onResponseWith or
     * onStatus(-9999) swaps it in and then clears it.
     */
    public BrowserPage pendingPage;

    /**
     * The URL reported by onStart for the running load. onChunk uses it to choose the page kind
     * and the parser's base URL, and onFinish clears it.
     */
    private String targetUrl;

    /**
     * The URL that loadFull last submitted. When set, it takes the place of targetUrl as the
     * parser's base URL.
     */
    private String lastRequestUrl;

    /**
     * The one in-flight task. It is set to null once it has finished or been stopped.
     */
    private HttpTask request;

    /**
     * True from construction until the first response arrives, so that the first response fills
     * the page made by the constructor instead of creating a new one.
     */
    private boolean initialLoad;

    /**
     * True while a parser is running on a page, from onResponse until onResponseWith. While it is
     * set, cancelLoad and openSiteFromStore also cancel the parser, and onFinish leaves the busy
     * overlay up.
     */
    private boolean replacing = false;

    private boolean visible = true;

    private WmlPageParser loader;

    private String title;

    private String contentType;

    /**
     * Set by onEvent(6) and consumed by the next type-5 response, which is then parsed in mode 3
     * instead of mode 2.
     */
    private boolean multipartPending = false;

    protected PopupMenu host;

    /**
     * Runs the page's timed refresh task. It exists only between scheduleRefresh and
     * cancelRefresh.
     */
    private Timer refreshTimer;

    private String refreshUrl;

    /**
     * The refresh delay in milliseconds: onData(6) stores the received number multiplied by 100.
     */
    private int refreshDelay;

    /**
     * A URL that the six-argument onChunk applies to the next page it starts and then clears. It
     * is set by restoreCached.
     */
    private String pendingName;

    private boolean cacheEnabled = true;

    /**
     * Receives the title whenever setTitle is called with commit set.
     */
    public String committedUrl;

    public static Hashtable pageTable = new Hashtable();
    public static Hashtable sessionTable = new Hashtable();
    /**
     * While set, a reload of a home-site page rebuilds it from the stored bundle instead of
     * downloading it. During that reload onStart shows no busy overlay.
     */
    public static boolean pendingReload = false;

    /**
     * A history entry that arrived while a page was pending. It is replayed once the pending page
     * becomes current, so that the entry is paired with the new page.
     */
    private String deferredUrl = null;

    private boolean deferredReplace = false;

    /**
     * The number of data chunks after the first one. On the end marker it becomes the session
     * offset.
     */
    private int chunkCount = 0;

    /**
     * Set for a type-5 reply when a cacheable request replaces a page that has a refresh timer.
     * onResponseWith then calls toggleRefresh on the new page.
     */
    private boolean restoreScroll;

    /**
     * The length reported by onEvent(1). It becomes the focusIndex of the next page, with 0 when
     * the event carried no Integer.
     */
    private int contentLength = 0;

    public BrowserTab() {
        // Type-3 blank page. It is shown at once, and the first response fills it because
        // initialLoad is set.
        currentPage = createPage(new WidgetGroup(), (byte) 3);
        MainScreen.getInstance().setRootItem(currentPage);
        initialLoad = true;
        history = new PageHistory();
        title = UiStrings.getLabel(164);
    }

    public BrowserTab(int index) {
        // Starts on a home-site page and loads the site currently selected in TabPage2. The int
        // argument is not read.
        currentPage = createHomePage(new WidgetGroup(), (byte) 11);
        MainScreen.getInstance().setRootItem(currentPage);
        initialLoad = true;
        history = new PageHistory();
        title = UiStrings.getLabel(164);
        openSite(TabPage2.selectedTab, true);
    }

    public BrowserTab(PopupMenu popup) {
        // A type-0 page, for a tab opened from a popup. backCommand then reopens that popup
        // instead of resetting the main menu. This constructor leaves title null.
        currentPage = createPage(new WidgetGroup(), (byte) 0);
        MainScreen.getInstance().setRootItem(currentPage);
        initialLoad = true;
        history = new PageHistory();
        host = popup;
    }

    public void setHost(PopupMenu popup) {
        host = popup;
    }

    public void openSite(int index, boolean navigate) {
        openSiteFromStore(index, navigate, false);
    }

    /**
     * Shows home site i from its stored bundle when that works, and downloads it otherwise. With
     * forceDownload set, the store is skipped. If parsing throws, error 4 is shown and the method
     * falls through to the download. A parse that returns false also leads to the download. With
     * navigate set, the site URL is pushed into history once a stored bundle has been read, even
     * when the parse result is false.
     */
    public void openSiteFromStore(int i, boolean navigate, boolean forceDownload) {

        // A parser still filling the page would keep writing into the site that is about to be
        // cleared.
        if (loader != null && replacing) {
            loader.cancel();
        }
        ((TabPage2) currentPage).clearSite();
        String siteUrl = BrowserConfig.homeUrls[i];

        byte[] fileData = null;
        boolean loaded = false;

        if (!forceDownload) {
            fileData = BrowserHelper.loadHomePage(i);
            if (fileData != null) {
                try {
                    loaded = BrowserHelper.parseBundleChecked(fileData, i, this);
                    // Records the stored bundle's byte length under the site index in
                    // UpdateManager.
                    UpdateManager.getInstance().setIntValue(i, fileData.length);
                    if (navigate) {
                        openUrl(siteUrl);
                    }
                } catch (Exception e) {
                    loaded = false;
                    BrowserHelper.showErrorMessage(4);
                }
            }
        }

        if (fileData == null || !loaded) {
            // Type 11 together with index i makes the reply build a home-site page for that index.
            loadEncoded(siteUrl, (byte) 11, false, i);
        }
    }

    /**
     * Rebuilds the page from its own data without the network. A plain page replays the frames
     * kept in its session. A tabbed screen reloads its tabs.
     */
    public void refreshPage() {
        if (currentPage == null) {
            return;
        }

        if (!(currentPage instanceof TabbedScreen)) {
            ImageCache cache = currentPage.getSession();
            try {
                // An exception here is swallowed, so a replay that fails leaves the page as it
                // was.
                BrowserHelper.dispatchBundleEntries(cache.getFrames(), cache.getFlags(), currentPage.getPolicy(), this);
            } catch (Exception e) {
            }
        } else {
            ((TabbedScreen) currentPage).prepareRefresh();
            ((TabbedScreen) currentPage).reloadTabs();
        }
    }

    /**
     * Steps back only when history allows it or the page's referrer is an internal "//intenal/"
     * address, and only when no request is running. For an internal referrer the page stays at
     * history.currentPage() instead of stepping. The -1 sets the direction of the transition.
     */
    public void goBack() {
        String target = currentPage.getReferrer();
        if (target == null) {
            target = "";
        }

        if ((history.canGoBack() || target.startsWith("//intenal/"))
                && (request == null || !request.isRunning())) {
            BrowserPage prev;

            // A refresh timer left armed would reload the page that is being left.
            cancelRefresh();
            prev = currentPage;

            if (target.startsWith("//intenal/")) {
                currentPage = history.currentPage();
            } else {
                currentPage = history.back();
            }

            if (currentPage != null) {
                currentPage.hideOverlay();

                // Pages still in find mode keep their soft keys. Reattaching would drop those
                // keys.
                if (!currentPage.needsCleanup) {
                    currentPage.setRightCommand((TextSource) null);
                    attachPage(currentPage);
                }

                MainScreen.getInstance().startTransition(-1, prev, currentPage);
                MainScreen.getInstance().setRootItem(currentPage);
            }
        }
    }

    /**
     * Mirrors goBack using history.forward(), with transition direction 1. Unlike goBack, it does
     * not hide the page's overlay.
     */
    public void goForward() {
        String target = currentPage.getReferrer();
        if (target == null) {
            target = "";
        }

        if ((history.canGoForward() || target.startsWith("//intenal/"))
                && (request == null || !request.isRunning())) {
            BrowserPage prev;

            cancelRefresh();
            prev = currentPage;

            if (target.startsWith("//intenal/")) {
                currentPage = history.currentPage();
            } else {
                currentPage = history.forward();
            }

            if (currentPage != null) {
                if (!currentPage.needsCleanup) {
                    currentPage.setRightCommand((TextSource) null);
                    attachPage(currentPage);
                }

                MainScreen.getInstance().startTransition(1, prev, currentPage);
                MainScreen.getInstance().setRootItem(currentPage);
            }
        }
    }

    /**
     * Makes this tab the key handler of the page and refreshes its soft keys and top bar. A null
     * page is ignored.
     */
    public void attachPage(BrowserPage page) {
        if (page != null) {
            page.setKeyHandler(this);
            page.updateSoftKeys();
            page.layoutTopBar();
        }
    }

    public void applyTitle(String title) {
        setTitle(title, false);
    }

    /**
     * Stores the title, and with commit also copies it into committedUrl.
     */
    public void setTitle(String value, boolean commit) {
        title = value;
        if (commit) {
            committedUrl = title;
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Does nothing while the tab is marked invisible or has no page.
     */
    public void showPage() {
        if (visible && currentPage != null) {
            currentPage.layoutRightBar();
        }
    }

    public void hidePage() {
        if (currentPage != null) {
            currentPage.layoutBottomBar();
        }
    }

    /**
     * Builds the page used to show a single image. Flag 257 (1 in createPage) and the disabled
     * swipe set it apart from normal pages. It returns null if construction throws.
     */
    public BrowserPage createDraftPage(WidgetGroup parent) {
        try {
            BrowserPage page = new BrowserPage(parent, 257, true, (byte) 1,
                    this);
            page.swipeEnabled = false;
            page.setKeyHandler(this);
            return page;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a normal page of the given type with this tab as key handler. The menu stays visible
     * unless cacheEnabled is false. It returns null if construction throws.
     */
    public BrowserPage createPage(WidgetGroup parent, byte type) {
        try {
            BrowserPage page = new BrowserPage(parent, 1, true, type, this);
            if (!cacheEnabled) {
                page.setMenuVisible(false);
            }
            page.setKeyHandler(this);
            return page;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Like createPage, but builds a TabPage2. Callers cast the result back to TabPage2 to set or
     * read the site index.
     */
    public BrowserPage createHomePage(WidgetGroup parent, byte type) {
        try {
            TabPage2 page = new TabPage2(parent, 1, true, type, this);
            page.setKeyHandler(this);
            return page;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * On at least one match, the page enters find mode: the left key becomes reloadCommand, which
     * moves focus, and needsCleanup makes the right goCommand leave find mode instead of going
     * back. With no match, error 10 is shown and the page is left alone.
     */
    public void findInPage(String query) {
        if (currentPage == null) {
            return;
        }
        int count = currentPage.countMatches(query);
        if (count > 0) {
            currentPage.setLeftCommand(reloadCommand);
            currentPage.setRightCommand(goCommand);
            currentPage.needsCleanup = true;
            currentPage.moveFocus();
        } else {
            BrowserHelper.showErrorMessage(10);
        }
    }

    /**
     * Clears the URL and delay only when a timer exists. A refresh URL or delay received before
     * any timer was scheduled is kept until scheduleRefresh uses it.
     */
    private void cancelRefresh() {
        if (refreshTimer != null) {
            refreshUrl = null;
            refreshDelay = 0;
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Runs only with a URL and a delay strictly between 0 and 1000000 ms. For example, onData(6,
     * "30") gives 3000 ms, so RefreshTask3 runs 3 s after the page is laid out.
     */
    private void scheduleRefresh() {
        if (refreshUrl == null || refreshDelay <= 0 || refreshDelay >= 1000000) {
            return;
        }
        refreshTimer = new Timer();
        refreshTimer.schedule(new RefreshTask3(this), refreshDelay);
    }

    public void resetDisplay() {
        // Sets the page's downloadCount to the tab bar height before repainting.
        currentPage.downloadCount = BrowserConfig.tabBarHeight;
        MainScreen.getInstance().refresh();
    }

    /**
     * Drops the oldest entries one at a time and stops once free memory is above 102400. It never
     * removes the last entry: with 5 entries, at most 4 are removed.
     */
    public synchronized void trimHistory() {
        int total = history.size();
        for (int i = 0; i < total - 1; i++) {
            history.removeAt(0);
            if (MemoryUtil.freeMemory() > 102400L) {
                break;
            }
        }
    }

    /**
     * Releases the page and history. The fields are left null, so the tab cannot be used
     * afterwards.
     */
    public void dispose() {
        if (currentPage != null) {
            currentPage.reset();
            currentPage = null;
        }
        history.clear();
        history = null;
    }

    /**
     * Loads the current page again according to its policy byte, using the referrer or else the
     * page URL. Each path passes cacheFlag true, and onEvent(7) then replaces the current history
     * entry instead of pushing a new one. Any policy other than 1, 3, 5 and 11 does nothing.
     */
    public void reopenPage() {
        String target = currentPage.getReferrer();
        if (target == null) {
            target = currentPage.getUrl();
        }

        byte pageType = currentPage.getPolicy();

        if (target != null) {
            if (pageType == 3) {
                if (BrowserHelper.isGbzUrl(target)) {
                    loadByTypeCached(target, currentPage.getPolicy(), true);
                } else {
                    loadWithCache(target, currentPage.cookieHost, currentPage.cookieDomain, currentPage.getPolicy(), true);
                }

            } else if (pageType == 1) {
                // A type-1 page is sent again through postText. Its title2 goes in as the URL and
                // the address goes in as the second argument.
                postText(currentPage.getTitle2(), target, true);
            } else if (pageType == 5) {
                loadByTypeCached(target, currentPage.getPolicy(), true);
            } else if (pageType == 11) {
                int siteIndex = ((TabPage2) currentPage).getSiteIndex();
                String siteUrl = BrowserConfig.homeUrls[siteIndex];

                ((TabPage2) currentPage).clearSite();

                // pendingReload makes the reload come from the stored bundle without a history
                // push. The flag is cleared after one use.
                if (pendingReload) {
                    openSite(siteIndex, false);
                    pendingReload = false;
                } else if (BrowserHelper.isGbzUrl(siteUrl)) {
                    loadEncoded(siteUrl, pageType, true, siteIndex);
                } else {
                    loadFull(siteUrl, currentPage.cookieHost, currentPage.cookieDomain, pageType, true, siteIndex);
                }
            }
        }
    }

    /**
     * Replaces the tab's page with a fresh home-site page, starts a new history and loads the
     * selected site.
     */
    public void resetToHome() {
        currentPage = createHomePage(new WidgetGroup(), (byte) 11);
        MainScreen.getInstance().setRootItem(currentPage);
        history.clear();
        history = new PageHistory();
        openSite(TabPage2.selectedTab, true);
    }

    public HttpTask getRequest() {
        return request;
    }

    public void setCommands(TextSource left, TextSource right) {
        if (currentPage != null) {
            currentPage.setSoftKeys(left, right);
        }
    }

    /**
     * Runs when a request starts. A TabPage2 being refreshed under pendingReload gets no busy
     * overlay, so the refresh stays silent.
     */
    public void onStart(String url) {
        targetUrl = url;
        if (!(currentPage instanceof TabPage2) || !pendingReload) {
            currentPage.showOverlay(UiStrings.getLabel(145));
        }
        setCommands(emptyCommand, stopCommand);
    }

    public BrowserPage getCurrentPage() {
        return currentPage;
    }

    public PageHistory getHistory() {
        return history;
    }

    /**
     * Handles parser requests by op code. 1 runs a WorkerThread on the data, 4 shows a
     * ConfirmDialog, 5 opens data as a type-5 page in place of the current history entry, 3 and 6
     * set the refresh URL and delay, and 7 steps history back. Ops 1, 4, 5 and 7 first cancel the
     * running load.
     */
    public void onData(int op, Object data) {
        if (op == 1) {
            cancelLoad();
            WorkerThread worker = new WorkerThread(this, data);
            worker.start();
        } else if (op == 4) {
            cancelLoad();
            pendingPage = null;
            // Dropping the pending page and deferred entry stops a later swap from pushing a page
            // or URL after the dialog.
            deferredUrl = null;
            deferredReplace = true;
            ((ConfirmDialog) data).show2();
        } else if (op == 5) {
            cancelLoad();
            // Removing the entry first lets the loaded page take its place instead of adding a new
            // entry.
            history.removeCurrent();
            deferredUrl = null;
            deferredReplace = true;
            openByType((String) data, (byte) 5);
        } else if (op == 3) {
            refreshUrl = (String) data;
        } else if (op == 6) {
            try {
                // For example, "30" becomes 3000 ms. Text that is not a number leaves the previous
                // delay unchanged.
                refreshDelay = Integer.parseInt((String) data) * 100;
            } catch (NumberFormatException e) {
            }
        } else if (op == 7) {
            cancelLoad();
            // Only moves the history position. currentPage and the screen are not changed here.
            history.back();
        }
    }

    /**
     * Runs when the parser starts on a page: the page is disabled until onResponseWith. The page
     * is the source when it is a BrowserPage, and currentPage otherwise.
     */
    public void onResponse(WidgetGroup source) {
        BrowserPage target;
        replacing = true;
        target = currentPage;
        if (source instanceof BrowserPage) {
            target = (BrowserPage) source;
        }
        if (target != null) {
            target.pageEnabled = false;
        }
    }

    /**
     * Runs when the parser is done. It first swaps a waiting pendingPage into currentPage, showing
     * it only if this tab is the front window, and replays any deferred history entry. It then
     * re-enables the page and clears the loader and the replacing flag. For content types 1 and 2
     * it also finishes the page. Synchronized with onFinish, since both change pendingPage and
     * request.
     */
    public synchronized void onResponseWith(WidgetGroup source, WmlPageParser parser) {
        BrowserPage target;
        if (pendingPage != null && pendingPage != currentPage) {
            currentPage.hideOverlay();
            currentPage.onRefresh();
            currentPage = pendingPage;

            if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                MainScreen.getInstance().setRootItem(currentPage);
            }

            if (deferredUrl != null) {
                // navigateTo is replayed only after currentPage has become the new page, so
                // history pairs the URL with that page. Because pendingPage is still set at this
                // point, the call defers again, and the entry is not written to history during
                // this call.
                navigateTo(deferredUrl, deferredReplace);
                deferredUrl = null;
                deferredReplace = true;
            }
        }
        pendingPage = null;

        target = currentPage;
        if (source instanceof BrowserPage) {
            target = (BrowserPage) source;
        }
        if (target != null) {
            target.pageEnabled = true;
        }
        loader = null;

        replacing = false;

        if (parser.getContentType() == 1 || parser.getContentType() == 2) {
            // While a request is still running, the overlay and stop key stay up. onFinish removes
            // them when the task ends.
            if ((request == null || !request.isRunning())
                    && target.isOverlayShown()) {
                target.hideOverlay();
            }
            if (request == null || !request.isRunning()) {
                target.setRightCommand((TextSource) null);
                attachPage(target);
            }

            // A page with no host of its own takes the URL of the current history entry.
            if (currentPage.getHost() == null) {
                String lastUrl = history.currentPageUrl();
                if (lastUrl != null) {
                    currentPage.setUrl(lastUrl);
                }
            }

            if (currentPage.postEnabled && restoreScroll) {
                currentPage.toggleRefresh(30, false);
            }

            // A tab in the background does not repaint. It only records the page title and calls
            // hidePage on the front window.
            if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                currentPage.onTick();
                currentPage.updateStates();
                MainScreen.getInstance().refresh();
            } else {
                applyTitle(currentPage.title2);
                DxCommonBrowser.instance.getCurrentWindow().hidePage();
            }

            if (currentPage.postEnabled) {
                currentPage.sendPost();
            }

            // Arms any timed refresh that the page declared through onData(3) and onData(6).
            scheduleRefresh();
            currentPage.updateStates();
            currentPage.onFocusLost();
            new ActionThread(1).start();

            // The history title becomes the page label unless the entry's URL is one of the known
            // hosts found by indexOfKnownHost.
            if (currentPage.getLabel() != null) {
                String lastUrl = history.currentPageUrl();
                Log.log(lastUrl);
                if (lastUrl != null
                        && BrowserHelper.indexOfKnownHost(lastUrl) == -1) {
                    history.updateTitle(currentPage.getLabel());
                }
            }

            System.gc();
            System.gc();
        }

        if (BrowserConfig.cookieEnabled) {
            DxCommonBrowser.instance.showUpdatePrompt();
        }
    }

    public void replacePage(BrowserPage page) {
        MainScreen.getInstance().setRootItem(page);
        currentPage = page;
        openUrl(page.getReferrer());
    }

    /**
     * A positive value is the loaded size for the overlay. -9998 asks for a partial repaint. -9999
     * means the page can be shown while parsing goes on, so the pending page is swapped in as in
     * onResponseWith, but with the loading overlay and stop keys kept. Only the front tab
     * repaints.
     */
    public void onStatus(int progress) {
        if (progress > 0) {
            currentPage.getOverlay().setLoadedSize(progress);
        } else if (progress == -9998) {
            if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                MainScreen.getInstance().invalidateAll(false);
            }
        } else if (progress == -9999) {
            Log.log("OnProcess repaint");
            if (pendingPage != null && pendingPage != currentPage) {
                currentPage.hideOverlay();
                currentPage.onRefresh();
                currentPage = pendingPage;
                setCommands(emptyCommand, stopCommand);
                currentPage.showOverlay(UiStrings.getLabel(18));

                if (deferredUrl != null) {
                    navigateTo(deferredUrl, deferredReplace);
                    deferredUrl = null;
                    deferredReplace = true;
                }
            }
            if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                MainScreen.getInstance().setRootItem(currentPage);

                MainScreen.getInstance().invalidateAll(true);
                currentPage.updateStates();
            }
        }
    }

    /**
     * Handles streamed chunks. Type 1 carries data: index 0 picks the page and starts the parser,
     * and later indexes are appended to it. Types 2 and 3 end the stream. Every non-null chunk is
     * also stored with its type in the page session, which is what refreshPage replays later.
     */
    public void onChunk(int index, byte[] data, int size, int total, byte type, int depth) {
        BrowserPage target;
        target = currentPage;
        if (type == 1) {
            if (data != null) {
                if (index == 0) {
                    // A new stream restarts the count of chunks after the first.
                    chunkCount = 0;

                    if (initialLoad) {
                        pendingPage = currentPage;
                        initialLoad = false;
                    } else {
                        // A gbza URL that matches a known host gets a home-site page for that
                        // index. Any other URL gets a plain type-3 page.
                        int domainIndex = -1;
                        if (targetUrl != null && BrowserHelper.isGbzaUrl(targetUrl)) {
                            domainIndex = BrowserHelper.indexOfKnownHost(targetUrl);
                        }
                        if (domainIndex < 0) {
                            pendingPage = createPage(new WidgetGroup(), (byte) 3);
                        } else {
                            pendingPage = createHomePage(new WidgetGroup(), (byte) 11);
                            ((TabPage2) pendingPage).setSiteIndex(domainIndex);
                        }
                    }

                    // For a gbza URL the new page stays off screen until the parser swaps it in.
                    // Other pages are shown at once with the loading overlay.
                    if (pendingPage != null && BrowserHelper.isGbzaUrl(targetUrl)) {
                        target = pendingPage;
                    } else {
                        currentPage = pendingPage;
                        target = currentPage;

                        currentPage.showOverlay(UiStrings.getLabel(18));
                        setCommands(emptyCommand, stopCommand);
                        if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                            MainScreen.getInstance().setRootItem(currentPage);
                        }
                        pendingPage = null;
                    }

                    if (pendingName != null) {
                        target.setUrl(pendingName);
                        pendingName = null;
                    }

                    // The session is sized for size chunks, while the overlay's total is the depth
                    // value.
                    target.getSession().init(size);
                    target.getSession().allocate(size);

                    target.getOverlay().setTotalSize(depth);
                    target.getOverlay().setMode((byte) 2);
                    target.focusIndex = contentLength;

                    // The base URL is the last loadFull URL when there is one, and the onStart URL
                    // otherwise.
                    loader = new WmlPageParser(data, target,
                            1, null,
                            lastRequestUrl == null ? targetUrl : lastRequestUrl, null);

                    // With more than one chunk, the parser is set to binary mode and fed the first
                    // chunk. It is not complete until the last chunk or the end marker arrives.
                    if (size > 1) {
                        loader.binaryMode = true;
                        loader.loadingComplete = false;
                        loader.addChunk(data);
                    }

                    loader.addListener(this);
                    loader.start();

                    // With images switched off, the parser is told at once that loading is
                    // complete, so it does not wait for more data.
                    if (!BrowserConfig.showImages) {
                        loader.loadingComplete = true;
                    }

                    System.gc();

                } else {
                    chunkCount++;
                    if (loader != null) {
                        loader.addChunk(data);
                    }
                }
            }
        } else if (type == 2 || type == 3) {
            // The end marker goes to the pending page when there is one, since that page is the
            // one being filled.
            if (pendingPage != null) {
                target = pendingPage;
            }
            target.getSession().setOffset(chunkCount);
            target.setSoftKeys(emptyCommand, stopCommand);
            target.showOverlay(UiStrings.getLabel(18));
            if (loader != null && loader.binaryMode) {
                if (!loader.loadingComplete) {
                    loader.loadingComplete = true;
                }
            }
        }

        // Also marks completion when the last index arrives. For example, with size 4 the chunk
        // with index 3 closes binary loading.
        if (loader != null && loader.binaryMode) {
            if (index == size - 1 && !loader.loadingComplete) {
                loader.loadingComplete = true;
            }
        }

        if (data != null && target != null) {
            target.getSession().storeFrame(index, data, type);
        }
    }

    /**
     * Handles a reply described by ResponseInfo: count sizes the session, type picks the handling
     * and length sets the overlay total. Index 0 with data or a stream builds the page. Every
     * chunk is then stored in the session, frame type 1 for index 0 and 2 for later ones, on the
     * pending page when there is one.
     */
    public void onChunk(int index, byte[] data, InputStream stream,
            ResponseInfo info) {
        int limit = info.count;
        int type = info.type;
        int code = info.length;

        if (index == 0) {
            if (data != null || stream != null) {
                // Types 3 and 11 need the bytes in memory. A stream-only reply of these types is
                // not handled.
                if (type == 3 || type == 11) {
                    if (data == null) {
                        return;
                    }

                    int siteIndex = -1;
                    // Only a later type-3 load creates a page. A type-11 reply, or the first
                    // response, fills the existing currentPage.
                    if (type == 3 && !initialLoad) {
                        if (BrowserHelper.isGbzaUrl(targetUrl)) {
                            for (int i = 0; i < BrowserConfig.homeUrls.length; i++) {
                                // A gbza URL that contains a home-site URL picks that site's index
                                // and records the reply's byte length for it. The first match
                                // wins.
                                if (targetUrl.indexOf(BrowserConfig.homeUrls[i]) >= 0) {
                                    siteIndex = i;
                                    UpdateManager.getInstance().setIntValue(
                                            i, data.length);
                                    break;
                                }
                            }
                        }

                        if (siteIndex < 0) {
                            currentPage = createPage(new WidgetGroup(), (byte) type);
                        } else {
                            currentPage = createHomePage(new WidgetGroup(), (byte) 11);
                            ((TabPage2) currentPage).setSiteIndex(siteIndex);
                        }
                        if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                            MainScreen.getInstance().setRootItem(currentPage);
                        }
                    }

                    if (initialLoad) {
                        initialLoad = false;
                    }
                    currentPage.showOverlay(UiStrings.getLabel(18));
                    setCommands(emptyCommand, stopCommand);
                    currentPage.getSession().init(limit);
                    currentPage.getSession().allocate(limit);
                    currentPage.getSession().storeFrame(index, data, (byte) 0);
                    currentPage.getSession().setOffset(0);
                    currentPage.getOverlay().setTotalSize(code);
                    currentPage.getOverlay().setMode((byte) 2);

                    currentPage.focusIndex = contentLength;
                    loader = new WmlPageParser(data, currentPage,
                            1, null,
                            lastRequestUrl == null ? targetUrl
                                    : lastRequestUrl, null);

                    // The parser's card index is the task id for type 11 and the site index for
                    // type 3, which is -1 when no home site matched.
                    if (type == 11) {
                        loader.cardIndex = info.taskId;
                    } else {
                        loader.cardIndex = siteIndex;
                    }
                    loader.scriptDisabled = info.complete;
                    loader.addListener(this);
                    loader.start();

                } else if (type == 1) {
                    if (data == null) {
                        return;
                    }
                    // An image replaces the page with a draft page sized to the image and kept out
                    // of history. Its right key is goCommand, which goes back. On the first
                    // response an image is not shown.
                    if (!initialLoad) {
                        currentPage.hideOverlay();
                        currentPage.onRefresh();
                        currentPage = createDraftPage(new WidgetGroup());
                        currentPage.recordable = false;
                        Image image = Image.createImage(data, 0, data.length);
                        Component imageComp = new ImageElement(image, image.getWidth(),
                                image.getHeight(), MainScreen.getTheme().defaultFont);
                        imageComp.invalidate(true);
                        currentPage.content.addChild(imageComp);
                        currentPage.content.setWidth(imageComp.getWidth2());
                        currentPage.content.setHeight(imageComp.getHeight2());
                        currentPage.setRightCommand((TextSource) null);
                        setCommands((TextSource) null, goCommand);

                        if (DxCommonBrowser.instance.getCurrentWindow() == this) {
                            MainScreen.getInstance().setRootItem(currentPage);
                        }
                    }

                } else if (type == 5) {
                    restoreScroll = false;
                    if (!initialLoad) {
                        if (currentPage != null) {
                            // The old page's URL is saved in its history entry before it is
                            // replaced.
                            history.setCurrentUrl(currentPage.getUrl());
                            if (request != null && request.isCacheable()
                                    && currentPage.refreshTimer != null) {
                                restoreScroll = true;
                            }
                        }
                        pendingPage = createPage(new WidgetGroup(), (byte) 5);
                    } else {
                        pendingPage = currentPage;
                        initialLoad = false;
                    }
                    pendingPage.postEnabled = true;

                    // The overlay total comes from the byte length, or for a stream from
                    // available(). If available() throws, the total stays 0 and the overlay is
                    // left as it is.
                    int totalBytes = 0;
                    if (data != null) {
                        totalBytes = data.length;
                    } else if (stream != null) {
                        try {
                            totalBytes = stream.available();
                        } catch (IOException ex) {
                        }
                    }

                    pendingPage.focusIndex = contentLength > 0 ? contentLength
                            : totalBytes;
                    if (totalBytes > 0) {
                        pendingPage.getOverlay().setTotalSize(totalBytes);
                        pendingPage.getOverlay().setMode((byte) 2);
                    }

                    // The parser's mode is 3 for a multipart reply, which consumes the flag, and 2
                    // otherwise, reading either the bytes or the stream.
                    if (multipartPending) {
                        loader = new WmlPageParser(data, pendingPage,
                                3, null, targetUrl, contentType);
                        multipartPending = false;
                    } else if (data != null) {
                        loader = new WmlPageParser(data, pendingPage,
                                2, null, targetUrl, contentType);
                    } else if (stream != null) {
                        loader = new WmlPageParser(null, pendingPage,
                                2, stream, targetUrl, contentType);
                    }
                    loader.addListener(this);
                    loader.start();
                }
            }
            if (pendingPage != null) {
                pendingPage.getSession().storeFrame(index, data, (byte) 1);
            } else {
                currentPage.getSession().storeFrame(index, data, (byte) 1);
            }
        } else {
            if (pendingPage != null) {
                pendingPage.getSession().storeFrame(index, data, (byte) 2);
            } else {
                currentPage.getSession().storeFrame(index, data, (byte) 2);
            }
        }
    }

    /**
     * Handles the end of a task by status. 0 is success: the URL is adopted, the request is
     * cleared and the page is unblocked. 6 reissues the URL as a type-3 load. 10 only unblocks.
     * Any other status unblocks unless the parser is still running. Errors are swallowed, and
     * finally stops a task that is still running unless it was set to null here.
     */
    public synchronized void onFinish(HttpTask task, byte[][] frames) {
        try {
            task.getType();
            int taskStatus = task.getStatus();
            task.isCacheable();
            String taskUrl = task.getUrl();
            BrowserPage target = currentPage;

            if (pendingPage != null) {
                target = pendingPage;
            }

            if (taskStatus == 0) {
                // Tasks other than the current request, such as a superseded one, do not change
                // the page.
                if (task == request && target != null) {
                    if (target.getHost() == null) {
                        String responseUrl = task.getUrl();
                        if (responseUrl != null) {
                            target.setUrl(responseUrl);
                        }
                    }

                    target.updateStates();
                }
                if (task == request) {
                    request.stop();
                    request = null;
                    // Setting task to null keeps the finally block from stopping the task a second
                    // time.
                    task = null;
                    if (frames != null) {
                        if (target.isOverlayShown()) {
                            target.hideOverlay();
                        }

                        // While the parser is still running, a different overlay label is shown
                        // instead of restoring the soft keys.
                        if (replacing) {
                            target.showOverlay(UiStrings.getLabel(147));
                        } else {
                            target.setRightCommand((TextSource) null);
                            attachPage(target);
                        }
                    }
                }

            } else if (taskStatus == 6) {
                // The task is set to null before the retry so that finally does not stop it. The
                // retry uses the page's cookie host and domain.
                task = null;
                loadWithReferer(taskUrl, target.cookieHost, target.cookieDomain, (byte) 3);
            } else if (taskStatus == 10) {
                if (task == request) {
                    target.hideOverlay();
                    target.setRightCommand((TextSource) null);
                    attachPage(target);
                }
            } else if (!replacing && task == request) {
                target.hideOverlay();
                target.setRightCommand((TextSource) null);
                attachPage(target);
            }

            targetUrl = null;

        } catch (Exception e) {
            return;
        } finally {
            if (task != null && task.isRunning()) {
                task.stop();
            }
            System.gc();
        }
    }

    public void openUrl(String url) {
        navigateTo(url, true);
    }

    public void navigateTo(String url, boolean remember) {
        if (url.startsWith("//intenal/")) {
            return;
        }

        if (url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);
        }

        BrowserPage current = currentPage;
        if (pendingPage != null && pendingPage != currentPage) {
            deferredUrl = url;
            deferredReplace = remember;
        } else {
            if (remember) {
                history.push(url, current);
            } else {
                history.replaceCurrent(url, current);
            }
        }
    }

    /**
     * Handles network events by index. 1 gives the content length, 5 the content type, 6 marks
     * multipart, 7 reports the request to record in history, 8 and 9 give the loaded and total
     * sizes for the overlay, and 4 changes the overlay text.
     */
    public void onEvent(int index, Object data) {

        if (index == 4) {
            currentPage.getOverlay().setText(UiStrings.getLabel(99));
        } else if (index == 5) {
            contentType = (String) data;
        } else if (index == 6) {
            multipartPending = true;
        } else if (index == 1) {
            try {
                contentLength = ((Integer) data).intValue();
            } catch (Exception e) {
                contentLength = 0;
            }
            currentPage.getOverlay().setText(UiStrings.getLabel(18));
        } else if (index == 7) {
            HttpTask request = (HttpTask) data;
            byte type = request.getType();
            if (type == 3 || type == 5
                    || type == 1
                    || type == 11) {
                // A cacheable request, as used for reloads, replaces the current history entry.
                // Any other request pushes a new one.
                navigateTo(request.getUrl(), !request.isCacheable());
            }
        } else if (index == 8) {
            int size2 = ((Integer) data).intValue();
            currentPage.getOverlay().setLoadedSize(size2);
        } else if (index == 9) {
            int size2 = ((Integer) data).intValue();
            currentPage.getOverlay().setTotalSize(size2);
            currentPage.getOverlay().setMode((byte) 2);
        }
    }

    /**
     * Sends a type-5 request to url resolved against the current page. The bytes go as the body
     * when given. URLs that do not start with "http" after resolving only show error 3.
     */
    public void postData(String url, byte mode, byte[] bytes, byte type,
            String source) {
        if (request != null && request.isRunning()) {
            return;
        }

        cancelRefresh();
        String resolvedUrl = currentPage.resolveUrl(url);
        if (!resolvedUrl.startsWith("http")) {
            BrowserHelper.showErrorMessage(3);
            return;
        }

        if (bytes != null) {
            request = new HttpTask(resolvedUrl, resolvedUrl, null,
                    (byte) 5, bytes, (byte) 2, history.currentPageUrl(),
                    (byte) 1);
        } else {
            request = new HttpTask(resolvedUrl, (byte) 5,
                    history.currentPageUrl());
        }

        request.addTaskListener(this);
        request.addDataListener(this);
        request.submit();
    }

    /**
     * Packs url with mode, the primary values, the optional params table and each part's bytes
     * under its bare file name, then posts the packet to the configured parse URL. The original
     * url travels as the task's second argument.
     */
    public void sendMultipart(String url, int mode, Vector primary,
            Hashtable params, Vector parts) {
        if (request != null && request.isRunning()) {
            return;
        }

        cancelRefresh();

        PacketWriter writer = new PacketWriter();
        writer.writeStringInt(url, mode);
        writer.writeValues(primary);

        if (params != null) {
            writer.writeTable(params);
        }

        if (parts != null && !parts.isEmpty()) {
            for (int i = 0; i < parts.size(); i++) {
                PopupLabel source = (PopupLabel) parts.elementAt(i);
                byte[] fileBytes = source.getBytes();
                String fileName = ((BaseItem) source).getValue();
                // Keeps only the text after the last character with code 47. A name without that
                // character is used whole.
                int pos = fileName.lastIndexOf(47);
                if (pos >= 0) {
                    fileName = fileName.substring(pos + 1);
                }
                // A part whose bytes do not fit in memory is skipped, but saveStore still runs for
                // it.
                try {
                    writer.writeBytesWithName(((Component) source).index, fileBytes, fileName);
                } catch (OutOfMemoryError e) {
                }
                source.saveStore();
            }
            MemoryUtil.clearList(parts);
        }

        String postUrl = new StringBuffer().append(BrowserConfig.parseUrl).append("").toString();
        byte[] payload = writer.toByteArray();

        request = new HttpTask(postUrl, url, null, (byte) 3, payload,
                (byte) 2, history.currentPageUrl(), (byte) 1);
        request.addTaskListener(this);
        request.addDataListener(this);
        request.submit();
    }

    /**
     * Builds a form submission packet: cookie header, page URL, target, body, type and method,
     * then names, pairs and files. It sends the packet directly for gbz and gbza URLs and to the
     * configured parse URL otherwise. files must be non-null, because it is checked without a null
     * test.
     */
    public void submitRequest(String url, String referer, String origin, byte type,
            String target, byte method, String postBody, Vector files, Vector pairs, Vector names) {
        if (request != null && request.isRunning()) {
            return;
        }

        cancelRefresh();
        if (url == null) {
            return;
        }

        String domain = null;

        String actualUrl = new StringBuffer().append(BrowserConfig.parseUrl).append("").toString();
        // Chooses the cookie domain. A gbz or gbza URL uses the page host, or the URL's host. A
        // URL with "://" uses its host. A URL with character code 123 after its start is split
        // there: for example, with that character at index 8, the first 8 characters become the
        // domain and url keeps the rest. Anything else uses the page host.
        if (BrowserHelper.isGbzaUrl(url) || BrowserHelper.isGbzUrl(url)) {
            actualUrl = url;
            domain = currentPage.getHost();
            if (domain == null) {
                domain = BrowserHelper.extractHost(url);
            }
        } else if (url.indexOf("://") > 0) {
            domain = BrowserHelper.extractHost(url);
        } else if (url.indexOf(123) > 0) {
            int brace = url.indexOf(123);
            domain = url.substring(0, brace);
            url = url.substring(brace);
        } else {
            domain = currentPage.getHost();
        }

        String pageUrl = null;
        if (currentPage != null) {
            pageUrl = currentPage.getUrl();
        }
        if (pageUrl == null) {
            pageUrl = history.currentPageUrl();
        }

        PacketWriter writer = new PacketWriter();
        StringBuffer cookieHeader = new StringBuffer("Cookie:");
        Hashtable combinedCookies = new Hashtable();

        // Collect the cookies stored for the parent domain and the exact host
        if (null != referer) {
            // Parent-domain cookies go in first and exact-host cookies second, so an exact-host
            // value overwrites a parent value of the same name.
            KeyValueBundle domainCookies = BrowserHelper.findCookie(
                    BrowserHelper.extractDomainSuffix(referer), "/");
            KeyValueBundle cookieDomainCookies = BrowserHelper.findCookie(referer, "/");

            for (int t_i = 0; null != domainCookies && t_i < domainCookies.keys.size(); t_i++) {
                combinedCookies.put(domainCookies.keys.elementAt(t_i), domainCookies.values.elementAt(t_i));
            }

            for (int t_i = 0; null != cookieDomainCookies && t_i < cookieDomainCookies.keys.size(); t_i++) {
                combinedCookies.put(cookieDomainCookies.keys.elementAt(t_i), cookieDomainCookies.values.elementAt(t_i));
            }

        } else if (null != origin) {
            String refDomain = BrowserHelper.extractDomainSuffix(domain);
            KeyValueBundle domainCookies = BrowserHelper.findCookie(refDomain, "/");
            KeyValueBundle cookieDomainCookies = BrowserHelper.findCookie(domain, "/");

            for (int t_i = 0; null != domainCookies && t_i < domainCookies.keys.size(); t_i++) {
                combinedCookies.put(domainCookies.keys.elementAt(t_i), domainCookies.values.elementAt(t_i));
            }

            for (int t_i = 0; null != cookieDomainCookies && t_i < cookieDomainCookies.keys.size(); t_i++) {
                combinedCookies.put(cookieDomainCookies.keys.elementAt(t_i), cookieDomainCookies.values.elementAt(t_i));
            }

            // The origin's cookies are added last, and win, unless origin equals the domain suffix
            // already collected.
            if (!origin.equals(refDomain)) {
                KeyValueBundle refererCookies = BrowserHelper.findCookie(
                        BrowserHelper.extractDomainSuffix(origin), "/");
                KeyValueBundle refererDomainCookies = BrowserHelper.findCookie(origin, "/");

                for (int t_i = 0; null != refererCookies
                        && t_i < refererCookies.keys.size(); t_i++) {
                    combinedCookies.put(refererCookies.keys.elementAt(t_i), refererCookies.values.elementAt(t_i));
                }

                for (int t_i = 0; null != refererDomainCookies
                        && t_i < refererDomainCookies.keys.size(); t_i++) {
                    combinedCookies.put(refererDomainCookies.keys.elementAt(t_i), refererDomainCookies.values.elementAt(t_i));
                }
            }
        } else {
            // With neither referer nor origin, the cookies come from the domain's extracted host
            // and then from the domain itself.
            KeyValueBundle domainCookies = BrowserHelper.findCookie(
                    BrowserHelper.extractHost(domain), "/");
            KeyValueBundle cookieDomainCookies = BrowserHelper.findCookie(domain, "/");

            for (int t_i = 0; null != domainCookies && t_i < domainCookies.keys.size(); t_i++) {
                combinedCookies.put(domainCookies.keys.elementAt(t_i), domainCookies.values.elementAt(t_i));
            }

            for (int t_i = 0; null != cookieDomainCookies && t_i < cookieDomainCookies.keys.size(); t_i++) {
                combinedCookies.put(cookieDomainCookies.keys.elementAt(t_i), cookieDomainCookies.values.elementAt(t_i));
            }
        }

        // Hashtable enumeration order is unspecified, so cookie order varies. Each cookie is
        // written as key=value followed by a semicolon, as in "Cookie:a=1;b=2;".
        Enumeration keys = combinedCookies.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = combinedCookies.get(key);
            cookieHeader.append(key).append("=").append(value).append(";");
        }

        // "Cookie:" has 7 characters, so a header of that length has no cookies and null is sent
        // instead.
        writer.writeHeader(cookieHeader.length() > 7 ? cookieHeader.toString() : null, history.currentPageUrl());
        writer.writeRequestInfo(pageUrl, url, postBody, type, method, 4);

        if (names != null) {
            String[] paramNames = new String[names.size()];
            names.copyInto(paramNames);
            writer.writeStringList(paramNames);
        }

        if (pairs != null) {
            writer.writePairs(pairs);
        }

        if (!files.isEmpty()) {
            for (int i = 0; i < files.size(); i++) {
                DataSource fileSource = (DataSource) files.elementAt(i);
                String fileName = fileSource.getValue();
                int lastSlash = fileName.lastIndexOf(47);
                if (lastSlash >= 0) {
                    fileName = fileName.substring(lastSlash + 1);
                }
                byte[] fileContent = fileSource.getBytes();
                writer.writeFileName(fileSource.getTitle(), fileName);
                writer.writeBody(fileContent);
            }
            MemoryUtil.clearList(files);
        }

        byte[] payload = writer.toByteArray();

        request = new HttpTask(actualUrl, url, domain, (byte) 3, payload, (byte) 2, history.currentPageUrl(), (byte) 1);
        request.addTaskListener(this);
        request.addDataListener(this);
        request.submit();
    }

    /**
     * Sends a type-1 request whose body is the packed second argument. If that argument is a gbza
     * URL, it is also used as the request URL in place of url. cacheFlag is passed through to the
     * task.
     */
    public void postText(String url, String username, boolean cacheFlag) {
        if (request != null && request.isRunning()) {
            return;
        }

        PacketWriter writer = new PacketWriter();
        writer.writeString(username);

        byte[] data = writer.toByteArray();

        String requestUrl = url;
        if (BrowserHelper.isGbzaUrl(username)) {
            requestUrl = username;
        }
        request = null;
        request = new HttpTask(requestUrl, username, null, (byte) 1,
                data, (byte) 2, history.currentPageUrl(), (byte) 1,
                cacheFlag);
        request.addTaskListener(this);
        request.addDataListener(this);
        request.submit();
    }

    /**
     * A non-cacheable loadFull with index 0.
     */
    public void loadWithReferer(String url, String referer, String host, byte type) {
        loadFull(url, referer, host, type, false, 0);
    }

    public void loadWithCache(String url, String host, String cookies,
            byte type, boolean cacheFlag) {
        loadFull(url, host, cookies, type, cacheFlag, 0);
    }

    /**
     * Fetches url as a page of the given type. The request carries a cookie header, the current
     * page URL and the target URL. gbza URLs are requested directly, and anything else goes to the
     * configured parse URL. index reaches the task, and a type-11 reply uses it as the parser's
     * card index. host and cookies pick which stored cookies are sent.
     */
    public void loadFull(String url, String host, String cookies, byte type,
            boolean cacheable, int index) {
        if (request != null && request.isRunning()) {
            return;
        }

        cancelRefresh();

        if (BrowserHelper.isGbzaUrl(url)) {
            // A URL that contains the weather settings file turns fullScreen on. For a type other
            // than 11 with fullScreen on, a URL of a known host then has its item loaded and
            // fullScreen turned off again, all in this call.
            if (url.indexOf(BrowserConfig.weatherSettingsFile) > -1) {
                BrowserConfig.fullScreen = true;
            }
            if (type != 11 && BrowserConfig.fullScreen) {
                int pIdx = BrowserHelper.indexOfKnownHost(url);
                if (pIdx > -1) {
                    UpdateManager.getInstance().loadItem(pIdx);
                    BrowserConfig.fullScreen = false;
                }
            }
        }

        String referrer = null;

        String actualUrl = new StringBuffer().append(BrowserConfig.parseUrl).append("").toString();
        // The referrer comes from the page's cookie host, then the page host, then the URL's host
        // for gbza. For "://" it is the URL's host. At a character with code 123, the prefix
        // becomes the referrer and url keeps the rest. Otherwise it is the page host.
        if (BrowserHelper.isGbzaUrl(url)) {
            actualUrl = url;
            referrer = currentPage.cookieHost;
            if (null == referrer) {
                referrer = currentPage.getHost();
            }
            if (referrer == null) {
                referrer = BrowserHelper.extractHost(url);
            }
        } else if (url.indexOf("://") > 0) {
            referrer = BrowserHelper.extractHost(url);
        } else if (url.indexOf(123) > 0) {
            int brace = url.indexOf(123);
            referrer = url.substring(0, brace);
            url = url.substring(brace);
        } else if (currentPage != null) {
            referrer = currentPage.getHost();
        }

        PacketWriter writer = new PacketWriter();
        StringBuffer cookieHeader = new StringBuffer("Cookie:");
        Hashtable combinedCookies = new Hashtable();

        // Collect the cookies stored for the parent domain and the exact host
        if (null != host) {
            KeyValueBundle domainCookies = BrowserHelper.findCookie(
                    BrowserHelper.extractDomainSuffix(host), "/");
            KeyValueBundle cookieDomainCookies = BrowserHelper.findCookie(host, "/");

            for (int t_i = 0; null != domainCookies && t_i < domainCookies.keys.size(); t_i++) {
                combinedCookies.put(domainCookies.keys.elementAt(t_i), domainCookies.values.elementAt(t_i));
            }

            for (int t_i = 0; null != cookieDomainCookies && t_i < cookieDomainCookies.keys.size(); t_i++) {
                combinedCookies.put(cookieDomainCookies.keys.elementAt(t_i), cookieDomainCookies.values.elementAt(t_i));
            }

        } else if (null != cookies) {
            String cookieDomain = BrowserHelper.extractDomainSuffix(referrer);
            KeyValueBundle domainCookies = BrowserHelper.findCookie(cookieDomain, "/");
            KeyValueBundle cookieDomainCookies = BrowserHelper.findCookie(referrer, "/");

            for (int t_i = 0; null != domainCookies && t_i < domainCookies.keys.size(); t_i++) {
                combinedCookies.put(domainCookies.keys.elementAt(t_i), domainCookies.values.elementAt(t_i));
            }

            for (int t_i = 0; null != cookieDomainCookies && t_i < cookieDomainCookies.keys.size(); t_i++) {
                combinedCookies.put(cookieDomainCookies.keys.elementAt(t_i), cookieDomainCookies.values.elementAt(t_i));
            }

            if (!cookies.equals(cookieDomain)) {
                KeyValueBundle cookiesDomainCookies = BrowserHelper.findCookie(
                        BrowserHelper.extractDomainSuffix(cookies), "/");
                KeyValueBundle cookieDomainExactCookies = BrowserHelper.findCookie(cookies, "/");

                for (int t_i = 0; null != cookiesDomainCookies
                        && t_i < cookiesDomainCookies.keys.size(); t_i++) {
                    combinedCookies.put(cookiesDomainCookies.keys.elementAt(t_i), cookiesDomainCookies.values.elementAt(t_i));
                }

                for (int t_i = 0; null != cookieDomainExactCookies
                        && t_i < cookieDomainExactCookies.keys.size(); t_i++) {
                    combinedCookies.put(cookieDomainExactCookies.keys.elementAt(t_i), cookieDomainExactCookies.values.elementAt(t_i));
                }
            }
        } else {
            KeyValueBundle domainCookies = BrowserHelper.findCookie(
                    BrowserHelper.extractHost(referrer), "/");
            KeyValueBundle cookieDomainCookies = BrowserHelper.findCookie(referrer, "/");

            for (int t_i = 0; null != domainCookies && t_i < domainCookies.keys.size(); t_i++) {
                combinedCookies.put(domainCookies.keys.elementAt(t_i), domainCookies.values.elementAt(t_i));
            }

            for (int t_i = 0; null != cookieDomainCookies && t_i < cookieDomainCookies.keys.size(); t_i++) {
                combinedCookies.put(cookieDomainCookies.keys.elementAt(t_i), cookieDomainCookies.values.elementAt(t_i));
            }
        }

        Enumeration keys = combinedCookies.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = combinedCookies.get(key);
            cookieHeader.append(key).append("=").append(value).append(";");
        }

        writer.writeHeader(cookieHeader.length() > 7 ? cookieHeader.toString() : null, history.currentPageUrl());

        String currentUrl = null;
        if (currentPage != null) {
            currentUrl = currentPage.getUrl();
        }
        if (currentUrl == null) {
            currentUrl = history.currentPageUrl();
        }
        // The referrer page is the current page URL, with the history URL used when the page has
        // none.
        writer.writeRequestInfo(currentUrl, url, null, (byte) 0, (byte) 0, 1);

        byte[] payload = writer.toByteArray();

        System.gc();

        request = new HttpTask(actualUrl, url, referrer, type, payload, (byte) 2, history.currentPageUrl(), (byte) 1, cacheable, index);
        request.addTaskListener(this);
        request.addDataListener(this);
        request.submit();

        // Recorded only after the task is submitted. An early return leaves the previous value,
        // which onChunk uses as the parser's base URL.
        lastRequestUrl = url;
    }

    public void loadByType(String url, byte type) {
        loadEncoded(url, type, false, -1);
    }

    public void loadByTypeCached(String url, byte type, boolean cacheFlag) {
        loadEncoded(url, type, cacheFlag, -1);
    }

    public void loadEncoded(String url, byte type, boolean cacheFlag, int pageIndex) {
        if (request != null && request.isRunning()) {
            return;
        }

        cancelRefresh();
        if (!url.startsWith("http") && !url.startsWith("bd://")) {
            BrowserHelper.showErrorMessage(3);
        } else {
            String cleanUrl = TextUtil.encodeSpaces(url);

            System.gc();

            request = new HttpTask(cleanUrl, type, history.currentPageUrl(), cacheFlag, pageIndex);
            request.addTaskListener(this);
            request.addDataListener(this);
            request.submit();
        }
    }

    /**
     * Stops the running task, and also the parser while one is running on a page, cancels any
     * refresh and restores the page's soft keys and overlay. currentPage must be non-null.
     */
    public void cancelLoad() {
        if (request != null && request.isRunning()) {
            request.stop();
            request = null;
        }
        if (loader != null && replacing) {
            loader.cancel();
            loader = null;
        }

        cancelRefresh();
        if (currentPage != null) {
            currentPage.setRightCommand((TextSource) null);
        }
        attachPage(currentPage);
        currentPage.hideOverlay();
        System.gc();
    }

    /**
     * Resolves url against the current page. Type 5 loads it directly. Other types go through
     * loadWithReferer with the page's cookie host and domain, or none when there is no page. A
     * null or empty URL does nothing.
     */
    public void openByType(String url, byte type) {
        if (url == null) {
            return;
        }

        if (currentPage != null) {
            url = currentPage.resolveUrl(url);
        }

        if (url.length() > 0) {
            System.gc();
            if (type == 5) {
                loadByType(url, type);
            } else if (null != currentPage) {
                loadWithReferer(url, currentPage.cookieHost, currentPage.cookieDomain, type);
            } else {
                loadWithReferer(url, null, null, type);
            }
        }
    }

    public void openAddress(String url) {
        openInPage(url, currentPage);
    }

    public void openInPage(String url, BrowserPage page) {
        if (url == null) {
            return;
        }

        if (page == null) {
            page = currentPage;
        }

        // Clears leftover multipart and content-type state so that they cannot affect this load.
        multipartPending = false;
        contentType = null;

        byte type = 3;
        String resolvedUrl = url;
        if (page != null) {
            resolvedUrl = page.resolveUrl(url);
            if (page.postEnabled) {
                type = 5;
                // On a post page, a URL with character code 36 after its start has its variables
                // replaced by HttpRequest.instance.
                if (HttpRequest.instance != null && url.indexOf(36) > 0) {
                    resolvedUrl = HttpRequest.instance.replaceVariables(resolvedUrl);
                }
            }
        }

        if (url.length() > 0) {
            if (BrowserHelper.isGbzUrl(url)) {
                loadByType(resolvedUrl, (byte) 3);
            } else if (url.indexOf(123) >= 0) {
                loadWithReferer(url, page.cookieHost, page.cookieDomain, type);
            } else if (url.charAt(0) == '#') {
                // Anchors scroll by the hash code of the name after the first character, so "#top"
                // scrolls to "top".hashCode().
                page.scrollToAnchor(url.substring(1).hashCode());
            } else if (url.startsWith("jar://")) {
                try {
                    String fileName = url.substring(6);

                    InputStream fileStream = getClass().getResourceAsStream(fileName);
                    byte[] fileData = new byte[fileStream.available()];
                    fileStream.read(fileData);
                    fileStream.close();

                    // The resource is fed in as a one-chunk type-5 reply, so it renders like a
                    // downloaded page. It is then recorded in history under its resource name.
                    ResponseInfo info = new ResponseInfo();
                    info.count = 1;
                    info.type = 5;
                    info.length = 0;
                    info.taskId = -1;
                    onChunk(0, fileData, null, info);
                    openUrl(fileName);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("wtai://")) {
                String phoneNumber = null;
                if (url.length() > "wtai://wp/mc;".length()) {
                    phoneNumber = url.substring("wtai://wp/mc;".length());
                    PhoneForm phoneForm = PhoneForm.getInstance();
                    phoneForm.phoneField.setString(phoneNumber);
                    MainScreen.getInstance().showDisplayable(phoneForm);
                }
            } else if (url.startsWith("sms:")) {
                try {
                    String phoneNumber = null;
                    String messageBody = null;
                    int queryStart = url.indexOf(63);

                    // Without a character of code 63 at index 5 or later, everything after the
                    // 4-character "sms:" prefix is the number and the body is empty. Otherwise the
                    // number ends at that character, and the body is the text after "body=", or
                    // null when that text is absent.
                    if (queryStart < 5) {
                        phoneNumber = url.substring(4);
                        messageBody = "";
                    } else {
                        phoneNumber = url.substring(4, queryStart);
                        int bodyStart = url.indexOf("body=");

                        if (bodyStart > -1) {
                            messageBody = url.substring(bodyStart + 5);
                        }
                    }

                    MainScreen.getInstance().showDisplayable(
                            new SmsComposeForm(MainScreen.getInstance(), phoneNumber, messageBody));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                if (type != 5) {
                    type = BrowserHelper.getUrlType(resolvedUrl, (byte) 3);
                }

                if (type == 5) {
                    loadByType(resolvedUrl, type);
                } else {
                    loadWithReferer(url, page.cookieHost, page.cookieDomain, type);
                }
            }
        }
    }

    /**
     * When the command label equals the page's post body and the session still holds a response,
     * the page is rebuilt from that response with no request. With no stored response, error 9 is
     * shown. Any other label is followed as a link, but only when no request is running.
     */
    public void restoreCached(TextSource command, BrowserPage page) {
        if (page == null) {
            page = currentPage;
        }

        String pageUrl = page.getPostBody();

        if (pageUrl != null && pageUrl.equals(command.getLabel())) {
            currentPage.postEnabled = page.postEnabled;

            byte[] responseData = page.getSession().getResponseData();
            if (responseData == null) {
                BrowserHelper.showErrorMessage(9);
            } else {
                String resolvedUrl = page.resolveUrl(pageUrl);
                // The six-argument onChunk applies this name to the next page it starts.
                pendingName = resolvedUrl;

                ResponseInfo info = new ResponseInfo();
                info.length = responseData.length;
                info.count = 1;
                info.type = 5;
                onChunk(0, responseData, null, info);
                openUrl(resolvedUrl);
            }
        } else if (request == null || !request.isRunning()) {
            openInPage(command.getLabel(), page);
        }
    }

    /**
     * Dispatches by command identity. back resets the main menu, or reopens the host popup. go
     * leaves find mode, goes back, closes a home or menu tab, or stops the browser, in that order
     * of preference. Any other non-empty command is a link whose label is opened with the target
     * component's cookie host.
     */
    public void onAction(TextSource command, Component target) {
        if (command == backCommand) {
            if (host == null) {
                if (DxCommonBrowser.mainMenu != null) {
                    DxCommonBrowser.mainMenu.resetForms();
                }
                currentPage.layoutStatusBar();
            } else {
                host.open();
                currentPage.layoutStatusBar();
            }

        } else if (command == goCommand) {
            if (currentPage.needsCleanup) {
                currentPage.needsCleanup = false;
                currentPage.updateStates();
                attachPage(currentPage);
                currentPage.repaint2();
            } else if (history.canGoBack()) {
                goBack();
            } else if ((currentPage instanceof TabPage2)
                    || (currentPage instanceof BrowserMenu)) {
                DxCommonBrowser.instance.closeCurrentTab();
            } else {
                DxCommonBrowser.instance.stop();
            }

        } else if (command == submitCommand) {
            if (currentPage instanceof TabbedScreen) {
                ((TabbedScreen) currentPage).submitTab();
            }
        } else if (command == stopCommand) {
            cancelLoad();
            currentPage.updateStates();
        } else if (command == scrollCommand) {
            currentPage.clearLoads();
        } else if (command == reloadCommand) {
            currentPage.moveFocus();
        } else if (command != emptyCommand) {
            currentPage.cookieHost = target.cookieHost;
            restoreCached(command, currentPage);
        }
    }

    /**
     * Searches through the fixed search URL. A page with a host limits the search to it: for
     * example, query "java" on host "a.b" becomes "site:a.b java". Post mode is switched off first
     * so that the URL resolves as a normal load. The query is appended without encoding.
     */
    public void search(String query) {
        if (currentPage != null) {
            String site = currentPage.getHost();
            if (site != null) {
                query = new StringBuffer().append("site:").append(site).append(" ").append(query).toString();
            }
            currentPage.postEnabled = false;
        }
        openAddress(new StringBuffer().append("http://www.baidu.com/s?ie=utf-8&wd=").append(query).toString());
    }

    public void commandAction(Command command, Displayable source) {
    }

    // Accessors used by RefreshTask3
    static String getRefreshUrl(BrowserTab tab) {
        return tab.refreshUrl;
    }

    /**
     * Returns the URL it stored.
     */
    static String setRefreshUrl(BrowserTab tab, String url) {
        tab.refreshUrl = url;
        return url;
    }

    /**
     * Returns the delay it stored.
     */
    static int setRefreshDelay(BrowserTab tab, int delay) {
        tab.refreshDelay = delay;
        return delay;
    }
}
