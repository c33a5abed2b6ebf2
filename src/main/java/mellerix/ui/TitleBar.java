/*
 * Paints a title strip: while selected it draws a framed background, with selected3 choosing the
 * second gradient and colour, and then the title in black on top.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;

import javax.microedition.lcdui.Graphics;

public class TitleBar extends Component {
	public String title;
	public boolean selected3=false;
	int mode;
	int depth;
	public TitleBar(String title,int mode,int depth) {
		this.title=title;
		this.mode=mode;
		this.depth=depth;
	}
	public void paint(Graphics g) {
		
		g.setFont(BrowserConfig.defaultFont);
		
		SkinManager c=MainScreen.getTheme();
		
	
	if(selected) {
		if(!this.selected3) {
			BrowserHelper.drawRoundedFrame(g,c.pageFillGradient,c.pageAltColor,0,0,this.width,this.height,1,false,(byte)2);
		
		}else {
			BrowserHelper.drawRoundedFrame(g,c.pageLightGradient,c.pageAlt2Color,0,0,this.width,this.height,1,false,(byte)2);	
		}	
	}
		
		if(this.title!=null){
				g.setColor(0x000000);
		// Centred horizontally 1 px from the top: a width of 200 and a 60 px title give x 70.
		g.drawString(title,(width/2)-(font.stringWidth(title)/2), 1, Graphics.TOP|Graphics.LEFT);
		}
		
	}
}
