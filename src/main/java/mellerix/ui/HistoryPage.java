/*
 * Shows browsing history as a column of buttons, with a back action and a clear action. buildItems
 * reads a 30-slot ring in BrowserConfig, where historyIndex marks the write position, and walks it
 * from newest to oldest. It lays buttons out top to bottom. The clear action wipes both stored
 * lists and rebuilds the page.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class HistoryPage extends WidgetGroup implements ItemActionListener {
    public HistoryPage() {
        super();
    }
    
    public TextSource exitCommand = new TextSource(UiStrings.getLabel(4), 3 , 2);
    public TextSource syncCommand = new TextSource(UiStrings.getLabel(39), 4 , 1);
    
    public void onAction(TextSource command, Component item) {
        if (command == exitCommand) {
            DxCommonBrowser.instance.getCurrentWindow().goBack();
        }else if (command == syncCommand) {
            try {
                BrowserHelper.clearHistory();
                BrowserHelper.clearUrlList();
                // Rebuilding right after the clear removes the old buttons at once; message 169
                // reports success and message 170 reports any exception from these steps.
                this.buildItems();

                MessageBox.create(UiStrings.getLabel(169),(byte) 1,(byte)2);
            } catch (Exception e) {
                MessageBox.create(UiStrings.getLabel(170),(byte) 1,(byte)2);
            }
        }
    }

    
   
    public void buildItems() {    	         
        clearChildren();

    	if(BrowserConfig.historyEntries==null) {
    	    return;
    	}
    	
    	String[][] linksFromRecords = BrowserConfig.historyEntries;
    	// historyIndex is the slot after the newest entry, so a value of 0 wraps to slot 29, the
    	// last of the 30 slots.
    	int index = BrowserConfig.historyIndex - 1;
    	if ((index) == -1) { 
                index = 29;             
    		}           	
		int h = 0;
		int j;
		int i;

		Log.log("Global.g_iHispos:"
				+BrowserConfig.historyIndex);

		// newer entries first, skipping internal pages
		for (i = index; (i >= 0)
				&& (linksFromRecords[i][0] != null); i--) { 

			// The loop stops at the first slot whose first column is null, so slots below a gap
			// are not shown; a null second column still gets a button.
			if (linksFromRecords[i][1] == null
					|| !linksFromRecords[i][1]
							.startsWith("//intenal/")) {
				ActionButton button = new ActionButton(i);
				button.setHasHandler(true);
				button.setFont(BrowserConfig.defaultFont);
				button.setY(h);
				button.setX(5+BrowserConfig.retryLimit);
				button.setSize(
						MainScreen.getInstance().getWidth()
								- (5+BrowserConfig.retryLimit) * 2,
						button.font.getHeight() + 2);
				
				addChild(button);
				// Rows advance by the font height plus 8, while a button is only the font height
				// plus 2 tall; a 14-pixel font puts rows at 0, 22 and 44.
				h = h
						+ (BrowserConfig.defaultFont
								.getHeight() + 2 + 5+ 1);
			}
		}

		// then the wrapped-around part of the ring buffer, again without internal pages
		for (j = 29; (j > index)
				&& (linksFromRecords[j][0] != null); j--) { 
			// Covers the older slots from 29 down to just above the newest. When historyIndex was
			// 0 this range is empty, because the newest slot is already 29.
			if (linksFromRecords[j][1] != null
					&& linksFromRecords[j][1].startsWith("//intenal/")) {
				continue;
			}
			ActionButton button = new ActionButton(j);
			button.setHasHandler(true);
			button.setFont(BrowserConfig.defaultFont);
			button.setY(h);
			button.setX(5+BrowserConfig.retryLimit);
			button.setSize(
					MainScreen.getInstance().getWidth()
							- (5+BrowserConfig.retryLimit) * 2,
					button.font.getHeight() + 2);
			addChild(button);

			h = h
					+ (BrowserConfig.defaultFont.getHeight()
							+ 2 + 5 + 1);
		}

		// The page height is the sum of the row steps, and show() is called on the first button if
		// any exists.
		this.setHeight(h);
		if(children != null && children.size() > 0)
		((Component) children.elementAt(0)).show();
		}
    
    public void commandAction(Command command, Displayable displayable) {
        
    }

  
}
