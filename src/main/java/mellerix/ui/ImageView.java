/*
 * Inline image element whose picture arrives over HTTP and is cached in the page's session. Mode 1
 * images, built from a source path, are loaded by fetch, possibly through the page's own load
 * queue; mode 2 images, built from an external link with a status bar field, are requested by
 * sendRequest when FIRE is pressed, as a POST carrying cookies and the link. Both requests report
 * back here: onStart sets loading, onChunk stores and decodes the bytes, scales them to fit and
 * may drop the decoded image again when it is off view, and onFinish clears loading and the
 * request so another load can start. findScreen caches the owning page, which most steps need.
 */
package mellerix.ui;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.ImageCache;
import mellerix.browser.KeyValueBundle;
import mellerix.net.ChunkListener;
import mellerix.net.CompletionListener;
import mellerix.net.HttpTask;
import mellerix.net.ResponseInfo;
import mellerix.net2.PacketWriter;
import mellerix.net2.WmlPageParser;
import mellerix.ui2.TextInputField;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageView extends ImageElement implements ChunkListener, CompletionListener {

    /**
     * Full address of the image and its key in the session cache; normalizeUrl builds it for mode
     * 1, while mode 2 keeps the link as given.
     */
    private String url;
    /**
     * Filled by onSizeChanged with the last width and height, read once by consumeOffset and
     * zeroed after a mode 2 decode.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Set by onStart and cleared by onFinish; fetch and sendRequest do nothing while it is true.
     */
    private boolean loading;
    /**
     * 1 for images fetched directly, 2 for external images loaded on demand; chosen by the
     * constructor and not changed in this class.
     */
    private byte mode;
    private TextInputField statusBar;

    private HttpTask request;

    public ImageView(String resolvedSrc, int w, int h, Font font) {
        super(w, h, font);
        this.loading = false;
        this.mode = (byte) 1;
        normalizeUrl(resolvedSrc);
    }

    /**
     * Size comes from the preloaded image, which is shown at once.
     */
    public ImageView(String resolvedSrc, Image preloaded, Font font) {
        super(preloaded.getWidth(), preloaded.getHeight(), font);
        this.loading = false;
        this.mode = (byte) 1;
        normalizeUrl(resolvedSrc);
        super.setIcon(preloaded);
    }

    /**
     * Starts at 0x0 with no icon, and the link is stored without the prefix normalizeUrl would
     * add.
     */
    public ImageView(String externalUrl, Font font, TextInputField statusBar) {
        super(0, 0, font);
        this.loading = false;
        this.url = externalUrl;
        this.mode = (byte) 2;
        this.statusBar = statusBar;
    }

    /**
     * Mode 2 items always report an owner, whatever the base class decides.
     */
    protected boolean hasOwner() {
        if (this.mode == (byte) 2) {
            return true;
        }
        return super.hasOwner();
    }

    /**
     * Mode 2 items are always focusable, so FIRE can reach handleKey and trigger sendRequest.
     */
    public boolean isFocusable() {
        if (this.mode == (byte) 2) {
            return true;
        }
        return super.isFocusable();
    }

    private void normalizeUrl(String resolvedSrc) {
        if (resolvedSrc.startsWith("http://")
                || resolvedSrc.startsWith("{")) {
            this.url = resolvedSrc;
        } else {
            this.url = BrowserConfig.parseUrl + resolvedSrc;
        }
    }

    /**
     * Returns the stored pair and resets it, so a second call right after gives 0,0.
     */
    public int[] consumeOffset() {
        int[] snapshot = new int[]{this.scrollX, this.scrollY};
        this.scrollX = 0;
        this.scrollY = 0;
        return snapshot;
    }

    /**
     * Only mode 1 images load here, and only when images are enabled. When the page's enqueueLoad
     * accepts the URL, the page schedules it and no request is made; otherwise the page URL
     * becomes the referer. Any failure while building or submitting the request is swallowed,
     * leaving the image empty.
     */
    public void fetch() {
        if (BrowserConfig.showImages) {
            if (this.mode != (byte) 1 || this.loading || url == null) {
                return;
            }
            try {
                this.screen = findScreen();
                String referer = null;
                if (null != this.screen) {
                    if (this.screen.enqueueLoad(this.url, this)) {
                        return;
                    }
                    referer = screen.getUrl();
                }
                HttpTask httpTask = new HttpTask(this.url, (byte) 1, referer);
                this.request = httpTask;
                httpTask.addDataListener(this);
                this.request.addTaskListener(this);
                this.request.submit();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Without an owning page nothing is sent, since the cookies, referrer and tab URL all come
     * from it.
     */
    public void sendRequest() {
        StringBuffer cursor;
        if (!this.loading && this.url != null) {
            this.screen = findScreen();
            if (this.screen == null) {
                return;
            }
            String tabHost = this.screen.getHost();
            String tabUrl = this.screen.getUrl();
            PacketWriter packet = new PacketWriter();
            StringBuffer buffer = new StringBuffer("Cookie:");
            // Cookies of the exact host override those of its parent domain
            Hashtable pairs = new Hashtable();
            // Three cookie sources are tried in order: an explicit cookieHost, the page's
            // cookieDomain, or the tab host. Each adds the suffix-domain jar first and the
            // exact-host jar second, so the later put wins for a repeated cookie name.
            if (null != this.cookieHost) {
                KeyValueBundle rootJar = BrowserHelper
                        .findCookie(BrowserHelper.extractDomainSuffix(this.cookieHost), "/");
                KeyValueBundle exactJar = BrowserHelper.findCookie(this.cookieHost, "/");
                int ci;
                for (ci = 0; null != rootJar && ci < rootJar.keys.size(); ci++) {
                    pairs.put(rootJar.keys.elementAt(ci), rootJar.values.elementAt(ci));
                }
                for (ci = 0; null != exactJar && ci < exactJar.keys.size(); ci++) {
                    pairs.put(exactJar.keys.elementAt(ci), exactJar.values.elementAt(ci));
                }
            } else if (null != this.screen.cookieDomain) {
                String rootHost = BrowserHelper.extractDomainSuffix(tabHost);
                KeyValueBundle rootJar = BrowserHelper.findCookie(rootHost, "/");
                KeyValueBundle exactJar = BrowserHelper.findCookie(tabHost, "/");
                int ci;
                for (ci = 0; null != rootJar && ci < rootJar.keys.size(); ci++) {
                    pairs.put(rootJar.keys.elementAt(ci), rootJar.values.elementAt(ci));
                }
                for (ci = 0; null != exactJar && ci < exactJar.keys.size(); ci++) {
                    pairs.put(exactJar.keys.elementAt(ci), exactJar.values.elementAt(ci));
                }
                // When the page's cookie domain differs from the tab host's suffix, its own pair
                // of jars is merged on top, overriding tab-host cookies with the same name.
                if (!this.screen.cookieDomain.equals(rootHost)) {
                    String altRootHost = BrowserHelper.extractDomainSuffix(this.screen.cookieDomain);
                    KeyValueBundle rootJar2 = BrowserHelper.findCookie(altRootHost, "/");
                    KeyValueBundle exactJar2 = BrowserHelper.findCookie(this.screen.cookieDomain, "/");
                    for (ci = 0; null != rootJar2 && ci < rootJar2.keys.size(); ci++) {
                        pairs.put(rootJar2.keys.elementAt(ci), rootJar2.values.elementAt(ci));
                    }
                    for (ci = 0; null != exactJar2 && ci < exactJar2.keys.size(); ci++) {
                        pairs.put(exactJar2.keys.elementAt(ci), exactJar2.values.elementAt(ci));
                    }
                }
            } else {
                // This branch takes the parent jar from extractHost rather than
                // extractDomainSuffix.
                KeyValueBundle rootJar = BrowserHelper.findCookie(BrowserHelper.extractHost(tabHost), "/");
                KeyValueBundle exactJar = BrowserHelper.findCookie(tabHost, "/");
                int ci;
                for (ci = 0; null != rootJar && ci < rootJar.keys.size(); ci++) {
                    pairs.put(rootJar.keys.elementAt(ci), rootJar.values.elementAt(ci));
                }
                for (ci = 0; null != exactJar && ci < exactJar.keys.size(); ci++) {
                    pairs.put(exactJar.keys.elementAt(ci), exactJar.values.elementAt(ci));
                }
            }
            // Builds name=value; pairs in Hashtable enumeration order, which is not fixed; for a=1
            // and b=2 the header may read Cookie:a=1;b=2;.
            Enumeration k = pairs.keys();
            while (k.hasMoreElements()) {
                Object key = k.nextElement();
                Object val = pairs.get(key);
                cursor = buffer.append(key);
                buffer = cursor;
                cursor = cursor.append("=").append(val).append(";");
                buffer = cursor;
            }
            Object cookieHeader = null;
            // 7 is the length of the Cookie: prefix, so a longer buffer means at least one pair
            // was added; otherwise a null header is written.
            if (buffer.length() > 7) {
                cookieHeader = buffer.toString();
            }
            packet.writeHeader((String) cookieHeader, this.screen.getReferrer());
            packet.writeText(this.url);
            byte[] payload = packet.toByteArray();
            // Requests go to the parseUrl endpoint unless isGbzaUrl accepts the image URL, which
            // is then posted to directly.
            String endpoint = BrowserConfig.parseUrl + "";
            if (BrowserHelper.isGbzaUrl(this.url)) {
                endpoint = this.url;
            }
            HttpTask postTask = new HttpTask(
                    endpoint,
                    this.url,
                    null,
                    (byte) 6,
                    payload,
                    (byte) 2,
                    tabUrl,
                    (byte) 1);
            postTask.addTaskListener(this);
            postTask.addDataListener(this);
            postTask.submit();
        }
    }

    /**
     * True while no decoded image is held, which includes the state after onChunk drops an
     * off-view image.
     */
    public boolean isReady() {
        return this.icon == null;
    }

    /**
     * Limits come from the screen size minus twice minDelay and twice the page margin, or, inside
     * a WidgetGroup, from the parent's width and height (a Block's visible height) minus twice its
     * margin. Each side is clamped on its own, so proportions can change: 300x100 under limits
     * 200x200 becomes 200x100. The screen path reads this.screen, so callers set it first.
     */
    private Image fitToScreen(Image img) {
        int widthLimit;
        int heightLimit;
        int fitHeight;
        int fitWidth;
        if (img != null) {
            if (this.parent == null || !(this.parent instanceof WidgetGroup)) {
                widthLimit = MainScreen.getInstance().getWidth() - (BrowserConfig.minDelay << 1) - (this.screen.margin << 1);
                heightLimit = MainScreen.getInstance().getHeight() - (BrowserConfig.minDelay << 1) - (this.screen.margin << 1);
            } else {
                widthLimit = this.parent.getWidth2() - (this.parent.margin << 1);
                if (this.parent instanceof Block) {
                    heightLimit = ((Block) this.parent).getVisibleHeight() - (this.parent.margin << 1);
                } else {
                    heightLimit = this.parent.getHeight2() - (this.parent.margin << 1);
                }
            }
            int currentWidth = img.getWidth();
            int currentHeight = img.getHeight();
            if (currentWidth > widthLimit || currentHeight > heightLimit) {
                fitWidth = currentWidth > widthLimit ? widthLimit : currentWidth;
                fitHeight = currentHeight > heightLimit ? heightLimit : currentHeight;
                img = BrowserHelper.scaleImage(img, fitWidth, fitHeight, false);
            }
        }
        return img;
    }

    /**
     * Checks for the ASCII signature GIF in the first three bytes; arrays of three bytes or fewer
     * return false.
     */
    public static final boolean isGifData(byte[] raw) {
        return raw.length > 2 && raw[0] == (byte) 71 && raw[1] == (byte) 73 && raw[2] == (byte) 70;
    }

    /**
     * Applies only when the key equals this URL exactly; the image is then decoded from the
     * session cache, which needs screen already set.
     */
    public boolean applyCached(String cacheKey) {
        if (this.url == null || !cacheKey.equals(this.url)) {
            return false;
        }
        super.setIcon(this.screen.getSession().loadImage(this.url));
        return true;
    }

    /**
     * Bytes are cached under the URL before any decoding, so they stay available to
     * reloadFromCache even if decoding fails. Mode 1 decodes through the cache, mode 2 decodes the
     * raw bytes directly, and both are fitted before display. Exceptions are dropped.
     */
    private void onImageBytes(byte[] bytes) {
        if (findScreen() == null) {
            return;
        }
        ImageCache pool = this.screen.getSession();
        pool.cacheData(this.url, bytes);
        Object payload = null;
        try {
            this.screen = findScreen();
            if (bytes.length > 0 && this.screen != null) {
                if (this.mode == (byte) 1) {
                    Image decoded = pool.loadImage(this.url);
                    if (null != decoded) {
                        decoded = this.fitToScreen(decoded);
                    }
                    super.setIcon(decoded);
                } else if (this.mode == (byte) 2) {
                    // On the first mode 2 image the page is told it can take focus here, using
                    // scrollY before it is reset below.
                    if (this.icon == null) {
                        Image first = Image.createImage(bytes, 0, bytes.length);
                        super.setIcon(this.fitToScreen(first));
                        this.screen.canFocusFrom(this, this.scrollY);
                    } else {
                        super.setIcon(this.fitToScreen(Image.createImage(bytes, 0, bytes.length)));
                    }
                    this.scrollX = 0;
                    this.scrollY = 0;
                }
                payload = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Chunked progress is ignored; this view acts only on the complete response.
     */
    public void onChunk(int type, byte[] buffer, int receivedChunkBytes,
                         int chunkIndex, byte cacheLevel, int downloadRate) {
    }

    /**
     * Three cases act: status 0 with type 1 decodes an image, status 0 with type 6 starts a WML
     * page parser on the bytes, and status 1 with type 6 decodes an image and re-enables the
     * status bar. Other combinations are ignored.
     */
    public void onChunk(int status, byte[] bytes, InputStream body, ResponseInfo info) {
        Component parentOf = this.getParent();
        WidgetGroup ownerBlock = null;
        if (parentOf instanceof WidgetGroup) {
            ownerBlock = (WidgetGroup) parentOf;
        }
        int mime = info.type;
        if (status == 0) {
            this.screen = findScreen();
            if (mime == 1) {
                this.onImageBytes(bytes);
                // The decoded image is kept only when the parent WidgetGroup reports this item
                // visible; otherwise it is dropped and only the cached bytes remain, to be decoded
                // again by reloadFromCache.
                if (null == ownerBlock || !ownerBlock.isVisibleForScroll(ownerBlock, this, 0)) {
                    this.icon = null;
                }
            } else if (mime == 6) {
                new WmlPageParser(bytes, this.screen, 4, null, null, null).start();
            }
        } else if (status == 1 && mime == 6) {
            this.onImageBytes(bytes);
            if (null == ownerBlock || !ownerBlock.isVisibleForScroll(ownerBlock, this, 0)) {
                this.icon = null;
            }
            // The status bar is reset only when the user has not edited it.
            if (this.statusBar != null && !this.statusBar.isEdited()) {
                this.statusBar.setValue("");
                this.statusBar.setEnabled(true);
            }
        }
    }

    public void reloadFromCache() {
        this.setIcon(this.screen.getSession().loadImage(this.url));
    }

    /**
     * Removes the cached bytes as well as the decoded image, so showing it again needs a new
     * request.
     */
    public void discardCache() {
        this.screen.getSession().evict(this.url);
        this.icon = null;
    }

    /**
     * Records the new size in scrollX and scrollY for consumeOffset and the first mode 2 focus
     * call.
     */
    protected void onSizeChanged(int w, int h) {
        this.scrollX = w;
        this.scrollY = h;
    }

    /**
     * loading is set even when no page is found, so further loads stay blocked until onFinish.
     * Mode 2 shows progress in the status bar and disables it; mode 1 shows an overlay and swaps
     * the page loader's commands.
     */
    public void onStart(java.lang.String message) {
        this.screen = findScreen();
        if (this.screen != null) {
            this.screen.onLoadStart(message);
            if (this.mode == (byte) 2) {
                if (this.statusBar != null) {
                    this.statusBar.setValue(UiStrings.getLabel(118));
                    this.statusBar.setEnabled(false);
                }
            } else {
                this.screen.showOverlay(UiStrings.getLabel(120));
                this.screen.getPageLoader().setCommands(BrowserTab.emptyCommand, BrowserTab.scrollCommand);
            }
        }
        this.loading = true;
    }

    /**
     * Clearing loading and request here lets fetch or sendRequest start again; an edited status
     * bar keeps what the user typed.
     */
    public void onFinish(HttpTask task, byte[][] results) {
        task.getStatus();
        if (this.screen != null) {
            this.screen.onLoadDone(this.url);
        }
        if (this.statusBar != null && !this.statusBar.isEdited()) {
            this.statusBar.setValue("");
            this.statusBar.setEnabled(true);
        }
        this.loading = false;
        this.request = null;
    }

    /**
     * Soft keys skip the mode check and go to the base command handling; in mode 2 the FIRE game
     * action sends the request and is consumed.
     */
    public boolean handleKey(int keyCode) {
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            return super.handleKey(keyCode);
        }
        int action = MainScreen.getInstance().getGameAction(keyCode);
        if (this.mode == (byte) 2 && action == Canvas.FIRE) {
            this.sendRequest();
            return true;
        }
        return super.handleKey(keyCode);
    }

    public void onEvent(int eventId, Object payload) {
    }
}
