/*
 * A tab page that scrolls its content panel and, in WAP mode, animates the scrolling. scrollTo
 * jumps the panel at once with smooth scrolling switched off, stores the distance jumped in
 * offsetX/offsetY, and schedules a ScrollTask2 every 50 ms to work it off. paint copies those
 * offsets into scrollX/scrollY. A drag sets tracking so drag scrolling is not animated, and reset
 * cancels the timer.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.net2.WmlPageParser;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * 标签页中的一页：可滚动的内容面板，滚动时由ScrollTask2逐步移动
 */
public class PageView extends ScrollablePanel {
	/** 尚未滚完的位移（WidgetGroup的offsetX/offsetY是排版用的） */
	int offsetX, offsetY;
	/** 剩余的滚动步长 */
	int velocityX, velocityY;
	/** 已执行的滚动步数 */
	int stepCount;
	/** 惯性滚动是否在进行 */
	boolean running;
	/** 页面建立时的主题标记 */
	public int historyMark;
	/** 页面缓存标记 */
	public boolean cacheMark;
	/** 该页的地址 */
	public String address;
	/** 是否正在拖动 */
	private boolean tracking;

	public PageView(WidgetGroup content, int scrollDir) {
		super(content, scrollDir, false);
		swipeEnabled = false;
	}

	// 隐藏的页面（非当前标签）
	public boolean isActive() {
		return active;
	}

	// 页面本身不获得焦点，焦点在其内容中移动
	public boolean isFocusable() {
		return false;
	}

	public boolean focusNext() {
		return content.focusNext();
	}

	public boolean focusPrevious() {
		return content.focusPrevious();
	}

	public Component getChild(int index) {
		return content.getChild(index);
	}

	// 排版得到的高度就是内容的高度
	public void setGapY(int gapY) {
		super.setGapY(gapY);
		// Grows the content to the laid-out height but never shrinks it.
		if (gapY > content.getHeight2()) {
			content.setHeight(gapY);
		}
	}

	public void updateStates() {
		// active is set on pages that are not shown, so a hidden page resets its content states
		// and the shown page updates them.
		if (active) {
			content.resetStates();
		} else {
			content.updateStates();
		}
	}

	public void resetStates() {
		content.resetStates();
	}

	public WidgetGroup getGroup() {
		return getContent();
	}

	public WidgetGroup getRootGroup() {
		return getContent();
	}

	public int getScrollTop() {
		return getScrollY();
	}

	public int getVisibleHeight() {
		return getViewHeight();
	}

	public String getAddress() {
		return address;
	}

	// 页面在屏幕的可视区内，不再留出底部的标签栏
	public void release() {
		// Skipped while dirty. The bottom margin is folded into the view height, and the content
		// is stretched to at least that height.
		if (!dirty) {
			super.release();
			viewHeight += bottomMargin;
			bottomMargin = 0;
			if (content != null && content.height < viewHeight) {
				content.setHeight(viewHeight);
			}
		}
	}

	public void reload() {
		// dirty is cleared first because release does nothing while it is set.
		dirty = false;
		release();
		repaint2();
	}

	// 页面内容中组件高度变化后移动其后的组件
	public void canFocusFrom(Component child, int dir) {
		if (WmlPageParser.propagateShift(content, child, dir, false)) {
			repaint2();
		}
	}

	// 滚动到指定位置，平滑滚动时由ScrollTask2把剩余位移逐步收回
	public boolean scrollTo(int x, int y) {
		int prevX = getScrollX(), prevY = getScrollY();
		boolean smooth = smoothScroll;
		// Switched off around the superclass call so the scroll jumps straight to the target; the
		// animation is handled here instead.
		smoothScroll = false;
		boolean moved = super.scrollTo(x, y);
		smoothScroll = smooth;
		if (moved && smooth && BrowserConfig.wapMode && !tracking) {
			synchronized (this) {
				// Offsets accumulate, so a scroll during an animation extends the distance still
				// to go. Example: jumping from y 0 to 100 gives offsetY -100.
				offsetX += prevX - getScrollX();
				offsetY += prevY - getScrollY();
				// Steps are a third of the offset horizontally and a quarter vertically; when
				// integer division gives 0, the whole remainder is used. For example, offsetY -100
				// gives velocityY -25, and offsetY 3 gives 3.
				velocityX = offsetX / 3;
				velocityY = offsetY / 4;
				if (velocityY == 0) {
					velocityY = offsetY;
				}
				if (velocityX == 0) {
					velocityX = offsetX;
				}
			}
			// Only one repeating task is scheduled at a time; the timer is created on first use
			// and then reused.
			if (!running) {
				running = true;
				stepCount = 0;
				if (scrollTimer == null) {
					scrollTimer = new Timer();
				}
				scrollTimer.schedule(new ScrollTask2(this), 50, 50);
			}
		}
		return moved;
	}

	protected void onPointerDragged(int x, int y) {
		tracking = true;
		super.onPointerDragged(x, y);
	}

	protected void onPointerReleased(int x, int y) {
		tracking = false;
		super.onPointerReleased(x, y);
	}

	// 惯性滚动结束
	public void onMotionEnd() {
		repaint2();
		updateStates();
	}

	public void paint(Graphics g) {
		scrollX = offsetX;
		scrollY = offsetY;
		super.paint(g);
	}

	public void reset() {
		// Cancelling drops the timer and its task, and clearing running lets the next scrollTo
		// schedule a new one.
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		running = false;
		super.reset();
	}
}
