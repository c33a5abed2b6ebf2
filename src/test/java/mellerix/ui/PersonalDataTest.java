/*
 * Tests that drive one running browser with key, soft-key and fire calls, then check bookmarks,
 * history, the clipboard and traffic counters both on screen and in their record stores. Helpers
 * flatten a widget tree into "|"-separated text, step the focus with the d-pad until an item
 * matches, fire a screen's private Command fields by reflection, and read dxfavorites_4 directly.
 * All tests share the browser started once in start and share its record stores, so bookmarks or
 * history left by one test can still be present in a later one.
 */
package mellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import mellerix.Browser;
import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.Host;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;

import org.junit.BeforeClass;
import org.junit.Test;

/** The user's own data: bookmarks, history, clipboard, traffic statistics (jobs 28-31, 33). */
public class PersonalDataTest {

	@BeforeClass
	public static void start() throws Exception {
		// Runs once for the class; no test restarts the browser, so screens and stored data carry
		// over between tests.
		Browser.start();
	}

	/**
	 * Walks the tree in pre-order: a TextItem adds its full text, a BookmarkItem adds its private
	 * title read by reflection, each followed by '|', and a group recurses into its children in
	 * order; a folder holding only its ".." entry yields "..|".
	 */
	static String text(Component c) throws Exception {
		StringBuffer s = new StringBuffer();
		if (c instanceof TextItem) {
			s.append(((TextItem) c).getTextPrefix(-1)).append('|');
		}
		if (c instanceof BookmarkItem) {
			java.lang.reflect.Field title = BookmarkItem.class.getDeclaredField("title");
			title.setAccessible(true);
			s.append(title.get(c)).append('|');
		}
		if (c instanceof WidgetGroup) {
			WidgetGroup g = (WidgetGroup) c;
			for (int i = 0; i < g.getChildCount(); i++) {
				s.append(text(g.getChild(i)));
			}
		}
		return s.toString();
	}

	/**
	 * Key '0' returns to the start page; the wait of up to 8 s ends once the page is a TabPage2,
	 * where links such as "新闻：" are looked up.
	 */
	static void home() throws Exception {
		Browser.key('0');
		assertTrue(Host.await(8000, () -> Browser.page() instanceof TabPage2));
	}

	/** Moves the focus with the d-pad until the focused item holds the text (or is of the class). */
	static void focus(Object what) throws Exception {
		// Tries up to 30 DOWN presses, then up to 30 UP presses, checking before each press, so an
		// item above the starting focus is still reached; a Class matches by isInstance, a String
		// by substring of text(f).
		int[] keys = { Canvas.DOWN, Canvas.UP };
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 30; i++) {
				Component f = Browser.page().getFocused();
				if (f != null && (what instanceof Class ? ((Class) what).isInstance(f) : text(f).indexOf((String) what) >= 0)) {
					return;
				}
				Browser.key(MainScreen.getInstance().getKeyCode(keys[k]));
			}
		}
		throw new AssertionError("no " + what + " on " + Browser.page().getUrl());
	}

	static void follow(String link, String url) throws Exception {
		// Focuses the link by its text, fires it, and fails unless the address containing url
		// loads within 8 s.
		focus(link);
		Browser.fire();
		assertTrue(url, Browser.awaitUrl(url, 8000));
	}

	static void keys(String keys) throws InterruptedException {
		for (int i = 0; i < keys.length(); i++) {
			Browser.key(keys.charAt(i));
		}
		// The pause lets a menu or screen opened by the last key appear before the next step.
		Thread.sleep(300);
	}

	static Displayable current() {
		return Display.getDisplay(DxCommonBrowser.instance).getCurrent();
	}

	/** Gives a phone screen the command, as its soft key does. */
	static void command(Displayable d, String name) throws Exception {
		// getDeclaredField only sees fields declared on the exact runtime class, so a command
		// inherited from a superclass would throw NoSuchFieldException.
		java.lang.reflect.Field f = d.getClass().getDeclaredField(name);
		f.setAccessible(true);
		((CommandListener) d).commandAction((Command) f.get(d), d);
		Thread.sleep(300);
	}

	static String topText() {
		Component top = MainScreen.getInstance().getTopItem();
		// Null whenever the top item is not a MessageBox, which lets callers compare messages
		// directly.
		return top instanceof MessageBox ? ((MessageBox) top).text : null;
	}

	static String bookmarks() throws Exception {
		StringBuffer b = new StringBuffer();
		// Created if missing, so an empty store gives "". Each record is read as a kind byte, an
		// int, a UTF name and, for kind 0 only, a second UTF that the assertions show to be the
		// address; each appears as "id:kind,int,name[,url];".
		RecordStore rs = RecordStore.openRecordStore("dxfavorites_4", true);
		RecordEnumeration en = rs.enumerateRecords(null, null, false);
		while (en.hasNextElement()) {
			int id = en.nextRecordId();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			byte kind = in.readByte();
			b.append(id).append(':').append(kind).append(',').append(in.readInt()).append(',').append(in.readUTF());
			if (kind == 0) {
				b.append(',').append(in.readUTF());
			}
			b.append(';');
		}
		rs.closeRecordStore();
		return b.toString();
	}

	@Test
	public void job28AddsThePageToTheBookmarks() throws Exception {
		home();
		follow("新闻：", "news.gbz");
		Browser.softLeft();
		// Menu 1 then 4 opens the add-bookmark form, filled in with the page's title.
		keys("14");
		FavoritesScreen form = (FavoritesScreen) Browser.page();
		assertEquals("城市图书馆周末延长开放时间", form.nameItem.getValue());
		Browser.softLeft();
		assertTrue(Browser.awaitUrl("news.gbz", 3000));
		// indexOf must be above 0 because the record id always precedes the ':'.
		assertTrue(bookmarks(), bookmarks().indexOf(":0,-1,城市图书馆周末延长开放时间,http://t.webnest.example/news.gbz;") > 0);
	}

	@Test
	public void job29OpensAndManagesTheBookmarks() throws Exception {
		home();
		// Bookmarks weather first so that it can later be found after switching folders.
		follow("天气：", "weather.gbz");
		Browser.softLeft();
		keys("14");
		Browser.softLeft();
		assertTrue(Browser.awaitUrl("weather.gbz", 3000));
		home();
		focus(mellerix.ui2.ActionButton.class); // the search bar's bookmarks button
		Browser.fire();
		assertTrue(Browser.page() instanceof FavoritesScreen2);
		Browser.softLeft(); // the list's own menu: 1 new folder, 2 switch folder
		keys("1");
		InputBox box = (InputBox) current();
		box.setString("常用");
		command(box, "submitCommand");
		// The new folder is stored as kind 1 with no address.
		assertTrue(bookmarks(), bookmarks().indexOf(":1,-1,常用;") > 0);
		focus("常用");
		Browser.softLeft();
		keys("2");
		// Switching into the new folder shows only its ".." entry.
		assertEquals("..|", text(Browser.page().content)); // the new folder holds nothing yet
		Browser.softLeft();
		// Switching again leaves the empty folder so the weather bookmark can be focused and
		// opened.
		keys("2");
		focus("天气预报");
		Browser.fire();
		assertTrue(Browser.awaitUrl("weather.gbz", 8000));
		assertEquals("天气预报", Browser.page().getLabel());
	}

	@Test
	public void job30OpensAndClearsTheHistory() throws Exception {
		home();
		// Visits news, weather and, from the start page, question so the list holds several pages.
		follow("新闻：", "news.gbz");
		follow("周末天气", "weather.gbz");
		home();
		follow("知道：", "question.gbz");
		Browser.softLeft();
		keys("13");
		WidgetGroup list = Browser.page().content;
		assertTrue(list instanceof HistoryPage);
		// The list opens focused on its first child; one DOWN then reaches weather, visited before
		// question.
		assertEquals(0, list.children.indexOf(Browser.page().getFocused())); // the newest comes first
		Browser.key(MainScreen.getInstance().getKeyCode(Canvas.DOWN));
		Browser.fire();
		assertTrue(Browser.awaitUrl("weather.gbz", 8000));
		Browser.softLeft();
		keys("13");
		// Clearing empties the list and removes the dxhistory_4 record; the next two soft keys
		// leave the list and return to weather.gbz.
		Browser.softLeft(); // clear
		assertEquals(0, Browser.page().content.getChildCount());
		assertNull(RecordStoreHelper.getInstance().read("dxhistory_4"));
		Browser.softLeft();
		Browser.softRight();
		assertTrue(Browser.awaitUrl("weather.gbz", 3000));
	}

	@Test
	public void job31CopiesALinkAndPastesItIntoTheAddress() throws Exception {
		home();
		follow("新闻：", "news.gbz");
		focus("周末天气");
		Browser.softLeft();
		// Copy link puts the focused link's address last on the clipboard.
		keys("46"); // tools, copy link
		assertEquals("http://t.webnest.example/weather.gbz", HistoryForm.getLastEntry());
		Browser.softLeft();
		Browser.softLeft();
		keys("45"); // tools, copy: text or link
		MemoryInfoList copy = (MemoryInfoList) current();
		// Choice 0 copies the link's text, so the clipboard's last two entries are the address and
		// then "周末天气".
		copy.setSelectedIndex(0, true);
		command(copy, "okCommand");
		assertEquals("周末天气", HistoryForm.getLastEntry());
		Browser.softLeft();
		keys("#1*"); // address entry, then its text box
		InputBox box = (InputBox) current();
		command(box, "suggestCommand"); // paste: the clipboard's entries
		javax.microedition.lcdui.List entries = box.suggestionList;
		// With the link text last, size minus 2 picks the address copied first.
		entries.setSelectedIndex(HistoryForm.size() - 2, true);
		((CommandListener) box).commandAction(box.selectCommand, entries);
		assertEquals("http://t.webnest.example/weather.gbz", box.getString());
		command(box, "submitCommand");
		Browser.fire();
		assertTrue(Browser.awaitUrl("weather.gbz", 8000));
	}

	@Test
	public void job33ShowsTrafficThatGrew() throws Exception {
		home();
		keys("#7");
		String before = topText();
		Browser.softLeft();
		// The test reads session traffic from BrowserConfig.cursorX and monthly traffic from
		// viewWidth, as the message lines asserted below show.
		int month = BrowserConfig.viewWidth;
		follow("新闻（网页版）", "news.html");
		keys("#7");
		String after = topText();
		Browser.softLeft();
		assertTrue(BrowserConfig.viewWidth > month);
		assertTrue(after, after.startsWith("本次接收:" + BrowserHelper.formatLongSize(BrowserConfig.cursorX)));
		assertTrue(after, after.indexOf("本月接收:" + BrowserHelper.formatLongSize(BrowserConfig.viewWidth)) > 0);
		assertTrue(before + " / " + after, !before.equals(after));
	}

	static String[] historyRows() throws Exception {
		// Builds a fresh list and maps each button's private entryIndex to column 1 of
		// historyEntries, giving the addresses in display order.
		HistoryPage list = new HistoryPage();
		list.buildItems();
		java.lang.reflect.Field index = ActionButton.class.getDeclaredField("entryIndex");
		index.setAccessible(true);
		String[] rows = new String[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = BrowserConfig.historyEntries[index.getInt(list.getChild(i))][1];
		}
		return rows;
	}

	@Test
	public void historyRingKeepsTheNewestThirtyAcrossARestart() throws Exception {
		BrowserHelper.clearHistory();
		mellerix.PageHistory pages = new mellerix.PageHistory();
		// 32 pushes into a 30-entry store: after reload p32 comes first and p3 last (32 − 30 + 1 =
		// 3), so p1 and p2 are dropped.
		for (int i = 1; i <= 32; i++) {
			BrowserPage page = new BrowserPage(new WidgetGroup(), 1, true, (byte) 0);
			page.setLabel("p" + i);
			pages.push("http://127.0.0.1/p" + i, page);
		}
		BrowserHelper.saveHistory();
		// A new empty array and index 0 stand for a restart, so only loadHistory can fill them.
		BrowserConfig.historyEntries = new String[30][2];
		BrowserConfig.historyIndex = 0;
		BrowserHelper.loadHistory();
		String[] rows = historyRows();
		assertEquals(30, rows.length);
		assertEquals("http://127.0.0.1/p32", rows[0]);
		assertEquals("http://127.0.0.1/p3", rows[29]);
		WidgetGroup page = new WidgetGroup(); // a page's recent-pages block: the ten newest, then 更多...
		new FunctionWidget(BrowserConfig.defaultFont).attachTo(page);
		// The recent block lists the ten newest labels, p32 down to p23 (32 − 10 + 1), each marked
		// with '*', then 更多....
		String recent = text(page.getChild(1));
		assertTrue(recent, recent.startsWith("*p32|*p31|"));
		assertTrue(recent, recent.endsWith("*p23|更多...|"));
	}

	@Test
	public void historyVisitedAfterClearingIsSaved() throws Exception {
		home();
		follow("新闻：", "news.gbz");
		Browser.softLeft();
		keys("13");
		// Clears the history, then leaves the list; only the visit made afterwards should survive
		// a save and reload.
		Browser.softLeft(); // clear
		Browser.softLeft();
		Browser.softRight();
		follow("周末天气", "weather.gbz");
		BrowserHelper.saveHistory(); // as on exit
		BrowserConfig.historyEntries = new String[30][2];
		BrowserHelper.loadHistory(); // as on the next start
		String[] rows = historyRows();
		assertEquals(1, rows.length);
		assertTrue(rows[0], rows[0].startsWith("http://t.webnest.example/weather.gbz"));
	}

	@Test
	public void bookmarkNamesAreUniquePerFolder() throws Exception {
		home();
		follow("贴吧：", "javabar.gbz");
		Browser.softLeft();
		keys("14");
		Browser.softLeft();
		String saved = bookmarks();
		Browser.softLeft();
		keys("14");
		FavoritesScreen form = (FavoritesScreen) Browser.page();
		Browser.softLeft();
		// Saving the same name again shows 书签已存在 and leaves the records unchanged.
		assertEquals("书签已存在", topText());
		assertEquals(saved, bookmarks());
		// exists is checked per folder: the name is found under -1 but not under 12345.
		assertTrue(form.exists(-1, form.nameItem.getValue()));
		assertTrue(!form.exists(12345, form.nameItem.getValue()));
		Browser.softLeft();
		Browser.softRight();
	}

	@Test
	public void monthlyTrafficStartsAgainInANewMonthOnly() throws Exception {
		// The counters and the stored record are kept and restored in finally so later tests see
		// the earlier figures.
		int session = BrowserConfig.cursorX, month = BrowserConfig.viewWidth, sent = BrowserConfig.viewHeight;
		Calendar now = Calendar.getInstance();
		RecordStoreHelper store = RecordStoreHelper.getInstance();
		byte[] saved = store.read("dxtotalbyte_4");
		try {
			// first start: no record yet, the month's figures are kept when saved
			store.remove("dxtotalbyte_4");
			BrowserConfig.scrollY = 0;
			BrowserHelper.loadTotalBytes();
			BrowserConfig.viewWidth = 5000;
			BrowserHelper.saveTotalBytes();
			BrowserConfig.viewWidth = 0;
			BrowserHelper.loadTotalBytes();
			assertEquals(5000, BrowserConfig.viewWidth);
			// a record of last month: the month's figures start again, the session's stay
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			// In January this writes the previous year and 12; in any other month it writes the
			// 0-based Calendar month, e.g. 4 in May, which read as a 1-based month is April.
			out.writeShort(now.get(Calendar.MONTH) == 0 ? now.get(Calendar.YEAR) - 1 : now.get(Calendar.YEAR));
			out.writeByte(now.get(Calendar.MONTH) == 0 ? 12 : now.get(Calendar.MONTH));
			out.writeInt(7000);
			out.writeInt(700);
			out.writeLong(0);
			out.writeBoolean(BrowserConfig.cacheEnabled);
			store.write("dxtotalbyte_4", b.toByteArray());
			BrowserHelper.loadTotalBytes();
			// A record from an older month resets both monthly figures to 0 while the session
			// figure in cursorX stays as it was.
			assertEquals(0, BrowserConfig.viewWidth);
			assertEquals(0, BrowserConfig.viewHeight);
			assertEquals(session, BrowserConfig.cursorX);
		} finally {
			BrowserConfig.viewWidth = month;
			BrowserConfig.viewHeight = sent;
			if (saved != null) {
				store.write("dxtotalbyte_4", saved);
			}
		}
	}

	@Test
	public void clipboardEntriesAreEditedClearedAndASinglePasteIsInserted() throws Exception {
		HistoryForm.add("http://a.example/");
		HistoryForm clip = new HistoryForm(); // the clipboard screen (BrowserHelper.showClipboard)
		int last = clip.form.size() - 1;
		// Editing the last entry opens a TextBox; saving it replaces that entry in place.
		clip.commandAction(clip.editCommand, clip.form.get(last));
		assertTrue(Host.await(3000, () -> current() instanceof javax.microedition.lcdui.TextBox));
		javax.microedition.lcdui.TextBox edit = (javax.microedition.lcdui.TextBox) current();
		edit.setString("http://b.example/");
		clip.commandAction(clip.saveCommand, edit);
		assertEquals("http://b.example/", HistoryForm.get(last));
		clip.commandAction(clip.clearCommand, clip.form);
		assertEquals(0, HistoryForm.size());
		// Returns from the clipboard screen to the main screen before going home.
		MainScreen.getInstance().restoreCurrent();
		HistoryForm.add("http://c.example/");
		home();
		keys("#3"); // open address: a text box
		InputBox box = (InputBox) current();
		// With only one clipboard entry, paste puts it straight into the box with no list to
		// choose from.
		command(box, "suggestCommand"); // paste: one entry goes straight in
		assertEquals("http://c.example/", box.getString());
		command(box, "cancelCommand");
	}

	/** Job 31: 粘贴 on a clipboard entry puts it into the form field that has the focus. */
	@Test
	public void clipboardEntryIsPastedIntoTheFocusedField() throws Exception {
		DxCommonBrowser.instance.handleCommand(Browser.web() + "form-login.html", (byte) 3);
		assertTrue(Browser.awaitUrl("form-login.html", 10000));
		focus(mellerix.ui2.TextInputField.class);
		HistoryForm.add("xiaoming");
		HistoryForm clip = new HistoryForm(); // the clipboard screen (BrowserHelper.showClipboard)
		// useCommand on the clipboard's last entry writes it into the form field that currently
		// has the focus.
		clip.commandAction(clip.useCommand, clip.form.get(clip.form.size() - 1));
		assertEquals("xiaoming", ((mellerix.ui2.TextInputField) Browser.page().getFocused()).getValue());
	}
}
