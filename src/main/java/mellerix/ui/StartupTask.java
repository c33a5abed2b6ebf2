package mellerix.ui;

class StartupTask implements Runnable {
	private final PhotoItem photoItem;

	StartupTask(PhotoItem photoItem) {
		this.photoItem = photoItem;
	}

	public void run() {
		PhotoItem.setFileBrowser(photoItem, new FileBrowserPage((byte) 3, PhotoItem.getListener(photoItem)));
		PhotoItem.getFileBrowser(photoItem).setFilterMode(PhotoItem.getFilterMode(photoItem));
		PhotoItem.getFileBrowser(photoItem).setSize(MainScreen.getInstance().getWidth(), MainScreen.getInstance().getHeight() >> 1);
		PhotoItem.getListener(photoItem).attach(PhotoItem.getFileBrowser(photoItem));
	}

}
