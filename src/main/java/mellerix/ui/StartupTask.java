/*
 * Builds a view-mode-3 file browser for a PhotoItem, copies its filter mode, sizes it to the full
 * width and half the height before any listing, then attaches it to the input field.
 */
package mellerix.ui;

class StartupTask implements Runnable {
	private final PhotoItem photoItem;

	StartupTask(PhotoItem photoItem) {
		this.photoItem = photoItem;
	}

	public void run() {
		PhotoItem.setFileBrowser(photoItem, new FileBrowserPage((byte) 3, photoItem.getInputField()));
		PhotoItem.getFileBrowser(photoItem).setFilterMode(PhotoItem.getFilterMode(photoItem));
		PhotoItem.getFileBrowser(photoItem).setSize(MainScreen.getInstance().getWidth(), MainScreen.getInstance().getHeight() >> 1);
		photoItem.getInputField().attach(PhotoItem.getFileBrowser(photoItem));
	}

}
