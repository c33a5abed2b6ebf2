/*
 * Holds the browser's shared settings and runtime state as static fields, so every class that
 * reads or assigns them works on one copy. This covers server and search URLs, display and network
 * preferences, layout metrics taken from the default font, buffers, request queues and the 30-slot
 * visit history ring that PageHistory fills. Field initialisers and static blocks run once, top to
 * bottom, when the class is first used. Any value computed from another field therefore captures
 * that field's value at that moment.
 */
package mellerix;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BrowserConfig {
    public static final short minDelay = 2;
    public static final short maxDelay = 6;
    /**
     * These reuse the two delay constants, so marginY is 2 and spacing is 6; changing minDelay or
     * maxDelay moves them too.
     */
    public static final short marginY = minDelay;
    public static final short spacing = maxDelay;

    public static final boolean enabled = true;
    public static String baseUrl = "http://t.webnest.example";
    /**
     * Static fields initialise in textual order, so these three copy baseUrl's value once at class
     * load. Assigning baseUrl later updates neither them nor any URL built from them below.
     */
    public static String mainUrl = BrowserConfig.baseUrl;
    public static String forumUrl = BrowserConfig.baseUrl;
    public static String searchUrl = BrowserConfig.baseUrl;
    /**
     * Concatenated at load time from searchUrl. Reassigning searchUrl afterwards leaves this and
     * imageSearchUrl unchanged.
     */
    public static String webSearchUrl = BrowserConfig.searchUrl + "/sweb.gbza?word=";
    public static String imageSearchUrl = BrowserConfig.searchUrl + "/simg.gbza?word=";
    public static String parseUrl = "http://r1.mo.webnest.example/parse/";
    public static String parseUrlBackup = "http://r1.mo.webnest.example/parse/";
    public static String serverUrl = "http://203.0.113.27:9009/";
    public static String[] homeUrls;
    static {
        // Runs after baseUrl is set because it follows it textually, so the three home addresses
        // are fixed from the load-time baseUrl.
        BrowserConfig.homeUrls = new String[]{
            BrowserConfig.baseUrl + "/phone/bdhome.gbza",
            BrowserConfig.baseUrl + "/phone/tiebaindex.gbza",
            BrowserConfig.baseUrl + "/phone/zhidao.gbza",
        };
    }
    public static String partnerId = "webnest";
    public static String languageCode = "ja";
    public static String updateUrl = "http://wo.webnest.example/updated/WebnestMobile_KJAVA.jad";
    public static boolean clockPm = true;

    public static boolean showImages = true;
    public static boolean cookieEnabled = false;
    public static boolean imagesEnabled = true;
    public static boolean showToolbar = true;
    public static boolean recordHistoryUrls = true;
    public static boolean autoScroll = true;
    public static byte colorMode = 1;
    public static int scrollStep = 10;
    public static boolean needsRestart = false;
    public static boolean started = true;
    public static boolean exitRequested = false;
    public static byte modeFlag = 0;
    public static int fontSize = 8;
    public static long refreshIntervalMs = 59000L;

    public static boolean keepHistory;
    public static boolean useGateway = false;
    public static String gateway = "10.0.0.172:80";
    public static boolean spaceMode = false;
    public static boolean fullScreen = false;
    public static boolean fullScreenInput = false;
    public static boolean underlineLinks = true;
    public static String lastError = "";
    public static String lastUrl;
    public static String lastTitle;

    public static final int retryLimit = 3;

    public static String pendingUrl = "";
    public static String pageInfo = "";
    public static String weatherSettingsFile = "weatherset.gbza";
    /**
     * 50 is only the initial capacity; a Vector grows past it on demand.
     */
    public static Vector cookies = new Vector(50);

    public static boolean showURL = false;
    public static boolean visible = true;
    public static int screenMode = 1;
    public static final String[] browserNames = {
            "WebnestMobile",
            "OpenWave",
            "Oprea Mini"
    };
    /**
     * browserNames is initialised on the lines above, so userAgent starts as its first entry.
     */
    public static String userAgent = BrowserConfig.browserNames[0];

    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    /**
     * Copies modeFlag's load-time value of 0; later changes to modeFlag do not reach zoomLevel.
     */
    public static int zoomLevel = BrowserConfig.modeFlag;
    public static int tabIndex = 0;
    public static int pageIndex = 0;
    public static boolean netChecked = false;
    public static byte platformType = 0;
    public static int scrollOffset = 0;
    public static int selectedIndex = -1;
    public static int tabWidth = 17;
    public static final String[] resourceTypes = {"forum", "attach", "ficon", "null", "user"};
    public static Hashtable cacheTable = new Hashtable(5);
    public static final Font defaultFont;
    static {
        // defaultFont is final and must be assigned exactly once here. This block precedes the one
        // that derives digitsWidth and lineHeight from it, and that order is required.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final String[] shortcutCommands = {
            "{clearcookie}", "{enterurl}", "{collect}", "{prev}",
            "{search}", "{seanswer}", "{tsearch}", "{back}",
            "{refresh}", "{history}", "{postpic}", "{sms}",
            "{logout}", "{logout2}"
    };
    public static final char[] placeholderDigits = {'9', '9', '9', '9', '9', '9', '9', '9', '9', '9'};
    public static final int digitsWidth;
    public static final int lineHeight;
    public static int historyIndex = 0;
    /**
     * Thirty rows of {title, url}. PageHistory writes row historyIndex and then advances the
     * index, wrapping from 29 to 0, so historyIndex is always the next row to overwrite; rows stay
     * null until first written.
     */
    public static String[][] historyEntries = new String[30][2];
    static {
        // Width of six '9' glyphs in the default font; for example, a '9' that is 5 pixels wide
        // gives 30.
        digitsWidth = BrowserConfig.defaultFont.charWidth('9') * 6;
        lineHeight = BrowserConfig.defaultFont.getHeight();
    }

    public static String uid = "unknow";
    public static String ua = "unknow";
    public static String pathSeparator = "/";

    public static int pageCounter = 0;
    public static int loadCount = 0;
    public static int cookieVersion = 0;
    public static byte[] keyBytes = {1, 2, 3, 4};

    public static Image primaryImage;
    public static Image secondaryImage;
    public static char[] charBuffer;
    /**
     * 15360 bytes is 15 × 1024, allocated at class load whether or not it is used.
     */
    public static byte[] imageBuffer = new byte[15360];
    public static int[] intBuffer;
    public static Hashtable formEntries = new Hashtable(5);

    public static int retryTimes = 0;
    public static int pageStage = 0;
    public static boolean inputLocked = false;
    public static final String[] fileRoots = {"/", "c:\\data",
            "/", "c:\\",
            "/", "/", "c:\\",
            "/", "c:\\",
            "/", "/",
            "/", "/"};
    public static final String[] nextPageLabels;
    static {
        nextPageLabels = new String[]{
                "下页",
                "[下页]",
                "下一页",
                "[下一页]",
                "下页|",
                ">>下页",
                ">>下页|",
                "下一张",
                "[下一张]",
                "[->>]",
                ">>",
                "[>>]",
                ">",
                "[>]",
                "下章",
                "[下章]",
                "下一章",
                "[下一章]",
                "下节",
                "[下节]",
        };
    }
    /**
     * Every entry of nextPageLabels begins with one of these three characters.
     */
    public static final char[] nextPageChars = new char[]{
        '下', '[', '>'
    };
    /**
     * Like the search URLs above, these are fixed from baseUrl, mainUrl or forumUrl as they stood
     * when the class loaded.
     */
    public static String tabInfoUrl = BrowserConfig.baseUrl + "/tabinfo.gbza";
    public static String tieBaSubjectUrl = BrowserConfig.baseUrl + "/tieba/subjectlist.gbza?word=";
    public static String tieBaSearchUrl = BrowserConfig.baseUrl + "/tieba/search.gbza?word=";
    public static String tieBaWordSearchUrl = BrowserConfig.baseUrl + "/tieba/search.gbza?word=";
    public static String tieBaActionUrl = BrowserConfig.baseUrl + "/tieba/i_action.gbza?u=";
    public static String iKnowSearchUrl = BrowserConfig.mainUrl + "/iknow/search.gbza?word=";
    public static String iKnowOpenSearchUrl = BrowserConfig.mainUrl + "/iknow/search.gbza?qtype=open&word=";
    public static String iKnowAskUrl = BrowserConfig.mainUrl + "/iknow/ask.gbza?rs1=1&firststep=1&word=";
    public static String newsSearchUrl = BrowserConfig.forumUrl + "/news/search.gbza?word=";
    public static String swapSearchUrl = BrowserConfig.forumUrl + "/swap.gbza?word=";
    public static String blogSearchUrl = BrowserConfig.forumUrl + "/space/searchblog.gbza?word=";
    public static String picSearchUrl = BrowserConfig.forumUrl + "/space/searchpic.gbza?word=";
    public static String spaceSearchUrl = BrowserConfig.forumUrl + "/space/searchspace.gbza?word=";

    public static byte defaultRows = 40;
    public static int cursorRow = 1;
    public static boolean busy = false;
    public static boolean paged = false;
    public static int tabBarHeight = 0;
    public static int clockHour = 0;
    public static int clockMinute = 0;
    public static Vector tabs = new Vector(5);
    public static boolean wapMode = false;

    public static long refreshStartMs;
    public static boolean cacheEnabled;
    /**
     * 300 × 1024 = 307200 bytes.
     */
    public static int maxCacheBytes = 300 * 1024;
    public static Vector pendingRequests = new Vector(5), completedRequests = new Vector(5);
    public static int requestCounter = 0;
    public static String fromTag = null;
    public static boolean[] tabSelected = new boolean[3];
    public static boolean[] tabLoaded = new boolean[3];
}
