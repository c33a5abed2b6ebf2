/*
 * Builds a page with a caption over a file name field and a caption over a folder popup, stacking
 * them by adding each item's height to yOffset. The folder defaults to the first file system root
 * when one is listed and allowed. OK starts a DownloadTask on a new thread with this page; cancel
 * detaches the page from the main screen.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.UiStrings;
import mellerix.ui2.BaseItem;
import mellerix.ui2.PopupLabel;
import mellerix.ui2.TextInputField;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * "Save download as" dialog: file name and target folder; OK hands it to a DownloadTask.
 */
public class Resource extends BrowserPage implements ItemActionListener {

	public String url;

	public String folderPath;

	public Component folderItem;

	public BaseItem fileNameItem;

	TextSource okButton = new TextSource(UiStrings.getLabel(1), 4, 1);

	TextSource cancelButton = new TextSource(UiStrings.getLabel(13), 3, 1);

	/**
	 * Top of the next item; each added item advances it by its height so the next one starts
	 * below.
	 */
	int yOffset = 0;

	public Resource(String fileName, String url) {
		super(new WidgetGroup(), 1, true, (byte) 0);
		this.url = url;

		this.setLabel("保存文件");
		this.setRightCommand(cancelButton);
		this.setLeftCommand(okButton);
		this.setKeyHandler(this);

		addLabel("文件名:");
		TextInputField nameField = new TextInputField();
		nameField.setScrollable(true);
		nameField.setHasHandler(true);
		nameField.setTitle("");
		nameField.setValue(fileName);
		nameField.setTip(fileName);
		nameField.setY(yOffset);
		nameField.setSize(this.width, nameField.font.getHeight() + 2 + 2 * BrowserConfig.minDelay);
		yOffset += nameField.getHeight2();
		nameField.invalidate(true);
		content.addChild(nameField);
		fileNameItem = nameField;

		addLabel("保存到:");
		PopupLabel folderField = new PopupLabel((byte) 2);
		folderField.clickable = true;
		folderField.setHasHandler(true);
		folderField.setFont(BrowserConfig.defaultFont);
		// Without file system permission listRoots throws SecurityException, and the folder is
		// left unset.
		try {
			Enumeration roots = FileSystemRegistry.listRoots();
			if (roots.hasMoreElements()) {
				folderField.setValue("file:///" + roots.nextElement());
			}
		} catch (SecurityException e) {
		}
		folderField.setY(yOffset);
		folderField.setSize(this.width, folderField.getFont().getHeight() + (1 + BrowserConfig.lineHeight) * 2);
		yOffset += folderField.getHeight2();
		folderField.invalidate(true);
		content.addChild(folderField);
		folderItem = folderField;
	}

	/**
	 * Places a caption at yOffset with a small top margin, sizes it to its text, then advances
	 * yOffset by its height plus twice minDelay.
	 */
	private void addLabel(String text) {
		TextItem item = new TextItem(text, this.width, 0);
		item.setY(yOffset + 1 + BrowserConfig.minDelay);
		item.invalidate(true);
		item.setSize(item.getContentWidth(), item.getBorderWidth());
		yOffset += item.height + (2 * BrowserConfig.minDelay);
		content.addChild(item);
	}

	/**
	 * Both checks run on each action; anything but the two buttons is ignored.
	 */
	public void onAction(TextSource item, Component parent) {
		if (item == okButton) {
			new Thread(new DownloadTask(this)).start();
		}
		if (item == cancelButton) {
			MainScreen.getInstance().detachItem(this);
		}
	}

	/**
	 * Does nothing; this page reacts through onAction.
	 */
	public void commandAction(Command command, Displayable displayable) {
	}
}
