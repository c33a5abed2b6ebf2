/*
 * A page with a tab bar on top and one PageView per tab stacked below it in the same content
 * group. All pages stay attached; showPage sets active on every page except the shown one, and
 * focus, scrolling and form submission act on pages[currentIndex()]. The tab bar reports a change
 * through onValue, which refreshes the page being left and updates the new one. release lays out
 * the bar and pages again, and every call here clears dirty before it.
 */
package mellerix.ui;

import mellerix.BrowserConfig;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 带标签条的页面：每个标签对应一个可滚动的PageView，左右键或点击标签切换
 */
public class TabbedScreen extends BrowserPage implements ByteListener {
	/** 各标签的页面 */
	public PageView[] pages;
	/** 标签条 */
	public TabPage tabs;
	/**
	 * Number of tabs; it equals pages.length after setup.
	 */
	public int pageCount;
	/** 页面在内容中的起始纵坐标 */
	public int pageOffset;
	public String currentAddress;
	/** 是否显示标签条 */
	public boolean headerVisible = true;
	public BrowserTab ownerTab;

	public TabbedScreen(WidgetGroup parent, int styleId, boolean hasBars,
			byte key, BrowserTab tab, String[] tabNames) {
		super(parent, styleId, hasBars, key, tab);
		ownerTab = tab;
		setup(tabNames);
	}

	// 建立标签条和各页面
	public void setup(String[] tabNames) {
		pageCount = tabNames.length;
		pages = new PageView[pageCount];
		tabs = new TabPage(pageCount);
		for (int i = 0; i < pageCount; i++) {
			tabs.addTab(tabNames[i]);
		}
		tabs.setListener(this);
		tabs.setWidth(width);
		tabs.invalidate(true);
		// The bar is added first, so pageOffset, the y just below it, can place the pages.
		content.addChild(tabs);
		pageOffset = tabs.getY() + tabs.getHeight2();

		dirty = false;
		// Lays out the screen with BrowserPage's release before any page exists; the full release
		// runs at the end.
		super.release();
		createTitleBar();
		layoutPages();
		for (int i = 0; i < pageCount; i++) {
			// Marks every page except the selected tab's as hidden.
			pages[i].active = (i != tabs.selected2);
			content.addChild(pages[i]);
		}
		dirty = false;
		release();
	}

	// 设置是否显示顶部标题栏和底部软键栏
	public void setOptions(boolean top, boolean bottom) {
		setBarsVisible(top, bottom);
		// Bar heights are zeroed after the visibility change, before release lays the screen out
		// again.
		topBarHeight = bottomBarHeight = 0;
		dirty = false;
		release();
	}

	// 创建标题栏，子类覆盖
	protected void createTitleBar() {
	}

	// 创建各页面
	protected void layoutPages() {
		for (int i = 0; i < pageCount; i++) {
			pages[i] = new PageView(new WidgetGroup(), 1);
			pages[i].setY(pageOffset);
			// Example: view height 280, pageOffset 30 and minDelay 10 give pages 240 tall.
			pages[i].setSize(width, viewHeight - pageOffset - BrowserConfig.minDelay);
		}
	}

	public int currentIndex() {
		return tabs.selected2;
	}

	// 获取第index页的内容
	public WidgetGroup getPage(int index) {
		return pages[index].getContent();
	}

	// 直接选中标签并显示对应页面
	public void selectTab(int index) {
		tabs.selected2 = index;
		tabs.updateSelection();
		tabs.invalidate(true);
		showPage(index);
	}

	// 只显示第index页
	protected void showPage(int index) {
		Component focused = getFocused();
		// Focus inside page content is dropped before switching, so it cannot stay on a hidden
		// page.
		if (focused != null && isDetached(focused)) {
			focused.hide();
		}
		for (int i = 0; i < pageCount; i++) {
			pages[i].active = (i != index);
		}
		repaintPending = true;
		repaint2();
	}

	// 标签切换后的回调
	public void onValue(byte value) {
		showPage(tabs.selected2);
		// A previousIndex of -1, as set by reloadTabs, means there is no page to refresh.
		if (tabs.previousIndex >= 0) {
			pages[tabs.previousIndex].onRefresh();
		}
		pages[tabs.selected2].updateStates();
	}

	// 切换到左边(1)或右边(2)的页面
	public void moveSelection(byte direction) {
		tabs.moveSelection(direction);
	}

	// 组件是否属于页面内容（不是标签条）
	public boolean isDetached(Component child) {
		// Anything other than the tab bar counts as page content.
		return child != tabs;
	}

	// 清除当前页的内容
	public void clearPage() {
		PageView page = pages[currentIndex()];
		WidgetGroup group = page.getContent();
		Component focused = getFocused();
		if (focused != null && isDetached(focused)) {
			focused.hide();
		}
		// Empties the current page and returns its group to the origin with size 0 and no
		// selection. The pending scroll offsets are zeroed too, so paint starts from the top.
		group.reset();
		group.clearChildren();
		group.selectedIndex = -1;
		group.setSize(0, 0);
		group.setX(0);
		group.setY(0);
		page.offsetX = page.offsetY = 0;
		page.dirty = false;
		page.release();
		repaint2();
	}

	public void clearCurrentPage() {
		clearPage();
	}

	// 刷新前清除各页的排版标记
	public void prepareRefresh() {
		tabs.clearMarks();
		for (int i = 0; i < pageCount; i++) {
			pages[i].getContent().selectedIndex = -1;
			// Every page records the current font size as its historyMark.
			pages[i].historyMark = BrowserConfig.fontSize;
		}
		dirty = false;
	}

	// 重新处理当前标签
	public void reloadTabs() {
		tabs.previousIndex = -1;
		onValue((byte) 0);
		repaint2();
	}

	// 提交当前页中的表单项
	public void submitTab() {
		if (items == null) {
			// The inherited items vector is reused between submits and emptied first.
			items = new Vector(20);
		} else {
			items.removeAllElements();
		}
		extraItems = null;
		collectItems(getPage(currentIndex()), 0);
		// Nothing is sent when the current page holds no form items.
		if (items.size() > 0) {
			pageLoader.sendMultipart(getUrl(), 0, items, extras, extraItems);
		}
	}

	// 隐藏的页面不参与表单提交
	protected void collectItems(WidgetGroup group, int level) {
		// A group with active set is skipped along with everything inside it.
		if (!group.isActive()) {
			super.collectItems(group, level);
		}
	}

	// 重新设置标签条和各页面的位置和大小
	public void release() {
		super.release();
		// A hidden header sets active on the bar, and the pages then start at y 0.
		tabs.active = !headerVisible;
		tabs.setWidth(width);
		if (!headerVisible) {
			pageOffset = 0;
		}
		// Stops at the first missing page, so it also works before setup has created the pages.
		for (int i = 0; i < pageCount && pages[i] != null; i++) {
			pages[i].setX(0);
			pages[i].setY(pageOffset);
			pages[i].setSize(width, viewHeight - pageOffset - BrowserConfig.minDelay);
			pages[i].dirty = false;
			pages[i].release();
		}
	}

	// 页面内容高度变化时移动其后的组件
	public void canFocusFrom(Component child, int dir) {
		pages[currentIndex()].canFocusFrom(child, dir);
	}

	// 滚动作用在当前页上，页面已在顶端时向上把焦点移出页面
	public void scrollInDirection(int direction, int scrollPercent, int maxScroll) {
		PageView page = pages[currentIndex()];
		Component focused = getFocused();
		// Scrolling up at the top of the page, with focus not on the tab bar, moves focus out of
		// the page instead of scrolling.
		if (direction == 8 && page.getScrollY() == 0
				&& (focused == null || isDetached(focused))) {
			content.moveFocus(-1, page, null, false);
			return;
		}
		page.scrollInDirection(direction, scrollPercent, maxScroll);
	}

	// 左右键松开时才切换页面，按下时不滚动
	protected boolean dispatchEvent(int keyCode) {
		int action = MainScreen.getInstance().getGameAction(keyCode);
		// A LEFT or RIGHT press is always consumed. It reaches the focused component only when
		// that component is the tab bar; page switching waits for handleKey.
		if (action == Canvas.LEFT || action == Canvas.RIGHT) {
			Component focused = getFocused();
			if (focused != null && !isDetached(focused)) {
				focused.dispatchEvent(keyCode);
			}
			return true;
		}
		return super.dispatchEvent(keyCode);
	}

	// 焦点不在标签条上时左右键切换页面
	public boolean handleKey(int keyCode) {
		int action = MainScreen.getInstance().getGameAction(keyCode);
		if ((action == Canvas.LEFT || action == Canvas.RIGHT)
				&& (getFocused() == null || isDetached(getFocused()))) {
			// LEFT maps to direction 1 and RIGHT to direction 2 on the tab bar.
			moveSelection(action == Canvas.LEFT ? (byte) 1 : (byte) 2);
			return true;
		}
		return super.handleKey(keyCode);
	}

	// 拖动时滚动当前页
	protected void onPointerDragged(int x, int y) {
		super.onPointerDragged(x, y);
		PageView page = pages[currentIndex()];
		// Converts screen coordinates into the page's own by subtracting the content and page
		// origins, and forwards only drags inside the page.
		int px = x - content.x - page.x;
		int py = y - content.y - page.y;
		if (page.contains(px, py)) {
			page.onPointerDragged(px, py);
		}
	}
}
