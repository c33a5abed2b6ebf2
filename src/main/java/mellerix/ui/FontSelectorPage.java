/*
 * Subclass that only hands its PopupLabel to the MainPage constructor.
 */
package mellerix.ui;

import mellerix.ui2.PopupLabel;

/**
 * 下载保存目录选择页
 */
public class FontSelectorPage extends MainPage {

	public FontSelectorPage(PopupLabel label) {
		super(label);
	}
}
