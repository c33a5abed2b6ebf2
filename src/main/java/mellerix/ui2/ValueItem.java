/*
 * Adapts the ui package's TextItem to ItemInfo, with its own title and value fields, drawn in the
 * theme's link colour.
 */
package mellerix.ui2;

import mellerix.ui.MainScreen;

import javax.microedition.lcdui.TextField;

public class ValueItem extends mellerix.ui.TextItem implements ItemInfo {

	String title;
	String value;

    /**
     * width is passed unchanged to the ui TextItem constructor.
     */
    public ValueItem(String title, final int width) {
		super(title, width);
		setForeColor(MainScreen.getTheme().linkAlpha);
	}

    public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String s) {
		value = s;
		repaint2();
	}

    public void activate() {
    }

    public String getTip() {
		return "";
	}

	public int getMaxLength() {
		return 1;
	}

	public int getConstraints() {
		return TextField.ANY;
	}
}
