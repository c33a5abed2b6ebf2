/*
 * Sizes a widget group from its children: nested groups are laid out first, each child gets a
 * size, and the group grows to the furthest child edges unless it already has a size.
 */
package mellerix.ui;

public class DefaultLayoutRule implements LayoutRule {
   public static final DefaultLayoutRule INSTANCE = new DefaultLayoutRule();

   public void layout(WidgetGroup group) {
      int maxRight = 0;
      int maxBottom = 0;

      for(int index = 0; index < group.children.size(); ++index) {
         Component child = (Component)group.children.elementAt(index);
         if(child instanceof WidgetGroup) {
            ((WidgetGroup)child).style.layout((WidgetGroup)child);
         }

         int[] size = child.getSize();
         // A child without a size takes its offset pair as its size, so an offset of {40, 20}
         // gives width 40 and height 20.
         if(size == null) {
            size = child.getOffset();
            child.setSize(size[0], size[1]);
         }

         if(size != null) {
            child.width = size[0];
            child.height = size[1];
            int right = child.x + child.width;
            int bottom = child.y + child.height;
            if(right > maxRight) {
               maxRight = right;
            }

            if(bottom > maxBottom) {
               maxBottom = bottom;
            }
         }
      }

      // A group that already has a size keeps it; the children's bounds apply only when none is
      // set.
      int[] groupSize = group.getSizeCopy();
      if(groupSize == null) {
         groupSize = new int[]{maxRight, maxBottom};
         group.setSize(maxRight, maxBottom);
      }

      group.width = groupSize[0];
      group.height = groupSize[1];
   }
}
