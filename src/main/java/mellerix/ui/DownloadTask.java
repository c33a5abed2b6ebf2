/*
 * Checks a download's target file and hands the download to the download manager page, as a
 * Runnable. It takes the folder from the owner's folder item, rejects an empty file name or a file
 * that already exists, then creates the file. Only when creation succeeds does it pick a tab
 * holding a BrowserMenu, or open a new tab with one, add the entry and queue the owner on the main
 * screen. Each failed check shows a message box and stops there.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.io.FileUtil;
import mellerix.ui2.BaseItem;

class DownloadTask implements Runnable {
	private final Resource owner;

	DownloadTask(Resource resource) {
		this.owner = resource;
	}

	public void run() {

		try {
			owner.folderPath = ((BaseItem)owner.folderItem).getValue();
			
			if (owner.fileNameItem.getValue()==null || owner.fileNameItem.getValue().length()==0)
			{
				MessageBox.create(UiStrings.getLabel(100), (byte) 2,(byte)1);
				return;
				}
			// Folder and name are joined exactly as they are, with no separator added, both for
			// this check and for creating the file.
			if (FileUtil.exists(owner.folderPath
					+ owner.fileNameItem.getValue())) {
				MessageBox.create(UiStrings.getLabel(101), (byte)2,(byte)1);
				return;

			} else if (FileUtil.openFile(owner.folderPath
					+ owner.fileNameItem.getValue(), false)) {
				BrowserMenu page = null;
				int count = BrowserConfig.tabs.size();
				
				// find an open download manager page
				// and switch to its tab
				for (int i = 0; i < count; i++) {
					BrowserTab tab = (BrowserTab) BrowserConfig.tabs.elementAt(i);
					BrowserPage page2 = tab
							.getCurrentPage();
					if (page2 != null && page2 instanceof BrowserMenu) {
						
						page = (BrowserMenu) page2;
						
						// switch to this tab
						DxCommonBrowser.instance.selectTabAt(i);
						break;
					}
				}
				
				MainScreen screen = MainScreen.getInstance();
				// create one if not found
				if (page == null) {
					BrowserTab newTab = DxCommonBrowser.instance
							.openTabWithSession(false,
									MainMenu.statusForm);
					page = BrowserMenu.getInstance(newTab);
					page.setSize(screen.getWidth(), screen.getHeight());
					page.setReferrer("//intenal/downmanager");
					newTab.replacePage(page);
				}
				
				// add this task to the downloading page.
				page.addItem(owner.url,
						owner.fileNameItem.getValue(), owner.folderPath);
				
				screen.enqueueTask(owner);
			} else {
				MessageBox.create(UiStrings.getLabel(42),(byte) 2,(byte)1);

			}

		} catch (Exception ex) {
			// An exception is only printed: no message box is shown and nothing is queued.
			ex.printStackTrace();
		}
	}
}
