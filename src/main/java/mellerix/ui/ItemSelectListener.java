/*
 * Callback receiving the MessageBox in which an item was selected.
 */
package mellerix.ui;

public interface ItemSelectListener {

    void onItemSelected(MessageBox dialog);
}
