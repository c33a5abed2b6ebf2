/*
 * Shows a focusable text item that, once activated, pushes a Resource built from the stored title
 * and url onto the main screen. The constructor gives the main screen's first item both soft
 * buttons and sets this page as that item's key handler, so its button presses reach onAction. The
 * left button, the fire key and a tap on the already selected item all activate the page; the
 * right button passes the browser's go command on instead.
 */
package mellerix.ui;

import mellerix.DxCommonBrowser;
import mellerix.UiStrings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class ConfirmPage extends TextItem implements ItemActionListener {
	TextSource leftButton = new TextSource(UiStrings.getLabel(1), 4, 0);
	TextSource rightButton = new TextSource(UiStrings.getLabel(13), 3, 1);
	public String message;
	public String mimeType;
	private String url;
	private String title;

	public String getUrl() {
		return this.url;
	}

	public boolean isFocusable() {
		return true;
	}

	public void show() {
		super.show();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ConfirmPage(String url, int height, int alignment) {
		super(url, height, alignment);

		Component fi = MainScreen.getInstance().getFirstItem();
		fi.setLeftCommand(leftButton);
		fi.setRightCommand(rightButton);
		fi.setKeyHandler(this);
	}

	public boolean handleKey(int actionCode) {
		// Fire activates the page, but the key still goes to the superclass, so its default
		// handling runs as well.
		if (MainScreen.getInstance().getGameAction(actionCode) == Canvas.FIRE) {
			activate();
		}
		return super.handleKey(actionCode);
	}

	protected void onPointerReleased(int x, int y) {
		if (isSelected()) {
			activate();
		} else {
			super.onPointerReleased(x, y);
		}
	}

	private void activate() {
		Resource r = new Resource(title, url);
		MainScreen.getInstance().pushItem(r);
	}

	public void onAction(TextSource btn, Component Cur) {
		if (btn == leftButton) {
			activate();
		}
		if (btn == rightButton) {
			DxCommonBrowser.instance.handleRequest(BrowserTab.goCommand,
					Cur);
		}
	}

	public void commandAction(Command command, Displayable disp) {
	}
}
