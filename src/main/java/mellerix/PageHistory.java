/*
 * Keeps a browser window's back/forward list in two parallel five-slot arrays of URLs and pages,
 * and records visited pages into BrowserConfig's 30-entry history ring. count is the index of the
 * last valid slot, or -1 when empty, and current is the slot being shown. push truncates any
 * forward entries, drops the oldest slot when full and appends; back and forward move current
 * within 0..count.
 */
package mellerix;

import mellerix.ui.BrowserPage;
import mellerix.browser.MemoryUtil;
import mellerix.browser.BrowserHelper;

public class PageHistory
{
	private String[] pageUrls;
	private BrowserPage[] pages;
	/**
	 * Holds the last valid index, not a length: one stored page gives 0, which is also what size()
	 * returns.
	 */
	private int count = -1;
	private int current = 0;
	private String currentUrl;

	public int size()
	{
		return this.count;
	}

	public PageHistory() {
		this.pageUrls = new String[5];
		this.pages = new BrowserPage[5];
	}

	public void clear()
	{
		for (int i = 0; i < 5; ++i) {
			if (this.pages[i] != null) {
				MemoryUtil.dispose(this.pages[i]);
				this.pages[i] = null;
			}
		}
		this.current = 0;
		this.count = -1;
		// Disposed pages are only released after the references are nulled, which is why the
		// collector is requested after the loop. pageUrls keeps its strings, but count of -1 hides
		// them from currentPageUrl.
		System.gc();
	}

	public BrowserPage currentPage()
	{
		if (this.count >= 0) {
			if (this.pages[this.current] != null) {
				return this.pages[this.current];
			}
			return null;
		}

		return null;
	}

	public void removeAt(int index) {
		if ((this.count < 2) || (index >= this.count)) {
			return;
		}
		if (this.pages[index] != null) {
			MemoryUtil.dispose(this.pages[index]);
			this.pages[index] = null;
		}
		int i = this.count - index - 1;
		if (i > 0) {
			System.arraycopy(this.pageUrls, index + 1, this.pageUrls, index, i);
			System.arraycopy(this.pages, index + 1, this.pages, index, i);
			this.pages[(this.count - 1)] = null;
		}
		if ((this.current >= index) && (this.current > 0)) {
			--this.current;
		}
		--this.count;
	}

	public String currentPageUrl() {
		if (this.count >= 0) {
			return this.pageUrls[this.current];
		}

		return null;
	}

	public void replaceCurrent(String url, BrowserPage page) {
		if (this.count >= 0) {
			this.pageUrls[this.current] = url;
			this.pages[this.current] = page;
		} else {
			push(url, page);
		}
	}

	public void push(String url, BrowserPage page) {
		if (this.count == -1) {
			this.pageUrls[0] = url;
			this.pages[0] = page;
			this.current = 0;
			this.count = 0;
			return;
		}
		// Any entries after current are abandoned. When the list is full (current 4), count
		// becomes 5 and removeAt(0) disposes slot 0, shifts slots 1..4 down, and leaves current at
		// 3 and count at 4. The new page then lands in slot 4 and current returns to 4.
		this.count = (this.current + 1);
		if (this.count == 5) {
			removeAt(0);
		}
		if (this.count < 5) {
			this.pageUrls[this.count] = url;
			// release the pages that lay ahead of the new position
			for (int j = this.count; j < 5; ++j) {
				if (this.pages[j] != null) {
					MemoryUtil.dispose(this.pages[j]);
				}

			}

			this.pages[this.count] = page;
			++this.current;
		}

		String title = page.getLabel();
		String pageUrl = url;
		if (pageUrl == null) {
			pageUrl = page.getReferrer();
		}

		// A page with neither a label nor a URL is kept in the back/forward list but never reaches
		// the history ring.
		if ((title == null) && (pageUrl != null))
			title = pageUrl;
		else if ((title == null) && (pageUrl == null))
			return;

		if ((title.equals(UiStrings.getLabel(164)))
				|| (title.equals(UiStrings.getLabel(166))))
			title = pageUrl;

		if ((!BrowserConfig.recordHistoryUrls) || (pageUrl == null) || (!page.recordable)
				|| (BrowserHelper
						.containsKnownHost(pageUrl)))
			return;

		// the history entries form a ring of 30 slots
		BrowserConfig.historyEntries[BrowserConfig.historyIndex] = new String[] {title, pageUrl };
		// Advance the ring cursor, wrapping from 29 back to 0.
		if (BrowserConfig.historyIndex + 1 < 30) {
			++BrowserConfig.historyIndex;
		}
		else
			BrowserConfig.historyIndex = 0;
	}

	public void updateTitle(String title)
	{
		if (!BrowserConfig.recordHistoryUrls)
			return;
		if ((title.equals(UiStrings.getLabel(164)))
				|| (title.equals(UiStrings.getLabel(166))))
			return;
		// Retitles the entry written most recently. That is row historyIndex - 1, or row 29 when
		// the cursor has just wrapped to 0.
		if (BrowserConfig.historyIndex > 0) {
			if (BrowserConfig.historyEntries[(BrowserConfig.historyIndex - 1)] != null)
				if (!BrowserHelper
						.containsKnownHost(BrowserConfig.historyEntries[(BrowserConfig.historyIndex - 1)][1]))
					BrowserConfig.historyEntries[(BrowserConfig.historyIndex - 1)][0] = title;
		} else if ((BrowserConfig.historyIndex == 0)
				&& (BrowserConfig.historyEntries[29] != null))
			if (!BrowserHelper
					.containsKnownHost(BrowserConfig.historyEntries[29][1]))
				BrowserConfig.historyEntries[29][0] = title;
	}

	public BrowserPage back() {
		if (this.current > 0) {
			--this.current;
			return this.pages[this.current];
		}
		// Stepping back from the first slot empties the list (count -1) without disposing the
		// stored pages.
		this.current = 0;
		this.count = -1;
		return null;
	}

	public void removeCurrent()
	{
		if (this.current > 0) {
			this.pages[this.current] = null;
			--this.current;
			--this.count;
			// Also steps the ring cursor back, so the next recorded visit overwrites the most
			// recent history row.
			if (BrowserConfig.historyIndex > 0)
				--BrowserConfig.historyIndex;
		}
	}

	public BrowserPage forward()
	{
		if (this.current < this.count) {
			++this.current;
			return this.pages[this.current];
		}

		return null;
	}

	public boolean canGoBack()
	{
		return this.current > 0;
	}

	public boolean canGoForward()
	{
		return this.current < this.count;
	}

	public void setCurrentUrl(String url)
	{
		this.currentUrl = url;
	}

	public String getCurrentUrl()
	{
		return this.currentUrl;
	}
}
