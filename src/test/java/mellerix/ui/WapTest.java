package mellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import mellerix.Browser;
import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.Host;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Direct WAP: WML decks fetched from the origin server (issue 8). */
public class WapTest {
	/**
	 * Port 0 lets the system pick a free port, so base is known only after the server starts.
	 */
	static String base;
	/** What the WAP server received: "METHOD path cookie=.. enc=.. body=.." per request. */
	static final List<String> got = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
		HttpServer wap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		wap.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			String enc = x.getRequestHeaders().getFirst("Accept-Encoding");
			String body = new String(readAll(x.getRequestBody()), "UTF-8");
			got.add(x.getRequestMethod() + " " + path + " cookie=" + x.getRequestHeaders().getFirst("Cookie") + " enc="
					+ enc + " body=" + body);
			// wap-sub/ serves the same files one folder down, so relative addresses can be checked
			// against another deck folder.
			File f = new File("src/test/resources/web", path.replace("/wap-sub/", "/")); // wap-sub/: the same pages a folder down
			byte[] out = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			if (path.equals("/wap-echo.wml")) {
				out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><wml><card title=\"回音\"><p>收到:"
						+ URLDecoder.decode(body, "UTF-8") + "</p></card></wml>").getBytes("UTF-8");
			} else if (path.equals("/wap-cookie.wml")) {
				x.getResponseHeaders().add("Set-Cookie", "wapid=42; path=/");
			} else if (path.equals("/wap-sub/wap-cookie.wml")) { // the same deck, with a cookie for another site's domain
				x.getResponseHeaders().add("Set-Cookie", "planted=1; domain=wap.webnest.example; path=/");
			}
			x.getResponseHeaders().set("Content-Type", path.endsWith(".wml") ? "text/vnd.wap.wml; charset=utf-8"
					: path.endsWith(".wmlc") ? "application/vnd.wap.wmlc"
							: path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
			// Only .wml answers are compressed, and only when the request accepts gzip;
			// deckCardSecondDeckAndForm checks the header was sent.
			if (out != null && path.endsWith(".wml") && enc != null && enc.indexOf("gzip") >= 0) {
				ByteArrayOutputStream z = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(z);
				gz.write(out);
				gz.close();
				out = z.toByteArray();
				x.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(out != null ? 200 : 404, out != null ? out.length : -1);
			if (out != null) {
				x.getResponseBody().write(out);
			}
			x.close();
		});
		wap.start();
		base = "http://127.0.0.1:" + wap.getAddress().getPort() + "/";
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops at end of stream, where read returns -1.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** The component's text, links as text->href, one widget a line. */
	static String text(Component c) {
		StringBuffer sb = new StringBuffer();
		dump(c, sb);
		return sb.toString();
	}

	private static void dump(Component c, StringBuffer sb) {
		// Groups are walked rather than printed, so only leaf widgets give lines.
		if (c instanceof WidgetGroup) {
			WidgetGroup g = (WidgetGroup) c;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChild(i), sb);
			}
			return;
		}
		if (c == null) {
			return;
		}
		String t = null;
		try {
			// The text is read from a private field. If that fails, the line shows "null" and the
			// class name and link are still there.
			Field f = TextItem.class.getDeclaredField("text2");
			f.setAccessible(true);
			t = c instanceof TextItem ? (String) f.get(c) : null;
		} catch (Exception e) {
		}
		sb.append(c.getClass().getSimpleName()).append(':').append(t);
		if (c.getDefaultCommand() != null) {
			sb.append("->").append(c.getDefaultCommand().getText());
		}
		sb.append('\n');
	}

	static String pageText() {
		return Browser.page() == null ? "" : text(Browser.page().getContent());
	}

	static boolean awaitText(final String part) throws InterruptedException {
		return Host.await(10000, () -> pageText().indexOf(part) >= 0
				&& (Browser.tab().getRequest() == null || !Browser.tab().getRequest().isRunning()));
	}

	/** Opens an address as the address bar does. */
	static void open(String url) throws Exception {
		DxCommonBrowser.instance.handleCommand(url, (byte) 3);
		// The message lists the top item, the shown URL and every request received, so a wait that
		// runs out shows where loading stopped.
		assertTrue(url + " top " + MainScreen.getInstance().getTopItem() + " page " + Browser.page().getUrl() + " " + got,
				Browser.awaitUrl(url, 10000));
	}

	/** Moves the focus down to the link with this address (or widget of this kind / text) and presses FIRE. */
	static void follow(String what) throws Exception {
		for (int i = 0; i < 40; i++) {
			Component c = Browser.focused();
			// Checked before each step, so a widget that already has the focus is taken without
			// moving. At most 40 steps are taken before giving up with the page's text.
			if (c != null && (c.getDefaultCommand() != null && what.equals(c.getDefaultCommand().getText())
					|| c.getClass().getSimpleName().equals(what) || text(c).startsWith("ValueItem:" + what))) {
				Browser.fire();
				return;
			}
			Browser.key(MainScreen.getInstance().getKeyCode(Canvas.DOWN));
		}
		throw new AssertionError("no " + what + " in\n" + pageText());
	}

	/** Types into the text box a focused input field opened, and confirms. */
	static void type(String s) throws Exception {
		assertTrue(Host.await(3000, () -> Display.getDisplay(DxCommonBrowser.instance).getCurrent() instanceof InputBox));
		InputBox box = (InputBox) Display.getDisplay(DxCommonBrowser.instance).getCurrent();
		box.setString(s);
		Field ok = InputBox.class.getDeclaredField("submitCommand");
		ok.setAccessible(true);
		// Fires the box's private submit command as if it had been picked, so no soft key layout
		// is involved.
		box.commandAction((Command) ok.get(box), box);
	}

	/** Opens the main menu with the left soft key and picks items by their number keys. */
	static void menu(int... keys) throws Exception {
		Browser.softLeft();
		for (int k : keys) {
			Thread.sleep(300);
			// Digit key codes follow KEY_NUM0 in order: 5 gives KEY_NUM0 + 5, the code of '5'. The
			// 300 ms pauses let each menu open before the next digit.
			Browser.key(Canvas.KEY_NUM0 + k);
		}
		Thread.sleep(300);
	}

	static int count(String request) {
		int n = 0;
		// Iterating a synchronized list needs its lock even though single calls do not.
		synchronized (got) {
			for (String s : got) {
				n += s.startsWith(request) ? 1 : 0;
			}
		}
		return n;
	}

	/**
	 * The newest matching request, or null when none matches.
	 */
	static String last(String request) {
		synchronized (got) {
			for (int i = got.size() - 1; i >= 0; i--) {
				if (got.get(i).startsWith(request)) {
					return got.get(i);
				}
			}
		}
		return null;
	}

	/** Job 10: a deck fetched directly (gzip), a link to its second card, to a second deck, a WML form posted. */
	@Test
	public void deckCardSecondDeckAndForm() throws Exception {
		open(base + "wap-deck.wml");
		assertTrue(awaitText("第一张卡片第30行"));
		assertTrue(last("GET /wap-deck.wml"), last("GET /wap-deck.wml").indexOf("enc=gzip") > 0);
		assertEquals("WAP首页", Browser.page().getLabel());
		follow("#two");
		// Following #two must scroll the same page down to that card instead of loading anything.
		assertTrue("scrolled to card two", Host.await(3000, () -> Browser.page().getScrollY() > 0));
		follow("wap-second.wml");
		assertTrue(Browser.awaitUrl("wap-second.wml", 10000));
		assertTrue(awaitText("第二副牌的内容"));

		open(base + "wap-form.wml");
		follow("TextInputField");
		type("小明");
		follow("提交");
		assertTrue(Browser.awaitUrl("wap-echo.wml", 10000));
		assertTrue(pageText(), awaitText("收到:who=小明&kind=wml"));
		// The typed text reaches the server as UTF-8 bytes, percent-encoded.
		assertTrue(last("POST /wap-echo.wml").endsWith("body=who=%e5%b0%8f%e6%98%8e&kind=wml"));
	}

	/** Job 15: a timer card moves on by itself; auto-refresh (command 43) reloads the WML page after 30 s. */
	@Test
	public void timerCardAndAutoRefresh() throws Exception {
		open(base + "wap-timer.wml");
		assertTrue(awaitText("一秒后自动跳转"));
		assertTrue(Browser.awaitUrl("wap-second.wml", 5000));
		assertTrue(awaitText("第二副牌的内容"));
		final int before = count("GET /wap-second.wml");
		final BrowserPage timed = Browser.page();
		// The first 系统 › 自动刷新 turns refreshing on and shows a box; the second turns it off.
		menu(5, 3); // 系统 › 自动刷新
		assertTrue(MainScreen.getInstance().getTopItem() instanceof MessageBox);
		Browser.softLeft();
		// Waits 36 s, which is the 30 s period plus some margin.
		assertTrue(Host.await(36000, () -> count("GET /wap-second.wml") > before));
		// A reload makes a new page object, so the old one must be gone.
		assertTrue(Host.await(5000, () -> Browser.page() != timed && pageText().indexOf("第二副牌的内容") >= 0));
		assertTrue("the reloaded page refreshes again", Host.await(3000, () -> Browser.page().refreshTimer != null));
		menu(5, 3);
		Browser.softLeft();
		assertTrue(Browser.page().refreshTimer == null);
	}

	/** Job 38: the help page from the main menu is the jar's /help.wml. */
	@Test
	public void helpPage() throws Exception {
		menu(6); // 帮助
		assertTrue(awaitText("快捷键"));
		assertEquals("帮助", Browser.page().getLabel());
	}

	/** Job 20 (Set-Cookie): a cookie the WAP server sets goes back to it and is saved for the next start. */
	@Test
	public void cookieSetSentBackAndSaved() throws Exception {
		open(base + "wap-cookie.wml");
		follow("wap-second.wml");
		assertTrue(Browser.awaitUrl("wap-second.wml", 10000));
		// The next request to the same server must carry the cookie.
		assertTrue(last("GET /wap-second.wml"), last("GET /wap-second.wml").indexOf("cookie=wapid=42;") > 0);
		BrowserHelper.saveCookies(); // what exitApp does first
		String saved = new String(RecordStoreHelper.getInstance().read("dxsavecookie_4"), "UTF-8");
		assertTrue(saved, saved.indexOf("127.0.0.1") >= 0 && saved.indexOf("wapid") > 0 && saved.indexOf("42") > 0);
	}

	/** Answers that are no WML: HTML goes to the proxy, other types to the download dialog. */
	@Test
	public void htmlToProxyOtherContentToDownload() throws Exception {
		open(base + "wap-links.wml");
		follow("wap-page.html");
		assertTrue(Browser.awaitUrl("wap-page.html", 10000));
		assertTrue(awaitText("这是一张HTML网页"));
		// The first GET is the direct try; when it returns HTML, the same address is fetched again
		// through the proxy.
		assertEquals("direct try, then the proxy fetched it", 2, count("GET /wap-page.html"));
		open(base.replace("127.0.0.1", "wap.webnest.example") + "wap-page.html"); // a wap. host is fetched directly too
		assertTrue(awaitText("这是一张HTML网页"));
		// A host starting with wap. also gives two requests, making four in all.
		assertEquals(4, count("GET /wap-page.html"));

		open(base + "wap-links.wml");
		follow("wap-file.bin");
		assertTrue(Host.await(10000, () -> MainScreen.getInstance().getTopItem() instanceof Resource));
		Resource dialog = (Resource) MainScreen.getInstance().getTopItem();
		assertEquals("wap-file.bin", dialog.fileNameItem.getValue());
		assertEquals(base + "wap-file.bin", dialog.url);
		Browser.softRight();
		assertTrue(Host.await(3000, () -> !(MainScreen.getInstance().getTopItem() instanceof Resource)));
	}

	/** Binary WML (WMLC) is read by the WBXML parser; onenterforward goes on to an address relative to its deck. */
	@Test
	public void wmlcAndOnEnterForward() throws Exception {
		open(base + "wap-bin.wmlc");
		assertTrue(awaitText("WMLC内容"));
		assertEquals("二进制卡片", Browser.page().getLabel());
		assertTrue(pageText(), pageText().indexOf("下一副->wap-second.wml") >= 0);
		DxCommonBrowser.instance.handleCommand(base + "wap-sub/wap-enter.wml", (byte) 3);
		assertTrue(Browser.awaitUrl("wap-sub/wap-second.wml", 10000));
		// The deck that forwards on entry must be fetched only once.
		assertEquals(1, count("GET /wap-sub/wap-enter.wml"));
	}

	/** Job 20: a cookie a site sets for another site's domain is not kept. */
	@Test
	public void cookieForAnotherDomainIsRefused() throws Exception {
		open(base + "wap-sub/wap-cookie.wml");
		assertTrue(awaitText("服务器设置了一个Cookie"));
		// The cookie named a domain other than the one that sent it.
		assertTrue(BrowserConfig.cookies.toString(), BrowserConfig.cookies.toString().indexOf("planted") < 0);
	}

	/** Job 20: a cookie longer than 256 bytes comes back whole from the saved cookies (dxsavecookie_4). */
	@Test
	public void longCookieIsSavedWhole() throws Exception {
		// 300 characters, longer than the 256 bytes the test name refers to.
		char[] token = new char[300];
		Arrays.fill(token, 'z');
		BrowserHelper.setCookie("long.example", "/", "token", new String(token));
		BrowserHelper.saveCookies();
		BrowserConfig.cookies.removeAllElements();
		BrowserHelper.loadCookies();
		assertEquals("token=" + new String(token) + ";", String.valueOf(BrowserHelper.findCookie("long.example", "/")));
	}

	/** Job 10: a secure address (link, redirect, timer) is absolute, not put below the deck's folder. */
	@Test
	public void secureAddressIsAbsolute() {
		assertEquals("https://secure.example/login", BrowserHelper.resolveUrl("https://secure.example/login", base + "wap-deck.wml"));
	}

	/** Job 17 (WML form): a posted value with & or a space reaches the server as the one value typed. */
	@Test
	public void postedValuesAreUrlEncoded() throws Exception {
		open(base + "wap-form.wml");
		follow("TextInputField");
		type("A&B C");
		follow("提交");
		assertTrue(Browser.awaitUrl("wap-echo.wml", 10000));
		// & must become %26 and the space %20 so the value is not split or changed.
		assertTrue(last("POST /wap-echo.wml"), last("POST /wap-echo.wml").endsWith("body=who=A%26B%20C&kind=wml"));
	}

	/** A link with a variable takes the value of the input of that name. */
	@Test
	public void linkVariableTakesTheInputsValue() throws Exception {
		open(base + "wap-vars.wml");
		follow("wap-echo.wml?who=$(who)");
		assertTrue(Browser.page().getUrl(), Browser.awaitUrl("wap-echo.wml?who=xm", 10000));
	}

	/** A form in a charset the phone can't write is not sent empty: an error is shown and nothing goes. */
	@Test
	public void formInACharsetThePhoneLacksIsNotSentEmpty() throws Exception {
		open(base + "wap-charset.wml");
		int posts = count("POST /wap-echo.wml");
		follow("发送");
		assertTrue(Host.await(3000, () -> MainScreen.getInstance().getTopItem() instanceof MessageBox));
		assertEquals(mellerix.UiStrings.getErrorMessage(0), ((MessageBox) MainScreen.getInstance().getTopItem()).text);
		Browser.softLeft();
		// Gives a post that was sent anyway time to arrive before the count is compared.
		Thread.sleep(1000);
		assertEquals(posts, count("POST /wap-echo.wml"));
	}

	static String odd;

	/** A WAP server whose /loop-a.wml and /loop-b.wml redirect to each other and whose /cut.wml ends halfway. */
	static synchronized String odd() throws Exception {
		// Created once and shared by the tests that need it; its requests go into the same got
		// list.
		if (odd == null) {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s.createContext("/", x -> {
				String path = x.getRequestURI().getPath();
				got.add("GET " + path);
				if (path.startsWith("/loop-")) {
					x.getResponseHeaders().set("Location", path.equals("/loop-a.wml") ? "/loop-b.wml" : "/loop-a.wml");
					// A redirect with no body, each address pointing to the other.
					x.sendResponseHeaders(302, -1);
				} else {
					byte[] deck = Files.readAllBytes(new File("src/test/resources/web/wap-deck.wml").toPath());
					x.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml");
					x.sendResponseHeaders(200, deck.length);
					// Content-Length promises the whole deck, but only half is written before the
					// exchange is closed.
					x.getResponseBody().write(deck, 0, deck.length / 2); // the connection ends halfway
				}
				x.close();
			});
			s.start();
			odd = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		}
		return odd;
	}

	static boolean idle() {
		return Browser.tab().getRequest() == null || !Browser.tab().getRequest().isRunning();
	}

	/** Two addresses that redirect to each other are given up after some rounds. */
	@Test
	public void redirectCircleEnds() throws Exception {
		DxCommonBrowser.instance.handleCommand(odd() + "loop-a.wml", (byte) 3);
		assertTrue(Host.await(5000, () -> count("GET /loop-") > 0));
		assertTrue(Host.await(15000, () -> idle()));
		// Visits to either loop address are bounded at twelve.
		assertTrue("" + count("GET /loop-"), count("GET /loop-") <= 12);
	}

	/** A deck the connection cuts short is not shown as a page: the page before it stays. */
	@Test
	public void deckCutShortIsNotShown() throws Exception {
		open(base + "wap-second.wml");
		DxCommonBrowser.instance.handleCommand(odd() + "cut.wml", (byte) 3);
		assertTrue(Host.await(5000, () -> count("GET /cut.wml") > 0));
		assertTrue(Host.await(10000, () -> idle()));
		// For 3 s the shown URL must never become cut.wml.
		assertTrue(pageText(), !Host.await(3000, () -> Browser.page().getUrl().indexOf("cut.wml") >= 0));
		assertTrue(pageText(), pageText().indexOf("第二副牌的内容") >= 0);
	}
}
