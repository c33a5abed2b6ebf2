package mellerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import mellerix.browser.RecordStoreHelper;
import mellerix.ui.MainScreen;
import mellerix.ui.TabPage2;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Browser.start();
	}

	@Test
	public void startEndsOnHomeTabsAndStoresWhatItFetched() throws Exception {
		RecordStoreHelper rms = RecordStoreHelper.getInstance();
		assertNotNull("uid", rms.read("dxappconfig_4"));
		assertNotNull("tab info", rms.read("dxtabinfo_4"));
		assertTrue("activation", Host.await(5000, () -> rms.read("dxactive_4") != null));
		TabPage2 home = (TabPage2) Browser.page();
		assertEquals(0, home.currentIndex());
		assertTrue(Host.await(5000, () -> home.getPage(0).getChildCount() > 0));
		Browser.key(MainScreen.getInstance().getKeyCode(Canvas.RIGHT));
		assertTrue(Host.await(5000, () -> home.currentIndex() == 1 && home.getPage(1).getChildCount() > 0));
	}
}
