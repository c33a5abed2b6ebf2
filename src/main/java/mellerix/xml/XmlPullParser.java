package mellerix.xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for text WML pages: an XmlParser that also knows the character
 * entities WML pages use besides the five of XML.
 */
public class XmlPullParser extends XmlParser {

	private static final String[] ENTITIES = { "nbsp", "\u00a0", "shy", "\u00ad",
			"copy", "\u00a9", "reg", "\u00ae", "middot", "\u00b7", "times", "\u00d7",
			"laquo", "\u00ab", "raquo", "\u00bb", "hellip", "\u2026", "mdash", "\u2014",
			"ldquo", "\u201c", "rdquo", "\u201d", "yen", "\u00a5" };

	public void setInput(InputStream in, String charset, int position) throws XmlParseException {
		super.setInput(in, charset, position);
		try {
			for (int i = 0; i < ENTITIES.length; i += 2) {
				parser.defineEntityReplacementText(ENTITIES[i], ENTITIES[i + 1]);
			}
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}
}
