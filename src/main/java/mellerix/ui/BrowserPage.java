/*
 * Runs one browser page: it parses and rebuilds the page address, tracks its resource loads, and
 * draws the tab strip, clock, progress overlay and soft-key labels over the scrolled content.
 * Image loads go through enqueueLoad, queueTask and onLoadDone, which share three vectors: URLs in
 * flight, tasks waiting on a URL already in flight, and tasks started one at a time as loads
 * finish. Painting runs paint, then drawChrome, then drawTabs, drawOverlay and drawSoftKeys, all
 * driven by BrowserConfig.spaceMode and the main menu state. Pointer and key handlers set the
 * soft-key pressed flags, pick tabs, open the menu through placeMenu and map shortcut keys to
 * browser commands.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.net2.WmlPageParser;
import mellerix.skin.ImageEntry;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui2.ComboBox;
import mellerix.ui2.PopupLabel;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.browser.ImageCache;
import mellerix.browser.Log;
import mellerix.browser.MemoryUtil;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 浏览器页面：负责页面内容、标签栏、底部软键和进度条的绘制与交互。
 */
public class BrowserPage extends ScrollablePanel implements ResultListener {
	private Vector pendingLoads;      //正在加载的url
	private Vector queuedTasks;       //等待相同url加载完成的项目
	private Vector deferredTasks;     //有加载进行时排队的任务

	public static Component currentScreen;
	private String host;          //域名地址
	
	private String scheme;        //协议名
	private String port;
	
	private String user;
	private String path;     //url主机后面的路径部分

	private String url;  //完整url
	public boolean postEnabled = false;
	/**
	 * Raised by onLoadStart and lowered by onLoadDone; clearLoads sets it back to zero.
	 */
	public int loadCount = 0;    //资源请求数量
	
	protected boolean keysEnabled = true; //快捷键是否打开

	public int tag = 0;

	private ImageCache session;


	/**
	 * Gates showOverlay, updateOverlay, hideOverlay and drawOverlay, so the overlay is shown and
	 * hidden at most once per state change.
	 */
	private boolean overlayShown = false;
	protected ProgressBar overlay; //进度提示条
	private byte loadPolicy;

	private boolean clockVisible = true;
	private String referrer = null;
	protected BrowserTab pageLoader;
	protected Hashtable extras;
	public boolean pageEnabled = true;
	public boolean recordable = true; //是否记入历史记录
	public TextItem postRequest;


	public boolean needsCleanup; //刷新时是否清除匹配项
	/**
	 * The pressed flags are set by dispatchEvent or a pointer press in the soft-key zone and
	 * cleared by handleKey or a pointer release; while set, the label is drawn one pixel lower.
	 */
	private boolean leftPressed; //左软键是否按下
	private boolean rightPressed; //右软键是否按下
	public boolean menuVisible = true; //标签栏显示标识
	public int downloadCount;
	/**
	 * Not read anywhere in this class.
	 */
	public int focusIndex; //页面大小
	public byte mode;
	public String title2; //当前页面标题

	public boolean allowBack = true; //是否允许弹出菜单
	/**
	 * Holds the BrowserConfig.fontSize seen last; onTick compares it to detect a font change.
	 */
	public int lastThemeId;  //最近主题
	public Component focusedItem = null; //待聚焦项
	protected boolean pendingFocus = true; //是否等待聚焦

	protected boolean menuShown = false; //是否使用页面自身的菜单
	public String cookieDomain = null;
	Component lastItem;

	public java.util.Timer refreshTimer = null; //数据刷新计时器

	protected Vector items;          //带index属性的项目
	protected Vector extraItems;     //level为2时收集的PopupLabel项目
	public java.util.Timer hideTimer = null; //按下后的计时器
	public int pressPointX;
	public int pressPointY;
	
	

	

	/**
	 * Binds the page to the browser's current window and passes everything else to the main
	 * constructor.
	 */
	public BrowserPage(WidgetGroup parent, int styleId, boolean hasOk,
			byte loadPolicy) {
		this(parent, styleId, hasOk, loadPolicy,
				DxCommonBrowser.instance.getCurrentWindow());
	}

	//创建一个 页面管理器
	public BrowserPage(WidgetGroup parent, int styleId, boolean hasOk,
			byte key, BrowserTab currentTab) {
		// The super constructor runs first, then initLayout runs before overlay is created, so an
		// initLayout override must not touch overlay.
		super(parent, styleId, hasOk);
		
		this.pageLoader = currentTab; //当前标签关联

		animating = true; //处理动画

		setSize(MainScreen.getInstance().getWidth(), MainScreen.getInstance()
				.getHeight());

		this.loadPolicy = key;
		session = new ImageCache();
		// A visible tab bar reserves tabBarHeight; setMenuVisible switches this between that value
		// and zero.
		downloadCount = BrowserConfig.tabBarHeight;
		lastThemeId = BrowserConfig.fontSize;
		initLayout();

		overlay = new ProgressBar();
		
		//添加加载条，用于显示操作进度提示
		overlay.setListener(this);
		// The overlay is inset by defaultRows on both sides and centred on the last lineHeight
		// strip; e.g. height 320, lineHeight 24 and font height 16 give y = 320 - ((24 + 16) >> 1)
		// = 300.
		overlay.setBounds(BrowserConfig.defaultRows,
				height - ((theme.lineHeight + overlay.getFont().getHeight()) >> 1),
				width - BrowserConfig.defaultRows - BrowserConfig.defaultRows,
				overlay.getFont().getHeight());
		
		
		mode = 1;

	}

	/**
	 * Searches the content depth-first for a HashedKey that matches the key, scrolls it to the top
	 * of the view, hides it and clears the active box of the enclosing page. Nested groups are
	 * searched through their own scrollToAnchor, and the first match wins. The result is false
	 * when nothing matches.
	 */
	public boolean scrollToAnchor(int keys) {
		boolean handled = false;
		int i = 0;
		int j = 0;
		for (i = content.getChildCount(); j < i; j++) {
			Component widget = content.getChild(j);
			if (widget instanceof HashedKey) {
				HashedKey keyed = (HashedKey) widget;
				if (keyed.matches(keys)) {
					scrollTo(getScrollX(), widget.y);
					widget.hide();
					
					BrowserPage pageScreen = findScreen();
					pageScreen.findActiveBox((Component)null);
					return true;
				}
			} else if ((widget instanceof WidgetGroup) && ((WidgetGroup) widget).scrollToAnchor(keys)) {
				// 递归查找
				return true;
			}
		}
		return handled;
	}

	
	//刷新工具条
	public void refreshToolbar() {
		// Uses the same bounds formula as the constructor, so it must be called again after a size
		// or theme change moves the bottom strip.
		overlay.setBounds(BrowserConfig.defaultRows,
				height - ((theme.lineHeight + overlay.getFont().getHeight()) >> 1),
				width - BrowserConfig.defaultRows - BrowserConfig.defaultRows,
				overlay.getFont().getHeight());
	}

	public int getBorderWidth() {
		// The content area lies between the two bars; e.g. 320 - 20 - 24 = 276.
		return height - topBarHeight - bottomBarHeight; //内容显示区域的高度
	}

	//获取网页标题
	public String getTitle2() {
		// Falls back to a configured text while no title has been set.
		return title2 == null ? BrowserConfig.parseUrlBackup : title2;
	}

	//初始化布局
	protected void initLayout() {
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public byte getMode() {
		return mode;
	}


	//处理外链或者动作请求
	public void onResult(MenuItem item) {
		if (null != pageMenu) {
			pageMenu.close();
		}

		String query = item.label;
		
		if (null == query) { //直接执行浏览器命令
			DxCommonBrowser.mainMenu.onResult(item);
		} else { //加载外链
			if (query.startsWith("http://")) {
				getPageLoader().openInPage(query, this);
			} else if (query.startsWith("{click}")) {
				Component target = findByName(query.substring("{click}".length()));

				if (null != target) {
					target.handleKey(-5);
				}
			} else if ((query.startsWith("{")) && (query.endsWith("}"))) { //内置函数
				BrowserHelper.handleMenuCommand(item.busyLevel, this);
			} 

			
		}
	}

	//查找命名为name的元素
	protected Component findByName(String name) {
		Component result = null;
		Vector items = getContent().children;

		//递归查找
		for (int j = 0; (null == result) && (null != items)
				&& (j < items.size()); j++) {
			Component child = (Component) items.elementAt(j);

			if (child instanceof WidgetGroup) {
				result = ((WidgetGroup) child).findByName(name);
			} else if (name.equals(child.caption)) {
				result = child;
			}
		}

		return result;
	}

	//设置来源页面，
	public void setReferrer(String value) {
		referrer = value;
	}

	public String getReferrer() {
		return referrer;
	}

	public BrowserTab getPageLoader() {
		return pageLoader;
	}

	//追加参数
	public void putExtra(int keyCode, String value) {
		// Null values are dropped, and the table is created on first use. A later value for the
		// same key replaces the earlier one.
		if (value == null) {
			return;
		}

		if (extras == null) {
			extras = new Hashtable(8);
		}

		extras.put(new Integer(keyCode), value);
	}

	//追加页面缓存加载项
	public void queueTask(ImageView task) {
		if ((pendingLoads == null) || (pendingLoads.size() == 0)) {
			task.fetch();
		} else {
			if (deferredTasks == null) {
				deferredTasks = new Vector(10);
			}

			deferredTasks.addElement(task);
		}
	}

	//添加加载项
	public synchronized boolean enqueueLoad(String url, ImageView task) {
		boolean deferred = false;

		if ((pendingLoads != null) && pendingLoads.contains(url)) {
			if (queuedTasks == null) {
				queuedTasks = new Vector(10);
			}

			queuedTasks.addElement(task);
			deferred = true;
		} else {
			if (pendingLoads == null) {
				pendingLoads = new Vector(10);
			}

			pendingLoads.addElement(url);
		}

		return deferred;
	}

	public void onLoadStart(String url) {
		loadCount++;
	}

	//加载结束
	public void onLoadDone(String url) {
		Log.log("exImgCount:" + loadCount);

		loadCount--;

		if (pendingLoads != null) {
			pendingLoads.removeElement(url);
		}

		ImageView task = null;
		if (queuedTasks != null) {
			for (int i = 0; i < queuedTasks.size(); i++) {
				task = (ImageView) queuedTasks.elementAt(i);

				if (task.applyCached(url)) {
					// Steps the index back after removal so the element that moved into this slot
					// is not skipped.
					queuedTasks.removeElementAt(i);
					i--;
				}
			}
		}

		//加载queue里面的资源前一个出去后一个进来，直到加载完
		if ((deferredTasks != null) && (deferredTasks.size() > 0)) {
			task = (ImageView) deferredTasks.firstElement();
			task.fetch();
			deferredTasks.removeElementAt(0);
		}

		// Once no deferred work is left, the overlay is hidden and the soft keys go back to their
		// defaults.
		if ((deferredTasks == null) || (deferredTasks.size() == 0)) {
			hideOverlay();

			setRightCommand((TextSource)null);
			updateSoftKeys();
		}

		// Widths are computed again because loaded images can change the size of content items.
		WmlPageParser.computeWidth(getContent(), postEnabled); 
		repaint2();
	}

	//清除加载项
	public void clearLoads() {
		
				if (pendingLoads != null) {
					pendingLoads.removeAllElements();
				}

				if (queuedTasks != null) {
					for (int i = 0; i < queuedTasks.size(); i++) {
						ImageView item = (ImageView) queuedTasks.elementAt(i);
						// Parked tasks get one chance to complete from the cache for this page's
						// url before the list is emptied.
						if (item.applyCached(url)) {
							queuedTasks.removeElementAt(i);
							i--;
						}
					}

					queuedTasks.removeAllElements();
				}

				if (deferredTasks != null) {
					deferredTasks.removeAllElements();
				}

				loadCount = 0;
				hideOverlay();

				setRightCommand((TextSource)null);
				updateSoftKeys();

				WmlPageParser.computeWidth(getContent(), postEnabled);
				repaint2();
	}

	
	public void scrollTop() {
	
		scrollTo(0, 0);
	}

	
	public void scrollBottom() {
		
		scrollTo(0, content.height - viewHeight);
	}

	/**
	 * When propagateShift reports a change and the content is now shorter than the view, the
	 * content is pinned just under the top bar rather than left offset.
	 */
	public void canFocusFrom(Component child, int dir) {
				if (WmlPageParser.propagateShift(getContent(), child, dir, false)) { 
					if ((content.height < viewHeight) && (content.y != 0))  {
						content.y = topBarHeight;
					}
		
				    repaint2();
				}
	}

	public byte getPolicy() {
		return loadPolicy;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}



	public void setScheme(String scheme) {
		this.scheme = scheme;
	}



	public void setPort(String port) {
		this.port = port;
	}


	public void setUser(String user) {
		this.user = user;
	}


	public void setPath(String path) {
		this.path = path;
	}


	/**
	 * Clears dirty before release and repaint2; setMenuVisible uses the same pair.
	 */
	public void reload() {
		dirty = false;
		release();
		repaint2();
	}

	//获取页面url
	public String getUrl() {
		if ((url != null) && postEnabled) {
			return url;
		}

		StringBuffer url = new StringBuffer(100);

		if ((scheme == null) || (host == null)) {
			if ((path != null) && (path.charAt(0) == '|')) {
				url.append(BrowserConfig.serverUrl);
				url.append(path.substring(1));
			} else {
				return null;
			}
		} else {
			url.append(scheme);
			url.append("://");

			if (user != null) {
				url.append(user);
				url.append('@');
			}

			url.append(host);

			if (port != null) {
				url.append(':');
				url.append(port);
			}

			if ((path != null) && (path.length() > 0)) {
				// setUrl stores the path without its leading slash, so the slash is added back
				// here.
				if (path.charAt(0) != '/') {
					url.append('/');
				}

				url.append(path);
			} else {
				url.append('/');
			}
		}

		return url.toString();
	}

	public ImageCache getSession() {
		return session;
	}
	
	
	//分离出协议，用户，主机地址，端口，路径
	public void setUrl(String url) {
		int start = url.indexOf("://");

		if (start < 0) {
			return;
		}

		int queryStart = url.indexOf('?');

		if (queryStart < 0) {
			queryStart = url.length();
		}

		scheme = url.substring(0, start);
		start += 3;

		int userEnd = url.indexOf("@", start);

		// An '@' is treated as a user separator only when it comes before the query.
		if ((userEnd > 0) && (userEnd < queryStart)) {
			user = url.substring(start, userEnd);
			start = userEnd + 1;
		} else {
			userEnd = -1;
		}

		int pathStart = url.indexOf("/", start);
		int portStart = url.indexOf(":", start);

		// A ':' counts as a port separator only when it comes before both the query and the first
		// '/' after the host.
		if ((portStart > 0) && (portStart < queryStart) && ((pathStart < 0) || (portStart < pathStart))) {
			if (pathStart > 0) {
				port = url.substring(portStart + 1, pathStart);
			} else {
				port = url.substring(portStart + 1);
			}
		} else {
			portStart = -1;
		}

		if ((pathStart > 0) && (pathStart < queryStart)) {
			if (portStart > 0) {
				host = url.substring(start, portStart);
			} else {
				host = url.substring(start, pathStart);
			}

			path = url.substring(pathStart + 1);
		} else if (portStart > 0) {
			host = url.substring(start, portStart);
		} else {
			host = url.substring(start);
		}

		this.url = url;
	}

	//补充段url
	public String resolveUrl(String url) {
		if (url.length() == 0) {
			return url;
		}

		char initial = url.charAt(0);

		if ((host == null) || (initial == '@') || (initial == '#')
				|| (url.indexOf('{') >= 0)) {
			return url;
		}
		
		if (url.startsWith("http://") || url.startsWith("https://")
				|| url.startsWith("bd://")) {
			return url;
		}

		if (scheme == null) {
			scheme = "http";
		}

		Log.log("host:" + host);
		Log.log("path:" + path);
		
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(scheme);
		buffer.append("://");

		if (user != null) {
			buffer.append(user);
			buffer.append('@');
		}

		buffer.append(host);

		if (port != null) {
			buffer.append(':');
			buffer.append(port);
		}

		int startPos = 0;
		String path2 = path;

		// A relative link keeps the directory of the current path, ignoring any '/' inside the
		// query. E.g. path "a/b?x=1" and link "c.html": the last '/' before '?' is at 1, so "a/"
		// is kept and the result ends "/a/c.html". A link starting with '/' goes right after host
		// and port.
		if (url.charAt(0) != '/') {
			buffer.append('/');

			if (path2 != null) {
				int queryStart = path2.indexOf('?');

				if (queryStart > 0) {
					int endPos = path2.indexOf('/');

					while ((endPos < queryStart) && (endPos != -1)) {
						startPos = endPos;

						endPos = path2.indexOf('/', endPos + 1);
					}
				} else {
					startPos = path2.lastIndexOf('/');
				}

				// A path with no '/' or with '/' only at index 0 contributes no directory.
				if (startPos > 0) {
					buffer.append(path2.substring(0, startPos + 1));
				}
			}
		}

		buffer.append(url);

		return buffer.toString();
	}

	//设置页面标题和标签
	public void setLabel(String label) {
		// The tab title is updated through pageLoader; its second argument is true only when the
		// label differs from the current title.
		if ((label != null) && (pageLoader != null)) {
			if ((title != null) && title.equals(label)) {
				pageLoader.setTitle(label, false);
			} else {
				pageLoader.setTitle(label, true);
			}

			super.setLabel(label);
		}
	}

	/**
	 * Splits the strip evenly between the tabs and draws them only when more than one tab is open.
	 * E.g. width 240 and 3 tabs give cellWidth 235 and cells 78 wide, with the first starting at
	 * left 1 and each next cell starting 79 pixels further on. The current tab uses state 0 of the
	 * "window_tab" style, a loading tab uses "window_tab_loading", and other tabs use state 3,
	 * with hand-drawn borders when no style exists. Each title is centred and clipped to its cell.
	 */
	protected void drawTabs(Graphics graphics, int x, int y, int width, int height) {
		int pageCount = BrowserConfig.tabs.size();

		if (pageCount > 1) {
			graphics.setFont(BrowserConfig.defaultFont);

			int currentIndex = BrowserConfig.tabs.indexOf(pageLoader);
			String title = null;
			int stringWidth = 0; 
			int cellWidth = width - pageCount - 2;
			int cellNormalWidth = (cellWidth / pageCount);
			int left = ((cellWidth - cellNormalWidth * pageCount) >> 1) + 1;
			int dx = 0;
			int w2 = cellNormalWidth;
			int y2 = 0;
			int foreColor = 0;
			SkinManager bundleBox = MainScreen.getTheme();

			graphics.setColor(bundleBox.pageColor);
			graphics.fillRect(x, y, width, height + 1);
			graphics.setColor(bundleBox.pageShade2Color);
			graphics.drawLine(x, y, x + width, y);

			WidgetStyle widget = (WidgetStyle) SkinManager.widgetCache
					.get("window_tab");

			for (int i = 0; i < pageCount; i++) {
				BrowserTab ref = (BrowserTab) BrowserConfig.tabs
						.elementAt(i);
				title = ref.getTitle();

				if (title != null) {
					stringWidth = font.stringWidth(title);
				}

				dx = (w2 - stringWidth > 0) ? (w2 - stringWidth) >> 1 : 0;
				y2 = y;

				graphics.setClip(x, y, width, height);

				if (currentIndex == i) {
					if (widget != null) {
						BrowserHelper.drawTextElement(graphics,
								bundleBox, widget.imageNames[0],
								widget.vertFormats[0], widget.horzFormats[0],
								left, y, w2, height);
						foreColor = widget.foreColors[0];
					} else {
						BorderPainter.paint(graphics,
								bundleBox.pageShadeGradient[0],
								bundleBox.pageShadeGradient[1], left + 1, y + 1,
								w2, height - 2, 0, false);
						graphics.setColor(bundleBox.pageShade2Color);
						graphics.drawLine(left, y + 1, left, y + (height - 2));
						graphics.drawLine(left + 1, y + height - 1, left + w2
								- 2, y + height - 1);
						graphics.drawLine(left + w2, y + 1, left + w2, y
								+ (height - 2));
					}
				} else {
					boolean loading = false;
					if (ref != null) {
						if (ref.getRequest() != null) {
							loading = ref.getRequest().isRunning();
						}
						// A tab whose page is disabled counts as loading even when no request is
						// running.
						if (ref.getCurrentPage() != null
								&& !ref.getCurrentPage().pageEnabled) {
							loading = true;
						}
					}

					if (loading) {
						WidgetStyle loadingStyle = (WidgetStyle) SkinManager.widgetCache
								.get("window_tab_loading");
						y2 = 0;

						if (loadingStyle != null) {
							BrowserHelper.drawTextElement(graphics,
									bundleBox, loadingStyle.imageNames[y2],
									loadingStyle.vertFormats[y2],
									loadingStyle.horzFormats[y2], left, y, w2, height);
							foreColor = loadingStyle.foreColors[y2];
						} else {
							graphics.setColor(bundleBox.pageShadeColor);
							graphics.fillRect(left + 1, y + 1, w2, height - 1);
							graphics.setColor(bundleBox.pageDarkColor);
							graphics.drawLine(left, y + 1, left, y
									+ (height - 2));
							graphics.drawLine(left + 1, y + height - 1, left
									+ w2 - 2, y + height - 1);
							graphics.drawLine(left + w2, y + 1, left + w2, y
									+ (height - 2));
						}
					} else {
						if (widget != null) {
							BrowserHelper.drawTextElement(graphics,
									bundleBox, widget.imageNames[3],
									widget.vertFormats[3], widget.horzFormats[3],
									left, y, w2, height);
							foreColor = widget.foreColors[3];
						} else {
							graphics.setColor(bundleBox.pageShadeColor);
							graphics.fillRect(left + 1, y + 1, w2, height - 1);
							graphics.setColor(bundleBox.pageDarkColor);
							graphics.drawLine(left, y + 1, left, y
									+ (height - 2));
							graphics.drawLine(left + 1, y + height - 1, left
									+ w2 - 2, y + height - 1);
							graphics.drawLine(left + w2, y + 1, left + w2, y
									+ (height - 2));
						}
					}
				}

				graphics.setColor(foreColor);
				graphics.setClip(left + dx, y, (w2 > stringWidth) ? stringWidth
						: w2, height);

				if (title != null) {
					graphics.drawString(title, left + dx, y
							+ ((height + 1 - BrowserConfig.lineHeight) >> 1),
							Graphics.TOP | Graphics.LEFT);
				}

				left = left + w2 + 1;
			}
		}
	}

	/**
	 * Repaints the bottom lineHeight strip, where the soft-key labels are drawn.
	 */
	public void layoutTopBar() {
		repaintRegion(0, height - theme.lineHeight, width,
				theme.lineHeight);
	}

	/**
	 * Repaints the right end of the top bar, where drawClock puts the time.
	 */
	public void layoutRightBar() {
		repaintRegion(width - BrowserConfig.digitsWidth, 0,
				BrowserConfig.digitsWidth, topBarHeight);
	}

	public void layoutToolbar() {

		repaintRegion(overlay.getX(), overlay.getY(), overlay.getWidth2(),
				overlay.getHeight2());
	}

	/**
	 * Repaints the tab strip just above the bottom bar.
	 */
	public void layoutBottomBar() {
		repaintRegion(0, height - bottomBarHeight - BrowserConfig.tabBarHeight, width,
				BrowserConfig.tabBarHeight - 1);
	}

	/**
	 * Paints the overlay in its own coordinates and then moves the translation back by the
	 * difference. clipRect intersects the current clip, so when drawChrome calls this the overlay
	 * shows only inside the bottom bar.
	 */
	public void drawOverlay(Graphics graphics) {
		if (overlayShown) {
			int transx = graphics.getTranslateX();
			int transy = graphics.getTranslateY();

			graphics.clipRect(overlay.x, overlay.y, overlay.width,
					overlay.height);
			graphics.translate(overlay.x, overlay.y);
			overlay.paint(graphics);
			graphics.translate(transx - graphics.getTranslateX(), transy
					- graphics.getTranslateY());
			graphics.setClip(0, 0, width, height);
		}
	}

	public boolean isOverlayShown(){
		return overlayShown;
	}
	
	public void layoutStatusBar() {
		repaintRegion(0, height - theme.lineHeight - BrowserConfig.tabBarHeight,
				width, theme.lineHeight + BrowserConfig.tabBarHeight - 1);
	}

	/**
	 * Only the first call while hidden sets the prompt; later calls are ignored until hideOverlay
	 * runs.
	 */
	public void showOverlay(String prompt) {
		
		
		if (!overlayShown) {
			overlay.setText(prompt);
			overlay.setAnimating(true);
			overlayShown = true;
			layoutToolbar();

			if (BrowserConfig.spaceMode) {
				layoutStatusBar();
			}
		}
	}
	/**
	 * Null commands leave the current soft key unchanged.
	 */
	public void setSoftKeys(TextSource leftCommand, TextSource rightCommand) {
		
		if (leftCommand != null) {
			setLeftCommand(leftCommand);
		}
		
		if (rightCommand != null) {
			setRightCommand(rightCommand);
		}
		layoutTopBar();
	}
	/**
	 * Ignored while the overlay is hidden.
	 */
	public void updateOverlay(String prompt, int pos) {
		
		if (overlayShown) {
			overlay.setTextAndPercent(prompt, pos);
			layoutToolbar();
		}
	}

	//隐藏overlay
	public void hideOverlay() {
		
		if (overlayShown) {
			overlay.setAnimating(false);
			overlayShown = false;
			
			if (BrowserConfig.spaceMode) {
				layoutStatusBar();
			}
			
			layoutToolbar();
		}
	}

	public ProgressBar getOverlay() {
		return overlay;
	}


	public void paint(Graphics graphics) {
		super.paint(graphics);
		drawChrome(graphics);
	}

	/**
	 * Hiding the bar zeroes downloadCount and showing it restores tabBarHeight, then the page is
	 * repainted.
	 */
	public void setMenuVisible(boolean value) {
		if (!value) {
			downloadCount = 0;
		} else {
			downloadCount = BrowserConfig.tabBarHeight;
		}

		menuVisible = value;
		dirty = false;
		repaint2();
	}

	
	//标签栏、进度条和软键的绘制
	public void drawChrome(Graphics graphics) {
				//普通模式下
				if (!BrowserConfig.spaceMode) {
					if (clockVisible && showTopBar) {
						drawClock(graphics);
					}

					if (menuVisible) {
						drawTabs(graphics, 0, height - bottomBarHeight
								- BrowserConfig.tabBarHeight, width, BrowserConfig.tabBarHeight - 1);
					}
				} else if ((overlayShown && (overlay.getY() > height - theme.lineHeight))
						|| DxCommonBrowser.mainMenu.isOptionsShown()
						|| DxCommonBrowser.mainMenu.hasOpenForms()) {
					paintBottomBar(graphics, theme.lineHeight);

					if (menuVisible) {
						drawTabs(graphics, 0, height - theme.lineHeight - BrowserConfig.tabBarHeight,
								width, BrowserConfig.tabBarHeight - 1);
					}
				} else if (menuVisible) {
					drawTabs(graphics, 0, height - bottomBarHeight - BrowserConfig.tabBarHeight, width,
							BrowserConfig.tabBarHeight - 1);
				}

				graphics.setClip(0, height - bottomBarHeight, width,
						bottomBarHeight);
				drawOverlay(graphics);
				graphics.setClip(0, 0, width, height);

				if ((!BrowserConfig.spaceMode) || DxCommonBrowser.mainMenu.isOptionsShown()
						|| DxCommonBrowser.mainMenu.hasOpenForms()) {
					drawSoftKeys(leftCommand, rightCommand, graphics);
				}
	}

	
	/**
	 * Formats the configured clock as HH:MM with zero padding, e.g. hour 9 and minute 5 give
	 * "09:05", and draws it right-aligned with a 2-pixel margin, centred in the top bar.
	 */
	public void drawClock(Graphics graphics) {
		String j = null;

		if (BrowserConfig.clockHour < 10) {
			j = "0" + BrowserConfig.clockHour + ":";
		} else {
			j = BrowserConfig.clockHour + ":";
		}

		
		if (BrowserConfig.clockMinute < 10) {
			j = j + "0" + BrowserConfig.clockMinute;
		} else {
			j = j + BrowserConfig.clockMinute;
		}

		if (j.length() > 0) {
			SkinManager bundleBox = MainScreen.getTheme();
			graphics.setFont(BrowserConfig.defaultFont);

			int stringWidth = BrowserConfig.defaultFont.stringWidth(j) + 2;

			graphics.setColor(bundleBox.processBarFill);
			graphics.drawString(j, getWidth2() - stringWidth,
					(topBarHeight - BrowserConfig.lineHeight) >> 1, Graphics.TOP | Graphics.LEFT);
		}
	}


	/**
	 * The right key becomes the go command unless a subclass's setOwnSoftKeys returns true after
	 * setting its own.
	 */
	public void updateSoftKeys() {
		setLeftCommand(BrowserTab.backCommand);


		if (!setOwnSoftKeys()) {
			setRightCommand(BrowserTab.goCommand);
		}
	}

	//绘制底部软键菜单
	protected void drawSoftKeys(TextSource leftCommand,
			TextSource rightCommand, Graphics graphics) {
		int foreColor = 0;
		int backColor = foreColor;

		foreColor = theme.bottomBarColor;
		backColor = theme.bottomBarColor;

		if ((DxCommonBrowser.mainMenu != null) && DxCommonBrowser.mainMenu.isOptionsShown()) {
			WidgetStyle widget = SkinManager.getWidget(theme,
					"menu_bottom_bg");

			if (widget != null) {
				if (widget.imageNames[0] != null) {
					ImageEntry img = (ImageEntry) SkinManager.imageCache
							.get(widget.imageNames[0]);
					// The background is at least bottomBarHeight + 4 tall and grows to fit a
					// taller image.
					int menuHeight = ((bottomBarHeight + 4) > img.height) ? (bottomBarHeight + 4)
							: img.height;

					BrowserHelper.drawTextElement(graphics,
							theme, widget.imageNames[0],
							widget.vertFormats[0], widget.horzFormats[0], 1,
							height - menuHeight, BrowserConfig.defaultRows, menuHeight);
				}
				foreColor = widget.foreColors[0];
			} else {
				graphics.setColor(theme.menuShadowColor);
				graphics.fillRect(0, height - bottomBarHeight,
						BrowserConfig.defaultRows, bottomBarHeight);
				graphics.setColor(theme.menuZero3Color);
				graphics.drawLine(0, height - bottomBarHeight, BrowserConfig.defaultRows - 1,
						height - bottomBarHeight);
				graphics.setColor(theme.menuZero2Color);
				graphics.drawLine(0, height - bottomBarHeight, 0, height);
				graphics.setColor(theme.menuBorderColor);
				graphics.drawLine(BrowserConfig.defaultRows, height - bottomBarHeight + 1,
						BrowserConfig.defaultRows, height);
				graphics.setColor(theme.menuSelectColor);
				graphics.drawLine(1, height - 1, BrowserConfig.defaultRows, height - 1);
			}
		}

		if ((leftCommand == null) && (rightCommand == null)) {
			return;
		}


				SkinManager ref = MainScreen.getTheme();
				graphics.setFont(ref.smallFont);


				int j = ref.lineHeight;

				graphics.translate(2, height - j);
				graphics.clipRect(0, 0, width, j);

				if (leftCommand != null) {
					ref.smallFont.stringWidth(leftCommand.getLabel());

					graphics.setColor(foreColor);

					String k = leftCommand.getLabel();
					int counter = font.stringWidth(k);
					
					if (counter < BrowserConfig.defaultRows) {
						counter = BrowserConfig.defaultRows;
					}

					int y2 = j - ref.smallFont.getHeight();
					int y3 = leftPressed ? 1 : 0;

					y2 = y2 > 0 ? y2 / 2 : 0;

					graphics.drawString(k, counter / 2, y2 + y3, Graphics.TOP | Graphics.HCENTER);
				}

				if (rightCommand != null) {
					String s = rightCommand.getLabel();

					// While the options menu or a form is open, the right label is replaced by a
					// fixed text.
					if ((DxCommonBrowser.mainMenu != null)
							&& (DxCommonBrowser.mainMenu.isOptionsShown() || DxCommonBrowser.mainMenu
									.hasOpenForms())) {
						s = "\u53d6\u6d88";
					}

					ref.smallFont.stringWidth(s);

					graphics.setColor(backColor);

					int pageStringWidth2 = font.stringWidth(s);

					if (pageStringWidth2 < BrowserConfig.defaultRows) {
						pageStringWidth2 = BrowserConfig.defaultRows;
					}

					graphics.drawString(s, width - pageStringWidth2 / 2, (j
							- ref.smallFont.getHeight()) / 2
							+ (rightPressed ? 1 : 0), Graphics.TOP | Graphics.HCENTER);
				}
	}

	/**
	 * An untitled page shows a stock label.
	 */
	public String getLabel() {
		if (title == null) {
			return UiStrings.getLabel(164);
		} else {
			return title;
		}
	}

	/**
	 * Subclasses return true after setting their own soft keys, which stops updateSoftKeys from
	 * setting the go command.
	 */
	public boolean setOwnSoftKeys() {
		return false;
	}

	//聚焦元素
	public void moveFocus() {
		if ((lastItem != null) && (lastItem instanceof TextItem)) {
			int[] defs = ((TextItem) lastItem).nextMatch();

			if (defs != null) {
				content.y -= defs[1];

				repaint2();

				return;
			}
		}

		Component child = content.findNextMatch();

		if (child != null) {
			setFocusedItem(child);
			requestFocus(child);
			lastItem = child;

				repaint2();


			if (child instanceof TextItem) {
				TextItem item = (TextItem) child;
				item.nextMatch();

				if (item.isFocusable()) {
					Component widget = getFocused();

					if (widget != null) {
						widget.hide();
					}

					item.show();
				}
			}
		} else if (content.getMatchCount() > 0) {
			content.resetScan();
			lastItem = null;
			moveFocus();
		}
	}

	//计算与text匹配的元素数量
	public int countMatches(String text) {
		if (content != null) {
			return content.countMatches(text);
		} else {
			return 0;
		}
	}

	//清除所匹配的元素
	public void clearMatches() {
		// Clears matches on the content and then on each direct child group.
		int count = content.getChildCount();

		content.clearMatches();

		for (int i = 0; i < count; i++) {
			Component widget = content.getChild(i);

			if (widget instanceof WidgetGroup) {
				((WidgetGroup) widget).clearMatches();
			}
		}
	}

	//清除加载项，内容项，和session
	public void reset() {
		MemoryUtil.clearList(pendingLoads);
		MemoryUtil.clearList(queuedTasks);
		MemoryUtil.clearList(deferredTasks);

		if (content != null) {
			content.reset();
		}
		
		if (session != null) {
			session.releaseAll();
		}

		super.reset();
	}

	public void updateStates() {
		if (content != null) {
			content.updateStates();
		}
	}

	public void resetStates() {
		if (content != null) {
			content.resetStates();
		}
	}

	/**
	 * Posts to the address in the post request's default command, resolved against this page, and
	 * passes the current page URL as the second argument.
	 */
	public void sendPost() {
		if (postEnabled && (postRequest != null)) {
			String addr = resolveUrl(postRequest.getDefaultCommand().getText());

			session.fetchUrl(addr, getUrl());
		}
	}

	//刷新主题大界面
	public void onTick() {
		
		if ((width != MainScreen.getInstance().getWidth())
				|| (height != MainScreen.getInstance().getHeight())) {

					MainScreen.getInstance().layoutItems(true);

		} else if (lastThemeId != BrowserConfig.fontSize) {
			MainScreen.getInstance().refreshAll();
			lastThemeId = BrowserConfig.fontSize;
		}

		//刷新标签展示
		if (title != null) {
			pageLoader.applyTitle(title);
		}

		super.onTick();

		if ((pendingFocus)  && (null != focusedItem)) {
			focusedItem.show();
			pendingFocus = false;

			if (focusedItem instanceof Block) {
				Block h = (Block) focusedItem;

				if (!h.isFocusable()) {
					h.focusNext();
				}
			}
		}

		if (null != pageMenu) {
			(new DelayedStartThread(this)).start();
		}
	}

	public String getPostBody() {		
			if (postEnabled && (postRequest != null)) {
				return postRequest.getDefaultCommand().getText();

			}

			return null;
	}

	/**
	 * A pending match cleanup runs once. Any post request is unfocused and dropped together with
	 * the session's response data before the superclass refresh.
	 */
	public void onRefresh() {
		if (needsCleanup) {
			needsCleanup = false;
			clearMatches();
		}

		if (postRequest != null) {
			postRequest.setFocused(false);
			session.setResponseData((byte[]) null);
			postRequest = null;
		}

		super.onRefresh();
	}

	public void onFocusLost() {
		if (content != null) {
			content.enqueueReadyImages();
		}
	}

	//开启关闭计时器，用来自动刷新页面
	public void toggleRefresh(int time,boolean showMessage) {
		if (postEnabled) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer = null;

				if (showMessage) {
					MessageBox.create(UiStrings.getLabel(151),
							(byte) 1, (byte) 2);
				}
			} else {
				//计时 1000 为一秒
				long delay = time * 1000;

                refreshTimer = new java.util.Timer();
                refreshTimer.schedule(new TimeoutTask(this), delay, delay);

				if (showMessage) {
					MessageBox.create(UiStrings.getLabel(150),
							(byte) 1, (byte) 2);
				}
			}
		}
	}

	//递归收集带index的项目，level==2时另收集PopupLabel项目
	protected void collectItems(WidgetGroup group, int level) {
		if (group == null) {
			return;
		}

		int count = group.getChildCount();

		for (int i = 0; i < count; i++) {
			Component widget = group.getChild(i);

			if (widget != null) {
				if ((widget.index != -1) && (items != null)) {
					items.addElement(widget);
				}
				
				if (widget instanceof WidgetGroup) {
					collectItems((WidgetGroup) widget, level);	//递归查找				
				} else if (widget instanceof ComboBox) {
					collectItems(((ComboBox) widget).getListBox(), level);	//下拉列表递归查找				
				} else if ((widget instanceof PopupLabel)&& (level == 2) && ((PopupLabel) widget).getValue() != null) {
					extraItems.addElement(widget);
				}
			}
		}
	}

	/**
	 * Rebuilds the indexed item list, reusing the vector, and sends it together with extras
	 * through the tab only when at least one item was found. selectedAction doubles as the
	 * collection level, so only 2 gathers popup labels.
	 */
	public void fetchItems(int lvl, int selectedAction ) {
		if (content == null)
		{
			return;
		}

		if (items == null) {
			items = new Vector(20);
		} else {	
			items.removeAllElements();
		}
		
		if (selectedAction == 2) {
			extraItems = new Vector(2);
		} else {
			extraItems = null;
		}

		collectItems(content, selectedAction);

		if (items.size() > 0) {
			pageLoader.sendMultipart(getUrl(), lvl, items, extras,
					extraItems);
		}
	}

	//取消计时器，需要时重新开始一秒的计时
	public void scheduleHide(boolean b) {
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}

		if (b) {
			hideTimer = new java.util.Timer();
			hideTimer.schedule(new RetryTask(this), 1000L);
		}
	}

	
	protected void onPointerDragged(int cx, int cy) {
		int dx = pressPointX - cx;
		int dy = pressPointY - cy;

		// A drag over 10 pixels on either axis cancels the timer, and one over 20 also hides the
		// focused item.
		if ((Math.abs(dx) > 10) || (Math.abs(dy) > 10)) {
			scheduleHide(false);

			if (((Math.abs(dx) > 20) || (Math.abs(dy) > 20))
					&& (getFocused() != null)) {
				getFocused().hide();
			}
		}

		super.onPointerDragged(cx, cy);
	}

	//UI点击处理：软键区与标签栏
	protected void onPointerPressed(int cx, int cy) {
		boolean foundTab = false;

		pressPointX = cx;
		pressPointY = cy;

		if ((!BrowserConfig.spaceMode) && (cy > (height - bottomBarHeight))
				&& (cy < height)) {
			if ((cx > 0) && (cx < 30) && (leftCommand != null)
					&& (keyHandler != null)) {
				leftPressed = true;
				layoutTopBar();

				return;
			} else if ((cx < width) && (cx > width - 30)
					&& (rightCommand != null) && (keyHandler != null)) {
				rightPressed = true;
				layoutTopBar();

				return;
			}
		} else if ((cy < (height - bottomBarHeight))
				&& (cy > (height - bottomBarHeight - BrowserConfig.tabBarHeight))) {
			int dst = BrowserConfig.tabs.size();

			if (dst > 1) {
				// Tab hit zones split width - 2 evenly, and the last zone runs to the end. E.g.
				// width 240 and 3 tabs give zones of 79 pixels, so cx 100 selects tab 1. Bounds
				// are exclusive, so a press exactly on a boundary selects no tab.
				int wide = width - 2;
				int felt = wide / dst;
				int y2 = 0;

				while ((!foundTab) && (y2 < dst)) {
					int count2 = 0;

					if (y2 < (dst - 1)) {
						count2 = y2 * felt;

						if ((cx > count2) && (cx < (felt * (y2 + 1)))) {
							foundTab = true;
						}
					} else {
						count2 = y2 * felt;

						if ((cx > count2) && (cx < wide)) {
							foundTab = true;
						}
					}

					y2++;

					if (foundTab) {
						DxCommonBrowser.instance.selectTabAt(y2 - 1);
					}
				}
			}
		}

		if (!foundTab) {
			scheduleHide(true);

			super.onPointerPressed(cx, cy);
		}
	}

	protected void onPointerReleased(int cx, int cy) {
		scheduleHide(false);

		// A soft-key action fires only when the release lands in the same 30-pixel edge zone; in
		// space mode this happens only while the overlay is shown.
		if ((!BrowserConfig.spaceMode) || overlayShown) {
			if ((cy > (height - bottomBarHeight)) && (cy < height)) {
				if ((cx > 0) && (cx < 30) && (leftCommand != null)
						&& (keyHandler != null)) {
					leftPressed = false;
					keyHandler.onAction(leftCommand, this);

					return;
				} else if ((cx < width) && (cx > width - 30)
						&& (rightCommand != null) && (keyHandler != null)) {
					rightPressed = false;
					keyHandler.onAction(rightCommand, this);

					return;
				}
			}
		}

		super.onPointerReleased(cx, cy);
	}

	protected boolean dispatchEvent(int keyCode) {
		// Soft keys only set the pressed flag and repaint here, and handleKey clears it; the pound
		// key opens the page menu when allowed.
		if (keyCode == MainScreen.softLeftKey) {
			leftPressed = true;
			layoutTopBar();
		} else if (keyCode == MainScreen.softRightKey) {
			rightPressed = true;
			layoutTopBar();
		} else if ((keyCode == Canvas.KEY_POUND) && (allowBack)) {
			showMenu(true);

			return true;
		}

		return super.dispatchEvent(keyCode);
	}

	//定位并显示菜单，坐标为负时按聚焦项或居中放置
	private void placeMenu(int cx, int cy) {
		Component child = null;
		PopupMenu menu = null;

		if ((null != pageMenu) && menuShown) {
			menu = pageMenu;
		} else {
			menu = MainMenu.footerForm;
		}

		if ((cx < 0) && (cy < 0)) {
			child = content.getFocused();

			if (child != null) {
				cx = child.getAbsoluteX();
				cy = child.getAbsoluteY();

				if ((cx + menu.width) > width) {
					cx = width - menu.width;
				}

				if ((cy + menu.height) > height) {
					cy = height - menu.height;
				}
			} else {
				cx = (width - menu.width) >> 1;
				cy = (height - menu.height) >> 1;
			}
		}

		menu.setX(cx);
		menu.setY(cy);
		menu.open();
	}

	//处理上下键盘
	protected boolean handleAction(int action) {
			int key = MainScreen.getInstance().getGameAction(action);

			if ((key == Canvas.LEFT) || (key == Canvas.RIGHT)
					|| (key == Canvas.UP) || (key == Canvas.DOWN)
					|| (key == Canvas.FIRE)) {
				
					Component child = getFocused();
					
					if (child != null) {
						if (child.handleAction(action)) {
						return true;
						}
					} else if (key == Canvas.UP) {
					if (content.focusPrevious()) {
						return true;
					}
				} else if ((key == Canvas.DOWN) && content.focusNext()) {
					return true;
				}
			

				if ((key == Canvas.FIRE) && (allowBack)) {
					showMenu(false);

					return true;
				}
			}
		

		return super.handleAction(action);
	}

	/**
	 * Does nothing on a page without bars. A pressed Block is released first so it does not stay
	 * drawn pressed behind the menu.
	 */
	public void showMenu(boolean show) {
		if (!hasBars) {
			return;
		}

		
		Component child = getFocused();

		if ((child != null) && (child instanceof Block)) {
			((Block) child).pressed = false;
		}
		

		menuShown = show;
		placeMenu(-1, -1);
	}

	//处理软键和快捷键
	public boolean handleKey(int key2) {
			// Soft keys clear both pressed flags and repaint the labels before the superclass
			// handles them. Other keys are looked up as shortcuts while keysEnabled is set: a
			// known index runs its browser command and consumes the key, and an unknown index
			// falls through to the superclass.
			if ((key2 == MainScreen.softLeftKey)
					|| (key2 == MainScreen.softRightKey)) {
							if (leftPressed || rightPressed) {
							leftPressed = false;
							rightPressed = false;

							if ((!BrowserConfig.spaceMode) || DxCommonBrowser.mainMenu.isOptionsShown()
									|| DxCommonBrowser.mainMenu.hasOpenForms()) {

								layoutStatusBar();
							}
						}

						return super.handleKey(key2);
						
			} else {
				int action = MainScreen.getInstance().getGameAction(key2);

				if ((content != null) && keysEnabled) {
					boolean handled;
					int index = BrowserHelper.findKeyIndex(action);
					if (index >= 0) {
						handled = true;

						switch (index) {
						case 0:
							DxCommonBrowser.instance.stop();
							break;
						
						case 1:
							BrowserHelper.openSearchInput();
							break;
						
						case 3:
							// open a new tab
							DxCommonBrowser.instance.openTab(true);

							break;

						case 7:
							if (!(content instanceof FavoritesScreen2)) {
								DxCommonBrowser.instance.switchToNextTab();
							}

							break;

						case 9:
							// close current tab
							DxCommonBrowser.instance.closeCurrentTab();

							break;

						case 10:
							DxCommonBrowser.instance.goForward();

							break;

						case 11:
							DxCommonBrowser.instance.goBack();
							break;
						case 12:
							DxCommonBrowser.instance.reload();

							break;
						

						case 14:
							BrowserHelper.saveCurrentPage();
							break;
						case 13:
							BrowserHelper.openHistoryView();
							break;
						// Consumed with no action.
						case 16:
							break;
						case 17:
							BrowserHelper.showClipboard();
							break;
						case 18:
							BrowserHelper.addCurrentToBookmarks();
							break;
	
						case 19:
							BrowserHelper.openBookmarks();
							break;
						
						case 21:
							// Any failure while clearing cookies is swallowed, and the key still
							// counts as handled.
							try {
								BrowserHelper.clearCookies();
							} catch (Exception exception) {
								;
							}
							break;
							
						case 22:
							placeMenu(-1, -1);
							break;
					

						default:
							handled = false;
							break;
						}

						if (handled) {
							return true;
						}
					}
				}

				return super.handleKey(key2);
			
		}
	}

	/**
	 * Static bridge that lets other classes in the package reach the private placeMenu.
	 */
	static void placeMenuFor(BrowserPage _this, int cx, int cy) {
		_this.placeMenu(cx, cy);
	}
}
