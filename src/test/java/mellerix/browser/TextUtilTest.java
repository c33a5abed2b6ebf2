/*
 * Checks TextUtil's query encoding, URL encoding, range replace and line wrapping. An idle MIDlet
 * supplies the device's fonts.
 */
package mellerix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import mellerix.Host;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextUtilTest {

	@BeforeClass
	public static void device() throws Exception {
		Host.start(Host.Idle.class.getName());
	}

	@Test
	public void queryValuesAreEncodedOnceInUtf8() {
		// 你好 becomes its six UTF-8 bytes and the space becomes '+'. The %41 already there stays as
		// it is and is not encoded again.
		assertEquals("word=%E4%BD%A0%E5%A5%BD+a&x=%41", TextUtil.encodeQuery("word=你好 a&x=%41"));
	}

	@Test
	public void wrapKeepsLinesWithinWidthAndBreaksAtNewlines() {
		Font f = Font.getDefaultFont();
		// Lines must stay below five character widths, so a line holds at most four: ten
		// characters wrap as 4+4+2, and "ab" after the newline makes the fourth line.
		int width = f.charWidth('\u5668') * 5;
		TextLines lines = TextUtil.wrapText("一二三四五六七八九十\nab", f, width, width, 0);
		assertEquals(4, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(lines.getLine(i), f.stringWidth(lines.getLine(i)) < width);
		}
		assertEquals("ab", lines.getLine(3));
		assertEquals("一二三四五六七八九十", lines.getLine(0) + lines.getLine(1) + lines.getLine(2));
	}

	@Test
	public void replacingFromTheStartKeepsTheRest() {
		assertEquals("abc", TextUtil.replaceRange("bc", "a", 0, 0));
	}

	@Test
	public void controlBytesAreEncodedWithTwoHexDigits() {
		// Hex digits are lowercase and padded to two, as in %0a for newline.
		assertEquals("a%0ab%09", TextUtil.urlEncode("a\nb\t".getBytes()));
	}
}
