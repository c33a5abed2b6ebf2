/*
 * Shows a form for a phone number and message body with send and cancel commands; send starts an
 * SmsSender thread that reads both fields, and cancel shows the screen passed in as returnTo.
 */
package mellerix.browser;

import mellerix.UiStrings;
import mellerix.ui.MainScreen;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SmsComposeForm extends Form implements CommandListener {

  Command sendCommand = new Command(UiStrings.getLabel(1), Command.OK, 1);
  Command cancelCommand = new Command(UiStrings.getLabel(2), Command.CANCEL, 1);
  /**
   * Package-visible so SmsSender can read them; input is limited to 100 and 300 characters.
   */
  TextField phoneField = new TextField("电话：", "", 100, TextField.PHONENUMBER);
  TextField bodyField = new TextField("正文", "", 300, TextField.ANY);
  Displayable returnTo = null;

  public SmsComposeForm(Displayable returnTo, String phone, String body) {
    super("发送短信");
    this.returnTo = returnTo;
    this.addCommand(sendCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);
    if (null == phone) {
      phone = "";
    }
    phoneField.setString(phone);
    bodyField.setString(body);
    this.append(phoneField);
    this.append(bodyField);
  }

  public void commandAction(Command c, Displayable disp) {
    if (c == sendCommand) {
      // An empty number shows an alert instead of sending; sending runs on its own thread so this
      // handler returns at once.
      if ("".equals(phoneField.getString())) {
        MainScreen.getInstance().showDisplayable(new Alert("电话号码不可为空！"));
        return;
      }
      new SmsSender(this).start();
    } else if (c == cancelCommand) {
      MainScreen.getInstance().showDisplayable(returnTo);
    }
  }

}
