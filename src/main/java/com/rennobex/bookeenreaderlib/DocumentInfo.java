package com.rennobex.bookeenreaderlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.rennobex.bookeenreaderlib.annot.AnnotationEntry;
import com.rennobex.bookeenreaderlib.annot.AnnotationSerializer;
import com.rennobex.bookeenreaderlib.annot.AnnotationSet;
import com.rennobex.bookeenreaderlib.annot.AnnotationXMLParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Document metadata accessible methods
 */
public class DocumentInfo {

	/**
	 * Shared by every instance. Nothing in this class acquires it.
	 */
	public static final ReentrantLock mLock = new ReentrantLock();

	static {
		// Runs when the class is first initialised. If the library cannot be loaded, class
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("bookeenreader");
	}
	
	/**
	 * Only its owning DocumentInfo references this object, so both become unreachable together.
	 * finalize() then releases the native side, and destroy() skips the release if it was already
	 * done explicitly.
	 */
	private static class Finalizer {

		private DocumentInfo mDocInfo;
		
		public Finalizer(DocumentInfo docInfo) {

			mDocInfo = docInfo;
		}

		@Override
		protected void finalize() {
			
			try {
				super.finalize();
			}
			catch (Throwable t) {
				// ignored
			}
			mDocInfo.destroy();
		}
	}

	private String url;
	private int docInfoPtr = 0; // used internally in C code
	private Bitmap cover;

	private boolean isCoverReady = false;
	private boolean isReleased = false;

	private Finalizer mFinalizer = null;
	
	private static final String TAG = "DocumentInfo";

	private static final String ANNOTATIONS_FOLDER = "annot/";

	public DocumentInfo(Context context, String url, String contentType) throws DocInfoException {

		this.url = url;
		// Native init runs before the Finalizer exists, so if it throws, no finalizer will later
		// call release() on an uninitialised object.
		nativeInit(url, contentType, context.getAssets());

		mFinalizer = new Finalizer(this);
	}
	
	private DocumentInfo(String url) {
		
		this.url = url;
		
		mFinalizer = new Finalizer(this);
	}

	private native void nativeInit(String url, String contentType, AssetManager assets) throws DocInfoException;
	private native void release();
	private native void loadCoverNative(Bitmap bitmap) throws DocInfoException;

	public boolean isCoverReady() {

		return isCoverReady;
	}

	public Bitmap getCover() {

		return cover;
	}

	public interface ReadyCallback {

		public void coverReady(DocumentInfo doc);
	}

	private ReadyCallback mCallback;

	public void loadCover(ReadyCallback cb) throws DocInfoException {
		
		// The default cover size is 158 × 256 pixels.
		loadCover(cb, 158, 256);
	}

	/**
	 * Each call allocates a fresh ARGB_8888 bitmap at 4 bytes per pixel, 158 × 256 × 4 = 161792
	 * bytes by default. isCoverReady() stays false until callback() runs.
	 */
	public void loadCover(ReadyCallback cb, int w, int h) throws DocInfoException {
		
		isCoverReady = false;
		mCallback = cb;
		cover = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		loadCoverNative(cover);
	}

	/**
	 * The flag is set before notifying, so the listener already sees isCoverReady() as true.
	 */
	private void callback() {

		isCoverReady = true;

		if (mCallback != null) {
			mCallback.coverReady(this);
		}
	}

	public String getURL() {

		return url;
	}
	
	/**
	 * Idempotent: only the first call reaches the native release().
	 */
	public void destroy() {

		if (!isReleased) {
			release();
			isReleased = true;
		}
	}

	
	/**
	 * Get File path to annotation file.
	 * If annotation file doesn't exist
	 * method returns a reference to 
	 * a file which will be created
	 * later if annotation is added for
	 * current document
	 * @return annotation file
	 */
	protected File getAnnotationFilePath() {
		
		// Path to a file
		File file;
		
		// Name of publications folder
		String pubFolder = RMSDKSettings.getPubFolder();
		
		// Actual folder name
		String actualFolder;
		
		if (url.startsWith(Uri.fromFile(new File(pubFolder)) + "/")) {

			int length = Uri.fromFile(new File(pubFolder)).toString().length();
			actualFolder = url.substring(length);
		}
		else {
			
			// Otherwise only the last path segment is kept, with its leading "/":
			// ".../y/book.epub" gives "/book.epub".
			int index = url.lastIndexOf("/");
			actualFolder = url.substring(index);
		}
		
		int index = actualFolder.lastIndexOf(".");
		// Check if file name don't have extension at all
		// or extension exists
		file = (index >= 0) ? 
				
				// Change extension for annotation files (.annot)
				new File(pubFolder + ANNOTATIONS_FOLDER + 
						 actualFolder.substring(0, index) + ".annot") :
					 
				// We don't have extension, just add ".annot"
				new File(pubFolder + ANNOTATIONS_FOLDER + actualFolder + ".annot");
		
		return file;
	}

	/**
	 * Save annotation set for current document
	 * 
	 * @param annotationEntries Annotation entries
	 * @throws IOException 
	 */
	public void saveAnnotations(List<AnnotationEntry> annotationEntries) throws IOException {
		
		AnnotationSet annotationSet = new AnnotationSet();
		// getTitle() is native and needs a document that has not been released.
		annotationSet.setDcTitle(getTitle());

		// Set annotation date to current date
		// if empty
		for (AnnotationEntry entry: annotationEntries) {

			if (entry.getAnnotDate() == null) {
			
				entry.setAnnotDate(new Date().toGMTString());
			}
		}

		annotationSet.setAnnotations(annotationEntries);
		
		File annotationFile = getAnnotationFilePath();
		
		// Create annotation folder if it
		// doesn't exist yet
		File parentFolder = annotationFile.getParentFile();
		parentFolder.mkdirs();
		
		annotationFile.createNewFile();
		
		// FileWriter truncates the file, so the list passed in must hold every entry, not just new
		// ones. It writes in the platform default charset.
		FileWriter annotationFileWriter = new FileWriter(annotationFile);
		
		// Serialize annotation set to string
		// and write it to annot file
		try {
			annotationFileWriter.write(AnnotationSerializer.serialize(annotationSet));
			annotationFileWriter.flush();
		} finally {
			annotationFileWriter.close();
		}
	}

	/**
	 * Save bookmark
	 * @param location Bookmark location
	 * @throws IOException 
	 */
	public void saveBookmark(String location) throws IOException {
		
		AnnotationEntry annotationEntry = new AnnotationEntry();

		// We have to set only start location
		annotationEntry.setFragmentStartLocation(location);
		
		// Get all annotation entries
		List<AnnotationEntry> annotationEntries = getAnnotations();
		// Add new entry
		annotationEntries.add(annotationEntry);
		saveAnnotations(annotationEntries);
	}
	
	/**
	 * Save highlight annotation
	 * @param startLocation Start location
	 * @param endLocation End location
	 * @param text Fragment text
	 * @throws IOException 
	 */
	public void saveHighlight(String startLocation, String endLocation, String text) throws IOException {

		AnnotationEntry annotationEntry = new AnnotationEntry();

		annotationEntry.setFragmentStartLocation(startLocation);
		annotationEntry.setFragmentEndLocation(endLocation);
		// Text is stored form-URL-encoded in the platform default charset (spaces become "+"), so
		// readers must decode it.
		annotationEntry.setFragmentText(URLEncoder.encode(text));
		
		// Get all annotation entries
		List<AnnotationEntry> annotationEntries = getAnnotations();
		// Add new entry
		annotationEntries.add(annotationEntry);
		saveAnnotations(annotationEntries);		
	}
	
	/**
	 * Save text annotation
	 * @param startLocation Start location
	 * @param endLocation End location
	 * @param fragmentText The text selected for annotation
	 * @param text Annotation text
	 * @throws IOException 
	 */
	public void saveTextAnnotation(String startLocation, String endLocation, 
			String fragmentText, String text) throws IOException {

		AnnotationEntry annotationEntry = new AnnotationEntry();

		annotationEntry.setFragmentStartLocation(startLocation);
		annotationEntry.setFragmentEndLocation(endLocation);
		annotationEntry.setFragmentText(URLEncoder.encode(fragmentText));
		annotationEntry.setContentText(URLEncoder.encode(text));
		
		// Get all annotation entries
		List<AnnotationEntry> annotationEntries = getAnnotations();
		// Add new entry
		annotationEntries.add(annotationEntry);
		saveAnnotations(annotationEntries);
	}
	
	/**
	 * Get all document annotations
	 * @return List of annotation entries or new empty list
	 * if there is no annotations
	 */
	public List<AnnotationEntry> getAnnotations() {

		List<AnnotationEntry> annotationEntries;
		
		// Check if we have annotation file
		// for current document
		File annotationFile = getAnnotationFilePath();
		
		// If we have
		if (annotationFile.exists()) {
			
			// Parse annotation file
			AnnotationXMLParser annotationParser = new AnnotationXMLParser(annotationFile);
			AnnotationSet annotationSet = annotationParser.getResult();
			annotationEntries = annotationSet.getAnnotations();
		}
		else {
		
			// Generate empty annotation entries list
			annotationEntries = new LinkedList<AnnotationEntry>();			
		}
		
		// Callers append to this list and pass it back to saveAnnotations.
		return annotationEntries;
	}

	public native String getAuthor();
	public native String getTitle();
	public native String getPublisher();
	public native String getRights();
	public native String getLanguage();
	public native int getPageCount();
	public native SearchResult[] findText(String search);

	/**
	 * The private constructor keeps Java code from creating instances. The fields are filled from
	 * native code.
	 */
	public static class SearchResult {

		private String text;
		private int page;
		private String bookmark;

		private SearchResult() {

			// JNI...
		}

		public String getText() {

			return text;
		}

		public int getPage() {

			return page;
		}

		public String getBookmark() {

			return bookmark;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public void setBookmark(String bookmark) {
			this.bookmark = bookmark;
		}

		@Override
		public String toString() {

			// Locale.US keeps the %d output in ASCII digits whatever the device locale.
			return String.format(Locale.US, "{%s, %d, %s}", text, page, bookmark);
		}
	}

	public static class TOCRecord {

		private String title;
		private int level;
		private String bookmark;
		private int page;

		private TOCRecord() {

			// JNI...
		}

		public int getLevel() {

			return level;
		}

		public String getTitle() {

			return title;
		}

		public String getBookmark() {

			return bookmark;
		}

		public int getPage() {

			return page;
		}

		@Override
		public String toString() {

			// Locale.US keeps the %d output in ASCII digits whatever the device locale.
			return String.format(Locale.US, "{%d, %s, %s, %d}", level, title, bookmark, page);
		}
	}

	public native TOCRecord[] getTOC();
}
