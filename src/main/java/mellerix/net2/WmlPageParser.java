/*
 * Builds a tree of UI widgets from a downloaded page and then positions those widgets on screen.
 * Binary pages are records: a 16-bit field code, a 16-bit attribute length and a 32-bit body
 * length, all little-endian, then the attributes, then the body. parseBody dispatches on the field
 * code and recurses into container bodies. XML and HTML go through parseDocument, which uses a
 * pull parser with buildStartTag, buildEndTag and buildText. The readers fill scratch fields
 * (elementName, elementValue, linkHref, text) that the builders consume, and a stack of
 * HttpRequest contexts collects form inputs; process then runs layoutChildren and alignChildren
 * and reports to Callback listeners.
 */
package mellerix.net2;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.browser.RecordStoreHelper;
import mellerix.browser.TextUtil;
import mellerix.browser.UpdateManager;
import mellerix.browser.UrlHistory;
import mellerix.html.HtmlParserFactory;
import mellerix.ui.Block;
import mellerix.ui.BrowserPage;
import mellerix.ui.BrowserTab;
import mellerix.ui.Component;
import mellerix.ui.ConfirmDialog;
import mellerix.ui.ConfirmPage;
import mellerix.ui.FunctionWidget;
import mellerix.ui.ImageElement;
import mellerix.ui.ImageItem;
import mellerix.ui.ImageView;
import mellerix.ui.ItemList;
import mellerix.ui.MainMenu;
import mellerix.ui.MainScreen;
import mellerix.ui.MenuItem;
import mellerix.ui.PageView;
import mellerix.ui.HashedKey;
import mellerix.ui.PhotoItem;
import mellerix.ui.SeparatorItem;
import mellerix.ui.TabBar;
import mellerix.ui.TabBar2;
import mellerix.ui.TabbedScreen;
import mellerix.ui.TextItem;
import mellerix.ui.TextSource;
import mellerix.ui.WidgetGroup;
import mellerix.ui2.ActionButton;
import mellerix.ui2.BaseItem;
import mellerix.ui2.CheckBox;
import mellerix.ui2.ComboBox;
import mellerix.ui2.DateField;
import mellerix.ui2.ListBox;
import mellerix.ui2.PopupLabel;
import mellerix.ui2.RadioBox;
import mellerix.ui2.TextInputField;
import mellerix.ui2.ValueItem;
import mellerix.skin.SkinManager;
import mellerix.xml.XmlAttributes;
import mellerix.xml.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class WmlPageParser implements Runnable {

	/**
	 * Stack of HttpRequest form contexts. The top one receives the input widgets built now.
	 * process pushes one for the whole page when contentType is 1, parseDocument pushes one at
	 * document start, and each 61450 record pushes one around its body.
	 */
	private Stack contextStack;

	/**
	 * Callback objects that receive response, status and data events. Only the full constructor
	 * creates this vector.
	 */
	public Vector listeners;

	/**
	 * Raw response bytes parsed when not in binary chunk mode. process sets this to null when it
	 * finishes normally.
	 */
	public byte[] data;

	public BrowserPage page;

	/**
	 * Link read from a 31 record. process finishes by passing it to listeners as data type 1.
	 */
	private String nextUrl = null;

	/**
	 * Image URL from an img src attribute or from a 32770 attribute on an image element;
	 * buildImage reads it.
	 */
	private String imageSrc;

	/**
	 * Pending link target. reset does not clear it, so it carries over to the next widget built.
	 * setLink, applyInputAttributes or the end of an a tag clears it.
	 */
	private String linkHref;

	/**
	 * href of a go tag. A go start tag with a method, an onevent end tag or an anchor end tag
	 * consumes or clears it.
	 */
	private String goHref;

	private String acceptCharset;

	/**
	 * Name and value of the element being built. They become form field titles and values, cookie
	 * name and value, and param payloads.
	 */
	private String elementName;

	private String elementValue;

	private String promptText;

	/**
	 * Last 32786 attribute read. A cookie record uses it as the domain when cookieDomain is null.
	 */
	private String host;

	private String cookieDomain;

	/**
	 * Number of p and br start tags since the last item added in parseDocument. It decides that
	 * item's alignment.
	 */
	private int lineBreaks;

	private int imageWidth;

	private int imageHeight;

	private boolean boldPending;

	/**
	 * 1 means GET and 2 means POST. Field 19, the go method attribute or an anchor start tag sets
	 * it. reset does not clear it; only an anchor end tag returns it to 0.
	 */
	private byte httpMethod;

	/**
	 * Read from field 20 and passed to every HttpRequest created here.
	 */
	private byte cardMode;

	/**
	 * Set from the type attribute of an onevent tag. The matching end tag uses these two flags to
	 * decide whether goHref is navigated to or passed on as a timer target.
	 */
	private boolean onEnterForward;

	private boolean onTimer;

	/**
	 * TextField constraint for the next single-line text input: 0, PASSWORD or NUMERIC.
	 */
	private int inputType;

	private int maxLength;

	/**
	 * Column limit for the next text input. applyInputAttributes zeroes it after use because reset
	 * does not.
	 */
	private int inputSize;

	/**
	 * Block type from field 7. Type 3 makes a block a header that layoutChildren links to the
	 * block after it.
	 */
	public byte blockType;

	public byte borderStyle = 0;

	/**
	 * Overlay menu items gathered by addOverlay. After the next built item they are handed to the
	 * buffer through setCacheHandle.
	 */
	public ItemList pendingWidget = null;

	/**
	 * Body text of the current record, decoded by TextUtil.decodeUtf16.
	 */
	private String text;

	/**
	 * Static, so every parser instance shares it. reset restores the theme font, and attributes
	 * make it bold or change its size before widgets copy it.
	 */
	protected static Font defaultFont = MainScreen.getTheme().getFont();

	/**
	 * Screen width read once when the class loads. It is the base for layout and form field
	 * widths.
	 */
	private static int screenWidth = MainScreen.getInstance().getWidth();

	/**
	 * Row count for a text input. More than 1 makes the input multi-line.
	 */
	private int rowCount;

	/**
	 * Selector from field 16386. It decides what a 33 param record changes.
	 */
	private int paramType;

	/**
	 * Subtype from field 5. Param records, dialog buttons, photo items and function records use
	 * it.
	 */
	private byte byType;

	/**
	 * Selects how process reads the page. 1 is binary inside a page-wide form context, 2 is XML, 3
	 * is HTML, and 4 and 5 are binary without a context and without layout.
	 */
	private int contentType = 1;

	private boolean blockFixed;

	/**
	 * Byte position of the last incremental re-layout. 2000-byte steps in parseDocument and
	 * 102400-byte steps in parseBody advance it.
	 */
	private int lastSlowMark;

	/**
	 * Byte position of the last onStatus report in parseDocument, advanced in 1500-byte steps.
	 */
	private int lastProgressMark;

	/**
	 * Set by cancel, possibly from another thread. Loops check it between records and events.
	 */
	private boolean cancelled = false;

	private InputStream stream;

	private String url;

	private String anchorText;

	private String optionText = "";

	private String charset = null;

	/**
	 * With contentType 1, makes process parse queued chunks from pendingChunks instead of data.
	 */
	public boolean binaryMode;

	/**
	 * While false, the chunk loop in process keeps waiting for more chunks.
	 */
	public boolean loadingComplete = true;

	private Vector pendingChunks;

	private boolean bold;

	/**
	 * Only the first card title relabels the page and the history entry.
	 */
	private boolean cardTitleSet;

	/**
	 * When 0 or more and the page is a TabbedScreen, process parses into that tab instead of the
	 * page content.
	 */
	public int cardIndex = -1;

	private Vector prefetched;

	/**
	 * When true, cookie records (22) and the cache-switch param (101) are ignored.
	 */
	public boolean scriptDisabled = false;

	/**
	 * Number put in front of each "more" menu label. It starts at 1 and increments per item.
	 */
	private int linkCounter = 1;

	/**
	 * Menu items from 38 records. process appends one final item and builds the page menu from
	 * them.
	 */
	private Vector moreLinks = null;

	private int lastChunkLength = 0;

	int pendingIndex = 0;

	boolean layoutDone = false;

	/**
	 * Pixel width of six repeated characters in the theme font. needsWrap caps text widths at this
	 * value.
	 */
	private int spaceWidth = MainScreen.getTheme().getFont().stringWidth("\u5668\u5668\u5668\u5668\u5668\u5668");

	/**
	 * Container Block that collects top-level content when parsing directly under a BrowserPage.
	 * It is created lazily and attached to the buffer once it holds children.
	 */
	private Block currentRoot = null;

	/**
	 * Tag of the last start or end event. buildText returns null until one is seen.
	 */
	private String currentTag = null;

	private boolean inAnchor = false;

	/**
	 * List being filled between select tags, and the option being built between option tags.
	 */
	private ListBox currentSelect = null;

	private mellerix.ui2.TextItem currentOption = null;

	/**
	 * Marker set by a prev end tag. The next anchor end then gets busyLevel 4 instead of a link,
	 * and the marker is cleared.
	 */
	private String prevLink = null;

	public WmlPageParser() {

	}

	/**
	 * Only the six-argument constructor creates contextStack and listeners, which process,
	 * addListener and clear use.
	 */
	public WmlPageParser(BrowserPage page) {
		this.page = page;
	}

	/**
	 * Runs process on a new thread through run.
	 */
	public void start() {
		new Thread(this).start();
	}

	/**
	 * mode becomes contentType. reset then puts the scratch state at its defaults.
	 */
	public WmlPageParser(byte[] data, BrowserPage page, int mode,
			InputStream stream, String url, String charset) {
		contextStack = new Stack();
		listeners = new Vector(5);

		this.data = data;
		this.page = page;
		this.contentType = mode;
		this.stream = stream;
		this.url = url;
		this.charset = charset;

		reset();
	}

	/**
	 * Clears per-element scratch state before each record or event. linkHref, goHref, httpMethod,
	 * cardMode, inputSize, host and cookieDomain survive, so a link or method read for one element
	 * can apply to a later one. Restoring defaultFont also undoes bold or size changes made for
	 * the previous element.
	 */
	private void reset() {
		acceptCharset = null;
		elementName = null;
		elementValue = null;
		promptText = null;
		imageSrc = null;
		imageWidth = 0;
		imageHeight = 0;

		boldPending = false;
		blockType = 0;
		borderStyle = 0;
		text = null;
		pendingWidget = null;
		rowCount = 0;

		maxLength = 255;
		inputType = 0;

		paramType = 0;
		byType = 0;
		blockFixed = false;

		defaultFont = MainScreen.getTheme().getFont();
	}

	public int getContentType() {
		return contentType;
	}

	public void cancel() {
		cancelled = true;
	}

	public void addListener(Callback cb) {
		// Adding the same callback twice has no effect.
		if (!listeners.contains(cb)) {
			listeners.addElement(cb);
		}
	}

	/**
	 * Returns null when no form context is open. Input widgets are then built without joining a
	 * request.
	 */
	public HttpRequest currentContext() {
		if (!contextStack.isEmpty()) {
			return (HttpRequest) contextStack.peek();
		}
		return null;
	}

	/**
	 * Queues one chunk for the binary-mode loop in process. Each chunk must hold whole records,
	 * because parseBody parses each one alone.
	 */
	public void addChunk(byte[] chunk) {
		if (pendingChunks == null) {
			pendingChunks = new Vector(10);
		}
		pendingChunks.addElement(chunk);
	}

	public void process() {
		try {
			long startTime = System.currentTimeMillis();
			WidgetGroup root = page.getContent();
			// Parse into the tab chosen by cardIndex, and give the page that tab's cache stamp.
			if (page instanceof TabbedScreen && cardIndex >= 0) {
				root = ((TabbedScreen) page).getPage(cardIndex);
				page.cacheStamp = UpdateManager.getInstance().getLongValue(cardIndex);
			}

			page.title2 = null;
			root.margin = 2;
			root.spacing = 5;

			// A cancel before parsing starts consumes the flag and returns without any callback.
			if (cancelled) {
				cancelled = false;
				return;
			}
			// Listeners get onResponse before parsing starts.
			for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
				Callback cb = (Callback) e.nextElement();
				cb.onResponse(page);
			}
			try {
				// A page-wide context lets form fields outside any form record still join a
				// request.
				if (contentType == 1) {
					HttpRequest req = new HttpRequest(url, (byte) 2, cardMode,
							acceptCharset, (byte) 1);
					contextStack.push(req);
					if (binaryMode) {
						Log.log("process bin file," + pendingChunks.size());
						// Loops while loading is unfinished or chunks remain. Each chunk is parsed
						// alone, and an exception inside one chunk is swallowed so later chunks
						// still run.
						while (!loadingComplete || pendingChunks.size() > 0) {
							if (pendingChunks.size() > 0) {
								byte[] chunk = (byte[]) pendingChunks.elementAt(0);
								try {
									if (chunk != null) {
										parseBody(root, chunk, 0, chunk.length);
									}
								} catch (Exception e) {
								}
								pendingChunks.removeElementAt(0);
								lastChunkLength = chunk.length;
								// Restarting the timer after each chunk makes the 15-second limit
								// apply to silence between chunks, not to the whole download.
								startTime = System.currentTimeMillis();
							}
							// Give up when no chunk has arrived for 15 seconds
							if (System.currentTimeMillis() - startTime > 15000L) {
								break;
							}
							Thread.yield();
						}
						// parseBody never attaches currentRoot in binary mode, so the collected
						// content is attached here once, after all chunks.
						if (currentRoot != null && currentRoot.getChildCount() > 0) {
							root.addChildWithFlag(currentRoot, true);
						}
						contextStack.pop();
					} else {
						parseBody(root, data, 0, data.length);
					}
				} else if (contentType != 2 && contentType != 3) {
					// Type 4 only parses; layout and the final callbacks are skipped.
					if (contentType == 4) {
						parseBody(root, data, 0, data.length);
						return;
					}
					// Type 5 parses, tells listeners, and skips layout.
					if (contentType == 5) {
						parseBody(root, data, 0, data.length);
						for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
							Callback cb = (Callback) e.nextElement();
							cb.onResponseWith(page, this);
						}
						return;
					}
				} else {
					parseDocument(root, data, stream);
					if (stream != null) {
						stream.close();
					}
				}

				layoutDone = true;

				// Restores the default font and clears scratch state before layout.
				reset();
				Thread.yield();

				// Lays out from the root margin with the screen width less 7 as the row limit.
				// Content laid out earlier by flushProgress is resumed, not redone.
				layoutChildren(root, screenWidth - 7, root.margin, root.margin);
				alignChildren(root, 4);

				// add the content height and the bottom margin
				root.setHeight(root.getGapY() + 5);
				// Appends one more numbered item with busyLevel 51, then builds the page menu from
				// all collected links.
				if (null != moreLinks && moreLinks.size() > 0 && page instanceof BrowserPage) {
					MenuItem more = new MenuItem(linkCounter++ + ". \u66f4\u591a>>", (byte) 51);
					more.busyLevel = 51;
					addMoreLink(more);
					page.pageMenu = MainMenu.buildMenuForm(moreLinks, (byte) 4, page);
				}

				// The final callback is skipped when parsing was cancelled.
				if (!cancelled) {
					for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
						Callback cb = (Callback) e.nextElement();
						cb.onResponseWith(page, this);
					}
				}
				// Returning here skips the data = null step below.
				if (null != nextUrl) {
					notifyListeners(1, nextUrl);
					return;
				}
			} catch (OutOfMemoryError oom) {
				// On out-of-memory, memory is released and process ends. Other exceptions end it
				// silently.
				DxCommonBrowser.instance.releaseMemory();
			}
			data = null;
		} catch (Exception e) {
		}
	}

	public void run() {
		process();
	}

	/**
	 * Measures a running row width across the children. A child with isCentered true adds to the
	 * row; any other child starts a new row at its own width. Returns true as soon as a row
	 * exceeds x2. Example: x2 100 and two centered children of widths 40 and 70 with no margins
	 * give 40 and then 110, so it returns true.
	 */
	public boolean hasOverflow(WidgetGroup group, int x2) {
		boolean needsWrap = false;
		int count = group.getChildCount();
		int cursorX = 0;
		for (int i = 0; i < count; i++) {
			Component child = group.getChild(i);
			if (child instanceof TextItem) {
				if (child.isCentered()) {
					cursorX += ((TextItem) child).getLabelWidth()
							+ (child.margin << 1) + (child.padding << 1);
				} else {
					cursorX = ((TextItem) child).getLabelWidth()
							+ (child.margin << 1) + (child.padding << 1);
				}
			} else {
				if (child.isCentered()) {
					cursorX += child.getWidth2() + (child.margin << 1)
							+ (child.padding << 1);
				} else {
					cursorX = child.getWidth2() + (child.margin << 1)
							+ (child.padding << 1);
				}
			}
			if (cursorX > x2) {
				needsWrap = true;
				break;
			}
		}
		return needsWrap;
	}

	/**
	 * Like hasOverflow, but it descends into a first child that is a group, with the width reduced
	 * by twice the group margin. It also caps each text width at spaceWidth and adds 1 pixel per
	 * text item, so long texts alone never force a wrap.
	 */
	public boolean needsWrap(WidgetGroup group, int x2) {
		boolean needsWrap = false;
		int count = group.getChildCount();
		int cursorX = 0;
		Component first = group.getChild(0);
		if (first instanceof WidgetGroup) {
			return needsWrap((WidgetGroup) first, x2 - group.margin * 2);
		}
		for (int i = 0; i < count; i++) {
			Component child = group.getChild(i);
			if (child instanceof TextItem) {
				// long texts count with a capped width
				int labelWidth = ((TextItem) child).getLabelWidth();
				if (labelWidth > spaceWidth) {
					labelWidth = spaceWidth;
				}
				if (child.isCentered()) {
					cursorX += labelWidth + (child.margin << 1)
							+ (child.padding << 1) + 1;
				} else {
					cursorX = labelWidth + (child.margin << 1)
							+ (child.padding << 1) + 1;
				}
			} else {
				if (child.isCentered()) {
					cursorX += child.getWidth2() + (child.margin << 1)
							+ (child.padding << 1);
				} else {
					cursorX = child.getWidth2() + (child.margin << 1)
							+ (child.padding << 1);
				}
			}
			if (cursorX > x2) {
				needsWrap = true;
				break;
			}
		}
		return needsWrap;
	}

	/**
	 * Places children in rows starting at pointerX and pointerY with row limit x2, recursing into
	 * groups. It then sets the group's gap and size and saves where to continue in selectedIndex,
	 * offsetX, offsetY and topIndex. Because of that saved state, repeated calls during streaming
	 * only lay out newly added children.
	 */
	public void layoutChildren(WidgetGroup group, int x2, int pointerX,
			int pointerY) {
		if (group.getFont() == null) {
			group.setFont(MainScreen.getTheme().getFont());
		}

		// Row height starts at the theme font height shifted right by three; for example 16 gives
		// 2.
		int lineHeight = MainScreen.getTheme().getFont().getHeight() >> 3;
		int maxColumnWidth = 0;
		int maxItems = 4;
		int wrapOffset = 0;

		int childCount = group.getChildCount();

		int startIndex = 0;
		boolean afterLink = false;
		boolean rightBuffer = false;
		// noWrapSpacing suppresses the scrollStep gap that text rows usually get on a wrap.
		if (group instanceof Block && ((Block) group).noWrapSpacing) {
			rightBuffer = true;
		}
		// continue the layout of a group that was partly laid out before
		if (group.selectedIndex >= 0) {
			startIndex = group.selectedIndex;
			if (startIndex >= childCount) {
				// All children are already laid out
				return;
			}
			// Resuming moves to the saved bottom. With margin 2, topIndex 120 and offsetY 14,
			// pointerY becomes 2 + 120 - 2 - 14 = 106, the top of the unfinished row, and pointerX
			// continues from offsetX.
			pointerY += group.topIndex - group.margin;
			if (startIndex > 0) {
				if (group.getChild(startIndex - 1).getDefaultCommand() != null) {
					afterLink = true;
				}
			} else {
				startIndex = 0;
			}
			// A linked text that resumes after another link and no longer fits the rest of the row
			// starts a new row.
			Component lastChild = group.getChild(startIndex);
			if (lastChild.isCentered() && afterLink
					&& lastChild.getDefaultCommand() != null
					&& lastChild instanceof TextItem
					&& ((TextItem) lastChild).isWiderThan(pointerX + 1, x2)) {
				lastChild.setAlignment((byte) 0);
			}
			if (!(lastChild instanceof Block) && startIndex - 1 >= 0) {
				pointerY -= group.offsetY;
				lineHeight = group.offsetY;
				pointerX = group.offsetX;
			}
		}
		boolean txtChild = true;
		boolean hidden = false;
		boolean foundHidden = false;
		boolean foundTop = false;
		Block topBlock = null;
		// For a fixed Block, the first row wrap records fixedHeight.
		if (group instanceof Block) {
			hidden = ((Block) group).isFixed();
		}
		for (int i = startIndex; i < childCount; i++) {
			if (i - startIndex > 5) {
				Thread.yield();
			}
			Component child = group.getChild(i);
			// Empty blocks take no space. An empty type 3 block becomes the pending header, and
			// the next empty block is linked to it as its body, auto-colored, and selected unless
			// the header is collapsed.
			if (child instanceof Block) {
				Block block = (Block) child;
				if (block.getChildCount() == 0) {
					if (block.getBlockType() == 3) {
						topBlock = block;
						foundTop = true;
						continue;
					}
					if (foundTop) {
						txtChild = false;
						topBlock.linked = block;
						block.hasStretchContent = true;
						topBlock.linked.autoBackColor = true;
						if (!topBlock.collapsed) {
							topBlock.linked.setSelected(true, false);
						}
						foundTop = false;
					}
					continue;
				}
			}

			boolean forceConfined = false;
			if (child instanceof WidgetGroup
					&& ((WidgetGroup) child).selectedIndex >= 0) {
				// Came from incomplete content, such as an unclosed element
				forceConfined = true;
			}

			int childWidth = child.getWidth2();
			int childHeight = child.getHeight2();

			if (child instanceof WidgetGroup) {
				// negative sizes are percentages of the available space
				if (childWidth < 0) {
					if (x2 < 0) {
						child.setWidth(0);
					} else if (childWidth == -100) {
						// A full-width centered child fills the rest of the row when it fits
						// there. Otherwise it takes the whole width with alignment 0.
						if (child.isCentered()) {
							if (pointerX < x2
									&& !hasOverflow((WidgetGroup) child,
											x2 - pointerX - (child.margin << 1))) {
								child.setWidth(x2 - pointerX);
							} else {
								child.setWidth(x2);
								child.setAlignment((byte) 0);
							}
						} else {
							child.setWidth(x2);
						}
					} else {
						Log.log("nnnnnn  child_width:" + childWidth);
						if (child.isCentered()) {
							if (pointerX >= x2) {
								child.setAlignment((byte) 0);
								child.setWidth(x2 * childWidth * -1 / 100);
							} else {
								child.setWidth(x2 * childWidth * -1 / 100);
							}
							Log.log("child width:" + child.getWidth2());
						} else {
							child.setWidth(x2 * childWidth * -1 / 100);
							Log.log("child width:" + child.getWidth2());
						}
					}
				} else if (child.isCentered()
						&& needsWrap((WidgetGroup) child, x2 - pointerX - (child.margin << 1))) {
					child.setAlignment((byte) 0);
					Log.log("pointer_x:" + pointerX);
				}

				if (childHeight < 0) {
					// Heights work like widths but against the parent height. For example -25 of
					// 400 gives 100; a negative parent height gives 0.
					int parentHeight = group.getHeight2();
					if (parentHeight < 0) {
						child.setHeight(0);
					} else if (childHeight == -100) {
						child.setHeight(parentHeight);
					} else {
						child.setHeight(parentHeight * childHeight * -1 / 100);
					}
				}

				// A tab panel suppresses the wrap gap before the next child.
				if (((WidgetGroup) child).tabPanel) {
					txtChild = false;
				}
			}

			// A centered child after the first inherits maxItems from the last non-centered one.
			if (child.isCentered() && i != 0) {
				child.setMaxItems(maxItems);
			} else {
				maxItems = child.getMaxItems();
			}
			if (pointerX < x2 && child.isCentered() && afterLink
					&& child.getDefaultCommand() != null && child instanceof TextItem
					&& ((TextItem) child).isWiderThan(pointerX + 1, x2)) {
				child.setAlignment((byte) 0);
			}
			// Adds a gap after earlier content on the row: 2 pixels before images and 1 before
			// form items.
			if (pointerX > group.margin) {
				if (child instanceof ImageElement) {
					pointerX += 2;
				} else if (child instanceof BaseItem) {
					pointerX++;
				}
			}
			// start a new line
			if (!child.isCentered() && pointerX > group.margin || pointerX >= x2) {
				pointerX = group.margin;
				if (txtChild && child.visible && !rightBuffer) {
					wrapOffset = BrowserConfig.scrollStep;
				}
				pointerY += lineHeight + wrapOffset;
				lineHeight = child.getFont().getHeight() >> 3;
				// Inside a fixed block, the first wrap sets fixedHeight to the second row's top
				// without the gap. A multi-line text seen earlier prevents this.
				if (hidden && !foundHidden && ((Block) group).fixedHeight == 0) {
					((Block) group).fixedHeight = pointerY - wrapOffset;
					hidden = false;
				}
			}
			txtChild = true;
			wrapOffset = 0;
			afterLink = false;

			int lineH = child.getFont().getHeight() >> 3;

			// A child resumed from an earlier pass keeps its position.
			if (!forceConfined) {
				child.setX(pointerX + child.padding);
				child.setY(pointerY + child.padding);
			}

			if (child instanceof WidgetGroup) {
				// The inner row limit is the child's own content width when positive. Otherwise it
				// is x2 less its padding and margins, and for a centered child also less pointerX.
				// If that sum passes x2, the child gets alignment 0 and the full width.
				int padding = (child.padding << 1) + (child.margin << 1);
				int contentWidth = child.getWidth2() - padding;
				int contentHeight = child.getHeight2();
				if (((WidgetGroup) child).getChildCount() > 0
						&& !(child instanceof PhotoItem)) {
					if (child.isCentered()) {
						padding += pointerX;
					}
					if (padding > x2) {
						child.setAlignment((byte) 0);
						padding = (child.padding << 1) + (child.margin << 1);
					}
					layoutChildren((WidgetGroup) child,
							contentWidth > 0 ? contentWidth : x2 - padding,
							child.margin, child.margin);
				}
				if (child.getWidth2() > 0) {
					pointerX += child.getWidth2() + (child.padding << 1);
				}
				if (child.getHeight2() > 0) {
					if (forceConfined && !child.isActive()) {
						// Remove extra content height
						pointerY -= contentHeight;
					}
					lineH = child.getHeight2() + (child.padding << 1);
				} else {
					child.spacing = 0;
					lineHeight = 0;
					lineH = 0;
				}

				// Only the last child keeps its resume state. Earlier groups will not be
				// re-entered.
				if (forceConfined && i < childCount - 1) {
					((WidgetGroup) child).selectedIndex = -1;
				}

				if (child instanceof Block) {
					Block block = (Block) child;
					// A header block, or a fixed block followed by another block, suppresses the
					// text wrap gap. A block after a header is linked to it as its body, as with
					// empty blocks above.
					if (block.getBlockType() == 3) {
						txtChild = false;
					} else if (block.isFixed() && i < childCount - 1) {
						// Should be the first in the pair
						if (!(group.getChild(i + 1) instanceof Block)) {
							txtChild = true;
						} else {
							txtChild = false;
						}
					}
					if (block.getBlockType() == 3) {
						topBlock = block;
						foundTop = true;
					} else if (foundTop) {
						txtChild = false;
						topBlock.linked = block;
						block.hasStretchContent = true;
						topBlock.linked.autoBackColor = true;
						if (!topBlock.collapsed) {
							topBlock.linked.setSelected(true, false);
						}
						foundTop = false;
					}
				} else {
					foundTop = false;
				}
				// Active children contribute no height to the row.
				if (child.isActive() && lineH >= child.getHeight2()) {
					lineH -= child.getHeight2();
				}
			} else if (child instanceof TextItem) {
				// Text flows from pointerX as its first-line indent, with x2 as its right edge. A
				// single line advances pointerX. More lines move pointerY down past all but the
				// last line, and pointerX continues after the last line, at itemW plus the margin.
				TextItem textItem = (TextItem) child;
				int keyHandler = 0;
				// A key handler adds 1 pixel before and after the text.
				if (textItem.getKeyHandler() != null) {
					pointerX++;
					keyHandler = 1;
				}
				textItem.setX2(x2);
				textItem.setIndent(pointerX);
				if (child.getDefaultCommand() != null) {
					afterLink = true;
				}
				textItem.invalidate(true);
				textItem.setX(0);
				int itemW = keyHandler + textItem.getTextWidth();
				int itemH = textItem.getBorderWidth();
				textItem.setSize(x2, itemH);
				int lineCount = textItem.getLineCount();
				if (lineCount == 1) {
					pointerX += itemW;
					if (itemW > maxColumnWidth) {
						maxColumnWidth = itemW;
					}
					lineH = textItem.getTextHeight();
				} else if (lineCount > 1) {
					foundHidden = true;
					if (lineHeight > textItem.getFontHeight()) {
						textItem.setY(pointerY + lineHeight - textItem.getFontHeight());
						pointerY = pointerY + lineHeight + itemH
								- textItem.getTextHeight()
								- textItem.getFontHeight();
						lineHeight = textItem.getFontHeight();
					} else {
						pointerY = pointerY + itemH - textItem.getTextHeight();
						lineHeight = textItem.getFontHeight();
					}
					pointerX = itemW + group.margin;
					maxColumnWidth = x2;
				}
			} else if (child instanceof ImageElement) {
				ImageElement imageBox = (ImageElement) child;
				imageBox.invalidate(true);
				if (child.getDefaultCommand() != null && !(imageBox instanceof ImageView)) {
					// Linked images grow by twice the sum of the theme margins in both directions.
					// For example, marginY 2 and marginX 3 add 10 pixels.
					SkinManager theme = MainScreen.getTheme();
					imageBox.setWidth(imageBox.getWidth2()
							+ (theme.marginY + theme.marginX << 1));
					imageBox.setHeight(imageBox.getHeight2()
							+ (theme.marginY + theme.marginX << 1));
				}
				pointerX += imageBox.getWidth2();
				lineH = imageBox.getHeight2();
			} else if (child instanceof ComboBox) {
				child.setSize(x2, child.getHeight2());
				child.invalidate(true);
				pointerX += child.getWidth2();
				lineH = child.getHeight2();
			} else if (child instanceof PopupLabel) {
				// Example: font height 16 and BrowserConfig.lineHeight 2 give a height of 16 + 3 *
				// 2 = 22.
				child.setSize(x2, child.getFont().getHeight()
						+ (1 + BrowserConfig.lineHeight) * 2);
				child.invalidate(true);
				pointerX += child.getWidth2();
				lineH = child.getHeight2();
			} else if (child instanceof SeparatorItem) {
				child.setWidth(x2);
				child.invalidate(true);
				pointerX += child.getWidth2();
				lineH = child.getHeight2();
			} else if (child instanceof TabBar) {
				// A visible tab bar moves down by marginY and adds it to the row height; a hidden
				// one subtracts it.
				if (child.visible) {
					child.setY(child.getY() + BrowserConfig.marginY);
				}
				if (child.getWidth2() > x2) {
					child.setWidth(x2);
				}
				child.invalidate(true);
				pointerX += child.getWidth2();
				if (child.visible) {
					lineH = child.getHeight2() + BrowserConfig.marginY;
				} else {
					lineH = child.getHeight2() - BrowserConfig.marginY;
				}
			} else {
				if (child.getWidth2() > x2) {
					child.setWidth(x2);
				}
				child.invalidate(true);
				pointerX += child.getWidth2();
				lineH = child.getHeight2();
			}

			if (!(child instanceof TextItem)) {
				// A non-text child past the right edge moves to the start of the next row.
				if (pointerX > x2 + group.margin) {
					// does not fit, move to the next line
					wrapOffset = 0;
					if (txtChild) {
						wrapOffset = BrowserConfig.scrollStep;
					}
					child.setX(child.padding + group.margin);
					child.setY(child.getY() + lineHeight + child.spacing + wrapOffset);
					pointerX = child.getX() + child.getWidth2() + child.padding;
					pointerY += lineHeight + child.spacing + wrapOffset;
					lineHeight = lineH;
				} else if (i - 1 >= 0) {
					// A child taller than the last line of a preceding multi-line text also moves
					// to the next row.
					Component prev = group.getChild(i - 1);
					if (prev instanceof TextItem && ((TextItem) prev).getLineCount() > 1
							&& child.getHeight2() > ((TextItem) prev).getTextHeight()) {
						wrapOffset = 0;
						if (txtChild) {
							wrapOffset = BrowserConfig.scrollStep;
						}
						child.setX(child.padding + group.margin);
						child.setY(child.getY() + lineHeight + child.spacing + wrapOffset);
						pointerX = child.getX() + child.getWidth2() + child.padding;
						pointerY += lineHeight + child.spacing + wrapOffset;
						lineHeight = lineH;
					}
				}
			}

			// Content width is the furthest pointer less the margin, capped at x2.
			if (pointerX > maxColumnWidth) {
				if (pointerX < x2 - group.margin) {
					maxColumnWidth = pointerX - group.margin;
				} else {
					maxColumnWidth = x2;
				}
			}

			if (lineH > lineHeight) {
				lineHeight = lineH;
			}
		}

		// Add the height of the trailing line
		int contentHeight = pointerY + lineHeight;

		// With no measured width, the width comes from the final pointer.
		if (maxColumnWidth == 0 && x2 > 0) {
			if (pointerX < x2 - group.margin) {
				maxColumnWidth = pointerX - group.margin;
			} else {
				maxColumnWidth = x2;
			}
		}

		int contentWidth = maxColumnWidth + (group.margin << 1);

		// A first full layout sets the gap and fills in any zero size. A resumed layout only lets
		// them grow.
		if (group.selectedIndex < 0) {
			group.setGapX(contentWidth);
			if (group.getWidth2() == 0) {
				group.setWidth(contentWidth);
			}
			group.setGapY(contentHeight + group.spacing + group.margin);
			if (group.getHeight2() == 0) {
				group.setHeight(contentHeight + group.spacing + group.margin);
			}
		} else {
			if (contentWidth > group.getGapX()) {
				group.setGapX(contentWidth);
				if (contentWidth > group.getWidth2()) {
					group.setWidth(contentWidth);
				}
			}
			if (contentHeight > group.getGapY()) {
				group.setGapY(contentHeight + group.spacing + group.margin);
				group.setHeight(contentHeight + group.spacing + group.margin);
			}
		}

		// remember where a later layout pass has to continue
		if (childCount > 0 && group.getChild(childCount - 1) instanceof WidgetGroup) {
			group.selectedIndex = childCount - 1;
		} else if (childCount > 0) {
			group.selectedIndex = childCount;
		}
		// Saves the open row's height, pointer and bottom for the next pass.
		group.offsetY = lineHeight;
		group.offsetX = pointerX;
		group.topIndex = contentHeight;
	}

	/**
	 * Groups children into rows by y and bottom-aligns shorter items to the row's lowest edge
	 * (contentIndex). It then moves each row right by the first child's alignFlags: 1 centers and
	 * 2 right-aligns. Nested groups are aligned with their own flags, and the whole content shifts
	 * down when align has 0x20 (center) or 0x10 (bottom).
	 */
	public void alignChildren(WidgetGroup buffer, int align) {
		int vshift = 0;
		// Example: height 200 and content 150 give a shift of 25 for 0x20 and 50 for 0x10.
		if ((align & 0x20) == 32) {
			vshift = buffer.getHeight2() - buffer.getGapY() >> 1;
		} else if ((align & 0x10) == 16) {
			vshift = buffer.getHeight2() - buffer.getGapY();
		}

		int childCount = buffer.getChildCount();
		int lineHeight = 0;
		int lineWidth = 0;

		Vector lineContent = new Vector(5);

		// login form fields that may be filled from stored entries
		TextInputField[] nameval = null;
		if (BrowserConfig.colorMode != 0) {
			nameval = new TextInputField[2];
		}
		int contentIndex = 0;
		Component prevLine = null;

		for (int j = 0; j < childCount; j++) {
			int laxity = 0;
			Component child = buffer.getChild(j);
			// Active children are not placed in rows; only their nested groups are aligned.
			if (child.isActive()) {
				if (child instanceof PageView) {
					WidgetGroup fb = ((PageView) child).getGroup();
					alignChildren(fb, fb.alignFlags);
				} else if (child instanceof WidgetGroup) {
					alignChildren((WidgetGroup) child, child.alignFlags);
				}
				continue;
			}
			if (vshift > 0) {
				child.setY(child.getY() + vshift);
			}
			if (j == 0) {
				lineHeight = child.getY() + child.getHeight2();
				if (!(child instanceof TextItem)) {
					contentIndex = child.getY() + child.getHeight2();
				}
			}
			if (BrowserConfig.colorMode != 0) {
				// A name candidate is a non-password field. It pairs with a following password
				// field only when no other password field comes after it. Any other form item
				// before pairing drops the candidate.
				if (child instanceof TextInputField) {
					if (nameval[1] == null
							&& ((TextInputField) child).getConstraints() != TextField.PASSWORD) {
						nameval[0] = (TextInputField) child;
					} else if (((TextInputField) child).getConstraints() == TextField.PASSWORD
							&& nameval[0] != null && nameval[1] == null) {
						boolean alone = true;
						if (j + 1 < childCount) {
							for (int k = j + 1; k < childCount; k++) {
								Component one = buffer.getChild(k);
								if (one instanceof TextInputField
										&& ((TextInputField) one).getConstraints() == TextField.PASSWORD) {
									alone = false;
									break;
								}
							}
						}
						if (alone) {
							nameval[1] = (TextInputField) child;
						} else {
							nameval[0] = null;
						}
					}
				} else if (nameval[1] == null && child instanceof BaseItem) {
					nameval[0] = null;
				}
			}
			if (child instanceof PageView) {
				WidgetGroup fb = ((PageView) child).getGroup();
				alignChildren(fb, fb.alignFlags);
			} else if (child instanceof WidgetGroup) {
				alignChildren((WidgetGroup) child, child.alignFlags);
			}

			// The first child opens the first row. A text as wide as the content area counts as a
			// full row.
			if (j == 0) {
				if (child instanceof TextItem) {
					int itemWidth = ((TextItem) child).getLabelWidth()
							+ (child.padding << 1) + 2;
					if (itemWidth >= buffer.getWidth2() - (buffer.margin << 1)) {
						lineWidth = buffer.getWidth2() - buffer.margin;
					} else {
						lineWidth += itemWidth;
					}
				} else {
					lineWidth += child.getWidth2() + (child.padding << 1) + 1;
				}
				lineContent.addElement(child);
			}

			// A child starting at or below the row's bottom closes the row, and the finished row
			// is aligned.
			if (child.getY() >= lineHeight) {
				// a new line starts, align the finished one
				if (lineWidth > 0) {
					int max_c = lineContent.size();
					boolean beforePrevLine = true;
					for (int k = 0; k < max_c; k++) {
						Component cl = (Component) lineContent.elementAt(k);
						if (k == 0) {
							if ((cl.alignFlags & 1) == 1) {
								// Example: width 240, row 100 and margin 4 give (240 - 100 - 4) >>
								// 1 = 68 when centered, and 136 when right-aligned.
								laxity = buffer.getWidth2() - lineWidth
										- buffer.margin >> 1;
							} else if ((cl.alignFlags & 2) == 2) {
								laxity = buffer.getWidth2() - lineWidth
										- buffer.margin;
							}
						}
						// Texts before the item that set the row bottom, and any single-line text,
						// are bottom-aligned. Multi-line texts after it keep their y.
						if (prevLine == cl) {
							beforePrevLine = false;
						}
						if (!(cl instanceof TextItem)) {
							if (contentIndex > cl.getY() + cl.getHeight2() && cl.getHeight2() > 0) {
								cl.setY(contentIndex - cl.getHeight2());
							}
						} else if ((beforePrevLine || ((TextItem) cl).getLineCount() == 1)
								&& contentIndex > cl.getY() + ((TextItem) cl).getBorderWidth()) {
							cl.setY(contentIndex - ((TextItem) cl).getBorderWidth());
						}
						if (laxity > 0) {
							cl.setX(cl.getX() + laxity);
						}
					}
				}
				// The closing child starts the next row and sets its bottom.
				lineHeight = child.getY() + child.getHeight2();
				prevLine = null;
				if (!(child instanceof TextItem)) {
					contentIndex = lineHeight;
					prevLine = child;
				} else if (((TextItem) child).getLineCount() == 1) {
					prevLine = child;
					contentIndex = ((TextItem) child).getBorderWidth();
				} else {
					contentIndex = 0;
				}
				lineContent.removeAllElements();
				lineWidth = 0;
			}
			if (j > 0 && j < childCount) {
				if (child instanceof TextItem) {
					int itemWidth = ((TextItem) child).getLabelWidth()
							+ (child.padding << 1) + 2;
					if (itemWidth >= buffer.getWidth2() - (buffer.margin << 1)) {
						lineWidth = buffer.getWidth2() - buffer.margin;
					} else {
						lineWidth += itemWidth;
					}
				} else {
					lineWidth += child.getWidth2() + (child.padding << 1) + 1;
				}
				lineContent.addElement(child);
			}

			if (j == childCount - 1) {
				// align the last line
				if (lineWidth > 0 && lineWidth < buffer.getWidth2()) {
					int voidSpace = 0;
					int max_c = lineContent.size();
					for (int k = 0; k < max_c; k++) {
						Component cl = (Component) lineContent.elementAt(k);
						if (k == 0) {
							if ((cl.alignFlags & 1) == 1) {
								voidSpace = buffer.getWidth2() - lineWidth
										- buffer.margin >> 1;
							} else if ((cl.alignFlags & 2) == 2) {
								voidSpace = buffer.getWidth2() - lineWidth
										- buffer.margin;
							}
						}
						if (contentIndex > cl.getY() + cl.getHeight2() && cl.getHeight2() > 0) {
							cl.setY(contentIndex - cl.getHeight2());
						}
						if (voidSpace > 0) {
							cl.setX(cl.getX() + voidSpace);
						}
					}
				}
				break;
			}

			// Taller single-line items push the row bottom down.
			if (!(child instanceof TextItem) || ((TextItem) child).getLineCount() == 1) {
				if (!(child instanceof TextItem)) {
					if (child.getY() + child.getHeight2() > lineHeight) {
						lineHeight = child.getY() + child.getHeight2();
						contentIndex = lineHeight;
						prevLine = child;
					}
				} else if (child.getY() > lineHeight) {
					lineHeight = child.getY() + child.getBorderWidth();
					contentIndex = lineHeight;
					prevLine = child;
				}
			}
		}
		// Fills a detected login pair from the stored entry for the page host. Both stored values
		// must be present.
		if (BrowserConfig.colorMode != 0 && nameval[0] != null && nameval[1] != null) {
			String[] entries = BrowserHelper.loadFormEntry(page.getHost());
			if (null != entries && null != entries[0] && null != entries[1]) {
				nameval[0].setValue(entries[0]);
				nameval[1].setValue(entries[1]);
			}
		}
		lineContent.removeAllElements();
	}

	/**
	 * Walks the tree depth-first. Every component after topTextItem moves down by deltaHeight,
	 * including in enclosing groups. Each group on the path down to topTextItem grows by the same
	 * amount, measured from the visible height for Blocks. Returns whether shifting has begun, so
	 * the caller keeps shifting its later children.
	 */
	public static boolean propagateShift(WidgetGroup buffer, Component topTextItem, int deltaHeight, boolean yetShift) {
		int childCount = buffer.getChildCount();
		boolean prevYetShift = yetShift;
		for (int i = 0; i < childCount; i++) {
			Component cm = buffer.getChild(i);
			if (yetShift) {
				cm.setY(cm.getY() + deltaHeight);
			}
			if (topTextItem.equals(cm)) {
				yetShift = true;
			} else if (cm instanceof WidgetGroup && !yetShift) {
				yetShift = propagateShift((WidgetGroup) cm, topTextItem,
						deltaHeight, yetShift);
			}
		}
		if (!prevYetShift && yetShift) {
			if (buffer instanceof Block) {
				buffer.setHeight(((Block) buffer).getVisibleHeight() + deltaHeight);
			} else {
				buffer.setHeight(buffer.getHeight2() + deltaHeight);
			}
		}
		return yetShift;
	}

	/**
	 * Returns the total downward shift applied to fb's children. The shift comes from an ImageView
	 * that reports an offset through consumeOffset, or from a nested group that grew. Horizontal
	 * image offsets move later items on the same row right. With shiftCompo, centered text that
	 * cannot fit beside a neighboring image is left-aligned.
	 */
	public static int computeWidth(WidgetGroup fb, boolean shiftCompo) {
		if (fb == null) {
			return 0;
		}
		int childCount = fb.getChildCount();
		int lastY = 0;
		int totalShift = 0;
		int shiftX = 0;
		int extraHeight = 0;
		int lineWidth = 0;
		int lineHeight = 0;

		for (int i = 0; i < childCount; i++) {
			Component child = fb.getChild(i);
			// centered text next to a too wide image is aligned left
			if (shiftCompo && child instanceof TextItem && child.isCentered()) {
				if (i > 0) {
					Component prev = fb.getChild(i - 1);
					if (prev instanceof ImageView
							&& ((TextItem) child).getContentWidth() + prev.getWidth2() > fb.getWidth2()) {
						child.setAlignment((byte) 0);
						if (((TextItem) child).getLineCount() > 1) {
							extraHeight += ((TextItem) child).getTextHeight();
						}
					}
				}
				if (i < childCount - 1) {
					Component next = fb.getChild(i + 1);
					if (next instanceof ImageView
							&& ((TextItem) child).getContentWidth() + next.getWidth2() > fb.getWidth2()) {
						child.setAlignment((byte) 0);
					}
				}
			}
			// At a new row, pending extra height beyond the row's own height pushes all later rows
			// down. Example: an image offset of 30 on a 16-pixel row shifts the next rows by 14.
			if (child.getY() > lastY) {
				shiftX = 0;
				if (extraHeight > 0 && extraHeight > lineHeight) {
					totalShift += extraHeight - lineHeight;
				}
				extraHeight = 0;
				lineHeight = 0;
				lineWidth = 0;
			} else if (!child.isCentered() && extraHeight > 0) {
				shiftX = 0;
				if (extraHeight > lineHeight) {
					if (child instanceof Block) {
						totalShift += extraHeight - lineHeight;
					} else {
						totalShift += extraHeight + BrowserConfig.marginY;
					}
				}
				extraHeight = 0;
				lineHeight = 0;
				lineWidth = 0;
			}
			// Row height comes from leaf items only, not from groups or images.
			if (lineHeight < child.getHeight2() && !(child instanceof WidgetGroup)
					&& !(child instanceof ImageView)) {
				if (child instanceof TextItem) {
					lineHeight = child.getBorderWidth();
				} else {
					lineHeight = child.getHeight2();
				}
			}
			lastY = child.getY();
			if (shiftX > 0) {
				child.setX(child.getX() + shiftX);
			}
			if (totalShift > 0) {
				child.setY(child.getY() + totalShift);
			}
			if (child instanceof ImageView) {
				// Element 0 of the offset is horizontal and element 1 is vertical.
				int[] offset = ((ImageView) child).consumeOffset();
				if (offset[0] > 0) {
					shiftX += offset[0];
				}
				if (offset[1] > 0 && extraHeight < offset[1]) {
					extraHeight = offset[1];
				}
			} else if (child instanceof WidgetGroup) {
				extraHeight += computeWidth((WidgetGroup) child, shiftCompo);
			}
			lineWidth += child.getWidth2();
		}
		if (extraHeight > 0) {
			totalShift += extraHeight - lineHeight;
		}
		// fb grows by the total, from its visible height when it is a Block.
		if (totalShift > 0) {
			if (fb instanceof Block) {
				fb.setHeight(((Block) fb).getVisibleHeight() + totalShift);
			} else {
				fb.setHeight(fb.getHeight2() + totalShift);
			}
		}
		return totalShift;
	}

	/**
	 * Returns a TextItem for plain text. Inside an anchor or option the text is appended to
	 * anchorText or optionText instead, with no separator, and null is returned.
	 */
	private Component buildText(WidgetGroup buffer, XmlAttributes r) {
		if (currentTag == null) {
			return null;
		}
		String cdata = r.getText();
		TextItem textItem = null;

		// Ignore text that is only a line break
		if (cdata != null && cdata.length() <= 2
				&& (cdata.equals("\r") || cdata.equals("\n") || cdata.equals("\n\r"))) {
			cdata = null;
		}
		if (cdata != null && cdata.length() > 0) {
			// Line breaks become spaces before trimming.
			String trimmed = cdata.replace('\n', ' ').replace('\r', ' ').trim();
			if (inAnchor) {
				anchorText = anchorText + trimmed;
			} else if (currentTag.equals("option")) {
				optionText = optionText + trimmed;
			} else {
				textItem = new TextItem(trimmed, buffer.getWidth2(), 0);
			}
		}
		return textItem;
	}

	/**
	 * Copies XML attributes into scratch fields, with generic names first and tag-specific ones
	 * after. An ontimer attribute is sent to listeners right away as data type 3, and an
	 * onenterforward attribute as data type 1 after resolving against the page URL.
	 */
	private void readAttributes(XmlAttributes r) {
		int attrCount = r.getCount();
		for (int k = 0; k < attrCount; k++) {
			String attrName = r.getName(k);
			String attrValue = r.getValue(k);

			if (attrName.equals("width")) {
				try {
					imageWidth = Integer.parseInt(attrValue);
				} catch (NumberFormatException nfe) {
				}
			} else if (attrName.equals("height")) {
				try {
					imageHeight = Integer.parseInt(attrValue);
				} catch (NumberFormatException nfe) {
				}
			} else if (attrName.equals("name")) {
				elementName = attrValue;
			} else if (attrName.equals("value")) {
				elementValue = attrValue;
			} else if (attrName.equals("title")) {
				// name and value always win; title and default only fill them when they are still
				// empty.
				if (elementName == null) {
					elementName = attrValue;
				}
			} else if (attrName.equals("default")) {
				if (elementValue == null) {
					elementValue = attrValue;
				}
			} else if (attrName.equals("ontimer")) {
				if (attrValue != null) {
					notifyListeners(3, attrValue);
				}
			} else if (attrName.equals("onenterforward") && attrValue != null) {
				notifyListeners(1, BrowserHelper.resolveUrl(attrValue, url));
			}

			if (currentTag.equals("a")) {
				if (attrName.equals("href")) {
					linkHref = attrValue;
				}
			} else if (currentTag.equals("go")) {
				if (attrName.equals("href")) {
					goHref = attrValue;
				} else if (attrName.equals("method")) {
					// Case-insensitive. Any other value leaves httpMethod as it was.
					if (attrValue.toLowerCase().equals("post")) {
						httpMethod = 2;
					} else if (attrValue.toLowerCase().equals("get")) {
						httpMethod = 1;
					}
				} else if (attrName.equals("accept-charset")) {
					acceptCharset = attrValue;
				}
			} else if (currentTag.equals("card")) {
				if (attrName.equals("title") && !cardTitleSet) {
					page.setLabel(attrValue);
					UrlHistory.getInstance().setTitle(url, attrValue);
					cardTitleSet = true;
				} else if (attrName.equals("id")) {
					elementName = attrValue;
				}
			} else if (currentTag.equals("img")) {
				if (attrName.equals("src")) {
					imageSrc = attrValue;
					if (url != null) {
						imageSrc = BrowserHelper.resolveUrl(imageSrc, url);
					}
				}
			} else if (currentTag.equals("onevent")) {
				if (attrName.equals("type")) {
					if (attrValue.equals("onenterforward")) {
						onEnterForward = true;
					} else if (attrValue.equals("ontimer")) {
						onTimer = true;
					}
				}
			} else if (currentTag.equals("input")) {
				if (attrName.equals("type")) {
					if (attrValue.toLowerCase().equals("password")) {
						inputType = TextField.PASSWORD;
					}
				} else if (attrName.equals("maxlength")) {
					try {
						maxLength = Integer.parseInt(attrValue);
					} catch (NumberFormatException nfe) {
					}
				} else if (attrName.equals("size")) {
					try {
						inputSize = Integer.parseInt(attrValue);
					} catch (NumberFormatException nfe) {
					}
				}
			} else if (currentTag.equals("option") && attrName.equals("onpick")) {
				linkHref = attrValue;
			}
		}
	}

	/**
	 * Returns null without imageSrc. Otherwise it uses the session's loaded image, or a
	 * placeholder of the declared size, which is 0 by 0 unless both width and height are positive.
	 */
	private ImageView buildImage() {
		ImageView imageBox = null;
		if (imageSrc != null) {
			Image image = page.getSession().loadImage(imageSrc);
			if (image == null) {
				if (imageWidth > 0 && imageHeight > 0) {
					imageBox = new ImageView(imageSrc, imageWidth, imageHeight,
							defaultFont);
				} else {
					imageBox = new ImageView(imageSrc, 0, 0, defaultFont);
				}
			} else {
				imageBox = new ImageView(imageSrc, image, defaultFont);
			}
		}
		return imageBox;
	}

	/**
	 * Reads the attributes, then acts on the tag. Only a few tags produce a widget: input, img,
	 * card with an id, and select. Others update state: line-break counts, the form context,
	 * anchor capture, the current list or option, bold, and timers.
	 */
	private Component buildStartTag(WidgetGroup buffer, XmlAttributes r) {
		currentTag = r.getTag();
		Component item = null;

		readAttributes(r);

		if (currentTag.equals("p")) {
			lineBreaks++;
		} else if (currentTag.equals("br")) {
			lineBreaks++;
		} else if (currentTag.equals("input")) {
			// Inputs are built only inside a form context.
			HttpRequest httpRequest = currentContext();
			if (httpRequest != null) {
				item = new TextInputField();
				applyInputAttributes(httpRequest, 9, (BaseItem) item);
			}
		} else if (currentTag.equals("img")) {
			item = buildImage();
		} else if (currentTag.equals("card") && elementName != null) {
			item = new HashedKey();
			((HashedKey) item).setKey(elementName);
		} else if (currentTag.equals("go")) {
			// A go updates the current context only when a method was read, and then takes over
			// its href and charset.
			if (httpMethod > 0) {
				HttpRequest httpRequest = currentContext();
				if (httpRequest != null) {
					httpRequest.setHttpMethod(httpMethod);
					if (goHref != null) {
						httpRequest.setUrl(goHref);
						goHref = null;
					}
					if (acceptCharset != null) {
						httpRequest.setEncoding(acceptCharset);
					}
				}
			}
		} else if (currentTag.equals("anchor")) {
			if (httpMethod == 0) {
				httpMethod = 1;
			}
			anchorText = "";
			inAnchor = true;
		} else if (currentTag.equals("postfield")) {
			HttpRequest httpRequest = currentContext();
			if (httpRequest != null) {
				// values containing variables are resolved later
				if (elementValue.indexOf('$') == -1) {
					httpRequest.addParam(elementName, elementValue);
				} else {
					httpRequest.addPresetParam(elementName, elementValue);
				}
			}
		} else if (currentTag.equals("select")) {
			// Wraps the list in a ComboBox that is one font height plus three line heights tall.
			currentSelect = new ListBox();
			currentSelect.setTitle(elementName);
			if (elementValue != null) {
				currentSelect.setSelectedKey(elementValue);
			}
			item = new ComboBox(currentSelect);
			item.setSize(buffer.getWidth2(), defaultFont.getHeight()
					+ BrowserConfig.lineHeight * 3);
		} else if (currentTag.equals("option")) {
			currentOption = new mellerix.ui2.TextItem(null);
			// An option is named after its list, and its onpick target becomes its link.
			elementName = currentSelect.getTitle();
			if (linkHref != null) {
				currentOption.link = linkHref;
				linkHref = null;
			}
			if (elementValue != null) {
				currentOption.setValue(elementValue);
			} else if (elementName != null) {
				currentOption.setValue(elementName);
			}
		} else if (currentTag.equals("b")) {
			bold = true;
		} else if (currentTag.equals("timer") && elementValue != null) {
			notifyListeners(6, elementValue);
		}
		return item;
	}

	/**
	 * Calls onData on every listener. The types used here carry a URL to load (1), a timer target
	 * (3), a dialog (4), a URL from a confirm record (5), a timer value (6) and the marker 7 with
	 * null.
	 */
	private void notifyListeners(int dataType, Object data) {
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			Callback cb = (Callback) e.nextElement();
			cb.onData(dataType, data);
		}
	}

	/**
	 * Closes the tag that r reports. Only an anchor end produces a widget.
	 */
	private Component buildEndTag(WidgetGroup buffer, XmlAttributes r) {
		currentTag = r.getTag();
		Component item = null;
		if (currentTag.equals("a")) {
			linkHref = null;
		} else if (currentTag.equals("onevent")) {
			if (goHref != null) {
				if (onEnterForward) {
					notifyListeners(1, BrowserHelper.resolveUrl(goHref, url));
				} else if (onTimer) {
					notifyListeners(3, goHref);
				}
				goHref = null;
			}
			onTimer = false;
			onEnterForward = false;
		} else if (currentTag.equals("anchor")) {
			HttpRequest httpRequest = currentContext();
			if (httpRequest != null) {
				// A GET anchor without preset params becomes a plain linked text. Otherwise it
				// becomes a ValueItem registered with the form context, labeled by UiStrings label
				// 5 when empty.
				if (httpMethod == 1 && !httpRequest.hasPresetParams()) {
					item = new TextItem(anchorText, buffer.getWidth2());
					Log.log("prevLink:" + prevLink);
					if (prevLink == null) {
						setLink(HttpRequest.getUrl(httpRequest), item);
					} else {
						item.busyLevel = 4;
						prevLink = null;
					}
				} else {
					if (anchorText.length() == 0) {
						anchorText = UiStrings.getLabel(5);
					}
					item = new ValueItem(anchorText, buffer.getWidth2());
					httpRequest.addItem(item);
					httpRequest.registerRequest(item);
				}
			}
			goHref = null;
			httpMethod = 0;
			inAnchor = false;
		} else if (currentTag.equals("option")) {
			HttpRequest httpRequest = currentContext();
			if (httpRequest != null) {
				// The option's text becomes its key. Its value falls back to the list's selected
				// key, and it joins both the list and the form.
				currentOption.setKey(optionText);
				elementName = currentSelect.getTitle();
				elementValue = currentOption.getValue();
				if (elementValue == null) {
					elementValue = currentSelect.getSelectedKey();
				}
				currentSelect.addItem(currentOption);
				applyInputAttributes(httpRequest, 11, currentOption);
				optionText = "";
			}
		} else if (currentTag.equals("select")) {
			// A list without a selection selects its first option.
			if (!currentSelect.hasSelection() && currentSelect.getChildCount() > 0) {
				currentSelect.selectIndex(0);
			}
		} else if (currentTag.equals("prev")) {
			if (DxCommonBrowser.instance.getCurrentPageState() != null
					&& DxCommonBrowser.instance.getCurrentPageState().canGoBack()) {
				prevLink = "prevLink";
			}
		} else if (currentTag.equals("b")) {
			bold = false;
		}
		return item;
	}

	/**
	 * Runs a pull parser over the bytes or the stream: HTML for type 3 and XML for type 2; other
	 * types return at once. Events 0 to 4 are document start, document end, start tag, end tag and
	 * text. Exceptions end parsing silently.
	 */
	public void parseDocument(WidgetGroup buffer, byte[] response,
			InputStream input) {
		XmlAttributes parser;
		if (contentType == 3) {
			parser = HtmlParserFactory.create();
		} else {
			if (contentType != 2) {
				return;
			}
			parser = new XmlPullParser();
		}
		parser.setLenient(true);

		try {
			if (input == null) {
				parser.setInput(new ByteArrayInputStream(response), charset, 0);
			} else {
				parser.setInput(input, charset);
			}

			int eventType = parser.getEventType();
			int eventCount = 0;
			for (; eventType != 1; eventType = parser.next()) {
				Component item = null;
				// Each event starts from a clean scratch state.
				reset();
				int bytesRead = parser.getPosition();
				// Send progress event to UI
				if (bytesRead - lastProgressMark > 1500) {
					lastProgressMark += 1500;
					for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
						Callback cb = (Callback) e.nextElement();
						cb.onStatus(bytesRead);
					}
					Thread.yield();
				}
				// Every 2000 bytes the page is re-laid out incrementally.
				if (bytesRead - lastSlowMark > 2000) {
					lastSlowMark += 2000;
					flushProgress(2000);
				}

				if (cancelled) {
					return;
				}

				if (eventType == 0) {
					// start of document
					currentRoot = new Block((byte) 0);
					currentRoot.margin = BrowserConfig.marginY;
					currentRoot.spacing = BrowserConfig.spacing;
					currentRoot.setWidth(-100);
					buffer.addChildWithFlag(currentRoot, true);

					HttpRequest httpRequest = new HttpRequest(page.getUrl(),
							(byte) 1, cardMode, "utf-8", (byte) 2);
					contextStack.push(httpRequest);
				} else if (eventType == 1) {
					contextStack.pop();
				} else if (eventType == 2) {
					item = buildStartTag(currentRoot, parser);
				} else if (eventType == 3) {
					Log.log("End Tag:" + parser.getTag());
					item = buildEndTag(currentRoot, parser);
					eventCount++;
					Thread.yield();
				} else if (eventType == 4) {
					item = buildText(currentRoot, parser);
				}

				if (item != null) {
					// Widgets built while bold get a bold copy of the default font.
					if (bold) {
						defaultFont = Font.getFont(defaultFont.getFace(),
								defaultFont.getStyle() | Font.STYLE_BOLD,
								defaultFont.getSize());
					}
					item.setFont(defaultFont);

					// Two or more breaks before an item give alignment 0, one gives 2 and none
					// gives 1. For example, text after a single br gets 2.
					if (lineBreaks > 1) {
						item.setAlignment((byte) 0);
					} else if (lineBreaks == 1) {
						item.setAlignment((byte) 2);
					} else {
						item.setAlignment((byte) 1);
					}
					lineBreaks = 0;

					if (linkHref != null) {
						setLink(linkHref, item);
					}
					currentRoot.addChildWithFlag(item, true);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the button records of a prompt. Field 36 with byType 1 sets OK and with byType 2 sets
	 * cancel, each using the current link and prompt text. The link is cleared by hand because
	 * reset keeps it.
	 */
	private void parseDialogButtons(ConfirmDialog dialog, byte[] data, int start,
			int limit) {
		int pos = start;
		int end = start + limit;
		Thread.yield();
		int attrLength;
		int length;
		for (; pos < end; pos = pos + attrLength + length) {
			int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			attrLength = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			length = BrowserHelper.readLittleEndianInt(data, pos);
			pos += 4;
			if (field == 36) {
				readElementAttributes(data, pos, attrLength, dialog);
				if (byType == 1) {
					dialog.setOkButton(linkHref, promptText);
					linkHref = null;
				} else if (byType == 2) {
					dialog.setCancelButton(linkHref, promptText);
					linkHref = null;
				}
			}
			reset();
		}
	}

	/**
	 * Adds the tab bar first, then reads its records. A 61444 record becomes a tab whose panel
	 * Block is parsed from the record body. A 35 record becomes a tab without a panel.
	 */
	private void parseSelectList(WidgetGroup buffer, TabBar tabList, byte[] data, int start,
			int limit) {
		buffer.addChildWithFlag(tabList, true);
		int pos = start;
		int end = start + limit;
		Thread.yield();
		int attrLength;
		int length;
		for (; pos < end; pos = pos + attrLength + length) {
			int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			attrLength = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			length = BrowserHelper.readLittleEndianInt(data, pos);
			pos += 4;
			if (field == 61444) {
				Block panel = new Block();
				panel.margin = BrowserConfig.marginY;
				panel.tabPanel = true;
				readSelectAttributes(data, pos, attrLength, tabList, panel);
				parseBody(panel, data, pos + attrLength, length);
				buffer.addChildWithFlag(panel, true);
			} else if (field == 35) {
				readSelectAttributes(data, pos, attrLength, tabList, null);
			}
		}
	}

	/**
	 * Parses records from start for limit bytes. Each record's attributes are followed by its
	 * body, and the next record starts at pos + attrLength + length. Codes above 61439 are
	 * containers whose bodies are parsed recursively; unknown ones are skipped whole. Lower codes
	 * are leaf items whose body is UTF-16 text.
	 */
	private void parseBody(WidgetGroup buffer, byte[] data, int start, int limit) {
		prefetched = new Vector(5);
		int pos = start;
		int end = start + limit;
		int containerWidth = buffer.getWidth2();
		// top level content is collected in a container block
		boolean injectTagContainer = false;
		if (buffer.parent != null && buffer.parent instanceof BrowserPage) {
			injectTagContainer = true;
		}
		Thread.yield();
		boolean lastChunk = false;
		while (pos < end) {
			try {
				Component item = null;
				boolean built = true;
				reset();
				int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
				pos += 2;
				int attrLength = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
				pos += 2;
				int length = BrowserHelper.readLittleEndianInt(data, pos);
				pos += 4;
				// Records 20 and 21 only set page-level attributes such as scheme, host, port and
				// path.
				if (field == 20) {
					readElementAttributes(data, pos, attrLength, page);
				} else if (field == 21) {
					readElementAttributes(data, pos, attrLength, page);
				} else if (field == 22) {
					readElementAttributes(data, pos, attrLength, page);
					if (!scriptDisabled) {
						if (null != cookieDomain) {
							BrowserHelper.setCookie(cookieDomain, "/", elementName, elementValue);
						} else if (null != host) {
							BrowserHelper.setCookie(host, "/", elementName, elementValue);
						}
					}
				} else if (field == 33) {
					readElementAttributes(data, pos, attrLength, buffer);
					Log.log("BT_PARAM m_byType:" + byType);
					if (byType == 2) {
						page.putExtra(paramType, elementValue);
					} else if ((paramType != 2 || elementValue == null)
							&& (paramType != 3 || elementValue == null)) {
						if (paramType == 6 && elementValue != null) {
							page.title2 = elementValue;
						} else if (paramType == 101) {
							if (!scriptDisabled) {
								if (elementValue.equals("1")) {
									BrowserConfig.cacheEnabled = true;
								} else {
									BrowserConfig.cacheEnabled = false;
								}
							}
						} else if (paramType == 102) {
							if (elementValue.equals("1")) {
								BrowserConfig.exitRequested = true;
							}
						} else if (paramType == 104) {
							if (elementValue.equals("1") && BrowserConfig.lastTitle != null) {
								Log.log("Goto TBHome:" + BrowserConfig.lastTitle);
								notifyListeners(1, BrowserConfig.lastTitle);
							}
						} else if (paramType == 120) {
							elementValue = null == elementValue ? "" : elementValue;
							try {
								RecordStoreHelper.getInstance().write("dxautologin_4",
										elementValue.getBytes());
							} catch (Exception e) {
							}
						} else if (paramType == 130 && null != page) {
							page.cookieDomain = elementValue;
						}
					}
				} else {
					// A 23 record ends the current body; later records in it are not read.
					if (field == 23) {
						return;
					}
					if (field == 31) {
						readElementAttributes(data, pos, attrLength, buffer);
						if (linkHref != null) {
							nextUrl = linkHref;
						}
					} else if (field == 38) {
						MenuItem more = new MenuItem("", (byte) 90);
						readElementAttributes(data, pos, attrLength, more);
						more.setLabel(linkCounter++ + ". " + promptText);
						if (null != linkHref && null == more.label) {
							more.label = linkHref;
						}
						addMoreLink(more);
					} else if (field > 61439) {
						// A form record opens a context with its link and method (GET when 0),
						// parses its body into it, and closes it.
						if (field == 61450) {
							readElementAttributes(data, pos, attrLength, new WidgetGroup());
							HttpRequest httpRequest = new HttpRequest(linkHref,
									httpMethod == 0 ? (byte) 1 : httpMethod, cardMode,
									acceptCharset, (byte) 1);
							linkHref = null;
							contextStack.push(httpRequest);
							if (injectTagContainer && currentRoot != null) {
								parseBody(currentRoot, data, pos + attrLength, length);
							} else {
								parseBody(buffer, data, pos + attrLength, length);
							}
							contextStack.pop();
							built = false;
						} else if (field == 61441) {
							if (injectTagContainer && currentRoot == null) {
								currentRoot = new Block((byte) 0);
								currentRoot.margin = 0;
								currentRoot.spacing = BrowserConfig.spacing;
								currentRoot.setWidth(-100);
								buffer.addChildWithFlag(currentRoot, true);
							}
							ListBox optionList = new ListBox();
							item = new ComboBox(optionList);
							readElementAttributes(data, pos, attrLength, item);
							optionList.setTitle(elementName);
							parseBody(optionList, data, pos + attrLength, length);
							item.setSize(buffer.getWidth2(),
									defaultFont.getHeight() + BrowserConfig.lineHeight * 3);
							if (optionList.getChildCount() == 0) {
								built = false;
							} else if (!optionList.hasSelection()) {
								optionList.selectIndex(0);
							}
						} else if (field != 61443 && field != 61452) {
							// A prompt record sends a ConfirmDialog with its buttons as data type
							// 4 and stops this body.
							if (field == 61453) {
								Log.log("BT_PROMPT");
								readElementAttributes(data, pos, attrLength, (Component) null);
								if (promptText != null) {
									ConfirmDialog dialog = new ConfirmDialog(promptText);
									promptText = null;
									parseDialogButtons(dialog, data, pos + attrLength, length);
									notifyListeners(4, dialog);
									return;
								}
								built = false;
							} else if (field == 61442) {
								if (injectTagContainer && currentRoot == null) {
									currentRoot = new Block((byte) 0);
									currentRoot.margin = 0;
									currentRoot.spacing = BrowserConfig.spacing;
									currentRoot.setWidth(-100);
								}
								Block centeredBlock = new Block();
								centeredBlock.margin = BrowserConfig.marginY;
								centeredBlock.spacing = BrowserConfig.marginY;
								readElementAttributes(data, pos, attrLength, centeredBlock);
								centeredBlock.setBlockType(blockType);
								centeredBlock.setBorderStyle(borderStyle);
								centeredBlock.setFixed(blockFixed);
								// A plain, non-fixed, full-width type-1 block at top level gets
								// the theme background. Otherwise a block is confined when its
								// parent is not auto-colored.
								if (injectTagContainer && centeredBlock.getWidth2() == -100
										&& borderStyle == 0 && blockType == 1
										&& centeredBlock.isAutoBackColor()
										&& !centeredBlock.isFixed()) {
									centeredBlock.setBackColor(MainScreen.getTheme().blockHeight);
								} else if (!buffer.isAutoBackColor() || centeredBlock.confined) {
									centeredBlock.confined = true;
								}
								item = centeredBlock;
								// Width -200 closes the current container, so the block goes
								// straight into the buffer, and is then treated as full width.
								if (injectTagContainer && currentRoot != null && item.getWidth2() == -200) {
									currentRoot = null;
								}
								if (item.getWidth2() == -200) {
									item.setWidth(-100);
								}
								if (centeredBlock.isFixed()) {
									centeredBlock.setWidth(-100);
								}
								item.setFont(defaultFont);
								// The block joins the tree before its body is parsed, and the
								// container is attached when it is not attached yet.
								if (injectTagContainer && currentRoot != null) {
									currentRoot.addChildWithFlag(item, true);
									if (currentRoot.parent != buffer) {
										buffer.addChildWithFlag(currentRoot, true);
									}
								} else {
									buffer.addChildWithFlag(item, true);
								}
								parseBody(centeredBlock, data, pos + attrLength, length);
								if (injectTagContainer && currentRoot == null) {
									item.spacing = BrowserConfig.spacing;
								}
								built = false;
							} else if (field == 61446) {
								// store the fragment for later use
								WidgetGroup fragment = new WidgetGroup();
								readElementAttributes(data, pos, attrLength, fragment);
								// The body is stored by the fragment's label, with the current
								// time in sessionTable.
								byte[] chunk = new byte[length];
								System.arraycopy(data, pos + attrLength, chunk, 0, length);
								BrowserTab.pageTable.put(fragment.getLabel(), chunk);
								BrowserTab.sessionTable.put(fragment.getLabel(),
										new Long(System.currentTimeMillis()));
								built = false;
							} else {
								// 61447 bodies are parsed inline; other unknown containers are
								// skipped.
								if (field != 61447) {
									pos = pos + attrLength + length;
									continue;
								}
								parseBody(buffer, data, pos + attrLength, length);
							}
						} else {
							if (injectTagContainer && currentRoot == null) {
								currentRoot = new Block((byte) 0);
								currentRoot.margin = 0;
								currentRoot.spacing = BrowserConfig.spacing;
								currentRoot.setWidth(-100);
								buffer.addChildWithFlag(currentRoot, true);
							}
							// 61443 builds a TabBar and 61452 a TabBar2, both filled by
							// parseSelectList.
							if (field == 61443) {
								TabBar tabList = new TabBar();
								parseSelectList(injectTagContainer ? currentRoot : buffer,
										tabList, data, pos + attrLength, length);
							} else if (field == 61452) {
								TabBar2 tabList = new TabBar2();
								parseSelectList(injectTagContainer ? currentRoot : buffer,
										tabList, data, pos + attrLength, length);
							}
						}
					} else {
						// Leaf records need the container in place before any item is added.
						if (injectTagContainer && currentRoot == null) {
							currentRoot = new Block((byte) 0);
							currentRoot.margin = BrowserConfig.marginY;
							currentRoot.spacing = BrowserConfig.spacing;
							currentRoot.setWidth(-100);
							buffer.addChildWithFlag(currentRoot, true);
						}
						if (length > 0) {
							text = TextUtil.decodeUtf16(data, pos + attrLength, length);
						}
						switch (field) {
						case 1:
							if (text != null) {
								item = new TextItem(text, containerWidth);
								readTextAttributes(data, pos, attrLength, (TextItem) item);
								break;
							}
							item = new TextItem("", containerWidth);
							readTextAttributes(data, pos, attrLength, (TextItem) item);
							break;
						// Without an index or icon, the image becomes an ImageView from imageSrc,
						// with alignment 1 when centered and 0 otherwise.
						case 2: {
							ImageItem imageItem = new ImageItem(defaultFont);
							readElementAttributes(data, pos, attrLength, imageItem);
							if (imageItem.getImageIndex() == -1 && imageItem.getIcon() == null) {
								item = buildImage();
								item.alignment = imageItem.isCentered() ? (byte) 1 : (byte) 0;
								break;
							}
							if (imageSrc != null) {
								imageItem.setActionUrl(imageSrc);
							}
							item = imageItem;
							break;
						}
						case 3:
							item = new SeparatorItem(screenWidth);
							readElementAttributes(data, pos, attrLength, item);
							break;
						case 9:
						case 11:
						case 15:
						case 18:
						case 24:
						case 26:
						case 27:
						case 28:
						case 32: {
							// form elements
							HttpRequest httpRequest = currentContext();
							// 15 is a check box, 18 a radio box, 9 a text input and 24 a date
							// field. 26, 27 and 32 are ActionButton types 3, 2 and 1.
							if (field == 15) {
								item = new CheckBox();
							} else if (field == 18) {
								item = new RadioBox();
							} else if (field == 9) {
								item = new TextInputField();
							} else if (field != 27 && field != 26 && field != 32) {
								if (field == 24) {
									item = new DateField();
								} else if (field == 28) {
									// The photo item is added at once, and its input field, not
									// added again, joins the form.
									PhotoItem photo = new PhotoItem(screenWidth - 10 - (buffer.margin << 1));
									readElementAttributes(data, pos, attrLength, photo);
									if (byType == 2) {
										photo.setFilterMode(byType);
									}
									if (injectTagContainer && currentRoot != null) {
										currentRoot.addChildWithFlag(photo, true);
									} else {
										buffer.addChildWithFlag(photo, true);
									}
									item = photo.getInputField();
									built = false;
								} else if (field == 11) {
									if (text == null) {
										break;
									}
									item = new mellerix.ui2.TextItem(text);
									item.setY(item.getHeight2() * buffer.getChildCount());
									if (!(buffer instanceof ListBox)) {
										break;
									}
									elementName = ((ListBox) buffer).getTitle();
								}
							} else {
								if (field == 27) {
									item = new ActionButton(2);
								} else if (field == 26) {
									item = new ActionButton(3);
								} else {
									item = new ActionButton(1);
								}
								item.setForeColor(16777215);
							}
							readElementAttributes(data, pos, attrLength, item);
							// A type-32 button without value or text is dropped.
							if (elementValue == null && text == null && field == 32) {
								built = false;
							} else {
								applyInputAttributes(httpRequest, field, (BaseItem) item);
							}
							// Active items are not added to the tree.
							if (((BaseItem) item).isActive()) {
								built = false;
							}
							break;
						}
						// A title record labels the buffer, the page and the history entry.
						case 19:
							if (text != null) {
								buffer.setLabel(text);
								page.setLabel(text);
								UrlHistory.getInstance().setTitle(url, text);
							}
							break;
						case 25:
							item = new HashedKey();
							readElementAttributes(data, pos, attrLength, item);
							if (elementName != null) {
								((HashedKey) item).setKey(elementName);
								break;
							}
							built = false;
							break;
						// A confirm page without text gets UiStrings label 14. When its MIME type
						// contains "wml" after the first character, the page is cleared, a notice
						// is shown, the URL is sent as data type 5, and parsing stops.
						case 29: {
							if (text == null) {
								text = UiStrings.getLabel(14);
							}
							ConfirmPage confirmPage = new ConfirmPage(text, 0, 0);
							readInputAttributes(data, pos, attrLength, confirmPage);
							// a WML target is opened as a new page
							if (confirmPage.mimeType != null && confirmPage.getUrl() != null
									&& confirmPage.mimeType.indexOf("wml") > 0) {
								if (page != null) {
									page.getContent().clearChildren();
									page.getContent().addChild(new TextItem(
											"\u6b63\u4e3a\u4e3a\u60a8\u5f88\u52aa\u529b\u7684\u8f6c\u63a5\u2026",
											page.getWidth2()));
									page.setLabel("\u8df3\u8f6c\u4e2d");
								}
								flushProgress(2000);
								notifyListeners(5, confirmPage.getUrl());
								return;
							}
							item = confirmPage;
							break;
						}
						case 30: {
							// text input with a code image
							HttpRequest httpRequest = currentContext();
							if (httpRequest == null) {
								break;
							}
							TextInputField input = new TextInputField();
							readElementAttributes(data, pos, attrLength, input);
							// Without a link, no field or image is added.
							if (linkHref != null) {
								applyInputAttributes(httpRequest, field, input);
								ImageView codeImage = new ImageView(linkHref, defaultFont, input);
								input.setCodeImage(codeImage);
								input.setMultiline(false);
								if (injectTagContainer && currentRoot != null) {
									currentRoot.addChildWithFlag(input, true);
									currentRoot.addChildWithFlag(codeImage, true);
								} else if (!(item instanceof Block)) {
									buffer.addChildWithFlag(input, true);
									buffer.addChildWithFlag(codeImage, true);
								}
								linkHref = null;
							}
							break;
						}
						case 37:
							readElementAttributes(data, pos, attrLength, new Component());
							Log.log("BT_FUNC:" + byType);
							// Only byType 1 attaches a function widget. Errors are logged and the
							// record is skipped.
							if (byType == 1) {
								try {
									if (injectTagContainer && currentRoot == null) {
										currentRoot = new Block((byte) 0);
										currentRoot.margin = 0;
										currentRoot.spacing = BrowserConfig.spacing;
										currentRoot.setWidth(-100);
									}
									FunctionWidget widget = new FunctionWidget(defaultFont);
									if (injectTagContainer && currentRoot != null) {
										widget.attachTo(currentRoot);
										if (currentRoot.parent != buffer) {
											buffer.addChildWithFlag(currentRoot, true);
										}
									} else {
										widget.attachTo(buffer);
									}
								} catch (Exception e) {
									Log.log("ERROR:" + e.toString());
								}
							}
							built = false;
							break;
						default:
							built = false;
							break;
						}
					}
				}

				// Moves to the next record whatever branch ran.
				pos = pos + attrLength + length;
				if (pos == end && lastChunk) {
					notifyListeners(7, null);
					return;
				}

				if (built && item != null) {
					item.setFont(defaultFont);
					// Buttons took the link in applyInputAttributes, so only other items get it
					// here.
					if (linkHref != null && !(item instanceof ActionButton)) {
						setLink(linkHref, item);
						linkHref = null;
					}
					// Blocks were already added before their bodies were parsed.
					if (injectTagContainer && currentRoot != null) {
						currentRoot.addChildWithFlag(item, true);
					} else if (!(item instanceof Block)) {
						buffer.addChildWithFlag(item, true);
					}
					if (pendingWidget != null && !pendingWidget.isEmpty()) {
						buffer.setCacheHandle(pendingWidget);
						pendingWidget = null;
						buffer.show();
					}
				}
				if (cancelled) {
					return;
				}

				// Every 102400 bytes the page is re-laid out incrementally.
				if (pos - lastSlowMark > 102400) {
					lastSlowMark += 102400;
					flushProgress(102400);
				}

				if (cancelled) {
					return;
				}
			} catch (OutOfMemoryError e) {
				DxCommonBrowser.instance.releaseMemory();
			}
		}
		// At the end of a top-level body outside binary mode, a non-empty container is attached.
		// It is then released so later content starts a new one.
		if (injectTagContainer && currentRoot != null && contextStack.size() <= 1 && !binaryMode) {
			if (currentRoot.getChildCount() > 0) {
				buffer.addChildWithFlag(currentRoot, true);
			}
			currentRoot = null;
		}
	}

	private void addMoreLink(MenuItem more) {
		if (null == moreLinks) {
			moreLinks = new Vector();
		}
		moreLinks.addElement(more);
	}

	/**
	 * Resumes the layout of the page content and refreshes its height. It reports -9999 on the
	 * first step and -9998 after. Example: with step 2000, lastSlowMark 2000 gives -9999 and 4000
	 * gives -9998.
	 */
	private void flushProgress(int step) {
		WidgetGroup root = page.getContent();
		layoutChildren(root, screenWidth - 7, root.margin, root.margin);
		page.getContent().setHeight(page.getContent().getGapY() + 5);
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
			Callback cb = (Callback) e.nextElement();
			if (lastSlowMark > step) {
				cb.onStatus(-9998);
			} else {
				cb.onStatus(-9999);
			}
		}
	}

	/**
	 * Reads text attributes in the same code, size, value layout that encodedSize describes.
	 * Alignment, links, anchors, colors, underline, wrapping and font size apply to the item or to
	 * defaultFont. An out-of-memory error stops reading and keeps what was applied.
	 */
	private void readTextAttributes(byte[] data, int pos, int length,
			TextItem ac) {
		int end = pos + length;
		long value = 0L;
		byte[] attribute = null;
		try {
			int size;
			for (; pos < end; pos += size) {
				int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
				pos += 2;
				size = encodedSize(field);
				// One-, two- and four-byte values are read in place. String values carry their own
				// 16-bit length, which becomes the step to the next attribute.
				if (size == 1) {
					value = BrowserHelper.toUnsigned(data[pos]);
				} else if (size == 2) {
					value = BrowserHelper.readLittleEndianShort(data, pos);
				} else if (size == 4) {
					value = BrowserHelper.readLittleEndianLong(data, pos);
				} else {
					size = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
					pos += 2;
					if (size > 0) {
						attribute = new byte[size];
						System.arraycopy(data, pos, attribute, 0, size);
					}
				}

				if (field == 2) {
					ac.setAlignment((byte) value);
				} else if (field == 1) {
					// Horizontal values 0, 1 and 2 set flag 4, 1 and 2. Vertical values 0, 1 and 2
					// set 8, 0x20 and 0x10. alignChildren reads these bits.
					if (value == 0L) {
						ac.alignFlags |= 4;
					} else if (value == 1L) {
						ac.alignFlags |= 1;
					} else if (value == 2L) {
						ac.alignFlags |= 2;
					}
				} else if (field == 3) {
					if (value == 0L) {
						ac.alignFlags |= 8;
					} else if (value == 1L) {
						ac.alignFlags |= 0x20;
					} else if (value == 2L) {
						ac.alignFlags |= 0x10;
					}
				} else if (field == 32769) {
					if (attribute != null) {
						// '@' marks an anchor name
						if (attribute[0] == 64) {
							ac.setAnchor(new String(attribute, 1, attribute.length - 1));
						} else {
							// Without the '@' mark, the raw bytes become a link.
							setLink(attribute, ac);
						}
						attribute = null;
					}
				} else if (field == 23) {
					// The theme maps the value to a font size.
					int fontSize = MainScreen.getTheme().alignForKey((int) value);
					defaultFont = Font.getFont(defaultFont.getFace(),
							defaultFont.getStyle(), fontSize);
				} else if (field == 16388) {
					ac.setBackColor((int) value);
				} else if (field == 16385) {
					ac.setForeColor((int) value);
				} else if (field == 9) {
					if (value == 1L) {
						defaultFont = Font.getFont(defaultFont.getFace(),
								defaultFont.getStyle() | Font.STYLE_BOLD,
								defaultFont.getSize());
					}
				} else if (field == 32789) {
					try {
						String linkName = new String(attribute, "utf-8");
						// matchUrlPrefix classifies the link. Class 12 takes its label from after
						// the brace. Classified links take the link color when their color is
						// automatic.
						ac.busyLevel = BrowserHelper.matchUrlPrefix(linkName);
						if (ac.busyLevel == 12) {
							ac.label = BrowserHelper.afterBrace(linkName);
						}
						if (ac.busyLevel > 0 && ac.autoForeColor) {
							ac.setForeColor(MainScreen.getTheme().linkAlpha);
						}
					} catch (UnsupportedEncodingException e) {
					}
				} else if (field == 8) {
					ac.showUnderline2 = value == 1L;
				} else if (field == 28) {
					ac.busyCount = (int) value;
				} else if (field == 16389) {
					ac.index = (int) value;
				} else if (field == 26) {
					// Wrapping stays on unless the value is 1.
					ac.wrapEnabled2 = value != 1L;
				} else if (field == 32786) {
					ac.cookieHost = null == attribute ? null : decodeString(attribute, 0, attribute.length, "utf-8");
				}
			}
		} catch (OutOfMemoryError e) {
		}
	}

	/**
	 * Drops all references. process, addListener and clear cannot run afterwards because the stack
	 * and listener vector are gone.
	 */
	public void clear() {
		data = null;
		page = null;
		if (!contextStack.isEmpty()) {
			contextStack.removeAllElements();
		}
		if (!listeners.isEmpty()) {
			listeners.removeAllElements();
		}
		contextStack = null;
		listeners = null;
		if (pendingChunks != null) {
			pendingChunks.removeAllElements();
			pendingChunks = null;
		}
		if (prefetched != null) {
			prefetched.removeAllElements();
			prefetched = null;
		}
		reset();
	}

	/**
	 * Reads a tab's link (32769), title (32774) and toolbar flag (12). A TabBar2 with a title adds
	 * a link tab; otherwise the tab is tied to the panel, which is null for 35 records.
	 */
	private void readSelectAttributes(byte[] data, int pos, int length, TabBar tab, Block panel) {
		int end = pos + length;
		long value = 0L;
		String attribute = null;
		String tabLink = null;
		String tabTitle = null;
		boolean toolbar = false;
		int size;
		for (; pos < end; pos += size) {
			int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			size = encodedSize(field);
			if (size == 1) {
				value = BrowserHelper.toUnsigned(data[pos]);
			} else if (size == 2) {
				value = BrowserHelper.readLittleEndianShort(data, pos);
			} else if (size == 4) {
				value = BrowserHelper.readLittleEndianLong(data, pos);
			} else {
				size = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
				pos += 2;
				if (size > 0) {
					attribute = decodeString(data, pos, size, "utf-8");
				}
			}
			if (field == 32769) {
				if (attribute != null) {
					tabLink = attribute;
				}
			} else if (field == 32774) {
				if (attribute != null) {
					tabTitle = attribute;
				}
			} else if (field == 12) {
				toolbar = value == 1L;
			}
		}
		if (tabTitle != null && tab instanceof TabBar2) {
			((TabBar2) tab).addTab(tabTitle, tabLink, toolbar);
		} else {
			tab.addTab(tabTitle, panel, toolbar);
		}
	}

	/**
	 * Reads the URL, title and MIME type of a confirm page.
	 */
	private void readInputAttributes(byte[] data, int pos, int length, ConfirmPage dialogPage) {
		int end = pos + length;
		long value = 0L;
		String attribute = null;
		int size;
		for (; pos < end; pos += size) {
			int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			size = encodedSize(field);
			if (size == 1) {
				value = BrowserHelper.toUnsigned(data[pos]);
			} else if (size == 2) {
				value = BrowserHelper.readLittleEndianShort(data, pos);
			} else if (size == 4) {
				value = BrowserHelper.readLittleEndianLong(data, pos);
			} else {
				size = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
				pos += 2;
				if (size > 0) {
					attribute = decodeString(data, pos, size, "utf-8");
				}
			}
			if (field == 32769) {
				if (attribute != null) {
					dialogPage.setUrl(attribute);
				}
			} else if (field == 32774) {
				if (attribute != null) {
					dialogPage.setTitle(attribute);
				}
			} else if (field == 32791 && attribute != null) {
				dialogPage.mimeType = attribute;
			}
		}
	}

	/**
	 * General attribute reader. Sizes, alignment, colors, spacing and flags go straight to the
	 * component, while names, values, links, methods and types go to the scratch fields the
	 * builders consume. Each attribute starts with no string and a value of 0.
	 */
	private void readElementAttributes(byte[] data, int pos, int length,
			Component ac) {
		int end = pos + length;
		int size;
		for (; pos < end; pos += size) {
			String attribute = null;
			long value = 0L;
			int field = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
			pos += 2;
			size = encodedSize(field);
			if (size == 1) {
				value = BrowserHelper.toUnsigned(data[pos]);
			} else if (size == 2) {
				value = BrowserHelper.readLittleEndianShort(data, pos);
			} else if (size == 4) {
				value = BrowserHelper.readLittleEndianLong(data, pos);
			} else {
				size = BrowserHelper.readLittleEndianUnsignedShort(data, pos);
				pos += 2;
				// skip strings that run past the end of the data
				if (size > 0 && data.length - pos >= size) {
					attribute = decodeString(data, pos, size, "utf-8");
				}
			}

			if (field == 2) {
				ac.setAlignment((byte) value);
			} else if (field == 8192) {
				ac.setWidth((int) value);
			} else if (field == 8193) {
				ac.setHeight((int) value);
			} else if (field == 1) {
				if (value == 0L) {
					ac.alignFlags |= 4;
				} else if (value == 1L) {
					ac.alignFlags |= 1;
				} else if (value == 2L) {
					ac.alignFlags |= 2;
				}
			} else if (field == 3) {
				if (value == 0L) {
					ac.alignFlags |= 8;
				} else if (value == 1L) {
					ac.alignFlags |= 0x20;
				} else if (value == 2L) {
					ac.alignFlags |= 0x10;
				}
			} else if (field == 8202) {
				ac.padding = (short) value;
			} else if (field == 8201) {
				ac.margin = (short) value;
			} else if (field == 32769) {
				// A ConfirmPage takes the link as its URL and a Block becomes linked at once.
				// Other components leave it in linkHref for the builder.
				if (attribute != null) {
					if (ac instanceof ConfirmPage) {
						((ConfirmPage) ac).setUrl(attribute);
					} else if (ac instanceof Block) {
						setLink(attribute, ac);
					} else {
						linkHref = attribute;
					}
				}
			} else if (field == 32779) {
				if (attribute != null) {
					acceptCharset = attribute;
				}
			} else if (field == 23) {
				int fontSize = MainScreen.getTheme().alignForKey((int) value);
				defaultFont = Font.getFont(defaultFont.getFace(),
						defaultFont.getStyle(), fontSize);
			} else if (field == 24) {
				// Value 1 collapses a header block, so its linked body starts unselected.
				if (value == 1L && ac instanceof Block) {
					((Block) ac).collapsed = true;
				}
			} else if (field == 32771) {
				if (attribute != null) {
					elementName = attribute;
				}
			} else if (field == 32773) {
				if (attribute != null) {
					elementValue = attribute;
				}
			} else if (field == 32774) {
				if (attribute != null) {
					promptText = attribute;
				}
			} else if (field == 16) {
				if (value == 1L) {
					boldPending = true;
				}
			} else if (field == 7) {
				blockType = (byte) value;
			} else if (field == 21) {
				borderStyle = (byte) value;
			} else if (field == 16386) {
				paramType = (int) value;
			} else if (field == 16388) {
				ac.setBackColor((int) value);
			} else if (field == 16385) {
				ac.setForeColor((int) value);
			} else if (field == 32784) {
				if (ac instanceof BrowserPage) {
					((BrowserPage) ac).setScheme(attribute);
				}
			} else if (field == 32785) {
				if (ac instanceof BrowserPage) {
					((BrowserPage) ac).setUser(attribute);
				}
			} else if (field == 32786) {
				// The host is kept for cookies, stored on the component and, on a page, set as its
				// host.
				host = attribute;
				ac.cookieHost = attribute;
				if (ac instanceof BrowserPage) {
					((BrowserPage) ac).setHost(attribute);
				}
			} else if (field == 19) {
				httpMethod = (byte) value;
			} else if (field == 20) {
				cardMode = (byte) value;
			} else if (field == 32787) {
				if (ac instanceof BrowserPage) {
					((BrowserPage) ac).setPort(attribute);
				}
			} else if (field == 32788) {
				if (ac instanceof BrowserPage) {
					((BrowserPage) ac).setPath(attribute);
				}
			} else if (field == 9) {
				if (value == 1L) {
					defaultFont = Font.getFont(defaultFont.getFace(),
							defaultFont.getStyle() | Font.STYLE_BOLD,
							defaultFont.getSize());
				}
			} else if (field == 32775) {
				if (ac instanceof ImageItem && attribute != null) {
					// '@' is followed by an image index, '#' by a cached image key
					if (attribute.charAt(0) == '@') {
						int index = -1;
						try {
							index = Integer.parseInt(attribute.substring(1));
						} catch (NumberFormatException e) {
						}
						// Only positive indexes are used. A missing '#' key falls back to the
						// entry stored under "null", and state 2 is set either way.
						if (index > 0) {
							((ImageItem) ac).setIndex(index);
						}
					} else if (attribute.charAt(0) == '#') {
						Image image = (Image) BrowserConfig.cacheTable.get(attribute.substring(1));
						if (null == image) {
							image = (Image) BrowserConfig.cacheTable.get("null");
						}
						((ImageItem) ac).setState((byte) 2);
						if (image != null) {
							((ImageItem) ac).setIcon(image);
						}
					}
				}
			} else if (field == 32770) {
				// Only image elements take a source here.
				if (attribute != null && ac instanceof ImageElement) {
					imageSrc = attribute;
				}
			} else if (field == 16390) {
				if (ac instanceof PhotoItem) {
					((PhotoItem) ac).setMaxSize((int) value);
				}
			} else if (field == 32794) {
				if (ac instanceof PhotoItem && attribute != null) {
					((PhotoItem) ac).setPendingPath(attribute);
				}
			} else if (field == 32790) {
				if (attribute != null) {
					page.setReferrer(attribute);
				}
			} else if (field == 5) {
				byType = (byte) value;
			} else if (field == 12) {
				if (ac instanceof BaseItem) {
					((BaseItem) ac).setChecked(value == 1L);
				}
			} else if (field == 6) {
				if (ac instanceof BaseItem) {
					((BaseItem) ac).setReadOnly(value == 1L);
				}
			} else if (field == 13) {
				rowCount = (int) value;
			} else if (field == 14) {
				if (ac instanceof TextInputField && value == 1L) {
					inputType = TextField.PASSWORD;
				}
			} else if (field == 17) {
				// A link on a text item becomes an overlay menu entry.
				if (ac instanceof TextItem) {
					addOverlay(attribute, ac, (byte) 90);
				}
			} else if (field == 22) {
				// 1 checks an image or turns on noWrapSpacing for a Block. Other positive values
				// clear them, and 0 is ignored.
				if (value > 0L) {
					if (ac instanceof ImageElement) {
						((ImageElement) ac).setChecked(value == 1L);
					} else if (ac instanceof Block) {
						((Block) ac).noWrapSpacing = value == 1L;
					}
				}
			} else if (field == 25) {
				// Only positive sizes are kept.
				if (value > 0L) {
					inputSize = (int) value;
				}
			} else if (field == 32789) {
				// Same classification as in readTextAttributes, except that other classes keep the
				// whole attribute as their label.
				if (attribute != null) {
					ac.busyLevel = BrowserHelper.matchUrlPrefix(attribute);
					if (ac.busyLevel == 12) {
						ac.label = BrowserHelper.afterBrace(attribute);
					} else {
						ac.label = attribute;
					}
				}
			} else if (field == 27) {
				blockFixed = value == 1L;
			} else if (field == 28) {
				ac.busyCount = (int) value;
			} else if (field == 16389) {
				ac.index = (int) value;
			} else if (field == 29) {
				Log.log("BP_NOEMPTY:" + value);
				if (ac instanceof BaseItem) {
					((BaseItem) ac).setNotEmpty(value == 1L);
				}
			} else if (field == 30) {
				Log.log("BP_DIGIONLY:" + value);
				if (ac instanceof BaseItem) {
					((BaseItem) ac).setDigitsOnly(value == 1L);
					// Digits-only inputs also get the NUMERIC constraint.
					if (value == 1L) {
						inputType = TextField.NUMERIC;
					}
				}
			} else if (field == 32) {
				if (value == 1L) {
					// focus this element when the page opens
					BrowserPage target = page;
					if (!(page instanceof TabbedScreen)) {
						target.focusedItem = ac;
					}
				}
			} else if (field == 32791) {
				((WidgetGroup) ac).setLabel(attribute);
			} else if (field == 32793) {
				((WidgetGroup) ac).resourceName = attribute;
				((WidgetGroup) ac).cacheStamp = page.cacheStamp;
			} else if (field == 32795) {
				// Caption is stored as given, including null.
				ac.caption = attribute;
			} else if (field == 8204) {
				((Block) ac).spacing = 0;
			} else if (field == 32792) {
				// Cookie records prefer this domain over the host.
				cookieDomain = attribute;
			}
		}
	}

	/**
	 * The overlay item copies whatever key handler and command the component has at the time of
	 * this call.
	 */
	private void addOverlay(String linkHref, Component ac, byte type) {
		if (pendingWidget == null) {
			pendingWidget = new ItemList();
		}
		MenuItem link = new MenuItem(linkHref, type);
		link.setKeyHandler(ac.getKeyHandler());
		link.setDefaultCommand(ac.getDefaultCommand());
		pendingWidget.add(link);
	}

	/**
	 * The raw bytes become the component's command, and the page loader its key handler. Only leaf
	 * items with automatic color are recolored; groups keep their font and color.
	 */
	private void setLink(byte[] attribute, Component ac) {
		SkinManager theme = MainScreen.getTheme();
		if (!(ac instanceof WidgetGroup)) {
			if (ac.autoForeColor) {
				ac.setForeColor(theme.linkAlpha);
			}
			ac.setFont(defaultFont);
		}
		TextSource source = new TextSource(attribute, 4, 1);
		ac.setDefaultCommand(source);
		ac.setKeyHandler(page.getPageLoader());
	}

	/**
	 * Like the byte form, but any leaf item is recolored regardless of its automatic color
	 * setting.
	 */
	private void setLink(String linkHref, Component ac) {
		SkinManager theme = MainScreen.getTheme();
		if (!(ac instanceof WidgetGroup)) {
			ac.setForeColor(theme.linkAlpha);
			ac.setFont(defaultFont);
		}
		TextSource source = new TextSource(linkHref, 4, 1);
		ac.setDefaultCommand(source);
		ac.setKeyHandler(page.getPageLoader());
	}

	/**
	 * Sets up a form widget from the scratch fields and adds it to httpRequest when one is given.
	 * Reset tips come first, then per-type setup, then title, value, fallback size and form
	 * membership.
	 */
	private void applyInputAttributes(HttpRequest httpRequest, int type, BaseItem inputField) {
		inputField.setFont(defaultFont);

		// the tip is what reset (activate) restores: boxes and options hold one only when checked at first
		if (type == 15 || type == 11) {
			inputField.setTip(inputField.isChecked() ? elementValue : null);
		} else if (type == 18) {
			inputField.setTip(inputField.isChecked() ? elementValue : null);
		} else if (type == 9) {
			TextInputField textBox = (TextInputField) inputField;
			// Multi-line boxes allow 3000 characters and 2000 columns. Single-line boxes take the
			// inputType constraint and the one-time column limit.
			if (rowCount > 1) {
				// multi-line text box
				if (text != null) {
					textBox.setTip(text);
				}
				textBox.setMultiline(true);
				textBox.setRows(rowCount);
				textBox.setMaxLength(3000);
				textBox.setMaxColumns(2000);
			} else {
				if (text != null) {
					textBox.setTip(text);
				}
				textBox.setFlags(inputType);
				if (inputSize > 0) {
					textBox.setMaxColumns(inputSize);
					inputSize = 0;
				}
			}
		} else if (type == 27 || type == 26 || type == 32) {
			// Buttons 27 and 26 default to UiStrings labels 5 and 6. A type-32 button takes the
			// link, where '@' names an anchor and anything else is a URL.
			if (type == 27) {
				if (elementValue == null) {
					elementValue = UiStrings.getLabel(5);
				}
			} else if (type == 26) {
				if (elementValue == null) {
					elementValue = UiStrings.getLabel(6);
				}
			} else if (type == 32 && linkHref != null) {
				if (linkHref.charAt(0) == '@') {
					((ActionButton) inputField).setAnchorName(linkHref.substring(1));
				} else {
					((ActionButton) inputField).setUrl(linkHref);
				}
				linkHref = null;
			}
			if (text != null) {
				inputField.setKey(text);
			}
			// A button always submits a value, an empty string when none was read.
			if (elementValue == null) {
				elementValue = "";
			}
		}
		inputField.setMaxWidth(screenWidth - 10);
		inputField.setTitle(elementName);
		// A text input without a value shows its body text.
		if (type == 9 && elementValue == null) {
			inputField.setValue(text);
		} else {
			inputField.setValue(elementValue);
		}
		if (inputField instanceof TextInputField) {
			// A text input's tip is its starting value, with "" for null.
			inputField.setTip(inputField.getValue() == null ? "" : inputField.getValue());
		}
		int[] size = inputField.getSize();
		// Unsized widgets take their size from getOffset.
		if (size == null || size[0] == 0) {
			int[] offset = inputField.getOffset();
			if (offset != null) {
				inputField.setSize(offset[0], offset[1]);
			}
		}
		if (httpRequest != null) {
			httpRequest.addItem(inputField);
		}
	}

	/**
	 * "utf-16le" is decoded directly and any other charset by the platform. On an unsupported
	 * charset, BrowserConfig.visible is cleared and UTF-16 is tried, with a message naming the
	 * charset if that also fails.
	 */
	public static String decodeString(byte[] data, int start, int length,
			String charset) {
		try {
			if (charset.equals("utf-16le")) {
				return TextUtil.decodeUtf16(data, start, length);
			}
			return new String(data, start, length, charset);
		} catch (UnsupportedEncodingException uee) {
			BrowserConfig.visible = false;
			try {
				return TextUtil.decodeUtf16(data, start, length);
			} catch (Exception e) {
				return "Unsupport encoding:" + charset;
			}
		}
	}

	// Byte size of a fixed-width attribute value, -1 for a length-prefixed string
	public static int encodedSize(int mark) {
		// Examples: 2 gives 1 byte, 8192 gives 2, 16386 gives 4, and 32769 gives a string. The
		// boundary codes 8191, 16383 and 32767 each fall into the next size.
		if (mark < 8191) {
			return 1;
		}
		if (mark < 16383) {
			return 2;
		}
		if (mark < 32767) {
			return 4;
		}
		return -1;
	}
}
