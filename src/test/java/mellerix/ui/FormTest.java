package mellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import com.sun.net.httpserver.HttpServer;

import mellerix.Browser;
import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.Host;
import mellerix.browser.RecordStoreHelper;
import mellerix.ui2.ActionButton;
import mellerix.ui2.BaseItem;
import mellerix.ui2.ComboBox;
import mellerix.ui2.RadioBox;

import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.WebnestServer;

/**
 * Forms on pages that come through the stand-in proxy, remembered passwords, cookies, auto-login and the
 * clear-data commands, against a loopback site that echoes what it receives.
 */
public class FormTest {
	static String base;
	/** What the site received: "METHOD path?query cookie=... body=..." per request. */
	static final List<String> got = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
		site();
	}

	/** The site: pages of src/test/resources/web, /echo and /login echo the form (/login sets a cookie). */
	static void site() throws Exception {
		// Port 0 lets the system choose a free port, read back into base.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", x -> {
			String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
			// The body is read before anything else, so every request is logged with it, including
			// those that get a 404.
			String body = new String(readAll(x.getRequestBody()), "UTF-8"), cookie = x.getRequestHeaders().getFirst("Cookie");
			got.add(x.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " cookie=" + cookie + " body=" + body);
			// Resolved against the working directory, so tests must run from the project root.
			File f = new File("src/test/resources/web", path);
			byte[] out = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			String type = "text/html; charset=utf-8";
			try {
				if (path.equals("/echo") || path.equals("/login")) {
					StringBuilder s = new StringBuilder("<html><head><title>回音</title></head><body>");
					// A POST echoes its body, and a GET echoes its query. "user=a&pass=b" gives
					// one line per pair, each URL-decoded.
					for (String kv : (body.isEmpty() ? query == null ? "" : query : body).split("&")) {
						s.append("<p>").append(URLDecoder.decode(kv, "UTF-8")).append("</p>");
					}
					out = s.append("<p>cookie=").append(cookie).append("</p></body></html>").toString().getBytes("UTF-8");
					if (path.equals("/login")) {
						x.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
					}
				} else if (path.equals("/form-captcha")) { // sent in the proxy's own format: a captcha in a form
					type = "application/octet-stream";
					out = container(0, cat(pageUrl(path), rec(19, attrs(), "验证码"),
							rec(0xF00A, attrs(32769, base + "echo", 19, 2, 20, 0, 32779, "utf-8"), cat(
									rec(9, attrs(32771, "user", 32773, "xm"), null),
									rec(30, attrs(32771, "code", 32769, base + "captcha.png"), null),
									rec(27, attrs(32771, "go", 32773, "提交"), null))),
							rec(1, attrs(32769, base + "echo?out=1", 32789, "{logout}"), "退出登录")));
				} else if (path.equals("/captcha.png")) {
					ByteArrayOutputStream png = new ByteArrayOutputStream();
					// Type 1 is TYPE_INT_RGB.
					javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 16, 1), "png", png);
					out = png.toByteArray();
					type = "image/png";
					// The form must send this cookie back, which shows the picture's cookie went
					// with it.
					x.getResponseHeaders().add("Set-Cookie", "cap=7; Path=/");
				} else if (path.equals("/form-autologin")) { // params 101 (auto-login on) and 120 (its address)
					type = "application/octet-stream";
					out = container(0, cat(pageUrl(path), rec(19, attrs(), "已登录"), rec(1, attrs(), "欢迎回来"),
							rec(33, attrs(16386, 101, 32773, "1"), null),
							rec(33, attrs(16386, 120, 32773, base + "autologin"), null)));
				} else if (path.equals("/autologin")) { // read off-screen (flag 1 segment)
					type = "application/octet-stream";
					out = container(1, rec(22, attrs(32771, "auto", 32773, "1", 32792, "127.0.0.1"), null));
				}
			} catch (Exception e) {
				// The handler may throw only IOException, so other errors are wrapped in one.
				throw new java.io.IOException(e);
			}
			x.getResponseHeaders().set("Content-Type", type);
			// Length -1 sends a 404 with no body.
			x.sendResponseHeaders(out != null ? 200 : 404, out != null ? out.length : -1);
			if (out != null) {
				x.getResponseBody().write(out);
			}
			x.close();
		});
		web.start();
		base = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
	}

	// ------------------------------------------------------------ the proxy's page format

	/** Attributes: numbers sized by code (1, 2, 4 bytes), codes from 32767 on UTF-8 strings. */
	static byte[] attrs(Object... codeValue) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < codeValue.length; i += 2) {
			int code = (Integer) codeValue[i];
			le(b, code, 2);
			// Codes from 32767 up carry a UTF-8 string with a u16 byte count. For example, "go"
			// gives 2 bytes of length and 2 of text.
			if (code >= 32767) {
				byte[] s = ((String) codeValue[i + 1]).getBytes("UTF-8");
				le(b, s.length, 2);
				b.write(s);
			} else {
				// The value width follows the code: below 8191 one byte, below 16383 two bytes,
				// else four. 16386 with 101 takes 2 + 4 bytes.
				le(b, (Integer) codeValue[i + 1], code < 8191 ? 1 : code < 16383 ? 2 : 4);
			}
		}
		return b.toByteArray();
	}

	static void le(ByteArrayOutputStream b, long v, int n) {
		for (int i = 0; i < n; i++) {
			// Low byte first, and write keeps only the low 8 bits. Writing 0x1234 in 2 bytes gives
			// 34 12.
			b.write((int) (v >> (8 * i)));
		}
	}

	/** u16 code, u16 attribute bytes, i32 body bytes, attributes, body (text as UTF-16LE). */
	static byte[] rec(int code, byte[] attrs, Object body) throws Exception {
		// A String body goes as UTF-16LE, and null as no body. So "验证码" gives 6 body bytes, and
		// the record is 8 + 6 = 14 bytes with no attributes.
		byte[] bb = body instanceof String ? ((String) body).getBytes("UTF-16LE") : body == null ? new byte[0] : (byte[]) body;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le(b, code, 2);
		le(b, attrs.length, 2);
		le(b, bb.length, 4);
		b.write(attrs);
		b.write(bb);
		return b.toByteArray();
	}

	static byte[] cat(byte[]... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p);
		}
		return b.toByteArray();
	}

	/** Container with one zlib segment: magic, length, count, flag << 28 | offset, segment. */
	static byte[] container(int flag, byte[] records) throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z);
		d.write(records);
		// Closing finishes the zlib stream. z.size() below needs the whole compressed segment.
		d.close();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		le(b, 3236452, 4);
		// The header is 4 + 4 + 2 + 4 = 14 bytes, so this is the total length of the container.
		le(b, 14 + z.size(), 4);
		le(b, 1, 2);
		// The flag sits in the top 4 bits, and the low bits give the offset, 14. Flag 1 gives
		// 0x1000000E.
		le(b, (long) flag << 28 | 14, 4);
		b.write(z.toByteArray());
		return b.toByteArray();
	}

	static byte[] pageUrl(String path) throws Exception {
		java.net.URL u = new java.net.URL(base);
		// The page's own address, split into scheme, host, port and path strings.
		return rec(20, attrs(32784, "http", 32786, u.getHost(), 32787, String.valueOf(u.getPort()), 32788, path), null);
	}

	// ------------------------------------------------------------ driving the browser

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops on -1 at end of stream, and also on a read of 0.
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** Opens an address as the address bar does, and waits for it. */
	static void open(String path) throws Exception {
		DxCommonBrowser.instance.handleCommand(base + path, (byte) 3);
		assertTrue(path, Browser.awaitUrl(path, 10000));
		Thread.sleep(300);
	}

	/** The page's widgets, one a line. */
	static String text(Component c) {
		StringBuffer sb = new StringBuffer();
		dump(c, sb);
		return sb.toString();
	}

	private static void dump(Component c, StringBuffer sb) {
		if (c instanceof BaseItem) {
			sb.append(((BaseItem) c).getTitle()).append('=').append(((BaseItem) c).getValue()).append('\n');
		} else if (c instanceof TextItem) {
			sb.append(((TextItem) c).getTextPrefix(-1)).append('\n');
		} else if (c instanceof ComboBox) {
			dump(((ComboBox) c).getListBox(), sb);
		}
		// Children are walked after the item itself, so a group's title line comes before its
		// contents.
		for (int i = 0; c instanceof WidgetGroup && i < ((WidgetGroup) c).getChildCount(); i++) {
			dump(((WidgetGroup) c).getChild(i), sb);
		}
	}

	static String pageText() {
		return text(Browser.page().getContent());
	}

	static void key(int gameAction) throws Exception {
		Browser.key(MainScreen.getInstance().getKeyCode(gameAction));
	}

	interface Is {
		boolean is(Component c);
	}

	/** Moves the focus down, as the d-pad does, to the first widget that matches. */
	static Component focus(Is is) throws Exception {
		// At most 40 presses, then it fails with the page's text.
		for (int i = 0; i < 40; i++) {
			Component c = Browser.focused();
			if (c != null && is.is(c)) {
				return c;
			}
			key(Canvas.DOWN);
		}
		throw new AssertionError("not found in\n" + pageText());
	}

	static Component field(final String name) throws Exception {
		return focus(c -> c instanceof BaseItem && name.equals(((BaseItem) c).getTitle()));
	}

	/** FIRE on the focused text field, the text typed in the input box, OK. */
	static void type(String s) throws Exception {
		Browser.fire();
		// FIRE on a text field opens a separate InputBox screen. The text is set there, not on the
		// field.
		assertTrue(Host.await(3000, () -> Display.getDisplay(DxCommonBrowser.instance).getCurrent() instanceof InputBox));
		InputBox box = (InputBox) Display.getDisplay(DxCommonBrowser.instance).getCurrent();
		box.setString(s);
		// Looked up by name, so renaming that field in InputBox breaks this helper.
		Field ok = InputBox.class.getDeclaredField("submitCommand");
		ok.setAccessible(true);
		box.commandAction((Command) ok.get(box), box);
		Thread.sleep(300);
	}

	/** Main menu (left soft key), then the numbered entries. */
	static void menu(char... keys) throws Exception {
		Browser.softLeft();
		for (char k : keys) {
			Browser.key(k);
		}
		Thread.sleep(300);
	}

	static String last() {
		return got.get(got.size() - 1);
	}

	static String store(String name) {
		byte[] b = RecordStoreHelper.getInstance().read(name);
		// null when the store is missing, unlike FilesTest's helper, which gives "". Decoded with
		// the platform charset.
		return b == null ? null : new String(b);
	}

	static int pages() {
		int n = 0;
		for (String[] e : BrowserConfig.historyEntries) {
			// Only entries whose second element is set count as pages.
			n += e[1] != null ? 1 : 0;
		}
		return n;
	}

	// ------------------------------------------------------------ jobs

	/** Job 17: every kind of field filled, the form sent through the proxy, the site's echo shown. */
	@Test
	public void formWithEveryKindOfFieldReachesTheSite() throws Exception {
		open("form-all.html");
		field("user");
		type("小明");
		field("note");
		type("第一行\n第二行");
		field("agree");
		Browser.fire();
		focus(c -> c instanceof RadioBox && "L".equals(((RadioBox) c).getValue()));
		Browser.fire();
		focus(c -> c instanceof ComboBox);
		Browser.fire(); // drop-down on 绿, down to 蓝
		key(Canvas.DOWN);
		Browser.fire();
		field("day");
		Browser.fire(); // calendar on today, one day on
		assertTrue(MainScreen.getInstance().getTopItem() instanceof CalendarView);
		key(Canvas.RIGHT);
		Browser.fire();
		// 86,400,000 ms is one day, matching one RIGHT press in the calendar.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(day, ((BaseItem) field("day")).getValue());
		field("go");
		Browser.fire();
		assertTrue(Browser.awaitUrl("/echo", 10000));
		// Values go percent-encoded UTF-8. 小明 is %E5%B0%8F%E6%98%8E, and the note keeps its
		// newline as %0A.
		assertTrue(last(), last().startsWith("POST /echo ") && last().endsWith(" body=user=%E5%B0%8F%E6%98%8E&agree=yes&size=L&color=b&day="
				+ day + "&go=%E6%8F%90%E4%BA%A4&note=%E7%AC%AC%E4%B8%80%E8%A1%8C%0A%E7%AC%AC%E4%BA%8C%E8%A1%8C"));
		assertTrue(pageText(), pageText().startsWith("user=小明\nagree=yes\nsize=L\ncolor=b\nday=" + day));
	}

	/** Job 18: a form with one password asks to remember it; the next visit finds it filled in. */
	@Test
	public void loginIsRememberedAndFilledInOnTheNextVisit() throws Exception {
		open("form-login.html");
		field("user");
		type("xiaoming");
		field("pass");
		type("secret");
		focus(c -> c instanceof ActionButton);
		Browser.fire();
		// A form with one password asks whether to save it before it is sent. The left soft key
		// answers yes.
		assertTrue(MainScreen.getInstance().getTopItem() instanceof MessageBox); // 是否保存密码?
		Browser.softLeft();
		assertTrue(Browser.awaitUrl("/login", 10000));
		assertTrue(last(), last().endsWith("body=user=xiaoming&pass=secret"));
		open("form-login.html");
		assertEquals("用户 \nuser=xiaoming\n密码 \npass=secret\nnull=登录\n", pageText());
	}

	/** Job 20: a cookie one page sets goes with the next request. */
	@Test
	public void cookieFromOnePageGoesWithTheNextRequest() throws Exception {
		open("login?who=a");
		assertTrue(BrowserConfig.cookies.toString(), BrowserConfig.cookies.toString().indexOf("sid=abc123") >= 0);
		open("echo?next=1");
		assertTrue(last(), last().startsWith("GET /echo?next=1 cookie=sid=abc123"));
	}

	/** Job 34: the menu's clear-cookies and clear-history commands empty what they name. */
	@Test
	public void clearingCookiesAndHistoryFromTheMenu() throws Exception {
		open("login?who=b");
		open("echo?seen=1");
		assertTrue(pages() > 0);
		menu('4', '4', '2'); // 工具 > 清除 > 清除Cookie
		Browser.softLeft();
		menu('4', '4', '3'); // 工具 > 清除 > 清除历史记录
		Browser.softLeft();
		assertEquals(0, BrowserConfig.cookies.size());
		assertNull(store("dxsavecookie_4"));
		// After clearing, the auto-login store holds a single space, not nothing.
		assertEquals(" ", store("dxautologin_4"));
		assertEquals(0, pages());
		assertNull(store("dxhistory_4"));
		assertNull(store("dxurllist_4"));
		open("echo?after=1");
		assertTrue(last(), last().startsWith("GET /echo?after=1 cookie=null"));
	}

	/** Job 6 (two starts over the same record stores): param 120 of a page is called at the next start. */
	public static void main(String[] args) throws Exception {
		// Run in its own JVM. args[0] is the run number and args[1] is the site's base address.
		base = args[1];
		Browser.startBrowser("file");
		if (args[0].equals("1")) {
			open("form-autologin");
			open("form-login.html");
			field("user");
			type("xiaoming");
			field("pass");
			type("secret");
			focus(c -> c instanceof ActionButton);
			Browser.fire();
			Browser.softLeft(); // remember the password
			Browser.awaitUrl("/login", 10000);
			menu('7'); // 退出
			Browser.softLeft();
			// The saved login must reach the record store before the process exits, or run 2 finds
			// nothing.
			Host.await(5000, () -> RecordStoreHelper.getInstance().read("dxforminfo_4") != null);
		} else {
			open("form-login.html");
			// Exit code 2 tells the parent test that the saved login was not filled in.
			System.exit(pageText().indexOf("user=xiaoming\n密码 \npass=secret") >= 0 ? 0 : 2);
		}
		System.exit(0);
	}

	@Test
	public void autoLoginAddressIsCalledAtTheNextStartAndTheLoginIsKept() throws Exception {
		File home = Files.createTempDirectory("webnest").toFile();
		for (int run = 1; run <= 2; run++) {
			int before = got.size();
			// Both runs share one temporary user.home, so the second start reads the record stores
			// the first one wrote.
			Process p = new ProcessBuilder("java", "-Djdk.net.hosts.file=run/hosts", "-Duser.home=" + home,
					"-cp", System.getProperty("java.class.path"), FormTest.class.getName(), "" + run, base).inheritIO().start();
			assertEquals("run " + run + " (2: the login was not filled in)", 0, p.waitFor());
			String requests = got.subList(before, got.size()).toString();
			// Only the second start calls the auto-login address. Run 1 just records it.
			assertEquals(requests, run == 2, requests.indexOf("GET /autologin?uid=") >= 0);
		}
	}

	// ------------------------------------------------------------ rules the jobs rest on

	/** Reset gives back what the page came with: text, boxes, radio group, select. */
	@Test
	public void resetRestoresTheValuesThePageCameWith() throws Exception {
		open("form-all.html");
		String fresh = pageText();
		field("user");
		type("小明");
		field("agree");
		Browser.fire();
		focus(c -> c instanceof RadioBox && "L".equals(((RadioBox) c).getValue()));
		Browser.fire();
		focus(c -> c instanceof ComboBox);
		Browser.fire();
		key(Canvas.DOWN);
		Browser.fire();
		assertTrue(!fresh.equals(pageText()));
		focus(c -> c instanceof ActionButton && ((ActionButton) c).getCommand() == 3);
		Browser.fire();
		// Values the page came without read as null before editing and as "" after a reset.
		assertEquals(fresh.replace("user=null", "user=").replace("day=null", "day="), pageText());
		field("go");
		Browser.fire();
		assertTrue(Browser.awaitUrl("/echo", 10000));
		assertTrue(last(), last().indexOf("body=user=&size=S&color=g&day=&go=") > 0);
	}

	/** A required field left empty stops the form (请填写必填项) and nothing is sent; filled in, both fields go. */
	@Test
	public void emptyRequiredFieldStopsTheForm() throws Exception {
		open("form-required.html");
		field("memo");
		type("备注");
		int sent = got.size();
		focus(c -> c instanceof ActionButton);
		Browser.fire();
		Component top = MainScreen.getInstance().getTopItem();
		assertEquals(mellerix.UiStrings.getErrorMessage(12), top instanceof MessageBox ? ((MessageBox) top).text : null);
		Browser.softLeft();
		// Gives a wrongly sent request time to reach the site before the count is compared.
		Thread.sleep(1000);
		assertEquals("nothing sent", sent, got.size());
		// The required field sits above memo, so one UP reaches it.
		key(Canvas.UP);
		type("小明");
		focus(c -> c instanceof ActionButton);
		Browser.fire();
		assertTrue(Browser.awaitUrl("/echo", 10000));
		assertTrue(last(), last().endsWith("body=memo=%E5%A4%87%E6%B3%A8&name=%E5%B0%8F%E6%98%8E"));
	}

	/** A form with a file field goes by widget indexes (records 7/25); a select sends its chosen option. */
	@Test
	public void formWithAFileFieldIsSentByWidgetIndexes() throws Exception {
		open("form-indexed.html");
		field("go");
		Browser.fire();
		assertTrue(Browser.awaitUrl("/echo", 10000));
		assertTrue(last(), last().endsWith("body=user=%E5%B0%8F%E7%BA%A2&agree=yes&color=g&go=%E4%B8%8A%E4%BC%A0"));
	}

	/** Captcha: the picture comes when the field gets the focus, its cookie goes with the form;
	 *  a {logout} link drops the site's cookies and the auto-login. */
	@Test
	public void captchaAndLogoutLink() throws Exception {
		open("form-captcha");
		field("code");
		assertTrue(Host.await(5000, () -> got.toString().indexOf("GET /captcha.png") >= 0));
		assertTrue(Host.await(5000, () -> BrowserConfig.cookies.toString().indexOf("cap=7") >= 0));
		type("1234");
		field("go");
		Browser.fire();
		assertTrue(Browser.awaitUrl("/echo", 10000));
		assertTrue(last(), last().matches("POST /echo cookie=.*cap=7.* body=user=xm&code=1234&go=.*"));
		open("form-captcha");
		focus(c -> c instanceof TextItem && "退出登录".equals(((TextItem) c).getTextPrefix(-1)));
		Browser.fire();
		assertTrue(Host.await(5000, () -> BrowserConfig.cookies.toString().indexOf("cap=7") < 0));
		assertEquals(" ", store("dxautologin_4"));
		assertTrue(!BrowserConfig.cacheEnabled);
	}

	/** Clear all (56) forgets the saved passwords too; declining the prompt saves none. */
	@Test
	public void clearAllForgetsPasswordsAndNoKeepsThemForgotten() throws Exception {
		menu('4', '4', '1'); // 工具 > 清除 > 清除全部
		Browser.softLeft();
		open("form-login.html");
		assertEquals("用户 \nuser=null\n密码 \npass=null\nnull=登录\n", pageText());
		field("user");
		type("xiaoming");
		field("pass");
		type("secret");
		focus(c -> c instanceof ActionButton);
		Browser.fire();
		Browser.softRight(); // 否
		assertTrue(Browser.awaitUrl("/login", 10000));
		assertTrue(last(), last().endsWith("body=user=xiaoming&pass=secret"));
		open("form-login.html");
		assertEquals("用户 \nuser=null\n密码 \npass=null\nnull=登录\n", pageText());
	}

	/** Request records carry their own size (int32 type, int32 size): each pair, an empty page address, a nameless file. */
	@Test
	public void requestRecordsCarryTheirOwnSize() throws Exception {
		mellerix.net2.PacketWriter w = new mellerix.net2.PacketWriter();
		java.util.Vector pairs = new java.util.Vector();
		pairs.addElement(new String[] { "a", "1" });
		pairs.addElement(new String[] { "b", "22" });
		w.writePairs(pairs);
		w.writeStringInt("", 5);
		w.writeBytesWithName(3, new byte[] { 9, 9 }, "");
		byte[] b = w.toByteArray();
		String types = "";
		int p = 0;
		// Each record is an 8-byte header followed by a body of the size at offset 4. Only the low
		// byte of the type and of the size is read, so this holds only for types and bodies under
		// 256.
		for (; p + 8 <= b.length; p += 8 + (b[p + 4] & 0xff)) {
			types += b[p] + " ";
		}
		assertEquals("21 21 7 27 ", types);
		// p must land exactly on the end: the records fill the buffer with nothing left over.
		assertEquals(b.length, p);
	}

	/** An option taken out of the drop-down (left soft key) leaves the choice on 绿; picking 蓝 then sends 蓝 alone. */
	@Test
	public void optionTakenOutOfTheDropDownKeepsTheChoice() throws Exception {
		open("form-all.html");
		focus(c -> c instanceof ComboBox);
		Browser.fire(); // drop-down on 绿
		key(Canvas.UP);
		Browser.softLeft(); // 红 taken out
		Browser.softRight();
		Browser.fire(); // drop-down again, on 绿
		key(Canvas.DOWN);
		Browser.fire();
		field("go");
		Browser.fire();
		assertTrue(Browser.awaitUrl("/echo", 10000));
		assertTrue(last(), last().indexOf("&color=b&") > 0 && last().indexOf("color=g") < 0);
	}

	/** An option is measured and drawn in the font it is given. */
	@Test
	public void optionTakesTheFontItIsGiven() throws Exception {
		javax.microedition.lcdui.Font large = javax.microedition.lcdui.Font.getFont(0, 0, javax.microedition.lcdui.Font.SIZE_LARGE);
		mellerix.ui2.TextItem option = new mellerix.ui2.TextItem("红色的选项");
		option.setFont(large);
		// The option's width must equal the string's width in the given font.
		assertEquals(large.stringWidth("红色的选项"), option.getWidth2());
	}
}
