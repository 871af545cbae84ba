// Stand-in for the native side of ReaderView (bookeenreader): position, pages, bookmarks "/chapter/offset",
// selection and links on a Book; and the display's part: once the view is laid out, its renderer's
// onSurfaceCreated/onSurfaceChanged run on the view's GL thread, as a surface would make them.
package stubs.engine;

import android.opengl.GLSurfaceView;

import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.rennobex.bookeenreaderlib.ReaderView;
import com.rennobex.bookeenreaderlib.ReaderViewException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ReaderView.class)
public class ShadowReaderView extends ShadowGLSurfaceView {
	@RealObject private ReaderView real;
	private Book book;
	private DocumentInfo info;
	private int chapter, offset, width, height;
	private double scale = 1;

	@Implementation
	protected void nativeInit(double dpi) {
		if (dpi > 0) scale = dpi / 160;
		real.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			int w = r - l, h = b - t;
			if (w <= 0 || h <= 0 || (w == width && h == height)) return;
			boolean created = width > 0;
			width = w;
			height = h;
			GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(real, "mRenderer");
			real.queueEvent(() -> {
				// Android's GLSurfaceView passes the renderer a live GL10 and EGLConfig and also
				// calls onDrawFrame for each frame. This stub passes null for both arguments and
				// calls only onSurfaceCreated and onSurfaceChanged, so a renderer run here must
				// not rely on those arguments or on frames being drawn.
				if (!created) renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, w, h);
			});
		});
	}

	@Implementation
	protected void loadUrl(String url, String mime) throws ReaderViewException {
		try {
			book = new Book(url);
		} catch (Exception e) {
			ReflectionHelpers.callInstanceMethod(real, "handleError", ClassParameter.from(String.class, "E_BAD_DOCUMENT " + e.getMessage()));
			throw new ReaderViewException(String.valueOf(e));
		}
		book.scale = scale;
		reloadSurface(real.getWidth(), real.getHeight());
		chapter = offset = 0;
		info = ReflectionHelpers.callConstructor(DocumentInfo.class, ClassParameter.from(String.class, url));
		((ShadowDocumentInfo) Shadow.extract(info)).book = book;
	}

	@Implementation
	protected DocumentInfo getLoadedDocumentInfo() { return info; }

	@Implementation
	protected void reloadSurface(int w, int h) {
		if (book == null) return;
		if (w > 0 && h > 0) { book.w = w; book.h = h; }
		book.layout();
	}

	@Implementation
	protected void setDefaultFontSizeNative(double size) {
		book.fs = size;
		book.layout();
	}

	@Implementation
	protected void loadEpubSettingsNative(String url, String mime, String css, boolean showpg, double margin, double size) {
		if (size > 0) book.fs = size;
		book.margin = margin;
		book.layout();
	}

	@Implementation
	protected int getCurrentPageNative() { return book == null ? -1 : book.page(chapter, offset); }

	@Implementation
	protected void goToPageNative(int page) {
		int[] p = book.pos(page);
		chapter = p[0];
		offset = p[1];
	}

	@Implementation
	protected boolean nextScreenNative() {
		int p = getCurrentPageNative();
		boolean move = p >= 0 && p + 1 < book.pages();
		if (move) goToPageNative(p + 1);
		return move;
	}

	@Implementation
	protected boolean previousScreenNative() {
		int p = getCurrentPageNative();
		if (p > 0) goToPageNative(p - 1);
		return p > 0;
	}

	@Implementation
	protected boolean IsBookTerminatedNative() { return book != null && getCurrentPageNative() == book.pages() - 1; }

	@Implementation
	protected String getBookmarkNative() {
		int[] p = book.pos(getCurrentPageNative());
		return Book.bookmark(p[0], p[1]);
	}

	@Implementation
	protected void goToBookmarkNative(String bookmark) {
		int[] p = book.parse(bookmark);
		if (p != null) { chapter = p[0]; offset = p[1]; }
	}

	@Implementation
	protected int pageOfBookmarkNative(String bookmark) {
		int[] p = book.parse(bookmark);
		return p == null ? 0 : book.page(p[0], p[1]);
	}

	@Implementation
	protected String touchNative(int x, int y) {
		int o = book.at(getCurrentPageNative(), x, y);
		for (Object[] l : book.links) {
			if ((Integer) l[0] != chapter || o < (Integer) l[1] || o >= (Integer) l[2]) continue;
			String href = (String) l[3];
			int[] p = href.matches("[a-zA-Z][\\w+.-]*:.*|www\\..*") ? null : book.locate(Book.resolve(Book.dir(book.hrefs.get(chapter)), href));
			if (p != null) { chapter = p[0]; offset = p[1]; }
			return href;
		}
		return null;
	}

	@Implementation
	protected int highlightNative1(int x0, int y0, int x1, int y1, ReaderView.HighlightInfo hi) {
		int page = getCurrentPageNative(), a = book.at(page, x0, y0), b = book.at(page, x1, y1), c = book.pos(page)[0];
		String t = book.text.get(c);
		ReflectionHelpers.setField(hi, "text", t.substring(Math.min(a, b), Math.min(t.length(), Math.max(a, b) + 1)));
		ReflectionHelpers.setField(hi, "startBookmark", Book.bookmark(c, Math.min(a, b)));
		ReflectionHelpers.setField(hi, "endBookmark", Book.bookmark(c, Math.max(a, b)));
		return 0;
	}

	@Implementation
	protected int[] getBoxCoordinatesNative(String start, String end) {
		int[] s = book.parse(start), e = book.parse(end);
		return s == null || e == null || s[0] != e[0] ? new int[4] : book.box(getCurrentPageNative(), s[0], s[1], e[1]);
	}
}
