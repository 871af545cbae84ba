// Stand-in for the native engine's document (bookeenreader): an EPUB read with java.util.zip, or a PDF's
// page count, laid out as a grid of characters whose size follows the surface, the font size and margins.
package stubs.engine;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Book {
	static final Pattern TAG = Pattern.compile("<(/?)([\\w:.-]+)([^>]*)>|([^<]+)");
	String title, author = "", publisher = "", rights = "", language = "";
	final List<String> text = new ArrayList<>(), hrefs = new ArrayList<>();
	final Map<String, Integer> anchors = new HashMap<>();
	final List<Object[]> links = new ArrayList<>(), toc = new ArrayList<>();
	int w = 600, h = 800, cols, rows;
	double fs = 12, margin, scale = 1, cw, lh, mx;
	int[] first;

	Book(String url) throws IOException {
		File f = new File(url.startsWith("file:") ? Uri.parse(url).getPath() : url);
		title = f.getName().replaceFirst("\\.[^.]*$", "");
		byte[] head = new byte[4];
		try (InputStream in = Files.newInputStream(f.toPath())) { in.read(head); }
		String magic = new String(head, ISO_8859_1);
		if (magic.startsWith("%PDF")) pdf(new String(Files.readAllBytes(f.toPath()), ISO_8859_1));
		else if (magic.startsWith("PK")) epub(f);
		else throw new IOException("unknown format: " + f);
		if (text.isEmpty()) throw new IOException("no content: " + f);
		layout();
	}

	private void pdf(String s) {
		for (Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(s); m.find(); ) text.add("");
		Matcher t = Pattern.compile("/Title\\s*\\(([^)]*)\\)").matcher(s), a = Pattern.compile("/Author\\s*\\(([^)]*)\\)").matcher(s);
		if (t.find()) title = t.group(1);
		if (a.find()) author = a.group(1);
	}

	private void epub(File f) throws IOException {
		try (ZipFile z = new ZipFile(f)) {
			Matcher r = Pattern.compile("full-path\\s*=\\s*[\"']([^\"']+)").matcher(read(z, "META-INF/container.xml"));
			r.find();
			String opf = r.group(1), dir = dir(opf), last = null, ncx = null, nav = null;
			Map<String, String> meta = new HashMap<>(), items = new HashMap<>();
			for (Matcher m = TAG.matcher(read(z, opf)); m.find(); ) {
				if (m.group(4) != null) {
					if (last != null) meta.putIfAbsent(last, decode(m.group(4)).trim());
					continue;
				}
				String n = local(m.group(2)), a = m.group(3);
				last = m.group(1).isEmpty() ? n : null;
				if (n.equals("item")) {
					String p = resolve(dir, attr(a, "href"));
					items.put(attr(a, "id"), p);
					if ("application/x-dtbncx+xml".equals(attr(a, "media-type"))) ncx = p;
					if (String.valueOf(attr(a, "properties")).contains("nav")) nav = p;
				} else if (n.equals("itemref")) hrefs.add(items.get(attr(a, "idref")));
			}
			if (!meta.getOrDefault("title", "").isEmpty()) title = meta.get("title");
			author = meta.getOrDefault("creator", "");
			publisher = meta.getOrDefault("publisher", "");
			rights = meta.getOrDefault("rights", "");
			language = meta.getOrDefault("language", "");
			for (String href : hrefs) chapter(read(z, href), href);
			String t = ncx != null ? ncx : nav;
			if (t != null) toc(read(z, t), dir(t));
		}
	}

	private void chapter(String html, String path) {
		StringBuilder b = new StringBuilder();
		Object[] link = null;
		html = html.substring(Math.max(0, html.indexOf("<body"))).replaceAll("(?s)<!--.*?-->|<script.*?</script>|<style.*?</style>", "");
		for (Matcher m = TAG.matcher(html); m.find(); ) {
			boolean space = b.length() == 0 || b.charAt(b.length() - 1) == ' ';
			if (m.group(4) != null) {
				String t = decode(m.group(4)).replaceAll("\\s+", " ");
				b.append(space && t.startsWith(" ") ? t.substring(1) : t);
				continue;
			}
			String n = local(m.group(2)), a = m.group(3), id = attr(a, "id");
			if (id != null) anchors.put(path + "#" + id, b.length());
			if (n.equals("a") && m.group(1).isEmpty() && attr(a, "href") != null) link = new Object[] {text.size(), b.length(), 0, attr(a, "href")};
			else if (n.equals("a") && link != null) {
				link[2] = b.length();
				links.add(link);
				link = null;
			} else if (!space && n.matches("p|div|h[1-6]|br|li|tr|section|blockquote")) b.append(' ');
		}
		text.add(b.toString().trim());
	}

	private void toc(String s, String dir) {
		int depth = 0;
		String label = "", href = null;
		boolean in = false;
		for (Matcher m = TAG.matcher(s); m.find(); ) {
			if (m.group(4) != null) {
				if (in) label += m.group(4);
				continue;
			}
			String n = local(m.group(2)), a = m.group(3);
			boolean open = m.group(1).isEmpty();
			if (n.equals("navpoint") || n.equals("ol")) depth += open ? 1 : -1;
			else if (n.equals("nav") && !open) break;
			else if (n.equals("text") || n.equals("a")) {
				in = open;
				if (open) { label = ""; href = attr(a, "href"); }
				else if (href != null) toc.add(new Object[] {decode(label).trim().replaceAll("\\s+", " "), depth, resolve(dir, href)});
			} else if (n.equals("content")) toc.add(new Object[] {decode(label).trim().replaceAll("\\s+", " "), depth, resolve(dir, attr(a, "src"))});
		}
	}

	synchronized void layout() {
		cw = 0.6 * fs * scale;
		lh = 1.5 * fs * scale;
		mx = Math.max(0, margin) * scale;
		cols = Math.max(10, (int) ((w - 2 * mx) / cw));
		rows = Math.max(5, (int) (h / lh));
		first = new int[text.size() + 1];
		for (int i = 0; i < text.size(); i++) first[i + 1] = first[i] + Math.max(1, (text.get(i).length() + cols * rows - 1) / (cols * rows));
	}

	synchronized int pages() { return first[text.size()]; }

	synchronized int page(int c, int o) { return first[c] + Math.max(0, Math.min(o / (cols * rows), first[c + 1] - first[c] - 1)); }

	/** {chapter, offset} of the start of page p. */
	synchronized int[] pos(int p) {
		p = Math.max(0, Math.min(p, pages() - 1));
		int c = 0;
		while (first[c + 1] <= p) c++;
		return new int[] {c, (p - first[c]) * cols * rows};
	}

	/** Chapter offset of the character at view point (x, y) on page p. */
	synchronized int at(int p, int x, int y) {
		int[] s = pos(p);
		int col = Math.max(0, Math.min(cols - 1, (int) ((x - mx) / cw))), row = Math.max(0, Math.min(rows - 1, (int) (y / lh)));
		return Math.max(s[1], Math.min(s[1] + row * cols + col, text.get(s[0]).length() - 1));
	}

	/** View box {left, top, right, bottom} of chapter offsets a..b on page p; zeros when reversed. */
	synchronized int[] box(int p, int c, int a, int b) {
		int[] s = pos(p);
		if (c != s[0] || a > b) return new int[4];
		a -= s[1];
		b -= s[1];
		return new int[] {(int) (mx + a % cols * cw), (int) (a / cols * lh), (int) (mx + (b % cols + 1) * cw), (int) ((b / cols + 1) * lh)};
	}

	static String bookmark(int c, int o) { return "/" + c + "/" + o; }

	/** {chapter, offset} of a bookmark, or null. */
	synchronized int[] parse(String bm) {
		Matcher m = Pattern.compile("/(\\d+)/(\\d+)").matcher(String.valueOf(bm));
		if (!m.matches() || Integer.parseInt(m.group(1)) >= text.size()) return null;
		return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
	}

	/** {chapter, offset} of a zip path with an optional #anchor, or null. */
	int[] locate(String target) {
		int c = hrefs.indexOf(target.replaceFirst("#.*", ""));
		return c < 0 ? null : new int[] {c, anchors.getOrDefault(target, 0)};
	}

	/** Hits {snippet, page, bookmark} in page order, ignoring case. */
	synchronized List<Object[]> find(String term) {
		List<Object[]> hits = new ArrayList<>();
		if (term == null || term.isEmpty()) return hits;
		String lt = term.toLowerCase(Locale.ROOT);
		for (int c = 0; c < text.size(); c++) {
			String t = text.get(c), l = t.toLowerCase(Locale.ROOT);
			for (int i = l.indexOf(lt); i >= 0; i = l.indexOf(lt, i + 1))
				hits.add(new Object[] {t.substring(Math.max(0, i - 60), Math.min(t.length(), i + lt.length() + 60)), page(c, i), bookmark(c, i)});
		}
		return hits;
	}

	/** TOC entries {title, level, bookmark, page} in page order. */
	synchronized List<Object[]> contents() {
		List<Object[]> out = new ArrayList<>();
		for (Object[] e : toc) {
			int[] p = locate((String) e[2]);
			if (p != null) out.add(new Object[] {e[0], e[1], bookmark(p[0], p[1]), page(p[0], p[1])});
		}
		out.sort((x, y) -> (Integer) x[3] - (Integer) y[3]);
		return out;
	}

	static String read(ZipFile z, String name) throws IOException {
		try (InputStream in = z.getInputStream(z.getEntry(name))) { return new String(in.readAllBytes(), UTF_8); }
	}

	static String dir(String path) { return path.contains("/") ? path.substring(0, path.lastIndexOf('/') + 1) : ""; }

	static String resolve(String dir, String href) {
		String[] p = Uri.decode(href).split("#", 2);
		String path = Paths.get("/" + dir, p[0]).normalize().toString().substring(1);
		return p.length > 1 ? path + "#" + p[1] : path;
	}

	static String local(String name) { return name.substring(name.indexOf(':') + 1).toLowerCase(Locale.ROOT); }

	static String attr(String attrs, String name) {
		Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(attrs);
		return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
	}

	/** Text of the first element with this local name, or def. */
	static String element(String xml, String name, String def) {
		Matcher m = Pattern.compile("(?s)<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? decode(m.group(1)).trim() : def;
	}

	static String decode(String s) {
		StringBuffer b = new StringBuffer();
		Matcher m = Pattern.compile("&(#x?)?(\\w+);").matcher(s);
		while (m.find()) {
			String n = m.group(2), r = m.group(1) == null ? Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ").get(n)
					: new String(Character.toChars(Integer.parseInt(n, m.group(1).length() == 2 ? 16 : 10)));
			m.appendReplacement(b, Matcher.quoteReplacement(r != null ? r : m.group()));
		}
		return m.appendTail(b).toString();
	}
}
