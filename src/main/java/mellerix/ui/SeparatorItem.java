/*
 * Paints a horizontal rule in the theme's separator colour across a component five pixels tall.
 */
package mellerix.ui;

import javax.microedition.lcdui.Graphics;

// horizontal rule (<hr>)
public class SeparatorItem extends Component {

    public SeparatorItem(int width) {
        setSize(width, 5);
    }

    public void paint(Graphics g) {
        g.setColor(MainScreen.getTheme().separatorColor);
        // With the height of 5 set in the constructor, height >> 1 gives row 2, the middle row.
        g.drawLine(0, this.height >> 1, this.width - 1, this.height >> 1);
    }
}
