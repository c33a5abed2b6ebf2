// Stand-in for MMAPI's (JSR-135) VideoControl, which MicroEmulator's media package lacks: only the
// members SnapshotCanvas calls. The phone's camera stand-in (javax.microedition.media.CameraPlayer)
// hands it out.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
