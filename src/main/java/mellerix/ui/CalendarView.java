/*
 * Shows a month grid popup for picking a date and hands the chosen date back as year-month-day
 * text. The selected day lives in calendar, mirrored in timeMillis, and every change of it goes
 * through setDate so that weekRows follows the month. updateLayout turns fonts, padding and gap
 * into cell sizes, a centered originX and gridHeight. Arrow keys move the selection by a day or a
 * week, FIRE or the left soft key passes toString() to the listener, and either soft key closes
 * the popup by removing it from MainScreen.
 */
package mellerix.ui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import mellerix.browser.BrowserHelper;
import mellerix.ui2.ItemInfo;

public class CalendarView extends Component {

    static final String[] MONTH_NAMES = {"January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};

    static final String[] WEEKDAY_LABELS = {"M", "T", "W", "T", "F", "S", "S"};

    /**
     * Layout properties.
     */
    public int firstDay = 0; // 0 = Monday, 6 = Sunday (default: Monday)
    /**
     * Inner padding added on both sides of every cell, the title and the header row, so each of
     * those sizes grows by twice this value.
     */
    public int padding3 = 1;
    /**
     * Thickness of the grid bars and the spacing between cells, in pixels.
     */
    public int gap = 4;
    public int gridColor = 0xff;

    public Font weekdayFont = Font.getDefaultFont();
    public int weekdayBgColor = 0xff; // 0x00rrggbb
    public int weekdayColor = 0xffffff;

    public Font titleFont = Font.getDefaultFont();
    public int highlightColor = 0xff;
    public int titleColor = 0xffffff;

    public Font dayFont = Font.getDefaultFont();
    public int dayColor = 0;
    public int backgroundColor = 0x009999FF;

    public int selectedBgColor = 0x00FFFF00;
    public int selectedColor = 0x00FF0000;

    /**
     * Computed properties (initialized in updateLayout()).
     */
    int gridWidth = 0;
    /**
     * Full panel height, title and weekday row included; recomputed by computeGridHeight whenever
     * weekRows changes.
     */
    int gridHeight = 0;
    int titleHeight = 0;
    int weekdayHeight = 0;
    int cellWidth = 0;
    int cellHeight = 0;

    long timeMillis = 0;
    Calendar calendar = null;
    int weekRows = 0; // number of rows of dates

    /**
     * Receives the formatted date text when the user confirms.
     */
    private ItemInfo listener;

    public boolean hasFocus = false;

    // origin (originX is calculated in updateLayout())
    int originX;
    int originY;

    /**
     * Date object reused by setTimeMillis; in the Date constructor this is the caller's own
     * object, so moving the selection also changes that caller's Date.
     */
    private Date date;

    /**
     * setDate must run before updateLayout, because the grid height depends on weekRows.
     */
    public CalendarView(Date date, ItemInfo listener2) {
        this.date = date;
        calendar = Calendar.getInstance();
        listener = listener2;
        active = true; // a popup over the page: MainScreen gives keys to active items
        setDate(date);

        updateLayout();
    }

    /**
     * Parses year-month-day text, e.g. "2024-03-05" gives i1 = 4, i2 = 7, year 2024, Calendar
     * month 2 and day 5. Text without two dashes, with a leading dash, with non-numeric parts, or
     * null falls back to today's date.
     */
    public CalendarView(String dateStr, ItemInfo listener2) {
        listener = listener2;
        active = true;
        calendar = Calendar.getInstance();
        try {
            int i1 = dateStr.indexOf('-');
            int i2 = dateStr.indexOf('-', i1 + 1);
            if (i1 > 0 && i2 > 0) {
                calendar.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, i1)));
                calendar.set(Calendar.MONTH, Integer.parseInt(dateStr.substring(i1 + 1, i2))
                        - 1/* origin 0 */);
                calendar.set(Calendar.DATE, Integer.parseInt(dateStr.substring(i2 + 1)));
                date = calendar.getTime();

                // This branch sets the calendar fields directly instead of calling setDate, so
                // timeMillis and weekRows are filled in by hand.
                timeMillis = date.getTime();
                weekRows = (firstWeekdayOffset() + daysInMonth() + 6) / 7;
            } else {
                date = new Date();
                setDate(date);
            }
        } catch (Exception e) {
            date = new Date();
            setDate(date);
        }
        updateLayout();
    }

    /**
     * Month and day are zero-padded to two digits and the year is written as is, e.g. March 5,
     * 2024 becomes "2024-03-05".
     */
    public String toString() {
        int[] dateIntArray = new int[3];
        dateIntArray[0] = calendar.get(Calendar.YEAR);
        dateIntArray[1] = calendar.get(Calendar.MONTH) + 1; /* base 0 */
        dateIntArray[2] = calendar.get(Calendar.DATE);
        if (dateIntArray != null) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append(dateIntArray[0]).append('-');
            if (dateIntArray[1] < 10) {
                sbuf.append('0');
            }
            sbuf.append(dateIntArray[1]).append('-');
            if (dateIntArray[2] < 10) {
                sbuf.append('0');
            }
            sbuf.append(dateIntArray[2]);
            return sbuf.toString();
        }
        return null;
    }

    /* (non-Javadoc)
     * @see mellerix.ui.Component#isFocusable()
     */
    public boolean isFocusable() {
        return true;
    }

    /**
     * Sets the selected date.
     *
     * @param date2 the new date
     * @throws NullPointerException if date2 is null
     */
    public void setDate(Date date2) {
        timeMillis = date2.getTime();
        calendar.setTime(date2);
        // Rows needed for leading blank cells plus the days, rounded up to whole weeks: a 31-day
        // month starting on Sunday (offset 6) needs (6 + 31 + 6) / 7 = 6 rows, a 28-day February
        // starting on Monday needs 4.
        weekRows = (firstWeekdayOffset() + daysInMonth() + 6) / 7;
    }

    /**
     * Updates the shared date object and routes it through setDate so the calendar and weekRows
     * follow.
     */
    public void setTimeMillis(long timevalue) {
        date.setTime(timevalue);
        setDate(date);
    }

    /**
     * Recomputes the cell sizes and the grid layout from the fonts.
     */
    public void updateLayout() {
        cellWidth = dayFont.stringWidth("MM") + padding3 * 2;
        cellHeight = dayFont.getHeight() + padding3 * 2;
        titleHeight = titleFont.getHeight() + padding3 * 2;
        weekdayHeight = weekdayFont.getHeight() + padding3 * 2;
        // Seven cells each followed by a gap, plus the leading gap: with cellWidth 20 and gap 4
        // this is 7 * 24 + 4 = 172, and on a 240-pixel screen originX becomes (240 - 172) >> 1 =
        // 34.
        gridWidth = 7 * (cellWidth + gap) + gap;
        originX = (MainScreen.getInstance().getWidth() - gridWidth) >> 1;
        computeGridHeight();
    }

    /**
     * Adds one cell plus gap per week row and the closing bar to the title and header heights.
     */
    void computeGridHeight() {
        gridHeight = titleHeight + weekdayHeight + weekRows * (cellHeight + gap) + gap;
    }

    /**
     * Get the number of days in the calendar's current month.
     */
    int daysInMonth() {

        // February follows the Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28.
        switch (calendar.get(Calendar.MONTH)) {
            case Calendar.FEBRUARY:
                if ((calendar.get(Calendar.YEAR) % 4 == 0 && calendar.get(Calendar.YEAR) % 100 != 0)
                        || calendar.get(Calendar.YEAR) % 400 == 0)
                    return 29;
                else
                    return 28;

            case Calendar.APRIL:
            case Calendar.JUNE:
            case Calendar.SEPTEMBER:
            case Calendar.NOVEMBER:
                return 30;

            default:
                return 31;
        }
    }

    /**
     * Uses a separate Calendar set to the first of the selected month so the selection is
     * untouched. DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, so adding 5 modulo 7 maps Monday (2)
     * to 0 and Sunday (1) to 6.
     */
    int firstWeekdayOffset() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        cal.set(Calendar.DATE, 1/*baseDay*/);
        return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0 = Monday, 6 = Sunday
    }

    private void refresh() {
        MainScreen.getInstance().removeItem(this, true);
        MainScreen.getInstance().repaint();
    }

    /* (non-Javadoc)
     * @see mellerix.ui.Component#handleKey(int)
     */
    public boolean handleKey(int keyCode) {
        // Either soft key closes the popup; only the left one first passes the date to the
        // listener, so the right one acts as cancel.
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            if (keyCode == MainScreen.softLeftKey) {
                String str = toString();
                if (str != null) listener.setValue(str);
            }
            refresh();
            return true;
        }
        int gameAction = MainScreen.getInstance().getGameAction(keyCode);

        switch (gameAction) {
            case Canvas.LEFT:
                shiftDays(-1);
                break;

            case Canvas.RIGHT:
                shiftDays(+1);
                break;

            case Canvas.UP:
                shiftDays(-7);
                break;

            case Canvas.DOWN:
                shiftDays(+7);
                break;
            case Canvas.FIRE: {
                String str = toString();
                if (str != null) listener.setValue(str);
                refresh();
            }
            break;
        }
        return super.handleKey(gameAction);
    }

    /**
     * Moves by i days of 86400000 ms each and lets Calendar carry month and year, so LEFT on March
     * 1 lands on the last day of February. The height is recomputed only on a month change, the
     * only time weekRows can change.
     */
    void shiftDays(int i) {
        int oldMonth = calendar.get(Calendar.MONTH);
        setTimeMillis(timeMillis + 86400000 * i);
        if (calendar.get(Calendar.MONTH) != oldMonth) computeGridHeight();
        repaintRegion(originX, originY, gridWidth, titleHeight + weekdayHeight + gridHeight);
    }

    public void paint(Graphics g) {
        // Dims the whole clip area with a translucent black fill before the panel is drawn over
        // it.
        BrowserHelper.fillRectRGB(g, 0x88000000, 0, 0, g.getClipWidth(), g.getClipHeight());

        g.translate(originX, 0);

        g.setColor(backgroundColor);
        g.fillRect(0, 0, gridWidth, gridHeight);

        g.setFont(titleFont);
        g.setColor(titleColor);
        g.drawString(MONTH_NAMES[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR), gridWidth / 2, padding3, Graphics.TOP | Graphics.HCENTER);

        g.translate(0, titleHeight);

        g.setColor(weekdayBgColor);
        g.fillRect(0, 0, gridWidth, weekdayHeight);
        g.setColor(weekdayColor);
        g.setFont(weekdayFont);
        for (int i = 0; i < 7; i++) {
            // Center of column i: the leading gap, i cells with their gaps, then half a cell.
            int x = gap + i * (cellWidth + gap) + (cellWidth >> 1);
            int y = padding3;
            g.drawString(WEEKDAY_LABELS[(i + firstDay) % 7], x, y, Graphics.TOP | Graphics.HCENTER);
        }

        g.translate(0, weekdayHeight);

        g.setColor(gridColor);
        // weekRows + 1 horizontal bars and 8 vertical bars frame the date cells.
        for (int row = 0; row <= weekRows; row++) {
            int x1 = 0;
            int y1 = row * (cellHeight + gap);
            g.fillRect(x1, y1, gridWidth, gap);
        }
        for (int i = 0; i <= 7; i++) {
            int x2 = i * (cellWidth + gap);
            int y2 = 0;
            g.fillRect(x2, y2, gap, gridHeight - titleHeight - weekdayHeight);
        }

        int daysInMonth = daysInMonth();
        // Column of the first day once the week start is rotated by firstDay; with firstDay 0 it
        // equals firstWeekdayOffset.
        int startPos = (firstWeekdayOffset() - firstDay + 7) % 7; // position of first day of month

        // paint day numbers
        g.setColor(dayColor);
        int currentDay = calendar.get(Calendar.DATE);
        for (int i = 0; i < daysInMonth; i++) {
            // Day i + 1 sits at column (startPos + i) % 7 and row (startPos + i) / 7: if the month
            // starts on Friday (startPos 4), day 10 has i = 9, giving column 6 of row 1.
            int w = (startPos + i) % 7;
            int h = (startPos + i) / 7;

            int x = gap + w * (cellWidth + gap) + (cellWidth >> 1);
            int y = gap + h * (cellHeight + gap) + padding3;

            // The selected day gets a filled cell and its own text color; dayColor is restored
            // right after so later numbers are unaffected.
            if (i + 1 == currentDay) {
                g.setColor(selectedBgColor);
                g.fillRect(gap + w * (cellWidth + gap), gap + h * (cellHeight + gap), cellWidth, cellHeight);
                g.setColor(selectedColor);
            }
            g.drawString("" + (i + 1), x, y, Graphics.TOP | Graphics.HCENTER);
            if (i + 1 == currentDay) {
                g.setColor(dayColor);
            }
        }

        // Undoes the title, header and originX translations so the caller's Graphics origin is
        // left as it was.
        g.translate(0, -titleHeight - weekdayHeight);
        g.translate(originX * -1, 0);
    }
}
