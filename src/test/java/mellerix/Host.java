package mellerix;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's headless host inside the test JVM (system class loader, so the
 * test sees the MIDlet's statics), with record stores in memory and FileConnection (its roots under
 * user.home/.microemulator/filesystem; surefire points user.home into the build folder).
 */
public final class Host {
	/**
	 * One emulator serves the whole test JVM: the first call wins, and later calls return at once
	 * even when they name another MIDlet or rms mode.
	 */
	private static boolean started;

	public static void start(String midlet) throws InterruptedException {
		start(midlet, "memory");
	}

	/** rms: "memory", or "file" for record stores kept under user.home across runs. */
	public static synchronized void start(final String midlet, final String rms) throws InterruptedException {
		if (started) {
			return;
		}
		started = true;
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "-d", "org/microemu/device/default/webnest.xml", "--appclassloader", "system", "--rms", rms, "--impl",
						"org.microemu.cldc.file.FileSystem", midlet,
						"--propertiesjad", "run/webnest.jad" });
			}
		});
		// A daemon thread, so the emulator never keeps the JVM alive once the tests end.
		t.setDaemon(true);
		t.start();
		// Waits at most 100 × 100 ms = 10 s for a current MIDlet (instanceof is false for null),
		// then returns without error either way.
		for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof MIDlet); i++) {
			Thread.sleep(100);
		}
	}

	/** Waits up to the given time for the condition to hold. */
	public static boolean await(long millis, Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// A condition that throws counts as not holding yet, so fields the device has not set
			// up still can be polled.
			try {
				if (c.holds()) {
					return true;
				}
			} catch (RuntimeException e) {
			}
			Thread.sleep(100);
		}
		// One last check after the deadline; here an exception does get through.
		return c.holds();
	}

	public interface Condition {
		boolean holds();
	}

	/** A MIDlet that only gives the tests a running device (fonts, record stores). */
	public static final class Idle extends MIDlet {
		protected void startApp() {
		}

		protected void pauseApp() {
		}

		protected void destroyApp(boolean unconditional) {
		}
	}
}
