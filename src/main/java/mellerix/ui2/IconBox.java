/*
 * Text input field with the skin's search icon drawn at its left, text shifted past it, and an
 * optional minimum height.
 */
package mellerix.ui2;

import mellerix.skin.SkinManager;

import javax.microedition.lcdui.Graphics;

public class IconBox extends TextInputField {
    private int minHeight;

    public IconBox() {
        // Text starts 10 pixels after the icon.
        if (SkinManager.searchIcon != null)
            textOffset = SkinManager.searchIcon.getWidth() + 10;
    }

    public void paint(Graphics g) {
        if (!everFocused) return;

        super.paint(g);

        if (SkinManager.searchIcon != null) {
            // Centring uses the icon width: height 30 and a 16-pixel icon give y 7.
            int y = (height - SkinManager.searchIcon.getWidth()) >> 1;
            g.drawImage(SkinManager.searchIcon, 5, y, Graphics.TOP|Graphics.LEFT);
        }
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public int[] getOffset() {
        int[] size = super.getOffset();
        // Raises only the height of the parent's size to minHeight.
        if (size[1] < minHeight) {
            size[1] = minHeight;
        }
        return size;
    }
}
