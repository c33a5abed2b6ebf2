/*
 * Runs an idle MIDlet only to get record stores, then checks RecordStoreHelper's write, read and
 * remove on one store name.
 */
package mellerix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellerix.Host;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreHelperTest {

	@BeforeClass
	public static void device() throws Exception {
		Host.start(Host.Idle.class.getName());
	}

	@Test
	public void writeKeepsOneRecordPerStoreAndRemoveDeletesIt() {
		RecordStoreHelper rms = RecordStoreHelper.getInstance();
		assertNull(rms.read("dxtest_4"));
		rms.write("dxtest_4", new byte[] { 1, 2 });
		// A second write replaces the first record, so read returns { 3 }, not { 1, 2 }.
		rms.write("dxtest_4", new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, rms.read("dxtest_4"));
		rms.remove("dxtest_4");
		assertTrue(rms.isStoreEmpty("dxtest_4"));
	}
}
