/*
 * Builds a two-tab upload form: tab 0 takes a camera snapshot and tab 1 picks a local image
 * through a PhotoItem. The photo command opens SnapshotCanvas with this screen as listener, and
 * onData receives the bytes, keeps them and shows a scaled preview. The send command checks that
 * the current tab has image bytes and a file name. It then submits a form whose text value comes
 * from that tab's input field and whose item is this screen, which supplies "file", the file name
 * and the bytes. setOwnSoftKeys switches the left key between photo and send as tabs change and
 * images arrive.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.SnapshotCanvas;
import mellerix.net2.WmlPageParser;
import mellerix.ui2.ActionButton;
import mellerix.ui2.TextInputField;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PicUploadScreen
  extends TabbedScreen
  implements DataSource, ContentListener, ItemActionListener
{
  private int nextY;
  
  /**
   * Each of the three commands is compared by reference in onAction, so each must stay a single
   * instance.
   */
  private TextSource photoCommand = new TextSource(UiStrings.getLabel(113), 4, 1);
  
  private TextSource sendCommand = new TextSource(UiStrings.getLabel(127), 4, 1);
  
  private TextSource backCommand = new TextSource(UiStrings.getLabel(2), 3, 1);
  
  private TextInputField photoItem;
  
  private TextInputField localItem;
  
  private String fileName;
  
  /**
   * Byte length of the last snapshot, shown in the preview caption; -1 until one arrives.
   */
  private int fileSize;
  
  private Image previewImage;
  
  private byte[] imageData;
  
  /**
   * Preview area as x, y, width, height; width and height are the limits the snapshot is scaled
   * to.
   */
  private int[] previewBounds;
  
  PhotoItem uploadMenu;
  
  private static PicUploadScreen instance;
  
  static final String[] uploadSources = { "拍照上传", "本机上传" };
  
  public void updateSoftKeys()
  {
    setOwnSoftKeys();
  }
  
  /**
   * Each call resets any earlier instance and builds a fresh screen, so no captured image or field
   * text carries over.
   */
  public static PicUploadScreen getInstance()
  {
    if (instance != null) {
      instance.reset();
    }
    instance = new PicUploadScreen();
    
    return instance;
  }
  
  private PicUploadScreen()
  {
    super(new WidgetGroup(), 1, true, (byte)0, DxCommonBrowser.instance.getCurrentWindow(), uploadSources);
    
    this.nextY = 5;
    
    this.fileName = null;
    this.fileSize = -1;
    this.previewImage = null;
    this.imageData = null;
    this.previewBounds = new int[4];
    
    this.smoothScroll = false;
    setLabel("发图片");
    setFont(BrowserConfig.defaultFont);
    setLeftCommand(this.photoCommand);
    setRightCommand(this.backCommand);
    setKeyHandler(this);
    
    WidgetGroup content = getContent();
    WmlPageParser layouter = new WmlPageParser(this);
    layouter.layoutChildren(content, MainScreen.getInstance().getWidth() - 7, 0, 0);
    layouter.alignChildren(content, 4);
    // Content height is the laid-out gap plus a 5-pixel bottom margin, the same rule used when a
    // tab is first shown.
    content.setHeight(content.getGapY() + 5);
    
    release();
    
    this.previewBounds[0] = 10;
    // Reads photoItem, so addPhotoItems must already have run through layoutPages by this point.
    this.previewBounds[1] = (this.photoItem.getAbsoluteY() + this.photoItem.getHeight2() + 10);
    this.previewBounds[2] = (getWidth2() - 20);
    // The image height leaves room for the field, margins and one caption line plus 4 pixels,
    // which paint adds back. With a view height of 280, field height 30 and font height 16, this
    // gives 280-30-20-16-4 = 210, and paint clips to 230.
    this.previewBounds[3] = (getViewHeight() - this.photoItem.getHeight2() - 20 - getFont().getHeight() - 4);
  }
  
  protected void layoutPages()
  {
    super.layoutPages();
    
    // Each tab's items start at the tab page offset. Photo items go in first because addLocalItems
    // sizes its field with photoItem's font.
    this.nextY = super.pageOffset;
    
    addPhotoItems(super.pages[0].getContent());
    addLocalItems(super.pages[1].getContent());
  }
  
  private void addLocalItems(WidgetGroup content)
  {
    this.localItem = new TextInputField();
    this.localItem.setScrollable(true);
    this.localItem.setHasHandler(true);
    this.localItem.setTitle("title");
    this.localItem.setValue("");
    this.localItem.setTip("");
    this.localItem.setY(this.nextY);
    this.localItem.setX(5);
    // Height is one text line plus 2 pixels plus twice BrowserConfig.minDelay, matching the photo
    // field.
    this.localItem.setSize(this.width, this.photoItem.font.getHeight() + 2 + 2 * BrowserConfig.minDelay);
    this.nextY += this.localItem.getHeight2();
    this.localItem.invalidate(true);
    content.addChild(this.localItem);
    
    // nextY is reset so later rows start again from the top of the page.
    this.nextY = super.pageOffset;
    this.uploadMenu = new PhotoItem(this.width, false);
    this.uploadMenu.setFilterMode((byte)2);
    this.uploadMenu.setX(5);
    content.addChild(this.uploadMenu);
    
    content.invalidate(true);
  }
  
  private void addPhotoItems(WidgetGroup content)
  {
    boolean supportsCamera = true;
    
    this.nextY = super.pageOffset;
    if (supportsCamera)
    {
      this.photoItem = new TextInputField();
      this.photoItem.setScrollable(true);
      this.photoItem.setHasHandler(true);
      this.photoItem.setTitle("title");
      this.photoItem.setValue("");
      this.photoItem.setTip("");
      this.photoItem.setY(this.nextY);
      this.photoItem.setX(5);
      this.photoItem.setSize(this.width, this.photoItem.font.getHeight() + 2 + 2 * BrowserConfig.minDelay);
      this.nextY += this.photoItem.getHeight2();
      this.photoItem.invalidate(true);
      
      content.addChild(this.photoItem);
      content.invalidate(true);
    }
    // Always returns here; the name/button form below is never built.
    if (supportsCamera) {
      return;
    }
    int contentWidth = 0;
    int contentHeight = 0;
    
    TextInputField item = createItem("name", "title");
    
    ActionButton button = new ActionButton(1);
    
    button.setY(contentHeight);
    button.setKey(UiStrings.getLabel(112));
    button.setDefaultCommand(new TextSource("", 4, 1));
    button.setAlignment((byte)1);
    button.setKeyHandler(this);
    item.setX(BrowserConfig.minDelay << 2);
    button.setX((BrowserConfig.minDelay << 1) + item.getWidth2());
    
    button.invalidate(true);
    item.invalidate(true);
    
    content.addChild(item);
    
    content.invalidate(true);
  }
  
  private TextInputField createItem(String title, String tip)
  {
    TextInputField item = new TextInputField();
    item.setScrollable(true);
    item.setHasHandler(true);
    item.setTitle(title);
    item.setValue(tip);
    item.setTip(tip);
    item.setX(1);
    item.setY(this.nextY);
    item.setSize(this.width - 2, item.font.getHeight() + 2 + 2 * BrowserConfig.minDelay);
    // Advances nextY by the item's height so the next item stacks below it.
    this.nextY += item.getHeight2();
    this.content.setX(2);
    item.invalidate(true);
    this.content.addChild(item);
    return item;
  }
  
  public void onTick()
  {
    setOwnSoftKeys();
  }
  
  public void paint(Graphics g)
  {
    g.setFont(this.font);
    super.paint(g);
    
    if (super.tabs.selected2 == 0)
    {
      int orgX = g.getTranslateX();int orgY = g.getTranslateY();
      // Removes the current translation so the preview is drawn at absolute screen coordinates;
      // the translation is restored at the end.
      g.translate(-orgX, -orgY);
      
      int x = this.previewBounds[0];int y = this.previewBounds[1];int w = this.previewBounds[2];int h = this.previewBounds[3] + getFont().getHeight() + 4;
      g.setClip(x, y, w, h);
      
      // Before any snapshot, only a light grey outline of the preview area is drawn.
      if (null == this.previewImage)
      {
        g.setColor(13421772);
        g.drawRect(x, y, w - 1, h - 1);
      }
      else
      {
        g.drawImage(this.previewImage, x, y, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0);
        // The caption goes 3 pixels below the scaled image, in the strip that previewBounds keeps
        // free.
        g.drawString(BrowserHelper.formatSize(this.fileSize) + ", " + this.fileName, x + 3, y + 3 + this.previewImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      g.translate(orgX, orgY);
    }
  }
  
  public void onValue(byte action)
  {
    super.onValue(action);
    PageView page = super.pages[super.tabs.selected2];
    
    // A tab is laid out only on its first visit and is then marked; later visits only refresh.
    if (!super.tabs.isMarked())
    {
      super.tabs.mark();
      
      this.dirty = false;
      
      WidgetGroup content = page.getContent();
      WmlPageParser layouter = new WmlPageParser(this);
      layouter.layoutChildren(content, MainScreen.getInstance().getWidth() - 7, 0, 0);
      layouter.alignChildren(content, 4);
      content.setHeight(content.getGapY() + 5);
      
      MainScreen.getInstance().refresh();
    }
    else
    {
      MainScreen.getInstance().refresh();
    }
    onTick();
  }
  
  public String getReferrer()
  {
    return "//intenal/uploadpic";
  }
  
  public boolean handleKey(int keyCode)
  {
    System.out.println("keyReleased: " + getFocused());
    int action = MainScreen.getInstance().getGameAction(keyCode);
    // When nothing is focused, or the focused component is detached, left and right switch tabs
    // instead of being handled by the page.
    if ((getFocused() == null) || (isDetached(getFocused()))) {
      if (action == Canvas.LEFT)
      {
        moveSelection((byte)1);
        return true;
      }
      if (action == Canvas.RIGHT)
      {
        moveSelection((byte)2);
        return true;
      }
    }
    return super.handleKey(keyCode);
  }
  
  public boolean setOwnSoftKeys()
  {
    // Tab 1 always offers send because its image comes from uploadMenu, while tab 0 offers send
    // only once a snapshot exists.
    if (super.tabs.selected2 == 1)
    {
      setLeftCommand(this.sendCommand);
    }
    else if (null != this.imageData)
    {
      setLeftCommand(this.sendCommand);
    }
    else
    {
      setLeftCommand(this.photoCommand);
    }
    setRightCommand(this.backCommand);
    setKeyHandler(this);
    return true;
  }
  
  public void onAction(TextSource command, Component c)
  {
    if (command == this.photoCommand)
    {
      SnapshotCanvas.getInstance().setListener(this);
      SnapshotCanvas.getInstance().startPreview();
    }
    else if (command == this.backCommand)
    {
      // On the camera tab with a snapshot, back discards the snapshot and returns to the photo
      // command; otherwise it leaves the page.
      if ((super.tabs.selected2 == 0) && (null != this.imageData))
      {
        this.previewImage = null;
        this.imageData = null;
        System.gc();
        System.gc();
        setLeftCommand(this.photoCommand);
        setRightCommand(this.backCommand);
        repaint2();
      }
      else
      {
        DxCommonBrowser.instance.getCurrentWindow().goBack();
      }
    }
    else if (command == this.sendCommand)
    {
      boolean ready = false;
      
      if (super.tabs.selected2 == 0)
      {
        if (null != this.fileName) {
          if (null != this.imageData) {
            ready = true;
          }
        }
      }
      else if (null != this.uploadMenu.getImageData()) {
        // The file name is copied from uploadMenu here, and the send only goes ahead if it is
        // non-null.
        if (null != (this.fileName = this.uploadMenu.fileName)) {
          ready = true;
        }
      }
      if (!ready) {
        return;
      }
      // The form carries one text pair "title=value" from the current tab's field and this screen
      // as the file item.
      Vector values = new Vector(2);
      if (super.tabs.selected2 == 0)
      {
        String txt = this.photoItem.getTitle() + "=" + this.photoItem.getValue();
        values.addElement(txt);
      }
      else
      {
        String txt = this.localItem.getTitle() + "=" + this.localItem.getValue();
        values.addElement(txt);
      }
      Vector items = new Vector(2);
      items.addElement(this);
      
      DxCommonBrowser.instance.submitForm(BrowserConfig.lastUrl, c.cookieHost, this.cookieDomain, (byte)2, null, (byte)0, "utf-8", items, null, values);
    }
    else
    {
      getPageLoader().onAction(command, c);
    }
  }
  
  public void onData(byte[] buffer, String ext)
  {
    if (buffer == null) {
      return;
    }
    try
    {
      // The fields are set before decoding, so if createImage throws, imageData and fileName stay
      // set with no preview and the left key is not switched.
      this.previewImage = null;
      this.fileName = ext;
      this.fileSize = buffer.length;
      this.imageData = buffer;
      Image image = Image.createImage(buffer, 0, buffer.length);
      // The image is scaled to previewBounds width and height, and paint places the caption under
      // the scaled height.
      this.previewImage = BrowserHelper.scaleImage(image, this.previewBounds[2], this.previewBounds[3], false);
      setLeftCommand(this.sendCommand);
      repaint2();
    }
    catch (Exception exp)
    {
      exp.printStackTrace();
    }
  }
  
  public void commandAction(Command command, Displayable displayable) {}
  
  /**
   * Field name of the file part; getValue and getBytes give its file name and contents.
   */
  public String getTitle()
  {
    return "file";
  }
  
  public String getValue()
  {
    return this.fileName;
  }
  
  /**
   * Returns the snapshot bytes on tab 0 and uploadMenu's image bytes on tab 1.
   */
  public byte[] getBytes()
  {
    byte[] buffer = null;
    if (super.tabs.selected2 == 0) {
      buffer = this.imageData;
    } else {
      buffer = this.uploadMenu.getImageData();
    }
    return buffer;
  }
}
