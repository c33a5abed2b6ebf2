/*
 * Callback a ListBox runs for each item selection, with its notify flag.
 */
package mellerix.ui2;

public interface SelectionListener {

	void onSelect(TextItem item, boolean notify);
}
