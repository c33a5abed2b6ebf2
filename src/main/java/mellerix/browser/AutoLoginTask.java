/*
 * On construction, starts a background thread that, when caching is enabled, reads a stored URL
 * from the record store, requests it over HTTP, and parses the returned bytes as a WML page into a
 * new page object.
 */
package mellerix.browser;

import mellerix.BrowserConfig;
import mellerix.net.ChunkListener;
import mellerix.net.HttpTask;
import mellerix.net.ResponseInfo;
import mellerix.net2.WmlPageParser;
import mellerix.ui.BrowserPage;
import mellerix.ui.WidgetGroup;

import java.io.InputStream;

public class AutoLoginTask implements ChunkListener, Runnable {

  public AutoLoginTask() {
    // The instance runs itself, so construction alone triggers the request.
    new Thread(this).start();
  }

  public void run() {
    if (!BrowserConfig.cacheEnabled) {
      return;
    }
    try {
      Thread.sleep(10);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    try {
      byte[] data = RecordStoreHelper.getInstance().read(
          "dxautologin_4");
      String url = new String(data);
      if (null != url && url.startsWith("http://")) {
        HttpTask task = new HttpTask(url, (byte) 3,
            (byte) 1);
        task.addDataListener(this);
        task.submit();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void onChunk(int id, byte[] data, InputStream stream,
      ResponseInfo info) {
  }

  public void onChunk(int id, byte[] data, int offset, int length,
      byte type, int extra) {
    BrowserPage page = new BrowserPage(new WidgetGroup(), 1, true, (byte) 3);
    new WmlPageParser(data, page, type, null, "", "utf-8")
        .start();
  }

}
