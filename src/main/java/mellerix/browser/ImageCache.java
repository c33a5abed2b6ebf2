/*
 * Caches images in three ways: encoded frames with decoded Images in parallel arrays addressed by
 * index plus offset, URL-keyed raw bytes with their decoded images, and one HTTP response buffer.
 * Registered InputCallback listeners hear when an indexed image is decoded or released. init
 * creates the frame tables and URL maps, allocate creates the decoded-image array, and setOffset
 * must be given a value other than -1 before requestImage, decodeImage or getImage do anything.
 * After clearCache or releaseAll the URL maps are null, so init must run again before cacheData,
 * loadImage or evict.
 */
package mellerix.browser;

import mellerix.DxCommonBrowser;
import mellerix.net.CompletionListener;
import mellerix.net.HttpTask;
import mellerix.ui.ImageView;
import mellerix.ui.InputCallback;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageCache implements CompletionListener {

  /**
   * Construct the ImageCache.
   * 
   */
  public ImageCache() {
    listeners = new Vector(20);
    pendingIndexes = new Vector(20);
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public void addListener(InputCallback l) {
    // Duplicate registrations are ignored, so each listener is notified once per event.
    if (!listeners.contains(l))
      listeners.addElement(l);
  }

  public boolean hasListener(InputCallback l) {
    return listeners.contains(l);
  }

  private void notifyLoaded(Object p, int size) {
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      InputCallback l = (InputCallback) e.nextElement();
      l.onImageLoaded(p, size);
    }
  }

  private void notifyRemoved(int size) {
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      InputCallback l = (InputCallback) e.nextElement();
      l.onImageRemoved(size);
    }
  }

  public void init(int size) {
    clearCache();
    loadedImages = new Hashtable();
    rawData = new Hashtable();
    frames = new byte[size][];
    frameFlags = new byte[size];
  }

  public void releaseAll() {
    releaseImages();
    clearCache();
  }

  public void clearCache() {
    if (frames != null) {
      for (int i = 0; i < frames.length; ++i) {
        if (frames[i] != null)
          frames[i] = null;
      }
      frames = null;
    }
    if (rawData != null) {
      rawData.clear();
      rawData = null;
    }
    if (loadedImages != null) {
      loadedImages.clear();
      loadedImages = null;
    }
    frameFlags = null;
  }

  /**
   * Allocate the image array.
   * 
   * @param size
   *            number of image slots
   * 
   */
  public void allocate(int size) {
    releaseImages();
    images = new Image[size];
  }

  public void releaseImages() {
    if (images != null) {
      for (int i = 0; i < images.length; ++i) {
        images[i] = null;
      }
      images = null;
    }
  }

  private int countByIndex(int index) {
    int c = 0;
    Enumeration e = listeners.elements();
    while (e.hasMoreElements()) {
      InputCallback next = (InputCallback) e.nextElement();
      if (next.getImageIndex() == index)
        c++;
    }
    return c;
  }

  /**
   * Store a frame.
   * 
   * @param index
   * @param data
   * @param flag
   * 
   */
  public void storeFrame(int index, byte data[], byte flag) {
    // The index is stored unshifted, while decodeImage reads frames[index + offset]; with offset
    // 2, a frame stored at 5 is decoded by decodeImage(3). Out-of-range indexes and calls before
    // init are ignored.
    if (frames != null && index < frames.length) {
      if (frames[index] != null)
        frames[index] = null;
      frames[index] = data;
      frameFlags[index] = flag;
    }
  }

  public byte[][] getFrames() {
    return frames;
  }

  public byte[] getFlags() {
    return frameFlags;
  }

  /**
   * -1 means no offset has been set, and the index-based lookups return early until one is.
   */
  private int offset = -1;

  /**
   * Release the image at index if only one listener uses it, otherwise mark
   * it as pending.
   * 
   * @param index
   * 
   */
  public void requestImage(int index) {
    if (offset == -1) {
      return;
    }
    int i = index + offset;
    if (images == null || i >= images.length)
      return;
    Enumeration e = pendingIndexes.elements();
    while (e.hasMoreElements()) {
      int m = ((Integer) e.nextElement()).intValue();
      if (m == index) {
        return;
      }
    }

    // Counts listeners currently showing this index: exactly one releases the decoded slot and
    // reports the index as removed; zero or several record the index as pending, after which later
    // requests for it return at the loop above.
    int size = countByIndex(index);
    if (size == 1) {
      // only one component using the image at index. release it.
      images[i] = null;
      notifyRemoved(index);
    } else {
      pendingIndexes.addElement(new Integer(index));
    }
  }

  public void decodeImage(int index) {
    if (offset == -1) {
      return;
    }
    Log.log("setImage:" + index);
    int i = index + offset;
    if (frames != null && i < frames.length && frames[i] != null) {
      Log.log("index:" + index);
      if (images == null || i >= images.length)
        return;
      Log.log("length:" + images.length);
      if (images[i] != null) {
        images[i] = null;
      }
      try {
        images[i] = Image.createImage(frames[i], 0, frames[i].length);
        // Listeners receive the unshifted index as the size argument.
        notifyLoaded(images[i], index);
      } catch (OutOfMemoryError e) {
        // not enough memory
        System.gc();
        // On memory exhaustion the slot is left empty and the browser is asked to free memory; the
        // caller gets no image.
        images[i] = null;
        DxCommonBrowser.instance.releaseMemory();
      } catch (Exception e) {
        // decode error
        images[i] = null;
        System.gc();
      }
    }
  }

  public Image getImage(int index) {
    Log.log("index:" + index);
    Log.log("m_imgoffset:" + offset);
    if (offset == -1) {
      return null;
    }
    int i = index + offset;
    if (images == null || i >= images.length)
      return null;

    Log.log("m_imagearray:" + images.length);

    // Decodes lazily on first access; if decoding fails the slot stays null and null is returned.
    if (images[i] == null)
      decodeImage(index);
    return images[i];
  }

  public synchronized void cacheData(String url, byte[] data) {
    // The first data stored for a URL wins; later calls with the same URL are ignored.
    if (null != url && null != data && rawData.get(url) == null) {
      rawData.put(url, data);
    }
  }

  public Image loadImage(String url) {
    if (null == url) {
      return null;
    }
    Image img = null;
    // Decoded images are reused; otherwise raw bytes from cacheData are decoded, GIF data through
    // ImageDecoder and other formats through Image.createImage.
    img = (Image) loadedImages.get(url);
    if (null == img) {
      byte[] data = (byte[]) rawData.get(url);
      if (null != data) {
        try {
          if (ImageView.isGifData(data)) {
            img = ImageDecoder.getInstance().decode(data);
          } else {
            img = Image.createImage(data, 0, data.length);
          }
          // cache it
          loadedImages.put(url, img);
        } catch (Throwable t) {
        }
      }
    }
    // Any decode failure is swallowed and nothing is cached, so a later call retries and null
    // comes back.
    return img;
  }

  /**
   * Evict a image from cache.
   * 
   * @param filename
   * 
   */
  public void evict(String filename) {
    loadedImages.remove(filename);
  }

  private byte[] responseData;

  public void setResponseData(byte[] data) {
    responseData = data;
  }

  public byte[] getResponseData() {
    return responseData;
  }

  public void fetchUrl(String url, String baseHref) {
    // A stored response blocks further fetches until setResponseData(null) clears it; requests
    // still in flight are not checked.
    if (responseData != null) {
      return;
    }
    HttpTask task = new HttpTask(url, (byte) 10,
        baseHref, true);
    task.addTaskListener(this);
    task.submit();
  }

  private Vector listeners;
  private Vector pendingIndexes;

  // there is no pointer in java/cldc, we use a image's index in array to
  // represent a image.
  private byte[][] frames;
  private byte[] frameFlags;

  private Image[] images;

  private Hashtable loadedImages = new Hashtable();
  private Hashtable rawData = new Hashtable();

  public void onStart(String s) {
  }

  public void onFinish(HttpTask task, byte[][] data) {
    if (data != null && data[0] != null) {
      // Only the first data block is kept as the response.
      responseData = data[0];
    }
  }

  public void onEvent(int event, Object param) {

  }

}
