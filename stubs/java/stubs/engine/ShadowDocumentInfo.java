// Stand-in for the native side of DocumentInfo (bookeenreader): metadata, pages, TOC, search and a
// placeholder cover from the Book model, shared with the ReaderView that loaded it.
package stubs.engine;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rennobex.bookeenreaderlib.DocInfoException;
import com.rennobex.bookeenreaderlib.DocumentInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@Implements(value = DocumentInfo.class)
public class ShadowDocumentInfo {
	@RealObject private DocumentInfo real;
	Book book;

	@Implementation
	protected void nativeInit(String url, String contentType, AssetManager assets) throws DocInfoException {
		try {
			book = new Book(url);
		} catch (Exception e) {
			throw new DocInfoException(String.valueOf(e));
		}
	}

	@Implementation
	protected void loadCoverNative(Bitmap bitmap) {
		bitmap.eraseColor(0xff5a7d9a);
		Paint p = new Paint();
		p.setColor(0xfff4efe6);
		new Canvas(bitmap).drawRect(bitmap.getWidth() / 8f, bitmap.getHeight() / 4f, bitmap.getWidth() * 7 / 8f, bitmap.getHeight() / 2f, p);
		ReflectionHelpers.callInstanceMethod(real, "callback");
	}

	@Implementation
	protected String getAuthor() { return book.author; }

	@Implementation
	protected String getTitle() { return book.title; }

	@Implementation
	protected String getPublisher() { return book.publisher; }

	@Implementation
	protected String getRights() { return book.rights; }

	@Implementation
	protected String getLanguage() { return book.language; }

	@Implementation
	protected int getPageCount() { return book.pages(); }

	@Implementation
	protected DocumentInfo.SearchResult[] findText(String search) {
		List<Object[]> hits = book.find(search);
		DocumentInfo.SearchResult[] out = new DocumentInfo.SearchResult[hits.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = ReflectionHelpers.callConstructor(DocumentInfo.SearchResult.class);
			out[i].setText((String) hits.get(i)[0]);
			out[i].setPage((Integer) hits.get(i)[1]);
			out[i].setBookmark((String) hits.get(i)[2]);
		}
		return out;
	}

	@Implementation
	protected DocumentInfo.TOCRecord[] getTOC() {
		List<Object[]> toc = book.contents();
		DocumentInfo.TOCRecord[] out = new DocumentInfo.TOCRecord[toc.size()];
		String[] fields = {"title", "level", "bookmark", "page"};
		for (int i = 0; i < out.length; i++) {
			out[i] = ReflectionHelpers.callConstructor(DocumentInfo.TOCRecord.class);
			for (int f = 0; f < 4; f++) ReflectionHelpers.setField(out[i], fields[f], toc.get(i)[f]);
		}
		return out;
	}
}
