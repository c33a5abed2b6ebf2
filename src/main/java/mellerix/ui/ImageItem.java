/*
 * An image element whose picture comes from an ImageCache. It registers as the cache's listener
 * and matches load and removal events by imageIndex, taking the new image or dropping its icon.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.ImageCache;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageItem extends ImageElement implements InputCallback {
	/**
	 * Stays -1 until setIndex assigns the cache slot.
	 */
	int imageIndex = -1;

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
		imageIndex = i;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	/**
	 * In state 2 or with images turned off, the item is only marked loading and never registers
	 * with the cache. Otherwise it registers once and takes an already cached image at once; later
	 * images arrive through onImageLoaded.
	 */
	public void loadImage(ImageCache imageCache) {
		if(state==2 || !BrowserConfig.showImages) {
			loading=true;
			return;
		}
		this.imageLoader = imageCache;
		if (!imageLoader.hasListener(this))
			imageLoader.addListener(this);
		loading = true;
		Image image = imageLoader.getImage(imageIndex);

		if (icon == null) {
			if (image != null)
				setIcon(image);
		}

	}

	/**
	 * Depends on a prior loadImage having set imageLoader.
	 */
	public void reloadImage() {
		if (state == 2) {
			return;
		}
		imageLoader.requestImage(imageIndex);
	}

	public void onImageRemoved(int i) {
		if (i == imageIndex) {
			icon = null;
		}
	}

	public void onImageLoaded(Object img, int i) {
		if (i == imageIndex && img instanceof Image) {
			setIcon((Image) img);
			loading = false;
		}
	}

}
