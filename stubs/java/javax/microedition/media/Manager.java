// Stand-in for the phone's camera: MicroEmulator 2.0.4's Manager of this name gives no player for any
// locator, so this one, ahead of it on the host's class path, gives the camera stand-in (CameraPlayer) for
// "capture://…". Other locators still give no player, and tones are played as MicroEmulator's own Manager
// plays them (its PCTonePlayer calls playTone); only these members, the ones called, are kept.
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	private static final PCTone pcTone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException {
		return locator.startsWith("capture://") ? new CameraPlayer() : null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
