/*
 * A scrollable panel whose parent must be a ListBox. The right soft key detaches the panel from
 * the main screen. The left soft key removes the list's focused child. Other keys, and a left key
 * with nothing focused, go to the base panel.
 */
package mellerix.ui2;

import mellerix.ui.Component;
import mellerix.ui.MainScreen;
import mellerix.ui.ScrollablePanel;
import mellerix.ui.WidgetGroup;

public class ActionScreen extends ScrollablePanel {
    private ListBox owner;

    public ActionScreen(WidgetGroup parent, int id, boolean autoDismiss) {
        super(parent, id, autoDismiss);
        // The cast throws ClassCastException if the parent is not a ListBox.
        this.owner = (ListBox) parent;
    }

    public boolean handleKey(int keyCode) {
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            if (keyCode == MainScreen.softRightKey) {
                MainScreen.getInstance().detachItem(this);
                return true;
            }

            if (keyCode == MainScreen.softLeftKey) {
                Component child = this.owner.getFocused();
                if (child != null) {
                    this.owner.removeChild(child);
                    return true;
                }
            }
        }

        return super.handleKey(keyCode);
    }

    public void setFloating(boolean floating) {
        setShowDismiss(floating);
    }

    public void setFullScreen(boolean fullScreen) {
        setBarsVisible(!fullScreen, !fullScreen);
    }
}
