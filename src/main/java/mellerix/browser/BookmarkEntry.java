/*
 * Constructing one immediately starts an SmsSender over a compose form prefilled with phone and
 * body.
 */
package mellerix.browser;

import mellerix.ui.MainScreen;

public class BookmarkEntry {

    public BookmarkEntry(String phone, String body) {
        new SmsSender(new SmsComposeForm(MainScreen.getInstance(), phone, body)).start();
    }
}
