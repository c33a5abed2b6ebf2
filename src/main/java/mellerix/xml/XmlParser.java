package mellerix.xml;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XmlAttributes over an XmlPull parser (kXML2); event numbers are XmlPull's:
 * 0 start document, 1 end document, 2 start tag, 3 end tag, 4 text.
 */
public class XmlParser implements XmlAttributes {

	protected org.xmlpull.v1.XmlPullParser parser;
	private CountingStream counter;
	private int type;
	private int pending = -1;
	private String text;

	public XmlParser() {
		this(new KXmlParser());
	}

	public XmlParser(org.xmlpull.v1.XmlPullParser parser) {
		this.parser = parser;
	}

	public int getEventType() throws XmlParseException {
		return type;
	}

	/**
	 * The next start tag, end tag, end of document or text. Text, CDATA and
	 * entity references in a row come as one text event; comments, processing
	 * instructions, DOCTYPE, the parser's relaxed-mode error notes and text
	 * made of blanks only (indentation between tags) are skipped.
	 */
	public int next() throws XmlParseException, IOException {
		try {
			StringBuffer buf = new StringBuffer();
			boolean blank = true;
			while (true) {
				int t = pending >= 0 ? pending : parser.nextToken();
				pending = -1;
				if (t >= 4 && t <= 7) {
					String s = parser.getText();
					if (t == 6 && s == null) {
						s = parser.getName() == null ? "&" : "&" + parser.getName() + ";";
					}
					buf.append(s);
					for (int i = 0; i < s.length() && blank; i++) {
						blank = s.charAt(i) <= ' ';
					}
				} else if (t <= 3) {
					if (!blank) {
						pending = t;
						text = buf.toString();
						return type = 4;
					}
					return type = t;
				}
			}
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public String getTag() {
		return parser.getName();
	}

	public String getName() {
		return parser.getName();
	}

	public String getText() {
		return type == 4 ? text : null;
	}

	public int getCount() {
		return parser.getAttributeCount();
	}

	public String getName(int index) {
		return parser.getAttributeName(index);
	}

	public String getValue(int index) {
		return parser.getAttributeValue(index);
	}

	public int getAttributeCount() {
		return parser.getAttributeCount();
	}

	public String getAttributeName(int index) {
		return parser.getAttributeName(index);
	}

	public String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	public void setLenient(boolean lenient) {
		try {
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", lenient);
		} catch (XmlPullParserException e) {
			// the parser has no relaxed mode (WBXML is always well formed)
		}
	}

	public void setInput(InputStream in, String charset) throws XmlParseException {
		setInput(in, charset, 0);
	}

	public void setInput(InputStream in, String charset, int position) throws XmlParseException {
		counter = new CountingStream(in, position);
		pending = -1;
		type = 0;
		try {
			parser.setInput(counter, charset);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage());
		}
	}

	public int getPosition() {
		return counter == null ? 0 : counter.count;
	}

	private static class CountingStream extends InputStream {
		private final InputStream in;
		int count;

		CountingStream(InputStream in, int count) {
			this.in = in;
			this.count = count;
		}

		public int read() throws IOException {
			int b = in.read();
			if (b >= 0) {
				count++;
			}
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int n = in.read(b, off, len);
			if (n > 0) {
				count += n;
			}
			return n;
		}

		public int available() throws IOException {
			return in.available();
		}

		public void close() throws IOException {
			in.close();
		}
	}
}
