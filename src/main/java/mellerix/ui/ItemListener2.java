package mellerix.ui;

public interface ItemListener2 {
	public void onItemClick(int px, int py, Component c);
	public void onItemLongPress(int px, int py, Component c);
	public void onItemFocus(int px, int py, Component c);
}
