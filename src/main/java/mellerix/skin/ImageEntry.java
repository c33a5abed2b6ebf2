/*
 * Named rectangle in a skin image; borders exist only with a positive inner size.
 */
package mellerix.skin;

public class ImageEntry {
   public String name;
   public int x, y, width, height;
   public int innerX, innerY, innerWidth, innerHeight;

   public boolean hasBorders() {
      return innerWidth > 0 && innerHeight > 0;
   }
}
