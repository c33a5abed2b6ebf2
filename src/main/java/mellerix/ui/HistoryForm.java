/*
 * Keeps one history of entered strings, shared by every instance, and shows it as a form with one
 * button item per entry in list order. Choosing an item opens a text box for editing. Saving
 * writes the new text into both the item and the shared list at the same position. When the
 * current page has a focused text input, items can also paste their text into it. Static methods
 * append entries, read them and return the most recently added one.
 */
package mellerix.ui;

import mellerix.UiStrings;
import mellerix.browser.MemoryUtil;
import mellerix.ui2.BaseItem;
import mellerix.ui2.TextInputField;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class HistoryForm implements CommandListener, ItemCommandListener {
    public Form form;
    public Command backCommand = new Command(UiStrings.getLabel(1), Command.OK, 1);
    public Command cancelCommand = new Command(UiStrings.getLabel(13), Command.CANCEL, 2);
    public Command useCommand = new Command(UiStrings.getLabel(21), Command.CANCEL, 3);
    public Command editCommand = new Command(UiStrings.getLabel(9), Command.CANCEL, 4);
    public Command clearCommand = new Command(UiStrings.getLabel(39), Command.CANCEL, 5);
    public Command saveCommand = new Command(UiStrings.getLabel(1), Command.OK, 1);
    public Command cancelEditCommand = new Command(UiStrings.getLabel(2), Command.CANCEL, 1);
    private TextBox editBox;
    private BaseItem target;
    private StringItem editingItem;
    private static String lastEntry;
    /**
     * Static, so every form built later shows the same entries. The initial capacity of 5 is no
     * limit, because a Vector grows as add appends.
     */
    private static Vector entries = new Vector(5);

    public HistoryForm() {
        form = new Form(UiStrings.getLabel(185));
        // an entry is pasted into the text field that has the focus on the page
        Component page = MainScreen.getInstance().getFirstItem();
        // target is looked up once, here, and only when the first item is a browser page whose
        // focused item is a text input. Otherwise it stays null and no item gets useCommand.
        if (page instanceof BrowserPage && ((BrowserPage) page).getFocused() instanceof TextInputField) {
            target = (BaseItem) ((BrowserPage) page).getFocused();
        }
        // Items are appended in the list's own order, so form index i holds element i of entries;
        // the save branch relies on this match.
        for (Enumeration enumeration = entries.elements(); enumeration.hasMoreElements();) {
            String str = (String) enumeration.nextElement();
            StringItem si = new StringItem(null, str, Item.BUTTON);
            si.setDefaultCommand(editCommand);
            if (target != null) {
                si.addCommand(useCommand);
            }
            si.setItemCommandListener(this);
            form.append(si);
        }
        form.addCommand(backCommand);
        form.addCommand(cancelCommand);
        form.addCommand(clearCommand);
        form.setCommandListener(this);
    }

    public void commandAction(Command c, Item item) {
        if (c == useCommand) {
            // target is non-null here, because useCommand is only added when the constructor found
            // a text input.
            target.setValue(((StringItem) item).getText());
            MainScreen.getInstance().showDisplayable((Displayable) MainScreen.getInstance());
        }
        if (c == editCommand) {
            editingItem = (StringItem) item;
            // The box holds at most 255 characters, so the item's text must fit that size to be
            // accepted as initial text.
            editBox = new TextBox(UiStrings.getLabel(9), ((StringItem) item).getText(), 255, TextField.ANY);
            editBox.addCommand(saveCommand);
            editBox.addCommand(cancelEditCommand);
            editBox.setCommandListener(this);
            MainScreen.getInstance().showDisplayable(editBox);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            MainScreen.getInstance().restoreCurrent();
        }
        if (c == cancelCommand) {
            MainScreen.getInstance().restoreCurrent();
        }
        if (c == saveCommand) {
            editingItem.setText(editBox.getString());
            // Finds the edited item's form position and stores the new text at the same index in
            // entries, relying on the one-to-one order set up by the constructor.
            for (int i = 0; i < form.size(); i++) {
                if (editingItem == form.get(i)) {
                    entries.setElementAt(editingItem.getText(), i);
                }
            }
            MainScreen.getInstance().showDisplayable(form);
        }
        if (c == cancelEditCommand) {
            MainScreen.getInstance().showDisplayable(form);
        }
        if (c == clearCommand) {
            form.deleteAll();
            saveAndClear();
        }
    }

    public static int size() {
        return entries.size();
    }

    public static Enumeration elements() {
        return entries.elements();
    }

    public static String getLastEntry() {
        return lastEntry;
    }

    public static String get(int idx) {
        return (String) entries.elementAt(idx);
    }

    /**
     * Appends without any duplicate check and also remembers the key as the last entry.
     */
    public static void add(String key) {
        lastEntry = key;
        entries.addElement(key);
    }

    /**
     * The emptied list is replaced by a new empty one. lastEntry is left as it was, so
     * getLastEntry still returns the old value.
     */
    public void saveAndClear() {
        MemoryUtil.clearList(entries);
        entries = null;
        entries = new Vector(5);
    }
}
