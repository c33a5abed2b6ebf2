/*
 * Shared static helpers for the browser. The persistence methods turn BrowserConfig fields into
 * byte records through DataOutputStream and store them under fixed keys through RecordStoreHelper;
 * where a save has a matching load, the two must write and read the same fields in the same order.
 * Other methods parse and match cookies, resolve and decorate URLs, and unpack multi-entry
 * response bundles into ChunkListener callbacks. The drawing methods paint skin elements by
 * cutting the shared SkinManager skin image into corners, edges and a center that is stretched,
 * repeated or drawn once. The screen helpers open a screen by building a page and replacing the
 * current tab's page with it.
 */
package mellerix.browser;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.io.FileUtil;
import mellerix.net.ChunkListener;
import mellerix.net.ResponseInfo;
import mellerix.ui.Block;
import mellerix.ui.BrowserMenu;
import mellerix.ui.BrowserPage;
import mellerix.ui.BrowserTab;
import mellerix.ui.Component;
import mellerix.ui.FavoritesScreen;
import mellerix.ui.FavoritesScreen2;
import mellerix.ui.HistoryForm;
import mellerix.ui.HistoryPage;
import mellerix.ui.ItemActionListener;
import mellerix.ui.KeySettingScreen;
import mellerix.ui.MainMenu;
import mellerix.ui.MainScreen;
import mellerix.ui.MessageBox;
import mellerix.ui.PicUploadScreen;
import mellerix.ui.SearchInputCanvas;
import mellerix.ui.SettingsScreen;
import mellerix.ui.TabPage2;
import mellerix.ui.TextItem;
import mellerix.ui.TextSource;
import mellerix.ui.WidgetGroup;
import mellerix.skin.ImageEntry;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui2.ValueItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static; any state these methods read or write lives in static fields of
 * BrowserConfig, SkinManager and DxCommonBrowser.
 */
public final class BrowserHelper {

	/**
	 * Only platformType 1 touches DeviceControl; value is passed as the level for light 0, and any
	 * exception from that call is swallowed.
	 */
	public static final void setBacklight(int value) {
		if (BrowserConfig.platformType != 1)
			return;

		try {
			DeviceControl.setLights(0, value);
		} catch (Exception e) {

		}
	}

	/**
	 * Maps a signed byte to 0..255; for example -1 becomes 255 and -128 becomes 128, while 0..127
	 * pass through unchanged.
	 */
	public static final int toUnsigned(byte value) {
		if (value < 0) {
			return value + 256;
		}

		return value;
	}

	/**
	 * Reads four bytes, lowest first, as an unsigned 32-bit value held in a long, so bytes FF FF
	 * FF FF give 4294967295 rather than -1; each byte is lifted to 0..255 first so its sign bits
	 * don't spread into higher positions when shifted.
	 */
	public static final long readLittleEndianLong(byte[] buf, int start) {
		long b0 = buf[start];
		if (b0 < 0) {
			b0 += 256;
		}
		long b1 = buf[start + 1];
		if (b1 < 0) {
			b1 += 256;
		}
		long b2 = buf[start + 2];
		if (b2 < 0) {
			b2 += 256;
		}
		long b3 = buf[start + 3];
		if (b3 < 0) {
			b3 += 256;
		}

		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/**
	 * Same little-endian read into an int; the fourth byte lands in the sign bit, so 00 00 00 80
	 * gives Integer.MIN_VALUE, and callers need start+3 inside buf.
	 */
	public static final int readLittleEndianInt(byte[] buf, int start) {
		int b0 = buf[start];
		if (b0 < 0) {
			b0 += 256;
		}
		int b1 = buf[start + 1];
		if (b1 < 0) {
			b1 += 256;
		}
		int b2 = buf[start + 2];
		if (b2 < 0) {
			b2 += 256;
		}
		int b3 = buf[start + 3];
		if (b3 < 0) {
			b3 += 256;
		}

		return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
	}

	/**
	 * Two bytes, low first, give 0..65535; for example bytes 34 12 give 0x1234.
	 */
	public static final int readLittleEndianUnsignedShort(byte[] buf, int start) {
		int b0 = buf[start];
		if (b0 < 0) {
			b0 += 256;
		}
		int b1 = buf[start + 1];
		if (b1 < 0) {
			b1 += 256;
		}

		return b0 | (b1 << 8);
	}

	/**
	 * Same two-byte read, but the cast to short reinterprets results above 32767 as negative, so
	 * FF FF gives -1.
	 */
	public static final short readLittleEndianShort(byte[] buf, int start) {
		int b0 = buf[start];
		if (b0 < 0) {
			b0 += 256;
		}
		int b1 = buf[start + 1];
		if (b1 < 0) {
			b1 += 256;
		}

		return (short) (b0 | (b1 << 8));
	}

	/**
	 * The byte at start is the most significant here; + and | give the same result because each
	 * lifted byte occupies its own eight bits.
	 */
	public static final int readBigEndianInt(byte[] bytes, int start) {
		int b0 = bytes[start];
		if (b0 < 0) {
			b0 += 256;
		}
		int b1 = bytes[start + 1];
		if (b1 < 0) {
			b1 += 256;
		}
		int b2 = bytes[start + 2];
		if (b2 < 0) {
			b2 += 256;
		}
		int b3 = bytes[start + 3];
		if (b3 < 0) {
			b3 += 256;
		}

		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	/**
	 * True when the url ends in .gbz, or when ".gbz?" supplies the first '?', i.e. the extension
	 * ends the path right before a query; "a/b.gbz?x=1" is true, "a?b.gbz?" is false because an
	 * earlier '?' comes first, and null is false.
	 */
	public static final boolean isGbzUrl(String url) {
		if (null == url)
			return false;

		if (url.endsWith(".gbz")) {
			return true;
		}

		int index = url.indexOf("?");
		if (index > 0) {
			int index2 = url.indexOf(".gbz?");
			if (index2 > 0 && index2 < index) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Same test for .gbza; the two never both hold, since ".gbza" neither ends with ".gbz" nor
	 * contains ".gbz?".
	 */
	public static final boolean isGbzaUrl(String url) {
		if (null == url)
			return false;
		if (url.endsWith(".gbza")) {
			return true;
		}
		int index = url.indexOf("?");
		if (index > 0) {
			int index2 = url.indexOf(".gbza?");
			if (index2 > 0 && index2 < index) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Deletes the stored URL list; the in-memory UrlHistory is reset and the search canvas reloads
	 * only when that canvas has already been created.
	 */
	public static final void clearUrlList() {

		RecordStoreHelper helper = RecordStoreHelper.getInstance();
		helper.remove("dxurllist_4");

		if (DxCommonBrowser.searchInput != null) {
			UrlHistory.reset();
			DxCommonBrowser.searchInput.reloadStore();
		}
	}

	public static final void clearHistory() {
		// A fresh 30-slot array of nulls; saveHistory treats the first null slot as the end of the
		// list, so this empties it for the next save too.
		BrowserConfig.historyEntries = new String[30][2];
		BrowserConfig.historyIndex = 0;

		RecordStoreHelper helper = RecordStoreHelper.getInstance();
		helper.remove("dxhistory_4");
	}

	public static final void clearCookies() {
		BrowserConfig.cookies.removeAllElements();

		RecordStoreHelper helper = RecordStoreHelper.getInstance();
		helper.remove("dxsavecookie_4");
	}

	/**
	 * Removes every cookie bundle whose matches(host, referrer) holds and rewrites the cookie
	 * record only when something was removed; a null host is a no-op and save failures are
	 * swallowed.
	 */
	public static final void removeCookies(String host, String referrer) {
		if (host == null) {
			return;
		}

		int count = BrowserConfig.cookies.size();
		KeyValueBundle cookie;
		boolean save = false;

		// walk backwards so removals do not shift the entries still to be checked
		for (int i = count - 1; i >= 0; i--) {
			cookie = (KeyValueBundle) BrowserConfig.cookies.elementAt(i);
			if (cookie.matches(host, referrer)) {
				BrowserConfig.cookies.removeElementAt(i);
				save = true;
			}
		}

		if (save) {
			try {
				saveCookies();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * A stored first byte of 2 turns the gateway on; any other value, including the 1 that
	 * saveContentType writes for off, turns it off, and a missing record keeps the current
	 * setting.
	 */
	public static void loadContentType() {
		try {
			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			byte data[] = helper.read("dxcontype_4");

			if (data != null) {
				BrowserConfig.useGateway = data[0] == 2;
			}
		} catch (Exception e) {

		}
	}

	public static final void saveContentType() {
		try {
			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			byte[] data = { 0 };
			if (BrowserConfig.useGateway) {
				data[0] = 2;
			} else {
				data[0] = 1;
			}

			helper.write("dxcontype_4", data);
		} catch (Exception e) {

		}
	}

	/**
	 * Reads the record saveAppConfig writes: an int version, a digit string, then an optional tag,
	 * stopping silently at the first failed read and keeping current values for anything not read.
	 */
	public static final void loadAppConfig() {
		try {
			RecordStoreHelper helper = RecordStoreHelper.getInstance();

			byte[] data = helper.read("dxappconfig_4");

			if (data == null) {
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			int version = dis.readInt();

			// Zero or a negative stored version keeps the current cookieVersion.
			if (version > 0) {
				BrowserConfig.cookieVersion = version;
			}

			String digits = dis.readUTF();

			// A non-empty string must hold at least 10 chars; its first 10 go into a new buffer,
			// matching the ten generateRandomDigits makes, while the empty string saveAppConfig
			// writes for a null buffer keeps the current one.
			if (digits.length() > 0) {
				BrowserConfig.charBuffer = new char[10];
				digits.getChars(0, 10, BrowserConfig.charBuffer, 0);
			}

			// When saveAppConfig wrote no tag the record ends before this field, readUTF throws
			// EOFException, and the catch leaves fromTag as it was.
			String tag = dis.readUTF();

			if (tag != null) {
				BrowserConfig.fromTag = tag;
			}

		} catch (Exception e) {

		}
	}

	/**
	 * The buffer grows past its initial 32 bytes as needed; any exception during the write is
	 * swallowed.
	 */
	public static final void saveAppConfig() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(32);
			DataOutputStream dos = new DataOutputStream(baos);

			// version and digits always, "" when unset: loadAppConfig reads them in this order
			dos.writeInt(BrowserConfig.cookieVersion);
			dos.writeUTF(BrowserConfig.charBuffer != null ? new String(BrowserConfig.charBuffer) : "");

			if (BrowserConfig.fromTag != null) {
				dos.writeUTF(BrowserConfig.fromTag);
			}

			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			helper.write("dxappconfig_4", baos.toByteArray());

		} catch (Exception e) {

		}
	}

	/**
	 * Reads 18 fields in exactly the order saveSettings writes them, so a new field must be added
	 * at the same position in both; a record that ends early keeps the fields read so far and the
	 * current values of the rest.
	 */
	public static final void loadSettings() {
		try {
			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			byte[] data = helper.read("dxsettinginf_4");

			if (data == null) {
				return;
			}

			ByteArrayInputStream baos = new ByteArrayInputStream(data);
			DataInputStream dos = new DataInputStream(baos);

			BrowserConfig.fontSize = dos.readInt();
			BrowserConfig.zoomLevel = dos.readInt();
			BrowserConfig.scrollOffset = dos.readInt();
			BrowserConfig.screenMode = dos.readInt();
			BrowserConfig.wapMode = dos.readBoolean();
			BrowserConfig.keepHistory = dos.readBoolean();
			BrowserConfig.pageIndex = dos.readInt();
			BrowserConfig.userAgent = dos.readUTF();
			BrowserConfig.colorMode = dos.readByte();
			BrowserConfig.showToolbar = dos.readBoolean();
			BrowserConfig.recordHistoryUrls = dos.readBoolean();
			BrowserConfig.selectedIndex = dos.readInt();
			BrowserConfig.scrollStep = dos.readInt();
			BrowserConfig.busy = dos.readBoolean();
			BrowserConfig.inputLocked = dos.readBoolean();
			BrowserConfig.showImages = dos.readBoolean();
			BrowserConfig.needsRestart = dos.readBoolean();
			BrowserConfig.requestCounter = dos.readInt();

		} catch (Exception e) {

		}
	}

	/**
	 * Writes the same 18 fields; userAgent must be non-null because writeUTF rejects null, and any
	 * throw abandons the whole save without writing a record.
	 */
	public static final void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(BrowserConfig.fontSize);
			dos.writeInt(BrowserConfig.zoomLevel);
			dos.writeInt(BrowserConfig.scrollOffset);
			dos.writeInt(BrowserConfig.screenMode);
			dos.writeBoolean(BrowserConfig.wapMode);
			dos.writeBoolean(BrowserConfig.keepHistory);
			dos.writeInt(BrowserConfig.pageIndex);
			dos.writeUTF(BrowserConfig.userAgent);
			dos.writeByte(BrowserConfig.colorMode);
			dos.writeBoolean(BrowserConfig.showToolbar);
			dos.writeBoolean(BrowserConfig.recordHistoryUrls);
			dos.writeInt(BrowserConfig.selectedIndex);
			dos.writeInt(BrowserConfig.scrollStep);
			dos.writeBoolean(BrowserConfig.busy);
			dos.writeBoolean(BrowserConfig.inputLocked);
			dos.writeBoolean(BrowserConfig.showImages);
			dos.writeBoolean(BrowserConfig.needsRestart);
			dos.writeInt(BrowserConfig.requestCounter);

			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			helper.write("dxsettinginf_4", baos.toByteArray());

		} catch (Exception e) {

		}
	}

	/**
	 * Traffic record layout: short year in scrollY, byte month in scrollX, two int counters in
	 * viewWidth and viewHeight, a long refreshStartMs and a boolean cacheEnabled; a missing record
	 * only seeds the year and month.
	 */
	public static final void loadTotalBytes() {

		try {

			RecordStoreHelper helper = RecordStoreHelper.getInstance();

			byte[] data = helper.read("dxtotalbyte_4");

			if (data == null) {
				// first start: the monthly counters begin with this month
				BrowserConfig.scrollY = Calendar.getInstance().get(Calendar.YEAR);
				BrowserConfig.scrollX = Calendar.getInstance().get(Calendar.MONTH) + 1;
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			BrowserConfig.scrollY = dis.readShort();
			BrowserConfig.scrollX = dis.readByte();
			BrowserConfig.viewWidth = dis.readInt();
			BrowserConfig.viewHeight = dis.readInt();
			BrowserConfig.refreshStartMs = dis.readLong();
			BrowserConfig.cacheEnabled = dis.readBoolean();

			Calendar d = Calendar.getInstance();
			int year = d.get(Calendar.YEAR);
			int month = d.get(Calendar.MONTH) + 1;

			// the monthly counters restart when the stored year/month is stale
			if (BrowserConfig.scrollY != year || BrowserConfig.scrollX != (byte) month) {
				BrowserConfig.scrollY = year;
				BrowserConfig.scrollX = month;
				BrowserConfig.viewWidth = 0;
				BrowserConfig.viewHeight = 0;
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Rolls the counters over before writing, so a save in a new month writes zero for both
	 * counters together with the current year and month; for example a stored month 12 saved when
	 * the calendar shows month 1 of the next year writes that year, 1, 0, 0.
	 */
	public static final void saveTotalBytes() {
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
			DataOutputStream dos = new DataOutputStream(baos);

			Calendar d = Calendar.getInstance();
			int year = d.get(Calendar.YEAR);
			int month = d.get(Calendar.MONTH) + 1;

			if (BrowserConfig.scrollY != year || month != BrowserConfig.scrollX) {

				BrowserConfig.scrollY = year;
				BrowserConfig.scrollX = month;
				BrowserConfig.viewWidth = 0;
				BrowserConfig.viewHeight = 0;

			}

			// The year fits writeShort and the month 1..12 fits writeByte, matching the readShort
			// and readByte in loadTotalBytes.
			dos.writeShort(BrowserConfig.scrollY);
			dos.writeByte(BrowserConfig.scrollX);
			dos.writeInt(BrowserConfig.viewWidth);
			dos.writeInt(BrowserConfig.viewHeight);
			dos.writeLong(BrowserConfig.refreshStartMs);
			dos.writeBoolean(BrowserConfig.cacheEnabled);

			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			helper.write("dxtotalbyte_4", baos.toByteArray());

		} catch (Exception e) {

		}
	}

	/**
	 * Builds a two-line message: cursorX and cursorY on the first line, the monthly counters
	 * viewWidth and viewHeight on the second, each formatted by formatLongSize with its UI label,
	 * then shows it in a message box.
	 */
	public static final void showTrafficStats() {

		String info = UiStrings.getLabel(153);

		info += ":" + BrowserHelper.formatLongSize(BrowserConfig.cursorX)
				+ ",";
		info += UiStrings.getLabel(154);
		info += ":" + BrowserHelper.formatLongSize(BrowserConfig.cursorY);
		info += '\n';
		info += UiStrings.getLabel(155) + ":"
				+ BrowserHelper.formatLongSize(BrowserConfig.viewWidth) + ",";
		info += UiStrings.getLabel(156) + ":"
				+ BrowserHelper.formatLongSize(BrowserConfig.viewHeight);

		MessageBox.create(info, (byte) 1, (byte) 2);
	}

	/**
	 * Reads historyIndex and then up to 30 pairs of strings into historyEntries; slots past the
	 * stored pairs keep whatever they already held, and a record holding only the index ends with
	 * an exception that the catch absorbs.
	 */
	public static final void loadHistory() {
		KeyValueStore store = RecordStoreHelper.getInstance();
		try {

			byte[] data = store.read("dxhistory_4");

			if (data == null) {
				return;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);

			BrowserConfig.historyIndex = dis.readInt();

			for (int i = 0; i < 30; i++) {
				BrowserConfig.historyEntries[i][0] = dis.readUTF();
				BrowserConfig.historyEntries[i][1] = dis.readUTF();

				// Checked after each pair so a record with fewer than 30 entries stops cleanly
				// instead of hitting end of data.
				if (dis.available() <= 0) {
					break;
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Writes historyIndex and the filled prefix of historyEntries; the first slot with a null
	 * first string ends the list, so any entries after it are not saved, and a null second string
	 * in a written slot makes writeUTF throw and drops the whole save.
	 */
	public static final void saveHistory() {
		KeyValueStore store = RecordStoreHelper.getInstance();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(BrowserConfig.historyIndex);

			for (int i = 0; i < 30; i++) {
				if (BrowserConfig.historyEntries[i][0] == null) {
					break;
				}
				dos.writeUTF(BrowserConfig.historyEntries[i][0]);
				dos.writeUTF(BrowserConfig.historyEntries[i][1]);
			}

			byte[] data = baos.toByteArray();
			store.write("dxhistory_4", data);
		} catch (Exception e) {

		}
	}

	/**
	 * Keeps the text from the first '$' when that is not at index 0, blanks '$', '(' and ')', cuts
	 * at the first ':' and trims; for example "a$b(c):d" becomes " b c :d", then " b c ", then "b
	 * c".
	 */
	public static String cleanSymbolName(String name) {

		int index = name.indexOf('$');
		if (index > 0) {
			name = name.substring(index);
		}

		name = name.replace('$', ' ');
		name = name.replace('(', ' ');
		name = name.replace(')', ' ');

		index = name.indexOf(':');

		if (index > 0) {
			name = name.substring(0, index);
		}

		return name.trim();
	}

	/**
	 * Draws a solid triangle column by column in color, height columns wide; drawLine includes
	 * both ends, so a column from y to y+1 covers two pixels.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int height,
			int width, int color, byte type) {

		g.setColor(color);

		// Type 0 starts near the vertical centre, y+width/2-1, and each column begins one pixel
		// higher and grows two pixels longer, so the tip is at x and the shape widens to the
		// right; an even width starts two pixels long instead of one.
		if (type == 0) {
			y = y + (width >> 1) - 1;
			int lines = 1;

			if (width % 2 == 0) {
				lines = 2;
			}

			for (int i = 0; i < height; i++) {
				g.drawLine(x + i, y, x + i, y + lines);
				y--;
				lines += 2;
			}

		} else {
			// Any other type starts full height at x, and each column moves its top down and its
			// bottom up one pixel, so the shape narrows to the right.
			int top = y;

			int shift = 0;

			for (int j = 0; j < height; j++) {
				g.drawLine(x + j, top, x + j, y + width - shift);
				top++;
				shift++;
			}
		}

	}

	/**
	 * With no dxsavepage_4 record a DefaultPageThread is started and nothing else happens here.
	 * Otherwise the record's first UTF string is a directory prefix; the current time in
	 * milliseconds is appended to make a new directory name, the directory is created, and the
	 * page's frame byte arrays are handed to a PageSaveThread so the writing runs off the calling
	 * thread.
	 */
	public static final void saveCurrentPage() {
		try {

			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			byte[] data = helper.read("dxsavepage_4");

			if (data == null) {
				Thread t = new DefaultPageThread();
				t.start();
				return;
			}

			MainScreen frame = MainScreen.getInstance();
			Component item = frame.getFirstItem();

			if (item != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				String savePath = dis.readUTF();

				if (item instanceof BrowserPage) {
					BrowserPage page = (BrowserPage) item;
					byte[][] chunks = page.getSession().getFrames();
					savePath += System.currentTimeMillis();
					FileUtil.createDirectory(savePath, false);
					Thread saveThread = new PageSaveThread(savePath, chunks);
					saveThread.start();
				} else {

					// A screen that is not a BrowserPage cannot be saved and gets message label 41
					// instead.
					MessageBox.create(UiStrings.getLabel(41),
							(byte) 2, (byte) 1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each cookie is stored as a short byte count followed by its toBytes() data, the layout
	 * loadCookies reads back; bundles whose toBytes() returns null are skipped, and unlike most
	 * savers here any IOException reaches the caller.
	 */
	public static final void saveCookies() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
		DataOutputStream dos = new DataOutputStream(baos);

		KeyValueBundle cookie;
		Enumeration enu = BrowserConfig.cookies.elements();
		while (enu.hasMoreElements()) {
			cookie = (KeyValueBundle) enu.nextElement();
			if (cookie != null) {
				byte[] data = cookie.toBytes();
				if (data != null) {
					dos.writeShort((short) data.length);
					dos.write(data);
				}
			}
		}

		dos.close();
		RecordStoreHelper helper = RecordStoreHelper.getInstance();
		helper.write("dxsavecookie_4", baos.toByteArray());
	}

	/**
	 * Appends every stored bundle to BrowserConfig.cookies without clearing it, so bundles already
	 * in the vector stay alongside the loaded ones; a missing record leaves the vector untouched.
	 */
	public static final void loadCookies() {

		KeyValueStore store = RecordStoreHelper.getInstance();
		try {
			byte[] data = store.read("dxsavecookie_4");

			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				int len;
				byte[] bytes = null;
				KeyValueBundle cookie = null;

				while (dis.available() > 0) {
					len = dis.readShort();
					bytes = new byte[len];
					dis.read(bytes, 0, len);
					cookie = new KeyValueBundle(bytes);

					if (cookie != null) {
						BrowserConfig.cookies.addElement(cookie);
					}
				}
				dis.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the raw tab record, or null when it is absent or cannot be read; decoding is left to
	 * the caller.
	 */
	public static byte[] loadTabInfo() {
		KeyValueStore store = RecordStoreHelper.getInstance();

		byte[] data = null;
		try {
			data = store.read("dxtabinfo_4");
		} catch (Exception e) {

		}

		return data;
	}

	/**
	 * Stores the given bytes unchanged under dxtabinfo_4; failures are swallowed.
	 */
	public static final void saveTabInfo(byte data[]) {
		int capacity = 2048;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(capacity);
		DataOutputStream dos = new DataOutputStream(baos);

		KeyValueStore store = RecordStoreHelper.getInstance();
		try {
			store.write("dxtabinfo_4", data);
		} catch (Exception e) {

		}
	}

	/**
	 * Each home page index has its own record, named by appending the decimal index to the base
	 * key, so index 2 reads dxhomepage_42.
	 */
	public static byte[] loadHomePage(int pageIndex) {
		KeyValueStore store = RecordStoreHelper.getInstance();

		byte[] data = null;
		try {
			String name = "dxhomepage_4" + pageIndex;
			data = store.read(name);
		} catch (Exception e) {

		}

		return data;
	}

	/**
	 * Writes data under the same per-index key that loadHomePage reads; failures are swallowed.
	 */
	public static final void saveHomePage(byte[] data, int pageIndex) {
		int capacity = 2048;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(capacity);
		DataOutputStream dos = new DataOutputStream(baos);

		KeyValueStore store = RecordStoreHelper.getInstance();
		try {
			String name = "dxhomepage_4" + pageIndex;
			store.write(name, data);
		} catch (Exception e) {

		}
	}

	public static String extractHost(String url) {

		int index = 0;
		int prev = index;

		// find the last "://" in the url
		while (index != -1) {
			prev = index;
			index = url.indexOf("://", prev + 1);
		}

		String host = null;

		if (prev > -1) {
			// The slash search starts at prev+4, one char past the host's first char, so a slash
			// can never end an empty host.
			int index2 = url.indexOf("/", prev + 4);
			if (index2 > prev) {
				host = url.substring(prev + 3, index2);
			} else if (index2 == -1) {
				host = url.substring(prev + 3);
			}
		}

		index = host.indexOf(":");

		if (index > 0) {
			host = host.substring(0, index);
		}

		return host;
	}

	public static String[] splitUrl(String url) {
		String host;
		String path;

		String prefix = "http://";
		int index = url.indexOf('/', prefix.length());

		if (index < 0) {
			index = url.indexOf('?');
		}

		if (index > 0) {
			host = url.substring(prefix.length(), index);
			path = "/";

			if (index < url.length() - 1) {
				path = url.substring(index);
			}
		} else {
			host = url.substring(prefix.length());
			path = "/";
		}

		String[] result = { host, path };
		return result;
	}

	public static String extractDomainSuffix(String host) {
		if (null == host || host.startsWith(".")) {
			return host;
		}

		String suffix = host;
		int index = host.indexOf(".");
		int index2 = host.lastIndexOf('.');

		if (index > -1 && index2 > index) {
			suffix = host.substring(index);
		}

		return suffix;
	}

	/**
	 * Logs the domain and path, then returns the earliest-added cookie bundle whose
	 * matches(domain, path) holds, or null when none matches or domain is null.
	 */
	public static KeyValueBundle findCookie(String domain, String path) {
		if (domain == null) {
			return null;
		}

		Log.log("Cookie host:" + domain);
		Log.log("Cookie path:" + path);

		int count = BrowserConfig.cookies.size();
		KeyValueBundle cookie = null;
		Vector matches = new Vector(2);

		for (int i = 0; i < count; i++) {
			cookie = (KeyValueBundle) BrowserConfig.cookies.elementAt(i);

			if (cookie.matches(domain, path)) {
				matches.addElement(cookie);
				continue;
			}
			// Reset after a miss so that, when no bundle matches at all, the final return yields
			// null rather than the last bundle examined.
			cookie = null;
		}

		if (matches.size() == 1) {
			return (KeyValueBundle) matches.elementAt(0);
		}

		// With several matches the same test is applied again in insertion order, so the first
		// match found in the scan is returned.
		if (matches.size() > 1) {
			for (int i = 0; i < matches.size(); i++) {
				cookie = (KeyValueBundle) matches.elementAt(i);
				if (cookie.matches(domain, path)) {
					return cookie;
				}
			}
		}

		return cookie;
	}

	/**
	 * Creates and stores a new bundle for host and referrer holding key and value when no bundle
	 * matches; otherwise a non-null value is put into the existing bundle and a null value removes
	 * the key. Exceptions are swallowed.
	 */
	public static final void setCookie(String host, String referrer,
			String key, String value) {
		try {
			KeyValueBundle cookie = findCookie(host, referrer);

			if (cookie == null) {
				cookie = new KeyValueBundle(host, referrer, key, value);
				BrowserConfig.cookies.addElement(cookie);
			} else {

				if (value != null) {
					cookie.putPair(key, value);
				} else {
					cookie.removeKey(key);
				}

			}
		} catch (Exception e) {
		}
	}

	/**
	 * The first ';'-separated token must be name=value or the header is ignored; later attributes
	 * are matched case-insensitively, and only path and domain are kept. An attribute without '='
	 * uses its own lowercased text as its value.
	 */
	public static final void parseSetCookie(String header, String url) {

		Vector tokens = TextUtil.splitTokens(header, ";");

		if (tokens.size() < 1) {
			return;
		}

		String nameValue = (String) tokens.elementAt(0);
		int index = nameValue.indexOf('=');

		if (index == -1) {
			return;
		}

		String name = nameValue.substring(0, index).trim();
		String value = nameValue.substring(index + 1).trim();
		String host = null;
		String path = null;

		for (int i = 1; i < tokens.size(); i++) {
			nameValue = (String) tokens.elementAt(i);
			index = nameValue.indexOf('=');
			String attribute;
			String attributeValue;

			if (index == -1) {
				attribute = nameValue.toLowerCase();
				attributeValue = attribute;
			} else {
				attribute = nameValue.substring(0, index).trim().toLowerCase();
				attributeValue = nameValue.substring(index + 1).trim();
			}

			if (attribute.length() == 0) {
				continue;
			}

			if (attribute.equals("path")) {
				path = attributeValue;
			} else if (attribute.equals("domain")) {
				host = attributeValue;
			} else if (attribute.equals("expires") || attribute.equals("secure")) {
				// expires and secure are ignored
			}
		}

		if (host == null) {
			host = url;
		} else if (!BrowserConfig.useGateway && !("." + url).toLowerCase().endsWith(
				(host.startsWith(".") ? host : "." + host).toLowerCase())) {
			return; // a domain the answering host is not in (through the gateway, url is the gateway's)
		}

		// A missing path attribute defaults to the root "/".
		if (path == null) {
			path = "/";
		}

		setCookie(host, path, name, value);
	}

	public static String resolveUrl(String url, String referrer) {

		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}

		int index;
		if (url.startsWith("/")) {
			index = referrer.indexOf("/", 8);
			if (index > -1) {
				referrer = referrer.substring(0, index);
			}

		} else {
			index = referrer.indexOf('?');

			if (index > 0) {
				referrer = referrer.substring(0, index);
			}

			if (!referrer.endsWith("/")) {
				int len = referrer.indexOf("/", 8);

				if (len >= 0) {
					referrer = referrer.substring(0, referrer.lastIndexOf('/'));
				}

				referrer = referrer + "/";
			}
		}

		url = referrer + url;
		return url;
	}

	/**
	 * Draws lineCount nested one-pixel rectangles inward from the outer edge in the current color;
	 * each edge line is one pixel short at both ends, so only the four outermost corner pixels
	 * stay undrawn.
	 */
	public static final void drawFrame(Graphics g, int x, int y, int width,
			int height, int lineCount) {

		for (int i = 0; i < lineCount; i++) {

			g.drawLine(x + 1, y + i, x + width - 2, y + i);
			g.drawLine(x + 1, y + height - 1 - i, x + width - 2, y + height - 1
					- i);
			g.drawLine(x + i, y + 1, x + i, y + height - 2);
			g.drawLine(x + width - 1 - i, y + 1, x + width - 1 - i, y + height
					- 2);
		}

	}

	/**
	 * Fills the inside with a two-color gradient through BorderPainter, defaulting to the theme's
	 * hintGradient, then draws a border radius pixels thick in strokeColor over it. borderStyle 1
	 * uses full-length edges with square corners, 2 leaves the outer corner pixels undrawn as
	 * drawFrame does, and any other value draws no border.
	 */
	public static final void drawRoundedFrame(Graphics g, int[] gradientColors,
			int strokeColor, int x, int y, int width, int height, int radius,
			boolean antialias, byte borderStyle) {
		SkinManager style = MainScreen.getTheme();
		if (gradientColors == null) {
			gradientColors = style.hintGradient;
		}

		BorderPainter.paint(g, gradientColors[0], gradientColors[1], x + radius,
				y + radius, width - radius - 1, height - radius - 1, 0,
				antialias);
		g.setColor(strokeColor);

		if (borderStyle == 1) {

			for (int i = 0; i < radius; i++) {
				g.drawLine(x, y + i, x + width - 1, y + i);
				g.drawLine(x, y + height - 1 - i, x + width - 1, y + height - 1
						- i);
				g.drawLine(x + i, y, x + i, y + height - 1);
				g.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height
						- 1);
			}

		} else if (borderStyle == 2) {

			for (int i = 0; i < radius; i++) {
				g.drawLine(x + 1, y + i, x + width - 2, y + i);
				g.drawLine(x + 1, y + height - 1 - i, x + width - 2, y + height
						- 1 - i);
				g.drawLine(x + i, y + 1, x + i, y + height - 2);
				g.drawLine(x + width - 1 - i, y + 1, x + width - 1 - i, y + height
						- 2);
			}

		}

	}

	/**
	 * Up to 1024 prints as bytes; above that the value is shifted to K, and moved to M only when
	 * the K value shifted again still exceeds 1024. So 1024 stays "1024B", 1500 gives "1K", and
	 * 5000000 gives 4882, whose next shift is 4, so "4882K".
	 */
	public static String formatSize(int size) {
		String suffix = "B";

		if (size > 1024) {
			size = size >> 10;

			if (size >> 10 > 1024) {
				size = size >> 10;
				suffix = "M";
			} else {

				suffix = "K";
			}
		}

		return size + suffix;
	}

	/**
	 * Same layout as drawRoundedFrame, but the border color always comes from the theme's
	 * pageBorder2Color and adsWidth sets the border thickness.
	 */
	public static final void drawPanel(Graphics g, int[] gradientColors, int x,
			int y, int width, int height, int adsWidth, boolean antialias,
			byte borderStyle) {

		SkinManager style = MainScreen.getTheme();

		if (gradientColors == null) {
			gradientColors = style.hintGradient;
		}

		BorderPainter.paint(g, gradientColors[0], gradientColors[1], x + adsWidth,
				y + adsWidth, width - adsWidth - 1, height - adsWidth - 1, 0,
				antialias);
		g.setColor(style.pageBorder2Color);

		if (borderStyle == 1) {
			for (int i = 0; i < adsWidth; i++) {
				g.drawLine(x, y + i, x + width - 1, y + i);
				g.drawLine(x, y + height - 1 - i, x + width - 1, y + height - 1
						- i);
				g.drawLine(x + i, y, x + i, y + height - 1);
				g.drawLine(x + width - 1 - i, y, x + width - 1 - i, y + height
						- 1);

			}

		} else if (borderStyle == 2) {

			for (int i = 0; i < adsWidth; i++) {
				g.drawLine(x + 1, y + i, x + width - 2, y + i);
				g.drawLine(x + 1, y + height - 1 - i, x + width - 2, y + height
						- 1 - i);
				g.drawLine(x + i, y + 1, x + i, y + height - 2);
				g.drawLine(x + width - 1 - i, y + 1, x + width - 1 - i, y + height
						- 2);
			}

		}

	}

	/**
	 * direction 1 draws the skin's "scrollbar" widget image when cached, or else a bar in the
	 * current color whose two outer columns are shortened at both ends; direction 256 draws a
	 * thumb; any other direction draws nothing.
	 */
	public static final void drawScrollbar(Graphics g, SkinManager skin,
			int x, int y, int width, int height, int direction) {
		WidgetStyle element = (WidgetStyle) SkinManager.widgetCache
				.get("scrollbar");

		if (direction == 1) {
			if (element != null) {
				drawTextElement(g, skin, element.imageNames[0],
						element.vertFormats[0],
						element.horzFormats[0], x, y,
						width, height);
			} else {

				g.drawLine(x, y + 1, x, y + height - 3);

				for (int i = 1; i < width - 1; i++) {
					g.drawLine(x + i, y, x + i, y + height - 1);
				}
				g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 3);

			}

		} else if (direction == 256) {

			// The thumb is three stacked fills: the middle half at full width and the top and
			// bottom quarters inset by one pixel; for height 20, part is 5, so rows 0-4, 5-14 and
			// 15-19. Too small a box gets a plain rectangle.
			if (height > 4 && width > 8) {
				int part = height >> 2;

				g.fillRect(x + 1, y, width - 2, part);
				g.fillRect(x, y + part, width, part << 1);
				g.fillRect(x + 1, y + part * 3, width - 2, part);

			} else {
				g.fillRect(x, y, width, height);

			}

		}

	}

	/**
	 * Fills the box in borderColor, then draws a plus mark in color at fixed offsets 1..5,
	 * whatever width and height are; selected adds a white outline one pixel outside the box.
	 */
	public static final void drawCheckbox(Graphics g, int color,
			int borderColor, int x, int y, int width, int height,
			boolean selected) {
		g.setColor(borderColor);
		g.fillRect(x, y, width, height);
		g.setColor(color);
		g.drawLine(x + 3, y + 1, x + 3, y + 5);
		g.drawLine(x + 1, y + 3, x + 5, y + 3);

		if (selected) {
			g.setColor(0xffffff);
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		}

	}

	/**
	 * Looks up the user's assignment for the key and maps assignments 2, 4, 5, 6 and 8 to command
	 * codes 1, 2, 8, 5 and 6; any other assignment, including -1 for an unbound key, returns the
	 * raw keyCode.
	 */
	public static int toCommandCode(int keyCode) {
		int commandCode = keyCode;

		switch (BrowserHelper.findKeyIndex(keyCode)) {
		case 2:
			commandCode = 1;
			break;

		case 4:
			commandCode = 2;
			break;

		case 5:
			commandCode = 8;
			break;

		case 6:
			commandCode = 5;
			break;

		case 8:
			commandCode = 6;
			break;

		default:
			break;
		}

		return commandCode;
	}

	/**
	 * Scans KEY_CODES for keyCode and returns the intBuffer entry at the same position, so
	 * intBuffer must be at least as long; no match gives -1, and since the loop doesn't stop early
	 * the last duplicate wins.
	 */
	public static int findKeyIndex(int keyCode) {
		int index = -1;
		int codeCount = KeySettingScreen.KEY_CODES.length;

		for (int i = 0; i < codeCount; i++) {
			if (keyCode == KeySettingScreen.KEY_CODES[i]) {
				index = BrowserConfig.intBuffer[i];
			}
		}

		return index;
	}

	/**
	 * Accepts ASCII letters, digits and the listed punctuation, including space; anything else,
	 * such as '+' or a non-ASCII letter, gives false.
	 */
	public static final boolean isUrlChar(char c) {

		return (c >= 'a' && c <= 'z')
				|| (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9')
				|| (c == '_') || (c == '-') || (c == ' ') || (c == ':')
				|| (c == '.') || (c == '#') || (c == '/') || (c == '@')
				|| (c == '~') || (c == '&') || (c == '%') || (c == '?')
				|| (c == '=');
	}

	/**
	 * Builds a width*height array filled with the ARGB color and draws it with alpha processing
	 * on, so a translucent color blends with what is beneath; exceptions are swallowed.
	 */
	public static final void fillRectRGB(Graphics graphics, int color, int x,
			int y, int width, int height) {

		try {

			int[] rgbData = new int[width * height];
			int len = rgbData.length;

			for (int i = 0; i < len; i++) {
				rgbData[i] = color;
			}

			graphics.drawRGB(rgbData, 0, width, x, y, width, height, true);

		} catch (Exception e) {

		}

	}

	/**
	 * Returns the first tab whose current page is a BrowserMenu, or null; instanceof already rules
	 * out a null page.
	 */
	public static final BrowserMenu findDownloadPage() {
		int pageCount = BrowserConfig.tabs.size();

		for (int i = 0; i < pageCount; i++) {
			BrowserTab window = (BrowserTab) BrowserConfig.tabs
					.elementAt(i);
			BrowserPage page = window.getCurrentPage();

			if (page != null && page instanceof BrowserMenu) {
				return (BrowserMenu) page;
			}
		}
		return null;
	}

	/**
	 * Selects an existing tab whose page is a BrowserMenu; otherwise opens a new tab with the
	 * status form, sizes a BrowserMenu to the screen, tags it with an internal referrer and puts
	 * it in that tab.
	 */
	public static final void openDownloadManager() {
		int pageCount = BrowserConfig.tabs.size();

		for (int i = 0; i < pageCount; i++) {
			BrowserTab window = (BrowserTab) BrowserConfig.tabs
					.elementAt(i);
			BrowserPage page = window.getCurrentPage();

			if (page != null && page instanceof BrowserMenu) {
				DxCommonBrowser.instance.selectTabAt(i);
				return;
			}
		}

		BrowserTab window = DxCommonBrowser.instance.openTabWithSession(false,
				MainMenu.statusForm);
		MainScreen frame = MainScreen.getInstance();

		try {
			BrowserMenu page = BrowserMenu.getInstance(window);
			page.setSize(frame.getWidth(), frame.getHeight());
			page.setReferrer("//intenal/downmanager");
			window.replacePage(page);
		} catch (Exception e) {

		}

	}

	/**
	 * Without a current window only message 53 is shown. The history's current page is preferred
	 * over the tab's current page, and a TabPage2 is refused with message 161 before the bookmark
	 * screen is built.
	 */
	public static final void addCurrentToBookmarks() {
		BrowserTab browser;
		FavoritesScreen addBookmarkPage;
		BrowserPage page;
		String url;

		browser = DxCommonBrowser.instance.getCurrentWindow();

		if (browser != null) {

			page = browser.getHistory().currentPage();
			if (page == null) {
				page = browser.getCurrentPage();
			}

			if (page instanceof TabPage2) {
				MessageBox.create(UiStrings.getLabel(161),
						(byte) 1, (byte) 1);
				return;
			}

			addBookmarkPage = new FavoritesScreen(new WidgetGroup(),
					1, true);
			addBookmarkPage.setBackColor(MainScreen.getTheme().pageBackColor);

			url = page.getReferrer();

			if (page instanceof TabPage2) {
				url = "http://homepage";
			} else {

				// The url falls back from the referrer to page.getUrl() and then to the history's
				// current url; a referrer starting with '{' is treated as relative and prefixed
				// with the page host.
				if (url == null) {
					url = page.getUrl();
				} else if (url.charAt(0) == '{') {
					url = page.getHost() + url;
				}

				if (url == null) {
					url = browser.getHistory().getCurrentUrl();
				}

			}

			if (url != null) {
				addBookmarkPage.init(page.getLabel(), url);
				addBookmarkPage.setReferrer("//intenal/addBook");
				DxCommonBrowser.instance.getCurrentWindow().replacePage(addBookmarkPage);
			}

		} else {
			MessageBox.create(
					UiStrings.getLabel(53),
					(byte) 2, (byte) 1);
		}

	}

	/**
	 * Builds a screen-sized bookmark list with back navigation off and the menu hidden, then
	 * replaces the current window's page with it.
	 */
	public static final void openBookmarks() {
		FavoritesScreen2 bookMarkPage = new FavoritesScreen2();
		bookMarkPage.allowBack = false;
		bookMarkPage.setBackColor(MainScreen.getTheme().pageBackColor);
		bookMarkPage.setLabel(UiStrings.getLabel(50));
		bookMarkPage.setSize(MainScreen.getInstance().getWidth(),
				MainScreen.getInstance().getHeight());
		bookMarkPage.reloadAll();
		bookMarkPage.setMenuVisible(false);
		bookMarkPage.setReferrer("//intenal/bookmark");
		DxCommonBrowser.instance.getCurrentWindow().replacePage(bookMarkPage);
	}

	/**
	 * Shows the HistoryForm's form, the same list copyFocusedText and copyFocusedLink add to.
	 */
	public static final void showClipboard() {
		HistoryForm history = new HistoryForm();
		MainScreen frame = MainScreen.getInstance();
		frame.showDisplayable(history.form);
	}

	/**
	 * Fills charBuffer with ten decimal digits; Math.abs of the remainder keeps each value in 0..8
	 * (plus one gives 1..9) or 0..9 even when nextInt is negative.
	 */
	public static final void generateRandomDigits() {
		int len = 10;
		BrowserConfig.charBuffer = new char[len];
		StringBuffer buf = new StringBuffer(len);
		Random random = new Random();
		int num = 0;

		// first digit is never zero
		for (int i = 0; i < len; i++) {
			if (i == 0) {
				num = Math.abs(random.nextInt() % 9) + 1;
			} else {
				num = Math.abs(random.nextInt() % 10);
			}
			buf.append(num);
		}

		buf.getChars(0, len, BrowserConfig.charBuffer, 0);
	}

	/**
	 * Acts only when the front screen is a BrowserPage whose focused TextItem or Block has a
	 * default command. A ValueItem opens a tab first and then replays the command through the
	 * item's own key handler; other items open a tab from the command and select it when one is
	 * returned.
	 */
	public static final void openLinkInNewTab(boolean inNewTab) {
		MainScreen frame = MainScreen.getInstance();
		Component firstItem = frame.getFirstItem();
		BrowserTab window;
		TextSource action;

		if (firstItem instanceof BrowserPage) {
			BrowserPage page = (BrowserPage) firstItem;
			Component item = page.getFocused();

			if (item instanceof TextItem || item instanceof Block) {
				action = item.getDefaultCommand();

				if (action != null) {
					if (item instanceof ValueItem) {
						DxCommonBrowser.instance.openTab(false);
						item.getKeyHandler().onAction(action,
								item);
					} else {
						window = DxCommonBrowser.instance.openTabWithRequest(action);
						if (window != null) {
							DxCommonBrowser.instance.selectTab(window);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the focused TextItem's text, fetched with getTextPrefix(-1), to the clipboard list and
	 * shows success label 26; any other screen, no focus, or a non-text item shows label 27.
	 */
	public static final void copyFocusedText() {

		MainScreen frame = MainScreen.getInstance();
		Component firstItem = frame.getFirstItem();

		if (firstItem instanceof BrowserPage) {
			BrowserPage page = (BrowserPage) firstItem;
			Component selected = page.getFocused();

			if (selected != null && selected instanceof TextItem) {
				TextItem item = (TextItem) selected;
				HistoryForm.add(item.getTextPrefix(-1));
				MessageBox.create(UiStrings.getLabel(26),
						(byte) 1, (byte) 2);
				return;
			}
		}

		MessageBox.create(UiStrings.getLabel(27),
				(byte) 1, (byte) 2);
	}

	/**
	 * Like copyFocusedText, but copies the text of the focused TextItem's default command, so an
	 * item without a default command shows label 27.
	 */
	public static final void copyFocusedLink() {
		MainScreen frame = MainScreen.getInstance();
		Component firstItem = frame.getFirstItem();

		if (firstItem instanceof BrowserPage) {
			BrowserPage page = (BrowserPage) firstItem;
			Component selected = page.getFocused();

			if (selected != null && selected instanceof TextItem
					&& selected.getDefaultCommand() != null) {
				HistoryForm.add(selected.getDefaultCommand()
						.getText());
				MessageBox.create(UiStrings.getLabel(26),
						(byte) 1, (byte) 2);
				return;
			}
		}

		MessageBox.create(UiStrings.getLabel(27),
				(byte) 1, (byte) 2);
	}

	public static final void openKeySettings() {
		BrowserPage page = new KeySettingScreen();
		page.setLabel(UiStrings.getLabel(84));
		DxCommonBrowser.instance.getCurrentWindow().replacePage(page);
	}

	/**
	 * Creates the shared search canvas on first use, then sizes it between the title bar and the
	 * bottom line, or over the full screen in space mode, before opening it.
	 */
	public static final void openSearchInput() {
		if (DxCommonBrowser.searchInput == null) {
			DxCommonBrowser.searchInput = new SearchInputCanvas();
		}

		MainScreen.getInstance();
		SkinManager scheme = MainScreen.getTheme();

		int vpHeight = MainScreen.getInstance().getHeight() - scheme.titleHeight
				- scheme.lineHeight;
		int y = scheme.titleHeight;

		if (BrowserConfig.spaceMode) {
			vpHeight = MainScreen.getInstance().getHeight();
			y = 0;
		}

		DxCommonBrowser.searchInput.setSize(MainScreen.getInstance().getWidth(),
				vpHeight);
		DxCommonBrowser.searchInput.setY(y);
		DxCommonBrowser.searchInput.openSearch();
	}

	/**
	 * Only a BrowserPage with postEnabled set can toggle refresh, with interval argument 30; other
	 * pages show error 8, and non-page screens do nothing.
	 */
	public static final void toggleAutoRefresh() {
		MainScreen frame = MainScreen.getInstance();
		Component firstItem = frame.getFirstItem();

		if (firstItem instanceof BrowserPage) {
			BrowserPage page = (BrowserPage) firstItem;

			if (page.postEnabled) {
				page.toggleRefresh(30, true);
			} else {
				showErrorMessage(8);
			}
		}
	}

	public static final void openSettings() {

		SettingsScreen settingsPage = SettingsScreen.getInstance();
		DxCommonBrowser.instance.getCurrentWindow().replacePage(settingsPage);
	}

	/**
	 * Wraps a HistoryPage in a screen-sized BrowserPage that takes its soft keys and key handler
	 * from the history page; items are built before the page replaces the current one.
	 */
	public static final void openHistoryView() {
		HistoryPage historyPage = new HistoryPage();
		BrowserPage page = new BrowserPage(historyPage,
				1, true, (byte) 0,
				DxCommonBrowser.instance.getCurrentWindow());
		page.setBackColor(MainScreen.getTheme().pageBackColor);
		page.setLabel(UiStrings.getLabel(11));
		page.setSize(MainScreen.getInstance().getWidth(),
				MainScreen.getInstance().getHeight());
		page.setRightCommand(historyPage.exitCommand);
		page.setLeftCommand(historyPage.syncCommand);
		page.setKeyHandler((ItemActionListener) historyPage);
		page.setReferrer("//intenal/history");

		historyPage.buildItems();

		DxCommonBrowser.instance.getCurrentWindow().replacePage(page);
	}

	/**
	 * Stores the count and then each int as record 0 of storeName, the layout loadIntArray reads;
	 * a null array throws and the save is silently skipped.
	 */
	public static final void saveIntArray(String storeName, int[] ids) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(ids.length);

			for (int i = 0; i < ids.length; i++) {
				dos.writeInt(ids[i]);
			}
			dos.flush();
			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			helper.setRecordAt(storeName, baos.toByteArray(), 0);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns null for a missing record, a stored count of zero or less, or a read failure, so
	 * callers can't tell an empty array from none.
	 */
	public static int[] loadIntArray(String storeName) {
		int[] ids = null;
		try {
			RecordStoreHelper helper = RecordStoreHelper.getInstance();
			byte data[] = helper.readRecordAt(storeName, 0);

			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				int count = dis.readInt();

				if (count > 0) {
					ids = new int[count];
					for (int i = 0; i < count; i++) {
						ids[i] = dis.readInt();
					}
				}
			}
		} catch (Exception e) {

		}

		return ids;
	}

	/**
	 * Reverses char by char, so "abc" gives "cba".
	 */
	public static String reverseString(String s) {
		int len = s.length();
		StringBuffer buffer = new StringBuffer(len);

		for (int i = len - 1; i >= 0; i--) {
			buffer.append(s.charAt(i));
		}

		return buffer.toString();
	}

	public static final byte getUrlType(String url, byte result) {
		String stripped = url;

		if (stripped.startsWith("bd://")) {
			return result;
		}

		if (stripped.startsWith("http://")
				|| stripped.startsWith("https://")) {
			int index = stripped.indexOf("://");
			stripped = stripped.substring(index + 3);
		}

		if (stripped.startsWith("wap.") || stripped.startsWith("3g.")
				|| stripped.endsWith(".wml")) {

			return 5;
		}

		return result;
	}

	/**
	 * Returns the 1-based position of the first shortcutCommands entry the url starts with, or 0
	 * when none does; array order settles overlaps, so with entries "a" then "ab", "abc" gives 1.
	 */
	public static final byte matchUrlPrefix(String url) {
		byte result = 0;

		for (int i = 0; i < BrowserConfig.shortcutCommands.length; i++) {
			if (url.startsWith(BrowserConfig.shortcutCommands[i])) {
				result = (byte) (i + 1);
				break;
			}
		}

		return result;
	}

	/**
	 * Returns the text after the first '}'. Without a '}', indexOf gives -1, so the whole string
	 * comes back; a '}' in the last position gives "".
	 */
	public static final String afterBrace(String value) {
		int index = value.indexOf("}");

		if (index + 1 >= value.length()) {
			return "";
		}

		return value.substring(index + 1);
	}

	public static boolean containsKnownHost(String keyword) {
		if (indexOfKnownHost(keyword) > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Two-way substring test: an entry matches when it contains input or input contains it; the
	 * first match in homeUrls order wins, and -1 means none.
	 */
	public static int indexOfKnownHost(String input) {

		int index = -1;

		for (int i = 0; i < BrowserConfig.homeUrls.length; i++) {

			if (BrowserConfig.homeUrls[i].indexOf(input) >= 0
					|| input.indexOf(BrowserConfig.homeUrls[i]) >= 0) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Handles menu codes 1 to 3 and 5 to 14 and returns false for any other code, 4 included, so
	 * the caller can handle it.
	 */
	public static final boolean handleMenuCommand(byte commandCode,
			Component originSender) {
		boolean handled = true;

		if (commandCode == 1) {
			String host = originSender.findScreen().getHost();

			try {
				removeCookies(host, "/");
			} catch (Exception e2) {
			}

			try {
				String suffix = extractDomainSuffix(host);
				if (!host.equals(suffix)) {
					removeCookies(suffix, "/");
				}
			} catch (Exception e2) {
			}
			DxCommonBrowser.instance.reload();
		} else if (commandCode == 2) {
			openSearchInput();
		} else if (commandCode == 3) {
			openBookmarks();
		} else if (commandCode == 5) {
			openSearchInput();
		} else if (commandCode == 6) {
			// Codes 6 and 7 set the current page to mode 3 or 2 before opening search; codes 2 and
			// 5 open search with the mode unchanged.
			BrowserPage page = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
			if (page != null) {
				page.setMode((byte) 3);
			}

			openSearchInput();
		} else if (commandCode == 7) {
			BrowserPage page = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
			if (page != null) {
				page.setMode((byte) 2);
			}

			openSearchInput();
		} else if (commandCode == 8) {
			DxCommonBrowser.instance.goBack();
		} else if (commandCode == 9) {
			DxCommonBrowser.instance.reload();
		} else if (commandCode == 10) {
			openHistoryView();
		} else if (commandCode == 11) {
			DxCommonBrowser.instance.getCurrentWindow().replacePage(PicUploadScreen
					.getInstance());

		} else if (commandCode == 12) {
			// Code 12 opens the SMS form with no url and the sender's label.
			String url = null;
			String label = originSender.label;
			openSmsForm(url, label);

		} else if (commandCode == 13) {
			// Codes 13 and 14 both clear host cookies, write a one-byte dxautologin_4 record and
			// switch cacheEnabled off before reloading; only 13 sets BrowserTab.pendingReload
			// first.
			String host = originSender.findScreen().getHost();

			try {
				removeCookies(host, "/");
			} catch (Exception e2) {
			}
			try {
				RecordStoreHelper helper = RecordStoreHelper.getInstance();
				byte[] data = new byte[1];
				data[0] = 32;
				helper.write("dxautologin_4", data);
			} catch (Exception e) {

			}
			BrowserConfig.cacheEnabled = false;

			DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
			BrowserTab.pendingReload = true;
			DxCommonBrowser.instance.reload();
		} else if (commandCode == 14) {
			String host = originSender.findScreen().getHost();

			try {
				removeCookies(host, "/");
			} catch (Exception e2) {
			}
			try {
				RecordStoreHelper helper = RecordStoreHelper.getInstance();
				byte[] data = new byte[1];
				data[0] = 32;
				helper.write("dxautologin_4", data);
			} catch (Exception e) {

			}
			BrowserConfig.cacheEnabled = false;

			DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
			DxCommonBrowser.instance.reload();
		} else {
			handled = false;
		}

		return handled;
	}

	public static final void openSmsForm(String url, String label) {
		MainScreen frame = MainScreen.getInstance();
		SmsComposeForm frm = new SmsComposeForm(MainScreen.getInstance(), url, label);
		frame.showDisplayable(frm);
	}

	/**
	 * Draws the left and top edges in leftColor and the bottom and right edges in bottomColor.
	 */
	public static final void drawBevel(Graphics graphics, int leftColor,
			int bottomColor, int x, int y, int width, int height) {

		graphics.setColor(leftColor);
		graphics.drawLine(x, y, x, height);
		graphics.drawLine(x, y, x + width - 1, y);
		graphics.setColor(bottomColor);
		graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
		graphics.drawLine(x + width - 1, y, x + width - 1, height - 1);
	}

	/**
	 * Reads every ARGB pixel of image, resamples them with scalePixels to newWidth by newHeight,
	 * and builds a new RGB image, keeping alpha when processAlpha is set; both pixel arrays are
	 * held in memory at once.
	 */
	public static Image scaleImage(Image image, int newWidth, int newHeight,
			boolean processAlpha) {
		int[] rgb = new int[image.getHeight() * image.getWidth()];

		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());

		int[] resized = new int[newWidth * newHeight];
		resized = scalePixels(rgb, resized, image.getWidth(), image.getHeight(),
				newWidth, newHeight);
		image = Image.createRGBImage(resized, newWidth, newHeight, processAlpha);
		return image;
	}

	/**
	 * Same, but reads only the croppedWidth by croppedHeight region at x, y, using croppedWidth as
	 * the scan length so the rows pack tightly in rgb.
	 */
	public static Image cropScaleImage(Image image, int x, int y,
			int croppedWidth, int croppedHeight, int newWidth, int newHeight,
			boolean processAlpha) {
		int[] rgb = new int[croppedHeight * croppedWidth];

		image.getRGB(rgb, 0, croppedWidth, x, y, croppedWidth, croppedHeight);

		int[] resized = new int[newWidth * newHeight];

		resized = scalePixels(rgb, resized, croppedWidth, croppedHeight,
				newWidth, newHeight);
		image = Image.createRGBImage(resized, newWidth, newHeight,
				processAlpha);
		return image;
	}

	/**
	 * Uses the Graphics object's current clip rectangle as the bounds.
	 */
	public static void drawPixelsClipped(int[] rgb, int x, int y, int width,
			int height, boolean processAlpha, Graphics g) {
		drawPixelsInClip(rgb, x, y, width, height, processAlpha, g.getClipX(),
				g.getClipY(), g.getClipWidth(), g.getClipHeight(), g);
	}

	/**
	 * Trims a width by height pixel block to the clip before drawing; rgb is laid out with a row
	 * length of width.
	 */
	public static void drawPixelsInClip(int[] rgb, int x, int y, int width,
			int height, boolean processAlpha, int clipX, int clipY,
			int clipWidth, int clipHeight, Graphics g) {

		// A block entirely outside the clip draws nothing.
		if (x + width < clipX || x > clipX + clipWidth || y + height < clipY
				|| y > clipY + clipHeight) {
			return;
		}

		int offset = 0;

		// offset skips hidden left columns and later top rows while scanlength stays the full
		// source width, so every row start still lines up. With width 10, x=-3 and clipX=0, offset
		// is 3 and drawWidth 7; y=-2 with clipY=0 then adds 2*10, making offset 23.
		if (x < clipX) {
			offset = clipX - x;
			x = clipX;
		}

		int scanlength = width;
		int drawWidth = width - offset;

		if (x + drawWidth > clipX + clipWidth) {
			drawWidth = clipX + clipWidth - x;
		}

		if (drawWidth <= 0) {
			return;
		}

		if (y < clipY) {
			offset += (clipY - y) * scanlength;
			height -= clipY - y;
			y = clipY;
		}

		if (y + height > clipY + clipHeight) {
			height = clipY + clipHeight - y;
		}

		if (height <= 0) {
			return;
		}

		// platformType 1 draws through DirectGraphics with the clip opened to the full screen for
		// the call, then leaves the clip on the drawn area, which callers must restore; types 8
		// and 3 copy the visible rows into a compact array and draw it as an image; every other
		// type uses drawRGB.
		if (BrowserConfig.platformType == 1) {
			g.setClip(0, 0, MainScreen.getInstance().getWidth(), MainScreen
					.getInstance().getHeight());
			DirectGraphics gd;
			gd = DirectUtils.getDirectGraphics(g);
			gd.drawPixels(rgb, processAlpha, offset, scanlength, x, y,
					drawWidth, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);

			g.setClip(x, y, drawWidth, height);
		} else if (BrowserConfig.platformType == 8
				|| BrowserConfig.platformType == 3) {

			int[] visible = new int[drawWidth * height];
			for (int i = 0; i < height; i++) {
				System.arraycopy(rgb, offset + i * scanlength, visible, i * drawWidth, drawWidth);
			}
			g.drawImage(Image.createRGBImage(visible, drawWidth, height,
					processAlpha), x, y, Graphics.TOP | Graphics.LEFT);

		} else {
			g.drawRGB(rgb, offset, scanlength, x, y, drawWidth, height,
					processAlpha);
		}
	}

	/**
	 * Returns null for a zero or negative size; otherwise copies the region's pixels into a new
	 * RGB image.
	 */
	public static Image cropImage(Image image, int x, int y, int croppedWidth,
			int croppedHeight, boolean processAlpha) {

		if (croppedHeight <= 0 || croppedWidth <= 0) {
			return null;
		}

		int[] rgb = new int[croppedHeight * croppedWidth];
		image.getRGB(rgb, 0, croppedWidth, x, y, croppedWidth, croppedHeight);

		image = Image.createRGBImage(rgb, croppedWidth, croppedHeight,
				processAlpha);
		return image;
	}

	/**
	 * Scales rather than repeats: reads the width by height region at x, y, resizes it to newWidth
	 * by newHeight, and draws it at renderX, renderY within the current clip; any non-positive
	 * size draws nothing.
	 */
	public static void drawTiledImage(Graphics g, Image image, int x, int y,
			int width, int height, int newWidth, int newHeight,
			int renderX, int renderY, boolean processAlpha) {

		if (height <= 0 || width <= 0 || newWidth <= 0 || newHeight <= 0) {
			return;
		}

		int[] rgb = new int[height * width];
		image.getRGB(rgb, 0, width, x, y, width, height);
		int[] resized = new int[newWidth * newHeight];
		resized = scalePixels(rgb, resized, width, height, newWidth,
				newHeight);

		drawPixelsClipped(resized, renderX, renderY, newWidth, newHeight,
				processAlpha, g);

	}

	public static int[] scalePixels(int[] input, int[] output, int originalWidth,
			int originalHeight, int newWidth, int newHeight) {

		// nearest-neighbour scaling with integer error accumulation
		int rowSkip = originalHeight / newHeight * originalWidth - originalWidth;
		int rowRemainder = originalHeight % newHeight;
		int colStep = originalWidth / newWidth;
		int colRemainder = originalWidth % newWidth;

		int outIndex = 0;
		int inIndex = 0;
		int rowError = 0;
		int colError = 0;

		for (int row = newHeight; row > 0; row--) {
			colError = 0;
			for (int col = newWidth; col > 0; col--) {
				output[outIndex++] = input[inIndex];
				inIndex = inIndex + colStep;
				colError = colError + colRemainder;
				if (colError >= newWidth) {
					colError -= newWidth;
					inIndex++;
				}
			}

			// rowSkip jumps over whole rows; when newHeight exceeds originalHeight it is
			// -originalWidth, so the same source row repeats until rowError carries and adds one
			// row. Output must hold newWidth*newHeight ints.
			inIndex = inIndex + rowSkip;
			rowError = rowError + rowRemainder;
			if (rowError >= newHeight) {
				rowError -= newHeight;
				inIndex += originalWidth;
			}
		}

		return output;
	}

	/**
	 * Static synchronized, like parseBundleChecked, so the class lock lets only one bundle be
	 * parsed at a time across both methods. Entries follow the index back to back; each entry's
	 * length is the next index value minus its own, and the last entry runs to the end of data.
	 */
	public static final synchronized void parseBundle(byte[] data,
			ChunkListener loader) {

		// header: magic, total length, entry count, then one offset per entry
		int offset = 0;
		int resId = readLittleEndianInt(data, offset);

		offset += 4;

		if (resId != 3236452) {
			return;
		}

		int length = readLittleEndianInt(data, offset);
		offset += 4;

		if (length != data.length) {
			// a length mismatch is tolerated here
		}

		int count = readLittleEndianUnsignedShort(data, offset);
		offset += 2;

		byte[][] output = new byte[count][];

		byte[] indexBytes = new byte[count << 2];

		System.arraycopy(data, offset, indexBytes, 0, indexBytes.length);
		offset += indexBytes.length;

		int[] group = new int[2];
		group[1] = readLittleEndianInt(indexBytes, 0);

		// the top four bits of an offset carry the entry type
		byte entryType = 0;
		byte nextType = 0;
		if (indexBytes[0] != 0) {
			entryType = (byte) ((group[1] & 0xf0000000) >> 28);
			group[1] = group[1] & 0xfffffff;
		}

		int sectionLength;
		for (int i = 0; i < count; i++) {

			if (i < count - 1) {
				group[0] = readLittleEndianInt(indexBytes, i + 1 << 2);
				nextType = (byte) ((group[0] & 0xf0000000) >> 28);
				group[0] = group[0] & 0xfffffff;
			} else {
				group[0] = data.length;
			}

			// An index value of zero or less leaves entry i undelivered and doesn't advance
			// offset.
			if (group[0] <= 0) {
				output[i] = null;
			} else {
				sectionLength = group[0] - group[1];
				// An entry is copied only if its length is positive and below the declared total,
				// then passed through ContentDecoder.decode before delivery.
				if (sectionLength > 0 && sectionLength < length) {
					output[i] = new byte[sectionLength];
					System.arraycopy(data, offset, output[i], 0, sectionLength);
					offset += sectionLength;
					output[i] = ContentDecoder.decode(output[i]);
				}
			}

			if (output[i] != null) {
				// Type 0 entries go to onChunk with a ResponseInfo of type 3; any other type goes
				// through the six-argument onChunk together with that type.
				if (entryType == 0) {
					ResponseInfo info = new ResponseInfo();
					info.count = count;
					info.type = 3;
					info.length = output[i].length;
					info.taskId = 0;
					loader.onChunk(i, output[i], null, info);
				} else {
					loader.onChunk(i, output[i], count, 3,
							entryType, output[i].length);
				}
			}

			group[1] = group[0];
			entryType = nextType;
			// Dropped after delivery so this array doesn't keep every decoded entry alive until
			// the loop ends.
			output[i] = null;
		}
	}

	/**
	 * Stricter variant: a wrong magic value, a declared length different from data.length, or an
	 * index value of zero or less returns false, the last possibly after earlier entries were
	 * already delivered; true means every entry was reported.
	 */
	public static final synchronized boolean parseBundleChecked(byte[] data,
			int offset0, ChunkListener loader) {

		int offset = 0;
		int resId = readLittleEndianInt(data, offset);

		offset += 4;

		if (resId != 3236452) {
			return false;
		}

		int bundleLength = readLittleEndianInt(data, offset);
		offset += 4;

		if (bundleLength != data.length) {
			return false;
		}

		int count = readLittleEndianUnsignedShort(data, offset);
		offset += 2;

		byte[][] output = new byte[count][];

		byte[] indexBytes = new byte[count << 2];

		System.arraycopy(data, offset, indexBytes, 0, indexBytes.length);
		offset += indexBytes.length;

		int[] group = new int[2];
		group[1] = readLittleEndianInt(indexBytes, 0);

		byte firstType = 0;
		if (indexBytes[0] != 0) {
			firstType = (byte) ((group[1] & 0xf0000000) >> 28);
			group[1] = group[1] & 0xfffffff;
		}

		byte nextType;
		int sectionLength;
		for (int i = 0; i < count; i++) {
			if (i < count - 1) {
				group[0] = readLittleEndianInt(indexBytes, i + 1 << 2);
				nextType = (byte) ((group[0] & 0xf0000000) >> 28);
				group[0] = group[0] & 0xfffffff;
			} else {
				group[0] = data.length;
			}

			if (group[0] <= 0) {
				output[i] = null;
				return false;
			} else {
				sectionLength = group[0] - group[1];

				// A zero or negative length leaves output[i] null, and the entry is still reported
				// below with length 0.
				if (sectionLength > 0) {
					if (i == 0) {

						output[i] = new byte[sectionLength];

						System.arraycopy(data, offset, output[i], 0, sectionLength);
						offset += sectionLength;

						// only the first entry is encoded
						output[i] = ContentDecoder.decode(output[i]);
					} else {
						output[i] = new byte[sectionLength];
						System.arraycopy(data, offset, output[i], 0, sectionLength);
						offset += sectionLength;
					}
				}

				group[1] = group[0];

				// Every entry is reported as type 11, marked complete, with offset0 as the task
				// id.
				ResponseInfo info = new ResponseInfo();
				info.count = output.length;
				info.type = 11;
				info.length = output[i] == null ? 0 : output[i].length;
				info.taskId = offset0;
				info.complete = true;
				loader.onChunk(i, output[i], null, info);
			}
		}

		return true;
	}

	/**
	 * Types 0, 1, 5 and 10 hold a single entry, so only entry 0 is delivered, marked complete;
	 * types 3 and 11 deliver every non-null entry with its type from entryTypes, which must be at
	 * least as long as bundleEntries; any other type delivers nothing.
	 */
	public static void dispatchBundleEntries(byte[][] bundleEntries,
			byte[] entryTypes, int bundleType, ChunkListener loader) {
		if (bundleEntries == null) {
			return;
		}

		if (bundleType == 0
				|| bundleType == 1
				|| bundleType == 5
				|| bundleType == 10) {

			if (bundleEntries[0] != null) {
				ResponseInfo info = new ResponseInfo();
				info.count = 0;
				info.type = bundleType;
				info.length = bundleEntries[0].length;
				info.taskId = 0;
				info.complete = true;
				loader.onChunk(0, bundleEntries[0], null, info);
			}

			return;
		}

		if (bundleType == 3
				|| bundleType == 11) {
			int len = bundleEntries.length;

			for (int i = 0; i < len; i++) {
				Log.log("FileType:" + entryTypes[i]);
				if (bundleEntries[i] != null) {
					loader.onChunk(i, bundleEntries[i], len, bundleType,
							entryTypes[i], bundleEntries[i].length);
				}
			}
		}
	}

	/**
	 * Long form of formatSize with the same thresholds: 3000000000 bytes shifts to 2929687, whose
	 * next shift, 2861, exceeds 1024, so it prints "2861M".
	 */
	public static String formatLongSize(long size) {
		String suffix = "B";

		if (size > 1024) {
			size = size >> 10;
			if (size >> 10 > 1024) {
				size = size >> 10;
				suffix = "M";
			} else {
				suffix = "K";
			}
		}

		return size + suffix;
	}

	/**
	 * Adds delta to the byte's unsigned value and wraps once past 255, so (byte)250 plus 10 gives
	 * 4; only one wrap is applied, so delta must lie in 0..255, which shiftAndReverse guarantees.
	 */
	public static final byte addModular(byte value, int delta) {

		int v = value;

		if (v < 0) {
			v += 256;
		}

		v += delta;

		if (v > 255) {
			v -= 256;
		}

		return (byte) v;
	}

	/**
	 * Inverse of addModular for delta 0..255: 4 minus 10 wraps to 250.
	 */
	public static final byte subtractModular(byte value, int delta) {
		int i = value;
		if (i < 0) {
			i += 256;
		}

		i -= delta;

		if (i < 0) {
			i += 256;
		}

		return (byte) i;
	}

	/**
	 * Adds offset to every byte modulo 256 and reverses the array in place, returning the same
	 * array; {1,2,3} with offset 1 becomes {4,3,2}. A null array or an offset outside 0..255 comes
	 * back untouched.
	 */
	public static byte[] shiftAndReverse(byte[] buff, int offset) {
		if (buff == null || offset < 0 || offset > 255) {
			return buff;
		}

		int len = buff.length;

		if (len == 1) {
			buff[0] = addModular(buff[0], offset);
		} else {
			// For odd lengths the middle byte is shifted on its own, since the swap loop only
			// covers the two halves.
			int half = len >> 1;

			if (len % 2 != 0) {
				buff[half] = addModular(buff[half], offset);
			}

			for (int i = 0; i < half; i++) {
				buff[i] = addModular(buff[i], offset);
				buff[len - i - 1] = addModular(buff[len - i - 1], offset);
				byte tmp = buff[i];
				buff[i] = buff[len - i - 1];
				buff[len - i - 1] = tmp;
			}
		}

		return buff;
	}

	/**
	 * Exact inverse of shiftAndReverse: reversing doesn't change the per-byte shift, so {4,3,2}
	 * with offset 1 gives back {1,2,3}.
	 */
	public static byte[] unshiftAndReverse(byte[] buff, int offset) {

		if (buff == null || offset < 0 || offset > 255) {
			return buff;
		}

		int length = buff.length;

		if (length == 1) {
			buff[0] = subtractModular(buff[0], offset);
		} else {
			int half = length >> 1;

			if (length % 2 != 0) {
				buff[half] = subtractModular(buff[half], offset);
			}

			for (int i = 0; i < half; i++) {
				buff[i] = subtractModular(buff[i], offset);
				buff[length - i - 1] = subtractModular(buff[length - i
						- 1], offset);
				byte tmp = buff[i];
				buff[i] = buff[length - i - 1];
				buff[length - i - 1] = tmp;
			}

		}

		return buff;
	}

	/**
	 * Keeps one key and value per url in formEntries; empty or null inputs are ignored. An
	 * existing entry's array is refilled in place, so a second call for the same url replaces its
	 * pair.
	 */
	public static final void storeFormEntry(String url, String key, String value) {
		if (url == null || key == null || value == null || key.length() == 0
				|| value.length() == 0) {
			return;
		}

		byte[][] cookie = (byte[][]) BrowserConfig.formEntries.get(url);
		Random random = new Random();
		// Stays in 0..255 even for Integer.MIN_VALUE, whose abs is still negative but is a
		// multiple of 256, so the remainder is 0.
		int shift = Math.abs(random.nextInt()) % 256;

		if (cookie == null) {
			cookie = new byte[3][];
		}

		byte[] keyBytes = null;
		byte[] valueBytes = null;

		try {
			url.getBytes("utf-8");
			keyBytes = key.getBytes("utf-8");
			valueBytes = value.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {

		}

		if (keyBytes == null || valueBytes == null) {
			return;
		}

		// stored scrambled, with the shift kept in the third slot
		cookie[0] = shiftAndReverse(keyBytes, shift);
		cookie[1] = shiftAndReverse(valueBytes, shift);
		cookie[2] = new byte[1];
		cookie[2][0] = ((byte) shift);

		// Only a url not yet present needs inserting; an existing array was already refilled
		// above.
		if (BrowserConfig.formEntries.get(url) == null) {
			BrowserConfig.formEntries.put(url, cookie);
		}
	}

	/**
	 * Returns the key and value for url after undoing the scramble, or null when url is null or
	 * has no three-part entry. The stored arrays are copied first because unshiftAndReverse edits
	 * its argument; an element stays null if decoding fails.
	 */
	public static String[] loadFormEntry(String url) {
		if (url == null) {
			return null;
		}

		byte[][] src = (byte[][]) BrowserConfig.formEntries.get(url);

		if (src == null || src.length != 3) {
			return null;
		}

		String[] data = new String[2];

		try {
			int shift = toUnsigned(src[2][0]);
			byte[] buff;

			if (src[0] != null) {
				buff = new byte[src[0].length];
				System.arraycopy(src[0], 0, buff, 0, buff.length);
				data[0] = new String(unshiftAndReverse(buff, shift), "utf-8");
			}

			if (src[1] != null) {
				buff = new byte[src[1].length];
				System.arraycopy(src[1], 0, buff, 0, buff.length);
				data[1] = new String(unshiftAndReverse(buff, shift), "utf-8");
			}
		} catch (Exception e) {

		}

		return data;
	}

	/**
	 * Record layout: a short entry count, then for each entry a length byte and the UTF-8 url, a
	 * length byte and the scrambled key, a length byte and the scrambled value, and the shift
	 * byte. Each length is a single byte, so every part must be under 256 bytes to read back as
	 * written.
	 */
	public static final void saveFormData() {
		KeyValueStore store = RecordStoreHelper.getInstance();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeShort(BrowserConfig.formEntries.size());
			String url = null;
			Enumeration keys = BrowserConfig.formEntries.keys();
			while (keys.hasMoreElements()) {
				url = (String) keys.nextElement();
				byte[][] data = (byte[][]) BrowserConfig.formEntries.get(url);
				if (data != null && data.length == 3) {

					byte[] urlBytes = url.getBytes("utf-8");
					dos.writeByte(urlBytes.length);
					dos.write(urlBytes, 0, urlBytes.length);
					dos.writeByte(data[0].length);
					dos.write(data[0], 0, data[0].length);
					dos.writeByte(data[1].length);
					dos.write(data[1], 0, data[1].length);
					dos.writeByte(data[2][0]);
				}
			}
			store.write("dxforminfo_4", baos.toByteArray());
		} catch (Exception e) {

		}
	}

	/**
	 * Replaces formEntries with a new table sized from the stored count and reads entries until
	 * the data runs out; lengths are read unsigned to match the single bytes saveFormData writes.
	 */
	public static final void loadFormData() {

		KeyValueStore store = RecordStoreHelper.getInstance();

		try {
			byte[] data = store.read("dxforminfo_4");

			if (data != null) {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				short count = dis.readShort();
				BrowserConfig.formEntries = new Hashtable(count + 5);
				while (dis.available() > 0) {
					byte[][] src = new byte[3][];
					int len = dis.readUnsignedByte();
					byte[] urlBytes = new byte[len];
					dis.read(urlBytes, 0, len);
					len = dis.readUnsignedByte();
					src[0] = new byte[len];
					dis.read(src[0], 0, len);
					len = dis.readUnsignedByte();
					src[1] = new byte[len];
					dis.read(src[1], 0, len);
					src[2] = new byte[1];
					src[2][0] = dis.readByte();
					BrowserConfig.formEntries.put(new String(urlBytes, "utf-8"), src);
				}
				dis.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Appends '_' and tag to languageCode, so "en" with tag "x" becomes "en_x"; each call extends
	 * it further.
	 */
	public static final void appendAppTag(String tag) {

		StringBuffer buff = new StringBuffer(64);
		buff.append(BrowserConfig.languageCode);
		buff.append('_');
		buff.append(tag);
		BrowserConfig.languageCode = buff.toString();
	}

	/**
	 * Looks up the text for error code and shows it in a message box with type 1.
	 */
	public static final void showErrorMessage(int code) {
		byte messageType = 1;
		String message = UiStrings.getErrorMessage(code);

		MessageBox.create(message, messageType, (byte) 2);
	}

	/**
	 * The resource path is pathSeparator followed by name; a missing resource yields null instead
	 * of an exception.
	 */
	public static final Image loadAppImage(String name) {
		try {
			return Image.createImage(BrowserConfig.pathSeparator
					+ name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns false for every path.
	 */
	public static final boolean checkFeatureEnabled(String path) {

		return false;
	}

	/**
	 * Draws the four corners of a sliced skin entry onto the box: each corner is clipped out and
	 * the whole skin image is drawn offset so the entry's matching corner lands there. Corner
	 * sizes are the gaps between the entry's outer and inner rectangles. Bits 0x1, 0x40, 0x4 and
	 * 0x100 suppress the top-left, top-right, bottom-left and bottom-right corners, and the clip
	 * is left on the last corner drawn.
	 */
	public static final void drawBorderImage(Graphics g, Image image,
			ImageEntry limits, int x, int y, int width, int height, int flags) {

		int topSlice = limits.innerY - limits.y;
		int leftSlice = limits.innerX - limits.x;
		int rightSlice = limits.width - limits.innerWidth - leftSlice;
		int bottomSlice = limits.height - limits.innerHeight - topSlice;

		if ((flags & 1) != 1) {
			g.setClip(x, y, leftSlice, topSlice);
			g.drawImage(image, x - limits.x, y - limits.y, Graphics.TOP
					| Graphics.LEFT);
		}

		if ((flags & 0x40) != 0x40) {
			g.setClip(x + width - rightSlice, y, rightSlice, topSlice);
			g.drawImage(image, x + width - limits.width - limits.x,
					y - limits.y, Graphics.TOP | Graphics.LEFT);
		}

		if ((flags & 4) != 4) {
			g.setClip(x, y + height - bottomSlice, leftSlice, bottomSlice);
			g.drawImage(image, x - limits.x, y + height - limits.height
					- limits.y, Graphics.TOP | Graphics.LEFT);
		}

		if ((flags & 0x100) != 0x100) {
			g.setClip(x + width - rightSlice, y + height - bottomSlice,
					rightSlice, bottomSlice);
			g.drawImage(image, x + width - limits.width - limits.x, y + height
					- limits.height - limits.y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Fills the origin rectangle from the imageWidth by imageHeight source region, treating each
	 * axis as stretched for align 2, repeated for align 1, or drawn once for any other value. The
	 * clip is set to the origin rectangle and left there, and an empty origin draws nothing.
	 */
	public static final void drawTiledBorder(Graphics g, Image image,
			int imageX, int imageY, int imageWidth, int imageHeight,
			int originX, int originY, int originWidth, int originHeight,
			byte vertAlign, byte horzAlign) {

		if (originHeight <= 0 || originWidth <= 0) {
			return;
		}

		g.setClip(originX, originY, originWidth, originHeight);

		if (vertAlign == 2) {

			if (horzAlign == 2) {
				drawTiledImage(g, image, imageX, imageY, imageWidth,
						imageHeight, originWidth, originHeight, originX,
						originY, true);
			} else if (horzAlign == 1) {
				int i = 0;

				Image scaledImage = null;

				try {
					scaledImage = cropScaleImage(image, imageX, imageY,
							imageWidth, imageHeight, imageWidth, originHeight,
							true);
				} catch (Exception e) {

				}

				if (scaledImage != null) {
					// Tiles are placed until the width is covered and the clip trims the last one:
					// originWidth 25 with imageWidth 10 gives tiles at 0, 10 and 20, while
					// originWidth 20 skips the tile at 20.
					int count = originWidth / imageWidth + 1;
					while (i < count) {
						i = i + 1;

						if ((i - 1) * imageWidth < originWidth) {
							g.drawImage(scaledImage, originX + (i - 1)
									* imageWidth, originY, Graphics.TOP
									| Graphics.LEFT);
						}
					}
				}
			} else {
				drawTiledImage(g, image, imageX, imageY, imageWidth, imageHeight,
						imageWidth, originHeight, originX, originY, true);
			}

		} else {

			int count;
			int i;
			Image scaledImage;

			if (horzAlign == 2) {
				scaledImage = cropScaleImage(image, imageX, imageY, imageWidth,
						imageHeight, originWidth, imageHeight, true);
			} else if (horzAlign == 1) {
				// For a repeated width, the region is first tiled across an offscreen image
				// originWidth wide, so only vertical placement remains below.
				Image image2 = Image.createImage(image, imageX, imageY,
						imageWidth, imageHeight, 0x0);
				Image scaledImage2 = Image.createImage(originWidth, imageHeight);

				Graphics g2 = scaledImage2.getGraphics();

				i = 0;
				count = originWidth / imageWidth + 1;
				while (i < count) {
					i = i + 1;
					if ((i - 1) * imageWidth < originWidth) {
						g2.drawImage(image2, (i - 1) * imageWidth, 0,
								Graphics.TOP | Graphics.LEFT);
					}
				}
				scaledImage = scaledImage2;
			} else {
				scaledImage = Image.createImage(image, imageX, imageY, imageWidth,
						imageHeight, 0x0);
			}

			if (scaledImage != null) {
				if (vertAlign == 1) {
					i = 0;
					count = originHeight / imageHeight + 1;
					while (i < count) {
						i = i + 1;
						if ((i - 1) * imageHeight < originHeight) {
							g.drawImage(scaledImage, originX, originY + (i - 1)
									* imageHeight, Graphics.TOP | Graphics.LEFT);
						}
					}
				} else {
					g.drawImage(scaledImage, originX, originY, Graphics.TOP
							| Graphics.LEFT);
				}

			}

		}

	}

	/**
	 * Paints a skin widget element in the given state from the shared skin image. The caller's
	 * clip is saved first and restored at the end because the helpers called here change it; an
	 * ignore value of 511, every one of the nine part bits, or no image name draws nothing.
	 */
	public static final void drawBoxElement(Graphics g, SkinManager skin,
			WidgetStyle element, byte state, int x, int y, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		try {
			String imageName = element.imageNames[state];
			byte vertAlign = element.vertFormats[state];
			byte horzAlign = element.horzFormats[state];
			int ignoreFlags = element.ignoreFlags[state];
			int fillFlags = element.fillFlags[state];

			if (ignoreFlags == 511 || imageName == null) {
				return;
			}

			if (skin == null) {
				skin = MainScreen.getTheme();
			}

			ImageEntry entry = (ImageEntry) SkinManager.imageCache.get(imageName);

			if (entry != null) {
				if (SkinManager.skinImage != null) {
					int elementWidth = entry.width;
					int elementHeight = entry.height;

					// A box narrower than the entry gets the whole entry scaled; an exact size
					// match is drawn directly; a bordered entry with both alignments 0 is drawn
					// once at its natural size.
					if (width < elementWidth) {
						drawTiledImage(g, SkinManager.skinImage, entry.x, entry.y,
								elementWidth, elementHeight, width, height, x, y, true);
					} else if (width == elementWidth && height == elementHeight) {
						g.clipRect(x, y, width, height);
						g.drawImage(SkinManager.skinImage, x - entry.x, y - entry.y,
								Graphics.TOP | Graphics.LEFT);
					} else if (entry.hasBorders()) {

						if (vertAlign == 0 && horzAlign == 0) {
							g.clipRect(x, y, elementWidth, elementHeight);
							g.drawImage(SkinManager.skinImage, x - entry.x, y
									- entry.y, Graphics.TOP | Graphics.LEFT);
						} else {

							int topSlice = entry.innerY - entry.y;
							int leftSlice = entry.innerX - entry.x;
							int rightSlice = elementWidth - entry.innerWidth
									- leftSlice;
							int bottomSlice = elementHeight - entry.innerHeight
									- topSlice;

							// The center is skipped by ignore bit 0x10; fillFlags bit 0x10 fills
							// it with the state's solid backColor over the clip rectangle instead
							// of the skin image.
							if ((ignoreFlags & 0x10) != 0x10) {

								if ((fillFlags & 0x10) != 0x10) {
									// When the clip covers the whole box, the center and edges are
									// drawn in full; otherwise the center covers only the clip
									// rectangle and each edge is drawn only when the clip reaches
									// it, spanning the clip, which keeps partial repaints cheap.
									if (clipWidth >= width && clipHeight >= height) {
										drawTiledBorder(g, SkinManager.skinImage,
												entry.innerX, entry.innerY,
												entry.innerWidth, entry.innerHeight,
												x + leftSlice, y + topSlice, width
														- leftSlice - rightSlice,
												height - topSlice - bottomSlice,
												vertAlign, horzAlign);
									} else {
										drawTiledBorder(g, SkinManager.skinImage,
												entry.innerX, entry.innerY,
												entry.innerWidth, entry.innerHeight,
												clipX, clipY, clipWidth, clipHeight,
												vertAlign, horzAlign);
									}
								} else {
									g.setColor(element.backColors[state]);
									g.fillRect(clipX, clipY, clipWidth, clipHeight);
								}

							}

							if (clipWidth >= width && clipHeight >= height) {
								// Edge bits: 0x2 left, 0x80 right, 0x8 top, 0x20 bottom; the side
								// edges are stretched or repeated vertically only, and the top and
								// bottom horizontally only.
								if (leftSlice > 0
										&& (ignoreFlags & 2) != 2) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.x, entry.innerY, leftSlice,
											entry.innerHeight, x, y + topSlice,
											leftSlice, height - topSlice
													- bottomSlice,
											vertAlign, (byte) 0);
								}

								if (rightSlice > 0
										&& (ignoreFlags & 0x80) != 0x80) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.innerX + entry.innerWidth,
											entry.innerY, rightSlice,
											entry.innerHeight, x + width
													- rightSlice, y + topSlice,
											rightSlice, height - topSlice
													- bottomSlice,
											vertAlign, (byte) 0);
								}

								if (topSlice > 0
										&& (ignoreFlags & 8) != 8) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.innerX, entry.y, entry.innerWidth,
											topSlice, x + leftSlice, y, width
													- leftSlice - rightSlice,
											topSlice,
											(byte) 0, horzAlign);
								}

								if (bottomSlice > 0
										&& (ignoreFlags & 0x20) != 0x20) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.innerX, entry.innerY
													+ entry.innerHeight,
											entry.innerWidth, bottomSlice, x
													+ leftSlice,
											y + height - bottomSlice, width
													- leftSlice - rightSlice,
											bottomSlice,
											(byte) 0, horzAlign);
								}
							} else {
								if (leftSlice > 0 && clipX < x + leftSlice
										&& (ignoreFlags & 2) != 2) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.x, entry.innerY, leftSlice,
											entry.innerHeight, x, clipY, leftSlice,
											clipHeight,
											vertAlign, (byte) 0);
								}

								if (rightSlice > 0
										&& clipX + clipWidth > x + width - rightSlice
										&& (ignoreFlags & 0x80) != 0x80) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.innerX + entry.innerWidth,
											entry.innerY, rightSlice,
											entry.innerHeight, x + width
													- rightSlice, clipY, rightSlice,
											clipHeight,
											vertAlign, (byte) 0);
								}

								if (topSlice > 0 && clipY < y + topSlice
										&& (ignoreFlags & 8) != 8) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.innerX, entry.y, entry.innerWidth,
											topSlice, x + leftSlice, y, width
													- leftSlice - rightSlice,
											topSlice,
											(byte) 0, horzAlign);
								}

								if (bottomSlice > 0
										&& clipY + clipHeight > y + height - bottomSlice
										&& (ignoreFlags & 0x20) != 0x20) {
									drawTiledBorder(g, SkinManager.skinImage,
											entry.innerX, entry.innerY
													+ entry.innerHeight,
											entry.innerWidth, bottomSlice, x
													+ leftSlice,
											y + height - bottomSlice, width
													- leftSlice - rightSlice,
											bottomSlice,
											(byte) 0, horzAlign);
								}
							}

							// Corners are drawn last, over the edges, using the same ignore bits.
							drawBorderImage(g, SkinManager.skinImage, entry, x, y,
									width, height, ignoreFlags);
						}

					} else if ((ignoreFlags & 0x10) != 0x10) {
						drawTiledBorder(g, SkinManager.skinImage, entry.x,
								entry.y, entry.width, entry.height, x, y,
								width, height, vertAlign, horzAlign);
					}
				}
			}
		} catch (Exception e) {

		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Same as drawTextElementAligned with a LEFT anchor, so an unbordered image drawn at natural
	 * size sits at the top of the box.
	 */
	public static final void drawTextElement(Graphics graphics, SkinManager skin,
			String key, byte vertAlign, byte horzAlign, int x, int y, int width,
			int height) {

		drawTextElementAligned(graphics, skin, key, vertAlign, horzAlign, x, y,
				width, height, Graphics.LEFT);
	}

	/**
	 * Paints a skin entry like drawBoxElement, but without per-state flags: a bordered entry gets
	 * its center, then all four corners, then every edge. The caller's clip is saved and restored
	 * at the end.
	 */
	public static final void drawTextElementAligned(Graphics g, SkinManager scheme,
			String key, byte vAlign, byte hAlign, int x, int y, int width,
			int height, int anchor) {

		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int savedClipW = g.getClipWidth();
		int savedClipH = g.getClipHeight();

		try {

			if (scheme == null) {
				scheme = MainScreen.getTheme();
			}

			ImageEntry entry = null;

			if (key != null) {
				entry = (ImageEntry) SkinManager.imageCache.get(key);
			}

			if (entry != null) {
				if (SkinManager.skinImage != null) {
					if (width < entry.width) {
						drawTiledImage(g, SkinManager.skinImage, entry.x,
								entry.y, entry.width, entry.height, width,
								height, x, y, true);
					} else if (width == entry.width && height == entry.height) {
						g.clipRect(x, y, width, height);
						g.drawImage(SkinManager.skinImage, x - entry.x, y
								- entry.y, Graphics.TOP | Graphics.LEFT);
					} else if (entry.hasBorders()) {

						if (vAlign == 0 && hAlign == 0) {
							g.clipRect(x, y, entry.width, entry.height);
							g.drawImage(SkinManager.skinImage, x - entry.x,
									y - entry.y, Graphics.TOP
											| Graphics.LEFT);
						} else {
							int topSlice = entry.innerY - entry.y;
							int leftSlice = entry.innerX - entry.x;
							int rightSlice = entry.width - entry.innerWidth
									- leftSlice;
							int bottomSlice = entry.height
									- entry.innerHeight - topSlice;

							drawTiledBorder(g, SkinManager.skinImage,
									entry.innerX, entry.innerY,
									entry.innerWidth, entry.innerHeight, x
											+ leftSlice, y + topSlice, width
											- leftSlice - rightSlice, height
											- topSlice - bottomSlice, vAlign,
									hAlign);

							drawBorderImage(g, SkinManager.skinImage, entry, x,
									y, width, height, 0);
							g.clipRect(x, y, width, height);

							if (leftSlice > 0) {
								drawTiledBorder(g, SkinManager.skinImage,
										entry.x, entry.innerY, leftSlice,
										entry.innerHeight, x, y + topSlice,
										leftSlice, height - topSlice
												- bottomSlice, vAlign,
										(byte) 0);
							}

							if (rightSlice > 0) {
								drawTiledBorder(g, SkinManager.skinImage,
										entry.innerX + entry.innerWidth,
										entry.innerY, rightSlice,
										entry.innerHeight, x + width
												- rightSlice, y + topSlice,
										rightSlice, height - topSlice
												- bottomSlice, vAlign,
										(byte) 0);
							}

							if (topSlice > 0) {
								drawTiledBorder(g, SkinManager.skinImage,
										entry.innerX, entry.y, entry.innerWidth,
										topSlice, x + leftSlice, y, width
												- leftSlice - rightSlice,
										topSlice,
										(byte) 0, hAlign);
							}

							if (bottomSlice > 0) {
								drawTiledBorder(g, SkinManager.skinImage,
										entry.innerX, entry.innerY
												+ entry.innerHeight,
										entry.innerWidth, bottomSlice, x
												+ leftSlice,
										y + height - bottomSlice, width
												- leftSlice - rightSlice,
										bottomSlice,
										(byte) 0, hAlign);
							}
						}

					} else if (vAlign == 0 && hAlign == 0) {
						int offsetX = 0;
						int offsetY = 0;

						// For an unbordered entry with both alignments 0, VCENTER or BOTTOM moves
						// the image down inside the box: entry height 10 in height 30 moves it 10
						// for VCENTER and 20 for BOTTOM. The horizontal offset stays 0.
						if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
							if (entry.height < height) {
								offsetY = (height - entry.height) / 2;
							}
						} else if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM
								&& entry.height < height) {
							offsetY = height - entry.height;
						}

						g.clipRect(x + offsetX, y + offsetY, entry.width,
								entry.height);
						g.drawImage(SkinManager.skinImage, x - entry.x + offsetX,
								y - entry.y + offsetY, Graphics.TOP
										| Graphics.LEFT);
					} else {

						drawTiledBorder(g, SkinManager.skinImage, entry.x,
								entry.y, entry.width, entry.height, x, y,
								width, height, vAlign, hAlign);
					}
				}

			}
		} catch (Exception e) {

		}
		g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/**
	 * Needs a current window; an empty window with no page is skipped.
	 */
	public static final void scrollToTop() {
		BrowserPage page = DxCommonBrowser.instance.getCurrentWindow()
				.getCurrentPage();
		if (page != null) {
			page.scrollTop();
		}
	}

	public static final void scrollToBottom() {

		BrowserPage page = DxCommonBrowser.instance.getCurrentWindow()
				.getCurrentPage();
		if (page != null) {
			page.scrollBottom();
		}
	}

	/**
	 * Appends from=fromTag as a query parameter, joining with '?' when the url has none, nothing
	 * when it already ends in '?' or '&', and '&' otherwise, so "a?x=1" becomes "a?x=1&from=t";
	 * the value goes in unencoded.
	 */
	public static final String appendFromTag(String url) {

		if (BrowserConfig.fromTag == null) {
			return url;
		}

		if (url.indexOf("?") < 0) {
			url += "?from=" + BrowserConfig.fromTag;
		} else if (url.endsWith("?") || url.endsWith("&")) {
			url += "from=" + BrowserConfig.fromTag;
		} else {
			url += "&from=" + BrowserConfig.fromTag;
		}

		return url;
	}

	/**
	 * Skipped while uid still holds the placeholder "unknow"; this one always joins with '&' once
	 * a '?' exists, even after a trailing '?' or '&', and prefixes the value with "bd_".
	 */
	public static final String appendUid(String url) {

		if (BrowserConfig.uid.equals("unknow")) {
			return url;
		}

		if (url.indexOf("?") < 0) {
			url += "?uid=bd_" + BrowserConfig.uid;
		} else {
			url += "&uid=bd_" + BrowserConfig.uid;
		}

		return url;
	}

	/**
	 * Same joining rules as appendFromTag for the ua parameter, skipped while ua holds the
	 * placeholder "unknow".
	 */
	public static final String appendUa(String url) {

		if (BrowserConfig.ua.equals("unknow")) {
			return url;
		}

		if (url.indexOf("?") < 0) {
			url += "?ua=" + BrowserConfig.ua;
		} else if (url.endsWith("?") || url.endsWith("&")) {
			url += "ua=" + BrowserConfig.ua;
		} else {
			url += "&ua=" + BrowserConfig.ua;
		}

		return url;
	}
}
