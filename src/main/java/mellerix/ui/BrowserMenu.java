/*
 * A three-page download manager. Page 0 holds running or stopped downloads, and pages 1 and 2 hold
 * finished ones, sorted by DownloadItem.kind. Each page persists as the concatenated toBytes
 * records of its items in the record store, under its own name. These are loaded when the menu is
 * built and rewritten after each change. The counter queued and the FIFO pendingQueue limit
 * running downloads to two. enqueue starts an item or parks it, and dequeueNext, run when one
 * finishes or is dropped, frees a slot and starts the oldest waiting item. Items stack in
 * fixed-height rows derived from the font height.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class BrowserMenu extends TabbedScreen {

	/**
	 * Downloads counted as running; raised by enqueue and dequeueNext and lowered by dequeueNext,
	 * never below zero.
	 */
	private int queued;

	/**
	 * Items waiting for a free slot, oldest first.
	 */
	private Vector pendingQueue = new Vector(10);

	private final RecordStoreHelper store = RecordStoreHelper.getInstance();

	public int mode2 = 0;

	private static BrowserMenu instance;

	public static final String[] labels = {"\u4e0b\u8f7d", "\u6587\u4ef6", "\u56fe\u7247"};

	private BrowserMenu() {
		// The pages exist once super returns, so loadAll can fill all three from the store at
		// once.
		super(new WidgetGroup(), 1, true, (byte) 0, DxCommonBrowser.instance.getCurrentWindow(), labels);
		headerVisible=false;
		setLabel(UiStrings.getLabel(70));
		setFont(BrowserConfig.defaultFont);
		loadAll();
	}

	protected void layoutPages() {
		super.layoutPages();
		pages[0].setLabel(UiStrings.getLabel(70));
		pages[1].setLabel(UiStrings.getLabel(70)+"-"+UiStrings.getLabel(72));
		pages[2].setLabel(UiStrings.getLabel(70)+"-"+UiStrings.getLabel(73));
	}
	
	/**
	 * After a page change, the owner tab's host becomes statusForm on the first page and
	 * searchForm on the others, and the screen label follows the page label.
	 */
	public void onValue(byte value) {
		super.onValue(value);
		if(currentIndex()==0) {
			ownerTab
					.setHost(MainMenu.statusForm);
		} else {
			ownerTab.setHost(MainMenu.searchForm);
		}
		this.setLeftCommand(BrowserTab.backCommand);
		setLabel(pages[currentIndex()].getLabel());
		MainScreen.getInstance().refresh();
	}
	 
	/**
	 * Each call builds a new menu and overwrites the static instance, so every page is reloaded
	 * from the store.
	 */
	public static BrowserMenu getInstance(BrowserTab tab) {
		instance = new BrowserMenu();
		if (tab != null)
			instance.ownerTab = tab;
		instance.setRightCommand(BrowserTab.goCommand);
		instance.setLeftCommand(BrowserTab.backCommand);
		instance.setKeyHandler((ItemActionListener)tab);
		instance.setLabel(UiStrings.getLabel(70));
		return instance;
	}

	public void saveDownloads() {
		saveItems(0, "dxdl0_4");
	}

	/**
	 * Takes the item off page 0 and saves that page. It then appends the item to page 2 for kind 1
	 * or page 1 otherwise, starts the next waiting download, and saves the target page.
	 */
	public void onDownloadFinished(Component item) {
		removeItem(item,0);
		int p=1;
		saveItems(0, "dxdl0_4");
		switch(((DownloadItem)item).kind) {
			case 1:
				p=2;
				break;
			case 2:
				p=1;
				break;
		}
		WidgetGroup group=pages[p].getGroup();
		// Row height is two font lines plus 12 pixels, below a 4-pixel top margin. With a 14-pixel
		// font, rows are 40 pixels high and a page that already holds two items places the new one
		// at y = 84.
		item.setY((font.getHeight()*2+4*3)*group.getChildCount()+4);
		item.invalidate(true);
		group.addChild(item);
		group.setSize(MainScreen.getInstance().getWidth()-10, (font.getHeight()*2+4*3)*group.getChildCount()+4);
		// The group never gets shorter than the page's view, so the page background fills the
		// viewport.
		if (group.getHeight2() < pages[p].viewHeight) {
			group.setHeight(pages[p].viewHeight);
		}
		group.invalidate(true);
		dequeueNext();
		if(p==1) {
			saveItems(1,"dxdl1_4");
		} else if(p==2) {
			saveItems(2,"dxdl2_4");
		}
		repaint2();
		
	}

	/**
	 * Items below the removed one move up by its height. If the removed item had focus, focus goes
	 * to the first remaining item. The group shrinks, but not below the view height.
	 */
	private void removeItem(Component item, int p) {
		WidgetGroup group=pages[p].getGroup();
		group.children.removeElement(item);
		for (int i = 0; i < group.getChildCount(); i++) { // the items below move up into its row
			Component c = group.getChild(i);
			if (c.getY() > item.getY())
				c.setY(c.getY() - item.getHeight2());
		}
		if(item.isSelected()) {
			item.hide();
			if(group.children.size()>0) {
				((Component)group.children.elementAt(0)).show();
			}
		}
		group.height-=item.getHeight2();
		group.invalidate(true);
		if (group.getHeight2() < pages[p].viewHeight) {
			group.setHeight(pages[p].viewHeight);
		}
	}

	/**
	 * Frees one running slot, then hands it straight to the oldest waiting item, if any.
	 */
	private void dequeueNext() {
		if (queued > 0)
			queued--;
		if (pendingQueue.size() > 0) {
			DownloadItem item = (DownloadItem) pendingQueue.firstElement();
			pendingQueue.removeElement(item);
			queued++;
			item.start(true);
		}
	}

	// a waiting item only leaves the queue; a running one (on the downloads page) gives its place to the next waiting one
	void removeFromQueue(DownloadItem item) {
		// Both lists are checked, because a download the user stops may be waiting or running.
		if (pendingQueue.size() > 0 && pendingQueue.contains(item)) {
			pendingQueue.removeElement(item);
		} else if (pages[0].getGroup().children.contains(item)) {
			dequeueNext();
		}
	}

	// at most two downloads run at once, the rest wait in the queue
	private void enqueue(DownloadItem item) {
		// With two already running, a third item waits in pendingQueue until dequeueNext starts
		// it.
		if (queued < 2) {
			queued++;
			item.start(true);
		} else
			pendingQueue.addElement(item);
	}

	public void onDownloadProgress() {
	}

	/**
	 * New downloads go on page 0, 9 pixels in and 18 pixels narrower than the menu. They are
	 * started or queued before being shown.
	 */
	public void addItem(String url, String fileName, String folder) {
		DownloadItem item = new DownloadItem(url, fileName, false, folder, this);
		WidgetGroup group=pages[0].getGroup();
		item.setFont(font);
		item.setSize(width-10-8, font.getHeight()*2+4*3);
		item.setY((font.getHeight()*2+4*3)*group.getChildCount()+4);
		item.setX(9);
		item.invalidate(true);
		enqueue(item);
		group.addChild(item);
		group.setSize(MainScreen.getInstance().getWidth()-10, (font.getHeight()*2+4*3)*group.getChildCount()+4);
		if (group.getHeight2() < pages[0].viewHeight) {
			group.setHeight(pages[0].viewHeight);
		}
		group.invalidate(true);
		group.repaint2();
		
	}

	public void loadAll() {
		loadItems(0, "dxdl0_4");
		loadItems(1, "dxdl1_4");
		loadItems(2, "dxdl2_4");
	}

	/**
	 * Deletes the stored list of the current page, ignoring store errors, and then empties the
	 * page on screen.
	 */
	public void saveAndClear() {
		int n=currentIndex();
		try {
			if(n==0) {
				store.remove("dxdl0_4");
			} else if(n==1) {
				store.remove("dxdl1_4");
			} else if(n==2) {
				store.remove("dxdl2_4");
			}
		} catch(Exception e){}
		clearCurrentPage();
	}
	/**
	 * Reads records of UTF url, UTF name, UTF folder, long total size and boolean finished until
	 * the data runs out. A truncated last record is dropped, and the items before it stay. Items
	 * restored onto page 0 are cancelled, so none run until resumed. An empty store still sizes
	 * the group to the 4-pixel margin.
	 */
	public void loadItems(int p, String fileName) {
		try {
			byte data[] = store.read(fileName);
			WidgetGroup group=pages[p].getGroup();
			if (data != null && data.length > 0) 
			{
				try {
					ByteArrayInputStream bos = new ByteArrayInputStream(data);
					DataInputStream dos = new DataInputStream(bos);
					while (dos.available() > 0) {
						String url = dos.readUTF();
						String name=dos.readUTF();
						String folder = dos.readUTF();
						long total = dos.readLong();
						boolean finished = dos.readBoolean();
						DownloadItem item = new DownloadItem(url, name,
								finished, folder, this);
						item.setTotalSize(total);
						item.loadStoredSize();
						if(p==0) {
							item.cancel();
						}
						item.setFont(font);
						item.setSize(width-10-8, font.getHeight()*2+4*3);
						item.setY((font.getHeight()*2+4*3)*group.getChildCount()+4);
						item.setX(9);
						item.invalidate(true);
						group.addChild(item);

					}
				} catch (IOException e) {

				}
			}
			group.setSize(MainScreen.getInstance().getWidth()-10, (font.getHeight()*2+4*3)*group.getChildCount()+4);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Two passes: first every child's bytes are collected and their lengths summed, then they are
	 * copied end to end. Records of 30 and 42 bytes give a 72-byte array with the second record at
	 * offset 30. Every child must be a DownloadItem.
	 */
	public void saveItems(int p, String fileName) {
		try {
			WidgetGroup group=pages[p].getGroup();
			byte sav[][] = new byte[group.getChildCount()][];
			int i = 0, total = 0;

			for (Enumeration en = group.children.elements(); en
					.hasMoreElements(); i++) {
				sav[i] = ((DownloadItem) en.nextElement()).toBytes();
				total += sav[i].length;
			}
			byte data[] = new byte[total];
			int p0 = 0;
			for (i = 0; i < sav.length; i++) {
				System.arraycopy(sav[i], 0, data, p0, sav[i].length);
				p0 += sav[i].length;
			}
			store.write(fileName, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Stops a running focused download, saves page 0 so the stopped state persists, and releases
	 * its slot or its queue place.
	 */
	public synchronized void pauseCurrent() {
		Component comp = getFocusedItem();
		if (comp != null && comp instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) comp;
			if (!item.stopped) {
				item.cancel();
				saveItems(0, "dxdl0_4");
				removeFromQueue(item);
			}
		}
	}

	/**
	 * Unlike pause, the item also leaves page 0 even if it was already stopped.
	 */
	public synchronized void removeCurrent() {
		Component comp = getFocusedItem();
		if (comp != null && comp instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) comp;
			if (!item.stopped) {
				item.cancel();
				removeFromQueue(item);
			}
			removeItem(comp,0);
			saveItems(0, "dxdl0_4");
		}
	}

	// 取消当前下载并开始等待中的下一个
	public synchronized void cancelCurrent() {
		Component comp = getFocusedItem();
		if (comp != null && comp instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) comp;
			if (!item.stopped) {
				item.cancel();
				removeFromQueue(item);
				saveItems(0, "dxdl0_4");
				item.repaint2();
			}
		}
	}

	/**
	 * Only a stopped item resumes; enqueue then starts it or parks it behind two running ones.
	 */
	public synchronized void resumeCurrent() {
		Component comp = getFocusedItem();
		if (comp != null && comp instanceof DownloadItem) {
			DownloadItem item = (DownloadItem) comp;
			if (item.stopped) {
				item.resume();
				enqueue(item);
			}
		}
	}

	/**
	 * When nothing is focused or the focused item is detached, LEFT and RIGHT switch pages through
	 * moveSelection; everything else goes to the tabbed screen.
	 */
	public boolean handleKey(int keycode) {
		int action=MainScreen.getInstance().getGameAction(keycode);
		if (( getFocusedItem() == null || isDetached(getFocusedItem()))) {
			if(action==Canvas.LEFT) {
				moveSelection((byte)1);
				return true;
			} else if(action==Canvas.RIGHT) {
				moveSelection((byte)2);
				return true;
			}
		} 
		return super.handleKey(keycode);
	}
}
