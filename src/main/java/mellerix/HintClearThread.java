/*
 * Shows a hint overlay for three seconds, then lays out the current page's status bar before
 * clearing the overlay text.
 */
package mellerix;

import mellerix.ui.ScrollablePanel;

class HintClearThread extends Thread {
	private final DxCommonBrowser browser;

    HintClearThread(DxCommonBrowser browser) {
        this.browser = browser;
    }

    public void run(){
    	ScrollablePanel.overlayText = "按[3]键切换窗口";
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) 
        {
        	e.printStackTrace();
        }
        browser.getCurrentWindow().getCurrentPage().layoutStatusBar();
        ScrollablePanel.overlayText = null;
    }
}
