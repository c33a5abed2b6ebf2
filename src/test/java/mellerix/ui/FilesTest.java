package mellerix.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import mellerix.Browser;
import mellerix.DxCommonBrowser;
import mellerix.Host;
import mellerix.UiStrings;
import mellerix.browser.RecordStoreHelper;
import mellerix.ui2.PopupLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs that read or write the phone's files (JSR-75, MicroEmulator's FileSystem with its roots c/ and e/ under
 * user.home/.microemulator/filesystem): download, download manager, save page, upload from a form, post a picture.
 */
public class FilesTest {
	/**
	 * The root that holds the c/ and e/ folders the phone sees. Every test resolves its files
	 * against it.
	 */
	static File fs;
	static String web;
	/**
	 * Fixed sizes matter. big is 204,800 bytes, so a download held at 65,536 bytes still has
	 * 139,264 bytes to come.
	 */
	static final byte[] small = new byte[5000], big = new byte[200 * 1024];
	static byte[] photo;
	/**
	 * Holds one "path Range" entry for each file request, and "null" when the request has no
	 * Range. Handler threads come from a cached pool, so the list must be synchronized.
	 */
	static final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counted down only once in the whole class. After that, every /slow/ response runs straight
	 * through.
	 */
	static final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Written by a server thread and read by the test thread, so it is volatile.
	 */
	static volatile byte[] posted;

	@BeforeClass
	public static void start() throws Exception {
		// Wiped before the folders are made, so files left by an earlier run cannot show up in the
		// pickers or refuse a download as existing.
		fs = new File(System.getProperty("user.home"), ".microemulator/filesystem");
		delete(fs);
		new File(fs, "c").mkdirs(); // the roots MicroEmulator makes in a new filesystem folder
		// e/dl must exist so the folder picker has a subfolder to step into.
		new File(fs, "e/dl").mkdirs();
		// Fixed seeds give the same bytes on every run. Each test compares the saved file with
		// these arrays.
		new Random(1).nextBytes(small);
		new Random(2).nextBytes(big);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG, so the picture-only picker lists it.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		photo = png.toByteArray();
		Files.write(new File(fs, "e/photo.png").toPath(), photo);
		// A file that is not a picture, used to check that the picture picker leaves it out.
		Files.write(new File(fs, "e/notes.txt").toPath(), new byte[] {1});
		// Port 0 lets the system choose a free port. The real port is read back into web.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setExecutor(Executors.newCachedThreadPool());
		s.createContext("/", FilesTest::serve);
		s.start();
		web = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		// The browser starts only after web is set, because every test opens pages under it.
		Browser.start();
	}

	/** An ordinary web server: pages, files with Range, a slow file held at 64 KB, an upload echo. */
	static void serve(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath();
		byte[] b;
		String type = "application/octet-stream";
		int start = 0;
		if (x.getRequestMethod().equals("POST")) {
			posted = read(x);
			// Decoding as ISO-8859-1 maps each byte to one char, so the multipart header can be
			// matched without breaking on the binary part.
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(posted, StandardCharsets.ISO_8859_1));
			b = page("echo", "收到 " + posted.length + " 字节" + (m.find() ? "，文件 " + m.group(1) : ""));
			type = "text/html; charset=utf-8";
		} else if (p.equals("/files.html")) {
			b = page("files", "<a href=\"small.zip\">small.zip</a><br/><form action=\"/echo\" method=\"post\""
					+ " enctype=\"multipart/form-data\"><input type=\"file\" name=\"pic\"/><input type=\"submit\" value=\"上传\"/></form>"
					+ "<a href=\"{postpic}\">发图片</a>");
			type = "text/html; charset=utf-8";
		} else if (p.equals("/files.wml")) {
			b = ("<?xml version=\"1.0\"?><wml><card title=\"wfiles\"><p><a href=\"slow/a.bin\">a</a><br/>"
					+ "<a href=\"slow/b.bin\">b</a></p></card></wml>").getBytes(StandardCharsets.UTF_8);
			type = "text/vnd.wap.wml; charset=utf-8";
		} else {
			// Any path not handled above is a file: .zip paths get small, and everything else gets
			// big.
			b = p.endsWith(".zip") ? small : big;
			String range = x.getRequestHeaders().getFirst("Range");
			ranges.add(p + " " + range);
			// Only the open-ended form "bytes=N-" is honoured. Any other Range value is served
			// from byte 0.
			Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
			if (m.matches()) {
				start = Integer.parseInt(m.group(1));
				// Resuming big at 65536 gives "bytes 65536-204799/204800".
				x.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (b.length - 1) + "/" + b.length);
			}
		}
		x.getResponseHeaders().set("Content-Type", type);
		// A resumed request answers 206 with only the rest of the bytes: 204800 - 65536 = 139264.
		x.sendResponseHeaders(start > 0 ? 206 : 200, b.length - start);
		OutputStream o = x.getResponseBody();
		try {
			if (p.startsWith("/slow/") && start == 0) { // hold a new download at 64 KB until the test lets it go
				o.write(b, 0, 65536);
				o.flush();
				// The 30-second limit lets a held response finish even if a test never counts the
				// gate down.
				gate.await(30, TimeUnit.SECONDS);
				o.write(b, 65536, b.length - 65536);
			} else {
				o.write(b, start, b.length - start);
			}
			o.close();
		} catch (IOException | InterruptedException e) {
			x.close();
		}
	}

	static byte[] read(HttpExchange x) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Stops on -1 at end of stream, and also on a read of 0.
		for (int n; (n = x.getRequestBody().read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static byte[] page(String title, String body) {
		return ("<html><head><title>" + title + "</title></head><body><p>" + body + "</p></body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	static void delete(File f) {
		// listFiles gives null for a plain file or a missing path. The loop then does nothing, and
		// only the delete below runs.
		File[] list = f.listFiles();
		for (int i = 0; list != null && i < list.length; i++) {
			delete(list[i]);
		}
		f.delete();
	}

	// ---------------------------------------------------------------- driving

	static void game(int action) throws InterruptedException {
		Browser.key(MainScreen.getInstance().getKeyCode(action));
	}

	static Component top() {
		return MainScreen.getInstance().getTopItem();
	}

	static void await(String what, Host.Condition c) throws InterruptedException {
		assertTrue(what, Host.await(15000, c));
	}

	/** Opens an address as typed into the address bar. */
	static void open(String url, Class<?> ready) throws InterruptedException {
		if (Browser.page() instanceof BrowserMenu) { // leave the download manager: its soft key closes its tab
			Browser.softRight();
			await("manager closed", () -> !(Browser.page() instanceof BrowserMenu));
		}
		BrowserPage before = Browser.page();
		// 3 is the command the address bar uses to open an address.
		DxCommonBrowser.instance.handleCommand(url, (byte) 3);
		// Waiting for a different page object first keeps the old page, which may have the same
		// address, from being taken as the new one.
		await("new page", () -> Browser.page() != before);
		// Only the last path part is matched, e.g. "/files.html".
		assertTrue("page " + url, Browser.awaitUrl(url.substring(url.lastIndexOf('/')), 15000));
		await("page shown", () -> find(Browser.page().getContent(), ready) != null);
	}

	/** Moves the focus down on the given screen until it is on an item of the class. */
	static Component focus(ScrollablePanel on, Class<?> kind) throws InterruptedException {
		// At most 20 presses. The assert below fails the test if the item was not reached.
		for (int i = 0; i < 20 && !kind.isInstance(on.getFocused()); i++) {
			game(Canvas.DOWN);
		}
		assertTrue("focus on a " + kind.getSimpleName(), kind.isInstance(on.getFocused()));
		return on.getFocused();
	}

	/** The entries of the file browser on top; none while one is not laid out or is highlighted but not what SELECT opens. */
	static List<String> names() {
		List<String> names = new ArrayList<>();
		ScrollablePanel browser = (ScrollablePanel) top();
		WidgetGroup list = browser.getContent();
		for (int i = 0; i < list.getChildCount(); i++) {
			Component c = list.getChild(i);
			// A child of width 0 has not been laid out yet. A child whose selection differs from
			// the focus is mid-move. Either way the empty list makes pick keep waiting.
			if (c.width == 0 || c.isSelected() != (c == browser.getFocused())) {
				return Collections.emptyList();
			}
			names.add(((TextItem2) c).getText());
		}
		return names;
	}

	/** In the file browser on top: moves to the entry with the name and opens or picks it. */
	static void pick(String name) throws InterruptedException {
		await("entry " + name, () -> names().contains(name));
		ScrollablePanel browser = (ScrollablePanel) top();
		// At most 20 presses. FIRE is sent even if the name was not reached.
		for (int i = 0; i < 20 && !(browser.getFocused() instanceof TextItem2
				&& ((TextItem2) browser.getFocused()).getText().equals(name)); i++) {
			game(Canvas.DOWN);
		}
		Browser.fire();
	}

	static Component find(WidgetGroup in, Class<?> kind) {
		for (int i = 0; i < in.getChildCount(); i++) {
			Component c = in.getChild(i);
			// Depth-first: the first match in child order wins, including matches inside nested
			// groups.
			Component f = kind.isInstance(c) ? c : c instanceof WidgetGroup ? find((WidgetGroup) c, kind) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The texts of the page's text items. */
	static String text(WidgetGroup in) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < in.getChildCount(); i++) {
			Component c = in.getChild(i);
			s.append(c instanceof TextItem ? ((TextItem) c).getTextPrefix(-1) + "\n" : c instanceof WidgetGroup ? text((WidgetGroup) c) : "");
		}
		return s.toString();
	}

	static String message() {
		return top() instanceof MessageBox ? ((MessageBox) top()).text : null;
	}

	static String store(String name) {
		try {
			byte[] d = RecordStoreHelper.getInstance().read(name);
			// A missing store reads as "". That lets tests call contains or isEmpty on it.
			return d == null ? "" : new String(d, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void menu(char item) throws InterruptedException {
		Browser.softLeft();
		Browser.key(item);
	}

	/** The "save file" dialog: OK with the folder field as it stands. */
	static BrowserMenu saveAs(String folder) throws InterruptedException {
		await("save dialog", () -> top() instanceof Resource);
		Resource r = (Resource) top();
		assertEquals(folder, ((PopupLabel) r.folderItem).getValue());
		Browser.softLeft();
		await("download manager", () -> Browser.page() instanceof BrowserMenu);
		return (BrowserMenu) Browser.page();
	}

	// ---------------------------------------------------------------- jobs

	/** Job 25: a link the proxy offers as a download (record 29) → save dialog → folder picker → file on the card. */
	@Test
	public void downloadsAFileIntoAPickedFolder() throws Exception {
		open(web + "files.html", TextItem.class);
		focus(Browser.page(), TextItem.class);
		Browser.fire();
		await("download offer", () -> find(Browser.page().getContent(), ConfirmPage.class) != null);
		focus(Browser.page(), ConfirmPage.class);
		Browser.fire();
		await("save dialog", () -> top() instanceof Resource);
		Resource r = (Resource) top();
		assertEquals("small.zip", r.fileNameItem.getValue());
		focus(r, PopupLabel.class);
		Browser.fire();
		pick("e/");
		pick("dl/");
		// The picked folder is empty, so a wait on one child means the listing of e/dl/ is shown.
		await("in e/dl/", () -> ((ScrollablePanel) top()).getContent().getChildCount() == 1); // only ".."
		Browser.softLeft();
		BrowserMenu manager = saveAs("file:///e/dl/");
		File got = new File(fs, "e/dl/small.zip");
		// A finished download is recorded in dxdl1_4. The list of running downloads (dxdl0_4) must
		// then be empty.
		await("download done", () -> store("dxdl1_4").contains("small.zip"));
		assertArrayEquals(small, Files.readAllBytes(got.toPath()));
		// Page 1 of the manager holds finished downloads, and page 0 holds running ones.
		assertEquals("moved to the files tab", 1, manager.getPage(1).getChildCount());
		assertEquals("", store("dxdl0_4"));
	}

	/**
	 * Job 26: two downloads handed over by a WAP page (HttpTask: not a page) into the default folder; in the download
	 * manager one is paused (27) and resumed (26) with an HTTP Range, the other removed (25).
	 */
	@Test
	public void downloadManagerPausesResumesAndRemoves() throws Exception {
		open(web + "files.wml", TextItem.class);
		focus(Browser.page(), TextItem.class);
		Browser.fire();
		BrowserMenu manager = saveAs("file:///c/");
		File fileA = new File(fs, "c/a.bin");
		// Exactly 65536 means a's response is held at the gate.
		await("a started", () -> fileA.length() == 65536);
		Browser.key('3'); // next tab: back to the WAP page
		await("page tab", () -> Browser.page().getUrl() != null && Browser.page().getUrl().endsWith("files.wml"));
		game(Canvas.DOWN);
		Browser.fire();
		// A second download goes to the same manager page, not a new one.
		assertTrue(manager == saveAs("file:///c/"));
		WidgetGroup downloading = manager.getPage(0);
		// Both files held at 65536 and two running entries show that both downloads run at once.
		await("b started", () -> new File(fs, "c/b.bin").length() == 65536 && downloading.getChildCount() == 2);
		DownloadItem itemA = (DownloadItem) focus(manager, DownloadItem.class);
		menu('3'); // 取消下载
		// Checked at once, with no wait: pausing sets stopped before the menu key returns.
		assertTrue("a paused", itemA.stopped);
		game(Canvas.DOWN);
		DownloadItem itemB = (DownloadItem) manager.getFocused();
		menu('1'); // 删除
		await("b removed", () -> downloading.getChildCount() == 1 && !store("dxdl0_4").contains("b.bin"));
		assertTrue(itemB.stopped);
		// Releases the held responses. a's file must stay at 65536, because the paused download
		// dropped its connection.
		gate.countDown();
		Browser.softRight(); // closes the manager's tab
		await("page tab", () -> !(Browser.page() instanceof BrowserMenu));
		assertEquals("a held while paused", 65536, fileA.length());
		menu('1'); // 常用
		Browser.key('5'); // 下载管理 (20): the lists come back from the record stores, unfinished ones paused
		await("manager reopened", () -> Browser.page() instanceof BrowserMenu && Browser.page() != manager);
		BrowserMenu reopened = (BrowserMenu) Browser.page();
		assertEquals(1, reopened.getPage(0).getChildCount());
		assertTrue(((DownloadItem) focus(reopened, DownloadItem.class)).stopped);
		menu('2'); // 继续下载
		await("a done", () -> store("dxdl1_4").contains("a.bin"));
		// Resuming asks only for the missing bytes, starting where the file stopped.
		assertTrue(ranges.toString(), ranges.contains("/slow/a.bin bytes=65536-"));
		assertArrayEquals(big, Files.readAllBytes(fileA.toPath()));
		assertEquals(0, reopened.getPage(0).getChildCount());
	}

	/**
	 * Job 27: # menu 保存页面 (18): the first time a folder is picked (dxsavepage_4), later saves go straight there;
	 * a WAP page keeps no data and is refused.
	 */
	@Test
	public void savesThePageToTheCard() throws Exception {
		open(web + "files.html", TextItem.class);
		byte[][] frames = Browser.page().getSession().getFrames();
		Browser.key('#');
		Browser.key('5'); // 保存页面
		await("folder picker", () -> top() instanceof BrowserPage && ((BrowserPage) top()).getContent() instanceof FileBrowserPage);
		pick("e/");
		await("in e/", () -> ((ScrollablePanel) top()).getContent().getChildCount() == 2); // "..", dl/
		Browser.softLeft(); // 保存
		await("saved", () -> UiStrings.getLabel(169).equals(message()));
		assertTrue(store("dxsavepage_4").endsWith("file:///e/"));
		// Each save makes a folder named by digits under the picked folder. The page's first frame
		// goes in a file named "0" inside it.
		File[] saved = new File(fs, "e").listFiles(f -> f.getName().matches("\\d+"));
		assertEquals(1, saved.length);
		// The saved file is the raw bytes of frame 0, as the session holds them.
		assertArrayEquals(frames[0], Files.readAllBytes(new File(saved[0], "0").toPath()));
		Browser.softLeft(); // OK
		Thread.sleep(1000); // the next folder has another time in its name
		Browser.key('#');
		Browser.key('5');
		await("saved again", () -> new File(fs, "e").listFiles(f -> f.getName().matches("\\d+")).length == 2);
		await("saved again", () -> UiStrings.getLabel(169).equals(message()));
		Browser.softLeft();
		open(web + "files.wml", TextItem.class); // fetched straight from the site: no page data is kept
		Browser.key('#');
		Browser.key('5');
		await("cannot save", () -> UiStrings.getLabel(41).equals(message()));
		Browser.softLeft();
	}

	/** Job 23: a form's upload field (record 28): pick a file in the file browser, submit, the server gets it. */
	@Test
	public void uploadsAFilePickedInTheFileBrowser() throws Exception {
		open(web + "files.html", PhotoItem.class);
		PhotoItem upload = (PhotoItem) find(Browser.page().getContent(), PhotoItem.class);
		PopupLabel field = upload.getInputField();
		focus(Browser.page(), mellerix.ui2.ActionButton.class); // 浏览
		assertTrue(Browser.page().getFocused().parent == upload);
		Browser.fire();
		pick("e/");
		pick("photo.png");
		await("file picked", () -> "file:///e/photo.png".equals(field.getValue()) && upload.loaded);
		game(Canvas.DOWN);
		game(Canvas.DOWN);
		game(Canvas.DOWN);
		assertEquals("上传", ((mellerix.ui2.ActionButton) Browser.page().getFocused()).getKey());
		Browser.fire();
		assertTrue("echo page", Browser.awaitUrl("/echo", 15000));
		await("echo shown", () -> text(Browser.page().getContent()).contains("收到 " + posted.length + " 字节，文件 photo.png"));
		// ISO-8859-1 keeps one char per byte, so the PNG bytes can be found as a substring of the
		// body.
		String body = new String(posted, StandardCharsets.ISO_8859_1);
		assertTrue(body, body.contains("name=\"pic\"; filename=\"photo.png\""));
		// The whole picture must appear unchanged in the multipart body.
		assertTrue(body.contains(new String(photo, StandardCharsets.ISO_8859_1)));
	}

	/** Job 24: a {postpic} link → PicUploadScreen, tab 本机上传: pick a picture, 发送 posts it to the tab-info URL. */
	@Test
	public void postsAPicture() throws Exception {
		open(web + "files.html", PhotoItem.class);
		// Looks for the focused item with busyLevel 11, pressing DOWN at most 20 times.
		for (int i = 0; i < 20 && (Browser.page().getFocused() == null || Browser.page().getFocused().busyLevel != 11); i++) {
			game(Canvas.DOWN);
		}
		Browser.fire(); // the {postpic} link
		await("picture screen", () -> Browser.page() instanceof PicUploadScreen);
		PicUploadScreen screen = (PicUploadScreen) Browser.page();
		game(Canvas.RIGHT); // 本机上传
		await("local tab", () -> screen.currentIndex() == 1);
		focus(screen, mellerix.ui2.ActionButton.class); // 浏览
		Browser.fire();
		pick("e/");
		await("pictures of e/", () -> names().contains("photo.png"));
		// The picker must list each picture once and nothing else.
		assertEquals("pictures only, each once", 1, Collections.frequency(names(), "photo.png"));
		assertTrue(!names().contains("notes.txt"));
		pick("photo.png");
		await("picture picked", () -> screen.uploadMenu.loaded);
		Browser.softLeft(); // 发送
		assertTrue("posted", Browser.awaitUrl("/tieba/postpic", 15000));
		await("server's answer", () -> text(Browser.page().getContent()).contains("图片已发送：photo.png，" + photo.length + " 字节"));
	}

	// ---------------------------------------------------------------- rules

	/** DownloadTask: a name already in the folder is refused (文件已存在) before anything is fetched; the dialog stays. */
	@Test
	public void downloadRefusesAFileThatExists() throws Exception {
		Files.write(new File(fs, "c/small.zip").toPath(), new byte[] {1});
		open(web + "files.html", TextItem.class);
		focus(Browser.page(), TextItem.class);
		Browser.fire();
		await("download offer", () -> find(Browser.page().getContent(), ConfirmPage.class) != null);
		focus(Browser.page(), ConfirmPage.class);
		Browser.fire();
		await("save dialog", () -> top() instanceof Resource);
		Resource dialog = (Resource) top();
		// Every file request adds to ranges, so an unchanged size after the refusal shows nothing
		// was fetched.
		int fetched = ranges.size();
		Browser.softLeft();
		await("refused", () -> UiStrings.getLabel(101).equals(message()));
		Browser.softLeft();
		await("back in the dialog", () -> top() == dialog);
		Browser.softRight(); // 取消
		await("dialog closed", () -> !(top() instanceof Resource));
		assertEquals("nothing fetched", fetched, ranges.size());
		// The existing one-byte file is left as it was.
		assertEquals(1, new File(fs, "c/small.zip").length());
	}

	/** PhotoItem: an empty file is not taken for upload (文件大小为0，无法上传); 拍照 takes a snapshot, the form sends it. */
	@Test
	public void uploadRefusesAnEmptyFileAndSendsASnapshot() throws Exception {
		Files.write(new File(fs, "e/empty.png").toPath(), new byte[0]);
		open(web + "files.html", PhotoItem.class);
		PhotoItem upload = (PhotoItem) find(Browser.page().getContent(), PhotoItem.class);
		focus(Browser.page(), mellerix.ui2.ActionButton.class); // 浏览
		Browser.fire();
		pick("e/");
		pick("empty.png");
		await("refused", () -> UiStrings.getLabel(182).equals(message()));
		assertTrue(!upload.loaded && upload.getInputField().getValue() == null);
		Browser.softLeft();
		await("message gone", () -> message() == null);
		focus(Browser.page(), mellerix.ui2.ActionButton.class);
		game(Canvas.DOWN); // 拍照
		assertEquals(UiStrings.getLabel(113), ((mellerix.ui2.ActionButton) Browser.page().getFocused()).getKey());
		Browser.fire();
		await("preview", () -> mellerix.browser.SnapshotCanvas.getInstance().isShown());
		Browser.key('5'); // any key takes the picture
		await("picture taken", () -> upload.loaded && upload.fileName.matches("bdimg_\\d+\\.jpg"));
		// Asks the capture player for a snapshot at the preview's size, the screen less one line
		// height and 2 pixels. The bytes should then match the picture the form sends.
		javax.microedition.media.control.VideoControl camera = (javax.microedition.media.control.VideoControl)
				javax.microedition.media.Manager.createPlayer("capture://image").getControl("VideoControl");
		camera.setDisplaySize(MainScreen.getInstance().getWidth(), MainScreen.getInstance().getHeight() - mellerix.BrowserConfig.lineHeight - 2);
		byte[] picture = camera.getSnapshot("encoding=jpeg"); // the stand-in's picture of the preview size
		game(Canvas.DOWN);
		game(Canvas.DOWN);
		assertEquals("上传", ((mellerix.ui2.ActionButton) Browser.page().getFocused()).getKey());
		Browser.fire();
		await("echo shown", () -> text(Browser.page().getContent()).contains("文件 " + upload.fileName));
		assertTrue(new String(posted, StandardCharsets.ISO_8859_1).contains(new String(picture, StandardCharsets.ISO_8859_1)));
	}

	/** BrowserMenu: two downloads run at once; one that ends, is cancelled (27) or removed (25) lets only the next waiting one start. */
	@Test
	public void downloadManagerRunsTwoAtOnce() throws Exception {
		// first releases /1, and rest releases every other path. Both wait at most 30 seconds.
		CountDownLatch first = new CountDownLatch(1), rest = new CountDownLatch(1);
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setExecutor(Executors.newCachedThreadPool());
		s.createContext("/", x -> { // each file is held after its first bytes: /1 until first, the others until rest
			// Only 100 bytes go out before the wait. That is enough for the manager to create the
			// file, which started() checks.
			x.sendResponseHeaders(200, small.length);
			x.getResponseBody().write(small, 0, 100);
			x.getResponseBody().flush();
			try {
				(x.getRequestURI().getPath().equals("/1") ? first : rest).await(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			x.getResponseBody().write(small, 100, small.length - 100);
			x.close();
		});
		s.start();
		open(web + "files.html", TextItem.class);
		menu('1');
		Browser.key('5'); // 下载管理
		await("manager", () -> Browser.page() instanceof BrowserMenu);
		BrowserMenu manager = (BrowserMenu) Browser.page();
		WidgetGroup downloading = manager.getPage(0);
		String at = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		// With 1 and 2 running, 3 must queue: at most two run at once.
		assertTrue(download(manager, at, 1) && download(manager, at, 2));
		assertTrue("3 waits", !download(manager, at, 3));
		first.countDown();
		await("3 starts when 1 is done", () -> started(3));
		assertTrue("4 waits", !download(manager, at, 4));
		// The list is 2, 3, 4 (1 has finished), so child 0 is download 2.
		focus(manager, downloading.getChild(0));
		menu('3'); // 取消下载 of 2
		await("4 takes its place", () -> started(4));
		assertTrue("5 waits", !download(manager, at, 5));
		// The list is now 2, 3, 4, 5, so child 3 is download 5.
		focus(manager, downloading.getChild(3));
		menu('1'); // 删除 5, which never ran
		// Removing the waiting 5 leaves 2, 3, 4, and 6 becomes the next to wait.
		await("5 removed", () -> downloading.getChildCount() == 3);
		assertTrue("6 waits", !download(manager, at, 6));
		rest.countDown();
		// Once 3, 4 and 6 finish, only the cancelled 2 stays in the running list.
		await("all done", () -> new File(fs, "c/n6.bin").length() == small.length && downloading.getChildCount() == 1);
		focus(manager, downloading.getChild(0));
		menu('1'); // 删除 the cancelled 2
		await("none left", () -> downloading.getChildCount() == 0 && store("dxdl0_4").isEmpty());
		s.stop(0);
	}

	/** DownloadTask: a download link that gives no file name (a picture link) is refused (文件名不能为空); no file is made. */
	@Test
	public void downloadRefusesAnEmptyFileName() throws Exception {
		open(Browser.web() + "files-noname.html", ConfirmPage.class);
		focus(Browser.page(), ConfirmPage.class);
		Browser.fire();
		await("save dialog", () -> top() instanceof Resource);
		Resource dialog = (Resource) top();
		// The link gives no name, so the name field holds null.
		assertEquals(null, dialog.fileNameItem.getValue());
		Browser.softLeft();
		await("refused", () -> UiStrings.getLabel(100).equals(message()));
		Browser.softLeft();
		await("back in the dialog", () -> top() == dialog);
		Browser.softRight(); // 取消
		await("dialog closed", () -> !(top() instanceof Resource));
		// A name taken from that null field would have made a file called "null".
		assertTrue(!new File(fs, "c/null").exists());
	}

	/** Hands the file at + i to the download manager as n<i>.bin in c/; true if it started at once (its file is made). */
	static boolean download(BrowserMenu manager, String at, int i) {
		// true only if the manager made the file right away, that is, if the download started
		// without waiting.
		manager.addItem(at + i, "n" + i + ".bin", "file:///c/");
		return started(i);
	}

	static boolean started(int i) {
		return new File(fs, "c/n" + i + ".bin").exists();
	}

	static void focus(ScrollablePanel on, Component item) throws InterruptedException {
		for (int i = 0; i < 20 && on.getFocused() != item; i++) {
			// Steps up or down toward the item by comparing Y positions, at most 20 presses.
			game(on.getFocused() != null && on.getFocused().getY() > item.getY() ? Canvas.UP : Canvas.DOWN);
		}
		assertTrue(on.getFocused() == item);
	}

	/** PhotoItem: a picture picked, then an empty file: the refused file leaves nothing to upload, not the old picture. */
	@Test
	public void refusedFileDropsThePreviousPicture() throws Exception {
		Files.write(new File(fs, "e/empty.png").toPath(), new byte[0]);
		open(web + "files.html", PhotoItem.class);
		PhotoItem upload = (PhotoItem) find(Browser.page().getContent(), PhotoItem.class);
		for (String file : new String[] { "photo.png", "empty.png" }) {
			focus(Browser.page(), mellerix.ui2.ActionButton.class);
			assertEquals(UiStrings.getLabel(112), ((mellerix.ui2.ActionButton) Browser.page().getFocused()).getKey()); // 浏览
			Browser.fire();
			pick("e/");
			pick(file);
			await(file, () -> upload.loaded || message() != null);
		}
		// Two picks have run. The second, the empty file, must end in the refusal message.
		await("refused", () -> UiStrings.getLabel(182).equals(message()));
		Browser.softLeft();
		assertEquals(null, upload.getInputField().getBytes());
	}
}
