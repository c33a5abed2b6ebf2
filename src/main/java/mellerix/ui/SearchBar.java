/*
 * Lays out a bar, hidden at first, with a keyword box on the left and a bookmark button on the
 * right, over an optional skin background. Gaps of minDelay sit at the left, between the two and
 * at the right. margin2 pads the top and bottom, and the button is centered vertically against a
 * taller keyword box. release repeats the positioning but keeps the keyword width.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui2.ActionButton;
import mellerix.ui2.IconBox;

import javax.microedition.lcdui.Graphics;

public class SearchBar extends WidgetGroup {

	public SearchBar() {
		super();
		
		font = BrowserConfig.defaultFont;
		font.charWidth('大');
		
		keywordField = new IconBox();		
		keywordField.padding = 12;
		keywordField.setMinHeight(39);
		keywordField.setFont(BrowserConfig.defaultFont);
		// A missing or zero-width size is replaced by the offset size.
		int[] size = keywordField.getSize();
		if (size == null || size[0] == 0) {
			int[] offset = keywordField.getOffset();
			if (offset != null) {
				keywordField.setSize(offset[0], offset[1]);
			}
		}
		keywordField.busyLevel = 2;

		spacing = 0;
		padding = 0;
		
		// Address action buttons.
		bookmarkField = new ActionButton(1);
		bookmarkField.setFont(BrowserConfig.defaultFont);
		bookmarkField.setKey("书签");
		size = bookmarkField.getSize();
		if (size == null || size[0] == 0) {
			int[] offset = bookmarkField.getOffset();
			if (offset != null) {
				bookmarkField.setSize(offset[0], offset[1]);
			}
		}
		bookmarkField.busyLevel = 3;
		
		this.addChild(keywordField);
		this.addChild(bookmarkField);
		keywordField.invalidate(true);
		bookmarkField.invalidate(true);
		keywordField.setX(BrowserConfig.minDelay);
		// Field initializers run before the constructor body, so margin2 is already set when the
		// layout uses it.
		keywordField.setY(margin2);
		// The keyword box fills the screen after three gaps and the button: screen 240, minDelay 4
		// and a 40-wide button give 188, putting the button at x 196 and leaving 4 on the right.
		keywordField.setWidth(MainScreen.getInstance().getWidth() - BrowserConfig.minDelay * 3 - bookmarkField.getWidth2());
		bookmarkField.setX((BrowserConfig.minDelay << 1) + keywordField.getWidth2());
		if (keywordField.getHeight2() > bookmarkField.getHeight2()) {
			// A 39-high keyword box and a 25-high button put the button at margin2 plus 7.
			bookmarkField.setY(margin2 + ((keywordField.getHeight2() - bookmarkField.getHeight2()) >> 1));
		} else {
			bookmarkField.setY(margin2);
		}

		// Hidden at first
		this.visible = false;
		// The height is the keyword box plus margin2 above and below.
		setSize(MainScreen.getInstance().getWidth() - 5, keywordField.getHeight2() + (margin2 << 1));
	}
	
	public void paint(Graphics g) {

		int dx = g.getClipX();
		int dy = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// The previous clip is saved and later restored, so the background stays inside the bar
		// without narrowing later drawing.
		g.setClip(0, 0, width, height);
		SkinManager theme = MainScreen.getTheme();
		
		// Draw background if the skin has one
		Object obj = null;
		int pos = 0;		
		WidgetStyle widgetStyle = (WidgetStyle) SkinManager.widgetCache.get("search_bg");
		if(widgetStyle != null) {
			// Only the first frame of the search_bg style is drawn, and it is drawn before the
			// children so they appear on top of it.
			BrowserHelper.drawTextElement(g, theme, widgetStyle.imageNames[pos], widgetStyle.vertFormats[pos], widgetStyle.horzFormats[pos], 0, 0, width, height);
		}
		
		super.paint(g);
		
		g.setClip(dx, dy, clipWidth, clipHeight);
	}
	
	public void release() {
		super.release();
		
		keywordField.invalidate(true);
		bookmarkField.invalidate(true);
        
		keywordField.setX(BrowserConfig.minDelay);
        keywordField.setY(margin2);

        bookmarkField.setX(BrowserConfig.minDelay + keywordField.getWidth2() + BrowserConfig.minDelay);

        if (keywordField.getHeight2() > bookmarkField.getHeight2()) {
        	bookmarkField.setY(margin2 + ((keywordField.getHeight2() - bookmarkField.getHeight2()) >> 1));
        } else {
        	bookmarkField.setY(margin2);
        }
	}

	/** The input text field. */
	public IconBox keywordField;

	/** The bookmark menu button. */
	private ActionButton bookmarkField;
	
	/** Initial Y axis offset */
	private int margin2 = BrowserConfig.minDelay << 1;
}
