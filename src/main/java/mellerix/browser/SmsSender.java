/*
 * Sends the form's body as a text message to the form's phone number on a separate thread, using a
 * Wireless Messaging API connection.
 */
package mellerix.browser;

import mellerix.UiStrings;
import mellerix.ui.MainScreen;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender extends Thread {

  private final SmsComposeForm form;

  SmsSender(SmsComposeForm form) {
    this.form = form;
  }

  public void run() {
    try {
      String addr = "sms://" + form.phoneField.getString();
      MessageConnection conn = (MessageConnection) Connector.open(addr);
      TextMessage txtMessage = (TextMessage) conn
          .newMessage(MessageConnection.TEXT_MESSAGE);
      txtMessage.setPayloadText(form.bodyField.getString());
      txtMessage.setAddress(addr);
      conn.send(txtMessage);
      conn.close();
    } catch (Throwable e) {
      // Any failure, including opening or sending, shows one alert; success shows nothing.
      MainScreen.getInstance().showDisplayable(new Alert(UiStrings.getLabel(170)));
    }
  }
}
