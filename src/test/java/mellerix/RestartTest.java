/*
 * Checks what survives a restart of the browser. Each start runs in its own JVM with the same
 * user.home, so record stores kept as files carry over from the first start to the second. The
 * request server runs in the test JVM and prints to System.out, so the requests both starts make
 * are counted from that captured output.
 */
package mellerix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import stubserver.WebnestServer;

/** Two starts of the browser, each in its own JVM, over the same record stores. */
public class RestartTest {

	/** One start: up to the home tabs, then the phone is switched off. */
	public static void main(String[] args) throws Exception {
		// The "file" record stores live under the user.home that startOnce passes in. If the home
		// tabs never come, startBrowser throws, main ends with an uncaught error, and the exit
		// code is not 0.
		Browser.startBrowser("file");
		System.exit(0);
	}

	private static void startOnce(File home) throws Exception {
		// The child gets the same class path and hosts file, so the maker's host names reach the
		// server started in this JVM.
		Process p = new ProcessBuilder("java", "-Djdk.net.hosts.file=run/hosts", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), RestartTest.class.getName()).inheritIO().start();
		assertEquals("the browser reached its home tabs", 0, p.waitFor());
	}

	private static int count(String log, String what) {
		int n = 0;
		// Searching again from i + 1 counts overlapping matches too, so count("aaa", "aa") is 2.
		for (int i = log.indexOf(what); i >= 0; i = log.indexOf(what, i + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void tabInfoIsStoredAndActivationIsSentOnce() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try {
			WebnestServer.main(new String[] { "80", "stubs/server/www" });
			File home = Files.createTempDirectory("webnest").toFile();
			startOnce(home);
			startOnce(home);
		} finally {
			System.setOut(out);
		}
		// Passing the whole log as the message shows every request when a count is wrong.
		String requests = log.toString();
		// Two starts but one request each: the second start must read tab info and activation back
		// from the stores instead of fetching them again.
		assertEquals(requests, 1, count(requests, "GET t.webnest.example/tabinfo.gbza"));
		assertEquals(requests, 1, count(requests, "GET t.webnest.example/active"));
	}
}
