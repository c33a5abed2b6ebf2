package mellerix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import mellerix.ui.BrowserPage;
import mellerix.ui.BrowserTab;
import mellerix.ui.Component;
import mellerix.ui.MainScreen;
import mellerix.ui.TabPage2;
import mellerix.ui.WidgetGroup;

import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import stubserver.WebnestServer;

/**
 * Starts the browser as a phone starts it (MicroEmulator's headless host, DxCommonBrowser.startApp)
 * against the stand-in of the maker's servers on port 80 (the maker's host names resolve to 127.0.0.1
 * through run/hosts, see the surefire argLine), and drives it with key presses.
 */
public final class Browser {
	private static HttpServer web;

	/** Starts the stand-in and the browser, and waits for the home tabs. */
	public static void start() throws Exception {
		WebnestServer.main(new String[] { "80", "stubs/server/www" });
		startBrowser("memory");
	}

	/** Starts only the browser, with the given record store kind, and waits for the home tabs. */
	public static void startBrowser(String rms) throws Exception {
		Host.start(DxCommonBrowser.class.getName(), rms);
		// Waits up to 30 s for the home tabs.
		if (!Host.await(30000, new Host.Condition() {
			public boolean holds() {
				return page() instanceof TabPage2;
			}
		})) {
			throw new AssertionError("no home tabs, page is " + page());
		}
	}

	/** An ordinary web server on loopback serving src/test/resources/web; returns its base URL. */
	public static synchronized String web() throws IOException {
		if (web == null) {
			// Port 0 picks a free port; one server is reused by every call.
			web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			web.createContext("/", x -> {
				// Missing files get 404 with the body "missing".
				File f = new File("src/test/resources/web", x.getRequestURI().getPath());
				byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : "missing".getBytes();
				// Type by extension: .wml as WML, .png as PNG, everything else as HTML.
				x.getResponseHeaders().set("Content-Type", f.getName().endsWith(".wml") ? "text/vnd.wap.wml; charset=utf-8"
						: f.getName().endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
				x.sendResponseHeaders(f.isFile() ? 200 : 404, body.length);
				OutputStream out = x.getResponseBody();
				out.write(body);
				out.close();
			});
			web.start();
		}
		return "http://127.0.0.1:" + web.getAddress().getPort() + "/";
	}

	public static BrowserTab tab() {
		return DxCommonBrowser.instance == null ? null : DxCommonBrowser.instance.getCurrentWindow();
	}

	public static BrowserPage page() {
		return tab() == null ? null : tab().getCurrentPage();
	}

	/** The innermost focused widget of the current page. */
	public static Component focused() {
		Component c = page().getFocused();
		// Descends through nested groups to the innermost focused widget.
		while (c instanceof WidgetGroup && ((WidgetGroup) c).getFocused() != null) {
			c = ((WidgetGroup) c).getFocused();
		}
		return c;
	}

	/** Presses and releases a key, as the phone's keypad does, and waits till the phone's event queue has handled it. */
	public static void key(int code) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(150);
		for (int i = 0; i < 2; i++) { // twice: a screen the key shows is queued behind it
			final Object done = new Object();
			// The lock is held before callSerially, so the notify cannot come before the wait.
			synchronized (done) {
				// callSerially runs after the events already queued, so its notify means those are
				// handled. A 5 s timeout returns without error.
				Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
					synchronized (done) {
						done.notify();
					}
				});
				done.wait(5000);
			}
		}
	}

	public static void softLeft() throws InterruptedException {
		key(MainScreen.softLeftKey);
	}

	public static void softRight() throws InterruptedException {
		key(MainScreen.softRightKey);
	}

	public static void fire() throws InterruptedException {
		key(MainScreen.getInstance().getKeyCode(Canvas.FIRE));
	}

	/** Waits until the current page's address contains the text. */
	public static boolean awaitUrl(final String part, long millis) throws InterruptedException {
		return Host.await(millis, new Host.Condition() {
			public boolean holds() {
				// A request still running means the page has not settled, so it does not count.
				return page() != null && page().getUrl() != null && page().getUrl().indexOf(part) >= 0
						&& (tab().getRequest() == null || !tab().getRequest().isRunning());
			}
		});
	}
}
