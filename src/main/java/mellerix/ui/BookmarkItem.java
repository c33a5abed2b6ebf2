/*
 * A focusable favorites entry that is either a web address (kind 0) or a folder (kind 1), filled
 * from a stored record's bytes by loadFrom. paint draws a selection frame from the skin's
 * "block_content" style or a fallback panel, then a kind-specific icon, then the title clipped to
 * the item. A pointer release on the selected item or the fire key calls activate. For a URL,
 * activate hands the address to the browser's command handler; for a folder, it passes recordId to
 * the enclosing FavoritesScreen2, so setIndex must give the item its record id first.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * Bookmark item
 * 
 * 收藏夹中显示的项，具体为书签网址或书签目录.
 * </p>
 * 
 */
public class BookmarkItem extends Component {
	/**
	 * Read only when kind is 0, so it stays null for folders.
	 */
	private String url;

	/**
	 * Id of the containing folder, taken from the record's second field.
	 */
	public int parentFolder;

	/**
	 * Chooses both the icon in paint and the action in activate; any other value draws no icon and
	 * makes activate return false.
	 */
	public byte kind = 0; // 0:url 1:directory

	private String title;

	public BookmarkItem() {
		super();
	}

	public boolean isFocusable() {
		return true;
	}

	/**
	 * Set by setIndex and read by getIndex; a folder passes it to loadFavorites when activated.
	 */
	public int recordId;

	public void setIndex(int i) {
		recordId = i;
	}

	public byte getKind() {
		return kind;
	}

	/**
	 * Record layout: one byte kind, a four-byte int parentFolder, a UTF title, then a UTF url only
	 * when kind is 0. On a truncated record the IOException is dropped, so fields read before the
	 * break keep their new values and the rest keep their old ones.
	 */
	public void loadFrom(byte[] bytes) {
		ByteArrayInputStream bos = new ByteArrayInputStream(bytes);
		DataInputStream dos = new DataInputStream(bos);
		try {
			kind = dos.readByte();
			parentFolder = dos.readInt();
			title = dos.readUTF();
			if (kind == 0)
				url = dos.readUTF();
		} catch (IOException e) {
		} finally {
			try {
				if (dos != null)
					dos.close();
			} catch (Exception ignored) {
			}
		}
	}

	public void paint(Graphics g) {
		int bg = backColor;
		SkinManager skin = MainScreen.getTheme();
		// With a skin that ignores font colors, the fill uses the screen color instead of the
		// item's own back color.
		if (SkinManager.ignoreFontColor) {
			bg = skin.screenColor;
		}
		int px = g.getTranslateX();
		int py = g.getTranslateY();
		int cx0 = g.getClipX();
		int cy0 = g.getClipY();
		int cw0 = g.getClipWidth();
		int ch0 = g.getClipHeight();
		int x0 = 0;
		int y0 = 0;
		int w = width;
		int h = height;
		boolean checked = false;
		g.setFont(font);
		int selectedIndex = -1;
		int cc = skin.hintBorderColor;
		int fg = 0;
		int widgetIndex = 0;
		if (selected)
			widgetIndex = 1;
		int hoverStyle = 2;
		// Style slot 0 holds the unselected look and slot 1 the selected look, for border and fore
		// colors alike.
		WidgetStyle widget = SkinManager.getWidget(skin, "block_content");
		if (widget != null)
			cc = widget.borderColors[widgetIndex];
		if (selected) {
			widget = SkinManager.getWidget(skin, "block_content");
			// Without a block_content style, the whole clip area gets the skin's gradient panel.
			if (widget == null) {
				widgetIndex = 1;
				BrowserHelper.drawPanel(g, skin.pageFrameGradient, cx0, cy0, cw0 - 1, ch0 - 1, 2, checked,
						(byte) 1);
			} else {
				widgetIndex = 1;
			}
			if (widget != null)
				fg = widget.foreColors[widgetIndex];
			// When the selected style has no image, a soft-colored line is drawn along the right
			// and bottom edges, starting 2 pixels in from the top and left.
			if (widget == null || widget.imageNames[widgetIndex] == null) {
				g.setColor(skin.pageSoftColor);
				g.drawLine(cx0 + cw0 - 1, cy0 + 2, cx0 + cw0 - 1, cy0 + ch0 - 1);
				g.drawLine(cx0 + 2, cy0 + ch0 - 1, cx0 + cw0 - 1, cy0 + ch0 - 1);
				g.setColor(skin.pageSoftColor);
				g.drawLine(cx0 + cw0 - 1, cy0 + 2, cx0 + cw0 - 1, cy0 + ch0 - 1);
				g.drawLine(cx0 + 2, cy0 + ch0 - 1, cx0 + cw0 - 1, cy0 + ch0 - 1);
			} else {
				// A non-negative gradient type draws a rounded frame over the clip; otherwise the
				// boxed element covers the item's own 0,0,width,height.
				if (widget.gradientTypes[widgetIndex] >= 0) {
					BrowserHelper.drawRoundedFrame(g, widget.gradientRanges[widgetIndex],
							widget.borderColors[widgetIndex], cx0, cy0, cw0 - 1, ch0 - 1, hoverStyle, checked,
							(byte) 1);
				} else {
					BrowserHelper.drawBoxElement(g, skin, widget, (byte) widgetIndex, x0, y0, w, h);
				}
			}
			
		} else if (!isAutoBackColor()) {
			g.setColor(bg);
			g.fillRect(cx0, cy0, cw0, ch0);
		}
		// paint the label for various item
		
		Image dot;
		int cursorLeft = 0;

		try {
			switch (kind) {
			// 直接网址
			case 0:
				// Icons load once and are cached in BrowserConfig static fields that every
				// bookmark item shares.
				if (BrowserConfig.primaryImage == null) {
					BrowserConfig.primaryImage = Image.createImage(BrowserConfig.pathSeparator+"bookmark.png");
				}
				dot = BrowserConfig.primaryImage;
				g.drawImage(dot, cursorLeft + 1, 1, Graphics.TOP | Graphics.LEFT);
				// The title starts after the icon; a 16-pixel icon puts the text at x = 1 + 16 + 1
				// = 18.
				cursorLeft += dot.getWidth();
				break;
			case 1:
				if (BrowserConfig.secondaryImage == null) {
					BrowserConfig.secondaryImage = Image.createImage(BrowserConfig.pathSeparator+"direct.png");
				}
				dot = BrowserConfig.secondaryImage;
				g.drawImage(dot, cursorLeft + 1, 0, Graphics.TOP | Graphics.LEFT);
				cursorLeft += dot.getWidth();
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		g.setColor(skin.zeroValue);
		// The narrowed clip cuts long titles 1 pixel short of each side, and the full item clip is
		// restored afterwards.
		g.setClip(1, 0, width - 1 - 1, height);
		g.drawString(title, 1 + cursorLeft + 1, 1, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}

	/**
	 * A press on an unfocused item only calls show; activation waits for a release while the item
	 * is selected.
	 */
	protected void onPointerPressed(int x1, int y1) {
		if (!isSelected()) {
			show();
		} else {
			super.onPointerPressed(x1, y1);
		}
	}

	protected void onPointerReleased(int x, int y) {
		if (isSelected() && activate()) {
			return;
		} else {
			super.onPointerReleased(x, y);
		}
	}

	public int getIndex() {
		return recordId;
	}

	/**
	 * Returns true when the kind was handled, so onPointerReleased skips the base handler; any
	 * other kind returns false and the release falls through.
	 */
	private boolean activate() {
		switch (kind) {
		case 0: // url
			DxCommonBrowser.instance.handleCommand(url, (byte) 3);
			return true;
		case 1: // directory
			// The cast requires the enclosing screen to be a FavoritesScreen2.
			FavoritesScreen2 favs = (FavoritesScreen2) findScreen();
			favs.loadFavorites(recordId);
			return true;
		}
		return false;
	}

	/**
	 * Soft keys go straight to the base handler. FIRE activates the item and is then still passed
	 * to the base handler.
	 */
	public boolean handleKey(int code) {
		if (code == MainScreen.softLeftKey || code == MainScreen.softRightKey) {
			return super.handleKey(code);
		}
		int action = MainScreen.getInstance().getGameAction(code);
		if (action == Canvas.FIRE) {
			activate();
		}
		return super.handleKey(code);
	}
}
