/*
 * Pointer drag, press and release callbacks for a component.
 */
package mellerix.ui;

public interface ItemListener2 {
	public void onItemDragged(int px, int py, Component c);
	public void onItemPressed(int px, int py, Component c);
	public void onItemReleased(int px, int py, Component c);
}
