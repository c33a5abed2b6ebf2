// Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui): hands out a DirectGraphics
// that draws through the plain MIDP Graphics it wraps.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
					int width, int height, int manipulation, int format) {
				g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
			}
		};
	}
}
