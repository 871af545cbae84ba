/*
 * Shows the detail card for a book already in the local library, filling the inherited card views
 * from the books content provider and, when no EAN is found, from metadata read out of the file
 * itself. The static path, set through getSeeBookCardIntent or setPath before launch, takes
 * precedence; otherwise the EXTRA_ID_BOOK row id is used to find the EAN. onCreate assigns EAN and
 * isNeedToFnish before calling the parent onCreate, then hides or reshows the purchase controls
 * and overwrites title, author and cover from database rows in a fixed order. The options menu
 * depends on login state, and marking a book finished writes is_finished unless its row is on the
 * cloud.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.BookFragment;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.RenroroMetadata;
import com.rennobex.bookeenreaderlib.DocInfoException;
import com.rennobex.bookeenreaderlib.DocumentInfo;

import java.util.Locale;

public class BookCardAlreadyInstalledActivity extends BookCardActivity {
	private final String TAG = BookCardAlreadyInstalledActivity.class.getName();
	public static final String EXTRA_FROM_BOOK = "book_from";
	public static final String EXTRA_ID_BOOK = "book_id";
	public static final String EXTRA_IS_BOOK_CLOUD = "is_book_cloud";
	public static final String EXTRA_IS_ID_BOOK = "is_book_id";
	public static final String EXTRA_IS_EXTERNAL = "is_external";
	/**
	 * Held statically so the value set before the intent is launched is seen by the new instance;
	 * null or an empty string means no path, and onCreate falls back to the id extra.
	 */
	private static String path = "";
	private DocumentInfo docInfo;
	/**
	 * The path goes into the static field, not into the intent, so the returned intent carries no
	 * book data of its own.
	 */
	public static Intent getSeeBookCardIntent(Context context, String bookPath) {
		setPath(bookPath);
		Intent intent = new Intent(context, BookCardAlreadyInstalledActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(path!=null&&path.length()>0){
			Cursor c = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "path=?", new String[]{path}, null);
			if(c.moveToFirst()){
				EAN = c.getString(c.getColumnIndex("ean"));
			}
			c.close();
			// The extension after the last dot, lowercased, is passed to
			// RenroroMetadata.fromString, e.g. "/x/Book.EPUB" gives "epub"; with no dot at all,
			// lastIndexOf returns -1 and the whole path is passed.
			RenroroMetadata mRenroroMetadata = RenroroMetadata.fromString(path.substring(path.lastIndexOf(".")+1).toLowerCase(Locale.getDefault()));
			try {
				// If this throws, docInfo stays null, so the file-metadata branch below is skipped
				// and the is_trial lookup uses the id extra instead of the URL.
				docInfo = new DocumentInfo(this, path, mRenroroMetadata.toMimeType());
				
			} catch (DocInfoException e) {

				e.printStackTrace();
			}
		}
		else if (getIntent().getLongExtra(EXTRA_ID_BOOK, 0)!=0){
			// An id of 0 is treated as absent, since 0 is the default returned when the extra is
			// missing.
			Cursor c = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "_id=?", new String[]{Long.toString(getIntent().getLongExtra(EXTRA_ID_BOOK, 0))}, null);
			if(c.moveToFirst()){
				EAN = c.getString(c.getColumnIndex("ean"));
			}
			c.close();
		}
		// EAN and isNeedToFnish are assigned before super.onCreate, while the inherited views are
		// used only after that call.
		if (getIntent().getBooleanExtra(EXTRA_FROM_BOOK, false)) {
			isNeedToFnish = true;
		}
		
		super.onCreate(savedInstanceState);
	
		// With no EAN the ebook details block and release are hidden and the buy listener is
		// removed.
		if ((EAN==null) || EAN.length()==0) {
			findViewById(R.id.book_card_details_ebook_container).setVisibility(View.GONE);
			buyBook.setVisibility(View.GONE);
			findViewById(R.id.container_for_button).setVisibility(View.GONE);
			findViewById(R.id.container_for_text_on_button).setVisibility(View.GONE);
			release.setVisibility(View.GONE);
			buyBook.setOnClickListener(null);
		}
		// The buy button and its two containers are hidden whatever the EAN; the is_trial check
		// below is the only place that shows the containers again.
		buyBook.setVisibility(View.GONE);
		findViewById(R.id.container_for_button).setVisibility(View.GONE);
		findViewById(R.id.container_for_text_on_button).setVisibility(View.GONE);
		boolean isCoverSet = false;

		// Cloud books take cover, title, author, EAN and page count from the row with the
		// EXTRA_ID_BOOK id; cover_path is read as a blob of image bytes, and isCoverSet keeps the
		// file cover from replacing a non-empty one.
		if(getIntent().getBooleanExtra(EXTRA_IS_BOOK_CLOUD,false)){
			Cursor cloudCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "_id=?", new String[]{Long.toString(getIntent().getLongExtra(EXTRA_ID_BOOK, 0))}, null);
			if(cloudCursor.moveToFirst()){
				byte[] cloudBookCover = cloudCursor.getBlob(cloudCursor.getColumnIndex("cover_path"));
				if(cloudBookCover!=null&&cloudBookCover.length>0){
					ImageView cover = (ImageView)findViewById(R.id.book_card_cover);
					cover.setImageBitmap(BitmapFactory.decodeByteArray(cloudBookCover, 0, cloudBookCover.length));
					isCoverSet = true;
				}
			
				title.setText(RenroroApplication.fromHtmlNoException(cloudCursor.getString(cloudCursor.getColumnIndex("title"))));

				author.setText(getResources().getString(R.string.by) + " " + RenroroApplication.fromHtmlNoException(cloudCursor.getString(cloudCursor.getColumnIndex("author"))));
				ean.setText(cloudCursor.getString(cloudCursor.getColumnIndex("ean")));
				pagenumber.setText(cloudCursor.getString(cloudCursor.getColumnIndex("page_count")));
			}
			cloudCursor.close();
		}


		// File metadata is used only when the document opened and no EAN was found; an empty title
		// or author hides that view rather than showing blank text.
		if ((docInfo != null) && (EAN==null || EAN.length()==0)) {
			
				if (docInfo.getTitle().length() > 0)
					title.setText(docInfo.getTitle());
				else
					title.setVisibility(View.GONE);
				if (docInfo.getAuthor().length() > 0)
					author.setText(getResources().getString(R.string.by) + " " + docInfo.getAuthor());
				else
					author.setVisibility(View.GONE);
				if(!isCoverSet){
					try {
						// The cover comes back through coverReady rather than as a return value,
						// so the image view is set whenever the callback runs.
						docInfo.loadCover(new DocumentInfo.ReadyCallback() {

							@Override
							public void coverReady(final DocumentInfo doc) {

								ImageView cover = (ImageView) findViewById(R.id.book_card_cover);
								cover.setImageBitmap(doc.getCover());

							}
						});
					} catch (DocInfoException e) {

						e.printStackTrace();
					}
				}
				
				
				
				publisher.setText(docInfo.getPublisher());
				language.setText(docInfo.getLanguage());
				pagenumber.setText(Integer.toString(docInfo.getPageCount()));

				drm.setText(docInfo.getRights());
				// The format is the URL's extension uppercased, e.g. "/x/book.pdf" gives "PDF";
				// the EAN text is cleared because this branch runs only with no EAN.
				format.setText(docInfo.getURL().substring(docInfo.getURL().lastIndexOf(".")+1).toUpperCase(Locale.getDefault()));
				ean.setText("");

		} else {
			Log.e(TAG, "DocInfo == null");
		}
		
		// is_trial is looked up by the document URL when the file opened, else by the id extra; a
		// value of 1 relabels downloadBook, shows the button containers again and restores the buy
		// listener.
		Cursor mCursor;
		if(docInfo != null){
			mCursor = getContentResolver()
					.query(DBSettings.CONTENT_BOOKS_TABLE_URI,
							new String[] {

							"is_trial" }, "path=?", new String[] { docInfo
									.getURL() }, null);
		}else{
			mCursor = getContentResolver()
					.query(DBSettings.CONTENT_BOOKS_TABLE_URI,
							new String[] {

							"is_trial" }, "_id=?", new String[] { ""
									+ getIntent().getLongExtra(EXTRA_ID_BOOK, 0)}, null);
		}
		if (mCursor.moveToFirst())
			if (mCursor.getInt(mCursor
					.getColumnIndex("is_trial")) == 1) {
				downloadBook.setText(getResources().getString(R.string.open_the_book));
				findViewById(R.id.container_for_button).setVisibility(View.VISIBLE);
				findViewById(R.id.container_for_text_on_button).setVisibility(View.VISIBLE);
				buyBook.setOnClickListener(buyBookListener);
			}
		mCursor.close();

		// The EAN row's title, author and cover are applied last, so they override whatever the
		// cloud or file branches set; the author here gets no "by" prefix.
		if (EAN != null && EAN.length()>0) {
			Cursor coverCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "ean=?",
					new String[] { EAN }, null);
			if (coverCursor.moveToFirst()) {
				byte[] coverArray = coverCursor.getBlob(coverCursor
						.getColumnIndex("cover_path"));
				author.setText(RenroroApplication.fromHtmlNoException(coverCursor.getString(coverCursor
						.getColumnIndex("author"))));
				title.setText(RenroroApplication.fromHtmlNoException(coverCursor.getString(coverCursor
						.getColumnIndex("title"))));
				if (coverArray != null) {
					ImageView cover = (ImageView) findViewById(R.id.book_card_cover);
					cover.setImageBitmap(BitmapFactory.decodeByteArray(
							coverArray, 0, coverArray.length));
				}
			}
			coverCursor.close();
		}
		else if(path !=null && path.length()>0){
			// Without an EAN, the row for the path supplies the cover if it exists; in both
			// branches downloadBook becomes an enabled open button whose click disables it and
			// finishes this activity.
			Cursor coverCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "path=?", new String[]{path}, null);
			if(coverCursor.getCount()>0){
				if(coverCursor.moveToFirst()){
					byte[] coverArray = coverCursor.getBlob(coverCursor.getColumnIndex("cover_path"));
					if(coverArray != null){
				
						ImageView cover = (ImageView)findViewById(R.id.book_card_cover);
						cover.setImageBitmap(BitmapFactory.decodeByteArray(coverArray, 0, coverArray.length));
					}
				}
				
				coverCursor.getLong(coverCursor.getColumnIndex("_id"));
				coverCursor.close();
				
				downloadBook.setText(getResources().getString(R.string.open_the_book));
				downloadBook.setVisibility(View.VISIBLE);
				downloadBook.setEnabled(true);
				downloadBook.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						downloadBook.setEnabled(false);
						BookCardAlreadyInstalledActivity.this.finish();
					}});
				
			}
			else{
				downloadBook.setText(getResources().getString(R.string.open_the_book));
				downloadBook.setVisibility(View.VISIBLE);
				downloadBook.setEnabled(true);
				downloadBook.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						downloadBook.setEnabled(false);
						BookCardAlreadyInstalledActivity.this.finish();
					}});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A null from getLoginToken selects the logged-out menu.
		if (BaseActivity.getLoginToken() == null) {
			getSupportMenuInflater().inflate(R.menu.book_card_menu_not_logged, menu);

			// For an external book held by BookFragment, login and account creation are shown but
			// disabled.
			if (BookFragment.getBook() != null && BookFragment.getBook().isExternal()) {
				menu.findItem(R.id.action_log_in).setEnabled(false);
				menu.findItem(R.id.action_create_account).setEnabled(false);
			}
		} else {
			getSupportMenuInflater().inflate(R.menu.book_card_menu_logged, menu);
			// The external extra disables mark-as-finished in the logged-in menu.
			if(getIntent().getBooleanExtra(EXTRA_IS_EXTERNAL, false)){
				menu.findItem(R.id.action_mark_asfinihed).setEnabled(false);
			
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, returns true, so the selection is always reported as
		// consumed.
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		case R.id.action_log_in: {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.action_create_account: {
			Intent intent = new Intent();
			intent.setClass(this, CreateAccountActivity.getCreateAccountClass(this));
			startActivity(intent);
		}
			break;
		case R.id.action_mark_asfinihed:
			try{
			// downloadedBookId is used when positive, otherwise the id extra, with 0 as the
			// fallback when neither is set.
			long id = downloadedBookId > 0 ? downloadedBookId : getIntent().getLongExtra(EXTRA_ID_BOOK, 0);
			Cursor cloud = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
			if(cloud.moveToFirst()){
				int isOnCloud = cloud.getInt(cloud.getColumnIndex("is_on_cloud"));
				cloud.close();
				// Rows with is_on_cloud 1 only get a toast; others have is_finished set to 1,
				// matched by document URL when the file opened, else by the same id used for this
				// query.
				if(isOnCloud==1){
					Toast.makeText(this, getResources().getString(R.string.mark_as_finished_cloud_book_toast), Toast.LENGTH_SHORT).show();
				}
				else{
					ContentValues cv = new ContentValues();
					cv.put("is_finished", 1);
					if(docInfo != null){
						getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, cv, "path=?", new String[]{docInfo.getURL()});
					}
					else{
						getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, cv, "_id=?", new String[]{String.valueOf(id)});
					}
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.marked_finished), Toast.LENGTH_SHORT).show();
				}
				
			} else {
				cloud.close();
			}
			}
			catch (SQLException e) {
				// An SQLException from the query or the update shows an error toast instead of
				// propagating out of the menu handler.
				Toast.makeText(this, getResources().getString(R.string.error_mark_as_finished), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * The field is shared by every instance; passing null or an empty string makes the next card
	 * use the id extra.
	 */
	public static void setPath(String devicePath) {
		path = devicePath;
	}
	/**
	 * Built in an instance initializer, so it exists before onCreate runs; when extras exist and
	 * EXTRA_IS_ID_BOOK is true it disables the button and either finishes, if EXTRA_FROM_BOOK is
	 * set, or starts BookActivity with the id under "id"; otherwise it just finishes.
	 */
	View.OnClickListener downloadListener;
	{
		downloadListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (getIntent().getExtras() != null && (getIntent().getExtras() == null || getIntent().getExtras().getBoolean(EXTRA_IS_ID_BOOK, false)))

				{
					downloadBook.setEnabled(false);
					long id = getIntent().getExtras().getLong(EXTRA_ID_BOOK);

					if (getIntent().getExtras().getBoolean(EXTRA_FROM_BOOK, false))
						BookCardAlreadyInstalledActivity.this.finish();
					else
						BookCardAlreadyInstalledActivity.this.startActivity(new Intent(BookCardAlreadyInstalledActivity.this, BookActivity.class).putExtra("id", id));

				} else {
					BookCardAlreadyInstalledActivity.this.finish();
				}

			}
		};
	};
}
