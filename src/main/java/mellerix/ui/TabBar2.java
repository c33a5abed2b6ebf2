/*
 * A horizontal tab bar in which every tab carries a link, held in tabs at the same index as the
 * base class's label. selectedTab marks the current page's tab, while selected2 is a cursor moved
 * by keys and taps. show moves the cursor off selectedTab, and taps on selectedTab do nothing. The
 * fire key or a tap on another tab loads the cursor tab's link through the enclosing page's
 * loader. paint scrolls by offset to keep the cursor tab, or selectedTab when the bar is
 * unfocused, in view, and the tap hit test reuses that offset.
 */
package mellerix.ui;

import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * 对标签进行管理。
 * </p>
 * <p>
 * dispatchEvent adjusts the selection mark and highlights the selected tab. On
 * the other hand, a click or the fire key loads the link of the tab.
 * </p>
 * 
 */
public class TabBar2 extends TabBar {
	/**
	 * Links stored at the same index as the tab labels; a null link is kept as an empty string,
	 * which activateTab skips.
	 */
	protected Vector tabs;

	/**
	 * Tab of the current page; it is drawn with style image 0 and never activated by a tap.
	 */
	private int selectedTab;

	// how far the tabs were scrolled when last painted
	private int offset;

	 

	/**
	 * With select set, the new tab becomes the current one.
	 */
	public void addTab(String label, String link, boolean select) {
		addTab(label);
		if(tabs==null) tabs=new Vector(5);
		if (link == null) {
			link = "";
		}
		tabs.addElement(link);
		if (select) {
			selectedTab = tabs.size() - 1;
		}
	}

	 
	
	/**
	 * Loads the cursor tab's link with the page's cookie host, cookie domain and policy, and only
	 * logs a failure. It does nothing without an enclosing page or with an empty link.
	 */
	private void activateTab() {
		BrowserPage page = findScreen();
		if (page!=null) {
			String url =(String) tabs.elementAt(selected2);
			if (url.length()>0) {
				try {
					
					page.getPageLoader().loadWithReferer(url, page.cookieHost, page.cookieDomain, page.getPolicy());
				} catch (Exception e) {
					Log.log(e.toString());
				}
			}
		}
	}
	
	 
	
	/**
	 * Each tab spans from the previous end to that end plus its width plus 3. With widths 40 and
	 * 50, tab 0 covers 3..46 and tab 1 covers 46..99. Adding offset maps the tap into scrolled
	 * space, so x = 20 with offset 30 hits tab 1. A shared edge goes to the earlier tab, and while
	 * focused any tap is consumed even if it hits nothing.
	 */
	protected void onPointerReleased(int x, int y) {

		if (isSelected()) {
			int x0 = 0;
			int x1 = 3;
			int dir=0;
			previousIndex=selected2;
			boolean success = true;

			Log.log("pointerReleased1");

			for (int i = 0; i < tabWidths.size(); i++) {
				x0 = x1;
				x1 = x0 + ((Integer) tabWidths.elementAt(i)).intValue() + 3;
				Log.log("x:" + x + "startX:" + x0 + "endX:" + x1 + "index:"
						+ selected2);
				if ((x + offset <= x1 + 0) && (x + offset >= x0 - 0) && (selectedTab != i)) {
					Log.log("pointerReleased2");
					if (selected2 >= 0) {
						if(i>selected2) dir=2;
						selected2 = i;
						repaint2();
						activateTab();
						return;
					}
				}
			}
			return;
		}
		super.onPointerReleased(x, y);
	}

	/**
	 * When the cursor sits on selectedTab, it moves to the next tab, or to the previous one if it
	 * is last; a single tab stays put.
	 */
	public void show() {
		if (selectedTab==selected2) {
			if (selected2 == tabs.size() - 1) {
				if(selected2>0) selected2--;
			} else if (selected2 < tabs.size() - 1) {
				selected2++;
			}
		}
		super.show();
	}

	/**
	 * When the neighbouring tab in the key's direction is selectedTab, the cursor first steps onto
	 * it. moveSelection then runs and the key is consumed, unless the cursor is at the first or
	 * last tab, in which case the key goes to the base class.
	 */
	public boolean dispatchEvent(int keycode) {
		int action=MainScreen.getInstance().getGameAction(keycode);
		int cmd=BrowserHelper.toCommandCode(action);
		Log.log("tab keyReleased");
		Log.log("index:"+selected2);
		switch (cmd) {
		case Canvas.UP:
			if (selectedTab==selected2-1) {
				if (selected2 > 0)
					selected2--;
			}
			if (selected2 > 0) {
				moveSelection((byte) 1);
				repaint2();
				return true;
			}
			break;
		case Canvas.DOWN:
			if (selectedTab==selected2+1) {
				if (selected2 < tabs.size() - 1) {
					selected2++;
				}
			}
			if (selected2 < tabs.size() - 1) {
				moveSelection((byte) 2);
				repaint2();
				return true;
			}
			break;
		default:
			break;
		}

		return super.dispatchEvent(keycode);
	}

	/**
	 * Only FIRE with a cursor inside the tab list is handled; other keys return false without
	 * reaching the base class.
	 */
	public boolean handleKey(int keycode) {
		int action=MainScreen.getInstance().getGameAction(keycode);
		int cmd=BrowserHelper.toCommandCode(action);
		
		switch (cmd) {
			case Canvas.FIRE:
				if (selected2 >= 0 && selected2 < tabs.size()) {
					activateTab();
					return true;
				}
				break;
		}
		return false;
	}

	public void paint(Graphics g) {
		// Nothing is drawn before the bar has been focused once or when no tab is visible.
		if(!everFocused || firstVisible>lastVisible) return; 
		g.setFont(font);
		SkinManager skin = MainScreen.getTheme();
		int cw = getWidth2();
		int ch = getHeight2();
		int px = g.getTranslateX();
		int py = g.getTranslateY();
		int cx0 = g.getClipX();
		int cy0 = g.getClipY();
		int cw0 = g.getClipWidth();
		int ch0 = g.getClipHeight();
		if(items.size()==0) return; 
		int x = 0 + 3;
		int y = 0;
		int x2 = 0;
		int y2 = y + font.getHeight() + 8;
		int fg = skin.tableZero2Color;
		WidgetStyle widget = null;
		widget = (WidgetStyle) SkinManager.widgetCache.get("linkgroup_bg");
		if(widget!=null) {
			BrowserHelper.drawBoxElement(g, skin, widget, (byte) 0, cx0, cy0, cw0, ch0);
		}
		widget = (WidgetStyle) SkinManager.widgetCache.get("linkgroup");
		int imgIndex = 0;
		offset=0;
		// scroll so that the selected tab stays visible
		if(totalWidth>getWidth2()-8-6-12-6) {
			int tabIndex=0;
			int selIndex=isSelected()?selected2:selectedTab;
			int x00=3;
			for(int i=0; i<=selIndex;i++) {
				x00+=((Integer)tabWidths.elementAt(i)).intValue();
				x00+=3;
			}
			if(x00>=getWidth2()-8-6-12-6) {
				offset=x00-(getWidth2()-8-6-12-6);
				if(offset<0) offset=0;
			}
		}
		for (int i = 0; i < items.size(); i++) {

			String menuLabel = (String) items.elementAt(i);
			int w1 = ((Integer) tabWidths.elementAt(i)).intValue();
			// The current tab uses style image 0. Other tabs use image 1 while the bar is focused
			// and 3 otherwise, or a rounded frame when there is no linkgroup style.
			if (i == selectedTab) {
				imgIndex = 0;
			} else {
				if (widget != null) {
					imgIndex = selected ? 1 : 3;
				} else {
					BrowserHelper.drawRoundedFrame(g, skin.tableStripeGradient, skin.tableColor, x - offset, y,
			    			w1, y2, 1, false, (byte) 2);
				}
			}
			if (widget != null) {
				if (i==selectedTab && widget.imageNames[imgIndex] != null) {
					BrowserHelper.drawTextElement(g, skin, widget.imageNames[imgIndex],
							widget.vertFormats[imgIndex], widget.horzFormats[imgIndex], x - offset, y, w1,
							ch - y);
					if (i == selectedTab && SkinManager.linkGroupIcon!=null) {
						g.drawImage(SkinManager.linkGroupIcon, x+(w1>>1), y2, Graphics.BOTTOM|Graphics.HCENTER);
					}
				}
				fg = widget.foreColors[imgIndex];
			}

			g.setColor(fg);
			// The cursor tab gets a filled highlight behind its label; other non-current tabs are
			// underlined at the foot of the font.
			if (selected && i == selected2) {
				g.setColor(skin.linkAlphaBack);
				int fh = font.getHeight();
				g.fillRect(x + 6 - offset, y + (y2 - fh) / 2, font.stringWidth(menuLabel),
						fh);
				g.setColor(skin.pageWhiteColor);
			} else if (i != selectedTab) {
				g.drawLine(x + 6 - offset, 3+font.getHeight()+1-1, x + 6 - offset + font.stringWidth(menuLabel), 3+font.getHeight()+1-1);
			}
			g.drawString(menuLabel, x + 6 - offset, 3+1, Graphics.TOP | Graphics.LEFT);
			x += w1 + 3;
		}
	}

	/**
	 * Puts the cursor on the last tab; with no tabs, nothing changes.
	 */
	public void selectLast() {
		if(tabs.size()>0)
			selected2=tabs.size()-1;
	}

	 
}
