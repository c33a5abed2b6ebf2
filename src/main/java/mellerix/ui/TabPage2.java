/*
 * A tabbed home screen with a search bar under the tab strip and one PageView per tab, each set to
 * a home URL from BrowserConfig. The tab index is mapped through BrowserConfig.keyBytes to a mode,
 * and the mode sets the search field's placeholder text. onValue and onTick choose whether to
 * reopen the page, open the site or refresh it. They decide by comparing
 * BrowserConfig.tabSelected, tabLoaded and each page's cacheMark against
 * BrowserConfig.cacheEnabled. Every onValue call ends by scheduling a one-second RefreshTask.
 */
package mellerix.ui;

import mellerix.BrowserConfig;

import java.util.Timer;

public class TabPage2 extends TabbedScreen {
	public SearchBar titleBar;
	public static String[] tabNames = { "首页", "贴吧", "知道" };
	/**
	 * Static, so every instance shares it, and the constructor opens on the tab that was last
	 * selected.
	 */
	public static int selectedTab = 0;
	// the pending refresh of the tab's items (one at a time: a newer tab change replaces it)
	private static Timer refreshTimer;

	public void setup(String[] tabNames) {
		super.setup(tabNames);
	}

	public TabPage2(WidgetGroup children, int tabCount, boolean hasPinItem,
			byte tabMode, BrowserTab tab) {
		super(children, tabCount, hasPinItem, tabMode, tab, tabNames);
		super.setOptions(false, true);
		selectTab(selectedTab);
	}

	// 创建标题栏 如果tabs存在就放在tabs的下方
	protected void createTitleBar() {
		// Without a tab strip no search bar is created, and the other methods check titleBar for
		// null.
		if (tabs == null)
			return;
		titleBar = new SearchBar();
		titleBar.setY(tabs.getY() + tabs.getHeight2());
		titleBar.keywordField.setValue("百度一下");
		this.content.addChild(titleBar);
	}

	// 排版页面
	protected void layoutPages() {
		if (titleBar != null) {
			// Pages start below the search bar; without one, pageOffset keeps the value it already
			// has.
			pageOffset = titleBar.getY() + titleBar.getHeight2();
		}
		for (int i = 0; i < pageCount; i++) {
			pages[i] = new PageView(new WidgetGroup(), 1);
			pages[i].setBackColor(backColor);
			pages[i].setY(pageOffset);
			// BrowserConfig.homeUrls needs at least pageCount entries.
			pages[i].address = BrowserConfig.homeUrls[i];
		} // end for
	}

	private void applyTabTitle() {
		// Tabs beyond the end of keyBytes fall back to mode 1.
		if (tabs.selected2 < BrowserConfig.keyBytes.length) {
			setMode(BrowserConfig.keyBytes[tabs.selected2]);
		} else {
			setMode((byte) 1);
		}
	}

	// 在原位置重新创建标题栏 并打开当前标签的页面
	public void replaceTitleBar() {
		dirty = false;

		// The index is taken before the swap so the new bar goes into the old one's place among
		// the content's children.
		int index = this.content.children.indexOf(titleBar);
		titleBar = new SearchBar();
		titleBar.setY(tabs.getY() + tabs.getHeight2());
		applyTabTitle();

		this.content.insertChild(titleBar, index);
		titleBar.repaint2();
		if (tabs != null)
			tabs.show();
		pageLoader.openSite(tabs.selected2, false);
	} // end replaceTitleBar

	public void selectTab(int tabIndex) {
		super.selectTab(tabIndex);
		applyTabTitle();
	}

	public void onValue(byte action) {

		if (tabs == null) {
			return;
		}

		boolean flushed = false;
		// Records, before super.onValue runs, whether this tab's historyMark differs from the
		// current font size. When it matches and the tab is unchanged, the reload branch below
		// runs.
		boolean bckspc = (pages[tabs.selected2].historyMark != BrowserConfig.fontSize);
		super.onValue(action);

		// Tabs whose key byte is 4 reopen at most once per interval, timed by refreshStartMs.
		// flushed then skips the other reload paths.
		if (BrowserConfig.keyBytes[tabs.selected2] == 4) {
			if (!tabs.isSelectionSame()) {
			} // end if

			long now = System.currentTimeMillis();

			// 距上次超过30分钟就重新打开页面
			if ((now - BrowserConfig.refreshStartMs) > 1800000L) {
				flushed = true;
				pageLoader.reopenPage();
				BrowserConfig.refreshStartMs = now;
			} // end if

		} // end if

		// On a tab change, the font size becomes the tab's history mark and the search selection
		// is cleared. Then a pending tab is claimed and reopened with pendingReload set; an
		// unmarked tab other than the first is marked and opened; any other tab is simply opened.
		if (!tabs.isSelectionSame()) {
			pages[tabs.selected2].historyMark = BrowserConfig.fontSize;
			titleBar.selectedIndex = -1;

			tabs.updateSelection();
			dirty = false;
			if (flushed == false) {
				if (isPendingLoad()) {
					claimCurrent();
					BrowserTab.pendingReload = true;
					pageLoader.reopenPage();
				} else if (canClaimNext()) {
					markCurrentDone();
					pageLoader.openSite(tabs.selected2, false);
				} else {
					pageLoader.openSite(tabs.selected2, false);
				} // end if
			} // end if
		} else if (bckspc == false && flushed == false) {
			// The same tab chosen again: reopen it if pending, clear it and open the site if it is
			// unmarked, otherwise refresh the screen, keep the page address, open the site and
			// reload the page.
			if (isPendingLoad()) {
				claimCurrent();
				pageLoader.reopenPage();
			} else if (canClaimNext()) {
				markCurrentDone();
				clearPage();
				pageLoader.openSite(tabs.selected2, false);
			} else {
				MainScreen.getInstance().refresh();
				currentAddress = pages[tabs.selected2].getAddress();
				pageLoader.openSite(tabs.selected2, false);
				pages[tabs.selected2].reload();
			} // end if
		} // end if
		applyTabTitle();
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		refreshTimer.schedule(new RefreshTask(this), 1000);
	}

	public void setMode(byte mode) {
		super.setMode(mode);
		if (titleBar == null) {
			return;
		}

		// Modes outside 1 to 5 leave the placeholder as it is.
		if (mode == 1) {
			titleBar.keywordField.applyText("百度一下", false);
		} else if (mode == 2) {
			titleBar.keywordField.applyText("进吧、搜贴", false);
		} else if (mode == 3) {
			titleBar.keywordField.applyText("搜索答案、回答问题", false);
		} else if (mode == 4) {
			titleBar.keywordField.applyText("搜索新闻", false);
		} else if (mode == 5) {
			titleBar.keywordField.applyText("百度一下", false);
		}
	} // end setMode

	// 把焦点传递给当前页面
	public void canFocusFrom(Component c, int direction) {
		pages[this.currentIndex()].canFocusFrom(c, direction);

	} // end canFocusFrom

	public boolean isDetached(Component child) {
		if (titleBar == null && tabs == null) {
			return true;
		}
		return child != tabs && !titleBar.containsChild(child);
	} // end isDetached

	// 该标签页是否已选择但还没有加载
	public boolean isPendingLoad() {
		if (tabs == null) {
			return false;
		}
		// claimCurrent sets tabLoaded equal to cacheEnabled, so a tab reads as pending only until
		// it has been claimed.
		if (BrowserConfig.tabSelected[tabs.selected2]
				&& BrowserConfig.tabLoaded[tabs.selected2] != BrowserConfig.cacheEnabled) {
			return true;
		}
		return false;
	}

	// 标记该标签已加载
	public void claimCurrent() {
		if (tabs == null) {
			return;
		}
		if (BrowserConfig.tabSelected[tabs.selected2]) {
			BrowserConfig.tabLoaded[tabs.selected2] = BrowserConfig.cacheEnabled;
			pages[tabs.selected2].cacheMark = BrowserConfig.cacheEnabled;
		}
	}

	// 当前标签不是第一个且页面还没有标记时返回true
	public boolean canClaimNext() {
		if (tabs == null) {
			return false;
		}
		if (tabs.selected2 != 0) {
			// The first tab is never claimed this way; the other tabs qualify until
			// markCurrentDone sets their cacheMark.
			if (pages[tabs.selected2].cacheMark != BrowserConfig.cacheEnabled) {
				return true;
			}
		}
		return false;
	}

	// 标记当前页面
	public void markCurrentDone() {
		pages[tabs.selected2].cacheMark = BrowserConfig.cacheEnabled;
	}

	/**
	 * These are the same first two checks as when a tab is chosen again; when neither applies, the
	 * superclass handles the tick.
	 */
	public void onTick() {
		if (this.isPendingLoad()) {
			this.claimCurrent();
			BrowserTab.pendingReload = true;
			this.pageLoader.reopenPage();
			return;
		}
		if (this.canClaimNext()) {
			this.markCurrentDone();
			this.clearPage();
			this.pageLoader.openSite(tabs.selected2, false);
			return;
		}
		super.onTick();
	}

	// 重新设置标题栏和各页面的位置和大小
	public void release() {
		super.release();
		if (titleBar != null) {
			titleBar.setWidth(this.width);
			titleBar.setX(0);
		} // end if
		for (int i = 0; i < pageCount; i++) {
			pages[i].setY(pageOffset);
			// The height of each page runs from pageOffset down to viewHeight minus
			// BrowserConfig.minDelay.
			pages[i].setSize(width, viewHeight - pages[i].getY()
					- BrowserConfig.minDelay);

		} // end for
		if (getFocusedItem() == null) {
			if (tabs != null) {
				tabs.show();
			}
		}
	}

	// 当前打开的站点就是当前标签
	public int getSiteIndex() {
		return currentIndex();
	}

	public void setSiteIndex(int index) {
		selectTab(index);
	}

	public void clearSite() {
		clearPage();
	}

	public int getItemIndex() {
		return currentIndex();
	}

	// 站点数据更新后从存储重新打开
	public void refreshItem(int index) {
		pageLoader.openSite(index, false);
	}

	public void resetFlag(int index) {
		tabs.flags[index] = false;
	}
}
