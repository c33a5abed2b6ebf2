/*
 * Builds a two-part menu from the browser's visit history: a stretch block holding a single label,
 * and a block of up to ten history buttons, newest first. The constructor fills both blocks from
 * the shared history ring in BrowserConfig, and attach then adds them to a parent group in that
 * order. Each button carries its entry's URL bytes as a default TextSource command, with the
 * current browser window as its key handler.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;

import javax.microedition.lcdui.Font;

public class BrowserMenu2 {
	Block topMenu;
	Block bottomMenu;
	int defaultPosition = -100;
	Font font;

	public BrowserMenu2(Font font) {
		this.font = font;
		topMenu = new Block();
		topMenu.margin = BrowserConfig.minDelay;
		topMenu.spacing = BrowserConfig.minDelay;
		topMenu.setWidth(this.defaultPosition);
		topMenu.setBlockType(Block.TYPE_STRETCHBLOCK);
		topMenu.setBorderStyle((byte) 0);
		topMenu.setFont(font);
		final TextItem item = new TextItem(UiStrings.getLabel(11), this.defaultPosition);
		item.setFont(font);
		topMenu.addChildWithFlag(item, true);
		bottomMenu = new Block();
		bottomMenu.margin = BrowserConfig.minDelay;
		bottomMenu.spacing = BrowserConfig.minDelay;
		bottomMenu.setWidth(this.defaultPosition);
		bottomMenu.setBlockType(Block.TYPE_BLOCK);
		bottomMenu.setBorderStyle((byte) 0);
		bottomMenu.setFont(font);
		int showEllipsis = 0;
		int count = 0;
		if (BrowserConfig.historyEntries != null) {
			// the history is a ring of 30 entries; walk it backwards from the newest one
			int start = (BrowserConfig.historyIndex - 1);
			// When historyIndex is 0, the newest entry sits in the last slot, 29.
			if (start == -1) start = 29;
			int bookmarkIdx = start;
			// The first pass reads slots start down to 0. A slot with a null title ends the pass,
			// so empty slots stop the walk early.
			while (bookmarkIdx >= 0 && BrowserConfig.historyEntries[bookmarkIdx][0] != null) {
				// The limit is checked before adding, so at most ten entries are added across both
				// passes. Any further slot with a title only sets the ellipsis flag.
				if (count > 9) {
					showEllipsis = 1;
					break;
				}
				// In this first pass only, entries whose URL starts with "//intenal/" are skipped
				// and are not counted.
				if (BrowserConfig.historyEntries[bookmarkIdx][1] != null && BrowserConfig.historyEntries[bookmarkIdx][1].startsWith("//intenal/")) {
				} else {
					addBookmark(BrowserConfig.historyEntries[bookmarkIdx][0], BrowserConfig.historyEntries[bookmarkIdx][1]);
					++count;
				}
				--bookmarkIdx;
			}
			// The second pass wraps to slot 29 and walks down to just above start. Example:
			// historyIndex 5 gives start 4, so the first pass reads 4..0 and the second reads
			// 29..5.
			bookmarkIdx = 29;
			while (bookmarkIdx > start && BrowserConfig.historyEntries[bookmarkIdx][0] != null) {
				if (count > 9) {
					showEllipsis = 1;
					break;
				}
				addBookmark(BrowserConfig.historyEntries[bookmarkIdx][0], BrowserConfig.historyEntries[bookmarkIdx][1]);
				++count;
				--bookmarkIdx;
			}
		}
		final TextItem item2 = new TextItem(UiStrings.getLabel(172), this.defaultPosition);
		item2.setFont(font);
		item2.showUnderline2 = false;
		// The trailing label is added only when more entries remained than fit.
		if (showEllipsis != 0) {
			item2.busyLevel = 10;
			bottomMenu.addChild(item2);
		}
	}

	public void attach(final WidgetGroup parent) {
		parent.addChildWithFlag(topMenu, true);
		parent.addChildWithFlag(bottomMenu, true);

	}

	private void addBookmark(final String title, final String url) {
		// An entry with no URL adds no button, though the caller still counts it.
		if (title == null || url == null) {
			return;
		}
		final Block block = new Block();
		block.spacing = BrowserConfig.maxDelay;
		block.setBlockType(Block.TYPE_BUTTON);
		block.setBorderStyle((byte) 0);
		block.setFixed(true);
		block.setShrunk(true);
		block.setFont(font);
		final TextItem item = new TextItem(new StringBuffer().append("*").append(title).toString(), this.defaultPosition);
		loadBytesInto(url.getBytes(), block);
		item.setFont(font);
		item.setForeColor(3033504);
		block.addChildWithFlag(item, true);
		bottomMenu.addChildWithFlag(block, true);

	}

	/**
	 * Wraps the bytes in a TextSource and makes it the component's default command. The current
	 * window is looked up when the menu is built.
	 */
	private void loadBytesInto(final byte[] data, final Component component) {
		final TextSource command = new TextSource(data, 4, 1);
		component.setKeyHandler(DxCommonBrowser.instance.getCurrentWindow());
		component.setDefaultCommand(command);
	}
}
