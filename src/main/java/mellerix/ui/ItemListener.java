/*
 * Receives select, hold and release events for an indexed list item.
 */
package mellerix.ui;

public interface ItemListener {
   void onItemSelect(int index, Component item);

   boolean onItemHold(int index, Component item);

   void onItemRelease(int index, Component item);
}
