/*
 * Hosts a native document renderer inside a GLSurfaceView, and every native call runs on the GL
 * thread through queueEvent. Synchronous queries block the caller on a Semaphore that the GL
 * thread releases after it stores its answer in a shared volatile result field. ReaderView.initDpi
 * must run before any constructor, and setUrl must be called before the surface is created,
 * because onSurfaceCreated loads that URL. The EPUB setters only record style fields.
 * loadEpubSettings then turns those fields into CSS through generateCSS and reloads the document
 * with it.
 */
package com.rennobex.bookeenreaderlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ReaderView extends GLSurfaceView {

	private static final String TAG = "libbookeenreader";

	/**
	 * Receives document events. handleLoadingError, viewCreated and onURLReceived are called from
	 * the GL renderer thread, not the UI thread.
	 */
	public interface Callback {
		public String getPDFPassword();
		public void getEpubCredentials(String key);
		public void handleError(String errorMessage);
		public void handleLoadingError(int reason); 
		public void viewCreated(ReaderView rv);
		void onURLReceived(String url);
	}

	public interface onHighlightTermEnd {
		public void onEnd();
	}

	/**
	 * Carries the text and bookmarks of a highlighted range. Java code here never assigns these
	 * fields after construction; highlight passes an instance to highlightNative1.
	 */
	public static class HighlightInfo {
		private String text;
		private String startBookmark;
		private String endBookmark;
		
		public HighlightInfo() {
			super();
			this.text 		   = null;
			this.startBookmark = null;
			this.endBookmark   = null;
		}
			
		public String getText() {
			return text;
		}
		
		public String getStartBookmark() {
			return startBookmark;
		}
		
		public String getEndBookmark() {
			return endBookmark;
		}
		
		public String toString() {
			return String.format("{%s, %s, %s}", text, startBookmark, endBookmark);
		}
	}

    /**
     * Holds -1 until initDpi stores the display's horizontal density. init throws while it is
     * still negative, so initDpi must come before any ReaderView is built.
     */
    private static double dpi = -1;

    public static void initDpi(Activity activity) {
    	DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	dpi = dm.xdpi;
    }

	static {
		// Loads the native library when the class is initialised, before any native method below
		// can be called.
		System.loadLibrary("bookeenreader");
	}

	/*
	 * text align
	 */
	/** align left */
	public static final short LEFT    = 1;
	/** align right */
	public static final short RIGHT   = 2;
	/** align center */
	public static final short CENTER  = 3;
	/** justify */
	public static final short JUSTIFY = 4;

	/** thin line height */
	public static final float THIN   = 0.9f;
	/** normal line height */
	public static final float NORMAL = 1.0f;
	/** double line height */
	public static final float DOUBLE = 2.0f;

	private static final String FONT_CSS_TEMPLATE = "@font-face {font-family:bookeenfont; font-weight:%s; font-style:%s;src:url(\"%s\")}";

	private String mUrl;
	private String mMimeType;
	private boolean isUrlLoaded;
	private Callback mCallback;
	private Finalizer mFinalizer;
	private int hostPtr;

	/**
	 * Set by handleLoadingError or by a failed loadUrl, and cleared only by setUrl. While it is
	 * set, onSurfaceCreated skips initGL.
	 */
	private boolean m_DocError = false;
	private int m_Count = 0;

	/**
	 * These fields pass results from the GL thread to the blocked caller. They are volatile so the
	 * value written before sema.release is seen after sema.acquire. Because the getters are
	 * synchronized on this view, only one of them uses these fields at a time.
	 */
	private volatile String 	stringRes;
	private volatile boolean 	booleanRes = false;
	private volatile boolean 	bisterminated = false;
	private volatile boolean 	bDocIsOk = false;
	private volatile int 		intRes;
	private volatile int []		intArrayRes;
	private volatile double 	doubleRes;

	/**
	 * Last surface size seen by onSurfaceChanged, starting at 0. loadEpubSettings reuses it to
	 * reload the surface at the current size.
	 */
	private int mW;
	private int mH;

	private String bookmark;

	/** text color */
	private int textColor = -1;

	/** background color */
	private int backgroundColor = -1;

	/** align */
	private short textAlign = -1;

	/** interlining */
	private float lineHeight = -1;

	/** show page numbers */
	private boolean showPageNum = false;

	/** margins */
    private boolean isMarginSet = false;
	private double margins = -1;

	/** used font */
	private RMSDKSettings.Font fontFamily;

	/** font size */
	private double fontSize = -1;

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReaderView(Context context) {
		super(context);
		init();
	}

	/**
	 * Returns an empty string when no callback is registered.
	 */
	protected String getPDFPassword() {
		if (mCallback != null)
			return mCallback.getPDFPassword();
		else
			return "";
	}

	protected void getEpubCredentials(String key) {
		if (mCallback != null)
			mCallback.getEpubCredentials(key);
	}

	protected void handleError(String errorMessage) {
		if (mCallback != null)
			mCallback.handleError(errorMessage);
	}

	/**
	 * Ignores the reason code and only sets m_DocError. Listeners hear about the failure through
	 * onSurfaceCreated, which always reports reason 3.
	 */
	protected void handleLoadingError(int reason) {
		m_DocError = true;
	}

	/**
	 * Loads nothing by itself. It clears isUrlLoaded and m_DocError so that the next
	 * onSurfaceCreated loads this URL.
	 */
	public synchronized void setUrl(String url, String mimeType) {
		mUrl = url;
		mMimeType = mimeType;
		isUrlLoaded = false;
		m_DocError = false;
	}

	public synchronized void setCallback(Callback c) {
		mCallback = c;
	}

    /**
     * Queues the page turn and blocks until the GL thread stores the result. The semaphore is
     * released before the repaint, so the caller does not wait for the redraw. If called on the GL
     * thread itself, it would deadlock, because the queued event cannot run until this call
     * returns. An interrupt ends the wait, and the method then returns whatever booleanRes already
     * holds.
     */
    public synchronized boolean nextScreen() {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
	    		booleanRes = nextScreenNative();
	    		sema.release();
	    		repaint();
	    		requestRender();
    }});

	try {
		sema.acquire();
	} catch (InterruptedException e) {
	}
	return booleanRes;
	}

    public synchronized boolean previousScreen() {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
	    		booleanRes = previousScreenNative();
	    		sema.release();
	    		repaint();
	    		requestRender();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
    	return booleanRes;
	}

	/**
	 * Stores the size so loadEpubSettings can pass it on later, then applies it on the GL thread.
	 * The view redraws only when brender is true.
	 */
	public void setDefaultFontSize(final double fontSize, final boolean brender) {
		this.fontSize = fontSize;
		queueEvent(new Runnable()  {
		    public void run()     {
		    	setDefaultFontSizeNative(fontSize);
			    if (brender) {
			    	repaint();
			        requestRender();
			    }
    }});
	}

	/**
	 * Waits for the GL thread to read the current position as a bookmark string.
	 */
	public synchronized String getBookmark() {
		final  Semaphore sema =new Semaphore(0);
		queueEvent(new Runnable()  {
		    public void run()     {
	    		stringRes = getBookmarkNative();
	    		sema.release();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return stringRes;
	}

	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}

	/**
	 * Only the first varargs callback is used. It runs on the GL thread after the render request,
	 * and nothing is called when no callback is given.
	 */
	public void goToBookmark(final String bookmark, final onHighlightTermEnd... callback) {
		this.bookmark = bookmark;
    	queueEvent(new Runnable() {
	        public void run() {
	        	goToBookmarkNative(bookmark);
	        	repaint();
	        	requestRender();
	        	if (callback.length > 0)
		        	callback[0].onEnd();
            }
        });
	}

	public void fitPage() {
		queueEvent(new Runnable()  {
			public void run() {
		    	fitPageNative();
		    	repaint();
		    	requestRender();
    		}
		});
	}

	public void fitWidth() {
		queueEvent(new Runnable()  {
			public void run() {
		    	fitWidthNative();
		    	repaint();
		    	requestRender();
    		}
		});
	}

	/**
	 * Because releaseNative is queued, it runs after any events already waiting on the GL thread.
	 */
	public void release() {
		queueEvent(new Runnable()  {
			public void run() {
		    	releaseNative();
    		}
		});
	}


	public void goToBegin() {
		queueEvent(new Runnable() {
	        public void run() {
	        	goToBeginNative();
	        	repaint();
	        	requestRender();
	        }
	    });
	}

	public void goToEnd() {
		queueEvent(new Runnable() {
	        public void run() {
	        	goToEndNative();
	        	repaint();
	        	requestRender();
	        }
	    });
	}

	/**
	 * Waits for the native default font size, which may differ from the value cached in fontSize.
	 */
	public synchronized double getDefaultFontSize() {
		final  Semaphore sema =new Semaphore(0);
		queueEvent(new Runnable()  {
		    public void run()     {
	    		doubleRes = getDefaultFontSizeNative();
	    		sema.release();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return doubleRes;
	}

    /**
     * Like goToBookmark, this calls only callback[0], on the GL thread, once the term is
     * highlighted.
     */
    public void highlightTerm(final String term, final onHighlightTermEnd... callback) {
		queueEvent(new Runnable()  {
		    public void run()     {
	    		highlightTermNative(term);
	    		repaint();
	    		requestRender();
	        	if (callback.length > 0)
	    		callback[0].onEnd();
    }});
	}

    public void showEpubPageNumbers(boolean value) {
    	showPageNum = value;
    }

    public void removeAllHighlightedTerms() {
		queueEvent(new Runnable()  {
		    public void run()     {
	    		removeAllHighlightedTermsNative();
    }});
	}

    /**
     * Only a positive value counts as a set margin. Zero or a negative value keeps the number but
     * clears isMarginSet.
     */
    public void setEpubMargins(double value) {
    	margins = value;
    	if (0.0 < value) {
    		isMarginSet = true;
    	} else {
    		isMarginSet = false;
    	}
    }

    public void setEpubBackgroundColor(int value) {
    	backgroundColor = value;
    }

    private String generateCSS() {
		StringBuilder cssFile = new StringBuilder();
		StringBuilder settings = new StringBuilder();
		StringBuilder fontSettings = new StringBuilder();

		if (fontFamily != null) {
			if (fontFamily.getNormalPath() != null) {
				fontSettings.append(String.format(FONT_CSS_TEMPLATE, "normal", "normal", fontFamily.getNormalPath()));
			}

			if (fontFamily.getBoldPath() != null) {
				fontSettings.append(String.format(FONT_CSS_TEMPLATE, "bold", "normal", fontFamily.getBoldPath()));
			}

			if (fontFamily.getItalicPath() != null) {
				fontSettings.append(String.format(FONT_CSS_TEMPLATE, "normal", "italic", fontFamily.getItalicPath()));
			}

			if (fontFamily.getBoldItalicPath() != null) {
				fontSettings.append(String.format(FONT_CSS_TEMPLATE, "bold", "italic", fontFamily.getBoldItalicPath()));
			}
			fontSettings.append("body {font-family:bookeenfont;}");
		}

		String marginS = null;

		if (!showPageNum && isMarginSet) {
			marginS =  "margin: 0px 0px 0px 0px;";
		}

        int pageLabelMarginRight = 40;

        if (showPageNum && !isMarginSet) {
            margins = 2;
            marginS =  String.format(Locale.US, "margin: 0px %dpx 0px 0px;", pageLabelMarginRight);
        }

		if (showPageNum && isMarginSet) {
            if (pageLabelMarginRight < margins) {
            	pageLabelMarginRight = ((int) margins) - 2;
            }
			marginS =  String.format(Locale.US, "margin: 0px %dpx 0px 0px;", pageLabelMarginRight);
		}

		// Colours are written only when non-negative, so the -1 default is skipped. For example,
		// 0x336699 becomes color: #336699.
		if (-1 < textColor) {
			settings.append(String.format(" color: #%06x;", textColor));
		}

		switch (textAlign) {
		case LEFT:
			settings.append(" text-align:left;");
			break;
		case RIGHT:
			settings.append(" text-align:right;");
			break;
		case CENTER:
			settings.append(" text-align:center;");
			break;
		case JUSTIFY:
			settings.append(" text-align:justify;");
			break;
		default:
			break;
		}

		// Values of zero or less and values between 0.99 and 1.01 add nothing. NORMAL therefore
		// keeps the publisher's spacing, THIN writes line-height:0.9 and DOUBLE writes
		// line-height:2.0.
		if (0.0f < lineHeight && (lineHeight < 0.99f || 1.01f < lineHeight)) {
			settings.append(String.format(Locale.US, " line-height:%.1f;", lineHeight));
		}


		cssFile.append(fontSettings);

		cssFile.append(" body{");

		if (marginS != null) {
			cssFile.append(marginS);
		}

		if (-1 < backgroundColor) {
			cssFile.append(String.format(" background-color: #%06x;", backgroundColor));
		}
		cssFile.append(settings);
		cssFile.append('}');

		cssFile.append(" p{");
		cssFile.append(settings);
		cssFile.append("}");

        return cssFile.toString();
	}

    public void setEpubTextColor(int value) {
		textColor = value;
	}

	public void setEpubTextAlign(short value) {
		textAlign = value;
	}

	public void setEpubInterlining(float value) {
		lineHeight = value;
	}

	public void setEpubFont(RMSDKSettings.Font font) {
        fontFamily = font;
	}

	/**
	 * Puts the style fields back to the values generateCSS skips. fontSize is not reset, and
	 * nothing is applied until loadEpubSettings runs.
	 */
	public void resetEpubToPublishersFormatting() {
		textColor = -1;
		backgroundColor = -1;
		textAlign = -1;
		lineHeight = -1;
		showPageNum = false;
		isMarginSet = false;
		margins = -1;
		fontFamily = null;
	}

	/**
	 * On the GL thread, this saves the current bookmark, reloads the document with freshly
	 * generated CSS, and rebuilds the surface at the last known size. It then returns to the saved
	 * bookmark, because the reload changes the pagination. A ReaderViewException is only logged,
	 * and the surface reload and bookmark jump still run.
	 */
	public void loadEpubSettings(final boolean brender) {
    	queueEvent(new Runnable() {
	        public void run() {
                String bm = null;
                try {
                    bm = getBookmarkNative();
                    loadEpubSettingsNative(mUrl, mMimeType, generateCSS(), showPageNum, margins, fontSize);
                } catch (ReaderViewException e) {
                    Log.e(TAG, "loadEpubSettings: ", e);
                }

                long id = Thread.currentThread().getId();
                Log.i(TAG, "loadEpubSettings Thread # " + id	+ " is doing this task");
                Log.i(TAG, "mH = " + mH + " mW = " + mW);
                Log.d(TAG, "loadEpubSettings m_Count " + (++m_Count));
                reloadSurface(mW, mH);
                if (bm != null) {
                	goToBookmarkNative(bm);
                }
                if (brender)
                {
					repaint();
					requestRender();
                }
            }
        });
	}

	/**
	 * nativeInit runs before the renderer is attached, so the native side has the density before
	 * any surface callback. RENDERMODE_WHEN_DIRTY draws a frame only on requestRender, which is
	 * why each state-changing event ends by calling it.
	 */
	private void init() {
	    if (dpi < 0) {
	        throw new IllegalStateException("Please, call ReaderView.initDpi first");
	    }
	    nativeInit(dpi);
	    getHolder().setFormat(PixelFormat.RGB_888);
		mFinalizer = new Finalizer(this);
		setRenderer(new ReaderRenderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	private Surface getSurface() {
		return getHolder().getSurface();
	}

	public void repaintView() {
		queueEvent(new Runnable()  {
		    public void run()     {
	    		repaint();
	    		requestRender();
    }});
	}

	/**
	 * Requests a frame without calling repaint, unlike the page navigation methods.
	 */
	public void scroll(final float distanceX, final float distanceY) {
		queueEvent(new Runnable()  {
		    public void run()     {
    		scrollNative(distanceX, distanceY);
    		requestRender();
    }});
	}

    public synchronized boolean IsBookTerminated() {
    	final  Semaphore sema =new Semaphore(0);
		queueEvent(new Runnable()  {
		    public void run()     {
	    		bisterminated = IsBookTerminatedNative();
	    		sema.release();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return bisterminated;
	}

	/**
	 * Returns true when the native hit test finds a link at (x, y). The URL is trimmed, and
	 * onURLReceived is called on the GL thread after the semaphore is released, so touch may
	 * return before the callback runs.
	 */
	public synchronized boolean touch(final int x, final int y) {
    	final  Semaphore sema =new Semaphore(0);
    	booleanRes = false;
		queueEvent(new Runnable()  {
		    public void run()     {
		    	String url = touchNative(x, y);
		    	if (url != null) {
		    		url = url.trim();
		    		booleanRes = true;
		    	}
		    	else {
		    		booleanRes = false;
		    	}
	    		sema.release();
	    		if ((url != null) && (mCallback != null)){
	    			mCallback.onURLReceived(url);
	    		}
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
    	return booleanRes;
	}

    /**
     * Selects the screen rectangle from (x0, y0) to (x1, y1) and returns the native int result. hi
     * is handed to the native call.
     */
    public synchronized int highlight(final int x0, final int y0, final int x1, final int y1, final HighlightInfo hi) {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	intRes = highlightNative1(x0, y0, x1, y1, hi);
	    		sema.release();
	    		repaint();
	    		requestRender();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return intRes;
	}

	public void goToPage(final int page) {
    	queueEvent(new Runnable()  {
		    public void run()     {
	    		goToPageNative(page);
	    		repaint();
	    		requestRender();
    }});
	}

	public synchronized int getCurrentPage() {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	intRes = getCurrentPageNative();
	    		sema.release();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return intRes;
	}

	/**
	 * Waits for the native coordinates of the range between two bookmarks.
	 */
	public synchronized int [] getBoxCoordinates(final String start, final String end) {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	intArrayRes = getBoxCoordinatesNative(start, end);
	    		sema.release();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return intArrayRes;
	}

    /**
     * Waits for the page number that contains the given bookmark.
     */
    public synchronized int pageOfBookmark(final String bookmark) {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	intRes = pageOfBookmarkNative(bookmark);
	    		sema.release();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return intRes;
	}

    /**
     * Highlights the range between two bookmarks and returns the native int result, redrawing
     * after the caller is released.
     */
    public synchronized int highligh(final String bookmarkStart, final String bookmarkEnd) {
    	final  Semaphore sema =new Semaphore(0);
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	intRes = highlightNative2(bookmarkStart, bookmarkEnd);
	    		sema.release();
	    		repaint();
	    		requestRender();
    }});
		try {
			sema.acquire();
		} catch (InterruptedException e) {
		}
		return intRes;
	}

	/**
	 * Queued without waiting or redrawing, so the change shows at the next render.
	 */
	public void setHighlightColor(final int index, final int color) {
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	setHighlightColorNative(index, color);
    }});
	}

	public void removeHighlight(final int index) {
    	queueEvent(new Runnable()  {
		    public void run()     {
		    	removeHighlightNative(index);
    }});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		Log.i(TAG, "surfaceDestroyed");
	}

	/**
	 * Implements the GL renderer callbacks. Surface creation loads the document, a size change
	 * reloads the layout, and each frame copies the native buffer to the screen.
	 */
	private class ReaderRenderer implements Renderer {

		public void onDrawFrame(GL10 gl) {
			refreshGLBuffer();
			Log.i(TAG, "ReaderView.onDrawFrame");
		}

		/**
		 * mW and mH start at 0, so the first call always reloads. Rotating from 800x600 to 600x800
		 * reloads as well, while a repeat of the same size does nothing.
		 */
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			// reload only when the size changed
			if ((mW ==w && mH == h))
				return;
			long id = Thread.currentThread().getId();
			Log.i(TAG, "onSurfaceChanged Thread # " + id	+ " is doing this task");
			Log.d(TAG, "onSurfaceChanged m_Count " + (++m_Count));
			Log.i(TAG, ">>onSurfaceChanged");
			mW = w;
			mH = h;
			Log.i(TAG, ">>Surface Size mW = " + mW +" mh= " + mH);
			Log.i(TAG, ">>reloadSurface");
			reloadSurface(w, h);
			Log.i(TAG, "<<reloadSurface");
			Log.i(TAG, ">>repaint");
			repaint();
			Log.i(TAG, "<<repaint");
			Log.i(TAG, "<<onSurfaceChanged");
		}

		/**
		 * Loads the document only once per setUrl. viewCreated is sent only on the creation that
		 * actually loaded the URL, not on later surface re-creations.
		 */
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.i(TAG, "surfaceCreated");
			boolean callCallback = false;
			if (!isUrlLoaded) {
				try {
					loadUrl(mUrl, mMimeType);
					isUrlLoaded = true;
					callCallback = true;
				} catch (ReaderViewException e) {
					Log.w(TAG, "onSurfaceCreated Exception", e);
					m_DocError = true;
				}
			}
			// Once m_DocError is set, every later surface creation reports reason 3 and skips
			// initGL, until the next setUrl.
			if (m_DocError) {
				if (mCallback != null)
					mCallback.handleLoadingError(3);
			}
			else {
				initGL();
				if (callCallback && (mCallback != null)) {
					Log.i(TAG, ">>callCallback && mCallback != nul");
					mCallback.viewCreated(ReaderView.this);
					Log.i(TAG, "<<callCallback && mCallback != nul");
				}
			}
		}
	}

	/**
	 * Only mFinalizer refers to this object, so it becomes finalizable together with its view. Its
	 * finalize then queues the native release.
	 */
	private static class Finalizer {

		private ReaderView mReaderView;

		public Finalizer(ReaderView readerView) {
			mReaderView = readerView;
		}

		@Override
		protected void finalize() {
			try {
				super.finalize();
				Log.i(TAG, "finalize");
			} catch (Throwable e) {
				// ignore
			}
			mReaderView.release();
		}
	}

	/**
	 * These are implemented in the bookeenreader library loaded above. ReaderView calls them only
	 * from events on the GL thread, except getLoadedDocumentInfo and pageOfBookmarkNative, which
	 * are public and can be called directly.
	 */
	private native void		loadUrl(String url, String mime_type) throws ReaderViewException;
    public native DocumentInfo getLoadedDocumentInfo();
	private native void		nativeInit(double dpi);
	private native void		releaseNative();
	private native void		reloadSurface(int w, int h);
	private native void		refreshGLBuffer();
	private native void		repaint();
	private native void		initGL();
    private native void 		scrollNative(float distanceX, float distanceY);
    private native void 		goToBookmarkNative(final String bookmark);
    private native void 		goToPageNative(final int page);
    private native String 	touchNative(int x, int y);
    private native boolean 	nextScreenNative();
    private native boolean 	previousScreenNative();
    private native void 		fitPageNative();
    private native void 		fitWidthNative();
    private native String 	getBookmarkNative();
    private native void 		setDefaultFontSizeNative(double fontSize);
    private native void 		goToBeginNative();
    private native void 		goToEndNative();
    private native int 		getCurrentPageNative();
    private native int[] 	getBoxCoordinatesNative(String start, String end);
    public native int 		pageOfBookmarkNative(String bookmark);
    private native int 		highlightNative1(int x0, int y0, int x1, int y1, HighlightInfo hi);
    private native int 		highlightNative2(String bookmarkStart, String bookmarkEnd);
    private native double 	getDefaultFontSizeNative();
    private native void 		removeHighlightNative(int index);
    private native void 		setHighlightColorNative(int index, int color);
    private native void 		highlightTermNative(String term);
    private native void 		removeAllHighlightedTermsNative();
    private native void		loadEpubSettingsNative(String url, String mime, String css, boolean showpg, double margin, double fontsize) throws ReaderViewException;
    private native boolean   IsBookTerminatedNative();
}
