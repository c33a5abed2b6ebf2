/*
 * Downloads the configured home URLs one index at a time and keeps a per-index int and long slot
 * for them in a single shared instance. loadItem sends a type-12 HttpTask tagged with the index,
 * and onFinish receives the result. During a network update, each completion requests the next
 * index and updates the splash progress; after the last index it ends the update and logs in.
 * Outside an update, the current TabPage2 is refreshed if it shows the finished index.
 */
package mellerix.browser;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.SplashCanvas;
import mellerix.net.CompletionListener;
import mellerix.net.HttpTask;
import mellerix.net.check.NetworkChecker;
import mellerix.net2.PacketWriter;
import mellerix.ui.BrowserPage;
import mellerix.ui.TabPage2;

public class UpdateManager implements CompletionListener{
	
	private static UpdateManager instance = new UpdateManager();
	
	/**
	 * Each flag is set before its request starts and is never cleared here, so an index is
	 * requested at most once.
	 */
	private boolean[] loaded = new boolean[15];
	
	public static final UpdateManager getInstance(){
		return instance;
	}
	
	private int[] intValues = new int[15];
	private long[] longValues = new long[15];
	
	/**
	 * Slots start at -1, the same value the getters return for an out-of-range index.
	 */
	private UpdateManager(){
		for (int i=0 ; i<loaded.length ; i++){
			loaded[i] = false;
			intValues[i] = -1;
			longValues[i] = -1L;
		}
	}
	
	public void loadItem(int index){//index 从0开始
		if (index<0 || index>(BrowserConfig.homeUrls.length-1)){
			return;
		}
		if (loaded[index]){
			return;
		}
		loaded[index] = true;
		final String url = BrowserConfig.homeUrls[index];
		String serverUrlForShow = url;
		String server = BrowserHelper.splitUrl(url)[0];
		PacketWriter pwreq = new PacketWriter();
		pwreq.writeHeader(server + "/",null);
		pwreq.writeRequestInfo(null,url,null,(byte)0,(byte)0,1);
		
		byte[] data = pwreq.toByteArray();
		// The index is passed as the task id so onFinish knows which item completed.
		HttpTask t = new HttpTask(serverUrlForShow, url,server, (byte)12,data,(byte)2,null,(byte)1,false,index);
		t.addTaskListener(this);
		t.start();
	}
	
	
	public void onStart(String str) {
	}
	
	public void onFinish(HttpTask task,byte[][] out)
	{
		if (task.getType() == 12){
			int index = task.getTaskId();
			
			if (BrowserConfig.keyBytes[index] == 4){
				BrowserConfig.refreshStartMs = System.currentTimeMillis();
			}
			
			//请求下一项
			if (NetworkChecker.isUpdating()){
				if (index < BrowserConfig.homeUrls.length-1){
					index++;
					// Progress counts the item about to load, for example finishing index 1 of 5
					// URLs gives 100*3/5 = 60%.
					int i = 100*(index+1)/BrowserConfig.homeUrls.length;
					SplashCanvas.statusText = "更新最新数据 "+i+"%";
					loadItem(index);
				}else{
					NetworkChecker.finishUpdate();
					DxCommonBrowser.instance.autoLogin();
				}
			} else {
				BrowserPage page = DxCommonBrowser.instance.getCurrentWindow().getCurrentPage();
				if (page instanceof TabPage2){
					TabPage2 tpage = (TabPage2)page;
					if (tpage.getItemIndex() == index){
						// An unset slot (-1) counts as non-zero, so only an explicit 0 skips the
						// refresh.
						if (this.getIntValue(index) != 0){
							synchronized(this){
								tpage.refreshItem(index);
							}
						}
					}
				}
			}
			
		}
	}
	
	public void onEvent(int nType, Object oparam) {
	}
	
	//index从0开始
	public void setIntValue(int index,int value){
		if (index<0 || index>(BrowserConfig.homeUrls.length-1)){
			return;
		}
		intValues[index] = value;
	}
	
	//返回-1为取值范围错误
	public int getIntValue(int index){
		if (index<0 || index>(BrowserConfig.homeUrls.length-1)){
			return -1;
		}
		return intValues[index];
	}
	
	//index从0开始
	public void setLongValue(int index,long value){
		if (index<0 || index>(BrowserConfig.homeUrls.length-1)){
			return;
		}
		longValues[index] = value;
	}
	
	//返回-1为取值范围错误
	public long getLongValue(int index){
		if (index<0 || index>(BrowserConfig.homeUrls.length-1)){
			return -1;
		}
		return longValues[index];
	}
}
