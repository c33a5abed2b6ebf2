/*
 * create configures a kXML2 WBXML parser with the WML token tables for code page 0 and wraps it in
 * an XmlParser whose setInput fills in a missing charset. readCharset peeks at the WBXML header
 * through mark and reset, decoding multi-byte integers with readInt, so the parser still reads the
 * stream from its start.
 */
package mellerix.html;

import mellerix.xml.XmlAttributes;
import mellerix.xml.XmlParseException;
import mellerix.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap.WbxmlParser;

/**
 * Parser for binary WML (application/vnd.wap.wmlc): WBXML read by kXML2's
 * WbxmlParser with the WML 1.3 token tables, giving the same events as the
 * text WML parser.
 */
public class HtmlParserFactory {

	/** WML 1.3 tag tokens, code page 0, from 0x05 */
	private static final String[] TAGS = { null, null, null, null, null, null,
			null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, null, "pre", "a", "td", "tr", "table", "p",
			"postfield", "anchor", "access", "b", "big", "br", "card", "do",
			"em", "fieldset", "go", "head", "i", "img", "input", "meta", "noop",
			"prev", "onevent", "optgroup", "option", "refresh", "select",
			"small", "strong", null, "template", "timer", "u", "setvar", "wml" };

	/** WML 1.3 attribute start tokens, from 0x05 */
	private static final String[] ATTR_START = { "accept-charset",
			"align=bottom", "align=center", "align=left", "align=middle",
			"align=right", "align=top", "alt", "content", null, "domain",
			"emptyok=false", "emptyok=true", "format", "height", "hspace",
			"ivalue", "iname", null, "label", "localsrc", "maxlength",
			"method=get", "method=post", "mode=nowrap", "mode=wrap",
			"multiple=false", "multiple=true", "name", "newcontext=false",
			"newcontext=true", "onpick", "onenterbackward", "onenterforward",
			"ontimer", "optional=false", "optional=true", "path", null, null,
			null, "scheme", "sendreferer=false", "sendreferer=true", "size",
			"src", "ordered=true", "ordered=false", "tabindex", "title", "type",
			"type=accept", "type=delete", "type=help", "type=password",
			"type=onpick", "type=onenterbackward", "type=onenterforward",
			"type=ontimer", null, null, null, null, null, "type=options",
			"type=prev", "type=reset", "type=text", "type=vnd.", "href",
			"href=http://", "href=https://", "value", "vspace", "width",
			"xml:lang", null, "align", "columns", "class", "id", "forua=false",
			"forua=true", "src=http://", "src=https://", "http-equiv",
			"http-equiv=Content-Type",
			"content=application/vnd.wap.wmlc;charset=", "http-equiv=Expires",
			"accesskey", "enctype", "enctype=application/x-www-form-urlencoded",
			"enctype=multipart/form-data", "xml:space=preserve",
			"xml:space=default", "cache-control=no-cache" };

	/** WML 1.3 attribute value tokens, from 0x85 */
	private static final String[] ATTR_VALUE = { ".com/", ".edu/", ".net/",
			".org/", "accept", "bottom", "clear", "delete", "help", "http://",
			"http://www.", "https://", "https://www.", null, "middle", "nowrap",
			"onpick", "onenterbackward", "onenterforward", "ontimer", "options",
			"password", "reset", null, "text", "top", "unknown", "wrap", "www." };

	public static XmlAttributes create() {
		WbxmlParser parser = new WbxmlParser();
		parser.setTagTable(0, TAGS);
		parser.setAttrStartTable(0, ATTR_START);
		parser.setAttrValueTable(0, ATTR_VALUE);
		return new XmlParser(parser) {
			public void setInput(InputStream in, String charset, int position) throws XmlParseException {
				// Sniffing needs mark/reset; without it, or when a charset is given, the value
				// passes through unchanged, null included.
				if (charset == null && in.markSupported()) {
					charset = readCharset(in);
				}
				super.setInput(in, charset, position);
			}
		};
	}

	/** The charset the WBXML header names (IANA MIBenum), the stream left where it was. */
	private static String readCharset(InputStream in) {
		// 16 bytes covers the version byte plus public id, optional string-table index and
		// charset, each at most 5 bytes.
		in.mark(16);
		try {
			in.read();
			// Public id 0 means the id is a string-table reference, so its index is read and
			// dropped before the charset.
			if (readInt(in) == 0) {
				readInt(in);
			}
			// The charset is an IANA MIBenum; unlisted values fall back to UTF-8.
			switch (readInt(in)) {
			case 3:
				return "US-ASCII";
			case 4:
				return "ISO-8859-1";
			case 106:
				return "UTF-8";
			case 113:
				return "GBK";
			case 1015:
				return "UTF-16";
			case 2025:
				return "GB2312";
			case 2026:
				return "Big5";
			}
			return "UTF-8";
		} catch (IOException e) {
		} finally {
			try {
				in.reset();
			} catch (IOException e) {
			}
		}
		// Reached only when the header is cut short; the stream has been reset either way.
		return null;
	}

	/** WBXML mb_u_int32 */
	private static int readInt(InputStream in) throws IOException {
		int result = 0;
		int b;
		do {
			b = in.read();
			if (b < 0) {
				throw new IOException();
			}
			// Seven bits per byte, high bit set on all but the last; e.g. 0x83 0x7f gives 3 × 128
			// + 127 = 511. End of stream throws, which readCharset turns into null.
			result = (result << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return result;
	}
}
