/*
 * Pull-parser contract: setInput starts a stream, next advances one event at a time, and the
 * getters read the tag, text and attributes of the current event.
 */
package mellerix.xml;

import java.io.IOException;
import java.io.InputStream;

public interface XmlAttributes {

	int getEventType() throws XmlParseException;

	int next() throws XmlParseException, IOException;

	String getTag();

	String getName();

	String getText();

	int getCount();

	String getName(int index);

	String getValue(int index);

	int getAttributeCount();

	String getAttributeName(int index);

	String getAttributeValue(int index);

	void setLenient(boolean lenient);

	void setInput(InputStream in, String charset) throws XmlParseException;

	/**
	 * In XmlParser, position is the byte count that getPosition starts from, so the count can
	 * continue from an earlier offset.
	 */
	void setInput(InputStream in, String charset, int position) throws XmlParseException;

	int getPosition();
}
