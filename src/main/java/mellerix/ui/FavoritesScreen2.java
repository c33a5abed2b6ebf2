/*
 * Lists bookmark records from the dxfavorites_4 record store one folder level at a time.
 * loadFavorites rebuilds the rows for a folder, folders first and then addresses, and both
 * toggleSelected and saveFavorite end by calling it, so the list matches the store after each
 * change. Navigation covers two levels: the root (-1) and the folders under it, which show a ".."
 * row leading back.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.browser.RecordStoreHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 收藏夹列表：显示 dxfavorites_4 中的书签目录和书签网址.
 */
public class FavoritesScreen2 extends BrowserPage implements ItemActionListener {

	// record id of the folder shown, -1 for the root
	private int currentFolder = -1;

	TextSource menuCommand = new TextSource(UiStrings.getLabel(0), 4, 1);

	TextSource backCommand = new TextSource(UiStrings.getLabel(4), 3, 2);

	public FavoritesScreen2() {
		super(new WidgetGroup(), 1, true, (byte) 0);
		setLeftCommand(menuCommand);
		setRightCommand(backCommand);
		// Registers this page as its own handler, so both soft-key commands reach onAction.
		setKeyHandler(this);
	}

	// the left soft key opens the bookmark menu (new folder / switch folder)
	public void onAction(TextSource command, Component item) {
		if (command == menuCommand) {
			MainMenu.addressForm.open();
		} else if (command == backCommand) {
			getPageLoader().goBack();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
	}

	public void reloadAll() {
		loadFavorites(currentFolder);
	}

	public void loadFavorites(int folder) {
		currentFolder = folder;
		content.clearChildren();
		Vector folders = new Vector();
		Vector urls = new Vector();
		if (folder != -1) {
			// "..": a folder row leading back to the root
			BookmarkItem up = new BookmarkItem();
			// Built in the same layout saveFavorite writes (a kind byte 1, an int -1, then
			// writeUTF of ".."), so it reads as a folder row.
			up.loadFrom(new byte[] { 1, -1, -1, -1, -1, 0, 2, '.', '.' });
			// Index -1 marks it as a row with no stored record.
			up.setIndex(-1);
			folders.addElement(up);
		}
		RecordStore recordStore = null;
		try {
			// Checked first because openRecordStore with createIfNecessary false throws when the
			// store does not exist.
			if (!RecordStoreHelper.getInstance().isStoreEmpty("dxfavorites_4")) {
				recordStore = RecordStore.openRecordStore("dxfavorites_4", false);
				// No filter or comparator, so records arrive in no set order; the split into
				// folders and addresses is the only ordering.
				RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
				while (recordEnumeration.hasNextElement()) {
					int recordId = recordEnumeration.nextRecordId();
					BookmarkItem item = new BookmarkItem();
					item.loadFrom(recordStore.getRecord(recordId));
					item.setIndex(recordId);
					// Only children of the shown folder are kept; rows of kind 1 go to the folder
					// list.
					if (item.parentFolder == folder) {
						(item.getKind() == 1 ? folders : urls).addElement(item);
					}
				}
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		// Folders are stacked first, and addresses continue from the folders' running height.
		int h = addRows(folders, 0);
		h = addRows(urls, h);
		content.setHeight(h);
		// Focuses the first row, which is the ".." row inside a folder.
		if (content.children.size() > 0) {
			((Component) content.children.elementAt(0)).show();
		}
		repaint2();
	}

	private int addRows(Vector items, int h) {
		for (int i = 0; i < items.size(); i++) {
			BookmarkItem item = (BookmarkItem) items.elementAt(i);
			item.setHasHandler(true);
			item.setFont(BrowserConfig.defaultFont);
			item.setY(h);
			// Each row is inset by 5 + retryLimit on both sides.
			item.setX(5 + BrowserConfig.retryLimit);
			item.setSize(MainScreen.getInstance().getWidth() - (5 + BrowserConfig.retryLimit) * 2,
					item.font.getHeight() + 2);
			content.addChild(item);
			// Row pitch is font height + 2 for the row plus 6 of spacing: a 16-pixel font gives
			// rows 18 tall, placed 24 apart.
			h += item.font.getHeight() + 2 + 5 + 1;
		}
		return h;
	}

	// opens the focused folder, or goes back to the root from inside a folder
	public void toggleSelected() {
		Component item = content.getFocused();
		// At the root, a focused folder opens by its record id. In every other case, including the
		// ".." row or an address, the list returns to the root.
		if (currentFolder == -1 && item instanceof BookmarkItem && ((BookmarkItem) item).getKind() == 1) {
			loadFavorites(((BookmarkItem) item).getIndex());
		} else {
			loadFavorites(-1);
		}
	}

	// adds a folder named folder at the root
	public void saveFavorite(String folder) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			// Record layout: kind 1 (folder), parent -1 (root), then the name.
			dos.writeByte(1);
			dos.writeInt(-1);
			dos.writeUTF(folder);
			RecordStoreHelper.getInstance().appendRecord("dxfavorites_4", out.toByteArray());
		} catch (IOException e) {
		}
		// Reloads the root even when called from inside a folder, so the new folder shows up.
		loadFavorites(-1);
	}
}
