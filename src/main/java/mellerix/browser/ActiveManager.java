/*
 * Records whether the app has been activated. Constructing an instance submits an HTTP task of
 * type 7 to activeUrl and listens for its completion. A successful finish writes a one-byte flag
 * under "dxactive_4".
 */
package mellerix.browser;

import mellerix.BrowserConfig;
import mellerix.net.CompletionListener;
import mellerix.net.HttpTask;

public class ActiveManager implements CompletionListener {

	public static String activeUrl = BrowserConfig.baseUrl + "/active";
	
	public ActiveManager() {
		HttpTask task = new HttpTask(activeUrl, (byte) 7, (byte) 1);
		task.addTaskListener(this);
        task.submit();
	}
	
	/**
	 * 用户已经激活标志符
	 */
	public static void markActive() {
	    try 
	    {
	    	byte[] de = new byte[1];
	    	de[0] = (byte)1;
			RecordStoreHelper.getInstance().write("dxactive_4", de);
		} 
	    catch (Exception e) 
		{
			Log.logError("setActived error", e);
		}
	}
	
	public static boolean isActive()
	{
	    try 
	    {
	    	// Any non-null record counts as active; read errors are swallowed and reported as
	    	// inactive.
	    	return null == RecordStoreHelper.getInstance().read("dxactive_4") ? false : true;
		} 
	    catch (Exception e) 
		{
		}
		return false;
	}
	
	public void onFinish(HttpTask task, byte[][] contents) {
		// Only a type-7 task with status 0 counts as a successful activation; anything else leaves
		// the flag unwritten.
		if(task.getType() != 7 || task.getStatus() != 0) {
			return;
		}
		
		//激活成功
		markActive();
	}

	public void onEvent(int type, Object obj) {

	}

	public void onStart(String text) {

	}

}
