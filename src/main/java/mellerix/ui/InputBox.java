/*
 * Opens a full-screen text editor for the value of an ItemInfo, under a fixed title. OK writes the
 * edited text back to the item, while Back leaves the item unchanged; both return to the previous
 * screen. The suggestion command inserts a history entry at the caret, directly when there is one
 * entry and through an implicit list when there are more. The box and the list both report to the
 * same commandAction.
 */
package mellerix.ui;

import mellerix.UiStrings;
import mellerix.ui2.ItemInfo;

import java.util.Enumeration;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public class InputBox extends TextBox implements CommandListener {

	private ItemInfo parentInfo;
	
	private Command submitCommand;
	private Command cancelCommand;
	private Command suggestCommand;
	
	List suggestionList;
	Command selectCommand;
	
	/**
	 * @param title not used; the box has a fixed title.
	 * @param item the text item that will receive the new text.
	 */
	public InputBox(String title, ItemInfo item) {
		// The item's value, maximum length and constraints become the box's initial text and
		// limits.
		super("请输入内容", item.getValue(), item.getMaxLength(), item.getConstraints());
		parentInfo = item;
		setupUi();
	}
	
	private void setupUi() {
		if (parentInfo.getTip() != null) { // MicroEmulator's TextField.setString does not take null as MIDP says
			// A non-null tip replaces the item's value as the starting text.
			setString(parentInfo.getTip());
		}
		insert("", size());
		
		submitCommand = new Command(UiStrings.getLabel(1), Command.OK, 1);
		cancelCommand = new Command(UiStrings.getLabel(4), Command.BACK, 1);
		suggestCommand = new Command(UiStrings.getLabel(21), Command.SCREEN, 1);

		addCommand(submitCommand);
		addCommand(suggestCommand);
		addCommand(cancelCommand);
		setCommandListener(this);

		suggestionList = new List(UiStrings.getLabel(21), Choice.IMPLICIT);
		selectCommand = new Command(UiStrings.getLabel(1), Command.ITEM, 1);
		suggestionList.setSelectCommand(selectCommand);
		// The list is implicit and uses selectCommand as its select command, so picking an entry
		// fires selectCommand in this listener.
		suggestionList.setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable displayable) {
		if (command == submitCommand) {
			if (parentInfo != null) {
				parentInfo.setValue(getString());
			}
			
			MainScreen.getInstance().restoreCurrent();
		} else if (command == cancelCommand) {
			MainScreen.getInstance().restoreCurrent();
		} else if (command == suggestCommand) {
			// With no history entries the command does nothing.
			if (HistoryForm.size() > 0) {
				if (HistoryForm.size() == 1) {
					insert(HistoryForm.getLastEntry(), getCaretPosition());
				} else {
					// The list is cleared and refilled on each request, so it follows the
					// history's current contents.
					suggestionList.deleteAll();
					Enumeration en = HistoryForm.elements();
					while (en.hasMoreElements()) {
						suggestionList.append((String)en.nextElement(), null);
					}
					MainScreen.getInstance().showDisplayable(suggestionList);
				}
			}
		} else if (command == selectCommand) {
			insert(HistoryForm.get(suggestionList.getSelectedIndex()), getCaretPosition());
			// The box is shown again after the insert, keeping the text edited so far.
			MainScreen.getInstance().showDisplayable(this);
		}
	}
}
