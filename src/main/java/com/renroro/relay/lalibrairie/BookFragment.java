/*
 * Hosts a ReaderView that shows either a library book looked up by database id or an external file
 * passed as a URL, and wires touch gestures, a page seekbar with a position popup, an undo button
 * and a text-selection overlay around it. newInstance stores the id or URL in the arguments, and
 * onCreateView builds the reader under DocumentInfo.mLock. Once the document is loaded the reader
 * calls viewCreated, which takes the same lock, applies the user's settings, fills the seekbar and
 * table of contents, restores the saved bookmark and sets m_bInit, which gates the delayed repaint
 * in onResume. onPause writes the position back to the books table. Selection runs from
 * onLongPress, through onPickerMoved redraws on a worker thread, to onPickerStoped on the UI
 * thread, with both picker handlers locking highlightInfo. getPDFPassword blocks its calling
 * thread on a semaphore until a permit is released, and handleError collects messages that
 * handleLoadingError shows in one dialog.
 */
package com.renroro.relay.lalibrairie;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.activity.AdobeSyncAccount;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.WelcomeActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.dialog.ErrorDialogFragment;
import com.renroro.relay.lalibrairie.dialog.PickCredentialsDialogFragment;
import com.renroro.relay.lalibrairie.dialog.PickPasswordDialogFragment;
import com.renroro.relay.lalibrairie.entities.BookContent;
import com.renroro.relay.lalibrairie.entities.RenroroBook;
import com.renroro.relay.lalibrairie.entities.RenroroMetadata;
import com.renroro.relay.lalibrairie.entities.TextSelection;
import com.renroro.relay.lalibrairie.entities.UserSettings;
import com.renroro.relay.lalibrairie.fragment.ReadingSpaceMenuFragment;
import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.rennobex.bookeenreaderlib.RMSDKSettings;
import com.rennobex.bookeenreaderlib.ReaderView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * As the ReaderView.Callback, it receives viewCreated, getPDFPassword, getEpubCredentials,
 * handleError, handleLoadingError and onURLReceived from the reader; as the OnTextSelection
 * listener, it receives picker moves from the overlay.
 */
public class BookFragment extends SherlockFragment implements ReaderView.Callback, TextSelection.OnTextSelection {

	private ReaderView bookReader;
	private GestureDetector mGestureDetector;
	/**
	 * Created with zero permits for each getPDFPassword call; onPause releases it so that a thread
	 * waiting for a password can go on.
	 */
	private Semaphore pdfPasswordDialogsemaphore;
	private View bottomMenu;
	private View undoButton;
	/**
	 * Reader bookmark taken before a jump (seekbar drag or a tap the reader handles itself); the
	 * undo button goes back to it.
	 */
	private String undoBookmark;
	private LinearLayout seekBarPopup;
	private TextView chapter;
	private TextView pageCounter;
	private List<BookContent> bookContentList;
	private ReadingSpaceMenuFragment menuFragment;
	/**
	 * True until initSeekerOffsets has measured the seekbar; onConfigurationChanged sets it again
	 * because the seekbar's width can change.
	 */
	private boolean reinitSeekbarDimentions = true;
	
	private TextSelection selection;
	private final String TAG = "BookFragment"; 
	private TextSelection.Picker previousLeftPicker;
	private TextSelection.Picker previousRightPicker;
	/**
	 * Minimum straight-line movement of either picker, in pixels, before a drag triggers a new
	 * highlight.
	 */
	private final double rehiglightDist = 5; 
	/**
	 * Last picker positions with the left picker far enough above the right one; onPickerStoped
	 * highlights from these when the final positions fail that test.
	 */
	private float lastCorrectLeftX;
	private float lastCorrectLeftY;
	private float lastCorrectRightX;
	private float lastCorrectRightY;
	private boolean isCorrectXYforHighlight;
	 
	private ReaderView.HighlightInfo highlightInfo;
	
	private static final String KEY_URL = "url";
    
	public List<RMSDKSettings.Font> fonts;
	/**
	 * Cleared before a redraw thread starts and set back by that thread when it ends, so
	 * onPickerMoved starts a new redraw only after the previous one has finished; it is volatile
	 * because two threads write it.
	 */
	private volatile boolean isThreadReady = true;// show is thread for redraw finish
	private UserSettings settings;
	private SeekBar seekbar;
	private UserSettings.NavigationMode navigationMode;
	/**
	 * Static, so getBook() returns the book most recently opened by any instance of this fragment.
	 */
	private static RenroroBook book;
    
	/**
	 * Seekbar geometry in pixels, cached by initSeekerOffsets and read by moveSeekbarPopup.
	 */
	private int startOffset;
	private int seekBarMax;
	private int seekBarWidth;
	private int seekBarPaddings;
	/**
	 * Set at the end of viewCreated; until then the repaint scheduled in onResume is skipped.
	 */
	private boolean m_bInit = false;
	
	
	public BookFragment() {
		
    }

	/**
	 * Id 0 (no extras, or an id of 0) marks an external file, and only then is the intent's data
	 * string stored as the URL; any other id, including -1, is passed through unchanged.
	 */
	public static BookFragment newInstance(Intent data) {
    	BookFragment details = new BookFragment();
   	 
    	// Supply index input as an argument.
    	Bundle args = new Bundle();
    	long id = 0;
    	if(data.getExtras() != null) {
    		id = data.getExtras().getLong("id");
    	}
    	args.putLong("id", id);
    	if(id == 0) {
    		args.putString(KEY_URL, data.getDataString());
    	}
    	details.setArguments(args);
 
    	return details;
    }
    
    @SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
    	Log.d(TAG, "BookFragment viewCreated");
        View view = inflater.inflate(R.layout.book_layout, container, false);
        
        // The lock is held for the whole construction, and viewCreated takes the same lock for its
        // setup; the finally block releases it on every path.
        try {
        	DocumentInfo.mLock.lock();
	        long id = getArguments().getLong("id");
	        try {
	        // Only the reader is skipped when the id is -1; the navigation, undo, seekbar and
	        // selection wiring below runs for every id.
	        if(id != -1 ) {  //if id == -1 reader will not be created
	        	String url = null;
	        	// External file: the metadata comes from the URL's extension, for example
	        	// ".../Book.EPUB" gives "epub"; with no dot, lastIndexOf returns -1 and the whole
	        	// URL is used.
	        	if(id == 0) {
	        		book = new RenroroBook();
	        		book.setAsExternal();
		        	url = getArguments().getString(KEY_URL);
		        	String ext = "";
		        	if(url != null) {
		        		ext = url.substring(url.lastIndexOf(".") + 1);
		        		ext = ext.toLowerCase(Locale.ENGLISH);
		        	}
		        		
					book.setMetadata(RenroroMetadata.fromString(ext));
	        	} else {
	        		// The row may have been deleted since the list was shown; the exception is
	        		// caught below, which shows a toast and finishes the activity.
	        		if(!isStillExist(id)) {
	        			throw new BookNotExitsException();
	        		}
	        		// The last-read date is written before the book is loaded, so it is updated
	        		// even if loading later fails.
	        		RenroroBook.updateLastReadDate(getActivity(), id, Calendar.getInstance().getTimeInMillis());
	        		book = getBook(id);
	        		url = book.getPath();
	        	}
	        	// An .acsm file needs an activated device; the activation screen is started with
	        	// this id, but reader creation below still continues.
	        	if(url != null && url.endsWith(".acsm")) {
	        		if(!RMSDKSettings.isDeviceActivated()) {
	        			Toast.makeText(getActivity(), getResources().getString(R.string.activate_adobe_first), Toast.LENGTH_SHORT).show();
	        			Intent intent=new Intent(getActivity(), ActivateAdobeAccountActivity.class);
	        			intent.putExtra("extra_open_book_after_activation_success", id);
	        			startActivity(intent);
	        		}
	        	}
	        	
	        	//load font from assets if cur book is epub
	        	if(getBookMetadata() != null) {
	        		boolean isEpub = getBookMetadata().equals(RenroroMetadata.RENRORO_EPUB);
		        	if(true == isEpub) {
		        		AssetManager assetMgr = getActivity().getAssets();
		                fonts = RMSDKSettings.getFontFamilies(assetMgr);
		        	}
	        	}
	        	// DPI is initialised before the ReaderView is constructed.
	        	ReaderView.initDpi(getActivity());
	        	bookReader = new ReaderView(getActivity());
	    		m_DocumentError = false;
	        	bookReader.setCallback(this);
	        	// The MIME type is derived from the metadata set above, either from the extension
	        	// or from the database row.
	        	bookReader.setUrl(url, book.getMetadata().toMimeType());
	        	
	        	FrameLayout layout = (FrameLayout) view.findViewById(R.id.book_content_layout);
	        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
	        	layout.addView(bookReader, layoutParams);

	        }
	        	initNavigation(view);
	        	bottomMenu = view.findViewById(R.id.bottom_menu);
	            undoButton = view.findViewById(R.id.undo_button);
	            // Undo clears search highlights, returns to the saved bookmark, syncs the seekbar,
	            // swaps the search-result menu back for the reading menu if it is shown, and hides
	            // all menus.
	            undoButton.setOnClickListener(new View.OnClickListener() {
	            	
	    			public void onClick(View arg0) {
	    				bookReader.removeAllHighlightedTerms();
	    				bookReader.goToBookmark(undoBookmark);
	    				seekbar.setProgress(bookReader.getCurrentPage());
	    				undoButton.setVisibility(View.INVISIBLE);
	    				// The remove and the add are committed as two separate transactions.
	    				if(BookActivity.getSearchResultMenuFragment().isAdded()) {
	        				getActivity().getSupportFragmentManager().beginTransaction().remove(BookActivity.getSearchResultMenuFragment()).commit();
	        				getActivity().getSupportFragmentManager().beginTransaction().add(BookActivity.getReadingSpaceMenuFragment(), "menuFragment").commit();
	        			}
	            		hideBottomMenu();

	            		// Hide the actionbar
	            		getSherlockActivity().getSupportActionBar().hide();
	    				
	    			}
	    		});
	            seekbar = (SeekBar) view.findViewById(R.id.bottom_menu_seekBar);
	            
	            
	    		highlightInfo = new ReaderView.HighlightInfo();
	    		
	    		selection = (TextSelection)view.findViewById(R.id.text_selection_overlay);
	    		selection.setOnTextSelectionListener(this);

	    		seekBarPopup = (LinearLayout) view.findViewById(R.id.seeker_popup_layout);
	    		chapter = (TextView) view.findViewById(R.id.text_chapter);
	    		pageCounter = (TextView) view.findViewById(R.id.text_page_counter);
	    		
	    		// SYSTEM_UI_FLAG_LOW_PROFILE exists from API 14, matching the @TargetApi above.
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	    		}
	    		return view;
	        } catch (BookNotExitsException ex) {
	        	Toast.makeText(getActivity(), getString(R.string.book_not_found_error), Toast.LENGTH_SHORT).show();
	    		getActivity().finish();
	        }
        } finally {
        	DocumentInfo.mLock.unlock();
        }
		return view;
    }

	/**
	 * Returns true when the query yields at least one row; the loop rewrites the same value for
	 * each row, and an empty cursor leaves it false.
	 */
	private boolean isStillExist(long id) {
		boolean result = false;
		Cursor mCursor = getActivity().getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
		while (mCursor.moveToNext()) {
			result = mCursor.getCount() > 0;
		}
		mCursor.close();
		return result;
	}
    
    @Override
	public void onPause() {
		super.onPause();
		// With id -1 no reader was built, so there is no place to save.
		if(bookReader == null) {
			return;
		}
		int currentPage = bookReader.getCurrentPage();

		// The finished flag is written for the argument id, so an external book (id 0) also gets
		// this call.
		boolean finished = bookReader.IsBookTerminated();
		long id = getArguments().getLong("id");
		RenroroBook.setBookTerminated(getActivity(), id, finished ? 1 : 0);
		
		// Saved only when the reader reports a valid page; page_count is stored as pageCount - 1
		// to match the zero-based seekbar (200 pages gives 199). The update runs only for library
		// books, so external files save no position.
		if(currentPage > -1){
			ContentValues cvalues = new ContentValues();		
			cvalues.put("position_number", currentPage);
			cvalues.put("page_count", bookReader.getLoadedDocumentInfo().getPageCount() - 1);
			if(book != null){
				if(!book.isExternal()){
					String bookMark = bookReader.getBookmark();
					Log.d(TAG,"book id:" + book.getId()+ " save bookMark: " + bookMark);
					cvalues.put("position", bookMark);
					this.getActivity().getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, cvalues, "_id=?", new String[]{String.valueOf(book.getId())});
				}
			}
		}
		
		// Releasing the semaphore lets a thread blocked in getPDFPassword go on; if no password
		// was entered, it then finishes the activity.
		if(pdfPasswordDialogsemaphore != null) {
			pdfPasswordDialogsemaphore.release();
		}
			
		if(bookReader != null) {
			bookReader.onPause();
		}
	}
   @Override 
   public void onResume() {
	 super.onResume();
	 // Settings are reloaded on every resume, so a navigation-mode change made elsewhere applies
	 // to the next tap.
	 settings = UserSettings.getInstance(getActivity());
     navigationMode = settings.getNavigationMode();
	 if(bookReader != null) {
		 bookReader.onResume();
		 // Repaints 20 ms later on the Timer thread, but only once viewCreated has finished; the
		 // Timer's thread then ends.
		 final Timer timer = new Timer();
		 timer.schedule(new TimerTask() {

	         public void run() {
	        	 if(m_bInit) {
	        		 bookReader.repaintView();
	        	 }
	        	 timer.cancel();
	         }
	     }, 20);
	 }
	 
   } 
    
   /**
    * Repaint callback from the reader; it does nothing here.
    */
   public void onRepaint() {
	   
	   
   }

	/**
	 * With no matching row this returns an empty RenroroBook. With several rows, the last row's
	 * values win.
	 */
	private RenroroBook getBook(long id) {
		RenroroBook renroroBook = new RenroroBook();
		Cursor mCursor = getActivity().getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
		while (mCursor.moveToNext()) {
			renroroBook.setId(mCursor.getLong(mCursor.getColumnIndex("_id")));
			renroroBook.setPosition(mCursor.getString(mCursor.getColumnIndex("position")));
			renroroBook.setAuthor(mCursor.getString(mCursor.getColumnIndex("author")));
			renroroBook.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
			renroroBook.setPath(mCursor.getString(mCursor.getColumnIndex("path")));
			renroroBook.setMetadata(RenroroMetadata.fromString(mCursor.getString(mCursor.getColumnIndex("metadata"))));
			// The cover is read from the cover_path column as a blob.
			renroroBook.setCover(mCursor.getBlob(mCursor.getColumnIndex("cover_path")));
			// is_trial is true only when the stored value is exactly 1.
			renroroBook.setTrial(mCursor.getInt(mCursor.getColumnIndex("is_trial")) == 1 ? true : false);
			renroroBook.setEAN(mCursor.getString(mCursor.getColumnIndex("ean")));
			renroroBook.setTerminated(mCursor.getInt(mCursor.getColumnIndex("is_finished")));
		}
		mCursor.close();
		return renroroBook;
	}
    /**
     * Touches go to the selection overlay first, and reach the gesture detector only when the
     * overlay does not consume them; returning true makes the view consume every event.
     */
    private void initNavigation(View view) {
    	 mGestureDetector = new GestureDetector(getActivity(), new BookViewGestureListener());
    	 
    	 view.setOnTouchListener(new View.OnTouchListener() {
	 	         public boolean onTouch(View v, MotionEvent event) {
	 	        	if(!selection.onTouchEvent(event)) {
	 	        		mGestureDetector.onTouchEvent(event);
	 	        	}
	 	             return true;
	 	         }

    	 });
    }
    
    /**
     * Thresholds are in pixels, and in pixels per second for velocity.
     */
    private class BookViewGestureListener extends GestureDetector.SimpleOnGestureListener {

            private final int SWIPE_MIN_DISTANCE = 120;
            private final int SWIPE_MAX_OFF_PATH = 250;
            private final int SWIPE_THRESHOLD_VELOCITY = 500;
			private final int SCROLL_DISTANCE = 10;
            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            	
                // A fling that travels more than 250 px vertically is not treated as a page turn.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                // Example: a move from x=600 to x=400 at 800 px/s travels 200 > 120, and 600-400 >
                // 0 turns to the next screen. Unlike taps, fling direction ignores the navigation
                // mode.
                if(Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if(e1.getX() - e2.getX() > 0) {
                            bookReader.nextScreen();
                            
                    } else {
                    		bookReader.previousScreen();
                    }
                    seekbar.setProgress(bookReader.getCurrentPage());
					selection.clearSelection();
                    return true;
                }
                return false;
            }
            
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
            		float distanceX, float distanceY) {
            	
				// Mostly horizontal moves over 10 px are swallowed and left to onFling; for
				// example dx=15, dy=3 is ignored, while dx=5, dy=20 pans the reader.
				if(Math.abs(distanceX) > SCROLL_DISTANCE && Math.abs(distanceX) > Math.abs(distanceY)) return true;
				
				bookReader.scroll(distanceX, distanceY);
				
				// After panning, the pickers are moved to the highlight's new on-screen box.
				if(selection.isEnabled()) {
					selection.showPickers(bookReader.getBoxCoordinates(highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark()));
				}
				return true;
            }
           
			@Override
            public boolean onSingleTapUp(MotionEvent e) {
            //if left pressed, if right pressed, if center pressed
				if (menuFragment == null || bookReader == null || bottomMenu == null || seekbar == null) {
					Log.e(TAG, "onSingleTapUp view not created");
					return true;
				}
				
            	try{
            		// Taken before touch() so that, if the reader handles the tap and jumps, undo
            		// returns to this spot.
            		String undoLinkBookmark = bookReader.getBookmark();
                	if(!bookReader.touch(Math.round(e.getX()), Math.round(e.getY()))) {
	                	// Tap position as a fraction of the width picks one of three zones.
	                	// Example: width 900, x=150 gives 0.167 and calls leftTap; exactly 0.33 or
	                	// 0.66 match none of the three branches.
	                	float viewPartPressed = e.getX() / getView().getWidth();
	                	seekbar.setProgress(bookReader.getCurrentPage());
	                	if(viewPartPressed < 0.33) {
							leftTap();
							menuFragment.closeMenu();
						} else if (viewPartPressed > 0.33 && viewPartPressed < 0.66) {
		                	if (getSherlockActivity().getSupportActionBar().isShowing()) {
		                		
		                		getSherlockActivity().getSupportActionBar().hide();
		                		hideBottomMenu();
		                		menuFragment.closeMenu();
		                	} else {
		                		getSherlockActivity().getSupportActionBar().show();
		                		menuFragment.initMenuItems();
		                		bottomMenu.setVisibility(View.VISIBLE);
		                	}
						} else if (viewPartPressed > 0.66) {
							rightTap();
							menuFragment.closeMenu();
						}
	                	seekbar.setProgress(bookReader.getCurrentPage());
                	} else {
                		// setUndoBookmark records the position after the jump, and the next line
                		// overwrites it with the position before the tap; this order makes undo go
                		// back.
                		setUndoBookmark(bookReader.getCurrentPage());
                		undoBookmark = undoLinkBookmark;
                	}
                	// Search highlights stay while the search-result menu is shown.
                	if(!BookActivity.getSearchResultMenuFragment().isAdded()) {
                		bookReader.removeAllHighlightedTerms();
                	}
                	clearSelection();
            	} catch (NullPointerException ex) {
            		Log.e(TAG, "Error in onSingleTapUp");
            		ex.printStackTrace();
            	}
                return true;
            }
            
            @Override 
            public void onLongPress(MotionEvent e) {
            	// Starts a selection at the pressed point, with its pickers and the selection menu.
            	if (menuFragment == null) return;
            	// Start and end are the same point; the reader widens this to a word, or whatever
            	// its highlight rule gives, and fills highlightInfo with the bookmarks used just
            	// below.
            	bookReader.highlight(Math.round(e.getX()), Math.round(e.getY()), Math.round(e.getX()), Math.round(e.getY()), highlightInfo);
            	selection.showPickers(bookReader.getBoxCoordinates(highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark()));
            	// The text-selection menu replaces the reading and search menus in one
            	// transaction, only when it is not already added.
            	if (!BookActivity.getTextSelectionFragment().isAdded()) {
            		getActivity().getSupportFragmentManager().beginTransaction().remove(menuFragment).remove(BookActivity.getSearchResultMenuFragment())
            				.add(BookActivity.getTextSelectionFragment(), BookActivity.TEXT_SELECTION_FRAGMENT_TAG).commit();
            	}
            	BookActivity.getTextSelectionFragment().setSelection(highlightInfo);
            	getSherlockActivity().getSupportActionBar().show();
            }
            
    }
    @Override
	public void onDetach() {
		super.onDetach();
	}
    
    /**
     * Reader callback after the document loads; it needs settings (set in onResume) and seekbar
     * (set in onCreateView), and the finally block unlocks and sets m_bInit even if a step throws.
     */
    public void viewCreated(com.rennobex.bookeenreaderlib.ReaderView view) {
    	try {
    		DocumentInfo.mLock.lock();
    		Log.d(TAG, "BookFragment viewCreated");
    		Log.d(TAG, "viewCreated Without document Error");
    		int fontSize = settings.getFontSize();
    		UserSettings.PageFit pageFit = settings.getPageFit();
    		
    		if(book.getMetadata() == RenroroMetadata.RENRORO_EPUB) {
    			// With publisher formatting on, only the font size is touched, and only when the
    			// user's size differs from the default; otherwise the full user styling is
    			// applied.
    			if(settings.isPublisherFormatting()) { //if Publisher formatting settings = ON, use this default values for epub
    				if(fontSize != UserSettings.DEFAULT_FONT_SIZE) {
    					bookReader.setDefaultFontSize(UserSettings.DEFAULT_FONT_SIZE, false);
    				}
    				Log.d(TAG, "Load settings: use publisher formatting");
    			}else {// else load user settings for epub
    				setUserFont();
    				bookReader.setDefaultFontSize(fontSize, false);

					bookReader.setEpubInterlining(settings.getInterlining()
							.getInterlining());
					bookReader.setEpubTextAlign((short) settings.getAlignment().getAlignment());
					bookReader.setEpubMargins(settings.getMargin().getMargin());
					bookReader.setEpubBackgroundColor(settings.getPageStyle()
							.getBackgroundColor());
					bookReader.setEpubTextColor(settings.getPageStyle().getTextColor());
				}
			}else if(book.getMetadata() == RenroroMetadata.RENRORO_PDF) {
				// For PDF, fit-to-page is the only setting applied here.
				if(pageFit == UserSettings.PageFit.FIT_TO_PAGE) {
					Log.d(TAG, "Load settings: set page fit: " + pageFit);
					bookReader.fitPage();
				}
			}
			// Assigning menuFragment here is what enables the tap and long-press handlers.
			menuFragment = BookActivity.getReadingSpaceMenuFragment();
			menuFragment.initAdapters();
			
			// Pages are zero-based, so a 200-page document gives max 199, and the popup shows
			// progress + 1 of max + 1.
			seekbar.setMax(bookReader.getLoadedDocumentInfo().getPageCount() - 1);
			setContent(menuFragment.mTOCRecord);
			
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {



				// The reader jumps only when the thumb is released; during the drag only the popup
				// moves.
				public void onStopTrackingTouch(SeekBar seekBar) {
					bookReader.goToPage(seekBar.getProgress());
					seekBarPopup.setVisibility(View.GONE);
				}

				// Offsets are measured lazily on the first drag, when the seekbar has been laid
				// out, and the current bookmark is saved for undo before any jump.
				public void onStartTrackingTouch(SeekBar seekBar) {
					if (reinitSeekbarDimentions) {
						initSeekerOffsets();
					}
					seekBarPopup.setVisibility(View.VISIBLE);
					moveSeekbarPopup(seekBar.getProgress());
					setUndoBookmark(seekBar.getProgress());
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					moveSeekbarPopup(progress);
				}

				// Popup left margin = startOffset + seekBarWidth * progress / seekBarMax. Example:
				// width 600, max 199, progress 99 gives 0.497 * 600 = 298, and the counter reads
				// 100 of 200.
				private void moveSeekbarPopup(int progress) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					double percentProgress = ((double) progress / (double) seekBarMax);
					int middleOfThumbControl = (int) (seekBarWidth * percentProgress);
					params.setMargins(startOffset + middleOfThumbControl, 0, 0, 0);
					seekBarPopup.setLayoutParams(params);
					chapter.setText(getChapterFromPage(progress));
					pageCounter.setText(getString(R.string.page_counter_page)
							+ (progress + 1)
							+ getString(R.string.page_counter_of)
							+ (seekBarMax + 1));
				}
			});
			// load last position inBook
			boolean hasPosition = book.getPosition() != null
					&& !book.getPosition().equals("0");
			// True is passed only when there is no saved position, meaning the position is null or
			// "0".
			bookReader.loadEpubSettings(!hasPosition);
			Log.d(TAG, "Load settings: fontSize " + fontSize + ", Interlining "
					+ settings.getInterlining().getInterlining() + ", Alignment "
					+ settings.getAlignment().getAlignment() + ", Margin "
					+ settings.getMargin().getMargin() + ", Background "
					+ settings.getPageStyle().getBackgroundColor() + ", TextColor "
					+ settings.getPageStyle().getTextColor());
			
			Log.d(TAG, "BookFragment viewCreated end");
			// The saved bookmark is restored after all the formatting above has been applied.
			if(book.getPosition() != null && !book.getPosition().equals("0")){
				Log.d(TAG,"book id:" + book.getId()+ " load bookMark: " + book.getPosition());
				bookReader.goToBookmark(book.getPosition());
			}
		} finally {
			Log.d(TAG, "finally viewCreated end");
			DocumentInfo.mLock.unlock();
			m_bInit = true;
		}
	}
    
	/**
	 * A null font name passes null to the reader; otherwise every asset family whose name matches
	 * is passed in turn, so the last match wins, and with no match the reader's font is left
	 * unchanged.
	 */
	private void setUserFont() {
		String fontName = settings.getFontName();
		if(fontName == null) {
			bookReader.setEpubFont(null);
		} else {
			List<RMSDKSettings.Font> fonts = RMSDKSettings.getFontFamilies(getActivity().getAssets());
			for (RMSDKSettings.Font font : fonts) {
				if(fontName.equals(font.getFontFamily())) {
				bookReader.setEpubFont(font);
				}
			}
		}
	}

	private void initSeekerOffsets() {
		// Negative left edge minus half the thumb offset, in pixels; moveSeekbarPopup adds the
		// thumb's travel to it.
		startOffset = -seekbar.getLeft() - seekbar.getThumbOffset() / 2;
		seekBarPaddings = seekbar.getPaddingLeft() + seekbar.getPaddingRight();
		seekBarWidth = seekbar.getWidth() - seekBarPaddings;
		seekBarMax = seekbar.getMax();
		reinitSeekbarDimentions = false;
	}
	

	/**
	 * Assumes entries in ascending page order and returns the title of the last entry at or before
	 * the page. Example with A@0, B@10, C@25: page 12 gives B, page 10 gives B by exact match,
	 * page 30 finds no break and keeps the last title, C. Pages before the first entry get the
	 * first title. A null or empty list gives "".
	 */
	private CharSequence getChapterFromPage(int progress) {
		String result = "";
		if(bookContentList != null) {
			int prevPage = 0;
			String prevChapter = "";
			Iterator<BookContent> iterator = bookContentList.iterator();
			
			if(bookContentList.size() > 0) {
				prevChapter = bookContentList.get(0).getChapterTitle();
				result = bookContentList.get(bookContentList.size() - 1).getChapterTitle();
			}
			
			while(iterator.hasNext()) {
				BookContent item = iterator.next();
				if(prevPage <= progress && progress < item.getPage()) {
					result = prevChapter;
					break;
				}
				if(item.getPage() == progress) {
					result = item.getChapterTitle();
					break;
				}
				prevChapter = item.getChapterTitle();
				prevPage = item.getPage();
			}
		}
		return result;
	}

	/**
	 * Replaces the chapter list with every TOC record whose level is above 0; level-0 records are
	 * dropped.
	 */
	public void setContent(DocumentInfo.TOCRecord[] mTOCRecord) {
		bookContentList = new ArrayList<BookContent>();
		
		for (DocumentInfo.TOCRecord tocRecord : mTOCRecord) {
			if(tocRecord.getLevel() > 0) {
				bookContentList.add(new BookContent(tocRecord.getTitle(), tocRecord.getLevel(), 0, 0, 0, tocRecord.getBookmark(), tocRecord.getPage()));
			}
			
		}
	}
	
	public String getTitle() {
		return book.getTitle();
	}
	
    /**
     * In RIGHT_HAND mode the right zone goes forward; in any other mode the sides are swapped.
     */
    public void rightTap() {
    	if (navigationMode == UserSettings.NavigationMode.RIGHT_HAND) {
			bookReader.nextScreen();
		} else {
			bookReader.previousScreen();
		}
    }
    
    public void leftTap() {
    	if (navigationMode == UserSettings.NavigationMode.RIGHT_HAND) {
			bookReader.previousScreen();
		} else {
			bookReader.nextScreen();
		}
    }

	public String getAuthor() {
		return book.getAuthor();
	}

	public ReaderView getReaderView() {
		return bookReader;
	}
	
	public void hideBottomMenu() {
		bottomMenu.setVisibility(View.GONE);
	}

	private static final String PICK_PASSWORD_DIALOG = "pick_password_dialog";
	private static final String PICK_CREDENTIALS_DIALOG = "pick_credentials_dialog";
	private static final String ERROR_TAG = "error_tag";
	private ErrorDialogFragment errorDF;

	@Override
	public synchronized String getPDFPassword() {
		// Orientation is held fixed while the dialog is up and set back to sensor-driven
		// afterwards.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		final PickPasswordDialogFragment dialogFragment = new PickPasswordDialogFragment();
		// The dialog is shown on the UI thread while the calling thread waits here for a permit,
		// so the caller must be a different thread; the semaphore travels to the dialog in its
		// arguments, and onPause also releases it.
		pdfPasswordDialogsemaphore = new Semaphore(0);
		
		getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				Log.d(TAG, "getPDFPassword");
				dialogFragment.setCancelable(false);
				Bundle args = new Bundle();
				args.putSerializable("semaphore", pdfPasswordDialogsemaphore);
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), PICK_PASSWORD_DIALOG);
			}
		});
		//wait while user enter pdf password
		try {
			// An interrupt is ignored, and the method goes on with whatever password the dialog
			// holds.
			pdfPasswordDialogsemaphore.acquire();
		} catch (InterruptedException e) {
		
		}
		// No password finishes the activity, and null is returned to the reader.
		if(dialogFragment.getPassword() == null) {
			getActivity().finish();
		}
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		return dialogFragment.getPassword();
	}

	public RenroroMetadata getBookMetadata() {
		return book.getMetadata();
	}

    
	@Override
	public synchronized void getEpubCredentials(final String authority) {
		final PickCredentialsDialogFragment dialogFragment = new PickCredentialsDialogFragment();
		getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				dialogFragment.setCancelable(false);
				Bundle args = new Bundle();
				args.putString("authority", authority);
				dialogFragment.setArguments(args);
				dialogFragment.show(getActivity().getSupportFragmentManager(), PICK_CREDENTIALS_DIALOG);
			}
		});
	}


	public void onPickerMoved(final TextSelection.Picker leftPicker, final TextSelection.Picker rightPicker) {
		
		// The first move seeds the previous positions, so the first distances are measured from
		// the pickers' own positions.
		if(previousLeftPicker == null || previousRightPicker == null) {
			previousLeftPicker = selection.new Picker(leftPicker);
			previousRightPicker = selection.new Picker(rightPicker);			
		}
		
		double distLeft = Math.sqrt( Math.pow((previousLeftPicker.getX() - leftPicker.getX()), 2) +  Math.pow((previousLeftPicker.getY() - (leftPicker.getY())), 2 ));
		double distRight = Math.sqrt( Math.pow((previousRightPicker.getX() - rightPicker.getX()), 2) +  Math.pow((previousRightPicker.getY() - (rightPicker.getY())), 2 ));
		// The selection is valid when the left picker's bottom plus half its height is no lower
		// than the right picker's top. Example: y=100, h=40 gives 160, which is valid for a right
		// y of 170.
		isCorrectXYforHighlight = (leftPicker.getY() + leftPicker.getHeight() + leftPicker.getHeight()/2) <= rightPicker.getY();
		if(isCorrectXYforHighlight) {
			lastCorrectLeftX = leftPicker.getX();
			lastCorrectLeftY = leftPicker.getY();
			lastCorrectRightX = rightPicker.getX();
			lastCorrectRightY = rightPicker.getY();
		}
		
		// re-highlight only when a picker moved far enough and the previous redraw is done
		if(isCorrectXYforHighlight && (distLeft > rehiglightDist || distRight > rehiglightDist) && isThreadReady) {
			isThreadReady = false;
			previousLeftPicker = selection.new Picker(leftPicker);
			previousRightPicker = selection.new Picker(rightPicker);
	    	Thread redrawThread = new Thread( new Runnable() {
				
				public void run() {
					Log.d(TAG, "onPickerMoved");
					// highlightInfo is shared with onPickerStoped on the UI thread, which takes the same lock.
					synchronized (highlightInfo) {
						bookReader.removeAllHighlightedTerms();
						// Highlight runs from the left picker's right edge at a quarter height
						// below its bottom to the right picker's x at a quarter height above its
						// top; with h=40 that is y+50 and y-10.
						bookReader.highlight( (int)leftPicker.getX() + leftPicker.getWidth(), 					
								((int)leftPicker.getY() + leftPicker.getHeight() + leftPicker.getHeight()/4), 
								(int)rightPicker.getX(),  
								((int)rightPicker.getY() - (rightPicker.getHeight()/4 )), highlightInfo);
					}
					isThreadReady = true;
				}
			});
	    	redrawThread.start();
		}
		
	}

	public void onPickerStoped(final TextSelection.Picker leftPicker, final TextSelection.Picker rightPicker) {
		// Runs on the UI thread and takes the same lock as the redraw thread, so it cannot overlap
		// a redraw that is still in progress.
		getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				
				Log.d(TAG, "onPickerStoped");
				synchronized (highlightInfo) {
				bookReader.removeAllHighlightedTerms();
				if(isCorrectXYforHighlight) {
					bookReader.highlight(	(int)leftPicker.getX() + leftPicker.getWidth(), 					
											((int)leftPicker.getY() + leftPicker.getHeight() + leftPicker.getHeight()/4), 
											(int)rightPicker.getX(),  
											((int)rightPicker.getY() - (rightPicker.getHeight()/4 )), highlightInfo);
				}else {
					bookReader.highlight((int)lastCorrectLeftX + leftPicker.getWidth(),               
							((int)lastCorrectLeftY + leftPicker.getHeight() + leftPicker.getHeight()/4),
							((int)lastCorrectRightX),
							((int)lastCorrectRightY - (rightPicker.getHeight()/4 )), highlightInfo);
				}
				
				// All-zero box coordinates are treated as a reversed selection, and the box is
				// requested again with the start and end bookmarks swapped.
				if ((bookReader.getBoxCoordinates(highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark())[0] == 0)
						&& (bookReader.getBoxCoordinates(	highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark())[1] == 0)
						&& (bookReader.getBoxCoordinates(	highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark())[2] == 0)
						&& (bookReader.getBoxCoordinates(	highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark())[3] == 0)) {

					selection.showPickers(bookReader.getBoxCoordinates(	highlightInfo.getEndBookmark(), highlightInfo.getStartBookmark()));
				} else {
					selection.showPickers(bookReader.getBoxCoordinates(	highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark()));
				}

				// The final highlight is handed to the text-selection menu.
				BookActivity.getTextSelectionFragment().setSelection(highlightInfo);
				}
			}
		});
	}
	
	public void clearSelection() {
		selection.clearSelection();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picker positions no longer match the new layout, and the seekbar is measured again on
		// the next drag.
		clearSelection();
		reinitSeekbarDimentions = true;
	}

	/**
	 * Filled by handleError and emptied by dealingError.
	 */
	private Vector<String> m_errorList;
	private boolean m_DocumentError;
	
	/**
	 * With a null list it returns false and shows nothing; otherwise it always shows a
	 * non-cancelable error dialog, even for an empty list, after dismissing any previous one.
	 */
	private boolean dealingError() {
		if(m_errorList == null)
			return false;
		
		StringTokenizer tokenizer = null;
		boolean bactivateError = false;
		for (int i = 0; i < m_errorList.size(); i++)
		{
			String sError = m_errorList.elementAt(i);
			// The tokenizer keeps the last matching line that has at least three space-separated
			// tokens; only such a line sets the activation flag.
			if (sError.trim().startsWith("E_ADEPT_CORE_USER_NOT_ACTIVATED"))
			{
				tokenizer = new StringTokenizer(sError, " ");
				if(tokenizer.countTokens() >= 3)
					bactivateError = true;
			}
		}
		
		m_errorList.clear();
		if(errorDF != null) {
			errorDF.dismissAllowingStateLoss();
		}
		errorDF = new ErrorDialogFragment();
		Bundle args = new Bundle();
		if(bactivateError) {
			boolean bActivated = RMSDKSettings.isDeviceActivated();
			// Not activated leads to the activation screen; activated leads to account sync with
			// details taken from the error line.
			int nResErrorValue = !bActivated ? R.string.device_is_not_activated : R.string.account_not_synchronise;
			int nResButtonValue = !bActivated ? R.string.activate : R.string.action_sync;
			args.putInt("message_id", nResErrorValue);
			args.putInt("intet_message", nResButtonValue);
			Class activityClass = bActivated ? AdobeSyncAccount.class : ActivateAdobeAccountActivity.class;
			Intent intent = new Intent(getActivity(), activityClass);
			if (bActivated) {
				// skip the error code token
				tokenizer.nextToken();
				String sUserID = tokenizer.nextToken();
				String sUrl = tokenizer.nextToken();
				intent.putExtra("ADOBE_UID", sUserID);
				intent.putExtra("ADOBE_ACT_URL", sUrl);
				intent.putExtra("ADOBE_EBOOK_TITLE", book.getTitle());
			}
			args.putBoolean("is_to_finish_activity", true);				
			// Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a matching pending
			// intent that already exists.
			args.putParcelable("pending_intent", PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		errorDF.setArguments(args);			
		errorDF.setCancelable(false);
		errorDF.show(getActivity().getSupportFragmentManager(), ERROR_TAG);
		
		return m_DocumentError;
	}
	
	public void handleLoadingError(int nError) {
		// The error code is ignored; the messages already collected through handleError decide
		// what is shown.
		dealingError();
	}

	public void handleError(String error) {
		// The list is created on the first error, and messages accumulate until dealingError
		// clears them.
		if (m_errorList == null)
			m_errorList = new Vector<String>();
		m_errorList.add(error);
	}

	/**
	 * Saves the current position for undo and moves only the seekbar thumb to targetPage; the
	 * reader itself is not moved here.
	 */
	public void setUndoBookmark(int targetPage) {
		undoButton.setVisibility(View.VISIBLE);
		undoBookmark = bookReader.getBookmark();
		seekbar.setProgress(targetPage);
	}

	public void hideUndoButton() {
		undoButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Null until some instance has run onCreateView with an id other than -1.
	 */
	public static RenroroBook getBook () {
		return book;
	}
	
	private class BookNotExitsException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	@Override
	public void onURLReceived(String url) {
		if(url.startsWith("www.")) {
			url = "http://" + url;
		}
		if(url.startsWith("http://") || url.startsWith("https://")) {
			// The extension is everything after the last dot, checked by prefix and
			// case-insensitively, so "ACSM" and "acsm?x=1" both count as acsm.
			String ext = url.substring(url.lastIndexOf(".") + 1);
			// An acsm link closes this reader and hands the URL to WelcomeActivity; pdf or epub
			// does nothing; anything else has its headers checked in the background.
			if(isAcsm(ext)) {
				getActivity().finish();
				Intent i = new Intent(getActivity(), WelcomeActivity.class);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else if(isPdfEpub(ext)) {
				
			} else {
				new CheckURLContentDispositionTask().execute(url);
			}
			
		}
	}
	/**
	 * Issues a GET request and returns the extension of the filename parameter in the first
	 * Content-disposition header, or null on a non-200 status, a missing header or any I/O error;
	 * url is kept for onPostExecute.
	 */
	private class CheckURLContentDispositionTask extends AsyncTask<String, String, String> {

		String url;
		@Override
		protected String doInBackground(String... params) {
			url = params[0];
			String content = null;
			HttpClient httpclient = new DefaultHttpClient();

			// Prepare a request object
			HttpGet httpget = new HttpGet(url); 

			// Execute the request
			HttpResponse response;
			try {
			  response = httpclient.execute(httpget);
			  // Examine the response status
			  StatusLine statusLine = response.getStatusLine();
		       if(statusLine.getStatusCode() == HttpStatus.SC_OK){

		          // Get hold of the response entity
			      HttpEntity entity = response.getEntity();
			      
			      InputStream instream = entity.getContent();
			      Header[] headers = response.getHeaders("Content-disposition");
			      
			      if(headers.length > 0) {
			    	  HeaderElement[] elements = headers[0].getElements();
			    	  NameValuePair fileNameParam = elements.length > 0 ? elements[0].getParameterByName("filename") : null;
			    	  if(fileNameParam != null && fileNameParam.getValue() != null) {
			    		  String fileName = fileNameParam.getValue();
			    		  // Same rule as onURLReceived: the text after the last dot, or the whole
			    		  // name if there is no dot.
			    		  content = fileName.substring(fileName.lastIndexOf(".") + 1);
			    	  }
			      }
			      
		          instream.close();
		       } else{
		          //Closes the connection.
		          response.getEntity().getContent().close();
		          // A non-200 status becomes an IOException that the catch below logs, so the
		          // method returns null.
		          throw new IOException(statusLine.getReasonPhrase());
		       }
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException ", e);
			} catch (IOException e) {
				Log.e(TAG, "IOException ", e);
			}
			return content;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Same hand-off as onURLReceived; a pdf or epub result does nothing.
			if(result != null && isAcsm(result)) {
				getActivity().finish();
				Intent i = new Intent(getActivity(), WelcomeActivity.class);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else if(result != null && isPdfEpub(result)){
				
			}
			
		}
	}
	
	/**
	 * Prefix match, so "PDF" and "epub3" both return true.
	 */
	private boolean isPdfEpub(String ext) {
		return ext.toLowerCase(Locale.ENGLISH).startsWith("epub") || ext.toLowerCase(Locale.ENGLISH).startsWith("pdf");
	}

	private boolean isAcsm(String ext) {
		return ext.toLowerCase(Locale.ENGLISH).startsWith("acsm");
	}

	/**
	 * Moves the seekbar thumb to the reader's current page.
	 */
	public void setCurrentProggres() {
		seekbar.setProgress(bookReader.getCurrentPage());
	}
	
}
