/*
 * Builds a file attachment row: an input field, a left action button, an optional right button and
 * a status label on top, with a thumbnail row below once a file is loaded. Files arrive as a path
 * through loadFile, which checks the size against maxSize and decodes small jpeg, jpg or png
 * files, or as raw bytes through onData. The loaded flag records whether the thumbnail row is
 * shown, and each change adds or removes itemHeight plus minDelay from height and reports that
 * delta to the screen.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.SnapshotCanvas;
import mellerix.browser.TextUtil;
import mellerix.io.FileUtil;
import mellerix.skin.SkinManager;
import mellerix.ui2.ActionButton;
import mellerix.ui2.PopupLabel;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PhotoItem extends WidgetGroup implements ContentListener, ItemActionListener {
   /**
    * Shared by all instances and overwritten by each constructor as twice the font height plus
    * twice minDelay, so font height 12 and minDelay 2 give 28.
    */
   public static int itemHeight = 30;
   private ActionButton leftButton;
   private TextItem statusLabel;
   private ActionButton rightButton;
   private PopupLabel inputField;
   /**
    * Raw file bytes; null for large images and non-image files until getImageData reads them from
    * sourcePath.
    */
   private byte[] imageData;
   private Image thumbnail;
   private Image placeholderImage;
   public String fileName;
   private int fileSize;
   boolean loaded;
   private int thumbX;
   private int thumbY;
   private FileBrowserPage fileBrowser;
   /**
    * Path set by loadFile; onData and resetImage clear it so getImageData no longer reads from it.
    */
   private String sourcePath;
   private int maxSize = BrowserConfig.maxCacheBytes;
   /**
    * One-shot text that onLoadFailed shows in a message box instead of the default error, then
    * clears.
    */
   private String pendingPath;
   private byte filterMode = 1;
   private int baseHeight;

   public PhotoItem(int width) {
      this(width, true);
   }

   /**
    * The font and itemHeight must be set before buildLayout, which places the status label from
    * itemHeight, and the file browser is created after it because it takes the input field.
    */
   public PhotoItem(int width, boolean showRightButton) {
      this.width = width;
      this.font = MainScreen.getTheme().getFont();
      itemHeight = (this.font.getHeight() << 1) + (BrowserConfig.minDelay << 1);
      this.buildLayout(showRightButton);
      this.fileBrowser = new FileBrowserPage((byte)3, this.inputField);
      this.fileBrowser.setSize(MainScreen.getInstance().getWidth(), MainScreen.getInstance().getHeight() >> 1);

      try {
         // The placeholder is scaled into the same 50 by itemHeight cell as real thumbnails; if
         // the image cannot be read it stays null.
         this.placeholderImage = BrowserHelper.scaleImage(Image.createImage(BrowserConfig.pathSeparator + "upImage.png"), 50, itemHeight, true);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public void setFilterMode(byte mode) {
      this.filterMode = mode;
   }

   public void setMaxSize(int size) {
      this.maxSize = size;
   }

   public void setPendingPath(String path) {
      this.pendingPath = path;
   }

   /**
    * Returns the cached bytes, or reads them once from sourcePath and caches them; null when
    * neither exists.
    */
   public byte[] getImageData() {
      // large files are read lazily from their path
      if(this.imageData == null && this.sourcePath != null) {
         this.imageData = FileUtil.readBytes(this.sourcePath);
      }

      return this.imageData;
   }

   public void clearImageData() {
      this.imageData = null;
   }

   /**
    * Draws the thumbnail in its 50 pixel cell, then the name and size to its right, clipped to end
    * before the status label, and restores a full-item clip before children paint.
    */
   public void paint(Graphics graphics) {
      if(this.thumbnail != null) {
         graphics.setClip(this.thumbX, this.thumbY, 50, itemHeight);
         graphics.drawImage(this.thumbnail, this.thumbX, this.thumbY, Graphics.TOP | Graphics.LEFT);
      }

      int textOffset = 50 + BrowserConfig.minDelay;
      SkinManager theme = MainScreen.getTheme();
      graphics.setFont(this.font);
      graphics.setColor(theme.zeroValue);
      // Room kept on the right for the status label and two gaps; with width 240, label width 40,
      // minDelay 2, thumbX 0 and text offset 52 the text gets 240 - 44 - 0 - 52 = 144 pixels.
      int reserved = this.statusLabel.getWidth2() + (BrowserConfig.minDelay << 1);
      graphics.setClip(this.thumbX + textOffset, this.thumbY, this.width - reserved - this.thumbX - textOffset, itemHeight);
      if(this.fileName != null) {
         graphics.drawString(TextUtil.truncateText(this.fileName, this.font, this.width - reserved - this.thumbX - textOffset), this.thumbX + textOffset, this.thumbY, Graphics.TOP | Graphics.LEFT);
      }

      // The size line sits one font height plus minDelay below the name, and a zero size hides it.
      if(this.fileSize > 0) {
         graphics.drawString(BrowserHelper.formatSize(this.fileSize), this.thumbX + textOffset, this.thumbY + this.font.getHeight() + BrowserConfig.minDelay, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(0, 0, this.width, this.height);
      super.paint(graphics);
   }

   public PopupLabel getInputField() {
      return this.inputField;
   }

   /**
    * Lays out the top row left to right as input field, left button and, only when requested,
    * right button, then sets the thumbnail origin and base height from that row.
    */
   public void buildLayout(boolean showRightButton) {
      int left = 0;
      int top = 0;
      this.leftButton = new ActionButton(1);
      this.leftButton.setY(top);
      this.leftButton.setKey(UiStrings.getLabel(112));
      this.leftButton.setDefaultCommand(new TextSource("", 4, 1));
      this.leftButton.setAlignment((byte)1);
      this.leftButton.setKeyHandler(this);
      this.rightButton = new ActionButton(1);
      if(showRightButton) {
         this.rightButton.setY(top);
         this.rightButton.setKey(UiStrings.getLabel(113));
         this.rightButton.setAlignment((byte)1);
         this.rightButton.setDefaultCommand(new TextSource("", 4, 1));
         this.rightButton.setKeyHandler(this);
      }

      this.inputField = new PopupLabel(this);
      // The input field gets the width left after both buttons and six minDelay gaps, and a height
      // of one text line plus padding.
      this.inputField.setSize(this.getWidth2() - BrowserConfig.minDelay * 6 - this.leftButton.getWidth2() - this.rightButton.getWidth2(), this.font.getHeight() + 2 + BrowserConfig.minDelay * 2);
      this.inputField.setX(left);
      this.inputField.setY(top);
      this.inputField.invalidate(true);
      // With field width 150, minDelay 2 and left button width 40, the left button sits at 154 and
      // the right one at 150 + 8 + 40 = 198.
      this.leftButton.setX(this.inputField.getWidth2() + (BrowserConfig.minDelay << 1));
      this.rightButton.setX(this.inputField.getWidth2() + (BrowserConfig.minDelay << 2) + this.leftButton.getWidth2());
      this.leftButton.invalidate(true);
      this.rightButton.invalidate(true);
      this.addChild(this.inputField);
      this.addChild(this.leftButton);
      int rowBottom = top + (this.leftButton.getHeight2() + BrowserConfig.minDelay);
      this.statusLabel = new TextItem(UiStrings.getLabel(114), this.getWidth2());
      this.statusLabel.setForeColor(MainScreen.getTheme().linkColor);
      this.statusLabel.setDefaultCommand(new TextSource("", 4, 1));
      this.statusLabel.setKeyHandler(this);
      this.statusLabel.setAlignment((byte)1);
      this.statusLabel.invalidate(true);
      this.statusLabel.setX(this.getWidth2() - this.statusLabel.getWidth2() - BrowserConfig.minDelay);
      // The status label is aligned to the right edge and the bottom of the thumbnail row.
      this.statusLabel.setY(rowBottom + itemHeight - this.statusLabel.getHeight2());
      this.statusLabel.setSize(this.statusLabel.getWidth2(), this.statusLabel.getHeight2());
      // The label ignores actions until a file is loaded.
      this.statusLabel.setHasHandler(false);
      if(showRightButton) {
         this.addChild(this.rightButton);
      }

      this.addChild(this.statusLabel);
      this.thumbX = left;
      this.thumbY = rowBottom + BrowserConfig.minDelay;
      this.setBaseHeight(rowBottom);
      this.setHeight(rowBottom + BrowserConfig.minDelay);
      this.doLayout();
   }

   public void setBaseHeight(int height) {
      this.baseHeight = height;
   }

   // 按是否已选图片计算高度，并重新布局子项
   public void doLayout() {
      // With baseHeight 30, minDelay 2 and itemHeight 28 the height is 32 while empty and 62 once
      // loaded.
      this.height = this.baseHeight + BrowserConfig.minDelay + (this.loaded ? itemHeight + BrowserConfig.minDelay : 0);
      this.release();
   }

   /**
    * Null data is ignored; the path is dropped so getImageData returns these bytes, and bytes that
    * fail to decode are kept but shown with the placeholder.
    */
   public void onData(byte[] data, String name) {
      if(data != null) {
         this.sourcePath = null;
         this.imageData = data;

         try {
            this.fileSize = data.length;
            this.fileName = name;
            this.inputField.setLabelText(name);
            this.thumbnail = BrowserHelper.scaleImage(Image.createImage(data, 0, data.length), 50, itemHeight, false);
         } catch (Exception e) {
            this.thumbnail = this.placeholderImage;
         }

         // Only the first load grows the item; later loads replace the content in place.
         if(!this.loaded) {
            this.height += itemHeight + BrowserConfig.minDelay;
            this.screen.canFocusFrom(this, itemHeight + BrowserConfig.minDelay);
            this.loaded = true;
            this.statusLabel.setHasHandler(true);
         }

      }
   }

   /**
    * Clears all file state, shrinks the item by the thumbnail row if it was shown, hides the
    * status label and returns focus to the input field.
    */
   private void resetImage() {
      this.fileSize = 0;
      this.thumbnail = null;
      this.fileName = null;
      this.sourcePath = null;
      this.imageData = null;
      this.inputField.setValue((String)null);
      if(this.loaded) {
         this.height -= itemHeight + BrowserConfig.minDelay;
         this.screen.canFocusFrom(this, (itemHeight + BrowserConfig.minDelay) * -1);
         this.loaded = false;
      }

      this.statusLabel.setHasHandler(false);
      this.statusLabel.hide();
      this.inputField.show();
      this.requestFocus(this.inputField);
   }

   /**
    * Resets the item, then shows pendingPath if set, otherwise the standard error 13.
    */
   private void onLoadFailed() {
      this.resetImage();
      if(this.pendingPath == null) {
         BrowserHelper.showErrorMessage(13);
      } else {
         MessageBox.create(this.pendingPath, (byte)1, (byte)2);
         this.pendingPath = null;
      }

   }

   /**
    * Returns true when the path is accepted: image names under 20480 bytes get a decoded
    * thumbnail, larger ones and other names keep the placeholder. Size rejections go through
    * onLoadFailed, while a null path or name returns false without a reset.
    */
   public synchronized boolean loadFile(String path) {
      if(path == null) {
         return false;
      } else {
         // The name is the text after the last character 47; a path without one keeps the previous
         // fileName.
         int slash = path.lastIndexOf(47);
         if(slash >= 0) {
            this.fileName = path.substring(slash + 1);
         }

         if(this.fileName == null) {
            return false;
         } else {
            // Stored before the checks so an accepted file can be read later through getImageData.
            this.sourcePath = path;
            if(!this.fileName.endsWith(".jpeg") && !this.fileName.endsWith(".jpg") && !this.fileName.endsWith(".png")) {
               this.thumbnail = this.placeholderImage;
               this.imageData = null;
               this.fileSize = FileUtil.getFileSize(path);
               // A negative size counts as unreadable; for non-image names a zero size is
               // accepted.
               if(this.fileSize > this.maxSize || this.fileSize < 0) {
                  this.onLoadFailed();
                  return false;
               }
            } else {
               try {
                  this.fileSize = FileUtil.getFileSize(path);
                  // For images a zero size is also rejected, with UiStrings label 182 queued as
                  // the message.
                  if(this.fileSize > this.maxSize || this.fileSize <= 0) {
                     if(this.fileSize == 0) {
                        this.setPendingPath(UiStrings.getLabel(182));
                     }

                     this.onLoadFailed();
                     return false;
                  }

                  this.imageData = null;
                  // only small images are decoded for a thumbnail
                  if(this.fileSize < 20480) {
                     this.imageData = FileUtil.readBytes(path);
                     this.thumbnail = BrowserHelper.scaleImage(Image.createImage(this.imageData, 0, this.imageData.length), 50, itemHeight, false);
                  } else {
                     this.thumbnail = this.placeholderImage;
                  }
               } catch (Exception e) {
                  this.thumbnail = this.placeholderImage;
                  this.fileSize = FileUtil.getFileSize(path);
                  if(this.fileSize > this.maxSize || this.fileSize <= 0) {
                     if(this.fileSize == 0) {
                        this.setPendingPath(UiStrings.getLabel(182));
                     }

                     this.onLoadFailed();
                     return false;
                  }
               }

               this.repaint2();
            }

            // Height and loaded change even when findScreen returns null; only the screen notice
            // is skipped.
            if(!this.loaded) {
               this.height += itemHeight + BrowserConfig.minDelay;
               if(this.findScreen() != null) {
                  this.screen.canFocusFrom(this, itemHeight + BrowserConfig.minDelay);
               }

               this.loaded = true;
               this.statusLabel.setHasHandler(true);
            }

            return true;
         }
      }
   }

   /**
    * The left button starts a StartupTask on a new thread, the right button opens the snapshot
    * preview with this item as listener, and the status label drops the bytes and resets when the
    * input field holds a value.
    */
   public void onAction(TextSource source, Component item) {
      if(item == this.leftButton) {
         (new Thread(new StartupTask(this))).start();
      }

      if(item == this.rightButton) {
         SnapshotCanvas.getInstance().setListener(this);
         SnapshotCanvas.getInstance().startPreview();
      }

      if(item == this.statusLabel) {
         this.imageData = null;
         if(this.inputField.getValue() != null) {
            this.resetImage();
         }
      }

   }

   public void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Static accessors that give package classes the private browser page and filter mode.
    */
   static FileBrowserPage setFileBrowser(PhotoItem item, FileBrowserPage page) {
      item.fileBrowser = page;
      return page;
   }

   static byte getFilterMode(PhotoItem item) {
      return item.filterMode;
   }

   static FileBrowserPage getFileBrowser(PhotoItem item) {
      return item.fileBrowser;
   }

}
