/*
 * Runs the browser as a MIDlet, from startup through tab handling to shutdown. startApp shows a
 * splash canvas, and startBrowser, called with that canvas, detects the handset, loads stored
 * settings, images and data, builds the user-agent string and starts a clock timer. After that,
 * most user actions are passed on to whichever BrowserTab is current. Tabs live in the shared
 * BrowserConfig.tabs vector, capped at five, and currentWindow tracks the one on screen. The exit
 * dialog and the update dialog both report back through onItemSelected, and exitApp and destroyApp
 * share the exiting flag so that data is saved once.
 */
package mellerix;

import mellerix.browser.ActiveManager;
import mellerix.browser.AutoLoginTask;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.browser.MemoryUtil;
import mellerix.browser.RecordStoreHelper;
import mellerix.browser.UrlHistory;
import mellerix.net.check.NetworkChecker;
import mellerix.ui.BrowserMenu;
import mellerix.ui.BrowserPage;
import mellerix.ui.BrowserTab;
import mellerix.ui.Component;
import mellerix.ui.ItemSelectListener;
import mellerix.ui.KeySettingScreen;
import mellerix.ui.MainMenu;
import mellerix.ui.MainScreen;
import mellerix.ui.MessageBox;
import mellerix.ui.PopupMenu;
import mellerix.ui.SearchInputCanvas;
import mellerix.ui.TextSource;
import mellerix.ui.UpdateLoader;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DxCommonBrowser extends MIDlet implements ItemSelectListener {

    /**
     * Set at the start of startBrowser. It works as the guard that stops startApp from showing the
     * splash twice, and it supplies getAppProperty to the static detectPlatform.
     */
    public static DxCommonBrowser instance;
    public static MainMenu mainMenu;
    public static SearchInputCanvas searchInput;
    public static boolean enabled = true;
    private BrowserTab currentWindow;
    private TimeZone timeZone;
    /**
     * Lower-cased platform property, or the "platform" application property as a fallback.
     * detectPlatform replaces null with "", so after detection it is never null.
     */
    public static String platform = "";
    private MessageBox exitAlert;
    private MessageBox updateAlert;
    /**
     * Set once the exit-time saves have finished, so destroyApp does not repeat them.
     */
    public static boolean exiting = false;

    protected void pauseApp() {
    }
    
    /**
     * Synchronized so that callers do not trim tabs at the same time. The image buffer is dropped
     * first so the collector can reclaim it while history is trimmed.
     */
    public synchronized void releaseMemory() {
        BrowserConfig.imageBuffer = null;
        System.gc();
        int cnt = BrowserConfig.tabs.size();
        // Trims tab histories in order and stops as soon as more than 100 KB (102400 bytes) is
        // free, so later tabs keep their history when earlier ones free enough.
        for (int i = 0; i < cnt; ++i) {
            BrowserTab w = (BrowserTab) BrowserConfig.tabs.elementAt(i);
            w.trimHistory();
            if (MemoryUtil.freeMemory() > 100 * 1024L) {
                break;
            }
        }
        System.gc();
        // Rebuilds the shared 10 KB image buffer after collection, so code that uses it finds a
        // buffer again.
        BrowserConfig.imageBuffer = new byte[1024 * 10];
    }
    
    public void resumeApp() {
    }

    /**
     * Returns false when no tab is open or the current tab has no history, rather than failing.
     */
    public boolean canGoBack() {
        if (this.currentWindow == null || this.currentWindow.history == null) {
            return false;
        }
        return this.currentWindow.history.canGoBack();
    }

    public boolean canGoForward() {
        if (this.currentWindow == null || this.currentWindow.history == null) {
            return false;
        }
        return this.currentWindow.history.canGoForward();
    }

    /**
     * System.getProperty can throw, for example a security exception, and any such error is turned
     * into null so callers only need to test for null.
     */
    private static final String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Probes for an optional vendor API: Class.forName throws when the class is absent, and that
     * is reported as false.
     */
    private static boolean classExists(final String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps the numeric platformType set by detectPlatform to a short name for the user agent. For
     * types 1, 3, 6 and 8 the detected platform string is returned whenever it is non-null, and
     * the fixed name is used only when it is null. Any type outside 1 to 13 gives "unknown".
     */
    private static final String getPlatformName() {
        if (BrowserConfig.platformType == 1) {
            return null != platform ? platform : "nokia";
        } else if (BrowserConfig.platformType == 2) {
            return "moto";
        } else if (BrowserConfig.platformType == 3) {
            return null != platform ? platform : "seuiq";
        } else if (BrowserConfig.platformType == 4) {
            return "samsung";
        } else if (BrowserConfig.platformType == 5) {
            return "palm";
        } else if (BrowserConfig.platformType == 6) {
            return null != platform ? platform : "rim";
        } else if (BrowserConfig.platformType == 7) {
            return "siemens";
        } else if (BrowserConfig.platformType == 8) {
            return null != platform ? platform : "se";
        } else if (BrowserConfig.platformType == 9) {
            return "zte";
        } else if (BrowserConfig.platformType == 10) {
            return "acer";
        } else if (BrowserConfig.platformType == 11) {
            return "lg";
        } else if (BrowserConfig.platformType == 12) {
            return "midp";
        } else if (BrowserConfig.platformType == 13) {
            return "android";
        } else {
            return "unknown";
        }
    }

    /**
     * Decides platformType from the platform string, system properties and probes for vendor
     * classes. The branches run in order and the first match wins. If nothing matches,
     * platformType keeps whatever value it already had.
     */
    private static final void detectPlatform() {
        platform = getSystemProperty("microedition.platform");
        if (platform != null) {
            platform = platform.toLowerCase();
        } else {
            platform = instance.getAppProperty("platform");
        }

        if (platform == null) {
            platform = "";
        }

        // A plain "j2me" platform string counts as type 12 only when a device.model property
        // exists as well.
        if ("j2me".equals(platform)) {
            final String deviceModel = getSystemProperty("device.model");
            if (deviceModel != null) {
                BrowserConfig.platformType = 12;
            }
        } else if (platform.startsWith("rim wireless") || platform.startsWith("blackberry")) {
            BrowserConfig.platformType = 6;
        } else if (platform.indexOf("android") != -1) {
            BrowserConfig.platformType = 13;
        } else if (platform.indexOf("nokia") != -1
                || platform.equals("siemens_sx1")
                || platform.equals("sendo x")
                || platform.equals("panasonic x700")) {
            BrowserConfig.platformType = 1;
        } else if (platform.indexOf("palm") != -1) {
            BrowserConfig.platformType = 5;
        } else if (classExists("com.siemens.mp.lcdui.Image")) {
            BrowserConfig.platformType = 7;
        } else if (platform.indexOf("sonyericsson") != -1 || platform.equals("symbian os")
                || getSystemProperty("com.sonyericsson.IMEI") != null || getSystemProperty("com.sonyericsson.imei") != null) {
            BrowserConfig.platformType = 8;
            // Inside the type 8 branch, the model is refined to type 3 in two cases: the 13th
            // character (index 12) is 'p' or one of the listed model substrings appears, or "p1"
            // appears anywhere in the string.
            if (platform.length() > 12 && (platform.charAt(12) == 'p' || platform.indexOf("w950") != -1
                    || platform.indexOf("w960") != -1 || platform.indexOf("w958") != -1
                    || platform.indexOf("g70") != -1 || platform.indexOf("g90") != -1 || platform.indexOf("m60") != -1)
                    || platform.indexOf("p1") != -1) {
                BrowserConfig.platformType = 3;
            }
        } else if (getSystemProperty("batterylevel") != null
                || getSystemProperty("BatteryLevel") != null
                || classExists("com.motorola.phonebook.PhoneBookRecord")
                || classExists("com.motorola.Dialer")
                || classExists("com.motorola.phone.Dialer")
                || classExists("com.motorola.graphics.j3d.Light")
                || classExists("com.motorola.lwt.ComponentScreen")
                || classExists("com.motorola.game.GameScreen")
                || classExists("com.motorola.funlight.FunLight")
                || classExists("com.motorola.multimedia.Lighting")
                || classExists("com.motorola.io.ConnectorEvent")
                || classExists("com.motorola.extensions.ScalableJPGImage")
                || getSystemProperty("com.mot.carrier.URL") != null
                || classExists("com.motorola.graphics.j3d.Graphics3D")) {
            BrowserConfig.platformType = 2;
        } else if (platform.startsWith("samsung") || classExists("com.samsung.util.AudioClip")
                || classExists("com.samsung.util.LCDLight")
                || classExists("com.samsung.util.SM")
                || classExists("com.samsung.util.SMS")
                || classExists("com.samsung.util.Vibration")) {
            BrowserConfig.platformType = 4;
        } else if (platform.startsWith("lg")) {
            BrowserConfig.platformType = 11;
        } else if (platform.startsWith("zte")) {
            BrowserConfig.platformType = 9;
        }
    }

    /**
     * Tries each property key in array order and returns the first non-null value. It returns null
     * when none of the keys is set.
     */
    private String readImei() {
        String imei = null;

        String[] key_strings = new String[]{
            "IMEI",
            "com.motorola.IMEI",
            "phone.imei",
            "com.nokia.mid.imei",
            "com.siemens.IMEI",
            "com.nokia.IMEI",
            "com.sonyericsson.imei",
            "com.samsung.imei",
            "com.imei"
        };

        for (int i = 0; i < key_strings.length; i++) {
            imei = getSystemProperty(key_strings[i]);
            if (imei != null) {
                break;
            }
        }

        return imei;
    }

    /**
     * Reads the bundled tn.txt under the current path separator into BrowserConfig.fromTag. It
     * sizes the buffer with available() and reads once. A missing resource, an empty read or an
     * exception leaves fromTag unchanged.
     */
    private void loadConfigText() {
        try {
            InputStream configStream =
                    this.getClass().getResourceAsStream(new StringBuffer().append(BrowserConfig.pathSeparator).append("tn.txt").toString());

            if (configStream != null) {
                int numBytes = configStream.available();
                byte[] bytes = new byte[numBytes];
                if (configStream.read(bytes) > 0) {
                    BrowserConfig.fromTag = new String(bytes);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * MIDP may call startApp again after a pause; once instance is set, the call returns without
     * showing a new splash.
     */
    protected void startApp() {
        if (instance != null) {
            return;
        }

        SplashCanvas splash = new SplashCanvas(this);
        Display.getDisplay(this).setCurrent(splash);
    }

    /**
     * Does the real startup work while the splash is on screen. The order matters: the platform
     * must be known before the path separator is adjusted and before the user agent is built, and
     * settings must be loaded before they are read. Any Throwable is logged rather than passed up.
     */
    void startBrowser(SplashCanvas splash) {
        try {
            instance = this;
            Runtime runtime = Runtime.getRuntime();
            // Collects garbage first when less than about 200000 bytes are free, before the large
            // allocations below.
            if (runtime.freeMemory() < 200000L) {
                System.gc();
            }
            if (BrowserConfig.enabled) {
                // Two display labels are paired by index with the internal names "default" and
                // "night" in pendingRequests, so both vectors must keep the same order.
                BrowserConfig.completedRequests.addElement(new String("\u9ed8\u8ba4"));
                BrowserConfig.completedRequests.addElement(new String("\u591c\u95f4\u6a21\u5f0f"));

                BrowserConfig.pendingRequests.addElement(new String("default"));
                BrowserConfig.pendingRequests.addElement(new String("night"));
            }
            detectPlatform();
            if (getAppProperty("gateway") != null) {
                BrowserConfig.gateway = getAppProperty("gateway");
            }

            String imei = readImei();
            // Only IDs of at least 14 characters are used. They are stored reversed as the uid;
            // shorter or missing IDs leave uid as it was.
            if (imei != null) {
                if (imei.length() >= 14) {
                    BrowserConfig.uid = BrowserHelper.reverseString(imei);
                }
            }

            // On platform type 13, resources are read from under /res, so the separator gets that
            // prefix before any resource is loaded.
            if (BrowserConfig.platformType == 13) {
                BrowserConfig.pathSeparator = new StringBuffer().append("/res").append(BrowserConfig.pathSeparator).toString();
            }
            BrowserHelper.loadSettings();

            MainScreen.getInstance(Display.getDisplay(this));
            KeySettingScreen.loadKeySettings();
            int i = 0;
            try {
                // Loads one PNG per resource type into cacheTable, keyed by the type name. The
                // whole loop sits in a single try, so the first image that fails stops the loop
                // and the later types get no entry.
                for (; i < BrowserConfig.resourceTypes.length; i++) {

                    BrowserConfig.cacheTable.put(
                            BrowserConfig.resourceTypes[i],
                            Image.createImage(new StringBuffer().append(BrowserConfig.pathSeparator).append(BrowserConfig.resourceTypes[i]).append(".png").toString()));
                }
            } catch (Exception e) {
            }
            this.startClockTimer();
            BrowserHelper.loadContentType();
            BrowserHelper.loadTotalBytes();
            BrowserHelper.loadFormData();
            BrowserHelper.loadHistory();
            BrowserHelper.loadAppConfig();
            // A non-zero saved scrollOffset is applied as the screen orientation; zero leaves the
            // default.
            if (BrowserConfig.scrollOffset != 0) {
                MainScreen.getInstance().setOrientation(BrowserConfig.scrollOffset);
            }

            // Stored config is regenerated when the random digits are missing, when fromTag is
            // missing, or when cookieVersion is below 34. The version is then raised to 34 and
            // saved, so the bundled tn.txt is read again only after such an upgrade.
            if (BrowserConfig.charBuffer == null
                    || BrowserConfig.fromTag == null
                    || 34 > BrowserConfig.cookieVersion) {
                if (BrowserConfig.charBuffer == null) {
                    BrowserHelper.generateRandomDigits();
                }
                if (BrowserConfig.fromTag == null
                        || 34 > BrowserConfig.cookieVersion) {
                    this.loadConfigText();
                    BrowserConfig.cookieVersion = 34;
                }
                BrowserHelper.saveAppConfig();
            }

            if (BrowserConfig.selectedIndex > 0) {
                BrowserHelper.setBacklight(BrowserConfig.selectedIndex);
            }

            // Dots in the platform name become '^' and underscores become '-'. Without this, the
            // replace below would turn the name's dots into dashes too, and they could no longer
            // be told apart from the separators.
            char[] ch = getPlatformName().toCharArray();
            for (int ii = 0; ii < ch.length; ii++) {
                if (ch[ii] == '.') {
                    ch[ii] = '^';
                } else if (ch[ii] == '_') {
                    ch[ii] = '-';
                }
            }
            String platformName = new String(ch);
            // For example, a 240x320 screen with platform name "nokia" gives
            // "bd_240_320_nokia|kjava_" followed by the build number and "_j1".
            BrowserConfig.ua = "bd_"+MainScreen.getInstance().getWidth() +"_"+ MainScreen.getInstance().getHeight() + "_" + platformName + "|" + "kjava" + "_" + "1.0.9.34" + "_j1";
            // Every remaining dot, including those in the literal build number, becomes a dash.
            BrowserConfig.ua = BrowserConfig.ua.replace('.', '-');
            // When no device ID replaced the "unknow" placeholder, the generated random digits are
            // used as the uid.
            if(BrowserConfig.uid.equals("unknow")){

              if(BrowserConfig.charBuffer != null){
                BrowserConfig.uid = new String(BrowserConfig.charBuffer);
              }

            }
            mainMenu = new MainMenu();
            // When a network check is needed and the splash reports failure, startup stops here:
            // it shows the error, and licence activation, cookie loading and the first clock
            // update are skipped. When no check is needed, an UpdateLoader is started with the
            // splash.
            final boolean available = NetworkChecker.isCheckNeeded();
            if (available) {
                if (!splash.checkNetwork()) {
                    splash.showError();
                    return;
                }
            } else {
                new UpdateLoader(splash);
            }
            
            if (!ActiveManager.isActive()) {
                new ActiveManager();
            }

            BrowserHelper.loadCookies();
            this.updateClock();
        } catch (Throwable th) {
            Log.logError("Application Failed to start", th);
        }
    }

    /**
     * Starts over with a single tab built with the BrowserTab(1) constructor. The stored
     * auto-login record only decides whether AutoLoginTask runs; its content is not passed on.
     */
    public void autoLogin() {

        BrowserConfig.tabs.removeAllElements();
        openTab(true);

        String url = null;
        try {
            byte readBytes[];
            readBytes = RecordStoreHelper.getInstance().read("dxautologin_4");
            // When the record cannot be read, the exception is swallowed and url stays null, which
            // is treated as "no auto-login stored".
            url = new String(readBytes);
        } catch (Exception e) {
        }

        if (null == url) {
            // no auto login info found.
            BrowserConfig.cacheEnabled = false;
            return;
        }
        new AutoLoginTask();
    }

    /**
     * This method and the delegating ones below use currentWindow directly, so a tab must already
     * be open when they are called.
     */
    public void reload() {
        this.currentWindow.reopenPage();
    }

    public void stop() {
        this.currentWindow.resetToHome();
    }

    public void loadUrl(String url) {
        this.currentWindow.search(url);
    }

    public void openAddress(String url) {
        if (url.indexOf("://") == -1) {
            url = "http://" + url;
        }
        handleCommand(url, (byte) 3);
    }

    /**
     * Refuses to open a sixth tab and shows error message 7 instead, returning null. When a tab is
     * opened, it becomes the current one.
     */
    public BrowserTab openTab(boolean default_show) {
        if (BrowserConfig.tabs.size() >= 5) {
            MessageBox.create(UiStrings.getErrorMessage(7),
                    (byte) 1, (byte) 2);
            return null;
        }
        if (default_show == false) {
            this.currentWindow = new BrowserTab();
        } else {
            this.currentWindow = new BrowserTab(1);
        }
        BrowserConfig.tabs.addElement(this.currentWindow);
        // When the second tab appears the tab bar is shown. Its height is the larger of tabWidth
        // and lineHeight + 4; for example, tabWidth 12 and lineHeight 14 give 18. Each tab then
        // resets its layout to make room for the bar.
        if (BrowserConfig.tabs.size() == 2) {
            BrowserConfig.tabBarHeight = BrowserConfig.tabWidth < BrowserConfig.lineHeight + 4 ? BrowserConfig.lineHeight + 4 : BrowserConfig.tabWidth;
            Enumeration win_en = BrowserConfig.tabs.elements();
            while (win_en.hasMoreElements()) {
                BrowserTab w = (BrowserTab) win_en.nextElement();
                w.resetDisplay();
            }
        }
        if (BrowserConfig.tabs.size() > 1) {
            new HintClearThread(this).start();
        }
        return this.currentWindow;
    }

    /**
     * Opens a tab and fills it from postData and the page that was on screen. Unlike openTab, it
     * does not change currentWindow.
     */
    public BrowserTab openTabWithRequest(TextSource postData) {
        if (BrowserConfig.tabs.size() == 5) {
            MessageBox.create(UiStrings.getErrorMessage(7),
                    (byte) 1, (byte) 2);
            return null;
        }

        final BrowserPage originalPage;
        // we get current page
        if (this.currentWindow != null) {
            originalPage = this.currentWindow.getCurrentPage();
        } else {
            // no tab is open yet
            originalPage = null;
        }
        BrowserTab w = new BrowserTab();
        BrowserConfig.tabs.addElement(w);
        if (BrowserConfig.tabs.size() == 2) {
            BrowserConfig.tabBarHeight = BrowserConfig.tabWidth < BrowserConfig.lineHeight + 4 ? BrowserConfig.lineHeight + 4 : BrowserConfig.tabWidth;
            Enumeration win_en = BrowserConfig.tabs.elements();
            while (win_en.hasMoreElements()) {
                BrowserTab tempW = (BrowserTab) win_en.nextElement();
                tempW.resetDisplay();
            }
        }
        w.restoreCached(postData, originalPage);
        return w;
    }

    /**
     * Unlike openTab, this path has no limit check, and at two tabs it sets the bar height to
     * tabWidth alone.
     */
    public BrowserTab openTabWithSession(boolean default_show, PopupMenu session) {
        if (default_show == false) {
            this.currentWindow = new BrowserTab(session);
        }
        BrowserConfig.tabs.addElement(this.currentWindow);
        if (BrowserConfig.tabs.size() == 2) {
            BrowserConfig.tabBarHeight = BrowserConfig.tabWidth;
            Enumeration win_en = BrowserConfig.tabs.elements();
            while (win_en.hasMoreElements()) {
                BrowserTab w = (BrowserTab) win_en.nextElement();
                w.resetDisplay();
            }
        }
        return this.currentWindow;
    }

    /**
     * Shows a confirm dialog with two labelled sizes taken from cursorX and cursorY, a line break
     * and the exit question. The answer comes back through onItemSelected.
     */
    public void confirmExit() {
        StringBuffer sb = new StringBuffer();
        sb.append(UiStrings.getLabel(14)).append(":").append(BrowserHelper.formatLongSize(BrowserConfig.cursorX)).append(",");
        sb.append(UiStrings.getLabel(127)).append(":").append(BrowserHelper.formatLongSize(BrowserConfig.cursorY));
        sb = new StringBuffer().append(sb.toString()).append('\n');
        this.exitAlert = MessageBox.create(new StringBuffer().append(sb.toString()).append(UiStrings.getLabel(69)).toString(), (byte) 3, (byte) 2);
        this.exitAlert.setListener(this);
    }

    /**
     * Shows the update dialog only when both flags are set. Clearing imagesEnabled first means it
     * appears at most once until that flag is set again.
     */
    public void showUpdatePrompt() {
        if (BrowserConfig.cookieEnabled
                && BrowserConfig.imagesEnabled) {
            BrowserConfig.imagesEnabled = false;
            StringBuffer sb = new StringBuffer();
            sb.append(UiStrings.getLabel(130));
            sb = new StringBuffer().append(sb.toString()).append('\n');
            sb = new StringBuffer().append(sb.toString()).append(BrowserConfig.lastError);
            this.updateAlert = MessageBox.create(sb.toString(), (byte) 3, (byte) 2);
            this.updateAlert.setListener(this);
        }
    }

    /**
     * With one tab, closing means asking whether to exit. With two tabs, a tab showing a
     * BrowserMenu page may stay open: closing is allowed only when neither tab shows one, or when
     * the current tab is the one showing it. With three or more tabs, closing is always allowed.
     */
    public void closeCurrentTab() {
        int i = BrowserConfig.tabs.size();
        //点关闭键，如果只开一个页面，则显示退出菜单
        boolean canClose = false;

        if (i == 1) {
            this.confirmExit();
        } else if (i == 2) {
            int index = -1;
            for (int j = 0; j < 2; ++j) {
                BrowserTab w = (BrowserTab) BrowserConfig.tabs.elementAt(j);
                if (w != null && w.getCurrentPage() instanceof BrowserMenu) {
                    index = j;
                    break;
                }
            }
            int current = BrowserConfig.tabs.indexOf(currentWindow);
            if (index == -1 || current == index) {
                canClose = true;
            }
        } else if (i > 2) {
            canClose = true;
        }

        if (canClose) {
            int index = BrowserConfig.tabs.indexOf(this.currentWindow);
            if (index >= 0) {
                this.currentWindow.dispose();
                BrowserConfig.tabs.removeElementAt(index);
                --i;
                // After removal, the tab before the closed one becomes current, wrapping to the
                // last tab. For example, closing index 0 of three tabs leaves two, and -1 wraps to
                // index 1.
                index -= 1;
                if (index < 0) index = i - 1;
                this.currentWindow = (BrowserTab) BrowserConfig.tabs.elementAt(index);
                MainScreen.getInstance().setRootItem(currentWindow.getCurrentPage());
            }
            // With only one tab left, the tab bar is hidden and that tab is laid out again at full
            // height.
            if (i == 1) {
                BrowserConfig.tabBarHeight = 0;
                currentWindow.resetDisplay();
            }
        }

        if (BrowserConfig.tabs.size() < 1) {
            BrowserConfig.tabBarHeight = 0;
        }
    }

    /**
     * Tabs that are not in the list are ignored. Otherwise the tab's page is reloaded before it is
     * made the screen's root item.
     */
    public synchronized void selectTab(BrowserTab w) {
        if (BrowserConfig.tabs.contains(w)) {
            this.currentWindow = w;
            this.currentWindow.getCurrentPage().reload();
            MainScreen.getInstance().setRootItem(this.currentWindow.getCurrentPage());
        }
    }

    /**
     * Cycles forward through the tabs and wraps at the end; for example, with three tabs, index 2
     * moves to 0. Nothing happens with fewer than two tabs.
     */
    public synchronized void switchToNextTab() {
        int i = BrowserConfig.tabs.size();
        if (i > 1 && currentWindow != null) {
            int index = BrowserConfig.tabs.indexOf(this.currentWindow);
            if (index >= 0) {
                if (++index >= i) {
                    index = 0;
                }
                this.currentWindow = (BrowserTab) BrowserConfig.tabs.elementAt(index);
                this.currentWindow.getCurrentPage().reload();
                MainScreen.getInstance().setRootItem(this.currentWindow.getCurrentPage());
            }
        }
    }

    /**
     * Ignored when fewer than two tabs exist, when idx is already the current tab, or when idx is
     * out of range.
     */
    public synchronized void selectTabAt(int idx) {
        int i = BrowserConfig.tabs.size();
        if (i > 1 && currentWindow != null && BrowserConfig.tabs.indexOf(currentWindow) != idx) {
            if (idx >= 0 && idx < i) {
                this.currentWindow = (BrowserTab) BrowserConfig.tabs.elementAt(idx);
                this.currentWindow.getCurrentPage().reload();
                MainScreen.getInstance().setRootItem(this.currentWindow.getCurrentPage());
            }
        }
    }

    /**
     * Saves cookies, URL history, form data, history and byte totals, then sets exiting. If any
     * save throws, exiting stays false, so destroyApp then tries its own saves.
     */
    public void exitApp() {

        try {
            BrowserHelper.saveCookies();
            UrlHistory.getInstance().save();
            BrowserHelper.saveFormData();
            BrowserHelper.saveHistory();
            BrowserHelper.saveTotalBytes();

            exiting = true;
        } catch (Exception e) {
        }



        try {
            // Runs before notifyDestroyed; a normal exit has set exiting, so destroyApp returns at
            // once instead of saving twice.
            destroyApp(true);
        } catch (Exception e) {
        }
        this.notifyDestroyed();

    }

    /**
     * When the platform ends the MIDlet on its own, this saves everything except cookies. Once
     * exiting is set, later calls do nothing.
     */
    protected void destroyApp(boolean unconditional) {
        if (exiting) {
            return;
        }

        try {
            UrlHistory.getInstance().save();
            BrowserHelper.saveFormData();
            BrowserHelper.saveHistory();
            BrowserHelper.saveTotalBytes();
            exiting = true;
        } catch (Exception e) {
        }

    }

    public void goForward() {
        Log.log("goForward!");
        this.currentWindow.goForward();
    }

    public void goBack() {
        Log.log("goBack!");
        this.currentWindow.goBack();
    }

    /**
     * Link type 5 goes through loadByType. Any other type first turns off postEnabled on the
     * current page and then opens the address.
     */
    public void handleCommand(String command, byte linkType) {

        if (linkType == 5) {
            this.currentWindow.loadByType(command, linkType);
        } else {
            this.currentWindow.currentPage.postEnabled = false;
            this.currentWindow.openAddress(command);
        }
    }

    public void submitForm(String reference, String field, String url, byte method,
            String actionUrl, byte generatorType, String contentType, Vector fields, Vector generators, Vector data) {
        this.currentWindow.submitRequest(reference, field, url, method, actionUrl, generatorType, contentType, fields,
                generators, data);

    }

    public void handleUpload(String reference, byte command, byte[] data, byte resourceType, String target) {
        this.currentWindow.postData(reference, command, data, resourceType, target);
    }

    public void findInPage(String data) {
        this.currentWindow.findInPage(data);
    }

    /**
     * Processes user request.
     * 
     */
    public void handleRequest(TextSource source, Component cmd) {
        this.currentWindow.onAction(source, cmd);
    }

    public PageHistory getCurrentPageState() {
        return this.currentWindow.getHistory();
    }

    public BrowserTab getCurrentWindow() {
        return this.currentWindow;
    }

    /**
     * Calendar.HOUR runs 0 to 11, so 12 is added for PM, giving 24-hour time. The pageIndex offset
     * is then added and the result wrapped into 0 to 23. For example, 3 PM gives 15, and with an
     * offset of -16 that is -1, which becomes 23.
     */
    public void updateClock() {
        Calendar cal = Calendar.getInstance(this.timeZone);
        BrowserConfig.clockPm = (cal.get(Calendar.AM_PM) == Calendar.PM ? true : false);
        BrowserConfig.clockHour = cal.get(Calendar.HOUR);
        BrowserConfig.clockMinute = cal.get(Calendar.MINUTE);
        if (BrowserConfig.clockPm) {
            if (BrowserConfig.clockHour < 12) {
                BrowserConfig.clockHour += 12;
            }
        }
        BrowserConfig.clockHour += BrowserConfig.pageIndex;
        if (BrowserConfig.clockHour >= 24) {
            BrowserConfig.clockHour %= 24;
        }
        if (BrowserConfig.clockHour < 0) {
            BrowserConfig.clockHour += 24;
        }
        // Redraws the current tab so the new time is shown; before any tab exists only the stored
        // values change.
        if (this.currentWindow != null) {
            this.currentWindow.showPage();
        }
    }

    public void onItemSelected(MessageBox dialog) {
        if (this.exitAlert == dialog) {
            // Result 1 exits. Results 1 and 2 both clear the reference, and any other result
            // leaves the dialog in place.
            if (this.exitAlert.getResult() == 1) {
                this.exitApp();
            }
            if (this.exitAlert.getResult() == 1 || this.exitAlert.getResult() == 2) {
                this.exitAlert = null;
            }
        } else if (this.updateAlert == dialog) {
            // Result 1 hands the update URL to the platform and exits. If platformRequest throws,
            // error message 0 is shown and the MIDlet stays running.
            if (this.updateAlert.getResult() == 1) {
                try {
                    platformRequest(BrowserConfig.updateUrl);
                    this.exitApp();
                    return;
                } catch (Exception e) {
                    BrowserHelper.showErrorMessage(0);
                    return;
                }
            } else if (BrowserConfig.exitRequested) {
                this.exitApp();
                return;
            }
        }
    }

    /**
     * Uses a fixed GMT+8 zone unless one is already set. The refresh task first runs after 10 ms
     * and then every 60001 ms, about once a minute.
     */
    private void startClockTimer() {
        Timer timer = new Timer();
        if (this.timeZone == null) this.timeZone = TimeZone.getTimeZone("GMT+8:00");
        BrowserRefreshTask timeTask = new BrowserRefreshTask(this);
        timer.schedule(timeTask, 10, 60 * 1000 + 1);
    }
}
