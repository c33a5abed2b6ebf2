// Part of the plain stand-in for the maker's Webnest servers: writes the browser's binary page records
// (WmlPageParser.parseBody, PROTOCOL.md §4) from an HTML document parsed by jsoup, or from a WML deck.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

final class PageWriter {
	// record codes (u16 code | u16 attribute bytes | i32 body bytes | attributes | body)
	static final int R_TEXT = 1, R_IMAGE = 2, R_SEPARATOR = 3, R_INPUT = 9, R_OPTION = 11, R_CHECKBOX = 15,
			R_RADIO = 18, R_TITLE = 19, R_PAGE_URL = 20, R_SET_COOKIE = 22, R_ANCHOR = 25, R_DATE = 24, R_RESET = 26,
			R_SUBMIT = 27, R_FILE = 28, R_DOWNLOAD = 29, R_REDIRECT = 31, R_PARAM = 33, R_TAB = 34, R_MORE = 38,
			R_SELECT = 0xF001, R_FORM = 0xF00A, R_TAB_LIST = 0xF00B;
	// attribute codes; the value size follows from the code (WmlPageParser.encodedSize)
	static final int A_INLINE = 2, A_TYPE = 5, A_HIDDEN = 6, A_BOLD = 9, A_CHECKED = 12, A_ROWS = 13,
			A_PASSWORD = 14, A_METHOD = 19, A_MODE = 20, A_CLICKABLE = 22, A_SIZE = 25, A_BUSY = 28, A_REQUIRED = 29, A_DIGITS = 30, A_ENABLED = 31,
			A_WIDTH = 8192, A_HEIGHT = 8193, A_PARAM_TYPE = 16386, A_INDEX = 16389,
			A_HREF = 32769, A_IMAGE_URL = 32770, A_NAME = 32771, A_VALUE = 32773, A_LABEL = 32774,
			A_IMAGE_REF = 32775, A_CHARSET = 32779, A_SCHEME = 32784, A_HOST = 32786, A_PORT = 32787,
			A_PATH = 32788, A_COMMAND = 32789, A_MIME = 32791, A_COOKIE_DOMAIN = 32792;
	static final int GET = 1, POST = 2;
	static final int BUSY_WITH_FILES = 2; // busyCount 2: the browser sends file widgets too (record 27)
	static final int MAX_FRAMES = 12, MAX_STRING = 4096;
	static final byte[] EMPTY = new byte[0];
	static final Set<String> SKIP = new HashSet<>(Arrays.asList("script", "style", "head", "template",
			"iframe", "object", "embed", "svg", "canvas", "audio", "video", "map"));
	static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5",
			"h6", "li", "ul", "ol", "dl", "dt", "dd", "tr", "table", "blockquote", "pre", "center", "section",
			"article", "header", "footer", "nav", "main", "aside", "address", "figure", "figcaption",
			"caption", "fieldset", "legend", "card", "body"));
	static final Set<String> BOLD = new HashSet<>(Arrays.asList("b", "strong", "h1", "h2", "h3", "h4",
			"th", "big"));
	static final Map<String, String> MENU_RELS = new LinkedHashMap<>();
	static {
		String[] rels = {"home", "首页", "up", "上一级", "prev", "上一页", "previous", "上一页", "next", "下一页",
				"first", "第一页", "last", "最后一页", "index", "目录", "contents", "目录", "help", "帮助", "search", "搜索"};
		for (int i = 0; i < rels.length; i += 2) {
			MENU_RELS.put(rels[i], rels[i + 1]);
		}
	}
	static final Pattern REFRESH = Pattern.compile("(?i)\\s*0\\s*;\\s*url\\s*=\\s*['\"]?([^'\"]+)['\"]?\\s*");
	static final Pattern WML_VAR = Pattern.compile("\\$\\(?(\\w+)(:\\w+)?\\)?");

	/** A form field as the page showed it; index is its widget index (16389) or -1. */
	static final class Field {
		final int index;
		final String kind, name, value;

		Field(int index, String kind, String name, String value) {
			this.index = index;
			this.kind = kind;
			this.name = name;
			this.value = value;
		}
	}

	/** A form as the page showed it (action as sent in its 61450 record). */
	static final class Form {
		String action, charset;
		int method;
		boolean indexed; // holds a file field: widgets carry indexes, submit goes through record 7
		Map<String, String> cookies = new LinkedHashMap<>(); // the page's cookies: record 7 brings none
		final List<Field> fields = new ArrayList<>();
	}

	/** An attribute list, values sized by code as WmlPageParser.encodedSize reads them. */
	static final class Attrs {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Attrs num(int code, long value) {
			le(out, code, 2);
			le(out, value, code < 8191 ? 1 : code < 16383 ? 2 : 4);
			return this;
		}

		Attrs str(int code, String s) { // an empty string would leave the parser's previous value in place
			byte[] b = s == null ? EMPTY : s.getBytes(StandardCharsets.UTF_8);
			if (b.length > 0 && b.length <= MAX_STRING) {
				le(out, code, 2);
				le(out, b.length, 2);
				out.write(b, 0, b.length);
			}
			return this;
		}
	}

	final List<byte[]> frames = new ArrayList<>(); // raw pictures, shown by records 2 as @1, @2, ...
	final List<Form> forms = new ArrayList<>();
	private final Function<String, byte[]> pictures; // absolute image URL -> PNG bytes, or null
	private final UnaryOperator<String> links; // absolute URL of a relative link -> URL the browser opens
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final StringBuilder line = new StringBuilder();
	private boolean inline; // the next item continues the current line (attribute 2 = 1)
	private int bold, pre, nextIndex = 1;
	private Form form;
	private final Set<String> anchors = new HashSet<>(); // ids some "#id" link points at

	PageWriter(Function<String, byte[]> pictures, UnaryOperator<String> links) {
		this.pictures = pictures;
		this.links = links;
	}

	static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >> (8 * i)));
		}
	}

	static int be32(byte[] b, int p) {
		return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
	}

	static byte[] record(int code, Attrs attrs, byte[] body) {
		byte[] a = attrs == null ? EMPTY : attrs.out.toByteArray();
		ByteArrayOutputStream r = new ByteArrayOutputStream(8 + a.length + body.length);
		le(r, code, 2);
		le(r, a.length, 2);
		le(r, body.length, 4);
		r.write(a, 0, a.length);
		r.write(body, 0, body.length);
		return r.toByteArray();
	}

	static byte[] utf16(String s) { // record bodies are UTF-16LE (TextUtil.decodeUtf16)
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	/** The URL BrowserPage.getUrl() builds from record 20. */
	static String urlOf(URL u) {
		int port = u.getPort() == u.getDefaultPort() ? -1 : u.getPort();
		return u.getProtocol() + "://" + u.getHost() + (port < 0 ? "" : ":" + port)
				+ (u.getFile().isEmpty() ? "/" : u.getFile());
	}

	static byte[] pageUrl(URL u) {
		Attrs a = new Attrs().str(A_SCHEME, u.getProtocol()).str(A_HOST, u.getHost());
		if (u.getPort() != -1 && u.getPort() != u.getDefaultPort()) {
			a.str(A_PORT, String.valueOf(u.getPort()));
		}
		return record(R_PAGE_URL, a.str(A_PATH, u.getFile().isEmpty() ? "/" : u.getFile()), EMPTY);
	}

	/** Record 22; a cookie without value (or expired) is deleted by the browser. */
	static byte[] setCookie(HttpCookie c) {
		Attrs a = new Attrs().str(A_NAME, c.getName());
		if (c.getMaxAge() != 0) {
			a.str(A_VALUE, c.getValue());
		}
		return record(R_SET_COOKIE, a.str(A_COOKIE_DOMAIN, c.getDomain()), EMPTY);
	}

	/** Page records: URL (20), title (19), cookies (22), then the body's content. */
	byte[] page(Document doc, URL url, List<HttpCookie> cookies) {
		byte[] head = pageUrl(url);
		out.write(head, 0, head.length);
		String title = doc.title().trim();
		if (title.isEmpty()) {
			Element h = doc.selectFirst("h1, h2, h3");
			title = h != null ? h.text() : url.getHost();
		}
		emit(R_TITLE, null, utf16(title));
		for (HttpCookie c : cookies) {
			byte[] r = setCookie(c);
			out.write(r, 0, r.length);
		}
		for (Element a : doc.select("a[href~=^#.]")) {
			anchors.add(a.attr("href").substring(1));
		}
		walk(doc.body());
		breakLine();
		// last, as the parser keeps their link (32769) for the next item: the page's own menu (38) from its
		// navigation links, and an immediate refresh as a redirect after the page (31)
		for (Element link : doc.select("link[rel][href]")) {
			String rel = link.attr("rel").toLowerCase(), href = href(link, "href");
			String name = MENU_RELS.get(rel);
			if (name != null && href != null) {
				emit(R_MORE, new Attrs().str(A_LABEL, link.attr("title").isEmpty() ? name : link.attr("title"))
						.str(A_HREF, href), EMPTY);
			}
		}
		for (Element meta : doc.select("meta[http-equiv]")) {
			Matcher m = REFRESH.matcher(meta.attr("content"));
			if (meta.attr("http-equiv").equalsIgnoreCase("refresh") && m.matches()) {
				try {
					String abs = new URL(new URL(doc.location()), m.group(1)).toString();
					emit(R_REDIRECT, new Attrs().str(A_HREF, m.group(1).contains("://") ? abs : links.apply(abs)), EMPTY);
				} catch (MalformedURLException ignored) {
				}
				break;
			}
		}
		return out.toByteArray();
	}

	private void walk(Node n) {
		if (n instanceof TextNode) {
			text((TextNode) n);
			return;
		}
		if (!(n instanceof Element)) {
			return;
		}
		Element e = (Element) n;
		String tag = e.normalName();
		String id = e.id().isEmpty() && tag.equals("a") ? e.attr("name") : e.id();
		if (anchors.contains(id)) {
			flushText();
			emit(R_ANCHOR, new Attrs().str(A_NAME, id), EMPTY);
		}
		if (SKIP.contains(tag)) {
			return;
		} else if (tag.equals("br")) {
			breakLine();
		} else if (tag.equals("hr")) {
			breakLine();
			emit(R_SEPARATOR, null, EMPTY);
		} else if (tag.equals("img")) {
			image(e, null);
		} else if (tag.equals("a") && e.hasAttr("href")) {
			link(e);
		} else if (tag.equals("form")) {
			form(e);
		} else if (tag.equals("input")) {
			input(e);
		} else if (tag.equals("textarea")) {
			int rows = Math.max(2, Math.min(number(e.attr("rows"), 3), 255));
			Attrs a = new Attrs().str(A_VALUE, e.val()).num(A_ROWS, rows);
			field(R_INPUT, "textarea", e.attr("name"), e.val(), e.hasAttr("required") ? a.num(A_REQUIRED, 1) : a);
		} else if (tag.equals("select")) {
			select(e);
		} else if (tag.equals("button")) {
			String type = e.attr("type").toLowerCase();
			if (type.equals("reset")) {
				reset(e.text());
			} else if (type.isEmpty() || type.equals("submit")) {
				submit(e.attr("name"), e.hasAttr("value") ? e.attr("value") : e.text(), e.text());
			}
		} else {
			boolean block = BLOCKS.contains(tag), strong = BOLD.contains(tag);
			if (block) {
				breakLine();
			}
			if (tag.equals("li")) {
				line.append("• ");
			} else if ((tag.equals("td") || tag.equals("th")) && (inline || line.length() > 0)) {
				line.append(' ');
			}
			pre += tag.equals("pre") ? 1 : 0;
			bold(strong ? 1 : 0);
			for (Node c : e.childNodes()) {
				walk(c);
			}
			bold(strong ? -1 : 0);
			pre -= tag.equals("pre") ? 1 : 0;
			if (block) {
				breakLine();
			}
		}
	}

	private void text(TextNode t) {
		if (pre > 0) {
			String[] lines = t.getWholeText().split("\n", -1);
			for (int i = 0; i < lines.length; i++) {
				if (i > 0) {
					breakLine();
				}
				line.append(lines[i]);
			}
			return;
		}
		String s = t.text();
		if (s.startsWith(" ") && (line.length() == 0 ? !inline : line.charAt(line.length() - 1) == ' ')) {
			s = s.substring(1);
		}
		line.append(s);
	}

	private void bold(int change) {
		if (change != 0) {
			flushText();
			bold += change;
		}
	}

	private void flushText() { // blanks alone wait for the next text: a space between two styled runs stays
		String s = line.toString();
		if (!s.trim().isEmpty()) {
			line.setLength(0);
			item(R_TEXT, bold > 0 ? new Attrs().num(A_BOLD, 1) : new Attrs(), utf16(s));
		}
	}

	private void breakLine() {
		flushText();
		line.setLength(0);
		inline = false;
	}

	private void emit(int code, Attrs attrs, byte[] body) {
		byte[] r = record(code, attrs, body);
		out.write(r, 0, r.length);
	}

	/** A visible item: on the current line unless a line break came before it. */
	private void item(int code, Attrs attrs, byte[] body) {
		String s = line.toString();
		if (code != R_TEXT && !s.trim().isEmpty()) {
			flushText();
		}
		line.setLength(0);
		if (inline) {
			attrs.num(A_INLINE, 1);
		}
		emit(code, attrs, body);
		inline = true;
	}

	private String href(Element e, String attr) {
		String raw = e.attr(attr).trim();
		if (raw.startsWith("#")) {
			return raw.length() > 1 ? "@" + raw.substring(1) : null; // '@' = anchor of this page
		}
		if (raw.isEmpty() || raw.toLowerCase().startsWith("javascript:")) {
			return null;
		}
		if (raw.matches("(?i)(sms|tel|wtai):.*") || raw.startsWith("{")) { // {postpic} etc.: browser commands
			return raw;
		}
		String abs = e.absUrl(attr);
		return abs.isEmpty() ? null : raw.contains("://") ? abs : links.apply(abs);
	}

	private void link(Element a) {
		String href = href(a, "href");
		String text = a.text().trim();
		if (href == null) {
			for (Node c : a.childNodes()) {
				walk(c);
			}
		} else if (a.hasAttr("download")) { // a file to fetch, not a page (record 29)
			item(R_DOWNLOAD, new Attrs().str(A_HREF, href).str(A_LABEL, text).str(A_MIME, a.attr("type")),
					utf16(text.isEmpty() ? href : text));
		} else {
			for (Element img : a.getElementsByTag("img")) {
				image(img, href);
			}
			if (!text.isEmpty()) {
				flushText();
				// a browser command ({sms}text, {postpic}...) goes as 32789, which the browser runs itself
				item(R_TEXT, (bold > 0 ? new Attrs().num(A_BOLD, 1) : new Attrs()).str(href.startsWith("{") ? A_COMMAND : A_HREF,
						href), utf16(text));
			}
		}
	}

	/** Record 2: a picture sent along as a raw segment (@N), or its URL once MAX_FRAMES are used. */
	private void image(Element img, String href) {
		String src = img.absUrl("src");
		Attrs a = new Attrs();
		byte[] png = src.isEmpty() || frames.size() >= MAX_FRAMES ? null : pictures.apply(src);
		if (png != null) {
			frames.add(png);
			// its size (PNG header) lets the page lay it out, and so load it once scrolled into view; clickable
			// (22) with its address (32770), FIRE (or the toolbar of a linked one) shows the picture in full
			a.str(A_IMAGE_REF, "@" + frames.size()).num(A_WIDTH, be32(png, 16)).num(A_HEIGHT, be32(png, 20))
					.num(A_CLICKABLE, 1).str(A_IMAGE_URL, src);
		} else if (!src.isEmpty() && frames.size() >= MAX_FRAMES) {
			a.str(A_IMAGE_URL, src);
		} else {
			String alt = img.attr("alt").trim();
			if (!alt.isEmpty()) {
				flushText();
				item(R_TEXT, href == null ? new Attrs() : new Attrs().str(A_HREF, href), utf16("[" + alt + "]"));
			}
			return;
		}
		item(R_IMAGE, href == null ? a : a.str(A_HREF, href), EMPTY);
	}

	private void form(Element e) {
		breakLine();
		Form f = new Form();
		String action = e.attr("action").trim().isEmpty() ? e.baseUri() : e.absUrl("action");
		f.action = e.attr("action").contains("://") ? action : links.apply(action);
		f.method = e.attr("method").equalsIgnoreCase("post") ? POST : GET;
		f.charset = e.attr("accept-charset").isEmpty() ? e.ownerDocument().charset().name() : e.attr("accept-charset");
		f.indexed = !e.select("input[type=file]").isEmpty();
		forms.add(f);
		ByteArrayOutputStream outer = out;
		out = new ByteArrayOutputStream();
		form = f;
		for (Node c : e.childNodes()) {
			walk(c);
		}
		breakLine();
		byte[] body = out.toByteArray();
		out = outer;
		form = null;
		// method and mode are always sent: WmlPageParser.reset() keeps them from the last form
		emit(R_FORM, new Attrs().str(A_HREF, f.action).num(A_METHOD, f.method).num(A_MODE, 0)
				.str(A_CHARSET, f.charset), body);
	}

	private Field field(int code, String kind, String name, String value, Attrs attrs) {
		if (form == null) { // controls outside a form submit nothing in HTML
			return null;
		}
		Field f = new Field(form.indexed ? nextIndex++ : -1, kind, name, value);
		form.fields.add(f);
		if (f.index > 0) {
			attrs.num(A_INDEX, f.index);
		}
		if (code != 0) { // 0: the caller writes the record
			item(code, attrs.str(A_NAME, name), EMPTY);
		}
		return f;
	}

	private void input(Element e) {
		String type = e.attr("type").toLowerCase(), name = e.attr("name"), value = e.attr("value");
		if (type.equals("hidden")) {
			field(R_INPUT, "hidden", name, value, new Attrs().str(A_VALUE, value).num(A_HIDDEN, 1));
		} else if (type.equals("checkbox") || type.equals("radio")) {
			String v = e.hasAttr("value") ? value : "on";
			Attrs a = new Attrs().str(A_VALUE, v);
			field(type.equals("radio") ? R_RADIO : R_CHECKBOX, type, name, v, e.hasAttr("checked") ? a.num(A_CHECKED, 1) : a);
		} else if (type.equals("submit") || type.equals("image")) {
			String label = value.isEmpty() ? (e.attr("alt").isEmpty() ? "提交" : e.attr("alt")) : value;
			submit(name, label, null);
		} else if (type.equals("reset")) {
			reset(value);
		} else if (type.equals("file")) {
			field(R_FILE, "file", name, "", new Attrs());
		} else if (type.equals("date")) { // the browser's date field (record 24) opens a calendar
			field(R_DATE, "text", name, value, new Attrs().str(A_VALUE, value));
		} else if (!type.equals("button")) {
			Attrs a = new Attrs().str(A_VALUE, value);
			if (type.equals("password")) {
				a.num(A_PASSWORD, 1);
			} else if (type.equals("number") || type.equals("tel")) {
				a.num(A_DIGITS, 1);
			}
			if (e.hasAttr("required")) {
				a.num(A_REQUIRED, 1);
			}
			int size = number(e.attr("size"), 0);
			field(R_INPUT, "text", name, value, size > 0 ? a.num(A_SIZE, Math.min(size, 255)) : a);
		}
	}

	private void submit(String name, String value, String label) {
		if (form == null) {
			return;
		}
		Attrs a = new Attrs().str(A_VALUE, value);
		Field f = field(0, "submit", name, value, a);
		if (f.index > 0) {
			a.num(A_BUSY, BUSY_WITH_FILES);
		}
		item(R_SUBMIT, a.str(A_NAME, name), label == null || label.equals(value) ? EMPTY : utf16(label));
	}

	private void reset(String label) {
		if (form != null) {
			item(R_RESET, new Attrs().str(A_VALUE, label.isEmpty() ? "重置" : label), EMPTY);
		}
	}

	private void select(Element e) {
		if (form == null || e.select("option").isEmpty()) {
			return;
		}
		String name = e.attr("name");
		ByteArrayOutputStream options = new ByteArrayOutputStream();
		for (Element o : e.select("option")) {
			String value = o.hasAttr("value") ? o.attr("value") : o.text(), label = o.text();
			Attrs a = new Attrs().str(A_VALUE, value);
			field(0, "option", name, value, a);
			byte[] r = record(R_OPTION, o.hasAttr("selected") ? a.num(A_CHECKED, 1) : a, utf16(label.isEmpty() ? "-" : label));
			options.write(r, 0, r.length);
		}
		item(R_SELECT, new Attrs().str(A_NAME, name), options.toByteArray());
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * A WML deck as an HTML document: every card in order behind a named anchor (so "#card" links work),
	 * a go with postfields (or method post) as the card's form, other go targets as links.
	 */
	static Document wml(InputStream in, String url) throws IOException {
		Document deck = Jsoup.parse(in, null, url, Parser.xmlParser());
		Document doc = Document.createShell(url);
		Element first = deck.selectFirst("card");
		doc.title(first == null ? "" : first.attr("title"));
		for (Element card : deck.select("card")) {
			Element div = doc.body().appendElement("div");
			if (!card.id().isEmpty()) {
				div.appendElement("a").attr("name", card.id());
			}
			Element go = card.selectFirst("go:has(postfield), go[method~=(?i)post]");
			Element into = go == null ? div
					: div.appendElement("form").attr("action", go.attr("href")).attr("method", go.attr("method"));
			for (Element field : card.select("postfield")) {
				Matcher var = WML_VAR.matcher(field.attr("value"));
				if (var.matches()) { // $(name): the input of that variable is sent under the postfield's name
					for (Element input : card.getElementsByAttributeValue("name", var.group(1))) {
						input.attr("name", field.attr("name"));
					}
				} else {
					into.appendElement("input").attr("type", "hidden").attr("name", field.attr("name"))
							.attr("value", field.attr("value"));
				}
			}
			for (Element a : card.select("anchor, do")) {
				Element target = a.selectFirst("go");
				String label = a.tagName().equals("do") ? a.attr("label") : a.text();
				if (target == null) {
					a.remove();
				} else if (target == go) {
					a.replaceWith(doc.createElement("input").attr("type", "submit").attr("value", label.isEmpty() ? "确定" : label));
				} else {
					a.replaceWith(doc.createElement("a").attr("href", target.attr("href")).text(label.isEmpty() ? target.attr("href") : label));
				}
			}
			card.select("onevent, timer, setvar, noop, prev, refresh, go, postfield").remove();
			for (Node n : new ArrayList<>(card.childNodes())) {
				into.appendChild(n);
			}
		}
		return doc;
	}
}
