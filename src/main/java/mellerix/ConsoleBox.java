/*
 * Console text screen holding up to 3010 characters of any input. Its Clear command empties the
 * text, and any other command makes the main screen show its first item again.
 */
package mellerix;

import mellerix.ui.MainScreen;
import mellerix.browser.Tag;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ConsoleBox extends TextBox
	implements Tag, CommandListener
{
	private Command clearCommand;
	private Command backCommand;

	public ConsoleBox()
	{
		super("Console", "", 3010, TextField.ANY);
		this.clearCommand = new Command("Clear", Command.SCREEN, 1);
		this.backCommand = new Command("Back", Command.BACK, 1);
		addCommand(this.backCommand);
		addCommand(this.clearCommand);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// Back, or any command other than Clear, falls through to the else branch.
		if (command == this.clearCommand)
			setString("");
		else {
			MainScreen screen = MainScreen.getInstance();
			screen.setRootItem(screen.getFirstItem());
		}
	}

	public static void discard(Object object)
	{
	}
}
