/*
 * Tab bar that keeps one mark flag per tab, remembers which tab last opened a page, and paints a
 * skinned background under the bar's own drawing. moveNext steps right and wraps to the first tab,
 * while moveSelection steps either way without wrapping; both shift the visible window when the
 * selection leaves it and tell the listener the direction. The marks are indexed by the inherited
 * selected2, so it must stay below the count given to the constructor.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import javax.microedition.lcdui.Graphics;

/**
 * 带标记状态的标签条
 */
public class TabPage extends TabBar {
	/**
	 * 各标签的标记状态
	 */
	protected boolean[] flags = new boolean[1];
	
	public Component[] tabs = new Component[1];
	
	public TabPage(int tabCount) {
		super(BrowserConfig.defaultFont);
		flags = new boolean[tabCount];
		this.tabs = new Component[tabCount];
		spacing = 0;
		visible = false;
	}

	public void moveNext()
	{
		byte notifyEventType = -1;
		previousIndex = -1;
		if (selected2 < this.items.size()-1) {
			// Moving past the last visible tab pushes the window one tab to the right before the
			// move.
			if (selected2 == lastVisible) {
				lastVisible = selected2 + 1;
				computeVisibleRange(false);
			}
			previousIndex = selected2;
			selected2++;
			notifyEventType = 2;
		} else {
			// On wrap-around the window restarts at the first tab and the listener gets 1 instead
			// of 2.
			firstVisible = 0;
			computeVisibleRange(true);
			previousIndex = selected2;
			selected2 = 0;
			notifyEventType = 1;
		}
		
		if (tabItems != null && previousIndex >= 0) {
			repaint2();
		}
		if (listener != null) {
			listener.onValue(notifyEventType);
		}
	}

	public boolean isMarked() {
		return flags[selected2];
	}

	public void mark() {
		flags[selected2] = true;
	}
	
	/** 最近一次打开页面的标签 */
	private int openedIndex = -1;

	/**
	 * False until updateSelection is first called, since openedIndex starts at -1.
	 */
	public boolean isSelectionSame() {
		return openedIndex == selected2;
	}

	public void updateSelection() {
		openedIndex = selected2;
	}

	public void clearMarks() {
		for(int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
	}
	
	/**
	 * 绘制标签条及所有子项
	 * @param g Graphics
	 */
	public void paint(Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		
		g.setClip(0, 0, width, height);
		
		WidgetStyle style = (WidgetStyle) SkinManager.widgetCache.get("system_tabbar_bg");
		int index = 0;
		if(style != null) {
			BrowserHelper.drawTextElement(g, null, style.imageNames[index], 
					style.vertFormats[index], style.horzFormats[index], 0, 0, width, height);
		}
		
		//绘制区域限制在整个标签条内
		g.setClip(0, 0, width, height);
		// The clip is set again after the background, so super.paint is bounded by the bar
		// whatever the skin draw left; the caller's clip comes back afterwards.
		super.paint(g);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/** 是否已经调用过布局 */
	private boolean laidOut = false;

	/**
	 * 重置组件的尺寸及坐标位置，根据剩余宽度计算标签间距
	 * 
	 * @param fromParent 父容器是否移动了
	 */
	public void invalidate(boolean fromParent) {
		super.invalidate(fromParent);
		// Lays out once: the first call with tabs present sets tabGap, and calls made while there
		// are no tabs keep retrying.
		if(!laidOut || items.size() <= 0) {
			laidOut = true;
			// 24 pixels are held back; for example, a width of 240 with tabs totalling 150 leaves
			// 66, which over 3 tabs and two sides each gives 66 / 6 = 11.
			int freeSpace = getWidth2() - totalWidth;
			freeSpace -= 24;
			//剩余宽度足够时平分到每个标签两侧
			if(freeSpace > 32 && items.size() > 0) {
				tabGap = freeSpace / (tabWidths.size() * 2);
			}
		}
	}
	
	/**
	 * 向前或向后移动选中的标签
	 * @param notifyEventType 1 向前，2 向后
	 */
	protected void moveSelection(byte notifyEventType) {
		previousIndex = -1;
		if (notifyEventType == 1) {
			if (selected2 > 0) {
				if (selected2 == firstVisible) {
					firstVisible = selected2 - 1;
					computeVisibleRange(true);
				}
				previousIndex = selected2;
				selected2--;
			}
		} else if (notifyEventType == 2) {
			if (selected2 < this.items.size() - 1) {
				if (selected2 == lastVisible) {
					lastVisible = selected2 + 1;
					computeVisibleRange(false);
				}
				previousIndex = selected2;
				selected2++;
			}
		}
		// The listener is told even when the selection was already at the end and nothing moved.
		if (listener != null) {
			listener.onValue(notifyEventType);
		}
	}
}
