/*
 * Single shared LCDUI form for typing a phone number and dialing it. getInstance creates the form
 * on first use and clears the field on every call. Either command first hands the display back via
 * MainScreen.restoreCurrent; the call command then passes a tel: URI built from the field to the
 * MIDlet's platformRequest, ignoring ConnectionNotFoundException.
 */
package mellerix.ui;

import mellerix.DxCommonBrowser;
import mellerix.UiStrings;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class PhoneForm extends Form implements CommandListener {

    TextField phoneField;
    private Command callCommand;
    private Command cancelCommand;
    private static PhoneForm instance = null;

    private PhoneForm() {
        super(UiStrings.getLabel(104));
        // Up to 64 characters, restricted to phone-number input.
        phoneField = new TextField(UiStrings.getLabel(104), "", 64, TextField.PHONENUMBER);
        callCommand = new Command(UiStrings.getLabel(104), Command.OK, 1);
        cancelCommand = new Command(UiStrings.getLabel(4), Command.BACK, 1);
        addCommand(callCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        append(phoneField);
        append("注意：该操作在极少数手机上会导致程序退出！");
    }

    public static PhoneForm getInstance() {
        if (instance == null) {
            instance = new PhoneForm();
        }
        instance.phoneField.setString("");
        return instance;
    }

    public void commandAction(Command c, Displayable s) {
        MainScreen.getInstance().restoreCurrent();
        if (c == callCommand) {
            try {
                DxCommonBrowser.instance.platformRequest("tel:" + phoneField.getString());
            } catch (ConnectionNotFoundException ignored) {
            }
        }
    }
}
