/*
 * Lets the user assign the keypad keys 0 to 9, # and * to 23 toolbar functions. The assignment is
 * the static array BrowserConfig.intBuffer, indexed by key slot in KEY_CODES order and holding a
 * function index, read from and written to the "dxkeyitu_4" store through BrowserHelper.
 * buildItems lays out one row per function with a label and a key box whose text comes from that
 * array. FIRE on a box arms it and the next keypad key moves that key to the box, swapping with
 * the row that held it; save writes the boxes back to the array and the store, back leaves without
 * writing.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class KeySettingScreen extends BrowserPage implements ItemActionListener {

    private boolean waitingForKey = false;

    /**
     * Key boxes shared by every instance, cleared and refilled by each buildItems, and read by
     * saveKeySettings.
     */
    private static Vector keyItems = new Vector(23);

    /**
     * Default assignment, one value per key in KEY_CODES order; keyMap refers to this same array,
     * and so does intBuffer once defaults are saved.
     */
    public static int[] ORDER_INDEX =
            {0, 3, 2, 7, 4, 5, 6, 11, 8, 10, 22, 12};

    public static final int[] KEY_CODES =
            {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                    Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
                    Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_POUND, Canvas.KEY_STAR};

    public static final String[] KEY_LABELS =
            {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "#", "*"};

    public static int[] keyMap;

    public static int[] keyCodes;
    public static String[] keyLabels;

    TextSource saveButton;
    TextSource backButton;

    /**
     * Settings load before buildItems, since each box's label and slot come from
     * BrowserConfig.intBuffer.
     */
    public KeySettingScreen() {
        super(new WidgetGroup(), 1, true, (byte) 0);
        saveButton = new TextSource(UiStrings.getLabel(1), 4, 1);
        backButton = new TextSource(UiStrings.getLabel(13), 3, 1);
        this.smoothScroll = false;
        super.keysEnabled = false;
        setBackColor(MainScreen.getTheme().pageBackColor);
        loadKeySettings();
        buildItems();
    }

    /**
     * When nothing is stored yet, saveKeySettings writes the defaults, which needs keyMap assigned
     * first.
     */
    public static void loadKeySettings() {
        keyCodes = KEY_CODES;
        keyMap = ORDER_INDEX;
        keyLabels = KEY_LABELS;
        BrowserConfig.intBuffer = BrowserHelper.loadIntArray("dxkeyitu_4");
        if (BrowserConfig.intBuffer == null) saveKeySettings();
    }

    public String getReferrer() {
        return "//intenal/keysetting";
    }

    public void buildItems() {
        setFont(BrowserConfig.defaultFont);

        setLeftCommand(saveButton);
        setRightCommand(backButton);
        setKeyHandler(this);

        keyItems.removeAllElements();
        int h = 0;
        for (int i = 0; i < 23; ++i) {
            // Each row puts the function label at half the screen width and centers a key box on
            // the quarter mark; rows advance by the label's height.
            TextItem toolbarEntry = new TextItem(UiStrings.getToolbarLabel(i), MainScreen.getInstance().getWidth() / 2, 0);
            toolbarEntry.setFont(BrowserConfig.defaultFont);

            Component keyItem = new TitleBar(labelForKeyCode(i), slotForKey(i), i);
            toolbarEntry.setX(MainScreen.getInstance().getWidth() / 2);
            toolbarEntry.setY(h);

            keyItem.setY(h);
            keyItem.setHasHandler(true);
            keyItem.setFont(BrowserConfig.defaultFont);

            toolbarEntry.invalidate(true);
            keyItem.invalidate(true);

            toolbarEntry.setSize(toolbarEntry.getContentWidth(), toolbarEntry.getBorderWidth());
            keyItem.setSize(BrowserConfig.defaultFont.stringWidth("我") + 2, BrowserConfig.defaultFont.getHeight() + 2);
            keyItem.setX(MainScreen.getInstance().getWidth() / 4 - (keyItem.getWidth2() / 2));

            h += toolbarEntry.getHeight2();

            content.addChild(toolbarEntry);
            keyItems.addElement(keyItem);
            content.addChild(keyItem);
        }
        content.setSize(MainScreen.getInstance().getWidth(), h);
    }

    /**
     * With no array loaded it stores the defaults; otherwise each labelled box writes its depth
     * into its mode slot, skipping out-of-range slots. Save errors are only printed.
     */
    public static void saveKeySettings() {
        try {
            if (BrowserConfig.intBuffer == null) {
                BrowserConfig.intBuffer = keyMap;
            } else {
                for (int i = 0; i < keyItems.size(); i++) {
                    TitleBar keyItem = (TitleBar) keyItems.elementAt(i);
                    if (keyItem.title == null) continue;
                    if (keyItem.mode >= 0 && keyItem.mode < BrowserConfig.intBuffer.length) {
                        BrowserConfig.intBuffer[keyItem.mode] = keyItem.depth;
                    }
                }
            }

            BrowserHelper.saveIntArray("dxkeyitu_4", BrowserConfig.intBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the label of the slot whose stored value equals the argument, the last match
     * winning, or null when none matches or nothing is loaded.
     */
    public static String labelForKeyCode(int keyCode) {
        String keyLabel = null;
        if (BrowserConfig.intBuffer != null) {
            for (int i = 0; i < BrowserConfig.intBuffer.length; ++i) {
                if (BrowserConfig.intBuffer[i] == keyCode) keyLabel = keyLabels[i];
            }
        }
        return keyLabel;
    }

    /**
     * Position of keyCode in KEY_CODES, or -1 for keys outside the keypad.
     */
    private int indexOfCode(int keyCode) {
        int k = -1;
        if (KEY_CODES != null) {
            for (int i = 0; i < KEY_CODES.length; ++i) {
                if (KEY_CODES[i] == keyCode) k = i;
            }
        }
        return k;
    }

    /**
     * Same search as labelForKeyCode, returning the slot index instead, or -1.
     */
    public int slotForKey(int key) {
        int keySlot = -1;
        if (BrowserConfig.intBuffer != null) {
            for (int i = 0; i < BrowserConfig.intBuffer.length; ++i) {
                if (BrowserConfig.intBuffer[i] == key) keySlot = i;
            }
        }
        return keySlot;
    }

    public void paint(Graphics g) {
        g.setFont(BrowserConfig.defaultFont);
        super.paint(g);
    }

    /**
     * Only the save button writes box changes before leaving; back just leaves.
     */
    public void onAction(TextSource widget, Component item) {
        if (widget == saveButton) {
            saveKeySettings();
            DxCommonBrowser.instance.getCurrentWindow().goBack();
        }

        if (widget == backButton) {
            DxCommonBrowser.instance.getCurrentWindow().goBack();
        }
    }

    public boolean handleKey(int keyCode) {
        // While armed, the next key is consumed: a keypad key is assigned, anything else cancels
        // the wait and is reported unhandled.
        if (waitingForKey) {
            TitleBar current = (TitleBar) getFocused();
            if (current == null) {
                waitingForKey = false;
                return false;
            }
            int keyLabelIdx = indexOfCode(keyCode);
            if (keyLabelIdx >= 0 && keyLabelIdx < keyLabels.length) {
                String keyLabel = keyLabels[keyLabelIdx];
                // The row already showing that key takes the focused row's old label and slot: if
                // row A shows 5 and row B shows 3, pressing 3 on armed A leaves A with 3 and B
                // with 5.
                for (int i = 0; i < keyItems.size(); i++) {
                    TitleBar keyItem = (TitleBar) keyItems.elementAt(i);
                    if (keyItem.title == null) continue;
                    if (keyItem.title.equals(keyLabel)) {
                        keyItem.title = current.title;
                        keyItem.mode = current.mode;
                    }
                }
                current.title = keyLabel;
                current.mode = keyLabelIdx;
                waitingForKey = false;
                current.selected3 = false;
                repaint2();
                return true;
            }
            waitingForKey = false;
            return false;
        }
        // FIRE arms the focused box and flags it selected; it is consumed even when nothing is
        // focused.
        if (MainScreen.getInstance().getGameAction(keyCode) == Canvas.FIRE) {
            if (getFocused() != null) {
                ((TitleBar) getFocused()).selected3 = true;
                waitingForKey = true;
                repaint2();
            }
            return true;
        } else return super.handleKey(keyCode);
    }

    public void commandAction(Command c, Displayable d) {
    }
}
