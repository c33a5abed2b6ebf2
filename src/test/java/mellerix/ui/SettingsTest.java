package mellerix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mellerix.Browser;
import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.Host;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.skin.SkinManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import stubserver.Gateway;

/** Jobs 2, 4, 35, 37, 39: settings, skins, access mode, update prompt, exit. */
public class SettingsTest {

	/**
	 * Every test here drives one browser in this JVM, started once; the 10 s wait lets the home
	 * tab finish loading before the first key is sent.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
		Gateway.start(8080); // run/webnest.jad names it as the gateway
		assertTrue(Host.await(10000, () -> idleHome()));
	}

	/**
	 * Goes through the screen's own key mapping, so tests name game actions instead of device key
	 * codes.
	 */
	static void game(int action) throws InterruptedException {
		Browser.key(MainScreen.getInstance().getKeyCode(action));
	}

	/** Opens a combo box with FIRE, moves down (up if negative) and picks with FIRE. */
	static void choose(int moves) throws InterruptedException {
		Browser.fire();
		for (int i = 0; i < Math.abs(moves); i++) {
			game(moves > 0 ? Canvas.DOWN : Canvas.UP);
		}
		Browser.fire();
	}

	/**
	 * Opens the main menu with the left soft key (again if a slow host let the key repeat and close it). Entries
	 * that open something heavy are then picked with FIRE, which acts on release: a digit acts on press, and on a
	 * loaded host its repeat (800 ms) reaches the new screen (key 1 there opens a new tab).
	 */
	static void menu() throws InterruptedException {
		// At most three presses, each followed by a wait of up to 5 s, so a menu that never shows
		// ends here and the caller's next assertion fails instead of the test hanging.
		for (int i = 0; i < 3 && !MainMenu.mainForm.isShowing(); i++) {
			Browser.softLeft();
			Host.await(5000, () -> MainMenu.mainForm.isShowing());
		}
	}

	/** Main menu 5 系统 › 设置 (its first entry). */
	static SettingsScreen openSettings() throws InterruptedException {
		menu();
		// 5 opens the 系统 submenu; FIRE then picks its first entry on release.
		Browser.key('5');
		Browser.fire();
		assertTrue(Host.await(5000, () -> Browser.page() instanceof SettingsScreen));
		return (SettingsScreen) Browser.page();
	}

	/** Settings › 网络 › 联网方式: moves from the current choice, then 确定. */
	static void accessMode(int moves) throws InterruptedException {
		openSettings(); // the tab strip has the focus
		// Two steps right from the first tab of the strip reach 网络; one step down focuses 联网方式.
		game(Canvas.RIGHT);
		game(Canvas.RIGHT);
		game(Canvas.DOWN);
		choose(moves);
		Browser.softLeft();
		// The settings screen only goes away once 确定 has been taken, so this waits for the choice
		// to be applied.
		assertTrue(Host.await(5000, () -> !(Browser.page() instanceof SettingsScreen)));
	}

	static Component top() {
		return MainScreen.getInstance().getTopItem();
	}

	static boolean home() {
		// A tab page counts as home only once its first page has children, meaning it has been
		// laid out.
		return Browser.page() instanceof TabPage2 && ((TabPage2) Browser.page()).getPage(0).getChildCount() > 0;
	}

	/** The home tab is laid out and shown (the splash screen gone), nothing is loading. */
	static boolean idleHome() {
		return home() && MainScreen.getInstance().isShown()
				&& (Browser.tab().getRequest() == null || !Browser.tab().getRequest().isRunning());
	}

	/** The effects of job 35's choices: large font, no images, night skin, turned screen, home laid out again. */
	static boolean chosenSettingsApply() {
		// Font, orientation and size are read back from the screen as well as from BrowserConfig,
		// so a setting that is stored but not applied fails here.
		return BrowserConfig.fontSize == Font.SIZE_LARGE && MainScreen.getTheme().getFont().getSize() == Font.SIZE_LARGE
				&& !BrowserConfig.showImages && "夜间".equals(SkinManager.skinTitle)
				&& MainScreen.getInstance().getOrientation() == 1
				&& MainScreen.getInstance().getWidth() > MainScreen.getInstance().getHeight() && home();
	}

	/** What exitApp saves: cookies, URL list, forms, history, traffic. */
	static final String[] EXIT_STORES = { "dxsavecookie_4", "dxurllist_4", "dxforminfo_4", "dxhistory_4", "dxtotalbyte_4" };

	/** One start of the phone over file record stores (child JVM of the tests below). */
	public static void main(String[] args) throws Exception {
		boolean ok = false;
		try {
			// A separate JVM per start, with System.exit in finally, so the browser's own threads
			// cannot keep the process alive. Any Throwable gives exit code 1, and its stack trace
			// lands in the log that phone() asserts on.
			Browser.startBrowser("file");
			run(args[0], RecordStoreHelper.getInstance());
			ok = true;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			System.exit(ok ? 0 : 1);
		}
	}

	static void run(String what, RecordStoreHelper rms) throws Exception {
		// Every mode begins from an idle home tab. The "start" mode has no branch below, so it
		// checks only that a start reaches home.
		assertTrue("home", Host.await(10000, () -> idleHome()));
		if (what.equals("settings")) {
			openSettings();
			game(Canvas.DOWN);
			choose(2); // 字体大小: 小 -> 大
			game(Canvas.DOWN);
			game(Canvas.DOWN);
			Browser.fire(); // 显示图片 off
			game(Canvas.RIGHT); // 界面
			game(Canvas.DOWN);
			game(Canvas.DOWN);
			choose(1); // 皮肤: 默认 -> 夜间模式
			game(Canvas.DOWN);
			game(Canvas.DOWN);
			choose(1); // 屏幕方向: 不旋转 -> 向右旋转
			Browser.softLeft(); // 确定
			// Waits for the store too, so the "kept" start that follows has something to read.
			assertTrue("applied", Host.await(5000, () -> chosenSettingsApply() && rms.read("dxsettinginf_4") != null));
		} else if (what.equals("kept")) {
			// No input in this mode: a new JVM over the same home must show the choices straight
			// from dxsettinginf_4.
			assertTrue("kept", Host.await(5000, () -> chosenSettingsApply()));
		} else if (what.equals("auto")) {
			// The start itself has just written dxfirst_4; choosing 自动检测 must delete it so the
			// next start probes again.
			assertTrue(rms.read("dxfirst_4") != null);
			accessMode(-1); // CMNET直连 -> 自动检测
			assertTrue(Host.await(5000, () -> top() instanceof MessageBox && ((MessageBox) top()).text.indexOf("自动检测") >= 0));
			assertTrue(rms.read("dxfirst_4") == null);
		} else if (what.equals("update")) {
			assertTrue("prompt", Host.await(10000,
					() -> top() instanceof MessageBox && ((MessageBox) top()).text.startsWith(UiStrings.getLabel(130))));
			Browser.softLeft();
		} else if (what.equals("exit")) {
			// The other stores must be absent before exit, so their files afterwards prove that
			// exiting wrote them.
			for (int i = 1; i < EXIT_STORES.length; i++) { // cookies are also saved after page loads
				assertTrue(EXIT_STORES[i], rms.read(EXIT_STORES[i]) == null);
			}
			menu();
			game(Canvas.UP); // the last entry, 退出
			Browser.fire();
			assertTrue(Host.await(5000, () -> top() instanceof MessageBox && ((MessageBox) top()).text.indexOf(UiStrings.getLabel(69)) >= 0));
			Browser.softLeft(); // 确定
		}
		// Both modes end by destroying the MIDlet, which is checked through the emulator's current
		// MIDlet.
		if (what.equals("update") || what.equals("exit")) {
			assertTrue("destroyed", Host.await(5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof DxCommonBrowser)));
		}
	}

	/** Runs main(what) in its own JVM over the record stores under home; returns its output and the stand-in's log. */
	static String phone(File home, String what) throws Exception {
		File out = new File(home, what + ".log");
		// Whatever this JVM prints while the child runs is collected and appended to the returned
		// log, so callers search one string for both sides.
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(server, true));
		int rc;
		try {
			// jdk.net.hosts.file makes the child resolve names from run/hosts. user.home puts its
			// record stores under home, where store() looks for them.
			Process p = new ProcessBuilder("java", "-Djdk.net.hosts.file=run/hosts", "-Duser.home=" + home, "-cp",
					System.getProperty("java.class.path"), SettingsTest.class.getName(), what).redirectErrorStream(true)
					.redirectOutput(out).start();
			// Waits at most 60 s. A child that hangs yields rc -1, which fails the assertion
			// below; destroyForcibly ends it either way.
			rc = p.waitFor(60, TimeUnit.SECONDS) ? p.exitValue() : -1;
			p.destroyForcibly();
		} finally {
			// System.out is restored even when the child cannot be started.
			System.setOut(stdout);
		}
		String log = new String(Files.readAllBytes(out.toPath()), "UTF-8") + server;
		// The whole log is the failure message, so a failing child shows its stack trace.
		assertEquals(log, 0, rc);
		return log;
	}

	static File store(File home, String name) {
		return new File(home, ".microemulator/suite-null/" + name + ".rs");
	}

	static int count(String log, String what) {
		int n = 0;
		// Counts overlapping matches, since the search restarts one past each hit: count("aaa",
		// "aa") is 2.
		for (int i = log.indexOf(what); i >= 0; i = log.indexOf(what, i + 1)) {
			n++;
		}
		return n;
	}

	/** Job 35: settings screen, changes applied at once, saved to dxsettinginf_4 and kept after a restart. */
	@Test
	public void settingsTakeEffectAndSurviveRestart() throws Exception {
		// A fresh home per test; both starts share it, so the second reads what the first saved.
		File home = Files.createTempDirectory("webnest").toFile();
		phone(home, "settings");
		assertTrue(store(home, "dxsettinginf_4").isFile());
		phone(home, "kept");
	}

	/** Job 37: menu 5 系统 › 2 更换皮肤 › 夜间皮肤 / 默认皮肤. */
	@Test
	public void nightSkinAndBackFromMenu() throws Exception {
		// Remembered so the return to 默认 can be checked against the colour from before the switch.
		int day = MainScreen.getTheme().screenColor;
		menu();
		Browser.key('5');
		Browser.key('2'); // 更换皮肤
		Browser.key('2'); // 夜间皮肤
		assertTrue(Host.await(5000, () -> "夜间".equals(SkinManager.skinTitle)));
		assertEquals(0x141414, MainScreen.getTheme().screenColor);
		menu();
		Browser.key('5');
		Browser.key('2');
		Browser.key('1'); // 默认皮肤
		assertTrue(Host.await(5000, () -> "默认".equals(SkinManager.skinTitle)));
		assertEquals(day, MainScreen.getTheme().screenColor);
	}

	/** Job 2: gateway mode sends pages to the gateway with X-Online-Host; auto-detect makes the next start probe. */
	@Test
	public void accessModeGatewayAndAutoDetect() throws Exception {
		accessMode(1); // CMNET直连 -> CMWAP代理
		// The record store holds one byte for the access mode: 2 after picking the gateway, 1
		// after going back to direct.
		assertArrayEquals(new byte[] { 2 }, RecordStoreHelper.getInstance().read("dxcontype_4"));
		String host = Browser.web().substring(7).replace("/", "");
		DxCommonBrowser.instance.handleCommand(Browser.web() + "gateway.wml", (byte) 3);
		assertTrue(Browser.awaitUrl("gateway.wml", 10000));
		assertTrue(Gateway.REQUESTS.toString(), Gateway.REQUESTS.contains("GET " + host + " /gateway.wml"));
		accessMode(-1); // back to CMNET直连
		assertArrayEquals(new byte[] { 1 }, RecordStoreHelper.getInstance().read("dxcontype_4"));
		DxCommonBrowser.instance.handleCommand(Browser.web() + "gateway.wml?direct", (byte) 3);
		assertTrue(Browser.awaitUrl("direct", 10000));
		// With direct access, no request naming "direct" may reach the gateway.
		assertTrue(Gateway.REQUESTS.toString(), Gateway.REQUESTS.toString().indexOf("direct") < 0);

		File home = Files.createTempDirectory("webnest").toFile();
		phone(home, "auto");
		assertTrue(!store(home, "dxfirst_4").isFile());
		// A "start" run on the home where 自动检测 was chosen must probe exactly once and write
		// dxfirst_4 again.
		assertEquals(1, count(phone(home, "start"), "GET t.webnest.example/ "));
		assertTrue(store(home, "dxfirst_4").isFile());
	}

	/** Job 4: tab info names build 35 (newer than 34): after the first page load the prompt; OK hands the update URL to the phone and exits. */
	@Test
	public void newVersionPromptOpensUpdateUrlAndExits() throws Exception {
		// Read in this JVM, not the child's, which gets only the -D options phone() passes. It is
		// cleared in finally so later tests see the default tab info.
		System.setProperty("webnest.build", "35");
		String log;
		try {
			log = phone(Files.createTempDirectory("webnest").toFile(), "update");
		} finally {
			System.clearProperty("webnest.build");
		}
		assertTrue(log, log.indexOf("handle the following URL: http://wo.webnest.example/updated/WebnestMobile_KJAVA.jad") >= 0);
	}

	/** Job 39: menu 退出 -> confirm box -> 确定: state saved, MIDlet destroyed. */
	@Test
	public void exitFromMenuSavesState() throws Exception {
		File home = Files.createTempDirectory("webnest").toFile();
		phone(home, "exit");
		for (String s : EXIT_STORES) {
			assertTrue(s, store(home, s).isFile());
		}
	}

	/** 返回 leaves the settings screen without applying what was changed on it. */
	@Test
	public void backDiscardsChanges() throws Exception {
		int font = BrowserConfig.fontSize;
		openSettings();
		game(Canvas.DOWN);
		choose(1); // 字体大小: another size
		Browser.softRight(); // 返回
		assertTrue(Host.await(5000, () -> Browser.page() instanceof TabPage2));
		// The font size must still be the one from before the screen was opened.
		assertEquals(font, BrowserConfig.fontSize);
	}

	/** 时区调整 moves the clock at once (when neither font nor orientation changed). */
	@Test
	public void timeOffsetMovesClockAtOnce() throws Exception {
		int hour = BrowserConfig.clockHour;
		openSettings();
		for (int i = 0; i < 6; i++) {
			game(Canvas.DOWN); // font, history, images, blocks, (scroll), time offset
		}
		// Each step down in the list is one hour. The stored offset shows in
		// BrowserConfig.pageIndex, and the clock wraps at 24: 22 + 3 gives 1.
		choose(3); // 0 -> +3
		Browser.softLeft();
		assertTrue(Host.await(5000, () -> BrowserConfig.pageIndex == 3 && BrowserConfig.clockHour == (hour + 3) % 24));
		openSettings();
		for (int i = 0; i < 6; i++) {
			game(Canvas.DOWN);
		}
		// Back to offset 0, so later tests in this JVM see the clock unchanged.
		choose(-3);
		Browser.softLeft();
		assertTrue(Host.await(5000, () -> BrowserConfig.pageIndex == 0 && BrowserConfig.clockHour == hour));
	}

	/** The right soft key on the last tab asks before exiting; 取消 keeps the browser running. */
	@Test
	public void closingLastTabAsksAndCancelKeeps() throws Exception {
		Browser.key('0'); // home
		assertTrue(Host.await(10000, () -> idleHome()));
		Browser.softRight(); // close the last tab
		assertTrue(Host.await(5000, () -> top() instanceof MessageBox && ((MessageBox) top()).text.indexOf(UiStrings.getLabel(69)) >= 0));
		Browser.softRight(); // 取消
		assertTrue(Host.await(5000, () -> !(top() instanceof MessageBox)));
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof DxCommonBrowser && Browser.page() instanceof TabPage2);
	}

	/** Job 37: on this phone (P1i) skin pixels go through createRGBImage; a block cut by the clip shows its part inside it. */
	@Test
	public void skinPixelsCutByTheClipShowTheirVisiblePart() {
		assertEquals(3, BrowserConfig.platformType);
		int[] rgb = new int[8 * 8];
		for (int i = 0; i < rgb.length; i++) {
			// Every pixel is opaque and different: index 53 holds 0xff0000d4.
			rgb[i] = 0xff000000 | i << 2;
		}
		Image screen = Image.createImage(8, 8);
		Graphics g = screen.getGraphics();
		// Only the lower right 4x4 quarter may be drawn.
		g.setClip(4, 4, 4, 4);
		BrowserHelper.drawPixelsClipped(rgb, 0, 0, 8, 8, false, g);
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 5, 6, 1, 1);
		// (5, 6) lies inside the clip and is index 6 * 8 + 5 = 53. Alpha is forced on so only the
		// colour is compared.
		assertEquals(rgb[6 * 8 + 5], pixel[0] | 0xff000000);
	}

	/** Job 36: menu 系统 › 按键设置, left with 返回 and opened again: the first screen is not kept (nor its key items). */
	@Test
	public void keySettingsOpenedAgainKeepsNoOldScreen() throws Exception {
		java.lang.ref.WeakReference<BrowserPage> first = null;
		for (int i = 0; i < 2; i++) {
			menu();
			Browser.key('5');
			Browser.key('4'); // 按键设置
			assertTrue(Host.await(5000, () -> Browser.page() instanceof KeySettingScreen));
			// Only the first instance is tracked, so the check shows that opening the screen again
			// does not keep it.
			first = first != null ? first : new java.lang.ref.WeakReference<BrowserPage>(Browser.page());
			Browser.softRight(); // 返回
			assertTrue(Host.await(5000, () -> Browser.page() instanceof TabPage2));
		}
		java.lang.ref.WeakReference<BrowserPage> old = first;
		// System.gc is only a request, so it is repeated inside the wait until the reference
		// clears or 5 s pass.
		assertTrue(Host.await(5000, () -> {
			System.gc();
			return old.get() == null;
		}));
	}

	/** A dialog's pressed soft keys are drawn when the skin has no menu_icon_bg style. */
	@Test
	public void dialogSoftKeysDrawnWithoutMenuIconStyle() throws Exception {
		Object style = SkinManager.widgetCache.remove("menu_icon_bg");
		MessageBox box = MessageBox.create("?", (byte) 3, (byte) 2);
		try {
			javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(box.width, box.height);
			box.leftPressed = true;
			box.paint(shot.getGraphics());
			box.leftPressed = false;
			box.rightPressed = true;
			box.paint(shot.getGraphics());
		} finally {
			// The style is put back and the box taken off the screen even on failure, so later
			// tests see the skin and page they expect.
			SkinManager.widgetCache.put("menu_icon_bg", style);
			MainScreen.getInstance().removeItem(box, true);
		}
	}

	/** Job 3: a first start whose tab info names no tabs and sends the exit flag (102) without a value ends on the home tabs. */
	@Test
	public void bareTabInfoStillStarts() throws Exception {
		// Read in this JVM, not the child's, and cleared in finally like webnest.build.
		System.setProperty("webnest.bareTabInfo", "true");
		try {
			phone(Files.createTempDirectory("webnest").toFile(), "start");
		} finally {
			System.clearProperty("webnest.bareTabInfo");
		}
	}

	/** 时区调整 ticks the stored offset in its list, and only that one. */
	@Test
	public void timeOffsetListTicksTheStoredOffset() throws Exception {
		java.lang.reflect.Field f = SettingsScreen.class.getDeclaredField("alignChoice");
		f.setAccessible(true);
		mellerix.ui2.ListBox offsets = (mellerix.ui2.ListBox) f.get(openSettings());
		String ticked = "";
		for (int i = 0; i < offsets.getChildCount(); i++) {
			// Appends the key of every checked entry. One tick gives the stored offset, while two
			// ticks would give a joined string such as "03" and fail below.
			ticked += offsets.getItem(i).isChecked() ? offsets.getItem(i).getKey() : "";
		}
		Browser.softRight(); // 返回
		assertTrue(Host.await(5000, () -> Browser.page() instanceof TabPage2));
		assertEquals(String.valueOf(BrowserConfig.pageIndex), ticked);
		assertEquals(ticked, offsets.getSelectedItem().getKey()); // the selected entry
	}
}
