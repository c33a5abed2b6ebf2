/*
 * Builds a three-tab settings page and copies the chosen values back into BrowserConfig.
 * layoutPages fills each tab from the top, with cursorY as a running vertical position. Each tab
 * gets labelled combo boxes (a ListBox wrapped in a ComboBox) and checkboxes, all seeded from the
 * current config. The screen listens to every ListBox, so onSelect records pending changes as
 * flag/value pairs, matching options by their label text. The OK command runs applySettings, which
 * writes the flagged values and reads the remaining lists and checkboxes directly. It then goes
 * back and triggers follow-up work such as an orientation change, a skin reload and an
 * ActionThread.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.ActionThread;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.net2.WmlPageParser;
import mellerix.ui2.CheckBox;
import mellerix.ui2.ComboBox;
import mellerix.ui2.ListBox;
import mellerix.ui2.SelectionListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SettingsScreen extends TabbedScreen implements SelectionListener, ItemActionListener {

    public final static String[] tabNames = {"常规", "界面", "网络"};
    /**
     * The row number is the stringType given to addOptionGroup. Rows 0-4 and 6 hold UiStrings
     * label ids, and row 5 holds indexes into BrowserConfig.browserNames. onSelect uses the
     * position inside rows 0-5 as the stored value, so row 0 maps in order to SIZE_SMALL,
     * SIZE_MEDIUM and SIZE_LARGE; reordering an entry changes what it saves.
     */
    private final static int[][] optionIds = {
        {46,45,44},
        {55,56,57},
        {82,60,59},
        {181,63,64},
        {66},
        {0,1,2},
        {124,125,126},
    };

    /**
     * Timeout choices in list order. The final -1 is shown as a text label instead of a number,
     * and a stored value of 0 or less preselects it.
     */
    private static final int[] timeoutValues = {
        10, 25, 40, 55, 70, 85, 100, -1
    };
    /**
     * Choices for BrowserConfig.scrollStep; applySettings maps the selected list index back into
     * this array.
     */
    private static final int[] sizeValues = {
        6, 8, 10, 12, 14, 16
    };
    /**
     * Each changed flag says whether its paired value was set by onSelect; applySettings writes a
     * value only when its flag is true.
     */
    private boolean fontSizeChanged = false;
    private boolean timeZoneChanged = false;
    private int fontSize, timeZoneOffset;
    private boolean fontChanged = false;
    private int fontMode;
    private boolean orientationChanged = false;
    private int orientation;
    private boolean networkChanged = false;
    private int networkMode;
    private int userAgentIndex;
    private boolean langChanged = false;
    private int langMode;
    private boolean userAgentSelected = false;
    private CheckBox wapModeToggle;
    private ListBox alignChoice, savePasswordChoice;
    private CheckBox  toolbarToggle;
    private CheckBox historyUrlsToggle, showImagesToggle, restartToggle;
    private ListBox timeoutChoice, sizeChoice, skinChoice;
    private CheckBox busyToggle, inputLockToggle;
    /**
     * rowHeight is the space nextItemX keeps for a combo box after a label; cursorY is the running
     * y at which the next widget is placed.
     */
    private int rowHeight = 50;
    private int cursorY = 10;
    private int unusedX = 0;
    private int itemGap = 5;

    TextSource okCommand = new TextSource(UiStrings.getLabel(1), 4, 1);
    TextSource backCommand = new TextSource(UiStrings.getLabel(13), 3, 1);
    TextSource resetCommand= new TextSource(UiStrings.getLabel( 4), 2, 1);

    private static SettingsScreen instance;

    /**
     * The content group is laid out once here at screen width minus 7. The change flags are
     * cleared last, after layout and release(), so the screen starts with no pending changes.
     */
    private SettingsScreen() {
        super(new WidgetGroup(), 1, true,
                (byte) 0, DxCommonBrowser.instance.getCurrentWindow(), tabNames);
        smoothScroll = false;
        
        setLabel(UiStrings.getLabel(79));
        setFont(BrowserConfig.defaultFont);
        setLeftCommand(okCommand);
        setRightCommand(backCommand);
        setKeyHandler(this);

        WidgetGroup group = getContent();
        WmlPageParser parser = new WmlPageParser(this);
        parser.layoutChildren(group, (
            MainScreen.getInstance().getWidth() - 7), 0, 0);
        parser.alignChildren(group, 4);
        group.setHeight(group.getGapY() + 5);


        release();
        resetChangeFlags();
    }

    public boolean activate(){
        setLeftCommand(okCommand);
        setRightCommand(backCommand);
        return true;
    }

    // maps the stored mode to the index of its option
    private int fontSizeToIndex() {
        int index = 0;
        // Any other stored size falls through to index 0, the first option.
        switch (BrowserConfig.fontSize) {
            case Font.SIZE_MEDIUM:
                index = 1;
                break;

            case Font.SIZE_SMALL:
                index = 0;
                break;

            case Font.SIZE_LARGE:
                index = 2;
                break;
        }
        return index;
    }

    protected void layoutPages() {
        super.layoutPages();

        WidgetGroup group,group2,group3;
        group = pages[0].getRootGroup();

        // Each tab restarts the running y at pressPointY; the order of the add calls below is the
        // top-to-bottom order on screen.
        cursorY = pressPointY;

        addOptionGroup(group, 47, 0, fontSizeToIndex());
        historyUrlsToggle=addCheckBox(group,129,BrowserConfig.recordHistoryUrls);
        showImagesToggle=addCheckBox(group,162,BrowserConfig.showImages);
        restartToggle=addCheckBox(group,163,BrowserConfig.needsRestart);
        addNumberPicker(group,86, BrowserConfig.pageIndex);
        savePasswordChoice = addOptionGroup(group, 123, 6, BrowserConfig.colorMode);

        // timeoutChoice stays null on other platforms, and applySettings checks for that before
        // reading it.
        if (BrowserConfig.platformType == 1)
             timeoutChoice = addTimeoutChoice(group, BrowserConfig.selectedIndex);

        cursorY = pressPointY;

        group2 = pages[1].getRootGroup();
        // skinChoice exists only when BrowserConfig.enabled is set, and applySettings reads it
        // only under the same condition.
        if (BrowserConfig.enabled)
             skinChoice= addSkinChoice(group2,BrowserConfig.requestCounter);
        sizeChoice = addSizeChoice(group2, BrowserConfig.scrollStep);
        addOptionGroup(group2, 58, 2, BrowserConfig.scrollOffset);
        toolbarToggle= addCheckBox(group2,122, BrowserConfig.showToolbar);
        wapModeToggle = addCheckBox(group2, 67, BrowserConfig.wapMode);
        busyToggle= addCheckBox(group2,142, BrowserConfig.busy);

        cursorY = pressPointY;

        group3 = pages[2].getRootGroup();
        // The network group preselects option 2 when the gateway is in use and option 1 otherwise,
        // so option 0 is never preselected from config.
        addOptionGroup(group3, 62, 3, BrowserConfig.useGateway ? 2 : 1);
        int selectedAgent = 0;
        // The agent option is the last row-5 name equal to the current userAgent, or 0 when none
        // matches.
        for (int k = 0; k < optionIds[5].length; k++) {
            if (BrowserConfig.browserNames[optionIds[5][k]].equals(BrowserConfig.userAgent))
                selectedAgent = k;
        }
        addOptionGroup(group3, 111, 5, selectedAgent);
        inputLockToggle= addCheckBox(group3,148, BrowserConfig.inputLocked);

    }
    
    public void onTick(){
        super.onTick();
        // With nothing focused, the tab bar is shown so that keys have a target.
        if(null==getFocused()) tabs.show();
    }


    public void onValue(byte mode) {
        super.onValue(mode);
        getContent();
        PageView page = pages[tabs.selected2];

        // The tab's mark makes the selected page lay out only on the first call; later calls just
        // refresh the screen.
        if (!tabs.isMarked()) {
            
            tabs.mark();
            dirty = false;
            WidgetGroup group2 = page.getRootGroup();
            WmlPageParser parser = new WmlPageParser(this);
            parser.layoutChildren(group2, (MainScreen.getInstance().getWidth() - 7), 0, 0);
            parser.alignChildren(group2, 4);
            group2.setHeight(group2.getGapY() + 5);
            MainScreen.getInstance().refresh();
        } else {
            MainScreen.getInstance().refresh();
        }

    }

    /**
     * Every call builds a fresh screen that reads the current config. Any earlier instance is
     * reset first.
     */
    public static SettingsScreen getInstance() {
        if (instance != null) {
            instance.reset();
        }
        instance = new SettingsScreen();
        return instance;
    }

    public void resetChangeFlags() {
        fontSizeChanged = false;
        timeZoneChanged = false;
        fontChanged = false;
        orientationChanged = false;
        networkChanged = false;
        langChanged = false;
        userAgentSelected = false;

    }
    /**
     * Places a 22x22 box centred against one font line: with a font height of 16, h is -6 and the
     * box sits at cursorY-3. The title label sits just right of the box, and cursorY advances by
     * the taller of the two.
     */
    private   CheckBox addCheckBox(WidgetGroup group,int title,boolean value){
        CheckBox minItem=new CheckBox();        
        minItem.setTitle(UiStrings.getLabel(title));
        int h=BrowserConfig.defaultFont.getHeight()-22;
        minItem.setY(cursorY+h/2);
        minItem.setX(5);
        minItem.setSize(22, 22);
        minItem.invalidate(true);
        minItem.setChecked(  value);
        minItem.setFont( BrowserConfig.defaultFont);
        group.addChild(minItem);
        TextItem label= addLabel(group,UiStrings.getLabel(title),false);
        label.setAlignment((byte) 1);
        label.setX(minItem.getWidth2()+5);
        label.setFont( BrowserConfig.defaultFont);
        if(label.getHeight2()>minItem.getHeight2()) cursorY+=label.getHeight2();
        else cursorY+=minItem.getHeight2();
        return minItem;
                 
    }

    /**
     * Options are stacked lineHeight+10 apart. The one equal to the stored scrollStep is selected;
     * if none matches, this code sets no index.
     */
    private ListBox addSizeChoice(WidgetGroup group, int selected) {
        TextItem label= addLabel(group, UiStrings.getLabel(139), true);
        label.setX(5);
        label.setFont( BrowserConfig.defaultFont);
        ListBox choice = createChoiceGroup();

        int h = (BrowserConfig.lineHeight + 10);
        for (int k = 0; k < sizeValues.length; k++) {
            addOption("" + sizeValues[k], sizeValues[k] == selected, k * h, choice);

            if (sizeValues[k] == selected) {
                choice.setSelectedIndex(k);
            }
        }
        if (choice.getSelectedIndex() == 0)
                  choice.setSelectedIndex(0);
        choice.setFont( BrowserConfig.defaultFont);
        choice.invalidate(true);
        layoutChoice(choice, nextItemX(label), group);
        return choice;
    }
    /**
     * Option texts come from BrowserConfig.completedRequests. A stored index of 0 or less selects
     * the first entry, and an index at or past the list size leaves the selection unset here.
     */
    private ListBox addSkinChoice(WidgetGroup group, int selected) {
        TextItem label= addLabel(group, UiStrings.getLabel(167), true);
        label.setX(5);
        label.setFont( BrowserConfig.defaultFont);
        ListBox choice = createChoiceGroup();
        int h = (BrowserConfig.lineHeight + 10);
        
        int c=BrowserConfig.completedRequests.size();
        for (int k = 0; k  <c; k++) {
            addOption((String)BrowserConfig.completedRequests.elementAt(k),k == selected, k * h, choice);
            if ((k == selected)&&(selected>0)) {
                choice.setSelectedIndex(k);
            }
        }
        if (selected<=0)
                  choice.setSelectedIndex(0);
        choice.setFont( BrowserConfig.defaultFont);
        choice.invalidate(true);
        layoutChoice(choice, nextItemX(label), group);
        return choice;
    }

    /**
     * A stored value of 40 selects index 2. A value of 0 or -1 selects the last option, index 7,
     * and an unlisted positive value sets no index.
     */
    private ListBox addTimeoutChoice(WidgetGroup group, int selected) {
        TextItem label= addLabel(group, UiStrings.getLabel(137), true);
        label.setX(5);
        label.setFont( BrowserConfig.defaultFont);
        ListBox choice = createChoiceGroup();

        int h = (BrowserConfig.lineHeight + 10);
        String text;

        for (int k = 0; k < timeoutValues.length; k++) {
            if (timeoutValues[k] > 0) {
                text = timeoutValues[k] + "";
            } else {
                text = UiStrings.getLabel(138);
            }

            addOption(text, timeoutValues[k] == selected, k * h, choice);
            if ((timeoutValues[k] == selected)&&(selected>0))  
                   choice.setSelectedIndex(k);
        }
        if (selected<=0)
                   choice.setSelectedIndex(timeoutValues.length - 1);
        choice.setFont( BrowserConfig.defaultFont);
        choice.invalidate(true);

        layoutChoice(choice, nextItemX(label), group);
        return choice;
    }
   /**
    * Offers 25 values from -12 to 12; the list index is the value plus 12, so a stored 3 selects
    * index 15. Shifting the list up by 15*h brings that option into view. The list is kept in
    * alignChoice because onSelect identifies it by parent.
    */
   private void addNumberPicker(WidgetGroup group, int title, int selected) {
        TextItem label= addLabel(group, UiStrings.getLabel(title), true);
        label.setX(5);
        label.setFont( BrowserConfig.defaultFont);
        alignChoice = createChoiceGroup();
        int h = (BrowserConfig.lineHeight + 10);
        // options run from -12 to 12
        for (int k = 0; k < 25; k++) {
            addOption(""+(k-12), k - 12 == selected, k * h, alignChoice);
        }
        alignChoice.setSelectedIndex(selected+12);
        alignChoice.setY(-1*(selected+12)*h);
        alignChoice.invalidate(true);
        alignChoice.setFont( BrowserConfig.defaultFont);

        int choiceX = nextItemX(label);
        layoutChoice(alignChoice, choiceX, group);
    }
    /**
     * stringType picks the optionIds row. Only row 5 takes its texts from browserNames; the others
     * take them from UiStrings.
     */
    private ListBox addOptionGroup(WidgetGroup group, int title,
            int stringType, int selected) {
        TextItem label= addLabel(group, UiStrings.getLabel(title), true);
        label.setX(5);
        label.setFont( BrowserConfig.defaultFont);
        ListBox choice = createChoiceGroup();
        int h = (BrowserConfig.lineHeight + 10);
        for (int k = 0; k < optionIds[stringType].length; k++) {
            if (stringType != 5) {
                addOption(UiStrings.getLabel(optionIds[stringType][k]), k == selected, k * h, choice);
            } else {
                addOption(BrowserConfig.browserNames[optionIds[stringType][k]], k == selected, k * h, choice);
            }
        }
        choice.setSelectedIndex(selected);
        choice.setFont( BrowserConfig.defaultFont);
        choice.invalidate(true);
        layoutChoice(choice, nextItemX(label), group);
        return choice;
    }

    public void paint(Graphics g) {
         g.setFont(font);
        super.paint(g);
    }

    /**
     * Each option is lineHeight+10 high, the same spacing callers use for y, so the options abut.
     * A selected option's label also becomes the list's selected key.
     */
    private void addOption(String label, boolean selected, int y, ListBox choice) {
        mellerix.ui2.TextItem option = new mellerix.ui2.TextItem(label);
        option.setChecked(  selected);
        if (selected) {
            choice.setSelectedKey(label);
        }
        int h = (BrowserConfig.lineHeight + 10);

        option.setX(5);
        option.setY(y);
        option.setFont( BrowserConfig.defaultFont);
        option.height =  h;
        choice.addItem(option);

    }

    /**
     * Puts the combo after the label plus itemGap, unless that would leave less than rowHeight
     * before the screen edge. With width 240 and a label 200 wide, 205+50 exceeds 240, so x
     * becomes 0 and cursorY moves down by the label's border width.
     */
    private int nextItemX(TextItem label) {
        int x = label.getContentWidth() + itemGap;

        if (x + rowHeight > width) {
            x = 0;
            cursorY += label.getBorderWidth();
        }

        return x;
    }

    /**
     * The combo starts at x+5 and reaches to 20 pixels short of the screen's right edge. Its
     * height is lineHeight plus twice retryLimit plus 1. It shows the selected option's key, and
     * cursorY then advances past it.
     */
    private void layoutChoice(ListBox choice, int x, WidgetGroup group) {
        final ComboBox box = new ComboBox(choice);
        box.setX(x + 5);
        box.setY(cursorY);
        box.invalidate(true);
        int w = choice.getWidth2() + 20;
        if (rowHeight > w) {
            w = rowHeight;
        }

        if (choice.getSelectedItem() != null) {
            box.setText(choice.getSelectedItem().getKey());
        }
        int h = (BrowserConfig.lineHeight +  BrowserConfig.retryLimit * 2);
        box.setSize(getWidth2() - 20 - x - 5,
                h + 1);
        box.setFont( BrowserConfig.defaultFont);
        group.addChild(box);

         cursorY += box.getHeight2();
    }

    private ListBox createChoiceGroup() {
        ListBox choice = new ListBox();
        choice.setFont(MainScreen.getTheme().getFont());
        // Registering the screen is what routes every option pick to onSelect.
        choice.addSelectionListener(this);

        return choice;
    }
    public boolean handleKey(int keyCode){
        int gameAction=MainScreen.getInstance().getGameAction(keyCode);
        // While focus is on an attached component, keys go to that component; otherwise LEFT and
        // RIGHT switch tabs.
        if(getFocused()!=null&&!isDetached(getFocused())){
            return super.handleKey(keyCode);
        }

        if(gameAction == Canvas.LEFT){
            moveSelection((byte)1);
            return true;
        }else if(gameAction == Canvas.RIGHT){
            moveSelection((byte)2);
            return true;
        }else{
            return super.handleKey(keyCode);
        }
    }

    /**
     * OK writes the settings and goes back inside applySettings; the back command leaves without
     * writing anything.
     */
    public void onAction(TextSource action, Component src) {
        if (action == okCommand) {
            applySettings();
        } else if (action == backCommand) {
            DxCommonBrowser.instance.getCurrentWindow().goBack();
        }

    }

    /**
     * Choices made in the font size, font, orientation, network, user-agent, language and time
     * zone groups are written only if onSelect flagged them. The save choice, the timeout, skin
     * and size lists and all checkboxes are read directly every time.
     */
    public void applySettings() {
        if (fontSizeChanged) {
            BrowserConfig.fontSize = fontSize;
        }
        if (fontChanged) {
            BrowserConfig.zoomLevel = fontMode;
        }

        if (orientationChanged) {
            BrowserConfig.scrollOffset = orientation;
        }

        if (networkChanged) {
            BrowserConfig.useGateway = (networkMode == 2);
            BrowserHelper.saveContentType();
        }
        // userAgentIndex is the option position, used as a browserNames index; this lines up
        // because row 5 holds 0, 1 and 2.
        if ((userAgentSelected)&&(userAgentIndex < BrowserConfig.browserNames.length)) {
            BrowserConfig.userAgent = BrowserConfig.browserNames[userAgentIndex];
        }

        if (langChanged) {
            BrowserConfig.screenMode=langMode;
        }

        if (timeZoneChanged) {
            BrowserConfig.pageIndex = timeZoneOffset;
        }

        BrowserConfig.colorMode = (byte) savePasswordChoice.getSelectedIndex();
        if (timeoutChoice != null) {
            int index = timeoutChoice.getSelectedIndex();
            if (index < timeoutValues.length) {
                BrowserConfig.selectedIndex = timeoutValues[index];
                BrowserHelper.setBacklight(BrowserConfig.selectedIndex);
            }
        }
        if (BrowserConfig.enabled) {
            int t = skinChoice.getSelectedIndex();
            // The skin reloads only when the selected index differs from the stored one.
            if(t!=BrowserConfig.requestCounter){
                BrowserConfig.requestCounter=t;
                MainScreen.getTheme().loadSkin();
            }
        }
        int t = sizeChoice.getSelectedIndex();
        if (t < sizeValues.length) {
             BrowserConfig.scrollStep = sizeValues[t];
        }
        BrowserConfig.wapMode=wapModeToggle.isChecked();
        BrowserConfig.showToolbar = toolbarToggle.isChecked();
        BrowserConfig.busy= busyToggle.isChecked();
        BrowserConfig.inputLocked = inputLockToggle.isChecked();
        BrowserConfig.recordHistoryUrls = historyUrlsToggle.isChecked( );
        BrowserConfig.showImages = showImagesToggle.isChecked( );
        BrowserConfig.needsRestart = restartToggle.isChecked();
        
        // The screen goes back first, and orientation or clock updates follow. An orientation
        // change takes priority; the clock is updated only when the time zone changed and neither
        // font size nor orientation did.
        DxCommonBrowser.instance.getCurrentWindow().goBack();

        if(orientationChanged){
            MainScreen.getInstance().setOrientation(BrowserConfig.scrollOffset);
        } else if(!fontSizeChanged&&timeZoneChanged){
            DxCommonBrowser.instance.updateClock();
        }
        // A new ActionThread with code 2 is started on every apply, whatever changed.
        ActionThread thread = new ActionThread(2);
        thread.start();        
        if(networkChanged){
            // Mode 0 deletes the "dxfirst_4" record, ignoring any failure, and shows a message
            // box. Modes 1 and 2 apply the gateway setting and save the content type a second
            // time.
            if(networkMode==0){
                try{
                     RecordStoreHelper.getInstance().remove("dxfirst_4");

                }catch(Exception ex){}
                MessageBox.create("下次启动将自动检测网络！", (byte) 3, (byte) 2);
            }else {
                BrowserConfig.useGateway = (networkMode == 2);
                BrowserHelper.saveContentType();
            }
        }

    }

    public String getReferrer() {
        return "//intenal/setting";
    }
    /**
     * This also resets the screen's font to the theme font. Indented labels drop by 1+minDelay so
     * they line up with the combo beside them.
     */
    private TextItem addLabel(WidgetGroup group,String text, boolean indented) {
        font = MainScreen.getTheme().getFont();
        TextItem label = new TextItem(text, group.getWidth2(), 0);
        if (indented) {
            label.setY(cursorY+1+BrowserConfig.minDelay);
        } else {
            label.setY(cursorY);
        }
        label.invalidate(true);
        group.addChild(label);

        return label;

    }
    public void commandAction(Command cmd, Displayable disp) {
    }

    /**
     * The time zone list is recognised by its parent, and all other options by their label text,
     * checked in this order. An option whose text equals an earlier label takes that earlier
     * branch. Row 4 has a single entry, so langMode is only ever set to 0. Row-6 options have no
     * branch here; their list is read directly in applySettings.
     */
    public void onSelect(mellerix.ui2.TextItem option, boolean selected) {
        if (option.parent.equals(alignChoice)) {
            timeZoneChanged = true;
            timeZoneOffset = alignChoice.getSelectedIndex()-12;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[0][0]))) {
            fontSizeChanged = true;
            fontSize = Font.SIZE_SMALL;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[0][1]))) {
            fontSizeChanged = true;
            fontSize = Font.SIZE_MEDIUM;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[0][2]))) {
            fontSizeChanged = true;
            fontSize = Font.SIZE_LARGE;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[1][0]))) {
            fontChanged = true;
            fontMode = 0;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[1][1]))) {
            fontChanged = true;
            fontMode = 1;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[1][2]))) {
            fontChanged = true;
            fontMode = 2;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[2][0]))) {
            orientationChanged = true;
            orientation = 0;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[2][1]))) {
            orientationChanged = true;
            orientation = 1;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[2][2]))) {
            orientationChanged = true;
            orientation = 2;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[3][0]))) {
            networkChanged = true;
            networkMode = 0;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[3][1]))) {
            networkChanged = true;
            networkMode = 1;
        } else if (option.getKey().equals(UiStrings.getLabel( optionIds[3][2]))) {
            networkChanged = true;
            networkMode = 2;
        } else if (option.getKey().equals(UiStrings.getLabel(optionIds[4][0]))) {
            langChanged = true;
            langMode = 0;
        } else if (option.getKey().equals(BrowserConfig.browserNames[optionIds[5][0]])) {
            userAgentSelected = true;
            userAgentIndex = 0;
        } else if (option.getKey().equals(BrowserConfig.browserNames[optionIds[5][1]])) {
            userAgentSelected = true;
            userAgentIndex = 1;
        } else if (option.getKey().equals(BrowserConfig.browserNames[optionIds[5][2]])) {
            userAgentSelected = true;
            userAgentIndex = 2;
        }
    }
}
