/*
 * Builds a two-field form for a new bookmark: a labelled name field and a labelled URL field,
 * stacked top to bottom through the shared yOffset cursor. init must run after construction to lay
 * the widgets out. The left soft key then builds a BookmarkEntry from both values and closes the
 * screen, and the right soft key only closes it.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.browser.BookmarkEntry;
import mellerix.ui2.TextInputField;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class AddFavoriteScreen extends BrowserPage implements
		ItemActionListener {

	
	TextSource saveButton=new TextSource(UiStrings.getLabel(1),4,1);
	
	TextSource cancelButton=new TextSource(UiStrings.getLabel(13),3,1);
	
	/**
	 * Running y position for the next widget; addField and addLabel each place their widget here
	 * and then advance it by the height they used.
	 */
	int yOffset=0;
	
	TextInputField nameField;
	TextInputField urlField;
	
	
	
	public TextInputField addField(String title, String value,int rows) {
		TextInputField ti = new TextInputField();
		ti.setScrollable(true);
		ti.setHasHandler(true);
		ti.setTitle(title);
		ti.setValue(value);
		ti.setTip(value);
		ti.setY(yOffset);
		ti.setFont(BrowserConfig.defaultFont);
		// Any rows value of 0 or more gives a five-row field, and -1 gives a single line; with a
		// 12 px font and minDelay 2 the tall field is (12+4)*5+2 = 82 px high.
		if(rows>-1) {
			ti.setRows(5);
		ti.setSize(this.width, (ti.font.getHeight()+(2*BrowserConfig.minDelay))*5+2);
		}else {
			ti.setSize(this.width, ti.font.getHeight()+2+2*BrowserConfig.minDelay);	
		}
		yOffset += ti.getHeight2();
		ti.invalidate(true);
		content.addChild(ti);
		return ti;
	}

	private TextItem addLabel(WidgetGroup panel2, String text, boolean space) {
		
		 font=MainScreen.getTheme().getFont();
		
		int labelWidth=font.stringWidth(text);

		TextItem item = new TextItem(text,labelWidth,0);
			
			// With space set, the label sits 1+minDelay px below the cursor; either way the cursor
			// then moves by the label height plus twice minDelay.
			if(space) {
				item.setY(yOffset+1+BrowserConfig.minDelay);
			}else {
				item.setY(yOffset);	
			}
			item.invalidate(true);
			item.setSize(item.getContentWidth(), item.getBorderWidth());
			yOffset+=item.height+(2*BrowserConfig.minDelay);
		panel2.addChild(item);
		return item;
	}

	
	
	public AddFavoriteScreen(WidgetGroup widgetGroup, int id,
			boolean exclusive) {
		super(widgetGroup, id, exclusive, (byte)0);
	}
	
	public void init(String url) {
		
		this.setRightCommand(cancelButton);
		
		this.setLeftCommand(saveButton);
		
		this.setKeyHandler(this);
		
		
		addLabel(content, UiStrings.getLabel(109),true);
		// The name field passes -1 and stays one line high, while the URL field below passes 5 and
		// gets the tall layout.
		nameField=addField("","",-1);
		
		addLabel(content, UiStrings.getLabel(110),true);
		nameField.setFlags(3);
		nameField.setMaxLength(11);
		urlField=addField("",url,5);
		
		
	}

	
	public void onAction(TextSource item, Component parent) {
		if(item==saveButton) {
			String n=nameField.getValue();
			String v=urlField.getValue();
			// The entry is built only when both values are non-null, but the screen is detached in
			// either case.
			if(n!=null&&v!=null) {
				new BookmarkEntry(n,v);
			}
			MainScreen.getInstance().detachItem(this);
		}
		if(item==cancelButton) {
			MainScreen.getInstance().detachItem(this);
		}

	}
	
	
	
	public void commandAction(final Command command, final Displayable displayable) {
		
	}
	
}
