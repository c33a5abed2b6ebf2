package mellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import mellerix.Browser;
import mellerix.BrowserConfig;
import mellerix.Host;
import mellerix.UiStrings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * All tests share one browser in this JVM, and each one leaves a single tab open for the next.
 */
public class TabsMenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
	}

	private static int tabs() {
		return BrowserConfig.tabs.size();
	}

	private static int currentTab() {
		// Gives -1 when the current tab is not in the list.
		return BrowserConfig.tabs.indexOf(Browser.tab());
	}

	private static void key(char c) throws InterruptedException {
		Browser.key(c);
	}

	private static void game(int action) throws InterruptedException {
		Browser.key(MainScreen.getInstance().getKeyCode(action));
	}

	private static void open(String page) throws Exception {
		// The old page is remembered because waiting for the URL alone could match the page
		// already shown.
		final BrowserPage old = Browser.page();
		Browser.tab().openAddress(Browser.web() + page);
		assertTrue(page, Host.await(10000, () -> Browser.page() != old) && Browser.awaitUrl(page, 10000));
	}

	/** Holds a key down for a second (the keypad repeats it), then lets it go. */
	private static void hold(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		// One second is long enough for the key to repeat. The 300 ms after release lets the
		// screen act before the next step.
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(300);
	}

	private static Component top() {
		return MainScreen.getInstance().getTopItem();
	}

	/**
	 * Job 12: new tab (key 1), a link in a new tab (context menu), next tab (key 3, 窗口 menu, context menu),
	 * a tap on the tab strip, closing tabs (窗口 menu).
	 */
	@Test
	public void tabsOpenSwitchAndClose() throws Exception {
		key('1');
		assertTrue(Host.await(5000, () -> tabs() == 2 && Browser.page() instanceof TabPage2));
		open("tabs-a.html");
		game(Canvas.DOWN);
		// The first step down from the top of tabs-a.html focuses its link.
		assertTrue(Browser.page().getFocused() instanceof TextItem);
		key('#');
		assertTrue(MainMenu.footerForm.isShowing());
		// Context menu entry 2 opens the link in a new tab, which becomes the current one.
		key('2');
		assertTrue(Browser.awaitUrl("tabs-b.html", 10000));
		assertEquals(3, tabs());
		assertEquals(2, currentTab());
		key('3');
		// Next tab from the last one wraps around to the first.
		assertEquals(0, currentTab());
		Browser.softLeft();
		key('3');
		key('1');
		assertEquals(1, currentTab());
		key('#');
		key('6');
		assertEquals(2, currentTab());
		BrowserPage page = Browser.page();
		// The middle of the tab strip, which sits just above the bottom bar.
		int y = page.height - page.bottomBarHeight - BrowserConfig.tabBarHeight / 2;
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(page.width / 2, y);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(page.width / 2, y);
		assertTrue(Host.await(2000, () -> currentTab() == 1));
		assertTrue(Browser.page().getUrl().indexOf("tabs-a.html") >= 0);
		// 窗口 › 4 closes the current tab, from three tabs down to one.
		for (int n = 2; n > 0; n--) {
			Browser.softLeft();
			key('3');
			key('4');
			assertEquals(n, tabs());
		}
	}

	/**
	 * Job 16: main menu and its submenus (left soft key), options bar, the page's own menu (#) whose last entry
	 * (command 51, also in 浏览) opens the context menu, which a held FIRE opens too.
	 */
	@Test
	public void mainMenuContextMenuAndPageMenu() throws Exception {
		open("tabs-c.html");
		Browser.softLeft();
		assertTrue(MainMenu.mainForm.isShowing() && MainMenu.optionsForm.isShowing());
		// Entry counts of submenus 1 to 5 of the main menu, in order.
		int[] sizes = { 5, 7, 4, 6, 4 };
		for (int i = 0; i < sizes.length; i++) {
			key((char) ('1' + i));
			PopupMenu sub = (PopupMenu) top();
			assertTrue(sub != MainMenu.mainForm && sub.isShowing());
			assertEquals(sizes[i], sub.getContent().getChildCount());
			game(Canvas.LEFT);
			assertSame(MainMenu.mainForm, top());
		}
		key('4');
		key('1');
		assertEquals(2, ((PopupMenu) top()).getContent().getChildCount());
		Browser.softRight();
		assertTrue(!MainMenu.mainForm.isShowing() && !MainMenu.optionsForm.isShowing());
		Browser.softLeft();
		game(Canvas.RIGHT);
		// RIGHT moves the focus out of the main menu into the options bar.
		assertTrue(!MainMenu.mainForm.isShowing() && MainMenu.optionsForm.getFocusedItem() != null);
		Browser.softRight();
		key('#');
		PopupMenu own = Browser.page().pageMenu;
		assertSame(own, top());
		assertEquals(2, own.getContent().getChildCount());
		key('2');
		assertSame(MainMenu.footerForm, top());
		Browser.softRight();
		// A held FIRE must open the context menu just as the page menu's last entry does.
		hold(MainScreen.getInstance().getKeyCode(Canvas.FIRE));
		assertSame(MainMenu.footerForm, top());
		Browser.softRight();
		Browser.softLeft();
		key('2');
		key('7');
		assertSame(MainMenu.footerForm, top());
		Browser.softRight();
		assertSame(Browser.page(), top());
	}

	/** A sixth tab is refused with the limit message; closing the last tab asks whether to exit instead. */
	@Test
	public void tabLimitAndLastTab() throws Exception {
		// Five tabs is the limit: the key that would open a sixth leaves the count at five and
		// shows error 7.
		while (tabs() < 5) {
			key('1');
		}
		key('1');
		assertEquals(5, tabs());
		assertEquals(UiStrings.getErrorMessage(7), ((MessageBox) top()).text);
		Browser.softLeft();
		while (tabs() > 1) {
			Browser.softLeft();
			key('3');
			key('4');
		}
		// Closing the last tab does not close it but asks with label 69; 取消 leaves the page on
		// top.
		Browser.softLeft();
		key('3');
		key('4');
		assertEquals(1, tabs());
		assertTrue(((MessageBox) top()).text.endsWith(UiStrings.getLabel(69)));
		Browser.softRight();
		assertSame(Browser.page(), top());
	}

	/** A digit picks its menu entry once: 5 opens the 系统 submenu and leaves its first entry alone. */
	@Test
	public void digitInMenuPicksOnlyItsEntry() throws Exception {
		Browser.softLeft();
		key('5');
		assertEquals(4, ((PopupMenu) top()).getContent().getChildCount());
		// Had the press also reached the submenu, its first entry would have opened the settings
		// screen.
		assertTrue(!(Browser.page() instanceof SettingsScreen));
		Browser.softRight();
	}

	/** Job 36, one start of the phone: "set" binds key 9 to the history (menu 系统 > 按键设置), "use" presses 9. */
	public static void main(String[] args) throws Exception {
		Browser.startBrowser("file");
		boolean ok;
		if (args[0].equals("set")) {
			Browser.softLeft();
			key('5');
			key('4');
			ok = Browser.page() instanceof KeySettingScreen;
			// Fourteen steps down from the first row of the key settings screen; FIRE then waits
			// for the key to bind.
			for (int i = 0; i <= 13; i++) {
				game(Canvas.DOWN);
			}
			Browser.fire();
			key('9');
			Browser.softLeft();
			// The binding only counts if 确定 leaves the key settings screen.
			ok &= Browser.page() instanceof TabPage2;
		} else {
			key('9');
			// The referrer string is compared exactly as the browser sets it.
			ok = Host.await(3000, () -> "//intenal/history".equals(Browser.page().getReferrer()));
		}
		System.exit(ok ? 0 : 1);
	}

	private static void startOnce(File home, String what) throws Exception {
		Process p = new ProcessBuilder("java", "-Djdk.net.hosts.file=run/hosts", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), TabsMenuTest.class.getName(), what).inheritIO().start();
		assertEquals(what, 0, p.waitFor());
	}

	/** Job 36: a shortcut key set on the key settings screen does its new function after a restart. */
	@Test
	public void shortcutKeySetSurvivesRestart() throws Exception {
		File home = Files.createTempDirectory("webnest").toFile();
		startOnce(home, "set");
		startOnce(home, "use");
	}

	/** BrowserPage.onTick: a tab shown after the screen changed in height only (full screen on or off) is laid out anew. */
	@Test
	public void tabShownAfterTheScreenHeightChangedFitsIt() throws Exception {
		key('1');
		assertTrue(Host.await(5000, () -> tabs() == 2 && Browser.page() instanceof TabPage2));
		open("tabs-a.html");
		MainScreen screen = MainScreen.getInstance();
		int height = screen.getHeight();
		// Only the height changes, so a tab laid out for the old size must notice it when shown.
		screen.sizeChanged(screen.getWidth(), height - 20);
		key('3');
		assertEquals(height - 20, Browser.page().height);
		screen.sizeChanged(screen.getWidth(), height);
		key('3');
		assertEquals(height, Browser.page().height);
		Browser.softLeft();
		key('3');
		key('4');
		assertEquals(1, tabs());
	}

	/** Taking away the only item on the screen (the page, nothing over it) leaves the screen empty, without error. */
	@Test
	public void removingTheOnlyItemLeavesTheScreenEmpty() throws Exception {
		MainScreen screen = MainScreen.getInstance();
		assertTrue(Host.await(5000, () -> top() == screen.getFirstItem()));
		Component page = screen.getFirstItem();
		try {
			assertTrue(screen.removeItem(page, true));
			assertEquals(null, top());
		} finally {
			// The page goes back as root even on failure, since later tests need it there.
			screen.setRootItem(page);
		}
	}

	/** Entries a page adds to the main menu, and takes away again, leave the menu as wide as its widest entry. */
	@Test
	public void pageEntriesKeepTheMainMenuWidth() throws Exception {
		// Width before the page's entries are added; adding and removing them must leave it
		// unchanged.
		int width = MainMenu.mainForm.getWidth2();
		ItemList entries = new ItemList();
		entries.add(new MenuItem("x", (byte) 0));
		mellerix.DxCommonBrowser.mainMenu.addItems(entries);
		assertEquals(width, MainMenu.mainForm.getWidth2());
		mellerix.DxCommonBrowser.mainMenu.removeItems(entries);
		assertEquals(width, MainMenu.mainForm.getWidth2());
	}
}
