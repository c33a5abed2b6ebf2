/*
 * Saves a page's data chunks as numbered files under dir on its own thread, then reports the
 * result in a message box. A null chunk array gets its own message, and nothing is written.
 */
package mellerix.browser;

import mellerix.UiStrings;
import mellerix.io.FileUtil;
import mellerix.ui.MessageBox;

/**
 * 把当前页的各段数据写到存储卡目录 dir 下，每段一个文件
 */
public class PageSaveThread extends Thread {
	private String dir;
	private byte[][] chunks;

	public PageSaveThread(String dir, byte[][] chunks) {
		this.dir = dir;
		this.chunks = chunks;
	}

	public void run() {
		if (chunks == null) { // a page fetched straight from its site (WAP) keeps no data to save
			MessageBox.create(UiStrings.getLabel(41), (byte) 2, (byte) 1);
			return;
		}
		try {
			for (int i = 0; i < chunks.length; i++) {
				if (chunks[i] == null) {
					continue;
				}
				// Each file is named after the chunk's array index, so skipped null chunks leave
				// gaps, such as dir/0 and dir/2. Any failure to open or write goes to the single
				// failure message.
				String path = dir + "/" + i;
				if (!FileUtil.openFile(path, true)) {
					throw new Exception(path);
				}
				FileUtil file = new FileUtil(path);
				boolean written = file.writeAt(chunks[i], 0);
				file.close();
				if (!written) {
					throw new Exception(path);
				}
			}
			MessageBox.create(UiStrings.getLabel(169), (byte) 1, (byte) 2);
		} catch (Exception e) {
			MessageBox.create(UiStrings.getLabel(42), (byte) 2, (byte) 1);
		}
	}
}
