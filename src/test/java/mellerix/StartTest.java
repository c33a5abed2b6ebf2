/*
 * Starts the browser once for the whole class and checks what a start leaves behind: stored
 * records, home tabs that change with the right arrow key, and config and form records that read
 * back after save and load. It also feeds BrowserHelper a hand-built home-tab bundle. The first
 * test needs the start in start(); the other tests change BrowserConfig statics and put them back.
 */
package mellerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Canvas;

import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.net.ChunkListener;
import mellerix.net.ResponseInfo;
import mellerix.ui.MainScreen;
import mellerix.ui.TabPage2;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
	}

	@Test
	public void startEndsOnHomeTabsAndStoresWhatItFetched() throws Exception {
		RecordStoreHelper rms = RecordStoreHelper.getInstance();
		assertNotNull("uid", rms.read("dxappconfig_4"));
		assertNotNull("tab info", rms.read("dxtabinfo_4"));
		// Unlike the uid and tab info, the activation record is waited for, up to 5 s after the
		// home tabs appear.
		assertTrue("activation", Host.await(5000, () -> rms.read("dxactive_4") != null));
		TabPage2 home = (TabPage2) Browser.page();
		assertEquals(0, home.currentIndex());
		assertTrue(Host.await(5000, () -> home.getPage(0).getChildCount() > 0));
		// RIGHT moves from tab 0 to tab 1, whose page is filled in after the move, hence the wait.
		Browser.key(MainScreen.getInstance().getKeyCode(Canvas.RIGHT));
		assertTrue(Host.await(5000, () -> home.currentIndex() == 1 && home.getPage(1).getChildCount() > 0));
	}

	/** dxappconfig_4 as the next start reads it: the uid and the from tag come back also when no version is set. */
	@Test
	public void appConfigWithoutVersionReadsBack() {
		String uid = new String(BrowserConfig.charBuffer), from = BrowserConfig.fromTag;
		int version = BrowserConfig.cookieVersion;
		BrowserConfig.cookieVersion = 0;
		BrowserHelper.saveAppConfig();
		// Cleared so that only loadAppConfig can fill them again.
		BrowserConfig.charBuffer = null;
		BrowserConfig.fromTag = null;
		BrowserHelper.loadAppConfig();
		BrowserConfig.cookieVersion = version;
		assertEquals(uid, BrowserConfig.charBuffer == null ? null : new String(BrowserConfig.charBuffer));
		assertEquals(from, BrowserConfig.fromTag);
		BrowserHelper.saveAppConfig();
	}

	/** dxforminfo_4 as the next start reads it: a saved login name longer than 127 bytes comes back. */
	@Test
	public void longSavedLoginReadsBack() {
		// 48 characters at 3 bytes each in UTF-8 make 144 bytes.
		String name = "一个很长的用户名一个很长的用户名一个很长的用户名一个很长的用户名一个很长的用户名一个很长的用户名";
		BrowserHelper.storeFormEntry("login.example", name, "secret");
		BrowserHelper.saveFormData();
		// An empty table means the entry can come back only from the stored record.
		BrowserConfig.formEntries = new Hashtable();
		BrowserHelper.loadFormData();
		String[] back = BrowserHelper.loadFormEntry("login.example");
		assertEquals(name, back == null ? null : back[0]);
	}

	/** Job 7: a home-tab bundle whose last entry is empty is read through; the empty entry comes as no data. */
	@Test
	public void homeBundleWithAnEmptyEntry() {
		Deflater zlib = new Deflater();
		zlib.setInput("<p>home</p>".getBytes());
		zlib.finish();
		// 100 bytes hold the compressed 11-byte page. n is its compressed size.
		byte[] page = new byte[100];
		int n = zlib.deflate(page);
		ByteBuffer bundle = ByteBuffer.allocate(18 + n).order(ByteOrder.LITTLE_ENDIAN);
		// The header is 18 bytes (4+4+2+4+4): a count of 2 and entry offsets 18 and 18 + n. The
		// second offset is the buffer's end, so that entry has no bytes.
		bundle.putInt(3236452).putInt(18 + n).putShort((short) 2).putInt(18).putInt(18 + n).put(page, 0, n);
		final List<Integer> lengths = new ArrayList<Integer>();
		assertTrue(BrowserHelper.parseBundleChecked(bundle.array(), 0, new ChunkListener() {
			public void onChunk(int index, byte[] data, int count, int taskType, byte flag, int totalLength) {
			}

			// One length per entry, in order.
			public void onChunk(int index, byte[] data, InputStream stream, ResponseInfo info) {
				lengths.add(info.length);
			}
		}));
		// 11 is the length of "<p>home</p>" after decompression. 0 is the empty entry.
		assertEquals(Arrays.asList(11, 0), lengths);
	}
}
