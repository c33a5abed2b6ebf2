/*
 * Command listener that also gets item actions with their source component.
 */
package mellerix.ui;

import javax.microedition.lcdui.CommandListener;

public interface ItemActionListener extends CommandListener {
    void onAction(TextSource cmd, Component c);
}
