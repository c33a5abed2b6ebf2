/*
 * Its run opens a new MainPage with true, on this thread.
 */
package mellerix.browser;

import mellerix.ui.MainPage;

/**
 * 还没有保存目录时，打开目录选择页，选定后保存当前页
 */
public class DefaultPageThread extends Thread {
	public void run() {
		new MainPage(true);
	}
}
