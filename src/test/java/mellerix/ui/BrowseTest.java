package mellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import mellerix.Browser;
import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.Host;
import mellerix.browser.ImageCache;
import mellerix.browser.UrlHistory;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Browsing through the proxy (JOBS.md 8, 9, 11, 13, 14, 19, 32) on pages of src/test/resources/web. */
public class BrowseTest {
	/**
	 * The host is written as localhost; the address asserts below compare page addresses with this
	 * string.
	 */
	static String web;

	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
		web = Browser.web().replace("127.0.0.1", "localhost");
	}

	// ------------------------------------------------------------------ helpers

	static String text(Component c) {
		// Flattens the tree depth first, each TextItem's text followed by '|', so indexOf finds
		// text anywhere on the page.
		StringBuffer s = new StringBuffer();
		if (c instanceof TextItem) {
			s.append(((TextItem) c).getTextPrefix(-1)).append('|');
		}
		for (int i = 0; c instanceof WidgetGroup && i < ((WidgetGroup) c).getChildCount(); i++) {
			s.append(text(((WidgetGroup) c).getChild(i)));
		}
		return s.toString();
	}

	static int key(int gameAction) {
		return MainScreen.getInstance().getKeyCode(gameAction);
	}

	/** Types as on a phone keypad: a digit by tapping its key through its letters (T9 table), other keys as they are. */
	static void type(String s) throws InterruptedException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				// Key '0' uses table entry 10 and '1'..'9' entries 0..8; the key is pressed one
				// time fewer than its entry's length.
				for (int t = SearchInputCanvas.keyTable[c == '0' ? 10 : c - '1'].length - 1; t > 0; t--) {
					Browser.key(c);
				}
				// The pause ends the tap sequence, so the next press starts a new character.
				Thread.sleep(600);
			} else {
				Browser.key(c);
			}
		}
	}

	static Displayable shown() {
		return Display.getDisplay(DxCommonBrowser.instance).getCurrent();
	}

	/** Presses the command of the given type on the native screen shown, as its soft key does. */
	static void press(int type) throws Exception {
		Displayable d = shown();
		// Searches the declared fields of the screen's class and its superclasses for the first
		// Command of that type, and calls the screen as its own CommandListener.
		for (Class<?> c = d.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				if (f.get(d) instanceof Command && ((Command) f.get(d)).getCommandType() == type) {
					((CommandListener) d).commandAction((Command) f.get(d), d);
					return;
				}
			}
		}
		throw new AssertionError("no command " + type + " on " + d);
	}

	/** Picks an entry of the browser menu (#); on a page with its own menu, through its last entry 更多>>. */
	static void footer(char entry) throws InterruptedException {
		Browser.key('#');
		// After '#', a page with its own menu shows that menu on top instead of the browser menu.
		PopupMenu own = Browser.page().pageMenu;
		if (own != null && MainScreen.getInstance().getTopItem() == own) {
			// The last entry's key equals the entry count, so this reaches the browser menu only
			// while the page menu has at most nine entries.
			Browser.key((char) ('0' + own.getContent().getChildCount()));
		}
		Browser.key(entry);
	}

	/** Enters text in the input box the last menu entry opened, and confirms it. */
	static void input(String s) throws Exception {
		// The native TextBox may take a moment to become current.
		assertTrue(Host.await(3000, () -> shown() instanceof TextBox));
		((TextBox) shown()).setString(s);
		press(Command.OK);
	}

	static void awaitPage(final String url, final String text) throws InterruptedException {
		// Loaded means the address and text match, no request is pending and no overlay is shown.
		assertTrue("page " + url + " with " + text + ", shown: " + Browser.page().getUrl() + " " + text(Browser.page().content),
				Host.await(10000, () -> Browser.page().getUrl().indexOf(url) >= 0 && text(Browser.page().content).indexOf(text) >= 0
						&& Browser.tab().getRequest() == null && !Browser.page().isOverlayShown()));
	}

	/** Opens an address with menu entry 打开网址 (command 47). */
	static void open(String url, String text) throws Exception {
		footer('3');
		input(url);
		awaitPage(url.substring(url.lastIndexOf('/')), text);
	}

	static Component focused() {
		return Browser.page().content.getFocused();
	}

	static String focusedText() {
		return focused() instanceof TextItem ? ((TextItem) focused()).getTextPrefix(-1) : String.valueOf(focused());
	}

	static Vector suggestions() throws Exception {
		Field f = SearchInputCanvas.class.getDeclaredField("suggestions");
		f.setAccessible(true);
		return (Vector) f.get(DxCommonBrowser.searchInput);
	}

	// ------------------------------------------------------------------ one test per job

	/** Job 8: the address bar (command 4) opens a typed address, lists it later, and searches words; 打开网址 (47). */
	@Test
	public void addressBarOpensAddressesAndSearches() throws Exception {
		// Entry 1 of the browser menu is the address bar.
		footer('1');
		assertTrue(MainScreen.getInstance().getTopItem() instanceof SearchInputCanvas);
		String a = web + "browse-a.html";
		type(a);
		Browser.fire();
		awaitPage("/browse-a.html", "A zebracorn here.");

		footer('1');
		type("http:");
		int at = -1;
		// With several matches, the last index wins.
		for (int i = 0; i < suggestions().size(); i++) {
			at = a.equals(((String[]) suggestions().elementAt(i))[1]) ? i : at;
		}
		assertTrue("typed address among the suggestions", at >= 0);
		// at + 1 DOWN presses reach suggestion number at.
		for (int i = 0; i <= at; i++) {
			Browser.key(key(Canvas.DOWN));
		}
		Browser.fire();
		Browser.fire();
		awaitPage("/browse-a.html", "A zebracorn here.");

		footer('1');
		type("java");
		Browser.fire();
		awaitPage("sweb.gbza?word=java", "Java吧");
		String results = text(Browser.page().content);
		assertTrue(results, results.indexOf("Webnest 首页") >= 0);
		assertTrue(results, results.indexOf("天气预报") < 0);

		footer('3');
		input(web.substring("http://".length()) + "browse-b.html");
		awaitPage("/browse-b.html", "This is the second page.");
	}

	/** Job 9: a link (FIRE) and the page's own menu (record 38, #) open pages through the proxy. */
	@Test
	public void linksAndPageMenuOpenPages() throws Exception {
		open(web + "browse-a.html", "A zebracorn here.");
		while (!"Second page".equals(focusedText())) {
			Browser.key(key(Canvas.DOWN));
		}
		Browser.fire();
		awaitPage("/browse-b.html", "This is the second page.");
		open(web + "browse-a.html", "A zebracorn here.");
		Browser.key('#');
		// '#' on a page with its own menu shows that menu, not the browser menu.
		assertSame(Browser.page().pageMenu, MainScreen.getInstance().getTopItem());
		Browser.key('1');
		awaitPage("/browse-b.html", "This is the second page.");
	}

	/** Job 9: a link to a home tab's address (返回首页 → /phone/bdhome.gbza) shows that tab's page in the home tabs. */
	@Test
	public void linkToAHomeTabShowsItsPage() throws Exception {
		open("http://t.webnest.example/news.gbz", "返回首页");
		while (!"返回首页".equals(focusedText())) {
			Browser.key(key(Canvas.DOWN));
		}
		Browser.fire();
		assertTrue(Host.await(10000, () -> Browser.page() instanceof TabPage2
				&& text(((TabPage2) Browser.page()).getPage(0)).indexOf("今日推荐") >= 0));
	}

	/** Job 11: keys 7/9/*, the right soft key and menu commands 6/5 go back, forward, reload; the right soft key stops. */
	@Test
	public void backForwardReloadAndStop() throws Exception {
		open(web + "browse-a.html", "A zebracorn here.");
		BrowserPage a = Browser.page();
		open(web + "browse-b.html", "This is the second page.");
		BrowserPage b = Browser.page();
		// Back (7) and forward (9) must return the same page objects, not reloads.
		Browser.key('7');
		assertSame(a, Browser.page());
		Browser.key('9');
		assertSame(b, Browser.page());
		Browser.key('*');
		// A reload ('*') makes a new page object.
		assertTrue(Host.await(10000, () -> Browser.page() != b));
		awaitPage("/browse-b.html", "This is the second page.");
		BrowserPage reloaded = Browser.page();
		Browser.softRight();
		assertSame(a, Browser.page());
		Browser.softLeft();
		Browser.key('2');
		Browser.key('2');
		assertSame(reloaded, Browser.page());
		Browser.softLeft();
		Browser.key('2');
		Browser.key('3');
		assertSame(a, Browser.page());

		// Port 0 takes any free port; the reply is held back 3 s, so the load is still running
		// when it is stopped.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", x -> {
			try {
				Thread.sleep(3000);
				x.sendResponseHeaders(200, 0);
			} catch (InterruptedException e) {
			}
			x.close();
		});
		slow.start();
		BrowserPage shown = Browser.page();
		footer('3');
		input("http://localhost:" + slow.getAddress().getPort() + "/slow.html");
		// While loading, the right soft key carries stopCommand.
		assertTrue(Host.await(3000, () -> Browser.page().rightCommand == BrowserTab.stopCommand));
		Browser.softRight();
		assertNull(Browser.tab().getRequest());
		assertFalse(Browser.page().isOverlayShown());
		// Waits past the 3 s reply, so a late response could have arrived; the page shown before
		// must remain.
		Thread.sleep(4000);
		assertSame("a stopped load shows nothing", shown, Browser.page());
		slow.stop(0);
	}

	/** Job 13: 页内查找 (command 14) shows the first match, 下一个 (left soft key) the next one, scrolled into view and marked;
	 * after 返回 a word the page lacks says so. */
	@Test
	public void findShowsEachMatch() throws Exception {
		open(web + "browse-a.html", "A zebracorn here.");
		Browser.softLeft();
		Browser.key('4');
		Browser.key('3');
		input("zebracorn");
		assertEquals("A zebracorn here.", focusedText());
		assertSame(BrowserTab.reloadCommand, Browser.page().leftCommand);
		Browser.softLeft();
		assertEquals("One more zebracorn.", focusedText());
		assertTrue(Browser.page().getScrollY() > 0);
		TextItem t = (TextItem) focused();
		Image shot = Image.createImage(t.parent.width, t.parent.height);
		t.parent.paint(shot.getGraphics());
		int[] mark = new int[1];
		// The sampled pixel lies one pixel left of where "zebracorn" starts in "One more
		// zebracorn.", one row below the item's top; alpha is masked off before comparing.
		shot.getRGB(mark, 0, 1, t.x + t.getIndent() + t.font.stringWidth("One more ") - 1, t.y + 1, 1, 1);
		assertEquals("the current match is marked", MainScreen.getTheme().linkColor, mark[0] & 0xFFFFFF);
		Browser.softLeft();
		// A third press wraps back to the first match.
		assertEquals("A zebracorn here.", focusedText());
		Browser.softRight();
		// After the right soft key, find mode has ended.
		assertNotSame(BrowserTab.reloadCommand, Browser.page().leftCommand);
		Browser.softLeft();
		Browser.key('4');
		Browser.key('3');
		input("quagga");
		assertTrue("an absent word after a search", MainScreen.getInstance().getTopItem() instanceof MessageBox);
		Browser.softLeft();
	}

	/** Job 14: 页面底部/页面顶部 (commands 11/10) scroll to the ends, 全屏 (42) turns full screen on and off. */
	@Test
	public void viewControls() throws Exception {
		open(web + "browse-a.html", "A zebracorn here.");
		Browser.softLeft();
		Browser.key('4');
		Browser.key('2');
		Browser.key('1');
		BrowserPage a = Browser.page();
		assertTrue(a.getScrollY() > 0);
		// At the bottom, scrollY equals content height minus view height.
		assertEquals(a.content.getHeight2() - a.getViewHeight(), a.getScrollY());
		Browser.softLeft();
		Browser.key('4');
		Browser.key('2');
		Browser.key('2');
		assertEquals(0, a.getScrollY());
		int view = a.getViewHeight();
		footer('9');
		assertTrue(BrowserConfig.spaceMode);
		// Full screen must make the view taller, and switching it off must give back the same
		// height.
		assertTrue(Host.await(2000, () -> a.getViewHeight() > view));
		footer('9');
		assertFalse(BrowserConfig.spaceMode);
		assertTrue(Host.await(2000, () -> a.getViewHeight() == view));
	}

	/** Job 19: pictures come with the page (@N) or by their address, and FIRE on one shows it in full. */
	@Test
	public void picturesShowAndOpenInFull() throws Exception {
		open(web + "browse-pics.html", "Thirteen pictures:");
		// The pictures sit under the first child when that child is a WidgetGroup.
		Vector pictures = Browser.page().content.getChild(0) instanceof WidgetGroup
				? ((WidgetGroup) Browser.page().content.getChild(0)).children : Browser.page().content.children;
		assertTrue(pictures.lastElement() instanceof ImageView);
		// Element 0 is skipped; every other element must be an ImageElement with a 40-pixel-wide
		// icon.
		for (int i = 1; i < pictures.size(); i++) {
			final ImageElement picture = (ImageElement) pictures.elementAt(i);
			assertTrue("picture " + i, Host.await(5000, () -> picture.getIcon() != null && picture.getIcon().getWidth() == 40));
		}
		open(web + "browse-a.html", "A zebracorn here.");
		BrowserPage a = Browser.page();
		Browser.key(key(Canvas.DOWN));
		assertTrue(focused() instanceof ImageItem);
		Browser.fire();
		// Policy 1 with a single child is the picture shown in full.
		assertTrue(Host.await(10000, () -> Browser.page().getPolicy() == 1 && Browser.page().content.getChildCount() == 1));
		assertEquals(40, ((ImageElement) Browser.page().content.getChild(0)).getIcon().getWidth());
		assertTrue(Browser.page().getUrl().endsWith("/browse-pic.png"));
		Browser.softRight();
		assertSame(a, Browser.page());
		while (!(focused() instanceof ImageItem) || focused().getDefaultCommand() == null) {
			Browser.key(key(Canvas.DOWN));
		}
		// Press, hold for 1.2 s and release: a long press, which must bring up the toolbar form,
		// not follow the link.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key(Canvas.FIRE));
		Thread.sleep(1200);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key(Canvas.FIRE));
		assertSame("a held FIRE on a linked picture offers 查看图片", MainMenu.toolbarForm, MainScreen.getInstance().getTopItem());
		Browser.key('1');
		assertTrue(Host.await(10000, () -> Browser.page().getPolicy() == 1 && Browser.page().content.getChildCount() == 1));
	}

	/** Job 32: 页面信息 (command 8) lists the page's title, address and size. */
	@Test
	public void pagePropertiesListTitleAddressSize() throws Exception {
		open(web + "browse-b.html", "This is the second page.");
		footer('8');
		List info = (List) shown();
		// Each entry is a label, a newline and the value; the size must be a nonzero byte count
		// ending in B.
		assertEquals("标题: \nBrowse B", info.getString(0));
		assertEquals("网址: \n" + web + "browse-b.html", info.getString(1));
		assertTrue(info.getString(2), info.getString(2).matches("页面大小: \n[1-9][0-9]*B"));
		press(Command.BACK);
		assertTrue(Host.await(2000, () -> shown() == MainScreen.getInstance()));
	}

	// ------------------------------------------------------------------ rules the jobs rest on

	/** PageHistory keeps five pages: back goes four steps, then stays; forward goes all the way again. */
	@Test
	public void historyKeepsFivePages() throws Exception {
		// Six pages; the b pages carry ?1, ?3 and ?5, so every address differs. With five kept,
		// back stops at the second one opened, browse-b.html?1.
		for (int i = 0; i < 6; i++) {
			open(web + (i % 2 == 0 ? "browse-a.html" : "browse-b.html?" + i), "page");
		}
		BrowserPage last = Browser.page();
		for (int i = 0; i < 6; i++) {
			Browser.key('7');
		}
		assertEquals(web + "browse-b.html?1", Browser.page().getUrl());
		for (int i = 0; i < 6; i++) {
			Browser.key('9');
		}
		// Forward must end on the same page object, not a reload.
		assertSame(last, Browser.page());
	}

	/** A word the page lacks: a message, and the page keeps its soft keys. */
	@Test
	public void findWithoutMatchSaysSo() throws Exception {
		open(web + "browse-b.html", "This is the second page.");
		Browser.softLeft();
		Browser.key('4');
		Browser.key('3');
		input("zebracorn");
		assertTrue(MainScreen.getInstance().getTopItem() instanceof MessageBox);
		Browser.softLeft();
		assertSame(Browser.page(), MainScreen.getInstance().getTopItem());
		assertNotSame(BrowserTab.reloadCommand, Browser.page().leftCommand);
	}

	/** Job 8: an address typed again with its closing slash is the same entry of the address list. */
	@Test
	public void addressWithClosingSlashIsListedOnce() {
		UrlHistory list = UrlHistory.getInstance();
		list.add("http://slash.example/", (byte) 0);
		// The host differs only in case; both forms must be stored as one entry, without the
		// closing slash.
		list.add("http://Slash.example/", (byte) 0);
		int n = 0;
		for (Object e : list.getAll()) {
			n += "http://slash.example".equals(((String[]) e)[1]) ? 1 : 0;
		}
		assertEquals(1, n);
	}

	/** Job 19: a picture asked for when the page's data is gone (released, or not come yet) is none, not a crash. */
	@Test
	public void pictureWithoutPageDataIsNone() {
		ImageCache pictures = new ImageCache();
		pictures.setOffset(0);
		// Two slots, none filled, so getImage gives null; decodeImage after releaseAll must return
		// without throwing.
		pictures.allocate(2);
		assertNull(pictures.getImage(0));
		pictures.releaseAll();
		pictures.decodeImage(0);
	}

	/** BrowserPage.setUrl: a colon in the path of an address without a port is part of the path. */
	@Test
	public void colonInThePathIsNoPort() throws Exception {
		open("http://t.webnest.example/a:b/news.gbz", "城市图书馆");
		assertEquals("http://t.webnest.example/a:b/news.gbz", Browser.page().getUrl());
	}

	/** ImageView: a picture named by a short path of the proxy's own (a.png) is taken below the proxy's address. */
	@Test
	public void pictureWithAShortPathIsTakenBelowTheProxy() throws Exception {
		ImageView picture = new ImageView("a.png", 0, 0, BrowserConfig.defaultFont);
		picture.screen = Browser.page();
		assertTrue(picture.applyCached(BrowserConfig.parseUrl + "a.png"));
	}

	/** Find in page with an empty word finds nothing, and returns. */
	@Test(timeout = 10000)
	public void findEmptyWordFindsNothing() throws Exception {
		open(web + "browse-b.html", "This is the second page.");
		// An empty word matches nothing.
		assertEquals(0, Browser.page().content.countMatches(""));
	}

	/** An in-page link to #bottom (a name whose hash code is negative) takes the focus, and FIRE scrolls to its anchor. */
	@Test
	public void inPageLinkScrollsToItsAnchor() throws Exception {
		open(web + "browse-anchor.html", "To the bottom");
		Browser.key(key(Canvas.DOWN));
		assertEquals("To the bottom", focusedText());
		Browser.fire();
		assertTrue(Host.await(2000, () -> Browser.page().getScrollY() > 0));
	}

	/** A panel without content (made so, or whose content was reset) takes the arrow keys without error. */
	@Test
	public void panelWithoutContentTakesArrowKeys() throws Exception {
		ScrollablePanel reset = new ScrollablePanel(new WidgetGroup(), 1, false);
		reset.reset();
		for (ScrollablePanel p : new ScrollablePanel[] { new ScrollablePanel(), reset }) {
			// false means the key was not consumed.
			assertFalse(p.dispatchEvent(key(Canvas.DOWN)));
			assertFalse(p.dispatchEvent(key(Canvas.UP)));
		}
	}

	/** In-page tabs wider than the bar, which scrolls to the highlighted one: a tap opens the tab drawn under it. */
	@Test
	public void tapOnScrolledInPageTabsHitsTheTabDrawnThere() throws Exception {
		TabBar2 bar = new TabBar2();
		for (int i = 0; i < 12; i++) {
			bar.addTab("标签页", "", i == 0);
		}
		bar.invalidate(true);
		bar.show();
		bar.selectLast();
		bar.paint(Image.createImage(bar.getWidth2(), bar.getHeight2()).getGraphics());
		// Tab width plus a 3-pixel gap.
		int w = ((Integer) bar.tabWidths.elementAt(0)).intValue() + 3;
		int end = bar.getWidth2() - 32 - 3; // where the last tab ends once scrolled into view
		// With w = 40 and a bar 240 wide: end = 205, tap at 205 − 80 − 20 = 105, inside tab 9 of
		// 0..11.
		bar.onPointerReleased(end - 2 * w - w / 2, 5); // the middle of the third tab from the end
		assertEquals(9, bar.selected2);
	}

	/** Address entry: suggestions that all fit, dragged up, stay put; a tap then picks the one under it. */
	@Test
	public void draggedShortSuggestionListKeepsTapsOnTheirEntry() throws Exception {
		footer('1');
		SearchInputCanvas entry = DxCommonBrowser.searchInput;
		String first = ((String[]) suggestions().elementAt(0))[1];
		// Rows are two lines plus 2 pixels; the list starts lineHeight + 4 below the entry. With
		// lineHeight 16: row 34, y = entry top + 37.
		int row = 2 * BrowserConfig.lineHeight + 2, x = 20;
		int y = entry.getY() + BrowserConfig.lineHeight + 4 + row / 2; // the middle of the first suggestion
		// Press two rows lower and drag up to the first row; a list that fits must not scroll, so
		// the next tap picks the first suggestion.
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y + 2 * row);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerDragged(x, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		assertTrue(entry.getTip(), Host.await(3000, () -> first.equals(entry.getTip())));
		// Back to the browser, so later tests start from a page.
		entry.showBrowser();
	}
}
