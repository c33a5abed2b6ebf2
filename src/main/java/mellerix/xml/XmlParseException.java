/*
 * Checked exception carrying only a message; XmlParser rethrows XmlPull errors as this type.
 */
package mellerix.xml;

public class XmlParseException extends Exception {

	public XmlParseException(String message) {
		super(message);
	}
}
