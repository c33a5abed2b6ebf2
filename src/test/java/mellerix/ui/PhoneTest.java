package mellerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mellerix.Browser;
import mellerix.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

public class PhoneTest {
	/** What the host printed (the SMS stand-in) and what it told the user (platform requests). */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private static final StringBuffer host = new StringBuffer();

	@BeforeClass
	public static void start() throws Exception {
		// Output is teed: it still prints, and is also kept for printed().
		final PrintStream stdout = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				stdout.write(b);
				out.write(b);
			}
		}, true));
		// Every host message is appended with a newline for the tests to search.
		Message.addListener((level, title, text, e) -> host.append(text).append('\n'));
		Browser.start();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static Displayable current() {
		return display().getCurrent();
	}

	/** Presses the screen's command with that label, as the phone's soft key under it does. */
	private static void command(String label) throws InterruptedException {
		// The first command with a matching label wins; without one the test fails naming the
		// screen.
		Vector cs = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < cs.size(); i++) {
			Command c = ((CommandUI) cs.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current());
				Thread.sleep(300);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	private static String field(int i) {
		return ((TextField) ((Form) current()).get(i)).getString();
	}

	private static void followLink(int n) throws Exception {
		// Waiting for a new page object, not just the address, matters when phone.html is already
		// showing, because the address check alone would pass at once.
		final BrowserPage old = Browser.page();
		Browser.tab().openAddress(Browser.web() + "phone.html");
		assertTrue(Host.await(10000, () -> Browser.page() != old) && Browser.awaitUrl("phone.html", 10000));
		// The number of presses picks the link on phone.html: 1 call, 2 sms, 3 the {sms} command.
		for (int i = 0; i < n; i++) {
			Browser.key(MainScreen.getInstance().getKeyCode(Canvas.DOWN));
		}
		Browser.fire();
	}

	private static boolean printed(final String line) throws InterruptedException {
		// Searches everything printed since the class started.
		return Host.await(3000, () -> out.toString().indexOf(line) >= 0);
	}

	/** Job 21: a wtai call link shows the number screen, whose call command asks the phone to dial. */
	@Test
	public void callLinkDialsThroughThePhone() throws Exception {
		followLink(1);
		assertTrue(Host.await(3000, () -> current() instanceof PhoneForm));
		assertEquals("13800138000", field(0));
		command("拨打电话");
		assertTrue(Host.await(3000, () -> host.indexOf("tel:13800138000") >= 0));
		assertTrue(current() instanceof MainScreen);
	}

	/** Job 22: an sms: link opens the message form; the edited text goes out with the number. */
	@Test
	public void smsLinkSendsTheEditedText() throws Exception {
		followLink(2);
		// The message form is any Form other than the number screen.
		assertTrue(Host.await(3000, () -> current() instanceof Form && !(current() instanceof PhoneForm)));
		assertEquals("10086", field(0));
		assertEquals("hello", field(1));
		((TextField) ((Form) current()).get(1)).setString("hello, see you at 8");
		command("确定");
		assertTrue(printed("SMS to 10086: hello, see you at 8"));
		// The form stays after sending, so it is cancelled to return.
		command("取消");
		assertTrue(current() instanceof MainScreen);
	}

	/** Types into the focused text field of a page: FIRE opens the phone's text box, OK puts the text in. */
	private static void type(String text) throws Exception {
		Browser.fire();
		assertTrue(Host.await(3000, () -> current() instanceof TextBox));
		((TextBox) current()).setString(text);
		command("确定");
	}

	/** Commands 35 (tools > 通讯 > 发送短信): the number and text screen sends its text by SMS. */
	@Test
	public void menuSmsScreenSendsNumberAndText() throws Exception {
		Browser.softLeft();
		Browser.key('4');
		Browser.key('1');
		Browser.key('2');
		assertTrue(MainScreen.getInstance().getTopItem() instanceof AddFavoriteScreen);
		AddFavoriteScreen screen = (AddFavoriteScreen) MainScreen.getInstance().getTopItem();
		// The first press focuses the number field, the second the text field.
		Browser.key(MainScreen.getInstance().getKeyCode(Canvas.DOWN));
		type("13512345678");
		Browser.key(MainScreen.getInstance().getKeyCode(Canvas.DOWN));
		type("meet at noon");
		assertEquals("13512345678", screen.nameField.getValue());
		Browser.softLeft();
		assertTrue(printed("SMS to 13512345678: meet at noon"));
		// After sending, the page is back on top.
		assertTrue(MainScreen.getInstance().getTopItem() == Browser.page());
	}

	/** A {sms} link (a browser command) opens the message form with the link's text and no number. */
	@Test
	public void smsCommandLinkOpensTheFormWithItsText() throws Exception {
		followLink(3);
		assertTrue(Host.await(3000, () -> current() instanceof Form && !(current() instanceof PhoneForm)));
		assertEquals("", field(0));
		assertEquals("Look at this page", field(1));
		command("取消");
	}

	/** Command 34 (tools > 通讯 > 拨打电话) shows the number screen empty; going back asks the phone for nothing. */
	@Test
	public void numberScreenFromMenuStartsEmptyAndBackDialsNothing() throws Exception {
		Browser.softLeft();
		Browser.key('4');
		Browser.key('1');
		Browser.key('1');
		assertTrue(Host.await(3000, () -> current() instanceof PhoneForm));
		assertEquals("", field(0));
		// An unchanged length after half a second means no request reached the phone.
		int asked = host.length();
		command("返回");
		assertTrue(current() instanceof MainScreen);
		Thread.sleep(500);
		assertEquals(asked, host.length());
	}

	/** Job 22: a text the phone refuses to send (a number that is none) says so instead of vanishing. */
	@Test
	public void smsThatCannotBeSentSaysSo() throws Exception {
		followLink(2);
		assertTrue(Host.await(3000, () -> current() instanceof Form && !(current() instanceof PhoneForm)));
		((TextField) ((Form) current()).get(0)).setString("10086#");
		command("确定");
		assertTrue(Host.await(3000, () -> current() instanceof Alert));
		// Dismissing the alert returns to the form still holding the text, so it is cancelled
		// afterwards.
		display().commandAction(Alert.DISMISS_COMMAND, current());
		assertTrue(Host.await(3000, () -> current() instanceof Form));
		command("取消");
		assertTrue(current() instanceof MainScreen);
	}
}
