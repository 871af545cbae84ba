/*
 * Opens a book for reading, either from a database id in the launching intent or from a file
 * handed over by another application. In that second case `init` copies the file into the public
 * directory, inserts a books row through the content resolver, reads back the row's id and then
 * builds the fragments as for an internal launch. The book fragment and menu fragments live in
 * static fields. Fragments of this activity reach each other through the static getters, which
 * return null until `instantiateFragment` has run once. Back handling first peels away visible
 * menus, then leaves towards the book card, the previous screen or the home library tab.
 */
package com.renroro.relay.lalibrairie.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.renroro.relay.lalibrairie.BookFragment;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.adapters.HomePagerAdapter;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.RenroroMetadata;
import com.renroro.relay.lalibrairie.fragment.ReadingSpaceMenuFragment;
import com.renroro.relay.lalibrairie.fragment.SearchResultMenuFragment;
import com.renroro.relay.lalibrairie.fragment.TextSelectionMenuFragment;
import com.rennobex.bookeenreaderlib.DocInfoException;
import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.joshdholtz.sentry.Sentry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class BookActivity extends BaseActivity {
	/**
	 * Main activity. This activity creates BookFragment (as
	 * Content view) and menu fragment (as invisible fragment). Using Sherlock
	 * menu fragment we ensure that menu methods will be called only when this
	 * menu will drawn on the screen.
	 */
	private static final String TAG = "BookActivity";

	/**
	 * `onBackPressed` looks these tags up to find which menu fragment is attached, checking menu,
	 * then search, then text selection.
	 */
	public static final String MENU_FRAGMENT_TAG = "menuFragment";
	public static final String SEARCH_FRAGMENT_TAG = "searchMenuFragment";
	public static final String TEXT_SELECTION_FRAGMENT_TAG = "textSelectionFragment";

	/**
	 * Static, so every instance shares them, and each call to `instantiateFragment` overwrites
	 * them.
	 */
	private static BookFragment bookFragment;
	private static ReadingSpaceMenuFragment menuFragment;
	private static SearchResultMenuFragment searchFragment;
	private static TextSelectionMenuFragment textSelectionFragment;
	
	private static Intent lastIntent;
	
	private String mEan;
	/**
	 * When true, the final back press opens the home library tab instead of returning to the
	 * previous screen.
	 */
	private Boolean mIsExternalLaunch = false;//check if the book is launch from external software ;
	private Boolean mIsBookLaunched = false;
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The overlay feature is requested before `super.onCreate`, because `requestFeature`
		// throws once window content has been added.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		super.onCreate(savedInstanceState);
		RenroroApplication.getBus().register(this);
		init();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // With a known EAN, back finishes this screen and opens the book card for that EAN; the
	    // event still goes on to super afterwards.
	    if (keyCode == KeyEvent.KEYCODE_BACK && mEan != null) {
	        Intent intent = new Intent(this,BookCardActivity.class);
	        intent.putExtra("ean_extra", mEan);
	        finish();
	        startActivity(intent);
	    }
	 
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Opens the book given by the intent, either by its id or, when launched
	 * from another application, by copying the file into the public directory.
	 */
	protected void init() {
		
		currentOpenBook = this;
		long id = 0L;
		Intent intent = getIntent();
		if ( intent.getExtras() != null ){
			// `getLong` yields 0 when the key is absent, so an intent without an id is treated as
			// an external launch.
			id = intent.getExtras().getLong("id");
			if (intent.getExtras().containsKey("ean_extra"))
				mEan = intent.getExtras().getString("ean_extra");
		}

		if ( id == 0L ){//the book have not been launch by the application but by external application ;
			mIsExternalLaunch = true;
			String path = intent.getDataString();
			String prefix = "file://";
			if (path.startsWith(prefix))
				path = path.substring(prefix.length());
			File externalFrom = new File(Uri.decode(path));
			String toPath = RenroroApplication.getPublicDir() + externalFrom.getName();
			File externalTo = new File(Uri.decode(toPath));
			// A file of the same name already in the public dir is looked up by its file URI
			// rather than copied again.
			if (externalTo.exists()) {
				Uri uri = Uri.fromFile(externalTo);
				launchAlreadyExistsBook(uri.toString());
			} else {
				// Unreadable sources and files inside the app's data directory are skipped, so
				// nothing is opened.
				if (externalFrom.canRead() && !isInAppDataDir(externalFrom)){
					Boolean result = copyBook(externalFrom, externalTo);
					if (result)
						launchCopiedBook();
				}
			}
		}
		// Only internal launches reach here, because the local id stays 0 when the fragments came
		// from the launch methods above.
		if (id != 0L )
			instantiateFragment(getIntent());
	}

	/**
	 * Tells whether the given file lies inside this application's own data directory.
	 * @param file
	 */
	private boolean isInAppDataDir(File file) {
		try {
			// Canonical paths resolve ".." and links. Example: dataDir "/data/data/p" matches
			// "/data/data/p/f.epub" but not "/data/data/p2/f.epub", thanks to the appended
			// separator.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
			// When the paths cannot be resolved, the file is reported as inside, which blocks the
			// copy.
			return true;
		}
	}

	private Boolean copyBook(File externalFrom, File externalTo){
		// Becomes false on an I/O error, a missing target or a `DocInfoException`; only a true
		// result leads to `launchCopiedBook`.
		Boolean copyResult = true;
        try {
            copy(externalFrom, externalTo);
            copyResult = externalTo.exists();
        } catch (IOException e) {
            e.printStackTrace();
            copyResult = false;
        }

        if (copyResult) {
			// Text after the last dot, lower-cased: "Book.EPUB" gives "epub". With no dot,
			// `lastIndexOf` returns -1 and the whole path is used.
			String extension = externalTo.getAbsolutePath().substring(
					externalTo.getAbsolutePath().lastIndexOf(".") + 1)
					.toLowerCase(Locale.getDefault());

			// Create RenroroMetadata and DocumentInfo
			RenroroMetadata mRenroroMetadata = RenroroMetadata
					.fromString(extension);
			Uri uri = Uri.fromFile(externalTo);
			DocumentInfo di;
			try {
				di = new DocumentInfo(this, uri.toString(),
						mRenroroMetadata.toMimeType());
				// The copied book is stored as non-trial (0).
				putBook(mRenroroMetadata, di,0);
			} catch (DocInfoException e) {
				e.printStackTrace();
				copyResult = false;
			}
		} 
		return copyResult;
	}
	/**
	 * Inserts the book into the books table.
	 * @param renroroMetadata
	 * @param di
	 * @param isTrial
	 */
	private void putBook(RenroroMetadata renroroMetadata, DocumentInfo di, int isTrial) {

		ContentValues cv = new ContentValues();
		cv.put("path", di.getURL());
		cv.put("metadata", renroroMetadata.toString());
		cv.put("mime_type", renroroMetadata.toMimeType());
		cv.put("author", di.getAuthor());
		cv.put("title", di.getTitle());
		cv.put("is_trial", isTrial);
		cv.put("is_on_cloud", 0);

		try {
			Uri uri = getContentResolver().insert(
					DBSettings.CONTENT_BOOKS_TABLE_URI, cv);
			Log.d(TAG, "putBook uri: " + uri);
		} catch (SQLException e) {
			Log.e(TAG, "SQLException", e);
		}
		// Releases the DocumentInfo after its values are copied into the row, even when the insert
		// failed.
		di.destroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Restarts with the new intent so that `init` reads its extras from scratch.
		finish();
		startActivity(intent);
	}
	
	/**
	 * Allows to launch Book Activity if it's already exist into the application
	 * @param uri
	 */
	private void launchAlreadyExistsBook(String uri){
		// mIsBookLaunched keeps the fragments from being created twice in one instance.
		if (!mIsBookLaunched){
			// Matches the stored path exactly. When no row matches, the event goes to Sentry and
			// no fragment is created.
			Cursor cursor = getContentResolver()
					.query(DBSettings.CONTENT_BOOKS_TABLE_URI,
							new String[] { "path",
									"_id",
									"title" },
							"path=?",
							new String[] { uri }, null);
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(cursor
						.getColumnIndex("_id"));
				// Replaces the id extra so the book fragment, built from `getIntent`, opens this
				// row.
				getIntent().removeExtra("id");
				getIntent().putExtra("id", id);
				instantiateFragment(getIntent());
				mIsBookLaunched = true;
			} else {
				Sentry.captureEvent(new Sentry.SentryEventBuilder().setMessage("cursor is not corectly set in activity->bookactivity for book path: path with ID: _id and title: title")
						.setTimestamp(System.currentTimeMillis()));
			}
			if (cursor != null)
				cursor.close();
		}
	}
	
	private void launchCopiedBook(){
		if (!mIsBookLaunched){
			// Newest row first, which relies on the row just inserted by `putBook` having the
			// highest `_id`.
			Cursor cursor = getContentResolver()
					.query(DBSettings.CONTENT_BOOKS_TABLE_URI,
							new String[] { "path",
									"_id",
									"title" },
							null,
							null, "_id DESC");
			cursor.moveToFirst();
			long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			cursor.close();
			getIntent().removeExtra("id");
			getIntent().putExtra("id", id);
			instantiateFragment(getIntent());
			mIsBookLaunched = true;
		}
	}
	
	private void copy(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		// A single `transferTo` from position 0 over the source's full size.
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();
	}
	
	/**
	 * creates the book fragment as content view and the menu fragments
	 */
	private void instantiateFragment(Intent intent) {
		// Built from `getIntent()`; the argument only ends up in `lastIntent`.
		bookFragment = BookFragment.newInstance(getIntent());
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, bookFragment).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// All three menu fragments are created, but only the reading-space one is attached here.
		menuFragment = new ReadingSpaceMenuFragment();
		searchFragment = new SearchResultMenuFragment();
		textSelectionFragment = new TextSelectionMenuFragment();
		getSupportFragmentManager().beginTransaction().add(menuFragment, MENU_FRAGMENT_TAG).commit();
		lastIntent = intent;
	}
	
	@Override
	public void onBackPressed() {
		//Open the HomeScreen if we come from an external source.
		if (getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG) != null 
				&& getSupportActionBar().isShowing()) {
			// While its menu and action bar are showing, back closes menus, popups and the bottom
			// menu instead of leaving.
			menuFragment.closeMenu();
			menuFragment.closePopups();
			bookFragment.hideBottomMenu();
			getSupportActionBar().hide();
		} else if (getSupportFragmentManager().findFragmentByTag(SEARCH_FRAGMENT_TAG) != null 
				&& getSupportActionBar().isShowing()) {
			getSupportActionBar().hide();
		} else if ( getSupportFragmentManager().findFragmentByTag(TEXT_SELECTION_FRAGMENT_TAG) != null  
				&& getSupportActionBar().isShowing()){
			bookFragment.hideBottomMenu();
			getSupportActionBar().hide();
		} else {
			// Clearing `currentOpenBook` marks that no book is open any more.
			currentOpenBook = null;
			if (!mIsExternalLaunch)
				super.onBackPressed();
			else{
				// An external launch has no previous screen of this app, so it ends on the home
				// library tab.
				Intent i = new Intent(this,HomeActivity.class);
				i.putExtra("extra_lauch", HomePagerAdapter.LIBRARY);
				startActivity(i);
				finish();
			}
		}
	}
	
	/* the following methods are meant to be called only from fragments of this activity*/
	
	public static BookFragment getBookFragment() {
		return bookFragment;
	}

	public static ReadingSpaceMenuFragment getReadingSpaceMenuFragment() {
		return menuFragment;
	}
	
	public static SearchResultMenuFragment getSearchResultMenuFragment(){
		return searchFragment;
	}
	
	public static TextSelectionMenuFragment getTextSelectionFragment(){
		return textSelectionFragment;
	}
	
	public static Intent getLastIntent(){
		return lastIntent;
	}
}
