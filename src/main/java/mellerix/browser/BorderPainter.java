package mellerix.browser;

import javax.microedition.lcdui.Graphics;

public class BorderPainter {

	// fills x,y,w,h with a gradient from c1 to c2: top to bottom (dir 0) or
	// left to right (dir 1); reverse swaps the two ends
	public static final void paint(Graphics g, int c1, int c2, int x, int y,
			int w, int h, int dir, boolean reverse) {
		if (reverse) {
			int c = c1;
			c1 = c2;
			c2 = c;
		}
		int steps = dir == 0 ? h : w;
		if (steps <= 0 || w <= 0 || h <= 0) {
			return;
		}
		int r = (c1 >> 16) & 0xff;
		int gr = (c1 >> 8) & 0xff;
		int b = c1 & 0xff;
		int dr = ((c2 >> 16) & 0xff) - r;
		int dg = ((c2 >> 8) & 0xff) - gr;
		int db = (c2 & 0xff) - b;
		int last = steps > 1 ? steps - 1 : 1;
		for (int i = 0; i < steps; i++) {
			g.setColor(r + dr * i / last, gr + dg * i / last, b + db * i / last);
			if (dir == 0) {
				g.drawLine(x, y + i, x + w - 1, y + i);
			} else {
				g.drawLine(x + i, y, x + i, y + h - 1);
			}
		}
	}
}
