/*
 * A modal dialog that dims the screen, draws a box of wrapped text above the bottom bar and offers
 * up to two soft-key buttons chosen by a bit mask. Building one lays it out, wraps the text and
 * pushes it onto MainScreen, so it shows at once; create is the shorthand with style 6. Pressing a
 * soft key marks that button pressed and repaints the bar. Then handleKey, or a tap near a bottom
 * corner, stores result 0x01 or 0x02, calls the listener and removes the dialog.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.browser.TextUtil;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MessageBox extends Component {
	protected SkinManager theme;
	protected String text;
	protected Vector lines;
	/**
	 * 0x01 for the left button and 0x02 for the right one; it stays 0 until one is chosen.
	 */
	protected byte result;
	protected int left;
	protected int top;
	protected int dialogWidth;
	protected int dialogHeight;
	/**
	 * Bit 0x01 shows the left button with label 1, and bit 0x02 shows the right button with label
	 * 2.
	 */
	protected byte buttonMask;
	protected boolean enabled3=false;
	/**
	 * 1 draws the text left-aligned at a 3 px inset, 2 centres it, and any other value draws no
	 * text.
	 */
	protected byte align;
	protected boolean leftPressed;
	protected boolean rightPressed;
	protected int leftTextWidth;
	protected int rightTextWidth;
	protected ItemSelectListener listener;
	protected byte style;

	public void paint(Graphics g) {

		BrowserHelper.fillRectRGB(g,0x88000000, 0,0,width, height);

		SkinManager c=MainScreen.getTheme();
		
		int textColor=c.dialogBackColor;
				
		WidgetStyle style=(WidgetStyle) SkinManager.widgetCache.get("dialog");
		if(style!=null){
		BrowserHelper.drawTextElement(g, c, style.imageNames[0], style.vertFormats[0], style.horzFormats[0], left, top, dialogWidth, dialogHeight);
		textColor=style.foreColors[0];
		
		}else{
		
		// Background
		
		BrowserHelper.drawRoundedFrame(g, c.buttonGradient, c.buttonColor,left, top, dialogWidth, dialogHeight, 2,
				false, (byte) 2);
		}

		
		g.setFont(BrowserConfig.defaultFont);
		g.setColor(textColor);
		if (lines == null) {
			if (align == 1) {
				g.drawString(text, left+3, top + 3, Graphics.TOP | Graphics.LEFT);
			}else if(align==2){
				int w=BrowserConfig.defaultFont.stringWidth(text);
				// Centring example: left 5, dialogWidth 230 and a 100 px text give x = 5 + 65 =
				// 70.
				int x=left+((dialogWidth-w)>>1);
				int y=top+((dialogHeight-BrowserConfig.lineHeight)>>1);
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			int len = lines.size();
			for (int i = 0; i < len; i++) {
				String line = (String) lines.elementAt(i);
				if (align == 1) {
					// Left-aligned lines step down by lineHeight+3 from the dialog top, while
					// centred lines step by lineHeight as a block centred in the dialog.
					g.drawString(line, left + 3, top + (i * (BrowserConfig.lineHeight+3)),
							Graphics.TOP | Graphics.LEFT);
				}else if(align==2){
					int w=BrowserConfig.defaultFont.stringWidth(line);
					int x=left+((dialogWidth-w)>>1);
					// With dialogHeight 60, lineHeight 15 and two lines, the block starts 15 px
					// below the top.
					int y=top+((dialogHeight-(BrowserConfig.lineHeight*len))>>1);
					g.drawString(line, x, y+(i*BrowserConfig.lineHeight),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		drawButtons(g, c, this.width, this.height);

	}

	protected void drawButtons(Graphics g, SkinManager c, int w, int h) {

		// The clip is limited to the bottom strip one lineHeight tall, so the bar and labels never
		// paint over the dialog.
		g.setClip(0, h - c.lineHeight, w, c.lineHeight);

		int topy = h - c.lineHeight;

		if (c.bottomBarImage != null) {
			g.drawImage(c.bottomBarImage, 0, topy, Graphics.TOP
					| Graphics.LEFT);
		} else {
			BorderPainter.paint(g, c.pageBorderGradient[0],
					c.pageBorderGradient[1], 0, topy, w,
					c.lineHeight, 0, false);
		}

		int btnh = c.lineHeight;
		int btnColorLeft = c.bottomBarColor;
		int btnColorRight = c.bottomBarColor;
		
		// The pressed highlight is drawn only when the button is enabled in the mask and the
		// "menu_icon_bg" style is cached; that style's colour is then used for the label.
		if (leftPressed && (buttonMask & 0x01) == 1) {
			WidgetStyle st = (WidgetStyle) SkinManager.widgetCache
					.get("menu_icon_bg");
			if (st != null) {
				if (st.imageNames[2] != null) {
					BrowserHelper
							.drawTextElement(
									g,
									c,
									st.imageNames[2],
									st.vertFormats[2],
									st.horzFormats[2],
									0,
									h - btnh + 1,
									leftTextWidth>BrowserConfig.defaultRows?leftTextWidth:BrowserConfig.defaultRows,
									btnh - 2);
				}

				btnColorLeft = st.foreColors[2];
			}
		} else if (rightPressed && (buttonMask & 0x02) == 2) {
			WidgetStyle st = (WidgetStyle) SkinManager.widgetCache
					.get("menu_icon_bg");
			if (st != null) {
				if (st.imageNames[2] != null) {
					BrowserHelper
							.drawTextElement(
									g,
									c,
									st.imageNames[2],
									st.vertFormats[2],
									st.horzFormats[2],
									w - BrowserConfig.defaultRows,
									h - btnh + 1,
									leftTextWidth>BrowserConfig.defaultRows?leftTextWidth:BrowserConfig.defaultRows,
									btnh - 2);
				}

				btnColorRight = st.foreColors[2];
			}
		}

		g.setClip(0, h - c.lineHeight, w, c.lineHeight);

		g.setFont(c.smallFont);

		if ((this.buttonMask & 0x01) == 1) {
			g.setColor(btnColorLeft);
			
			// Each button is at least defaultRows wide, and its label is centred half that width
			// from its edge: with leftTextWidth 30 and defaultRows 40, the left label centres at x
			// 20 and the right one at w-20.
			int width=leftTextWidth;
			if(width<BrowserConfig.defaultRows) {
				width=BrowserConfig.defaultRows;
			}
			
			g.drawString(UiStrings.getLabel(1), (width>>1),
					topy + ((btnh - c.smallFont.getHeight()) >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}

		if ((this.buttonMask & 0x02) == 2) {
			g.setColor(btnColorRight);
			
			int width=rightTextWidth;
			if(width<BrowserConfig.defaultRows) {
				width=BrowserConfig.defaultRows;
			}
			
			g.drawString(UiStrings.getLabel(2), w
					- (width>>1), topy
					+ ((btnh - c.smallFont.getHeight()) >> 1),
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public MessageBox(String text, byte buttonMask, byte style, byte align) {

		this.buttonMask = buttonMask;
		this.active = true;
		this.style = style;
		this.text = text;
		this.align = align;
		this.setSize(MainScreen.getInstance().getWidth(), MainScreen
				.getInstance().getHeight());
		// With a screen height of 320 and lineHeight 20, dialogHeight is 60 and top is 320-20-60-5
		// = 235, leaving 5 px above the bottom bar.
		dialogWidth = width - 10;
		dialogHeight = MainScreen.getTheme().lineHeight * 3;
		left = 5;
		top = height - MainScreen.getTheme().lineHeight - dialogHeight - 5;

		theme = MainScreen.getTheme();
		
		leftTextWidth=theme.smallFont.stringWidth(UiStrings.getLabel(1));
		rightTextWidth=theme.smallFont.stringWidth(UiStrings.getLabel(2));

		this.invalidate(true);
		// wrapText also pushes the dialog onto MainScreen, so the constructor itself puts it on
		// screen.
		wrapText();
	}

	
	public void wrapText() {
		// A wrap width of dialogWidth-6 leaves 3 px on each side, matching the left-aligned inset.
		lines = TextUtil.wrapLines(text, BrowserConfig.defaultFont, dialogWidth-6, dialogWidth-6);
		MainScreen.getInstance().pushItem(this);
	}

	public void setListener(ItemSelectListener listener) {
		this.listener = listener;
	}

	public boolean isFocusable() {
		return true;
	}

	public static MessageBox create(String text, byte buttonMask, byte align) {
		return new MessageBox(text, buttonMask, (byte) 6, align);
	}

	public byte getResult() {
		return this.result;
	}

	
	/**
	 * A tap in the bottom 20 px within 30 px of the left edge gives 0x01, and one within 30 px of
	 * the right edge gives 0x02; any other tap goes to Component.
	 */
	protected void onPointerReleased(int x, int y) {
		
		// A touch on the bottom bar near either edge acts as the matching soft key
		if ((y > (this.height - 20)) 
				&& ((y < (this.height)))&&((x > 0 && x < (30)) || (x < (this.width) && x > (this.width - 30)))) {
			if (x > 0 && x < 30) {
				result = 0x01;
			} else if (x < (this.width) && x > this.width - 30) {
				result = 0x02;
			}

			if (listener != null)
				listener.onItemSelected(this);

			MainScreen.getInstance().removeItem(this, true);
			MainScreen.getInstance().repaint();
			
			return;

		}
		
		
		super.onPointerReleased(x,y);	
		
	}
	
	/**
	 * Only records the pressed state and repaints the bottom bar; the result is set later in
	 * handleKey, and the key still reaches the base dispatch.
	 */
	protected boolean dispatchEvent(int keyCode) {
		if(keyCode==MainScreen.softLeftKey) {
			leftPressed=true;
			repaintRegion(0,height-theme.lineHeight,width,theme.lineHeight);
		}
		if(keyCode==MainScreen.softRightKey) {
			rightPressed=true;
			repaintRegion(0,height-theme.lineHeight,width,theme.lineHeight);
		}
		
		return super.dispatchEvent(keyCode);
	}
	
	public boolean handleKey(int keyCode) {

		// Other keys go to Component, while either soft key sets the result and closes the dialog.
		if (keyCode != MainScreen.softLeftKey && keyCode != MainScreen.softRightKey) {
			return super.handleKey(keyCode);
		}

		if (keyCode == MainScreen.softLeftKey) {
			result = 0x01;
			leftPressed=false;
		} else if (keyCode == MainScreen.softRightKey) {
			result = 0x02;
			rightPressed=false;
		}

		if (listener != null)
			listener.onItemSelected(this);

		MainScreen.getInstance().removeItem(this, true);
		MainScreen.getInstance().repaint();
		
		return true;

	}

}
