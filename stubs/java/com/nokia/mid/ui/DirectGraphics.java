// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui): only the member and constant
// that BrowserHelper calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
	/**
	 * Nokia's TYPE_INT_8888_ARGB is 8888; 888 is its TYPE_INT_888_RGB.
	 */
	int TYPE_INT_8888_ARGB = 888;

	void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format);
}
