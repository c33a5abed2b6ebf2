/*
 * Focusable single line of text in the default font, with an optional icon at its left edge; when
 * an icon is set the text starts right after the icon's width.
 */
package mellerix.ui;

import mellerix.BrowserConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem2 extends Component {

    private String text;
    private byte color;

    private Image icon = null;

    public TextItem2(String text, byte color) {
        this.text = text;
        this.color = color;
        font = BrowserConfig.defaultFont;
    }

    public TextItem2(String text, byte color, Image img) {
        this(text, color);
        icon = img;
    }

    public boolean isFocusable() {
        return true;
    }

    public String getText() {
        return text;
    }

    public byte getColor() {
        return color;
    }

    public void paint(Graphics g) {
        g.setFont(font);
        // Selected items draw in blue (0xff) and others in green (65280 is 0x00FF00).
        if (isSelected()) {
            g.setColor(0xff);
        } else {
            g.setColor(65280);
        }
        if (icon != null) {
            g.drawImage(icon, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, icon.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

}
