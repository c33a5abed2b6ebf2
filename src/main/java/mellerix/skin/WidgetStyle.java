/*
 * Holds one widget's look as parsed from skin.xml, with every array indexed by state 0 to 3
 * (normal, hover, push, disable).
 */
package mellerix.skin;

public class WidgetStyle {
   public String widgetName;
   public String imageNames[] = new String[4];
   public byte vertFormats[] = new byte[4];
   public byte horzFormats[] = new byte[4];
   public int foreColors[], backColors[], borderColors[];
   public int gradientRanges[][];
   public byte gradientTypes[];
   public int ignoreFlags[];
   public int fillFlags[];

   /**
    * Unset slots read 0 and image names null, except backColors and gradientTypes, which start at
    * -1, so a missing backcolor comes through as -1 (0xFFFFFFFF).
    */
   public WidgetStyle() {
      foreColors = new int[4];
      backColors = new int[4];
      borderColors = new int[4];
      gradientRanges = new int[4][2];
      gradientTypes = new byte[4];
      ignoreFlags = new int[4];
      fillFlags = new int[4];
      for (int i = 0; i < 4; i++) {
         gradientTypes[i] = -1;
         vertFormats[i] = 0;
         horzFormats[i] = 0;
         foreColors[i] = 0;
         backColors[i] = -1;
         ignoreFlags[i] = 0;
         fillFlags[i] = 0;
      }
   }

}
