/*
 * Loads a named skin from class-path resources and exposes its colours, fonts and images to the
 * browser. loadSkinNamed reads imageset.xml into the static imageCache of named rectangles inside
 * one sprite sheet, loads that sheet into skinImage, then reads skin.xml into the static
 * widgetCache of WidgetStyle objects keyed by widget name. applyWidgetStyles then copies selected
 * per-widget colours and sizes over the instance defaults and crops a few icons from the sheet via
 * getWidgetImage. The image set must be parsed before the sheet is loaded and before styles are
 * applied, because both need imageFileName and imageCache. The caches and several images are
 * static, so a load on any instance changes what every instance reads from them.
 */
package mellerix.skin;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.ui.ProgressBar;
import mellerix.xml.XmlAttributes;
import mellerix.xml.XmlParseException;
import mellerix.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class SkinManager
{
   /**
    * Traces: with BrowserConfig.fontSize 16, a code of 64 returns 0, and with any other fontSize
    * it returns 8; a code of 192 returns 0 when fontSize is 8 and 16 otherwise; every other code,
    * 128 included, returns fontSize unchanged. The values 0, 8 and 16 are the MIDP Font size
    * constants medium, small and large.
    */
   public int alignForKey(int sizeCode)
   {
      if (sizeCode == 64)
      {
         return BrowserConfig.fontSize == 16 ? 0 : 8;
      }
      return sizeCode == 128 ? BrowserConfig.fontSize :
             sizeCode == 192 ? (BrowserConfig.fontSize == 8 ? 0 : 16) : BrowserConfig.fontSize;
   }

   /**
    * Maps BrowserConfig.fontSize to a prebuilt font: 8 gives smallFontNormal, 0 gives tinyFont
    * (built with size 0, medium), 16 gives largeFont, and any other value falls back to
    * defaultFont.
    */
   public Font getFont()
   {
      return BrowserConfig.fontSize == 8 ? this.smallFontNormal :
             BrowserConfig.fontSize == 0 ? this.tinyFont :
             BrowserConfig.fontSize == 16 ? this.largeFont : this.defaultFont;
   }

   /**
    * Loads logo.png under BrowserConfig.pathSeparator once and keeps it in the static logoCache;
    * if loading throws IOException the cache stays null and the next call tries again.
    */
   public Image getLogo()
   {
      if (logoCache == null)
      {
         try
         {
            logoCache = Image.createImage(new StringBuffer().append(BrowserConfig.pathSeparator).append("logo.png").toString());
         }
         catch (IOException e)
         {
         }
      }
      return logoCache;
   }

   public Image getPlaceholderImage()
   {
      return null;
   }

   public Image getBackgroundImage()
   {
      return null;
   }

   /**
    * Returns true once both XML files and the sprite sheet load; on any exception it retries with
    * the skin named default and returns false if that fails too. A null name goes straight to the
    * default path.
    */
   public boolean loadSkinNamed(String name)
   {
      String path;
      if (name == null)
      {
         path = new StringBuffer().append(BrowserConfig.pathSeparator).append("skin/default/").toString();
      }
      else
      {
         path = new StringBuffer().append(BrowserConfig.pathSeparator).append("skin/").append(name).append("/").toString();
      }
      InputStream stream = null;
      try
      {
         // imageset.xml is read first because it sets imageFileName, which names the sprite sheet
         // loaded next, and fills imageCache, which applyWidgetStyles reads later.
         stream = this.getClass().getResourceAsStream(new StringBuffer().append(path).append("imageset.xml").toString());
         this.parseImageSet(stream);
         stream.close();
         skinImage = Image.createImage(new StringBuffer().append(path).append(this.imageFileName).toString());
         // Per-skin state is reset before skin.xml is parsed, so a skin whose skin element lacks a
         // name or ignorefontcolor attribute does not inherit the previous skin's title or flag.
         this.titleBarImage = null;
         this.bottomBarImage = null;
         this.dateIcon = null;
         ignoreFontColor = false;
         skinTitle = "";
         stream = this.getClass().getResourceAsStream(new StringBuffer().append(path).append("skin.xml").toString());
         this.parseSkinXml(stream);
         stream.close();
         // If any earlier step throws, this is skipped for the path, though imageCache and
         // widgetCache may already hold entries from the partly read files.
         this.applyWidgetStyles();
         return true;
      }
      catch (Exception e)
      {
        try
        {
           stream.close();
        }
        catch (Exception ce)
        {
        }
        // The fallback stops on any path ending in default/, so the recursion is at most one level
        // deep.
        if (!path.endsWith("default/"))
        {
            return loadSkinNamed("default");
        }
        else
            return false;
      }
   }

   /**
    * Looks up the widget's normal-state image name (index 0), finds its outer rectangle in
    * imageCache and crops that area from skinImage. Returns null when the widget or its image
    * entry is missing, or when the crop throws, since that exception is swallowed.
    */
   public Image getWidgetImage(SkinManager skin, String name)
   {
      WidgetStyle style = (WidgetStyle)widgetCache.get(name);
      Image image = null;
      if (style != null)
      {
         ImageEntry entry = (ImageEntry)imageCache.get(style.imageNames[0]);
         if (entry != null)
         {
            try
            {
               image = BrowserHelper.cropImage(skinImage, entry.x, entry.y, entry.width, entry.height, true);
            }
            catch (Exception e)
            {
            }
         }
      }
      return image;
   }

   /**
    * Pulls values from a fixed list of widgets, mostly from state 0 (normal); link also reads
    * state 1 (hover). A widget absent from widgetCache leaves its fields at their current values,
    * while a widget present but lacking backcolor yields -1 from WidgetStyle's default.
    */
   private void applyWidgetStyles() {
      if(widgetCache == null)
          return;

      WidgetStyle style = (WidgetStyle)widgetCache.get("screen");
      if(style != null) {
         this.screenColor = style.backColors[0];
         this.zeroValue = style.foreColors[0];
      }

      style = (WidgetStyle)widgetCache.get("page");
      if(style != null) {
         this.pageColor = style.backColors[0];
         // Both page background fields end up equal to the page widget's normal back colour.
         this.pageBackColor = this.pageColor;
         this.pageBackColor2 = style.backColors[0];
      }

      style = (WidgetStyle)widgetCache.get("dialog");
      if(style != null)
         this.dialogBackColor = style.foreColors[0];

      style = (WidgetStyle)widgetCache.get("processbar");
      if(style != null) {
         this.processBarValue = style.foreColors[0];
      }

      style = (WidgetStyle)widgetCache.get("processbar_bg");
      if(style != null) {
         this.processBarBackColor = style.backColors[0];
      }

      style = (WidgetStyle)widgetCache.get("link");
      if(style != null) {
         // link supplies two states: its normal fore colour goes to linkAlpha, its hover fore and
         // back colours to pageWhiteColor and linkAlphaBack.
         this.linkAlpha = style.foreColors[0];
         this.pageWhiteColor = style.foreColors[1];
         this.linkAlphaBack = style.backColors[1];
      }

      style = (WidgetStyle)widgetCache.get("titlebar");
      if(style != null) {
         progressColor = style.foreColors[0];
      }

      style = (WidgetStyle)widgetCache.get("bottombar");
      if(style != null) {
         this.bottomBarColor = style.foreColors[0];
         this.bottomBarTextColor = style.backColors[0];
      }

      style = (WidgetStyle)widgetCache.get("preread");
      if(style != null) {
         this.screenBackColor = style.foreColors[0];
      }

      style = (WidgetStyle)widgetCache.get("scrollbar_bg");
      if(style != null) {
         this.scrollbarBackColor = style.foreColors[0];
      }

      // The home menu icon's size drives iconWidth, iconHeight and lineHeight; an entry 32 pixels
      // tall gives lineHeight 42. Without the widget or its image entry, the static defaults of 50
      // and the current lineHeight stay.
      style = (WidgetStyle)widgetCache.get("icon_menu_home");
      if(style != null) {
         ImageEntry entry = (ImageEntry)imageCache.get(style.imageNames[0]);

         if(entry != null) {
            iconWidth = entry.width;
            iconHeight = entry.height;
            lineHeight = iconHeight + 10;
         }
      }

      style = (WidgetStyle)widgetCache.get("menu_item");
      if(style != null) {
         this.menuItemPadding = style.foreColors[0];
         this.menuItemBackColor = style.foreColors[1];
      }

      style = (WidgetStyle)widgetCache.get("menu");
      if(style != null) {
         menuBackColor2 = style.backColors[0];
      }

      // titlebar is looked up a second time for its image; titleHeight only grows here, so with
      // titleHeight 25 a 20-pixel image leaves it unchanged and a 30-pixel one raises it to 30.
      style = (WidgetStyle)widgetCache.get("titlebar");
      if(style != null) {
         ImageEntry entry = (ImageEntry)imageCache.get(style.imageNames[0]);
         if(entry != null && entry.height > titleHeight)
         {
             titleHeight = entry.height;
         }
      }

      // Icons are cropped after the colours are set; each becomes null if its widget or image is
      // missing from this skin.
      symbolIcon = getWidgetImage(this, "symbol");
      dateIcon = getWidgetImage(this, "date_icon");
      linkGroupIcon = getWidgetImage(this, "linkgroup_sharp");
      searchIcon = getWidgetImage(this, "search_icon");

      // ProgressBar.barImage is cleared so no image from the previous skin stays referenced there,
      // and System.gc then asks the VM to reclaim the dropped images.
      ProgressBar.barImage = null;

      System.gc();
   }

   /**
    * Only the name attribute is kept; it becomes the imageCache key when the image element closes.
    */
   private void readImageName(XmlAttributes attrs, ImageEntry entry)
   {
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("name"))
         {
            entry.name = attrValue;
            continue;
         }
      }
   }

   /**
    * Returns {x, y, w, h} in that order, parsed as decimal; an absent or unparsable attribute
    * stays 0, so x="4" w="abc" gives {4, 0, 0, 0}.
    */
   private int[] readRect(XmlAttributes attrs)
   {
      int count = attrs.getAttributeCount();
      int[] ar = new int[4];
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("w")) {
            ar[2] = parseIntOr(attrValue, 10);
            continue;
         }
         if (attrName.equals("h")) {
            ar[3] = parseIntOr(attrValue, 10);
            continue;
         }
         if (attrName.equals("x")) {
            ar[0] = parseIntOr(attrValue, 10);
            continue;
         }
         if (!attrName.equals("y"))
            continue;
         ar[1] = parseIntOr(attrValue, 10);
      }
      return ar;
   }

   /**
    * Builds one ImageEntry per image element: the start tag creates it and reads its name, nested
    * exrect and inrect tags fill the outer and inner rectangles, and the end tag stores it in
    * imageCache, replacing any entry of the same name. Hashtable rejects null keys, so an image
    * without a name throws and makes loadSkinNamed fall back.
    */
   private void parseImageSet(InputStream stream) throws XmlParseException, IOException {
      XmlParser parser = new XmlParser();
      parser.setInput(stream, "utf-8");
      int eventType = parser.getEventType();
      ImageEntry entry = null;
      // event types: 1 = end of document, 2 = start tag, 3 = end tag
      for (; eventType != 1; eventType = parser.next())
      {
         String tag = parser.getName();
         if (eventType == 2)
         {
            // Only the imagefile attribute of imageset is kept; if it appears more than once, the
            // last value wins.
            if (tag.equals("imageset"))
            {
               int count = parser.getAttributeCount();
               for (int i = 0; i < count; ++i)
               {
                  String attrName = parser.getAttributeName(i);
                  String attrValue = parser.getAttributeValue(i);
                  if (!attrName.equals("imagefile"))
                     continue;
                  this.imageFileName = attrValue;
               }
            }
            else if (tag.equals("image"))
            {
               entry = new ImageEntry();
               readImageName(parser, entry);
            }
            else if (tag.equals("exrect"))
            {
               // exrect or inrect before any image element is ignored because entry is still null.
               if (entry != null)
               {
                  int[] rect = readRect(parser);
                  entry.x = rect[0];
                  entry.y = rect[1];
                  entry.width = rect[2];
                  entry.height = rect[3];
               }
            }
            else if (tag.equals("inrect") && entry != null)
            {
               int[] rect = readRect(parser);
               entry.innerX = rect[0];
               entry.innerY = rect[1];
               entry.innerWidth = rect[2];
               entry.innerHeight = rect[3];
            }
         }
         else if (eventType == 3 && tag.equals("image") && entry != null)
         {
            imageCache.put(entry.name, entry);
         }
      }
    }

   /**
    * start and end are hex colours stored per state as {start, end}; type is decimal and narrowed
    * to a byte, so 300 becomes 44.
    */
   private void readGradient(XmlAttributes attrs, WidgetStyle style, byte state)
   {
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("start")){
            style.gradientRanges[state][0] = parseIntOr(attrValue, 16);
            continue;
         }
         if (attrName.equals("end")){
            style.gradientRanges[state][1] = parseIntOr(attrValue, 16);
            continue;
         }
         if (!attrName.equals("type"))
            continue;
         style.gradientTypes[state] = (byte)parseIntOr(attrValue, 10);
      }
   }

   /**
    * Fills the slot of the current state from the image element inside a widget: name refers to an
    * imageCache entry, the two formats are decimal bytes, and ignore and fill are decimal ints.
    */
   private void readWidgetAttrs(XmlAttributes attrs, WidgetStyle style, byte state)
   {
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("name")){
            style.imageNames[state] = attrValue;
            continue;
         }
         if (attrName.equals("vertformat")){
            style.vertFormats[state] = (byte)parseIntOr(attrValue, 10);
            continue;
         }
         if (attrName.equals("horzformat")){
            style.horzFormats[state] = (byte)parseIntOr(attrValue, 10);
            continue;
         }
         if(attrName.equals("ignore")){
            style.ignoreFlags[state] = parseIntOr(attrValue, 10);
            continue;
         }
         if(attrName.equals("fill")){
            style.fillFlags[state] = parseIntOr(attrValue, 10);
            continue;
         }
      }
   }

   /**
    * Colour values are read as bare hex digits, so forecolor="FF0000" gives 16711680; a prefix
    * such as # fails to parse and yields 0.
    */
   private void readColors(XmlAttributes attrs, WidgetStyle style, byte state)
   {
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("forecolor")){
            style.foreColors[state] = parseIntOr(attrValue, 16);
            continue;
         }
         else if (attrName.equals("backcolor")){
            style.backColors[state] = parseIntOr(attrValue, 16);
            continue;
         }
         else if (attrName.equals("bordercolor")){
            style.borderColors[state] = parseIntOr(attrValue, 16);
            continue;
         }
      }
   }

   /**
    * The name read here becomes the widgetCache key when the widget element closes.
    */
   private void readWidgetName(XmlAttributes attrs, WidgetStyle style)
   {
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("name"))
         {
            style.widgetName = attrValue;
            continue;
         }
      }
   }

   /**
    * ignorefontcolor turns the static flag on only for the exact value 1; any other value leaves
    * it false, as loadSkinNamed reset it.
    */
   private void readSkinAttrs(XmlAttributes attrs) {
      int count = attrs.getAttributeCount();
      for (int i = 0; i < count; ++i)
      {
         String attrName = attrs.getAttributeName(i);
         String attrValue = attrs.getAttributeValue(i);
         if (attrName.equals("name")){
            skinTitle = attrValue;
            continue;
         }
         if (attrName.equals("ignorefontcolor") && attrValue.equals("1"))
         {
            ignoreFontColor = true;
            continue;
         }

      }
   }

   /**
    * state carries across tags: a normal, hover, push or disable tag selects the slot, and later
    * image and gradient tags write into that slot until another state tag appears; a new widget
    * tag resets it to 0. Each widget is stored in widgetCache on its end tag under widgetName, so
    * a later widget with the same name replaces the earlier one.
    */
   private void parseSkinXml(InputStream stream) throws XmlParseException, java.io.IOException
   {

      XmlParser parser = new XmlParser();
      parser.setInput(stream, "utf-8");
      int eventType = parser.getEventType();

      WidgetStyle style = null;
      // index of the widget state: 0 normal, 1 hover, 2 push, 3 disable
      byte state = 0;
      // event types: 1 = end of document, 2 = start tag, 3 = end tag
      for (; eventType != 1; eventType = parser.next())
      {
         String tag = parser.getName();

         switch (eventType) {
         case 2:
             if (tag.equals("skin")) {
                 readSkinAttrs(parser);
             }
             else if (tag.equals("widget")) {
                 style = new WidgetStyle();
                 readWidgetName(parser, style);
                 state = 0;
             }
             else if (tag.equals("normal")) {
                 state = 0;
                 readColors(parser, style, state);
             }
             else if (tag.equals("hover")) {
                 state = 1;
                 readColors(parser, style, state);
             }
             else if (tag.equals("push")) {
                 state = 2;
                 readColors(parser, style, state);
             }
             else if (tag.equals("disable")) {
                 state = 3;
                 readColors(parser, style, state);
             }
             else if (tag.equals("image")) {
                 readWidgetAttrs(parser, style, state);
             }
             else if (tag.equals("gradient")) {
                 readGradient(parser, style, state);
             } break;
         case 3:
             if (tag.equals("widget") && style != null) {
                 widgetCache.put(style.widgetName, style);
             }
         }
      }

   }

   /**
    * Parses zero in radix val and returns 0 when it is not a valid number, so parseIntOr("1a", 16)
    * is 26 and parseIntOr("1a", 10) is 0. A null string also raises NumberFormatException and
    * gives 0.
    */
   private int parseIntOr(String zero, int val){
       int ret = 0;
       try{
           ret = Integer.parseInt(zero, val);
       }
       catch(NumberFormatException nfe){
       }
       return ret;
   }

   /**
    * Reads the static widgetCache, so the result reflects the most recent skin load on any
    * instance; null when no widget of that name was parsed.
    */
   public static WidgetStyle getWidget(SkinManager skin, String name)
   {
      Object o = widgetCache.get(name);
      if(o != null)
          return (WidgetStyle)o;
      else
          return null;
   }

   /**
    * Shared by all instances; skinImage is the sprite sheet that every cropped icon comes from.
    */
   public static Image skinImage;
   public static Image symbolIcon;
   public static Image linkGroupIcon;
   public static Image searchIcon;
   /**
    * Defaults until a skin provides an icon_menu_home image.
    */
   public static int iconWidth = 50;
   public static int iconHeight = 50;
   private static Image logoCache;

   public Image titleBarImage;
   public Image bottomBarImage;
   /**
    * Set from the imageset element before the sprite sheet is loaded.
    */
   public String imageFileName;
   public int loadCounter;
   public Image dateIcon;

   /**
    * Field initializers run before this body, so loadSkin starts from the defaults below and
    * overwrites some of them; the copy into BrowserConfig therefore uses the heights after the
    * skin is applied.
    */
   public SkinManager()
   {
      loadSkin();
      if(BrowserConfig.keepHistory == false)
      {
          BrowserConfig.retryTimes = titleHeight;
          BrowserConfig.pageStage = lineHeight;
      }

   }

   /**
    * With BrowserConfig.enabled, the name comes from pendingRequests at index requestCounter; an
    * index out of range or a non-String element falls back to default. The boolean from
    * loadSkinNamed is not used here.
    */
   public void loadSkin()
   {
      String skinName = "default";
      if(BrowserConfig.enabled)
      {
         try
         {
            skinName = (String)BrowserConfig.pendingRequests.elementAt(BrowserConfig.requestCounter);
         }
         catch(Exception e)
         {
            skinName = "default";
         }

      }
      loadSkinNamed(skinName);
   }

   /**
    * Reset at each skin load and set from the skin element's attributes.
    */
   public static boolean ignoreFontColor = false;
   public static String skinTitle = "";

   /**
    * Defaults for colours and sizes; loading a skin changes only the fields applyWidgetStyles maps
    * from widgets.
    */
   public int darkTextColor = 1184274;
   public int panelColor = 2771320;
   public int separatorColor = 8495827;
   public int fontColor = 1184274;
   public int disabledColor = 6710886;
   public int shadowColor = 3827367;
   public int hoverColor = 13421772;
   public int normalTextColor = 1184274;
   public int bottomBarColor = 13421772;
   public int bottomBarTextColor = -1;
   /**
    * Font.getFont(0, 0, 8) is the MIDP system face, plain style, small size.
    */
   public Font smallFont = Font.getFont(0, 0, 8);
   public Font mediumFont = Font.getFont(0, 0, 8);
   public int titleTextColor = 0x0;
   public int titleShadowColor = 0x0;
   public int titleBackColor = -1;
   public int menuBackColor = -1;
   public int menuPadding = 4;
   public int menuGap = 2;
   public int selectedTextColor = 0x0;
   public int selectedBackColor = 0x0;
   public int screenBackColor = 0x00DD00;    /* preread */
   public int scrollbarBackColor = 0xA1AECE; /* scrollbar_bg */
   public int pageBackColor = 0xD9EAFD;       /* page */
   public int dialogColor = 0x0;
   public int whiteColor2 = 0xFFFFFF;
   public int zeroColor = 0x000000;
   public int whiteColor3 = 0xFFFFFF;
   public int zeroColor2 = 0x000000;
   public int zeroColor5 = 0x000000;
   public int buttonTextColor = 0xFFFFFF;
   public int errorColor = 0xFF0000;
   public int alertColor = 0xFF0000;
   public int linkColor = 65535;
   public int accentColor = 8495827;
   public int accentTextColor = 16777215;
   public int shadeColor = 0;

   public int iconTintColor = 0xFFFFFF;
   public int zeroColor3 = 0;
   public int zeroColor4 = 0;
   public int borderWidth = 1;
   public int textSize = 32;
   public int captionColor = 0xFFFFFF;
   public int captionBackColor = 0x000000;
   public int captionShadowColor = 0x000000;
   public int progressColor = 13421772;       // titlebar

   /**
    * These final fonts are the ones getFont chooses from by BrowserConfig.fontSize.
    */
   public final Font smallFontNormal = Font.getFont(0, 0, 8);
   public final Font tinyFont = Font.getFont(0, 0, 0);
   public final Font largeFont = Font.getFont(0, 0, 16);

   public Font headerFont = Font.getFont(0, 0, 8);
   public Font footerFont = Font.getFont(0, 0, 8);
   public Font defaultFont = Font.getFont(0, 0, 8);
   public int marginX = 0;
   public int marginY = 0;
   public int softKeyColor = 3958691;
   public int softKeyBorderColor = 3695005;
   public int softKeyHeight = 8;
   public int softKeyGap = 4;
   public int softKeyWidth = 30;
   /**
    * Computed from smallFont, which is declared above and so already set; applyWidgetStyles may
    * raise titleHeight and replace lineHeight.
    */
   public int titleHeight = smallFont.getHeight() + 5;
   public int lineHeight = smallFont.getHeight() + 5;
   public int toolbarColor = 10066329;
   public int toolbarTextColor = 16777215;
   public int tabColor = 10066329;
   public int tabHighlightColor = 16777153;
   public int tabTextColor = 14213873;
   public int inputColor = 10066329;
   public int[] inputGradient = {16773301, 16766773};
   public int checkColor = 10066329;
   public int[] checkGradient = {15265527, 13293805};
   public int radioColor = 14213873;
   public int radioBorderColor = 8495827;
   public int[] sliderGradient = {14279666, 9350359};
   public int sliderColor = 8495827;
   public int[] buttonGradient = {16772519, 16766511};
   public int buttonColor = 13937672;
   public int dialogBackColor = 0;            // dialog
   public int[] dialogGradient = {16241733, 13937672};
   public int listColor = 10066329;
   public int listBackColor = 13421772;
   public int[] listGradient = {15265527, 13293805};
   public int listBorderColor = 3629213;
   public int listSelectColor = 13421772;
   public int listTextColor = 16777215;
   public int listHeaderColor = 8495827;
   public int listHeaderTextColor = 16777215;
   public int[] listHeaderGradient = {16773038, 16766511};
   public int[] tableGradient = {15265527, 13162476};
   public int[] tableStripeGradient = {13421772, 16777215};
   public int tableColor = 10066329;
   public int tableBorderColor = 3629213;
   public int tableBackColor = 13421772;
   public int tableZeroColor = 0;
   public int tableLineColor = 13421772;
   public int tableZero2Color = 0;
   public int[] tabGradient = {16241733, 13937672};
   public int tabSelectColor = 13937672;
   public int[] tabSelectGradient = {16766511, 16773301};
   public int menuTextColor = 10066329;
   public int menuZeroColor = 0;
   public int menuItemColor = 10066329;
   public int menuItemHighlight = 16770165;
   public int menuItemZero = 0;
   public int[] menuItemGradient = {16773301, 16766511};
   public int[] menuItemBorderGradient = {15265527, 13162476};
   public int hintColor = 13421772;
   public int hintBorderColor = 3629213;
   public int hintBackColor = 15529215;
   public int blockHeight = 15529215; // background colour of a full-width tab block
   public int[] hintGradient = {15265527, 13293805};
   public int hintTextColor = 5855577;
   public int hintBorder2Color = 3629213;
   public int[] focusGradient = {15265527, 13293805};
   public int focusColor = 12434877;
   public int focusBorderColor = 3629213;
   public int[] focusFillGradient = {15397370, 14346229};
   public int selectTextColor = 10066329;
   public int selectBackColor = 12835562;
   public int[] selectGradient = {15265527, 13162476};
   public int selectBorderColor = 3629213;
   public int selectZeroColor = 10066329;
   public int selectDarkColor = 1184274;
   public int pressColor = 13228008;
   public int pressBorderColor = 9152982;
   public int pressTextColor = 16777215;
   public int pressZeroColor = 0;
   /**
    * screenColor and pageColor are replaced by the back colours of the screen and page widgets
    * when the skin defines them.
    */
   public int screenColor = 4615331;
   public int pageColor = 4944555;
   public int pageTextColor = 1184274;
   public int pageHighlightColor = 16241733;
   public int[] pageGradient = {7434609, 3487029};
   public int[] pageBorderGradient = {7434609, 3487029};
   public int[] pageFillGradient = {16768339, 14923782};
   public int[] pageLightGradient = {16777215, 15658734};
   public int pageAltColor = 15055628;
   public int pageAlt2Color = 14540253;
   public int[] pageFrameGradient = {15265527, 13293805};
   public int[] pageFrameGradient2 = {13293805, 15265527};
   public int[] pageShadeGradient = {7772622, 5077950};
   public int pageShadeColor = 4613783;
   public int pageShade2Color = 9152982;
   public int pageDarkColor = 2771320;
   public int pageDark2Color = 725534;
   public int pageLineColor = 10596046;
   public int pageBackColor2 = 16777215;
   public int pageBorder2Color = 3629213;
   public int pageSoftColor = 14606046;
   public int pageWarmColor = 16768339;
   public int pageWhiteColor = 16777215;
   /**
    * zeroValue is replaced by the screen widget's normal fore colour; zeroValue2 is not touched by
    * skin loading.
    */
   public int linkAlpha = 153/* link */, linkAlphaBack = 153, zeroValue = 0, zeroValue2 = 0;
   public int[] iconGradient = {7237230, 3881787};
   public int iconColor = 10197915;

   public int menuItemBackColor = 13421772; // menu_item
   public int menuItemPadding = 0;

   public int menuBackColor2 = 13421772; // menu
   public int menuBorderColor = 10066329;
   public int menuSelectColor = 10066329;
   public int menuZero2Color = 0;
   public int menuZero3Color = 0;

   public int menuShadowColor = 3355443;

   /**
    * Of the process bar fields, only processBarBackColor and processBarValue are replaced from
    * widgets.
    */
   public int processBarBackColor = 16777215;   // processbar_bg
   public int processBarColor = 13937672;
   public int processBarBorderColor = 1184274;
   public int processBarTextColor = 16570958;
   public int processBarHighlight = 14069260;
   public int processBarValue = 0;          // processbar
   public int processBarFill = 10066329;

   /**
    * imageCache maps image names to ImageEntry rectangles within skinImage, and widgetCache maps
    * widget names to WidgetStyle. Nothing here clears them, so names a newly loaded skin does not
    * redefine keep the previous skin's entries.
    */
   public static Hashtable imageCache = new Hashtable(20);
   public static Hashtable widgetCache = new Hashtable(20);

}
