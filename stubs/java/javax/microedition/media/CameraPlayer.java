// Stand-in for the phone's camera (MMAPI "capture://…" player with its VideoControl), which the host lacks:
// it shows no preview; getSnapshot returns a plain picture it draws itself, of the display size set, encoded
// as asked ("encoding=jpeg", "encoding=png", …) or as PNG when no encoding is asked for.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
	private int state = UNREALIZED;
	private int width = 160, height = 120;

	public void realize() {
		state = Math.max(state, REALIZED);
	}

	public void prefetch() {
		state = Math.max(state, PREFETCHED);
	}

	/**
	 * Unlike MMAPI, whose players throw IllegalStateException once closed, this stub sets STARTED
	 * from any state, CLOSED included, and sends no event.
	 */
	public void start() {
		state = STARTED;
	}

	public void stop() {
		state = Math.min(state, PREFETCHED);
	}

	public void deallocate() {
		state = Math.min(state, REALIZED);
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/png";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * The listener is ignored, so no player events ever reach it, unlike an MMAPI player.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public void setVisible(boolean visible) {
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = picture.createGraphics();
		g.setColor(new Color(0x6699CC));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillOval(width / 4, height / 4, width / 2, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (ImageIO.write(picture, imageType == null ? "png" : imageType.substring(imageType.indexOf('=') + 1), out)) {
				return out.toByteArray();
			}
		} catch (IOException e) {
		}
		throw new MediaException("the camera stand-in does not encode " + imageType);
	}
}
