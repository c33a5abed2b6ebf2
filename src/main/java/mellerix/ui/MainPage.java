/*
 * Drives a folder picker shown in a BrowserPage that is pushed onto the main screen. One
 * constructor prepares it for saving the current page with a save command; the other fills a
 * parent field through a confirm command. Confirm, save and cancel each close the picker, detach
 * the view and clear it, so later commands do nothing. While the picker still shows the root list,
 * confirm and save only show message 42.
 */
package mellerix.ui;

import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.RecordStoreHelper;
import mellerix.ui2.ItemInfo;
import mellerix.ui2.PopupLabel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class MainPage implements ItemActionListener {

	public byte primaryMode;
	public byte secondaryMode;
	public ScrollablePanel view;
	
	public MainPage(boolean flag ) {
		this.primaryMode = 1;
		this.secondaryMode = 2;


		// Mode 2 is passed to the file browser unchanged; the other constructor passes the same
		// mode along with the parent field.
		form = new FileBrowserPage((byte) 2);
		form.setSize(MainScreen.getInstance().getWidth(),
				MainScreen.getInstance().getHeight());

		if (view == null) {
			int i = MainScreen.getInstance().getWidth();
			int j = MainScreen.getInstance().getHeight();

			view = new BrowserPage(form,
					1, true, (byte) 0,
					DxCommonBrowser.instance.getCurrentWindow());
			int k = 0;
			int l = 0;

			this.view.setX(k);
			this.view.setY(l);
			this.view.setSize(i, j);

			// The view is pushed first; its commands and handler are set and the form is shown
			// only afterwards.
			MainScreen.getInstance().pushItem(view);
			view.setLeftCommand(saveCommand);
view.setRightCommand(cancelCommand);
			view.setKeyHandler(this);

			view.setLabel(UiStrings.getLabel(25));

			form.show();
		}
	}

	public MainPage(PopupLabel  parentScreen) {
		this.primaryMode = 1;
		this.secondaryMode = 2;
		this.parentScreen = parentScreen;

		form = new FileBrowserPage((byte) 2,parentScreen);
		form.setSize(MainScreen.getInstance().getWidth(),
				MainScreen.getInstance().getHeight());
		if (view == null) {
			// The view takes the form's size, which was just set to the full screen.
			int i = form.getWidth2();
			int j = form.getHeight2();

			view = new BrowserPage(form,
					1, true, (byte) 0,
					DxCommonBrowser.instance.getCurrentWindow());
			int k = 0;
			int l = 0;

			this.view.setX(k);
			this.view.setY(l);
			this.view.setSize(i, j);
			MainScreen.getInstance().pushItem(view);
			view.setLeftCommand(confirmCommand);
			view.setRightCommand(cancelCommand);
			view.setKeyHandler(this);

			view.setLabel(UiStrings.getLabel(25));

			form.show();
		}
	}

	public TextSource confirmCommand = new TextSource(UiStrings.getLabel(8), 4 , 0);
	public TextSource cancelCommand = new TextSource(UiStrings.getLabel(3), 3 , 1);

	public TextSource saveCommand = new TextSource(UiStrings.getLabel(29), 4 , 0);

	public TextSource extraCommand = new TextSource(UiStrings.getLabel(30), 3 , 1);
	public TextSource helpCommand = new TextSource(UiStrings.getLabel(31), 3 , 2);
	public TextSource moreCommand = new TextSource(UiStrings.getLabel(30), 3 , 1);
	public TextSource backCommand = new TextSource(UiStrings.getLabel(2), 3 , 1);

	
	FileBrowserPage form;
	private ItemInfo parentScreen;
    
	
	
	public void onAction(TextSource command, Component item) {
		if (command == confirmCommand) {
if (view != null) {
                if(form.isShowingRoots()){
                    MessageBox.create(UiStrings.getLabel(42), (byte)2,(byte)2);
                }else{
                // The chosen folder URL is written into the parent field before the picker is
                // closed.
                parentScreen.setValue(form.getFolderUrl());
                form.close();
                MainScreen.getInstance().detachItem(view);
                this.view = null;
                }

}
		}

        // 保存网页：记住所选目录后保存当前页
        if (command == saveCommand && view != null) {
            if (form.isShowingRoots()) {
                MessageBox.create(UiStrings.getLabel(42), (byte)2,(byte)2);
            } else {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Stores the folder URL as a UTF string under the record dxsavepage_4 before
                    // saveCurrentPage runs. Any failure while writing is ignored, and the page is
                    // still saved.
                    new DataOutputStream(baos).writeUTF(form.getFolderUrl());
                    RecordStoreHelper.getInstance().write("dxsavepage_4", baos.toByteArray());
                } catch (Exception e) {
                }
                form.close();
                MainScreen.getInstance().detachItem(view);
                this.view = null;
                // Saving runs only after the picker view has been detached.
                BrowserHelper.saveCurrentPage();
            }
        }

        // Cancel closes the picker without storing anything.
        if (command == cancelCommand) {
            if (view != null) {
                form.close();
                MainScreen.getInstance().detachItem(view);
                this.view = null;
            }
        }
        
	}

	public void commandAction(Command command, Displayable displayable) {
	}
    
}
