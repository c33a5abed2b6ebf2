/*
 * Keeps an ordered Vector of child components and runs the tree operations over them: reparenting,
 * clipped painting, pointer routing, key-driven focus moves, image load and discard by visibility,
 * text search, and filling Blocks from stored page bytes. Most operations recurse into nested
 * WidgetGroups and work out vertical position with computeOffset, which getVisibilityFlags turns
 * into edge bits that the focus methods test. Focus moves try this group's siblings first and then
 * climb to the parent, stopping below a ScrollablePanel. Search state (matches, matchCount,
 * scanIndex) must be filled by countMatches before findNextMatch walks it. loadPagesWithFlag
 * collects Blocks that have a resourceName and hands their bytes to parseInto.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.browser.MemoryUtil;
import mellerix.browser.RecordStoreHelper;
import mellerix.net2.WmlPageParser;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class WidgetGroup extends Component {
	protected Vector children;

    /**
     * Builds a throwaway BrowserPage around a new group, parses the bytes into it, and moves the
     * first Block's children into target. The height is read before the children move, while top
     * still holds them. target.refreshChildren() runs before the move, so the parsed children are
     * added after it.
     */
    protected void parseInto(
        byte[] data, Block target, long stamp)
    {
        BrowserPage parseLayer = new BrowserPage(new WidgetGroup(),
            1, true, (byte) 3);
        WmlPageParser parser = new WmlPageParser(data, parseLayer,
            1, null, "", "utf-8");
        parser.process();
        parseLayer.hideOverlay();
        // The parsed content is expected to have a Block as its first child. Any other type fails
        // this cast, and an empty content fails elementAt(0).
        Block top = (Block) parseLayer.getContent().children.elementAt(0);
        top.findActiveBox(null);
        int h = top.getHeight2();

        target.refreshChildren();
        // Points every parsed node at this group's screen and clears its selected flag before the
        // nodes join target.
        assignScreen(top, screen);
        Vector children = top.children;
        // The loop always takes index 0 and still ends, because addChild removes the component
        // from its previous parent, top, and each pass shrinks this Vector.
        while (children.size() > 0)
        {
            target.addChild((Component) top.children.
                elementAt(0));
        }
        target.cacheStamp = stamp;
        target.setHeight(h);
        parseLayer.reset();
        parser.clear();
    }

    /**
     * Depth-first walk. Leaves get their fields set and stop; groups also pass the same screen to
     * every descendant.
     */
    private void assignScreen(Component item, BrowserPage screen) {
        item.selected = false;
        item.screen = screen;
        if (!(item instanceof WidgetGroup)) {
            return;
        }
        Vector children = ((WidgetGroup) item).children;
        int childrenSize = children.size();
        if (childrenSize == 0) {
            return;
        }
        for (int child = 0; child < childrenSize; ++child) {
            assignScreen((Component) children.elementAt(child), screen);
        }
    }
	public void setCacheHandle(ItemList g)
	{ cacheHandle = g; }

	public int getMatchCount() { return matchCount; }
	private int matchCount = 0;
	protected Component focused = null;
	public int selectedIndex = -1;
	public int topIndex = 0;
	private String label2 = null;
	private int scanIndex;
	private ItemList cacheHandle;
	private Vector matches;
	public boolean expanded;
	public boolean marked;
	public boolean tabPanel;
	public int offsetX = 0, offsetY = 0;
	protected Vector visibleItems = null;
	/**
	 * Layout rule for this group. It starts as the shared default instance.
	 */
	LayoutRule style = DefaultLayoutRule.INSTANCE;

	public WidgetGroup() {
		children = new Vector();
	}

	/**
	 * Searches depth first, in child order, for the first HashedKey that matches key. The screen
	 * scrolls so that the key's tree offset becomes the new vertical scroll and the horizontal
	 * scroll stays as it is, then focus is cleared. Returns false if nothing in the subtree
	 * matches.
	 */
	public boolean scrollToAnchor(int key) {
		int size = getChildCount();

		for (int i = 0; i < size; i++) {
			Component item = getChild(i);
			if (item instanceof HashedKey)
			{
				HashedKey accKey = (HashedKey) item;
				if (accKey.matches(key)) {
					findScreen().scrollTo(
						findScreen().getScrollX(),
						computeOffset(item));
					item.hide();
					findScreen().findActiveBox(null);
					return true;
				}
			}
			else if (item instanceof WidgetGroup)
			{
				if (((WidgetGroup)item).scrollToAnchor(key))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Records the focused item here and also on the MainScreen singleton. Passing null clears
	 * focus in both places.
	 */
	public void findActiveBox(Component item) {
		focused = item;
		MainScreen.getInstance().setFocused(item);
	}

	public Component getFocused() {
		return focused;
	}

	public boolean isFocusable() {
		return false;
	}

	/**
	 * Replaces the element at index; later children do not shift. If component was already a child
	 * of this group, its removal shifts later indices before index is used.
	 */
	public void insertChild(Component component, int index) {
		Component parent = component.parent;
		if (null != parent && parent instanceof WidgetGroup) {
			((WidgetGroup) parent).removeChild(component);
		}
		component.parent = this;
		children.setElementAt(component, index);
		dirty = false;
	}

	/**
	 * Any earlier parent group gives the component up first, so a component is listed under one
	 * group at a time. The tag is overwritten even when data is null.
	 */
	public void addChildWithData(Component component, Object data) {
		Component parent = component.parent;
		if (null != parent && parent instanceof WidgetGroup) {
			((WidgetGroup) parent).removeChild(component);
		}
		component.parent = this;
		component.tag = data;
		children.addElement(component);
		dirty = false;
	}

	public void addChild(Component component) {
		addChildWithData(component, null);
	}

	/**
	 * Works like addChild, but it sets this group's dirty flag to the given value, where the other
	 * mutators always set it to false.
	 */
	public void addChildWithFlag(Component component, boolean flag) {
		Component parent = component.parent;
		if (null != parent && parent instanceof WidgetGroup) {
			((WidgetGroup) parent).removeChild(component);
		}
		component.parent = this;
		children.addElement(component);
		dirty = flag;
	}

	public void insertChildAt(Component component, int index) {
		Component parent = component.parent;
		if (null != parent && parent instanceof WidgetGroup) {
			((WidgetGroup) parent).removeChild(component);
		}
		component.parent = this;
		children.insertElementAt(component, index);
		dirty = false;
	}

	/**
	 * The parent link is cleared even when component is not in this group; the return value shows
	 * whether it was found.
	 */
	public boolean removeChild(Component component) {
		component.parent = null;
		boolean result = children.removeElement(component);
		dirty = false;
		return result;
	}

	/**
	 * Paints each child inside its own rectangle. After a child paints, the translation and clip
	 * return to the values saved on entry, so one child cannot shift or clip the next. A null
	 * child ends the pass.
	 */
	public void paint(Graphics g) {
		int offX = g.getTranslateX();
		int offY = g.getTranslateY();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int size = children.size();

		for (int i = 0; i < size; i++) {
			Component item = getChild(i);
			if (null == item) {
				break;
			}
			if (item.dirty || item.everFocused == false) {
				if (item.intersects(clipX, clipY, clipW, clipH)) {
					if (item.active == false) {
						// clipRect intersects with the current clip. The child's paint is
						// therefore limited to both its own bounds and the region being repainted.
						g.clipRect(item.x, item.y, item.width, item.height);
						g.translate(item.x, item.y);
						item.paint(g);
						// Translates by the difference back to the saved origin, which also undoes
						// any translation the child left behind.
						g.translate(offX - g.getTranslateX(), offY - g.getTranslateY());
						g.setClip(clipX, clipY, clipW, clipH);
					}
				}
			} else {
				// a child is not laid out yet: repaint the whole screen instead
				MainScreen.getInstance().refresh();
				return;
			}
		}
	}

	/**
	 * Releases every child and marks this group dirty. The size is read on every pass of the loop.
	 * A null child is skipped.
	 */
	public void release() {
		visibleItems = null;
		screen = findScreen();
		try {
			for (int i = 0; i < children.size(); i++) {
				Component item = getChild(i);
				if (null == item) {
					continue;
				}
				item.release();
			}
		} catch (ArrayIndexOutOfBoundsException e) {}

		dirty = true;
	}

	/**
	 * Converts the point into each child's coordinates and routes it to the first non-active child
	 * that contains it. If that child is neither focusable nor a group, the event stops there and
	 * goes nowhere else. Only a point outside every child reaches the superclass.
	 */
	protected void onPointerPressed(int x, int y) {
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			if (component.active == false) {
				int componentX = x - component.x;
				int componentY = y - component.y;
				if (component.contains(componentX, componentY) == true) {
					if (component.isFocusable() == true ||
						component instanceof WidgetGroup == true) {
						component.onPointerPressed(componentX, componentY);
					}
					return;
				}
			}
		}
		super.onPointerPressed(x, y);
	}

	/**
	 * Uses the same routing as onPointerPressed, so a release goes to the same child that a press
	 * at that point would reach.
	 */
	protected void onPointerReleased(int x, int y) {
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			if (component.active == false) {
				int componentX = x - component.x;
				int componentY = y - component.y;
				if (component.contains(componentX, componentY) == true) {
					if (component.isFocusable() == true ||
						component instanceof WidgetGroup == true) {
						component.onPointerReleased(componentX, componentY);
					}
					return;
				}
			}
		}
		super.onPointerReleased(x, y);
	}

	/**
	 * Tests a component's vertical offset against a window that depends on direction. With a
	 * 200-pixel view, direction 0 accepts offsets in the 0 to 200 band. A negative direction
	 * widens the top by one screen to -200. A positive one extends the bottom to 400. Zero-height
	 * items are never visible. When the MainScreen's first item is not a BrowserPage, every item
	 * with height counts as visible.
	 */
	protected boolean isVisibleForScroll(
		WidgetGroup group, Component component, int direction)
	{
		if (component.getHeight2() <= 0)
		{
			return false;
		}
        if (MainScreen.getInstance().getFirstItem()
            instanceof BrowserPage)
        {
		int screenHeight = findViewHeight();
		int itemY = computeOffset(component);
		if (direction < 0) {
			return (itemY + component.getHeight2() > 0 - screenHeight &&
					itemY < screenHeight);
		} else if (direction > 0) {
			return (itemY + component.getHeight2() > 0 &&
					itemY < screenHeight << 1);
		} else {
			return (itemY + component.getHeight2() > 0 &&
					itemY < screenHeight);
		}
        }
        return true;
	}

	/**
	 * Adds the component's y to each ancestor's y, up to a ScrollablePanel or PageView. That
	 * ancestor's own y is not added. A panel's top bar height is subtracted. Example: y 10 under a
	 * parent at y 40 inside a panel with a 20-pixel bar gives 10 + 40 - 20 = 30.
	 */
	public int computeOffset(Component component) {
		int offsetY = component.y;
		Component parent = component.getParent();
		int panelOffset = 0;
		while (null != parent) {
			if (parent instanceof ScrollablePanel) {
				ScrollablePanel panel = (ScrollablePanel) parent;
				panelOffset = panel.topBarHeight;
				break;
			}
			if (parent instanceof PageView) {
				break;
			}
			offsetY += parent.y;
			parent = parent.getParent();
		}
		return offsetY - panelOffset;
	}

	/**
	 * Gives the PageView's scroll position priority over the ScrollablePanel's. Returns 0 when
	 * neither is found.
	 */
	private int findScrollTop() {
		PageView screen = findPageView();
		ScrollablePanel panel = findScreen();
		if (null == screen && null == panel) {
			return 0;
		}
		int offset = 0;
		if (null != screen)
		{
			offset = screen.getScrollTop();
		} else
		{
			offset = panel.getScrollY();
		}
		return offset;
	}

	/**
	 * Reads the view height the same way, but takes the panel from findContainer rather than
	 * findScreen. A result of 0 makes getVisibilityFlags return no bits.
	 */
	private int findViewHeight()
	{
		PageView screen = findPageView();
		ScrollablePanel panel = findContainer();
		if (null == screen && null == panel) {
			return 0;
		}
		int offset = 0;
		if (null != screen)
		{
			offset = screen.getVisibleHeight();
		} else
		{
			offset = panel.getViewHeight();
		}
		return offset;
	}

	/**
	 * Encodes where a component lies against the viewport. Bit 4 means fully inside, bit 0 means
	 * it spans past both edges, bit 1 means partly visible, bit 2 means it crosses the top and bit
	 * 3 means it crosses the bottom. With a 300-pixel view, offset -20 and height 100 give bits 1
	 * and 2, and offset 250 and height 100 give bits 1 and 3. Fully inside needs the bottom
	 * strictly below the view height.
	 */
	protected byte getVisibilityFlags(Component component) {
		byte flags = 0;
		int componentHeight = component.getHeight2();
		if (componentHeight <= 0) {
			return flags;
		}
		int viewportHeight = findViewHeight();
		if (0 == viewportHeight) {
			return flags;
		}
		int offsetY = computeOffset(component);
		int totalHeight = offsetY + componentHeight;
		if (offsetY >= 0 && totalHeight < viewportHeight) {
			// fully visible
			flags |= 1 << 4;
		}
		if (offsetY < 0 && totalHeight > viewportHeight) {
			// overlaps top and bottom
			flags |= 1;
		}
		if (totalHeight > 0 && offsetY < viewportHeight) {
			// at least partly visible
			flags |= 1 << 1;
		}
		if (offsetY < 0 && totalHeight > 0) {
			// crosses the top edge
			flags |= 1 << 2;
		}
		if (offsetY > 0 && offsetY < viewportHeight &&
			totalHeight > viewportHeight) {
			// crosses the bottom edge
			flags |= 1 << 3;
		}
		return flags;
	}

    /**
	 * Returns the associated title/panel object found by walking up
	 * the control tree.
	 */
	private PageView findPageView() {
		// The result is cached in pageView after the first successful lookup and is not recomputed
		// later. A null result is looked up again on the next call.
		if (pageView == null) {
			if (this instanceof PageView) {
				pageView = (PageView) this;
			} else {
				Component parent = this.parent;
				while (null != parent) {
					if (parent instanceof PageView) {
						pageView = (PageView) parent;
						break;
					}
					parent = parent.parent;
				}
			}
		}
		return pageView;
	}

	/**
	 * Recursively queues every ready ImageView in the subtree as a task on the screen.
	 */
	public void enqueueReadyImages() {
		screen = findScreen();
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			if (component instanceof ImageView) {
				if (((ImageView) component).isReady()) {
					findScreen().queueTask((ImageView) component);
				}
			} else if (component instanceof WidgetGroup) {
				((WidgetGroup) component).enqueueReadyImages();
			}
		}
    }

	/**
	 * Per tick, loads missing ImageItem pictures and refreshes ready ImageViews from cache when
	 * they are in the on-screen band. Off-screen, ImageItems that have a picture are reloaded and
	 * ImageViews that are not ready are discarded. Nested groups are handled recursively, and each
	 * refreshes its own screen field first.
	 */
	public void updateStates() {
		screen = findScreen();
		if (null == children) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			if (component instanceof ImageItem) {
				if (isVisibleForScroll(this, component, 0)) {
					if (((ImageItem) component).isImageMissing() &&
						null != screen) {
						((ImageItem) component).loadImage(
							screen.getSession());
					}
				} else {
					if (((ImageItem) component).isImageMissing() == false &&
						null != screen) {
						((ImageItem) component).reloadImage();
					}
				}
			} else if (component instanceof ImageView) {
				if (isVisibleForScroll(this, component, 0)) {
					if (((ImageView) component).isReady() &&
						null != screen) {
						((ImageView) component).reloadFromCache();
					}
				} else {
					if (((ImageView) component).isReady() == false &&
						null != screen) {
						((ImageView) component).discardCache();
					}
				}
			} else if (component instanceof WidgetGroup) {
				((WidgetGroup) component).updateStates();
			}
		}
	}

	/**
	 * Uses the same per-type actions as updateStates, but applies the off-screen branch to every
	 * image without a visibility test. It stops at once if no screen is found.
	 */
	public void resetStates() {
		screen = findScreen();
		if (null == this.screen || null == children) {
			return;
		}
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			if (component instanceof ImageItem) {
				if (((ImageItem) component).isImageMissing() == false &&
					null != screen) {
					((ImageItem) component).reloadImage();
				}
			} else if (component instanceof ImageView) {
				if (((ImageView) component).isReady() == false &&
					null != screen) {
					((ImageView) component).discardCache();
				}
			} else if (component instanceof WidgetGroup) {
				((WidgetGroup) component).resetStates();
			}
		}
	}

	/**
	 * If the focused item is a direct child and not even partly visible, it is hidden, and a
	 * parent Block is collapsed first. For UP or DOWN it then tries to move focus one sibling
	 * along with row matching off. The superclass handles the key if no move happens.
	 */
	protected boolean dispatchEvent(int key) {
		int action = MainScreen.getInstance().getGameAction(key);
		int command = BrowserHelper.toCommandCode(action);
		Component focusCandidate = null;
		// map the command to a focus step
		int direction = 0;
		if (command == Canvas.UP) {
			direction = -1;
		} else if (command == Canvas.DOWN) {
			direction = 1;
		} else if (command == Canvas.LEFT) {
			direction = -2;
		} else if (command == Canvas.RIGHT) {
			direction = 2;
		}
		if (null != this.findScreen()) {
			focusCandidate = screen.getFocused();
		} else if (null != findContainer()) {
			focusCandidate = findContainer().getFocused();
		}
		if (null != focusCandidate) {
			if (children.contains(focusCandidate)) {
				byte visibility = getVisibilityFlags(focusCandidate);
				if ((visibility & (1 << 1)) != (1 << 1)) {
					Component parent = focusCandidate.parent;
					if (parent instanceof Block) {
						((Block) parent).setExpanded(false);
					}
					focusCandidate.hide();
				}
			}
		}

		if (null != focusCandidate && focusCandidate != this) {
			if (command == Canvas.UP ||
				command == Canvas.DOWN) {
				if (command == Canvas.UP) {
					direction = -1;
				} else if (command == Canvas.DOWN) {
					direction = 1;
				}
				if (focusCandidate != null &&
					children.contains(focusCandidate) &&
					moveFocus(direction, focusCandidate, null, false)) {
					return true;
				}
			}
		}
		return super.dispatchEvent(key);
	}

	/**
	 * Both branches hand the key to the superclass, so the soft-key test makes no difference to
	 * the result.
	 */
	public boolean handleKey(int key)
	{
		if (key == MainScreen.softLeftKey ||
			key == MainScreen.softRightKey)
		{
			return super.handleKey(key);
		}
        return super.handleKey(key);
	}

	/**
	 * Soft keys are consumed here and return true without further handling. Other keys follow
	 * dispatchEvent's steps, but the focus move has row matching turned on.
	 */
	protected boolean handleAction(int key)
	{
		if (key == MainScreen.softLeftKey ||
			key == MainScreen.softRightKey)
		{
			return true;
		}
		int action = MainScreen.getInstance().getGameAction(key);
		int command = BrowserHelper.toCommandCode(action);
		Component focusCandidate = null;
		// map the command to a focus step
		int direction = 0;
		if (command == Canvas.UP) {
			direction = -1;
		} else if (command == Canvas.DOWN) {
			direction = 1;
		} else if (command == Canvas.LEFT) {
			direction = -2;
		} else if (command == Canvas.RIGHT) {
			direction = 2;
		}
		if (null != this.findScreen()) {
			focusCandidate = screen.getFocused();
		} else if (null != findContainer()) {
			focusCandidate = findContainer().getFocused();
		}
		if (null != focusCandidate) {
			if (children.contains(focusCandidate)) {
				byte visibility = getVisibilityFlags(focusCandidate);
				if ((visibility & (1 << 1)) != (1 << 1)) {
					Component parent = focusCandidate.parent;
					if (parent instanceof Block) {
						((Block) parent).setExpanded(false);
					}
					focusCandidate.hide();
				}
			}
		}

		if (null != focusCandidate && focusCandidate != this) {
			if (command == Canvas.UP ||
				command == Canvas.DOWN) {
				if (command == Canvas.UP) {
					direction = -1;
				} else if (command == Canvas.DOWN) {
					direction = 1;
				}
				if (focusCandidate != null &&
					children.contains(focusCandidate) &&
					moveFocus(direction, focusCandidate, null, true)) {
					return true;
				}
			}
		}
		return super.handleAction(key);
	}

	/**
	 * Scans children top to bottom for the first focus target. A focusable item that is fully
	 * visible, or a group that spans the whole view, is only shown. An item that crosses the
	 * bottom edge is shown and also receives focus. Groups that are not focusable are searched
	 * recursively. Active children are skipped.
	 */
	public boolean focusNext() {
		for (int i = 0; i < children.size(); i++) {
			Component component = (Component) children.elementAt(i);
			if (component.active != false) {
				continue;
			}
			byte visibility = getVisibilityFlags(component);
			if (component instanceof WidgetGroup) {
				WidgetGroup group = (WidgetGroup) component;
				if (group.isFocusable()) {
					if ((visibility & (1 << 4)) == (1 << 4)) {
						group.show();
						return true;
					}
					if ((visibility & (1 << 0)) == (1 << 0)) {
						group.show();
						return true;
					}
					if ((visibility & (1 << 3)) == (1 << 3)) {
						group.show();
						requestFocus(group);
						return true;
					}
				} else if (group.focusNext() == true) {
					return true;
				}
			} else {
				Log.log("this:" + toString());
				if (component.isFocusable()) {
					if ((visibility & (1 << 4)) == (1 << 4)) {
						component.show();
						return true;
					}
					if ((visibility & (1 << 3)) == (1 << 3)) {
						component.show();
						requestFocus(component);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Mirror of focusNext, scanning bottom to top and using the top-edge bit in place of the
	 * bottom-edge bit.
	 */
	public boolean focusPrevious() {
		for (int i = children.size() - 1; i >= 0; i--) {
			Component component = (Component) children.elementAt(i);
			if (component.active != false) {
				continue;
			}
			byte visibility = getVisibilityFlags(component);
			if (component instanceof WidgetGroup == false) {
				if (component.isFocusable() == false) {
					continue;
				}
				if ((visibility & (1 << 4)) == (1 << 4)) {
					component.show();
					return true;
				}
				if ((visibility & (1 << 2)) == (1 << 2)) {
					component.show();
					requestFocus(component);
					return true;
				}
			} else {
				WidgetGroup group = (WidgetGroup) component;
				if (group.isFocusable() == false) {
					if (group.focusPrevious() == true) {
						return true;
					}
				} else {
					if ((visibility & (1 << 4)) == (1 << 4)) {
						group.show();
						return true;
					}
					if ((visibility & (1 << 0)) == (1 << 0)) {
						group.show();
						return true;
					}
					if ((visibility & (1 << 2)) == (1 << 2)) {
						group.show();
						requestFocus(group);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Says whether item may take focus when moving in direction. Fully visible items pass. Moving
	 * down needs the item's top above the view height; moving up needs its bottom below zero. With
	 * no screen, every item with height passes.
	 */
	private boolean canFocusFrom(Component item, int direction) {
		if (item.getHeight2() <= 0) {
			return false;
		}
		byte visibility = getVisibilityFlags(item);
		if ((visibility & (1 << 4)) == (1 << 4)) {
			return true;
		}
		if (null != findScreen()) {
			int viewportTop = findScrollTop();
			int viewportHeight = findViewHeight();
			int viewportBottom = viewportTop + viewportHeight;
			int itemTop = computeOffset(item);
			int itemBottom = itemTop + item.getHeight2();
			if (direction > 0) {
				return itemTop < viewportHeight;
			} else {
				return itemBottom > 0;
			}
		} else {
			return true;
		}
	}

	/**
	 * Shorthand for moveFocus with row matching off.
	 */
	public boolean moveFocus(int direction, Component component,
							 WidgetGroup child) {
		return moveFocus(direction, component, child, false);
	}

	/**
	 * Walks siblings from the current item's index in steps of direction, which is expected to be
	 * +1 or -1. It skips active, zero-height and non-focusable leaves, and the first focusable
	 * item found gets focus. Groups on the way get focusNext or focusPrevious. If nothing is
	 * found, the call climbs to the parent with this group as child, unless the parent is a
	 * ScrollablePanel.
	 */
	public boolean moveFocus(int direction, Component component,
							 WidgetGroup child, boolean horizontal) {
		Component item = component;
		int index = -1;
		int startY = 0;
		int locY = 0;
		int startX = -1;
		// Row matching uses startY to hold the start x plus any text indent, and locY to hold the
		// start row's y.
		if (horizontal) {
			startY = item.x;
			if (item instanceof TextItem) {
				startY += ((TextItem) item).getIndent();
			}
			locY = item.y;
		}
		// On a climb from a child group, a focusable child group that does not directly contain
		// the component takes focus itself.
		if (null != child && child.isFocusable() &&
			component.parent != child) {
			child.show();
			return true;
		}
		if (null == child) {
			index = children.indexOf(item);
		} else {
			index = children.indexOf(child);
		}
		if (index > -1) {
			index += direction;
		}
		Component prevCandidate = null;
		int prevStart = 0;
		boolean collectHorizontal = false;
		boolean rowEnded = false;
		if (index > -1 && index < children.size()) {
			for (int i = index;
				 i > -1 && i < children.size();
				 i += direction) {
				item = (Component) children.elementAt(i);
				if (item.active) {
					continue;
				}
				if (horizontal) {
					// Row matching skips items on the starting row, so focus moves to another row.
					if (item.y == locY) {
						continue;
					}
				}
				if (item.isFocusable() == false &&
					(item instanceof WidgetGroup == false)) {
					continue;
				}
				if (item.getHeight2() == 0) {
					continue;
				}
				// An item that cannot take focus ends the whole search with false. Later items are
				// not tried, and the call does not climb to the parent.
				if (canFocusFrom(item, direction) == false) {
					return false;
				}
				if (item.isFocusable()) {
					// Among the first row found, keeps whichever item's x plus indent is closest
					// to the start x. Example: starting at x 50, candidates at 10 and 60 keep 60.
					// The row ends when an item's y differs from the first candidate's, and the
					// kept candidate wins.
					if (horizontal) {
						if (collectHorizontal == false) {
							prevStart = item.y;
							collectHorizontal = true;
						} else if (item.y != prevStart) {
							collectHorizontal = false;
							if (null != prevCandidate) {
								item = prevCandidate;
								rowEnded = true;
							}
						}
						if (rowEnded == false) {
							if (null == prevCandidate) {
								if ((i + direction) > -1 &&
									(i + direction) < children.size() &&
									item.isFocusable() &&
									item.active == false) {
									prevCandidate = item;
									continue;
								}
							} else {
								int prevCenter = prevCandidate.getX();
								int currentCenter = item.getX();
								if (prevCandidate instanceof TextItem) {
									prevCenter += ((TextItem) prevCandidate).getIndent();
								}
								if (item instanceof TextItem) {
									currentCenter += ((TextItem) item).getIndent();
								}
								if (Math.abs(startY - currentCenter) >
									Math.abs(startY - prevCenter)) {
									item = prevCandidate;
								} else {
									if ((i + direction) > -1 &&
										(i + direction) < children.size()) {
										prevCandidate = item;
										continue;
									}
									item = prevCandidate;
								}
							}
						}
					}
					// Moving up into a TabBar2 selects its last tab.
					if (item instanceof TabBar2) {
						if (direction < 0) {
							((TabBar2) item).selectLast();
						}
					}
					item.show();
					requestFocus(item);
					return true;
				}
				if (direction > 0) {
					if (((WidgetGroup) item).focusNext() == true) {
						return true;
					}
				} else {
					if (((WidgetGroup) item).focusPrevious() == true) {
						return true;
					}
				}
			}
		}
		// If the scan ran out while a row candidate was held, that candidate takes focus, and the
		// component that had focus is repainted.
		if (horizontal) {
			if (null != prevCandidate) {
				prevCandidate.show();
				requestFocus(prevCandidate);
				component.repaint2();
				return true;
			}
		}
		if (null != parent &&
			parent instanceof WidgetGroup &&
			parent instanceof ScrollablePanel == false) {
			return ((WidgetGroup) parent).moveFocus(direction,
				component, this);
		}
		return false;
	}

	public boolean containsChild(Component child) {
		return children.contains(child);
	}

	public void clearChildren() {
		children.removeAllElements();
		dirty = false;
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * Returns null for an index past the end, for a null Vector, and for a null slot.
	 */
	public Component getChild(int index) {
		if (null == children) {
			return null;
		}
		if (index < children.size()) {
			Object element = children.elementAt(index);
			if (null != element) {
				return (Component) element;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * A root group reports the MainScreen width and height. Other groups use the superclass
	 * result.
	 */
	public int[] getOffset() {
		int offset[] = null;
		if (null == parent) {
			MainScreen screen = MainScreen.getInstance();
			offset = new int[] { screen.getWidth(), screen.getHeight() };
		} else {
			offset = super.getOffset();
		}
		return offset;
	}

	public String toString() {
		return super.toString() + " (" + children.size() + ")";
	}

	public String getLabel() {return label2;}
	public void setLabel(String label) {this.label2 = label;}

	/**
	 * Resumes at scanIndex. A TextItem with matches is returned and the scan moves past it. A
	 * group that has matches keeps scanIndex where it is, so the next call goes back into it and
	 * continues its own scan until it returns null.
	 */
	public Component findNextMatch()
	{
		int size = children.size();
		for (int i = scanIndex; i < size; i++)
		{
			Component item = (Component) children.elementAt(i);
			if (item instanceof TextItem) {
				TextItem textItem = (TextItem) item;
				if (null != textItem.getMatches()) {
					scanIndex = i + 1;
					return item;
				}
			} else if (item instanceof WidgetGroup) {
				WidgetGroup widgetGroup = (WidgetGroup) item;
				if (widgetGroup.getMatchCount() > 0) {
					Component foundMatch = widgetGroup.findNextMatch();
					if (null != foundMatch) {
						return foundMatch;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Rewinds the scan here and in nested groups that have matches. It must be called before the
	 * walk can start again from the first match.
	 */
	public void resetScan()
	{
		int size = children.size();
		scanIndex = 0;
		for (int i = 0; i < size; i++) {
			Component item = (Component) children.elementAt(i);
			if (item instanceof WidgetGroup) {
				WidgetGroup widgetGroup = (WidgetGroup) item;
				if (widgetGroup.getMatchCount() > 0) {
					widgetGroup.resetScan();
				}
			}
		}
	}

	/**
	 * Clears the previous match list, runs search on each non-active TextItem, and stores the ones
	 * that match. Counts from nested groups are added. Two local matches plus a child group with
	 * three gives matchCount 5.
	 */
	public int countMatches(String searchText)
	{
		int totalMatches = 0;
		int size = children.size();
		matchCount = 0;
		scanIndex = 0;
		if (null == matches)
		{
			matches = new Vector();
		}
		clearMatches();
		for (int i = 0; i < size; i++)
		{
			Component item = (Component) children.elementAt(i);
			if (item.isActive() == false)
			{
				if (item instanceof TextItem)
				{
					TextItem textItem = (TextItem) item;
					if (textItem.search(searchText))
					{
						matches.addElement(textItem);
					}
				}
				else if (item instanceof WidgetGroup)
				{
					WidgetGroup widgetGroup = (WidgetGroup) item;
					// This int is local and hides the matches Vector field only inside this
					// branch.
					int matches = widgetGroup.countMatches(searchText);
					totalMatches += matches;
				}
			}
		}
		matchCount = totalMatches + matches.size();
		return matchCount;
	}

	/**
	 * Clears highlight state on each stored TextItem, then empties the list. The list must already
	 * exist, which countMatches ensures.
	 */
	public void clearMatches()
	{
		int size = matches.size();
		Object item = null;
		for (int i = 0; i < size; i++)
		{
			item = matches.elementAt(i);
			((TextItem)item).clearMatches();
		}
		matches.removeAllElements();
	}

	/**
	 * Passes focus to the enclosing PageView if there is one, otherwise to the container panel.
	 * Returns false for null or when neither exists.
	 */
	public boolean requestFocus(Component component) {
		if (null == component) {
			return false;
		}
		PageView view = findPageView();
		if (null != view) {
			view.requestFocus(component);
			return true;
		} else {
			ScrollablePanel panel = findContainer();
			if (null != panel) {
				panel.requestFocus(component);
				return true;
			}
		}
		return false;
	}

	/**
	 * While shown, the items held in cacheHandle are added to the main menu; hide removes them.
	 */
	public void show() {
		if (null != cacheHandle)
		{
			DxCommonBrowser.mainMenu.addItems(cacheHandle);
		}
		super.show();
	}

	public void hide() {
		if (null != cacheHandle)
		{
			DxCommonBrowser.mainMenu.removeItems(cacheHandle);
		}
		super.hide();
	}

	/**
	 * Resets the subtree depth first, then this component itself.
	 */
	public void reset() {
		if (null == children) {
			return;
		}
		int count = children.size();
		for (int i = 0; i < count; i++) {
			Component item = getChild(i);
			if (item instanceof WidgetGroup) {
				((WidgetGroup) item).reset();
			} else if (null != item) {
				item.reset();
			}
		}
		super.reset();
	}

	public void onTick() {
		updateStates();
	}

	public void onRefresh() {
		resetStates();
	}

    public boolean loadPages(WidgetGroup titleArea)
    { 
        return loadPagesWithFlag(titleArea, false);
    }

	/**
	 * Re-parses each Block whose stamp differs from the session's stamp, or every Block when
	 * caching is off. Cached bytes come from the page table, otherwise from the record store. A
	 * missing session entry leaves the stamp at -1, so a Block that still has -1 is skipped when
	 * caching is on. Always returns false.
	 */
	public boolean loadPagesWithFlag(WidgetGroup container, boolean flag)
	{
		Vector eligibleBlocks = new Vector();
		collectEntries(container, eligibleBlocks);
		int size = eligibleBlocks.size();
		for (int i = 0; i < size; i++) {
			Block block = (Block) eligibleBlocks.elementAt(i);
			long cacheStamp = -1;
			try {
				Long stamp = (Long) BrowserTab.sessionTable.get(
					block.resourceName);
				// A missing entry gives null, and longValue then throws. The catch keeps -1 as the
				// stamp.
				cacheStamp = stamp.longValue();
			} catch (Exception ignored) {	}
			if (block.cacheStamp != cacheStamp ||
				BrowserConfig.cacheEnabled == false) {
				byte[] content = null;
				if (BrowserConfig.cacheEnabled) {
					content = (byte[]) BrowserTab.pageTable.get(
						block.resourceName);
				} else {
					try {
						content = RecordStoreHelper.getInstance().read(
							block.resourceName);
					} catch (Exception ignored) { }
				}
				if (null != content) {
					// Focus is cleared before the Block's children are replaced.
					findActiveBox(null);
					parseInto(content, block, cacheStamp);
					if (flag)
					{
						block.repaint2();
					}
				}
			}
		}
		MemoryUtil.clearList(eligibleBlocks);
		return false;
	}

	/**
	 * Collects Blocks that have a resourceName. Blocks are not searched further, but other groups
	 * are.
	 */
	public void collectEntries(WidgetGroup container,
		Vector blocks) {
		int count = container.children.size();
		for (int i = 0; i < count; i++) {
			Component item = (Component) container.children.elementAt(i);
			if (item instanceof Block) {
				if (null != ((WidgetGroup)item).resourceName) {
					blocks.addElement(item);
				}
			} else if (item instanceof WidgetGroup) {
				((WidgetGroup) item).collectEntries((WidgetGroup) item, blocks);
			}
		}
	}

	PageView pageView;

    /**
     * Depth-first search for the first leaf whose caption equals name. Groups are searched only
     * through their children; their own captions are not compared.
     */
    protected Component findByName(String name)
    {
        Component result = null;
        for (int i = 0; result == null && null != children &&
            i < children.size(); i++)
        {
            Component item = (Component) children.elementAt(i);
            if (item instanceof WidgetGroup)
            {
                WidgetGroup group = (WidgetGroup) item;
                result = group.findByName(name);
            }
            else
            {
                if (name.equals(item.caption))
                {
                    result = item;
                }
            }
        }
        return result;
    }

    public int flags = 0;
    public String resourceName = null;
    /**
     * Stamp of the content last parsed into this Block. It is written by parseInto and compared in
     * loadPagesWithFlag; -1 means none recorded.
     */
    public long cacheStamp = -1;
}
