/*
 * Draws a loading indicator in one of five modes: nothing (0), a percentage label (1), a bar image
 * clipped to the progress with text over it (2 and 3), or an outlined filled bar (4). Loaders feed
 * it through setText or setLoadedSize, and both ask the listener page to lay out its toolbar
 * again, at most once every 500 ms. setAnimating starts a Timer that runs a TickTask every 800 ms.
 * The static accessors at the end expose the dot counter and the animation start position to code
 * outside the instance. Nothing is painted while ScrollablePanel.overlayText is set.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 进度条
public class ProgressBar extends Component {
	/**
	 * Static, so one image serves every bar; it is built on the first mode 2 or 3 paint at that
	 * bar's size, and later bars reuse it whatever their size.
	 */
	public static Image barImage; // 缓存的进度条图片

	private String text, sizeText;
	private Timer timer;
	public long lastRepaintTime;// 上次重绘时间
	private int percent, totalSize, loadedSize;
	private byte mode;
	private BrowserPage listener;
	private boolean animating;
	private int dotCount = 0;// 小点点的个数 默认0
	private int animPosition = 10;// 进度条起始位置（宽度的百分比） 默认10
	private final int maxPercent = 50;

	// 设置模式
	public void setMode(byte mode) {
		this.mode = mode;
	}

	// 设置提示文字，并切换到画字符串的模式
	public void setText(String text) {
		this.text = text;
		this.mode = 3;// 三表示画字符串
		this.sizeText = null;
		this.percent = 0;// 并设置百分比为0
		requestRepaint();// 请求重绘
	}

	// 设置重绘时需要通知的界面
	public void setListener(BrowserPage listener) {
		this.listener = listener;
	}

	// 设置总的大小
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	// 设置加载的大小
	public void setLoadedSize(int loadedSize) {
		this.loadedSize = loadedSize;
		// Example: a total of 2048 bytes with 1024 loaded gives 50 and the text "1/2 kB". Totals
		// of 1024 bytes or less go straight to 100 and leave the size text as it was.
		if (totalSize > 1024) {// 总大小大于1K时才计算百分比
			int newPercent = (100 * this.loadedSize) / totalSize;
			if (newPercent > percent) {// 百分比只增不减
				percent = newPercent;
			}

			// Loaded bytes can exceed the total; 3072 of 2048 gives 150, which is clamped to 100,
			// and the text then shows the total on both sides, "2/2 kB".
			if (percent > 100) {
				percent = 100;// 如果出现大于100的百分比 重置百分比为最大100%
				sizeText = (new StringBuffer()).append(totalSize >> 10).append(
						"/").append(totalSize >> 10).append(" kB").toString();
			} else {
				// 已加载kB/总kB
				sizeText = (new StringBuffer())
						.append(this.loadedSize >> 10).append("/").append(
								totalSize >> 10).append(" kB").toString();

			}
		} else {// 处理总大小不大于1024字节的情况
			percent = 100;// 百分比置为100
		}
		requestRepaint();// 请求重绘 半秒内只重绘一次
		// Any size update also resets animPosition to 10, so the filled part is measured from 10%
		// of the width again.
		stopAnimation();// 停止进度动画
	}

	// 设置动画标志
	public void setAnimating(boolean animating) {
		this.animating = animating;// 为true时文字后面显示动画小点点
		if (this.animating) {
			startAnimation();
		} else {
			stopAnimation();
		}
	}

	private void startAnimation() {// 开始画动画
		// Cancelling first keeps a single tick task running per bar.
		stopAnimation();// 先停止已有的动画
		dotCount = 0;// 默认个数 0
		timer = new Timer();
		timer.schedule(new TickTask(this), 800, 800);
		// 800毫秒后开始 然后每隔800毫秒执行一次
	}

	private void stopAnimation() {// 停止动画
		animPosition = 10;
		if (timer != null) {
			timer.cancel();
			// Clearing the field lets startAnimation create a new Timer, since a cancelled
			// java.util.Timer cannot schedule again.
			timer = null;
		}
	}

	public ProgressBar() {
		// 设置百分比为0
		foreColor = MainScreen.getTheme().processBarValue;
		percent = 0;
	}

	// 用带参数 设置模式的方式
	public ProgressBar(byte mode) {
		this();
		this.mode = mode;

	}

	// 设置传过来的百分比值
	public void setPercent(int percent) {
		this.percent = percent;
	} // end setPercent

	// 设置位置和大小
	public void setBounds(int x, int y, int width, int height) {
		super.setSize(width, height);
		super.setX(x);
		super.setY(y);
	}

	// 绘图
	public void paint(Graphics graphics) {
		if (null != ScrollablePanel.overlayText)
			return;
		font = BrowserConfig.defaultFont;
		Graphics g = graphics;
		// 给图形类设置字体
		g.setFont(font);
		int x = 0, y = 0;
		// 获取皮肤管理对象
		SkinManager skinManager = MainScreen.getTheme();

		switch (mode) {
		case 0:
		{
			break;
		} // end 0

		case 1:// 百分比进度条
		{
			// 绘制百分比字符串 锚点是左上角
			g.drawString((new StringBuffer()).append(percent).append("%")
					.toString(), x, y, Graphics.LEFT | Graphics.TOP);
			break;
		} // end 1

		case 2:
		case 3:
		{
			// offset is always 0 here, so width - offset is the full width.
			int offset = 0;
			if (barImage == null) {// 判断是否已缓存进度条图片
				// The image is 2 pixels smaller in each direction because it is drawn at (1,1),
				// inside a one-pixel margin.
				barImage = Image.createImage(width - 2 - offset, height - 2);
				Graphics g2 = barImage.getGraphics();
				// 取到进度条的widget
				WidgetStyle widget = (WidgetStyle) (skinManager.widgetCache
						.get("processbar"));
				// 存在
				if (widget != null && widget.imageNames[0] != null) {
					BrowserHelper.drawTextElement(g2, skinManager,
							widget.imageNames[0], widget.vertFormats[0],
							widget.horzFormats[0], 0, 0,
							width - 2 - offset, height - 2);
				} else {
					BorderPainter.paint(g2, skinManager.processBarTextColor, skinManager
									.processBarHighlight,// 进度条高亮
							0, 0, width - 2, height - 2,
							0, false);

				}
			}
			// 进度条背景
			WidgetStyle processbarWidget = (WidgetStyle) (skinManager.widgetCache
					.get("processbar_bg"));

			if (processbarWidget != null && processbarWidget.imageNames[0] != null) {

				BrowserHelper.drawTextElement(g, skinManager,
						processbarWidget.imageNames[0],
						processbarWidget.vertFormats[0],
						processbarWidget.horzFormats[0], 0, 0, width - offset,
						height);

			} else if ((skinManager.processBarBackColor & 0xFF000000) != 0xFF000000)// 进度条背景色
			{
				// The colour is filled only when its top byte is not 0xFF, and the clip keeps the
				// fill inside the one-pixel margin.
				g.setColor(skinManager.processBarBackColor);
				g.setClip(1, 1, width - 2, height - 2);
				g.fillRect(0, 0, width, height);
			}

			int startXOffset;
			startXOffset = ((width - offset) * animPosition) / 100;// 起始横坐标
			int textColor = 0x26559B;
			// Example: width 100, animPosition 10 and percent 50 give startXOffset 10 and endX 10
			// + 45 - 2 = 53. At percent 0, endX is still 8, so a short stub of the bar always
			// shows.
			int endX = startXOffset + percent * (width - startXOffset) / 100 - 2;
			g.setClip(1, 1, endX, height - 2);
			g.drawImage(barImage, 1, 1, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, width - offset, height);// 重新裁剪图形类对象范围
			g.setColor(textColor);
			// The text is drawn twice, first in dark blue across the whole bar, then in white
			// clipped to the filled part, so its colour changes where the fill ends.
			if (sizeText != null) {
				g.drawString(sizeText, 4, (height - BrowserConfig.lineHeight) >> 1, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, endX, height);
				g.setColor(0xFFFFFF);
				g.drawString(sizeText, 4, (height - BrowserConfig.lineHeight) >> 1, Graphics.LEFT | Graphics.TOP);
			} else {
				// text must not be null here; setText supplies it and clears sizeText.
				StringBuffer buf = new StringBuffer(text);
				if (animating) {
					// dotCount % 6 gives 0 to 5 dots, cycling as the counter grows.
					for (int i = 0; i < (dotCount % 6); i++) {
						buf.append(".");
					} // end for
				} // end if

				font.stringWidth(buf.toString());

				g.drawString(buf.toString(), 4,
						(height - BrowserConfig.lineHeight) >> 1, Graphics.LEFT | Graphics.TOP);
				g.setClip(0, 0, endX, height);
				g.setColor(0xFFFFFF);
				g.drawString(buf.toString(), 4,
						(height - BrowserConfig.lineHeight) >> 1, Graphics.LEFT | Graphics.TOP);
			} // end if
			break;
		} // end 2,3

		case 4: {

			g.setColor(skinManager.darkTextColor);
			g.drawRect(0, 0, width - 1, height - 1);
			g.setColor(skinManager.panelColor);
			// Example: width 103 at 50% gives an outline 50 wide and a fill (50 * 99) / 100 = 49
			// wide.
			g.drawRect(1, 1, (percent * (width - 3)) / 100, height - 3);
			g.setColor(skinManager.separatorColor);
			g.fillRect(2 , 2,
					(percent * (width - 4)) / 100, height - 4);
			break;
		} // end 4

		} // end switch
	} // end draw

	// 距上次重绘超过500毫秒才通知界面重绘
	public void requestRepaint() {
		// Calls that come within 500 ms of the last relayout are dropped, so the last update of a
		// burst may not show until a later call. setListener must already have been called.
		if ((System.currentTimeMillis() - lastRepaintTime) > 500) {
			listener.layoutToolbar();
			lastRepaintTime = System.currentTimeMillis();
		}
	} // end requestRepaint

	/**
	 * Unlike setText, this changes neither mode nor sizeText and does not request a repaint.
	 */
	public void setTextAndPercent(String text, int percent) {
		this.text = text;
		this.percent = percent;

	} // end setTextAndPercent

	// 供动画任务访问的计数器
	static int advanceDotCount(ProgressBar bar) {
		// Returns the count from before the increment; advanceAnimPosition works the same way.
		return bar.dotCount++;
	}

	static int getDotCount(ProgressBar bar) {
		return bar.dotCount;
	}

	static int getAnimPosition(ProgressBar bar) {
		return bar.animPosition;
	}

	static int advanceAnimPosition(ProgressBar bar) {
		return bar.animPosition++;
	}

} // end class
