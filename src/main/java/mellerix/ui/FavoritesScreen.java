/*
 * A form that files the current page as a favorite: a name field, a URL field and a combo box of
 * parent entries read from the "dxfavorites_4" record store. Every record starts with a type byte
 * and a big-endian int parent id. Type 1 records supply the combo entries by name, and type 0
 * records hold a name and URL under a parent. recordIds keeps, at the same index as each combo
 * entry, the record id it stands for, with -1 for the root entry. The OK key checks for a name
 * clash under the chosen parent, appends a type 0 record and goes back.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.ui2.ComboBox;
import mellerix.ui2.ListBox;
import mellerix.ui2.SelectionListener;
import mellerix.ui2.TextInputField;
import mellerix.ui2.TextItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FavoritesScreen extends BrowserPage implements
		SelectionListener,ItemActionListener {

	
	/**
	 * Index i holds the record id of list entry i; saveFavorite relies on this alignment to turn
	 * the selected index into a parent id.
	 */
	Vector recordIds;
	
	TextSource okButton=new TextSource(UiStrings.getLabel(1),4,1);
	
	TextSource backButton=new TextSource(UiStrings.getLabel(13),3,1);
	
	int yOffset=0;
	
	public TextInputField nameItem;
	public TextInputField urlItem;
	
	public ComboBox list;
	
	int count=0;
	public FavoritesScreen(WidgetGroup widgetGroup, int id,
			boolean exclusive) {
		super(widgetGroup, id, exclusive, (byte)0);
		super.allowBack=false;
	}
	
	public void init(String defaultName,String url) {
		
		this.setRightCommand(backButton);
		
		this.setLeftCommand(okButton);
		
		this.setKeyHandler(this);
		

		nameItem=addField("",defaultName);
		
		// With serverUrl "abc", the URL "abcdef" is shown as "|def"; any other URL is shown
		// unchanged.
		if(url.startsWith(BrowserConfig.serverUrl)) {
			url="|"+url.substring(BrowserConfig.serverUrl.length());
		}
		
		urlItem=addField("",url);
		
		load();
		
	}

	
	public TextInputField addField(String title, String value) {
		TextInputField ti = new TextInputField();
		ti.setScrollable(true);
		ti.setHasHandler(true);
		ti.setTitle(title);
		ti.setValue(value);
		ti.setTip(value);
		ti.setY(yOffset);
		ti.setSize(this.width, ti.font.getHeight()+2+2*BrowserConfig.minDelay);
		yOffset += ti.getHeight2();
		ti.invalidate(true);
		content.addChild(ti);
		
		return ti;
	}
	
	/**
	 * Rebuilds the list on each call, starting with the root entry "\\", which is pre-selected and
	 * maps to id -1.
	 */
	public void load() {
		
		recordIds=new Vector();
		
		int lh=MainScreen.getTheme().getFont().getHeight()+2;
        
        
        RecordStore recordStore=null;
        
         try{
        
         ListBox lb=createListBox();
         
 		
 		int rows=1;
 		
 		addItem("\\",true,lh*rows,lb);
 		recordIds.addElement(new Integer(-1));

 		// The store is opened only when the helper reports it non-empty; opening with false does
 		// not create it.
 		if(!RecordStoreHelper.getInstance().isStoreEmpty("dxfavorites_4")){
 		
 	        recordStore = RecordStore.openRecordStore("dxfavorites_4", false);
 		 if(recordStore!=null){
 		 
 		RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null,null,false);
 	      
 	        int rowNum=0;
 	      
 	        while (recordEnumeration.hasNextElement()) {

 	                int recordId=recordEnumeration.nextRecordId();
 	                byte[]data=recordStore.getRecord(recordId);
 	                
 	                // Only type 1 records become list entries; type 0 favorites are passed over.
 	                int op=data[0];
 	                if(1==op) {

 	                ByteArrayInputStream bais=new ByteArrayInputStream(data);
 	 				DataInputStream dis=new DataInputStream(bais);
 	 				// skip the record type byte and the parent id
 	 				dis.skipBytes(5);

 	 				addItem(dis.readUTF(),false,lh*rows,lb);
 	 				recordIds.addElement(new Integer(recordId));
 	 				
 	 				rows++;

 	                }

 	        }
 	      
        }
 		
 		}
		
		lb.setFont(BrowserConfig.defaultFont);
		lb.invalidate(true);
		list = createList(lb, content, 0);
		
         }catch(Exception e){
        	 
         }finally {
        	 // The store is closed on every path, including after an exception, and any error from
        	 // closing is ignored.
        	 try {
        	 if(recordStore!=null) {
        		 recordStore.closeRecordStore();
        	 }
        	 }catch(Exception e){
        	 }
	     }
        
	}
	
	private ComboBox createList(ListBox lb, WidgetGroup panel, int selectedIndex) {
		ComboBox list = new ComboBox(lb);
		
		list.setX(1);
					list.setY(yOffset);
					list.invalidate(true);
					
					int width=lb.getWidth2();
				
					
					list.onSelect(lb.getItem(selectedIndex), false);
					
					// The button is a square of font height plus 2*retryLimit: with a 12 px font
					// and retryLimit 2 it is 16 px, and a 100 px list gives a combo of 100+4+16 =
					// 120 by 17 px.
					int buttonWidth=(MainScreen.getTheme().getFont().getHeight()+(2*BrowserConfig.retryLimit));

					list.setSize(width+(2*BrowserConfig.retryLimit)+buttonWidth, buttonWidth+1);
					
					list.setFont(BrowserConfig.defaultFont);
					
					panel.addChild(list);
					yOffset += list.getHeight2();
					return list;
	}
	private ListBox createListBox() {
		ListBox lb = new ListBox();
		lb.setFont(MainScreen.getTheme().getFont());
		lb.addSelectionListener(this);
		return lb;
	}
	/**
	 * An entry added as selected also becomes the list box's selected key, so the combo shows it
	 * at first.
	 */
	private void addItem(String text, boolean selected,int y, ListBox lb) {
		TextItem item = new TextItem(text);
		item.setChecked(selected);
		if (selected) {
			lb.setSelectedKey(text);
		}
		item.setX(1);
				item.setY(y);
				item.invalidate(true);
				
				item.font3=BrowserConfig.defaultFont;
				
				lb.addItem(item);
	}

	private void saveFavorite(){
		
		
		try{
		
			  int recordIndex=list.getListBox().getSelectedIndex();
			  // The selected entry's record id becomes the parent id of the new favorite, which is
			  // -1 for the root.
			  int recordId=(Integer)recordIds.elementAt(recordIndex);

			  
			boolean exists=exists(recordId,nameItem.getValue());
		  // A name already used under the same parent shows a message box and returns without
		  // saving or leaving the screen.
		  if(exists) {
			  MessageBox.create(UiStrings.getLabel(95), (byte) 2, (byte)1);
			  
			  return;
		  }
		  
			RecordStoreHelper helper=RecordStoreHelper.getInstance();
			ByteArrayOutputStream out=new ByteArrayOutputStream();	
			
			DataOutputStream dos=new DataOutputStream(out);
			 // Record layout is type 0, the int parent id, the name and the URL, which is the
			 // layout exists reads back.
			 dos.writeByte(0);
			 dos.writeInt(recordId);
			  dos.writeUTF(nameItem.getValue());
			  dos.writeUTF(urlItem.getValue());
			  
			helper.appendRecord("dxfavorites_4", out.toByteArray());
		}catch(IOException e){
		e.printStackTrace();
		}
		
	// Reached after a successful append and also after an IOException; both return to the previous
	// page.
	getPageLoader().goBack();
	}
	
	public void onAction(TextSource item, Component parent) {
		if (item == okButton) {
			saveFavorite();
			
		} else if (item == backButton) {
			
			getPageLoader().goBack();
		}

	}
	
	/**
	 * Scans every type 0 record and compares its parent id, read big-endian from byte 1 to match
	 * writeInt, and then its name, read after the 5 header bytes. An empty store, a failure to
	 * open it or no match gives false, and an unreadable record is skipped.
	 */
	public boolean exists(int parent,String name) {
		 RecordStore recordStore=null;
         
         try{

  		if(!RecordStoreHelper.getInstance().isStoreEmpty("dxfavorites_4")){
  		
  	        recordStore = RecordStore.openRecordStore("dxfavorites_4", false);
  		 if(recordStore==null){
  			 return false;
  		 }
  		 
 		RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null,null,false);
 	       
 	        while (recordEnumeration.hasNextElement()) {

 	        	byte[] data = recordEnumeration.nextRecord();
 	        	
 	                int op=data[0];
 	                if(0==op) {
 	                
 	                	try {
 	                
 					int i=BrowserHelper.readBigEndianInt(data,1);
 					
 					if(i==parent) {
 						
 						ByteArrayInputStream bais=new ByteArrayInputStream(data);
 	 	 				DataInputStream dis=new DataInputStream(bais);
 	 	 	
 	 	 				dis.skipBytes(5);
 	 				String nam=dis.readUTF();
 	 				if(nam.equals(name)) {
 	 					return true;
 	 				}
 	 				
 					}
 					
 	                	}catch(IOException e){}
 					
 	                }
 	 			
 	        }
  		 
  		}
 			
         }catch(RecordStoreException e){
         	
         }finally {
        	 try {
        	 if(recordStore!=null) {
        		 recordStore.closeRecordStore();
        	 }
        	 }catch(Exception e){
        	 }
	     }
         
         return false;
         
	}
	
	public void onSelect(TextItem item, boolean selected) {
		
	}


	
	public void commandAction(Command command, Displayable displayable) {
		
	}
	
}
