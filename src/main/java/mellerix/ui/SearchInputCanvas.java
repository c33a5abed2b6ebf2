/*
 * Draws an address and search bar with a capped list of history suggestions below it, and shades
 * the rest of the screen. Digit, * and # keys use multi-tap input: one pending character cycles
 * until a different key or a timer commits it. Other address characters commit directly. Moving
 * through the list previews each suggestion in the bar while originalText keeps what was typed,
 * and typing again restores it. Choosing a suggestion either completes the text or builds a search
 * or address URL, records it in the history store and hands it to the browser after removing this
 * overlay.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.UrlHistory;
import mellerix.ui2.ItemInfo;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 搜索与地址输入栏
 * 支持T9多次按键输入
 */
public class SearchInputCanvas extends Component implements ItemInfo {
    /**
     * Bar text being edited. While a suggestion is previewed it may hold that suggestion instead
     * of the typed input.
     */
    private StringBuffer text;
    private int barHeight;
    private int lbHgt;
    private Vector suggestions;
    /**
     * Insertion point in text, in characters; the pending character is drawn and inserted here.
     */
    private int cursor = 0;
    /**
     * Row under the finger at press time; a release selects only when it lands on the same row.
     */
    private int anchorIndex;
    /**
     * '@' means no character is pending; commitPending sets it back to '@' after inserting.
     */
    private char pendingChar = '@';
    /**
     * Row of keyTable being cycled, or -1 when the pending character did not come from a multi-tap
     * key.
     */
    private int pendingGroup = -1;
    /**
     * Position inside that row; 0 means nothing chosen yet, and positions from 1 hold the
     * characters that get inserted.
     */
    private int pendingIndex = 0;
    private Timer commitTimer = null;
    /**
     * Time of the latest multi-tap press; handleAction compares against it to detect a hold longer
     * than 500 ms.
     */
    private long multiTapTime = 0;
    /**
     * -9999 means no previous key, so the next multi-tap key always starts a new character.
     */
    private int lastKey = -9999;
    /**
     * -1 means the edit line itself is selected; 0 and up index the suggestions.
     */
    private int selectedIndex = -1;
    /**
     * Text drawn highlighted after the typed text; it joins text only when a suggestion is
     * committed.
     */
    private String completion;
    /**
     * What was typed before a suggestion was previewed; null while no preview is showing.
     */
    public String originalText;
    private UrlHistory suggestionStore;
    public boolean dirty2 = false;
    private boolean active2;
    /**
     * First shown row as set by dragging. Any value above 0 overrides the scrolling that follows
     * the selection.
     */
    private int scrollOffset = 0;
    public int[] coords = new int[2];
    public static Image defaultIcon;


    public SearchInputCanvas() {
        // The bar fits one text line, with the text drawn 2 pixels down.
        barHeight = BrowserConfig.lineHeight + 4;
        // Each suggestion row holds two text lines, the title and then the address, plus 2 pixels.
        lbHgt = 2 * BrowserConfig.lineHeight + 2;
        suggestionStore = UrlHistory.getInstance();
        // The fallback icon is static, so it is loaded once for all instances. If loading fails it
        // stays null, and the next construction tries again.
        if (defaultIcon == null) {
            try {
                defaultIcon = Image.createImage(BrowserConfig.pathSeparator + "urldef.png");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the store singleton again, so later lookups use whatever getInstance now returns.
     */
    public void reloadStore() {
        suggestionStore = UrlHistory.getInstance();
    }

    /**
     * 绘制搜索栏和建议列表（带阴影遮罩）
     */
    public void paint(Graphics gs) {
        // 绘制建议区域下方的半透明遮罩
        int sugHeight = suggestionsHeight();
        // y1 is the bottom of the bar plus the drawn list, and only the clip area below it is
        // shaded. Example: clip 0 to 320 and y1 88 shade a rectangle from 88 with height 232.
        int y1 = barHeight + sugHeight;
        int gCx = gs.getClipX();
        int gCy = gs.getClipY();
        int gCw = gs.getClipWidth();
        int gCh = gs.getClipHeight();
        if (gCh > y1) {
            BrowserHelper.fillRectRGB(gs, 0x88000000, gCx, gCy > y1 ? gCy : y1, gCw, gCh - y1);
        }

        // 绘制搜索输入栏
        gs.setColor(0xFFFFFF);
        gs.fillRect(0, 0, width, barHeight);
        gs.setColor(0x466CA3);
        gs.drawRect(0, 0, width - 1, barHeight - 1);

        // 绘制输入文本
        int t9X = 0;
        String t9Part = null;
        int tw2 = 0;

        gs.setFont(BrowserConfig.defaultFont);
        if (BrowserConfig.started && (text == null || text.length() == 0)) {
            gs.setColor(0xC0C0C0);
            gs.drawString("按*键输入中文", 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        // The text is drawn in two pieces around the cursor so that the pending character or caret
        // fits between them. t9X ends as the pixel width before the cursor, and tw2 as the width
        // of the whole text.
        if (text != null && text.length() > 0 && cursor <= text.length()) {
            gs.setColor(0x999999);
            String beforeCursor = text.toString().substring(0, cursor);
            gs.drawString(beforeCursor, 2, 2, Graphics.TOP | Graphics.LEFT);
            t9X = BrowserConfig.defaultFont.stringWidth(beforeCursor);
            tw2 = BrowserConfig.defaultFont.stringWidth(text.toString());
        }
        // A pending character is drawn inverted at the cursor. With nothing pending and no
        // selection, a 1-pixel caret is drawn instead. Either way t9X moves past it, so the rest
        // of the text follows.
        if (pendingGroup > -1) {
            gs.setColor(0x000099);
            gs.fillRect(2 + t9X - 1, 1, font.charWidth(pendingChar) + 1, barHeight - 2);
            gs.setColor(0xFFFFFF);
            gs.drawChar(pendingChar, 2 + t9X, 2, Graphics.TOP | Graphics.LEFT);
            t9X += BrowserConfig.defaultFont.charWidth(pendingChar);
        } else if (selectedIndex == -1) {
            gs.setColor(0x000099);
            gs.drawLine(t9X + 1, 2, t9X + 1, barHeight - 4);
            t9X += 1;
        }
        if (cursor < text.length()) {
            gs.setColor(0x999999);
            gs.drawString(text.toString().substring(cursor), 2 + t9X, 2, Graphics.TOP | Graphics.LEFT);
        }
        // With a suggestion selected, a completion is shown highlighted right after the full text
        // width. Without a completion, the whole text is highlighted to mark it as a preview.
        if (selectedIndex >= 0) {
            if (completion != null) {
                gs.setColor(0x000099);
                gs.fillRect(2 + tw2 - 1, 1, BrowserConfig.defaultFont.stringWidth(completion) + 1, barHeight - 2);
                gs.setColor(0xFFFFFF);
                gs.drawString(completion, 2 + tw2, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                gs.setColor(0x000099);
                gs.fillRect(2, 1, BrowserConfig.defaultFont.stringWidth(text.toString()), barHeight - 2);
                gs.setColor(0xFFFFFF);
                gs.drawString(text.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        // 绘制建议列表
        if (suggestions != null && suggestions.size() > 0) {
            // The list is capped at 20, and shownItems is the number of rows that fit below the
            // bar, less one. Example: height 320 and lineHeight 16 give barHeight 20, lbHgt 34 and
            // shownItems 300 / 34 - 1 = 7.
            int shownItemCount = suggestions.size() < 20 ? suggestions.size() : 20;
            int shownItems = (height - barHeight) / lbHgt - 1;
            int ht2 = lbHgt * shownItemCount;
            // Without a drag offset, the window follows the selection: selectedIndex 10 with
            // shownItems 7 starts drawing at row 3. A positive scrollOffset from dragging wins
            // over this.
            int start = (selectedIndex > shownItems) ? selectedIndex - shownItems : 0;
            if (scrollOffset > 0) {
                start = scrollOffset;
            }
            gs.setColor(0x999999);
            gs.fillRect(0, barHeight, width, ht2);
            Image ic = null;
            // Up to shownItems + 2 rows are drawn, so a partly visible bottom row is still
            // painted. The loop stops at the capped count.
            for (int i = start; i < start + shownItems + 2; i++) {
                if (i == shownItemCount) {
                    break;
                }
                if (selectedIndex == i) {
                    gs.setColor(0x0000AA);
                    gs.fillRect(0, barHeight + lbHgt * (i - start), width, lbHgt);
                }
                String[] sgStr = (String[]) suggestions.elementAt(i);
                // Icons are looked up by the entry's address, falling back to the shared default
                // icon.
                ic = suggestionStore.getIcon(sgStr[1]);
                if (ic == null) {
                    ic = defaultIcon;
                }
                gs.drawImage(ic, 1, barHeight + lbHgt * (i - start), Graphics.TOP | Graphics.LEFT);
                gs.setColor(0xFFFFFF);
                // Titles starting with the "|@#sys" marker show a fixed label instead of the
                // marker text.
                if (sgStr[0].startsWith("|@#sys")) {
                    gs.drawString("补全", 3 + ic.getWidth(), barHeight + lbHgt * (i - start) - 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    gs.drawString(sgStr[0], 3 + ic.getWidth(), barHeight + lbHgt * (i - start) + 1, Graphics.TOP | Graphics.LEFT);
                }
                // 搜索建议显示用户输入的原文
                if (sgStr[1].startsWith("search://")) {
                    String org = null;
                    if (originalText != null) {
                        org = originalText;
                    } else {
                        org = text.toString();
                    }
                    gs.drawString(org, 3 + ic.getWidth(), barHeight + lbHgt * (i - start) + BrowserConfig.lineHeight + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    gs.drawString(sgStr[1], 3 + ic.getWidth(), barHeight + lbHgt * (i - start) + BrowserConfig.lineHeight + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** 计算建议列表的总高度 */
    private int suggestionsHeight() {
        // Total list height in pixels: lbHgt times the capped count, or 0 when there is no list.
        int shownItemCount = 0;
        if (suggestions != null) {
            shownItemCount = suggestions.size() < 20 ? suggestions.size() : 20;
        }
        return lbHgt * shownItemCount;
    }

    protected boolean dispatchEvent(int keyCode) {
        // A value other than -987654123 in MainScreen.noAlternateKey replaces this key code and is
        // then reset, so the substitution applies to one event only.
        if (MainScreen.noAlternateKey != -987654123) {
            keyCode = MainScreen.noAlternateKey;
            MainScreen.noAlternateKey = -987654123;
        }
        // Soft keys skip all text handling and go straight to the base class.
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            return super.dispatchEvent(keyCode);
        }
        cancelTimer();
        // 全角字符转半角
        if (keyCode == '*') {
            // * is consumed here, before both the multi-tap path and the base class. Codes above
            // 255 are first folded from full width to their ASCII forms.
            return true;
        } else if (keyCode > 255) {
            keyCode = mapFullWidth(keyCode);
        }
        // Any typed key first drops a shown completion. If a suggestion is being previewed, the
        // typed text comes back with the cursor at its end and the selection cleared.
        if (BrowserConfig.started && isInputChar(keyCode)) {
            if (completion != null) {
                completion = null;
            }
            // 用户在输入，则恢复原始文本并清除原始值
            if (originalText != null) {
                text = new StringBuffer(255);
                text.append(originalText);
                cursor = text.length();
                selectedIndex = -1;
                originalText = null;
            }
            // A different key first commits the previous pending character, then starts on the row
            // whose first element equals the key, at index 1. Example: pressing 2 yields 'a'.
            if (lastKey != keyCode) {
                if (pendingChar != '@') {
                    cancelTimer();
                    commitPending();
                }
                pendingGroup = -1;
                pendingIndex = 0;

                // Each keyTable row starts with its key, then lists the characters it cycles
                // through, and ends with the key's own character. A key with no matching row
                // leaves pendingGroup at -1.
                for (int i = 0; i < keyTable.length; i++) {
                    if (keyCode == keyTable[i][0]) {
                        pendingGroup = i;
                        pendingChar = keyTable[pendingGroup][++pendingIndex];
                        repaintRegion(0, 0, width, barHeight);
                    }
                }
                lastKey = keyCode;
            } else {
                // Pressing the same key again steps along the row and wraps to index 1 after the
                // last entry. Example: 2 pressed five times gives a, b, c, 2, a.
                if (pendingIndex < keyTable[pendingGroup].length - 1) {
                    pendingChar = keyTable[pendingGroup][++pendingIndex];
                } else {
                    pendingIndex = 1;
                    pendingChar = keyTable[pendingGroup][pendingIndex];
                }
                repaintRegion(0, 0, width, barHeight);
            }
            // Recorded so that handleAction can tell a held key from quick taps.
            multiTapTime = System.currentTimeMillis();
        } else if (BrowserHelper.isUrlChar((char) keyCode)) {
            // Any other address character becomes the pending character outside any row, with
            // pendingGroup -1, so handleKey commits it at once.
            if (completion != null) {
                completion = null;
            }
            if (originalText != null) {
                text = new StringBuffer(255);
                text.append(originalText);
                cursor = text.length();
                selectedIndex = -1;
                originalText = null;
            }
            // 非数字键直接作为待输入字符
            pendingGroup = -1;
            pendingIndex = 0;
            pendingChar = (char) keyCode;
            repaintRegion(0, 0, width, barHeight);
            lastKey = keyCode;
        }
        return super.dispatchEvent(keyCode);
    }

    /**
     * Cancels and drops any scheduled delayed commit; does nothing when none is scheduled.
     */
    private void cancelTimer() {
        if (commitTimer != null) {
            commitTimer.cancel();
            commitTimer = null;
        }
    }

    private void deleteChar() {
        synchronized (this) {
            if (completion != null) {
                completion = null;
            }
            // With a preview showing, delete discards both the preview and the typed text, leaving
            // an empty bar. Otherwise it removes the character before the cursor.
            if (originalText != null) {
                originalText = null;
                text = new StringBuffer(255);
                cursor = 0;
            } else {
                if (cursor > 0 && cursor <= text.length()) {
                    text.deleteCharAt(cursor - 1);
                    cursor--;
                } else {
                    text.deleteCharAt(0);
                    cursor = 0;
                }
            }
            pendingGroup = -1;
            pendingIndex = 0;
            selectedIndex = -1;
        }
        // The list is rebuilt from the store instead of filtered, since removing a character can
        // widen the matches. An empty bar lists every entry.
        if (text.length() > 0) {
            suggestions = suggestionStore.getSuggestions(text.toString());
        } else {
            suggestions = suggestionStore.getAll();
        }
        repaintRegion(0, 0, width, height);
    }

    private void commitPending() {
        synchronized (this) {
            // A cursor past the end is pulled back to the end before appending. Afterwards all
            // multi-tap fields return to their idle values, so the next key starts a fresh
            // character.
            if (cursor <= text.length()) {
                text.insert(cursor, pendingChar);
            } else {
                cursor = text.length();
                text.append(pendingChar);
            }
            cursor++;
            pendingGroup = -1;
            pendingIndex = 0;
            selectedIndex = -1;
            lastKey = -9999;
            pendingChar = '@';
        }
        // An existing list is narrowed with filter against the new text; the store is queried only
        // when there is no list.
        if (suggestions != null) {
            suggestions = suggestionStore.filter(text.toString(), suggestions);
        } else {
            suggestions = suggestionStore.getSuggestions(text.toString());
        }
        repaintRegion(0, 0, width, height);
    }

    /**
     * Closes the overlay: the tab re-attaches its current page, and this component is removed from
     * the main screen before repainting.
     */
    public void showBrowser() {
        BrowserTab tab = DxCommonBrowser.instance.getCurrentWindow();
        tab.attachPage(tab.getCurrentPage());
        MainScreen.getInstance().removeItem(this, true);
        MainScreen.getInstance().repaint();
    }

    private void loadSelectedText() {
        completion = null;
        if (selectedIndex >= 0) {
            String[] sgStr = (String[]) suggestions.elementAt(selectedIndex);

            // The typed text is saved only on the first preview, so moving through several
            // suggestions keeps the original input.
            if (originalText == null) {
                originalText = text.toString();
            }
            if (!sgStr[1].startsWith("search://")) {
                // Marker entries show a completion next to the typed text instead of replacing it.
                // The suffix marker shows element 1 whole. The prefix marker drops the typed
                // length from element 1: typed "ab" with "abcd" gives completion "cd".
                if (sgStr[0].equals("|@#syssuf#@|")) {
                    completion = sgStr[1];
                    text = new StringBuffer(originalText.toString());
                } else if (sgStr[0].equals("|@#syspre#@|")) {
                    completion = sgStr[1].substring(originalText.length());
                    text = new StringBuffer(originalText.toString());
                } else {
                    // Plain entries replace the text with their address; search entries keep the
                    // typed text.
                    text = new StringBuffer(sgStr[1]);
                }
            } else {
                text = new StringBuffer(originalText);
            }
        } else {
            // The selection is back on the edit line, so the typed text returns and the preview
            // ends.
            text = new StringBuffer(255);
            text.append(originalText);
            originalText = null;
        }
    }

    /**
     * touchX and touchY follow the finger between scroll steps; startX and startY keep the press
     * point.
     */
    int touchX;
    int touchY;
    int startX;
    int startY;
    protected void onPointerDragged(int x, int y) {
        // Scrolling moves in whole rows once the finger travels more than one row height. touchY
        // updates only after a step, so smaller moves add up. Example: lbHgt 34 and a 70-pixel
        // upward drag scroll 2 rows.
        if (Math.abs(touchY - y) > lbHgt) {
            int shownItemCount = suggestions.size() < 20 ? suggestions.size() : 20;
            // Dragging down lowers the offset, never below 0.
            if (touchY - y < 0) {
                scrollOffset = scrollOffset - (y - touchY) / lbHgt;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else {
                int shownItems = (height - barHeight) / lbHgt - 1;
                scrollOffset = scrollOffset + (touchY - y) / lbHgt;
                // Dragging up raises the offset, at most to the capped count minus the visible
                // rows, and never below 0 when the list is shorter than the screen.
                if (scrollOffset >= shownItemCount - shownItems) {
                    scrollOffset = shownItemCount - shownItems;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            repaintRegion(0, 0, width, suggestionsHeight() + barHeight);
            touchX = x;
            touchY = y;
        }
    }

    protected void onPointerPressed(int x, int y) {
        super.onPointerPressed(x, y);
        touchX = x;
        startX = x;
        touchY = y;
        startY = y;
        int shownItemCount = suggestions.size() < 20 ? suggestions.size() : 20;
        y = y - barHeight;
        // The press point is made relative to the list top and turned into a row index that
        // includes the scroll offset. A press on the bar clears the selection; a press on a row
        // previews it.
        anchorIndex = y / lbHgt + scrollOffset;
        if (y <= 0) {
            selectedIndex = -1;
        } else if (anchorIndex < shownItemCount) {
            selectedIndex = anchorIndex;
            loadSelectedText();
            repaintRegion(0, 0, width, suggestionsHeight() + barHeight);
        }
    }

    protected void onPointerReleased(int x, int y) {
        super.onPointerReleased(x, y);
        // A release more than one row height from the press ends a drag and selects nothing.
        if (Math.abs(startY - y) > lbHgt) {
            return;
        }
        int shownItemCount = suggestions.size() < 20 ? suggestions.size() : 20;
        y -= barHeight;
        int row = y / lbHgt + scrollOffset;

        // A tap on the bar opens the input menu. A row is chosen only when press and release hit
        // the same row, and then the scroll resets.
        if (y <= 0) {
            selectedIndex = -1;
            openMenu();
        } else if (anchorIndex == row && row < shownItemCount) {
            selectedIndex = row;
            selectSuggestion();
            scrollOffset = 0;
        }
    }

    private void selectSuggestion() {
        // An index past the end of the list does nothing.
        if (selectedIndex >= suggestions.size()) {
            return;
        }
        String[] sgStr = (String[]) suggestions.elementAt(selectedIndex);
        if (sgStr[1].startsWith("search://")) {
            String query = text.toString();
            if (sgStr[1].equals("search://page")) {
                navigate(BrowserConfig.webSearchUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://wap")) {
                navigate("http://wap.baidu.com/s?ie=utf-8&word=" + query, (byte) 1);
            } else if (sgStr[1].equals("search://image")) {
                navigate(BrowserConfig.imageSearchUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://music")) {
                navigate("http://mp3.baidu.com/m?ct=134217728&ie=utf-8&lm=-1&word=" + query, (byte) 1);
            } else if (sgStr[1].equals("search://tbposts")) {
                navigate(BrowserConfig.tieBaSearchUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://tbauthor")) {
                // 不处理作者搜索
            } else if (sgStr[1].equals("search://tbgo")) {
                navigate(BrowserConfig.tieBaSubjectUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://tbitb")) {
                navigate(BrowserConfig.tieBaActionUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://zdanswer")) {
                navigate(BrowserConfig.iKnowSearchUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://zdquestion")) {
                navigate(BrowserConfig.iKnowAskUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://zdreply")) {
                navigate(BrowserConfig.iKnowOpenSearchUrl + query, (byte) 1);
            } else if (sgStr[1].equals("search://news")) {
                navigate(BrowserConfig.newsSearchUrl + query, (byte) 1);
            }
        } else if (sgStr[0].startsWith("|@#sys")) {
            // 补全
            commitSuggestion();
            // Marker entries, like plain ones, commit into the text and move the cursor to its
            // end.
            cursor = text.length();
        } else if (sgStr[0].equals("网页打开")) {
            if (completion != null) {
                text.append(completion);
            }
            navigate(text.toString(), (byte) 0);
        } else {
            commitSuggestion();
            cursor = text.length();
        }
        // Every path ends with the multi-tap fields and the selection back at their idle values.
        pendingGroup = -1;
        pendingIndex = 0;
        selectedIndex = -1;
        lastKey = -9999;
        pendingChar = '@';
    }

    public boolean handleKey(int keyCode) {
        // The same one-event key substitution as in dispatchEvent.
        if (MainScreen.noAlternateKey != -987654123) {
            keyCode = MainScreen.noAlternateKey;
            MainScreen.noAlternateKey = -987654123;
        }
        // Escape empties the bar and closes the overlay.
        if (keyCode == MainScreen.escapeKey) {
            if (null != text)
                text.delete(0, text.length());
            showBrowser();
            return true;
        } else if (keyCode == MainScreen.backspaceKey) {
            // Backspace deletes only when there is text, and the key still goes to the base class.
            if (text.length() > 0) {
                deleteChar();
            }
            return super.dispatchEvent(keyCode);
        } else if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {
            // The right soft key closes the overlay only when the bar is empty; otherwise it
            // continues through the checks below.
            if (keyCode == MainScreen.softRightKey) {
                if (text.length() == 0) {
                    showBrowser();
                    return true;
                }
            } else if (keyCode == MainScreen.softLeftKey) {
                openMenu();
                return true;
            }
        }
        if (keyCode == '*') {
            // * opens the input menu.
            openMenu();
            return true;
        }
        if (keyCode > 255) {
            keyCode = mapFullWidth(keyCode);
        }
        // A multi-tap character is committed by a timer 500 ms later. dispatchEvent cancels that
        // timer on its next non-soft key, so a quick repeat can still change the character. Any
        // other address character commits at once.
        if (BrowserHelper.isUrlChar((char) keyCode)) {
            if (pendingGroup >= 0) {
                // Each schedule makes a new Timer; cancelTimer cancels and drops it.
                commitTimer = new Timer();
                commitTimer.schedule(new RefreshTask2(this), 500);
            } else {
                commitPending();
            }
        } else {
            int gameAction = MainScreen.getInstance().mapKeyCode(keyCode);
            // With no suggestion selected, FIRE runs a web search on the text, and LEFT and RIGHT
            // move the cursor one character, staying within 0 and the text length.
            if (selectedIndex < 0) {
                if (gameAction == Canvas.FIRE) {
                    searchText();
                    return true;
                } else if (gameAction == Canvas.LEFT) {
                    if (cursor > 0) {
                        cursor--;
                    }
                    repaintRegion(0, 0, width, barHeight);
                    return true;
                } else if (gameAction == Canvas.RIGHT) {
                    if (cursor < text.length()) {
                        cursor++;
                    }
                    repaintRegion(0, 0, width, barHeight);
                    return true;
                }
            }
            // The right soft key, or a game action equal to the backspace code, deletes a
            // character when there is text. Every other key works on the list.
            if ((gameAction != MainScreen.backspaceKey && keyCode != MainScreen.softRightKey) || text.length() <= 0) {
                if (suggestions != null && suggestions.size() > 0) {
                    int shownItemCount = suggestions.size() < 20 ? suggestions.size() : 20;
                    // UP and DOWN cycle through the shown rows and the edit line as one ring.
                    // Example with 3 rows: DOWN from -1 gives 0, 1, 2, then -1; UP from -1 gives
                    // 2. Each step previews the new selection.
                    if (gameAction == Canvas.UP) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else if (selectedIndex == 0) {
                            selectedIndex = -1;
                        } else {
                            selectedIndex = shownItemCount - 1;
                        }
                        loadSelectedText();
                        repaintRegion(0, 0, width, suggestionsHeight() + barHeight);
                    } else if (gameAction == Canvas.DOWN) {
                        if (selectedIndex < shownItemCount - 1) {
                            selectedIndex++;
                        } else if (selectedIndex == shownItemCount - 1) {
                            selectedIndex = -1;
                        } else {
                            selectedIndex = 0;
                        }
                        loadSelectedText();
                        repaintRegion(0, 0, width, suggestionsHeight() + barHeight);
                    } else if (gameAction == Canvas.LEFT) {
                        // LEFT and RIGHT accept the selected suggestion into the text, leaving the
                        // cursor at its start or its end.
                        commitSuggestion();
                        cursor = 0;
                    } else if (gameAction == Canvas.RIGHT) {
                        commitSuggestion();
                        cursor = text.length();
                    } else if (gameAction == Canvas.FIRE) {
                        // FIRE acts only on a selected row.
                        if (selectedIndex >= 0) {
                            selectSuggestion();
                            repaintRegion(0, 0, width, height);
                        }
                    }
                }
            } else {
                deleteChar();
            }
        }
        return super.handleKey(keyCode);
    }

	private void commitSuggestion() {
        // Does nothing with no selection. For entries other than search and 网页打开, the completion
        // is appended, the selection is cleared and the list is dropped so that it is queried
        // fresh. In every case the preview ends and the list is refreshed.
        if (selectedIndex >= 0) {
            String[] sgStr = (String[]) suggestions.elementAt(selectedIndex);
            if (!sgStr[1].startsWith("search://") && !sgStr[0].equals("网页打开")) {
                if (completion != null) {
                    text.append(completion);
                }
                pendingGroup = -1;
                pendingIndex = 0;
                selectedIndex = -1;
                completion = null;
                suggestions = null;
            }
            originalText = null;
            if (suggestions != null) {
                suggestions = suggestionStore.filter(text.toString(), suggestions);
            } else {
                suggestions = suggestionStore.getSuggestions(text.toString());
            }
            repaintRegion(0, 0, width, height);
        }
    }

    private void searchText() {
        String query = text.toString();
        // An empty bar starts no search.
        if (query.length() > 0) {
            navigate(BrowserConfig.webSearchUrl + query, (byte) 1);
        }
    }

    /**
     * True exactly for the keys that have rows in keyTable: the digits, * and #.
     */
    public static boolean isInputChar(int keycode) {
        return ((keycode >= '0' && keycode <= '9') || keycode == '*' || keycode == '#');
    }

    /**
     * T9键盘映射表，星号和井号作为占位字符
     */
    public final static char keyTable[][] = new char[][]
            {{'1', '.', '/', ':', '1',},
                    {'2', 'a', 'b', 'c', '2',},
                    {'3', 'd', 'e', 'f', '3',},
                    {'4', 'g', 'h', 'i', '4',},
                    {'5', 'j', 'k', 'l', '5',},
                    {'6', 'm', 'n', 'o', '6',},
                    {'7', 'p', 'q', 'r', 's', '7'},
                    {'8', 't', 'u', 'v', '8',},
                    {'9', 'w', 'x', 'y', 'z', '9'},
                    {'*', '*'},
                    {'0', ' ', '0'},
                    {'#', '#'}
            };

    /** 将全角字符转化为半角字符 */
    public int mapFullWidth(int keyCode) {
        // Full-width forms U+FF01 to U+FF5E map to ASCII by subtracting 0xFEE0, so U+FF21 becomes
        // 'A' (0x41). The ideographic space becomes a space, and both ideographic full stops
        // become '.'. Any other code is returned unchanged.
        if (keyCode >= 0xff01 && keyCode <= 0xff5e) {
            keyCode -= 0xfee0;
        } else if (keyCode == 0x3000) {
            keyCode = 0x0020;
        } else if (keyCode == 0x3002 || keyCode == 0xff61) {
            return 0x002e;
        }
        return keyCode;
    }

    // 用于控制连击速度
    long lastRepeatTime;

	protected boolean handleAction(int keyCode) {
        // Repeat events less than 300 ms apart are swallowed.
        if ((System.currentTimeMillis() - lastRepeatTime) < 300) {
            return true;
        }
        lastRepeatTime = System.currentTimeMillis();
        if (keyCode > 255) {
            keyCode = mapFullWidth(keyCode);
        }
        if (BrowserHelper.isUrlChar((char) keyCode)) {
            if (pendingGroup >= 0) {
                // When more than 500 ms have passed since the last press, the pending character
                // becomes the row's last element, the key's own character, so holding 2 enters
                // '2'.
                if ((System.currentTimeMillis() - multiTapTime) > 500) {
                    pendingIndex = keyTable[pendingGroup].length - 1;
                    pendingChar = keyTable[pendingGroup][pendingIndex];
                    repaintRegion(0, 0, width, barHeight);
                }
            } else {
                // Any other address character is committed immediately.
                pendingChar = (char) keyCode;
                commitPending();
            }
        } else {
            // A key named clear, or the right soft key, deletes a character when there is text.
            String keyName = MainScreen.getInstance().getKeyName(keyCode);
            if ((keyName.toLowerCase().equals("clear") || keyCode == MainScreen.softRightKey)
                    && text.length() > 0) {
                deleteChar();
            }
        }
        return true;
    }

    private void openMenu() {
        InputBox inputBox = new InputBox(UiStrings.getLabel(12), this);
        // dirty2 is cleared here and, within this class, set only by setValue, so it shows whether
        // setValue ran after the menu opened.
        dirty2 = false;
        MainScreen.getInstance().showDisplayable(inputBox);
    }

    public void openSearch() {
        // Resets the bar to empty with the whole history listed, and pushes it onto the main
        // screen.
        text = new StringBuffer(255);
        originalText = null;
        pendingGroup = -1;
        pendingIndex = 0;
        selectedIndex = -1;
        cursor = 0;
        suggestions = suggestionStore.getAll();
        MainScreen.getInstance().pushItem(this);
        BrowserTab tab = DxCommonBrowser.instance.getCurrentWindow();
        // Without a current tab, the page commands and the active flag are left unchanged.
        if (tab == null)
            return;
        BrowserPage page = tab.getCurrentPage();
        page.setLeftCommand(BrowserTab.menuCommand);
        page.setRightCommand(BrowserTab.optionCommand);
        page.layoutTopBar();
        active = true;
    }

    private void navigate(String aurl, byte urlType) {
        // The overlay is closed first, even when the address is empty and nothing is loaded.
        showBrowser();
        String fullPath = aurl;
        if (aurl.length() > 0) {
            if (!aurl.startsWith("bd://")) {
                // Input without a dot, sent as an address, becomes a web search: "news" turns into
                // webSearchUrl + "news" with type 1, and the history stores the typed text. Other
                // addresses are lowercased and stored in that form.
                if (aurl.indexOf('.') == -1 && urlType == 0) {
                    aurl = BrowserConfig.webSearchUrl + aurl;
                    urlType = 1;
                } else {
                    aurl = aurl.toLowerCase();
                }
                if (urlType == 1) {
                    suggestionStore.add(text.toString(), urlType);
                } else {
                    suggestionStore.add(aurl, urlType);
                }
                fullPath = aurl;
                if (!fullPath.startsWith("http://")) {
                    fullPath = "http://" + fullPath;
                }
            } else {
                suggestionStore.add(text.toString(), urlType);
            }
            DxCommonBrowser.instance.handleCommand(fullPath, (byte) 3);
        }
    }

    public boolean isFocusable() {
        return true;
    }

    public void setValue(String value) {
        dirty2 = true;
        text = new StringBuffer(255);
        // A non-empty value puts the cursor at its end and lists matching suggestions; an empty
        // value lists every entry.
        if (value != null && value.length() > 0) {
            text.append(value);
            cursor = text.length();
            pendingGroup = -1;
            pendingIndex = 0;
            selectedIndex = -1;
            originalText = null;
            suggestions = suggestionStore.getSuggestions(text.toString());
        } else {
            pendingGroup = -1;
            pendingIndex = 0;
            selectedIndex = -1;
            suggestions = suggestionStore.getAll();
        }
    }

    /**
     * Matches the capacity of 255 used for every text buffer in this class.
     */
    public int getMaxLength() {
        return 255;
    }

    public int getConstraints() {
        return 0;
    }

    /**
     * Returns an empty string rather than the bar text; getTip is what returns the text.
     */
    public String getValue() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public String getTip() {
        return text.toString();
    }

    public void activate() {
    }

    /**
     * Package-level static entry points that run commitPending and cancelTimer on a given canvas
     * from outside the instance.
     */
    static void commitPendingFor(SearchInputCanvas canvas) {
        canvas.commitPending();
    }

    static void cancelTimerFor(SearchInputCanvas canvas) {
        canvas.cancelTimer();
    }
}
