package mellerix.ui;

import javax.microedition.lcdui.Font;

// the recent-pages block a page asks for with a function tag
public class FunctionWidget extends BrowserMenu2 {

    public FunctionWidget(Font font) {
        super(font);
    }

    public void attachTo(WidgetGroup parent) {
        attach(parent);
    }
}
