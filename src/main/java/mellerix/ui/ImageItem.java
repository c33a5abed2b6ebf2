package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.ImageCache;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageItem extends ImageElement implements InputCallback {
	int index4 = -1;

	/* reference to the image loader */
	private ImageCache imageLoader = null;

	private boolean loading = false;

	// 2: the image is never loaded through the image loader
	private byte state=1;
	public ImageItem(Font font) {
		super(0, 0, font);
	}
	public void setState(byte state) {
		this.state=state;
	}
	public boolean isImageMissing() {
		return icon == null;
	}

	public void setIndex(int i) {
		index4 = i;
	}

	public int getImageIndex() {
		return index4;
	}

	public void loadImage(ImageCache imageCache) {
		if(state==2 || !BrowserConfig.showImages) {
			loading=true;
			return;
		}
		this.imageLoader = imageCache;
		if (!imageLoader.hasListener(this))
			imageLoader.addListener(this);
		loading = true;
		Image image = imageLoader.getImage(index4);

		if (icon == null) {
			if (image != null)
				setIcon(image);
		}

	}

	public void reloadImage() {
		if (state == 2) {
			return;
		}
		imageLoader.requestImage(index4);
	}

	public void onImageRemoved(int i) {
		if (i == index4) {
			icon = null;
		}
	}

	public void onImageLoaded(Object img, int i) {
		if (i == index4 && img instanceof Image) {
			setIcon((Image) img);
			loading = false;
		}
	}

}
