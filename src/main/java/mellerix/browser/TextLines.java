/*
 * Growable list of strings backed by an array that doubles when full.
 */
package mellerix.browser;

public class TextLines {
    private String[] lines;
    private int count;

    /**
     * Capacity must be at least 1, since growth doubles the current length and 0 would stay 0.
     */
    public TextLines(int capacity) {
        lines = new String[capacity];
    }

    public void add(String line) {
        if (count == lines.length) {
            String[] grown = new String[count << 1];
            System.arraycopy(lines, 0, grown, 0, count);
            lines = grown;
        }
        lines[count++] = line;
    }

    public int size() {
        return count;
    }

    public String getLine(int i) {
        return lines[i];
    }

    /**
     * Returns the backing array itself; slots from size() on are null.
     */
    public String[] getLines() {
        return lines;
    }

    /**
     * Longest by character count; the first wins on ties, and an empty list gives an empty string.
     */
    public String getWidestLine() {
        String widest = "";
        for (int i = 0; i < count; i++) {
            if (lines[i].length() > widest.length()) {
                widest = lines[i];
            }
        }
        return widest;
    }

    public void clear() {
        for (int i = 0; i < count; i++) {
            lines[i] = null;
        }
        count = 0;
    }
}
