/*
 * Displays an image that can act as a link, or a grey placeholder when no image is set. When
 * checked and given an action URL, it draws a marker in its top-right corner. On fire or a tap it
 * runs its default command, opens the toolbar popup over itself, or posts the URL to the current
 * window.
 */
package mellerix.ui;

import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A component that shows an image, optionally with a link marker and a focus border.
 */
public class ImageElement extends Component {

	public ImageElement(int Width, int Height, Font fnt) {
		// A positive value in either dimension fixes both width and height as given and sets
		// sized, which stops the later icon-based resizing.
		if (Width > 0 || Height > 0) {
			width = Width;
			height = Height;
			sized = true;
		}

		if (Height == -1) {
			Height = fnt.getHeight();
		}

		if (Width == -1) {
			Width = 10;// default width
		}
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
		
	}
	
	public ImageElement(Image Icon, int Width, int Height, Font fnt) {
		if (Width > 0 || Height > 0) {
			width = Width;
			height = Height;
			sized = true;
		}

		this.icon = Icon;
		if (Icon != null) {
			if (Width == -1) {
				Width = Icon.getWidth();
			}
			
			if (Height == -1) {
				Height = Icon.getHeight();
			}
		} else {
			if (Height == -1) {
				Height = fnt.getHeight();
			}

			if (Width == -1) {
				Width = 10;// default width
			}
		}

		// Only an unsized element takes its size from the icon or the fallbacks. A 32x20 icon with
		// both arguments -1 gives 32x20; no icon with both -1 gives 10 wide by one font line.
		if (!sized) {
			setSize(Width, Height);
		}
	}

	public void release() {
		dirty = true;
	}

	public void paint(Graphics g) {
		if (!everFocused) {
			return;
		}
		int spaceX = 0;
		int spaceY = 0;
		SkinManager theme = MainScreen.getTheme();
		// Focusable elements inset the icon by marginX plus marginY on both axes, the same space
		// setIcon adds around it.
		if (isFocusable()) {
			spaceX = theme.marginY + theme.marginX;
			spaceY = theme.marginY + theme.marginX;
		}
		boolean active = isSelected();

		if (icon != null) {
			g.drawImage(icon, spaceX, spaceY, Graphics.TOP | Graphics.LEFT);
		} else {
			//		draw image place holder
			g.setColor(0x808080);
			g.fillRect(1, 1, width - 2, height - 2);
		}

		// draw link marker
		boolean hasAction = checked;
		if (hasAction) {
			if (SkinManager.symbolIcon != null) {
				// Right-aligns the marker inside the margins: width 60, margins 2 and 3 and an
				// 8-pixel symbol give x 46 and y 6.
				int x = width - (theme.marginX + theme.marginY + 1 + SkinManager.symbolIcon.getWidth());
				int y =  theme.marginX + theme.marginY + 1;
				g.drawImage(SkinManager.symbolIcon, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				int size2 = 7;
				int x = width - (theme.marginX + theme.marginY + 1 + size2);
				int y =  theme.marginX + theme.marginY + 1;
				BrowserHelper.drawCheckbox(g, theme.toolbarTextColor, theme.toolbarColor, x, y, size2, size2, false);
			}
		}

		// draw focus border
		if (isFocusable() && active) {
			g.setColor(theme.softKeyColor);
			g.drawRect(0, 0, width - 1, height - 1);
			g.setColor(theme.softKeyColor);
			g.drawRect(1, 1, width - 3, height - 3);
		}

	}

	protected void onPointerPressed(int dx, int dy) {
		// A first tap on an unselected focusable element only selects it; only the next tap
		// reaches the default handling.
		if (!isSelected() && isFocusable()) {
			show();
			return;
		}
		super.onPointerPressed(dx, dy);
	}

	protected void onPointerReleased(int dx, int dy) {

		if (defaultCommand != null && keyHandler != null) {
			boolean active = isSelected();
			// The default command fires on release only when the element is already selected and
			// the screen is not dragging, so a scroll gesture does not trigger it.
			if (active && !findScreen().isDragging()) {
				keyHandler.onAction(defaultCommand, this);
			}
		}
		super.onPointerReleased(dx, dy);
	}

	protected boolean dispatchEvent(int ev) {
		if (MainScreen.getInstance().getGameAction(ev) == Canvas.FIRE) {
			lastClickTime = System.currentTimeMillis();
			return true;
		}
		return super.dispatchEvent(ev);
	}
	
	/**
	 * Returns true only when the element is selected, checked and has an action URL. The toolbar
	 * is then moved onto the element, and this element becomes the main menu's dialog handler
	 * before the toolbar opens.
	 */
	public boolean showPopup() {
		boolean hasAction = this.isSelected();
		
		if (hasAction && checked && actionUrl != null) {
			int x = this.getAbsoluteX();
			int y = this.getAbsoluteY();

			// center the toolbar over a larger element
				if (width > MainMenu.toolbarForm.width) {
					// A 100-wide element under a 60-wide toolbar shifts x by 20.
					x += (width - MainMenu.toolbarForm.width) >> 1;
				}

				if (height > MainMenu.toolbarForm.height) {
					y += (height - MainMenu.toolbarForm.height) >> 1;
				}

			MainMenu.toolbarForm.setX(x);
			MainMenu.toolbarForm.setY(y);

			DxCommonBrowser.mainMenu.dialogHandler = this;
			MainMenu.toolbarForm.open();
			
			return true;
		}
		
		return false;
	}
	
	protected boolean handleAction(int ev) {
		if (MainScreen.getInstance().getGameAction(ev) == Canvas.FIRE) {
			if (showPopup())
				return true;
		}
		return super.handleAction(ev);
	}

	public void openLink() {
		if (checked && actionUrl != null) {	
			DxCommonBrowser.instance.getCurrentWindow().postText(findScreen().getTitle2(), actionUrl, false);				
		}
	}

	public boolean handleKey(int ev) {
		if (MainScreen.getInstance().getGameAction(ev) == Canvas.FIRE) {
			// A default command with a key handler takes priority over the link URL.
			if (defaultCommand != null && keyHandler != null) {
				keyHandler.onAction(defaultCommand, this);
				return true;
			} else {
				if (checked && actionUrl != null) {
					
					DxCommonBrowser.instance.getCurrentWindow().postText(findScreen().getTitle2(), actionUrl, false);
					
					return true;
				} 
			}
		}
		return super.handleKey(ev);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// Checking an element also gives it a handler, so the link marker and link input turn on
		// and off together.
		setHasHandler(checked);
	}

	public Image getIcon() {
		return icon;
	}

	public int[] getOffset() {
		if (this.icon != null) {
			return new int[] { this.icon.getWidth(), this.icon.getHeight()};
		}
		return super.getOffset();
	}
	
	public int getBorderWidth() {
		if (!dirty) {
			// Only release() sets dirty; until it runs, this method throws instead of returning.
			throw new IllegalStateException("The element is not validated.");
		}

		int size = 0;
		if (icon != null) {
			size = icon.getHeight();
		} 
		
		return size;
	}
	
	protected boolean hasOwner() {
		return (getDefaultCommand() != null);
	}

	public void setIcon(Image icon) {
		if (icon != null) {
			this.icon = icon;
			if (!sized) {
				width = icon.getWidth();
				height = icon.getHeight();
				// An element with a default command also gets the focus margins on each side, so a
				// 20x20 icon with margins 2 and 3 becomes 30x30.
				if (hasOwner()) {
					SkinManager theme = MainScreen.getTheme();
					width += (theme.marginY + theme.marginX) << 1;
					height += (theme.marginY + theme.marginX) << 1;				
				}
				setSize(width, height);
			} 
			repaint2();
		}
	}

	public void hide() {
		// cancel timer task
		if (selected && timer != null) {
			timer.cancel();
			timer = null;
		}
		
		super.hide();
	}

	public void reset() {
		icon = null;
		actionUrl = null;
		super.reset();
	}
	
	/** The icon image. */
	protected Image icon = null;

	/**
	 * Set only by a constructor given a positive size, and blocks resizing from the icon.
	 */
	public boolean sized = false;

	private boolean checked;

	private String actionUrl;

	Timer timer;

	long lastClickTime = 0;
}
