/*
 * Text input field for a date that draws a calendar icon at its right edge and, on FIRE, pushes a
 * CalendarView onto MainScreen. The view starts from the current value when it is non-empty,
 * otherwise from today, and is given this field. The icon comes from the theme or else a bundled
 * date.png resource, and is scaled to the field's inner height when painted.
 */
package mellerix.ui2;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.ui.CalendarView;
import mellerix.ui.MainScreen;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DateField extends TextInputField {
    /**
     * Static, so every DateField shares one icon and each constructor replaces it.
     */
    public static Image icon;

    public DateField() {
        icon = MainScreen.getTheme().dateIcon;
        if (icon == null) {
            //default value
            try {
                // If the resource cannot be read, the IOException is dropped and icon stays null,
                // so no icon is drawn.
                icon = Image
                        .createImage(BrowserConfig.pathSeparator + "date.png");
            } catch (final IOException ioe) {
            }
        }
    }

    public void paint(Graphics g) {
        super.paint(g);

        SkinManager theme = MainScreen.getTheme();

        // Inner height and width, after a retryLimit margin on each side and two more pixels.
        int th = height - (BrowserConfig.retryLimit << 1) - 2;
        int tw = width - (BrowserConfig.retryLimit << 1) - 2;

        if (icon != null) {
            int iw = icon.getWidth();
            int ih = icon.getHeight();

            if (th != ih) {
                // An icon taller than the inner area makes the field taller instead of shrinking
                // the icon.
                if (th < ih) {
                    height = ih + (BrowserConfig.retryLimit << 1);
                } else {
                    // Width grows by the same integer percentage as the height: with ih 16, iw 16
                    // and th 24 the increase is 50%, giving a 24 by 24 icon.
                    iw += (((th - ih) * 100) / ih) * iw / 100;
                    // The scaled image replaces the shared icon, so later paints at the same inner
                    // height skip scaling.
                    icon = BrowserHelper.scaleImage(icon, iw, th, false);
                }
            }
            iw = icon.getWidth();
            ih = icon.getHeight();

            if (tw < iw) {
                width = iw + (BrowserConfig.retryLimit << 1);
            }

            // The icon sits retryLimit + 2 pixels from the right edge, framed one pixel outside in
            // a focus-dependent colour.
            int ix = width - iw - BrowserConfig.retryLimit - 2;
            int iy = BrowserConfig.retryLimit;
            g.drawImage(icon, ix, iy, Graphics.TOP | Graphics.LEFT);

            if (isSelected()) {
                g.setColor(theme.listBorderColor);
            } else {
                g.setColor(theme.tabColor);
            }
            BrowserHelper.drawFrame(g, ix - 1, iy - 1, iw + 2, ih + 2, 1);

        }
    }

    public boolean handleKey(int keyCode) {
        int action = BrowserHelper
                .toCommandCode(MainScreen.getInstance().getGameAction(keyCode));
        // The action is compared after toCommandCode, as in BaseItem.
        if (action == Canvas.FIRE) {
            // create calendarview widget and
            // pop it up over the MainScreen
        	CalendarView calendarView;
            if (value != null && value.length() > 0) {
                calendarView = new CalendarView(value, this);
            } else {
                calendarView = new CalendarView(new Date(), this);
            }
            calendarView.titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            calendarView.weekdayFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

            calendarView.weekdayBgColor = 0xccccff;
            calendarView.weekdayColor = 0x0000ff;
            calendarView.titleColor = 0xffffff;
            calendarView.updateLayout();
            calendarView.setSize(MainScreen.getInstance().getWidth(),
                    MainScreen.getInstance().getHeight());

            // Placed just below the theme's title bar, though it is given the full screen height.
            calendarView.setY(MainScreen.getTheme().titleHeight);

            MainScreen.getInstance().pushItem(calendarView);

            return true;
        } else {
            return super.handleKey(keyCode);
        }
    }
}
