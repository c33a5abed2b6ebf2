/*
 * Vertical list of TextItem children with one selection, tracked by index and by selected key.
 * Selecting an item unchecks the previous one, checks the new one, stores its value as the key and
 * calls every listener. An added item is selected without notification if its value matches the
 * stored key or it is already checked. Removal keeps the index on the same item or falls back to
 * the first one, and release stacks the children and sets the list height.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;
import mellerix.ui.Component;
import mellerix.ui.MainScreen;
import mellerix.ui.WidgetGroup;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListBox extends WidgetGroup {
    /**
     * Registered listeners, each kept once and called in the order added.
     */
    private Vector listeners = new Vector(2);
    protected Font font2;
    private String title;
    /**
     * -1 means no selection.
     */
    public int selectedIndex2 = -1;
    /**
     * Value of the selected item; clearChildren keeps it, so refilled items can be reselected by
     * value.
     */
    private String selectedKey;

    public ListBox() {
        font2 = MainScreen.getTheme().getFont();
    }

    public void addSelectionListener(SelectionListener l) {
        if (!listeners.contains(l)) listeners.addElement(l);
    }

    /**
     * Sum of the item heights; ComboBox uses it to size the drop-down.
     */
    public int getBorderWidth() {
        int i = 0;
        for (int f =0;f<children.size();f++) {
            i+=((TextItem)children.elementAt(f)).getHeight2();
        }
        return i;
    }

    public void setTitle(String s) {
        title = s;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only stores the size, with no relayout.
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public int getSelectedIndex() {
        return selectedIndex2;
    }

    public void setSelectedIndex(int i) {
        selectedIndex2 = i;
    }

    public TextItem getSelectedItem() {
        if (selectedIndex2 >= 0) return (TextItem) children.elementAt(selectedIndex2);
        return null;
    }

    public TextItem getItem(int index) {
        return (TextItem) children.elementAt(index);
    }

    public void activateSelected() {
        if (selectedIndex2 >= 0) {
            // An already focused child is hidden and then shown again; any other child is just
            // shown.
            Component c = (Component) children.elementAt(selectedIndex2);
            if (c.isSelected()) {
                c.hide();
            }
            c.show();
        }
    }

    public void selectIndex(int idx) {
        selectItem((TextItem) children.elementAt(idx), false);
    }

    public boolean isFocusable() {
        return false;
    }

    public void addItem(TextItem item) {
        item.parent = this;
        children.addElement(item);
        // Width grows to the widest item, and height adds up every item's height.
        if (item.getWidth2() > width) width = item.getWidth2();
        height += item.getHeight2();
        // Matching is by value, and a match is checked before the test below, so it becomes the
        // selection.
        if (selectedKey != null && selectedKey.equals(item.getValue())) {
            item.setChecked(true);
        }
        if (item.isChecked()) {
            // Selects without notification, which also unchecks the previously selected item.
            selectIndex(children.size()-1);
        }
        dirty = false;
    }

    public boolean removeItem(TextItem item) {
        item.parent = null;
        int index = children.indexOf(item);
        boolean removed = children.removeElement(item);
        if (item.isChecked()) {
            // the first of the items left is selected, none if no item is left
            selectedIndex2 = -1;
            setSelectedKey(null);
            if (!children.isEmpty()) {
                selectIndex(0);
            }
        } else if (index >= 0 && index < selectedIndex2) {
            // Removing an item before the selection shifts the index: with item 2 selected,
            // removing item 0 leaves index 1, still the same item.
            selectedIndex2--;
        }
        height -= item.getHeight2();
        dirty = false;
        return removed;
    }

    public void addChild(Component item) {
        addItem((TextItem)item);
    }

    public void addChildWithFlag(Component item, boolean flag) {
        addItem((TextItem)item);
    }

    public boolean removeChild(Component item) {
        return removeItem((TextItem)item);
    }

    public void clearChildren() {
        children.removeAllElements();
        // selectedKey is kept.
        selectedIndex2 = -1;
        height = 0;
        dirty = false;
    }

    public boolean hasSelection() {
        return selectedIndex2 >= 0;
    }

    public void release() {
        // Children start a quarter line height down and are stacked by their heights. The list
        // height is their total plus twice retryLimit plus one. For example, lineHeight 16 and
        // three 20-pixel items give p 64 and a height of 61 + 2·retryLimit.
        int p = BrowserConfig.lineHeight >> 2;

        for (int i = 0; i < children.size(); i++) {
            Component item = (TextItem) children.elementAt(i);
            item.setY(p);
            p += item.getHeight2();
        }
        setHeight(p - (BrowserConfig.lineHeight >> 2) + BrowserConfig.retryLimit * 2 + 1);
        super.release();
    }


    public void paint(Graphics g) {
        if (!everFocused) return;

        SkinManager theme = MainScreen.getTheme();

        // The translation and clip are saved so each child can be drawn in its own coordinates and
        // then restored.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        WidgetStyle style = SkinManager.getWidget(theme, "listbox");
        if (style != null && style.imageNames[0] != null) {
            BrowserHelper.drawBoxElement(g, theme, style, (byte) 0, 0,0, width, height);
        } else {
            g.setColor(theme.radioColor);
            g.fillRect(1, 1, width-2, height-2);
            g.fillRect(2, 2, width-3, height-3);

            g.setColor(theme.listBorderColor);
            g.drawRect(0, 0, width-2, height-2);
            g.drawRect(1, 1, width-4, height-4);

            g.setColor(theme.listBackColor);
            g.drawLine(width-1, 1, width-1, height-1);
            g.drawLine(1, height-1, width-1, height-1);
        }

        for (int i = 0; i < children.size(); i++) {
            TextItem item = (TextItem) children.elementAt(i);
            // Children outside the clip are skipped.
            if (item.intersects(cx, cy, cw, ch)) {
                int x = item.getX();
                int y = item.getY();
                g.clipRect(x, y, item.getWidth2(), item.getHeight2());
                g.translate(x, y);
                item.paint(g);

                // Undoes the child translation by the difference from the saved origin.
                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
                g.setClip(cx, cy, cw, ch);
            }
        }
    }


    public void selectAndNotify(TextItem item) {
        selectItem(item, true);
    }

    public void selectItem(TextItem item, boolean notify) {
        //handles both notifications and selection changes
        if (selectedIndex2 >= 0) {
            ((TextItem)children.elementAt(selectedIndex2)).setChecked(false);
        }
        // indexOf gives -1 for an item that is not a child; it is then checked and reported while
        // no index is selected.
        selectedIndex2 = children.indexOf(item);
        setSelectedKey(item.getValue());
        item.setChecked(true);
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            SelectionListener l = (SelectionListener) e.nextElement();
            // Listeners get the notify flag unchanged; ComboBox follows links only when it is
            // true.
            l.onSelect(item, notify);
        }
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public void setSelectedKey(String s) {
        selectedKey = s;
    }

}
