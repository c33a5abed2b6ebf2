/*
 * Text component that shows a string either as one line or, when the text is too wide and wrapping
 * is on, as several wrapped lines. It paints with selection, background, search-highlight and
 * underline styling. invalidate measures and wraps the text, and paint and the size getters depend
 * on what it leaves. getContentWidth, getTextWidth and getTextHeight throw until dirty has been
 * set. search stores hits as pairs of line and column; nextMatch steps through them and
 * drawMatches highlights them. Activation by FIRE or pointer release tries, in order, an anchor
 * scroll, an item fetch, a menu command and the default command.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.skin.SkinManager;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.browser.TextLines;
import mellerix.browser.TextUtil;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Component {
    /**
     * Extra pixels between wrapped lines, shared by every TextItem; row i starts at y =
     * (fontHeight + lineSpacing2) * i.
     */
    public static int lineSpacing2 = 2;
    /**
     * Index into matches2 of the current search hit. It is -1 before the first nextMatch call and
     * again after the last hit has been passed.
     */
    private int currentMatch2 = -1;
    /**
     * Unwrapped text. It is set to null once wrapping yields more than one line, after which the
     * content lives only in lines2.
     */
    private String text2;
    private TextLines lines2;
    /**
     * Width passed to wrapText: x2 - indent2 for the first call argument and x2 for the second.
     * invalidate wraps only when the text is wider than x2 - indent2.
     */
    private int x2;
    private int indent2;
    private int padding2 = 2;
    private int textWidth2 = 0;
    private int lineWidth2 = 0;
    /**
     * Set once paint has measured the single-line width with stringWidth.
     */
    private boolean measured2;
    public boolean showUnderline2 = true;
    private int fontHeight2;
    private boolean focused2;
    public boolean wrapEnabled2 = true;
    /**
     * Hash of the anchor name from setAnchor. A non-zero value makes the item focusable and
     * underlined, and makes activation scroll to the anchor.
     */
    private int anchorHash = 0;
    public boolean searchEnabled2;
    public Vector matchList2;
    /**
     * Search hits, each an int[] of {line index, character offset}; null when there are none.
     */
    private Vector matches2;
    /**
     * Length of the last successful search term, used as the highlight width.
     */
    private int searchLength2;

    public TextItem(String str, int x, int indent) {
        this(str, x, indent, false);
    }

    public TextItem(String text, int x, int indent, boolean searchEnabled) {
        this.searchEnabled2 = searchEnabled;
        this.text2 = text;
        this.x2 = x;
        this.indent2 = indent;
        this.font = MainScreen.getTheme().getFont();
        this.fontHeight2 = this.font.getHeight();
        this.foreColor = MainScreen.getTheme().zeroValue;
        // Only search-enabled items allocate matchList2.
        if (this.searchEnabled2) {
            this.matchList2 = new Vector(3);
        }
    }

    public void setAnchor(String str) {
        // Only the hash is kept; runAction later passes it to scrollToAnchor.
        this.anchorHash = str.hashCode();
    }

    public void setFocused(boolean focused) {
        // Focusing makes this item the screen's postRequest; unfocusing leaves postRequest as it
        // was.
        this.focused2 = focused;
        if (this.focused2) {
            findScreen().postRequest = this;
        }
    }

    public void setFont(Font font) {
        this.fontHeight2 = font.getHeight();
        super.setFont(font);
    }

    public int getFontHeight() {
        return this.fontHeight2;
    }

    /**
     * This constructor leaves indent2 at 0 and matchList2 null.
     */
    public TextItem(String text2, int x) {
        this.text2 = text2;
        this.x2 = x;
        this.font = MainScreen.getTheme().getFont();
        this.fontHeight2 = this.font.getHeight();
        this.foreColor = MainScreen.getTheme().zeroValue;
    }

    public Vector getMatches() {
        return this.matches2;
    }

    /**
     * Adds x and indent to the x of every ancestor, up to and including the nearest
     * ScrollablePanel; with no panel it stops at the root. For example, x 4 and indent 10, inside
     * a group at x 8 inside a panel at x 2, gives 14 + 8 + 2 = 24.
     */
    public int getAbsoluteX() {
        int i = this.x + this.indent2;
        Component parent;
        for (parent = this.parent; parent != null && !(parent instanceof ScrollablePanel); parent = parent.parent) {
            i += parent.x;
            if (parent.parent == null) {
                break;
            }
        }
        if (parent != null && (parent instanceof ScrollablePanel)) {
            i += parent.x;
        }
        return i;
    }

    public int[] nextMatch() {
        if (this.matches2 == null) {
            return null;
        }
        if (this.matches2.size() == 0 || this.currentMatch2 == this.matches2.size() - 1) {
            this.currentMatch2 = -1;
            return null;
        }
        int[] iArr = new int[2];
        if (this.currentMatch2 > -1) {
            iArr[0] = 0;
            iArr[1] = (((int[]) this.matches2.elementAt(this.currentMatch2 + 1))[0] - ((int[]) this.matches2.elementAt(this.currentMatch2))[0]) * this.font.getHeight();
            this.currentMatch2++;
        } else {
            this.currentMatch2++;
        }
        return iArr;
    }

    /**
     * Returns the first i characters, or all of the text when i is -1 or longer than the text. For
     * wrapped text it joins lines until the running length passes i, then cuts the last line. For
     * example, lines "abcd" and "efgh" with i 6 give "abcd" + "ef". A negative i returns all
     * lines.
     */
    public String getTextPrefix(int i) {
        if (this.text2 != null) {
            return (this.text2.length() < i || i == -1) ? this.text2 : this.text2.substring(0, i);
        } else {
            if (i == 0 || this.lines2 == null) {
                return "";
            }
            StringBuffer stringBuffer = new StringBuffer(128);
            String[] lines = this.lines2.getLines();
            int size = this.lines2.size();
            int i2 = 0;
            for (int i3 = 0; i3 < size; i3++) {
                i2 += lines[i3].length();
                if (i <= 0 || i2 <= i) {
                    stringBuffer.append(lines[i3]);
                } else {
                    stringBuffer.append(lines[i3].substring(0, lines[i3].length() - (i2 - i)));
                    return stringBuffer.toString();
                }
            }
            return stringBuffer.toString();
        }
    }

    public void clearMatches() {
        if (this.matches2 != null) {
            this.matches2.removeAllElements();
            this.matches2 = null;
            this.currentMatch2 = -1;
        }
        // searchLength2 is reset even when there were no matches to clear.
        this.searchLength2 = 0;
    }

    /**
     * Replaces any earlier hits with the hits for str, searching either the single text or each
     * wrapped line tagged with its index. It returns true, and remembers the term length, only
     * when at least one hit exists. An empty term never matches.
     */
    public boolean search(String str) {
        int i;
        if (this.text2 != null) {
            if (this.matches2 != null) {
                clearMatches();
            }
            findMatches(str, this.text2, 0);
        } else {
            if (this.matches2 != null) {
                clearMatches();
            }
            if (this.lines2 != null) {
                for (i = 0; i < this.lines2.size(); i++) {
                    findMatches(str, this.lines2.getLine(i), i);
                }
            }
        }
        if (this.matches2 == null || this.matches2.size() <= 0) {
            return false;
        }
        this.searchLength2 = str.length();
        return true;
    }

    /**
     * Records every occurrence, including overlapping ones, because each new search starts at
     * indexOf + 1: "aa" in "aaa" gives columns 0 and 1. The list is created only on the first hit.
     */
    private void findMatches(String str, String str2, int i) {
        int length = str2.length();
        int indexOf = str.length() > 0 ? str2.indexOf(str, 0) : -1;
        while (indexOf >= 0) {
            if (this.matches2 == null) {
                this.matches2 = new Vector(length >> 1);
            }
            int[] iArr = new int[2];
            iArr[0] = i;
            iArr[1] = indexOf;
            this.matches2.addElement(iArr);
            indexOf = str2.indexOf(str, indexOf + 1);
        }
    }

    public void setX2(int i) {
        this.x2 = i;
    }

    public void setIndent(int i) {
        this.indent2 = i;
    }

    public int getIndent() {
        return this.indent2;
    }

    public boolean isWiderThan(int i, int i2) {
        // Measures the text width once and caches it; the result is true when that width exceeds
        // i2 - i.
        if (this.textWidth2 == 0) {
            this.textWidth2 = TextUtil.measureWidth(this.text2, this.font);
        }
        return this.textWidth2 > i2 - i;
    }

    public int getWidth2() {
        // Until the first forced invalidate sets everFocused, this falls back to the plain width
        // field; getHeight2 does the same with height.
        return this.everFocused ? getContentWidth() : this.width;
    }

    public int getHeight2() {
        return this.everFocused ? getBorderWidth() : this.height;
    }

    /**
     * True only when the first character is one of nextPageChars and the whole text equals one of
     * nextPageLabels. The text must be non-empty for charAt(0).
     */
    private boolean startsWithSymbol() {
        char charAt = this.text2.charAt(0);
        int i = 0;
        while (i < BrowserConfig.nextPageChars.length && charAt != BrowserConfig.nextPageChars[i]) {
            i++;
        }
        if (i < BrowserConfig.nextPageChars.length) {
            for (i = 0; i < BrowserConfig.nextPageLabels.length; i++) {
                if (this.text2.equals(BrowserConfig.nextPageLabels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when already validated, unless forced. A forced call sets everFocused, after
     * which the text is measured and possibly wrapped. Wrapping happens only when the text is
     * wider than x2 - indent2 and wrapEnabled2 is on. A single resulting line is discarded and
     * text2 kept; two or more lines replace text2. For example, a width of 150 with x2 120 and
     * indent 20 exceeds 100, so it wraps.
     */
    public void invalidate(boolean z) {
        if (!this.dirty || z) {
            if (!this.everFocused && z) {
                this.everFocused = true;
            }
            this.dirty = true;
            if (this.everFocused) {
                if (this.textWidth2 == 0) {
                    this.textWidth2 = TextUtil.measureWidth(this.text2, this.font);
                }
                if (this.text2 != null) {
                    // With input locked and posting enabled, an item with a default command whose
                    // text is a next-page label becomes the screen's postRequest, but only if no
                    // postRequest exists yet.
                    if (findScreen() != null && BrowserConfig.inputLocked && findScreen().postEnabled && this.defaultCommand != null && findScreen().postRequest == null && startsWithSymbol()) {
                        setFocused(true);
                    }
                    if (this.textWidth2 <= this.x2 - this.indent2 || !this.wrapEnabled2) {
                        this.lines2 = null;
                        return;
                    }
                    this.lines2 = TextUtil.wrapText(this.text2, this.font, this.x2 - this.indent2, this.x2, this.textWidth2);
                    if (this.lines2 != null) {
                        if (this.lines2.size() > 1) {
                            this.text2 = null;
                        } else {
                            this.lines2.clear();
                            this.lines2 = null;
                        }
                    }
                }
            }
        }
    }

    public void release() {
        // A non-forced invalidate, which does nothing once the item is validated.
        invalidate(false);
    }

    private void drawMatches(Graphics graphics, SkinManager skinManager, int line) {
        int size = this.matches2.size();
        int height = this.font.getHeight();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int[] iArr = (int[]) this.matches2.elementAt(i);
                if (iArr != null && iArr[0] == line) {
                    String str = this.text2;
                    if (str == null && this.lines2 != null) {
                        str = this.lines2.getLine(iArr[0]);
                    }
                    if (str != null) {
                        int substringWidth = this.font.substringWidth(str, 0, iArr[1]);
                        int substringWidth2 = this.font.substringWidth(str, iArr[1], this.searchLength2);
                        if (i == this.currentMatch2) {
                            graphics.setColor(skinManager.linkColor);
                        } else {
                            graphics.setColor(skinManager.alertColor);
                        }
                        graphics.fillRect((iArr[0] == 0 ? this.indent2 : this.parent.margin) + (substringWidth -1), (height + lineSpacing2) * iArr[0], substringWidth2 +2, height);
                    }
                }
            }
        }
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn until a forced invalidate has set everFocused.
        if (!this.everFocused) {
            return;
        }
        int clipY = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        SkinManager theme = MainScreen.getTheme();
        graphics.setFont(this.font);
        int height = this.font.getHeight();
        int lineSpacing;
        int width;
        if (this.lines2 != null) {
            String[] lines = this.lines2.getLines();
            int size = this.lines2.size();
            // lineSpacing here holds the block's total height but is not used in the wrapped
            // branch.
            lineSpacing = (height + lineSpacing2) * size + this.padding2;
            for (int i = 0; i < size; i++) {
                // Only the first row starts at indent2; later rows start at the parent's margin.
                width = this.parent.margin;
                if (i == 0) {
                    width = this.indent2;
                }
                int i2 = (height + lineSpacing2) * i;
                // A row is skipped while its bottom is above clipY, and painting stops at the
                // first row whose top is below the clip.
                if (i2 + height + lineSpacing2 >= clipY) {
                    if (i2 > clipY + clipHeight) {
                        return;
                    }
                    String str = lines[i];
                    // Selected rows get a linkAlphaBack background and pageWhiteColor text.
                    // Otherwise a background is filled unless it is automatic, search hits are
                    // highlighted when the screen's needsCleanup is set, and the text colour comes
                    // from focus, ignoreFontColor or foreColor.
                    if (isSelected()) {
                        graphics.setColor(theme.linkAlphaBack);
                        graphics.fillRect(width, i2, this.font.stringWidth(str), height);
                        graphics.setColor(theme.pageWhiteColor);
                    } else {
                        if (!isAutoBackColor()) {
                            if (SkinManager.ignoreFontColor) {
                                graphics.setColor(theme.screenColor);
                            } else {
                                graphics.setColor(this.backColor);
                            }
                            graphics.fillRect(width, i2, this.font.stringWidth(str), height);
                        }
                        if (!(this.matches2 == null || this.screen == null || !this.screen.needsCleanup)) {
                            drawMatches(graphics, theme, i);
                        }
                        if (this.focused2) {
                            graphics.setColor(theme.screenBackColor);
                        } else if (SkinManager.ignoreFontColor) {
                            graphics.setColor(theme.zeroValue);
                        } else {
                            graphics.setColor(this.foreColor);
                        }
                    }
                    graphics.drawString(str, width, i2, Graphics.LEFT | Graphics.TOP);
                    if (isUnderlined()) {
                        graphics.drawLine(width, (i2 + height) -1, width + this.font.stringWidth(str), (i2 + height) -1);
                    }
                }
            }
        } else if (this.text2 != null) {
            width = this.indent2;
            // stringWidth is measured once here and cached in textWidth2, overwriting any TextUtil
            // measurement.
            if (!this.measured2) {
                this.textWidth2 = this.font.stringWidth(this.text2);
                this.measured2 = true;
            }
            lineSpacing = 0;
            if (isSelected()) {
                graphics.setColor(theme.linkAlphaBack);
                graphics.fillRect(width, 0, this.textWidth2, height);
            } else {
                if (!isAutoBackColor()) {
                    if (SkinManager.ignoreFontColor) {
                        graphics.setColor(theme.screenColor);
                    } else {
                        graphics.setColor(this.backColor);
                    }
                    graphics.fillRect(width, 0, this.textWidth2, height);
                }
            }
            if (!(this.matches2 == null || this.screen == null || !this.screen.needsCleanup)) {
                drawMatches(graphics, theme, 0);
            }
            if (isSelected()) {
                graphics.setColor(theme.pageWhiteColor);
            } else if (this.focused2) {
                graphics.setColor(theme.screenBackColor);
            } else {
                if (SkinManager.ignoreFontColor) {
                    graphics.setColor(theme.zeroValue);
                } else {
                    graphics.setColor(this.foreColor);
                }
            }
            graphics.drawString(this.text2, width, lineSpacing, Graphics.LEFT | Graphics.TOP);
            if (isUnderlined()) {
                graphics.drawLine(width, (lineSpacing + height) -1, width + this.textWidth2, (lineSpacing + height) -1);
            }
        }
    }

    private boolean isUnderlined() {
        // Underlined only when global link underlining and showUnderline2 are on, the item is
        // visible, and it has something to activate.
        return BrowserConfig.underlineLinks && this.showUnderline2 && this.visible && (this.defaultCommand != null || this.busyLevel > 0 || this.busyCount > 0 || this.anchorHash != 0);
    }

    /**
     * Multi-line hits exclude the gap left of indent2 on the first row, and the area right of the
     * widest line within the bottom text-height band. Single-line hits must fall strictly between
     * indent2 and indent2 plus the text width.
     */
    public boolean contains(int i, int i2) {
        if (super.contains(i, i2)) {
            if (this.lines2 != null) {
                if (this.lines2.size() != 1) {
                    if (i < this.indent2 && i2 < this.font.getHeight() + lineSpacing2) {
                        return false;
                    }
                    if (i > getTextWidth() && i2 > getBorderWidth() - getTextHeight()) {
                        return false;
                    }
                    return true;
                } else if (i > this.indent2 && i < this.indent2 + getTextWidth()) {
                    return true;
                }
            } else if (i > this.indent2 && i < this.indent2 + getTextWidth()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Priority: anchor scroll, then fetchItems when index is set and busyCount > 0, then the
     * busyLevel menu command, then the default command through keyHandler. Returns false only when
     * none applies, so pointer and key handling fall back to Component.
     */
    private boolean runAction() {
        Log.log(new StringBuffer().append("anchorHash:").append(this.anchorHash).toString());
        if (this.anchorHash != 0) {
            findScreen().scrollToAnchor(this.anchorHash);
            return true;
        } else if (this.index != -1 && this.busyCount > 0) {
            findScreen().fetchItems(this.index, this.busyCount);
            return true;
        } else if (this.busyLevel > 0) {
            BrowserHelper.handleMenuCommand(this.busyLevel, this);
            return true;
        } else if (this.defaultCommand == null || this.keyHandler == null) {
            return false;
        } else {
            this.keyHandler.onAction(this.defaultCommand, this);
            return true;
        }
    }

    public boolean isFocusable() {
        return this.anchorHash != 0 || super.isFocusable();
    }

    protected void onPointerPressed(int i, int i2) {
        // The first press only selects the item; a press on an already selected item goes to
        // Component.
        if (isSelected()) {
            super.onPointerPressed(i, i2);
        } else {
            show();
        }
    }

    protected void onPointerReleased(int i, int i2) {
        // A release on a selected item runs its action unless the screen is dragging; otherwise,
        // or when no action applies, Component handles it.
        if (!isSelected() || findScreen().isDragging() || !runAction()) {
            super.onPointerReleased(i, i2);
        }
    }

    public boolean handleKey(int i) {
        int gameAction = MainScreen.getInstance().getGameAction(i);
        // FIRE, or a key that isFireKey accepts, runs the action first; if none applies, the key
        // goes to Component.
        if (gameAction == Canvas.FIRE || isFireKey(gameAction)) {
            if (runAction()) {
                return true;
            }
        }
        return super.handleKey(i);
    }

    public int[] getOffset() {
        // Returns {x2, fontHeight + padding2}.
        return new int[]{this.x2, this.font.getHeight() + this.padding2};
    }

    public int getLineCount() {
        return this.lines2 != null ? this.lines2.size() : 1;
    }

    public int getBorderWidth() {
        // Returns the item's height. Before validation this is one row plus padding. After
        // validation it is rows * (fontHeight + lineSpacing2) + padding2; for example, 3 lines
        // with a 12-pixel font give 3 * 14 + 2 = 44.
        if (!this.dirty) {
            return this.font.getHeight() + this.padding2;
        }
        return this.lines2 != null ? (this.font.getHeight() + lineSpacing2) * this.lines2.size() + this.padding2 : this.font.getHeight() + this.padding2;
    }

    public int getLabelWidth() {
        // Measures once, then adds 1 pixel to the cached text width.
        if (this.textWidth2 == 0) {
            this.textWidth2 = TextUtil.measureWidth(this.text2, this.font);
        }
        return this.textWidth2 + 1;
    }

    /**
     * Throws until validated. Wrapped content spans the full x2, a single remaining line uses its
     * measured width + 1, and unwrapped text uses textWidth2 + 1.
     */
    public int getContentWidth() {
        if (!this.dirty) {
            throw new IllegalStateException("The element is not validated.");
        } else if (this.lines2 != null) {
            if (this.lines2.size() == 0) {
                return 0;
            }
            if (this.lineWidth2 == 0) {
                this.lineWidth2 = TextUtil.measureWidth(this.lines2.getWidestLine(), this.font);
            }
            return this.lines2.size() == 1 ? this.lineWidth2 + 1 : this.x2;
        } else {
            return this.textWidth2 + 1;
        }
    }

    /**
     * Returns the widest line's width + 1, cached in lineWidth2, or the single text's width + 1; 0
     * when neither holds text.
     */
    public int getTextWidth() {
        if (!this.dirty) {
            throw new IllegalStateException("The element is not validated.");
        } else if (this.lines2 != null) {
            if (this.lines2.size() == 0) {
                return 0;
            }
            if (this.lineWidth2 == 0) {
                this.lineWidth2 = TextUtil.measureWidth(this.lines2.getWidestLine(), this.font);
            }
            return this.lineWidth2 + 1;
        } else if (this.text2 != null) {
            return this.textWidth2 + 1;
        } else {
            return 0;
        }
    }

    /**
     * Height of one row: with wrapped lines it includes lineSpacing2, so a 12-pixel font gives 12
     * + 2 + 2 = 16; unwrapped text gives 12 + 2 = 14.
     */
    public int getTextHeight() {
        if (!this.dirty) {
            throw new IllegalStateException("The element is not validated.");
        } else if (this.lines2 != null) {
            return this.lines2.size() == 0 ? 0 : this.fontHeight2 + (lineSpacing2 + this.padding2);
        } else {
            return this.fontHeight2 + this.padding2;
        }
    }
}
