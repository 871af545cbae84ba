/*
 * Shows one ebook's card and decides which action buttons the user gets. Metadata comes from one
 * of two places: a service request by EAN that fills the catalog provider, or a row read from a
 * content URI passed in the intent. onCreate calls initViews, builds three ResultReceivers and
 * calls initBook. The details receiver calls onCursorCreated, which fills the fields and then asks
 * for books by the same author; that answer comes back through onCursorCreated as well, and
 * mCurrentRequest tells the two cases apart. isButtonsBlocked and isDialogFragmentAdding are
 * shared across all click handlers to stop double taps, and DownloadTrialTask pauses the sync
 * service while a trial extract downloads.
 */
package com.renroro.relay.lalibrairie.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.db.LibraryHelper;
import com.renroro.relay.lalibrairie.dialog.NotLoginDialogFragment;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.user.DownloadBookFromCloudTask;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;
import com.renroro.relay.lalibrairie.utils.CurrencyFormater;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Most members are protected so a subclass can change how the card loads or fills. Order matters
 * in onCreate: initViews must run before the receivers or initBook use any view field, and the
 * receivers must exist before initBook sends its request.
 */
public class BookCardActivity extends BaseActivity {

	private static final String TAG = BookCardActivity.class.getName();
	
	/**
	 * When this extra is true, initBook does not call the service. It queries the URI stored under
	 * KEY_URI_EXTRA and matches the column named by KEY_ID_FIELD_EXTRA against the value under
	 * KEY_ID_EXTRA.
	 */
	public static final String KEY_EXTRA_META_DATA_READY = "extras_ready";
	public static final String KEY_ID_EXTRA="id_extra";
	public static final String KEY_ID_FIELD_EXTRA="id_field_extra";
	public static final String KEY_EAN_EXTRA="ean_extra";
	public static final String KEY_URI_EXTRA="uri_extra";
	public static final String EXTRA_SEARCH_PARENT = "search_parent";
	/**
	 * Appended to the title given to the downloader for a trial file, so a title "Dune" is saved
	 * as "Dune_trial". The library row is later updated with the plain title.
	 */
	public static final String TRIAL_POSTFIX = "_trial";

	/**
	 * Number of lines the description shows when collapsed. The expand button is hidden when the
	 * text has this many lines or fewer.
	 */
	private static final int MIN_LINES_RESUME_TEXT = 6;
	/**
	 * Values for mCurrentRequest. onCursorCreated has a branch only for EBOOK_DETAILS and
	 * EBOOK_FROM_SAME_AUTHORS; any other value falls to its default and does nothing.
	 */
	protected final static int EBOOK_DETAILS  = 1;
	protected final static int EBOOK_REVIEW  = 2;
	protected final static int EBOOK_FROM_SAME_AUTHORS  = 3;
	protected final static int EBOOK_ALSO_LIKE  = 4;

	/**
	 * Each receiver sets this just before calling onCursorCreated, so that one method knows
	 * whether the cursor holds the book itself or books by the same author.
	 */
	private int mCurrentRequest = 0;

	ImageButton fullResume;
	protected TextView title;
	protected TextView author;
	protected TextView release;
	protected TextView ean;
	protected TextView language;
	protected TextView drm;
	protected TextView format;
	TextView resumeTitle;
	TextView resumeText;
	TextView productDetailsTitle;
	protected RelativeLayout loadingButtons;
	TextView seeMore;
	TextView fromSameAuthor;
	TextView errorPriceText;
	TextView prevPriceTextView;
	TextView priceTextView;

	RelativeLayout fromSameAuthorContainer;
	RelativeLayout fromSameAuthorBlock;
	TextView fromSameAuthorTitleFirst;
	TextView fromSameAuthorTitleSecond;
	TextView fromSameAuthorAuthorFirst;
	TextView fromSameAuthorAuthorSecond;
	TextView fromSameAuthorCostFirst;
	TextView fromSameAuthorCostSecond;
	
	TextView publisherTitle;
	protected TextView publisher;

	TextView languageTitle;
	TextView eanTitle;
	TextView formatTitle;
	TextView drmTitle;
	TextView pagenumberTitle;
	protected TextView pagenumber;

	protected Button buyBook;
	protected Button downloadBook;
	
	private ProgressDialog trialTaskDialog;

	/**
	 * Copied from KEY_EXTRA_META_DATA_READY in onCreate and read by initBook to choose between the
	 * URI path and the service path.
	 */
	protected boolean isMetaDataReady = false;
	/**
	 * When true, the "open the book" button for an owned book only finishes this activity and does
	 * not start BookActivity.
	 */
	protected boolean isNeedToFnish = false;
	/**
	 * Fallback EAN for initBook, used only when the intent has no KEY_EAN_EXTRA. If it is null or
	 * empty, no details request is sent.
	 */
	protected String EAN;
	/**
	 * Set to the library id returned when a cloud download succeeds.
	 */
	protected long downloadedBookId = 0;

	private LinearLayout containerForTextOnButton;
	
	/**
	 * Each click handler sets this flag before acting, so a second tap does nothing. It is cleared
	 * in onResume, in the trial task callbacks and in a few login-dialog paths.
	 */
	private boolean isButtonsBlocked = false;
	private NotLoginDialogFragment dialogFragment;
	/**
	 * Chosen in setDataToFields from the price label. The buy listener reads it to pick
	 * PurchaseActivity for free books and PurchaseCardActivity for all others.
	 */
	private Boolean bIsFree = false;
	/**
	 * EAN of the book on display. It is passed to the purchase screen and, as the redirect, to the
	 * login dialog.
	 */
	private String currentEan;
	/**
	 * First author only, cut at the first comma. It is used as the exact all_authors filter for
	 * the same-author query and handed to BooksFromSameAuthorActivity.
	 */
	private String authorForRequest;
	/**
	 * True from DownloadTrialTask.onPreExecute until onPostExecute or the dialog's cancel button.
	 * While it is true, the buy listener ignores logged-in taps.
	 */
	private boolean isDownloadTrialTask;
	private ResultReceiver mResultReceiverEbookDetails;
	private ResultReceiver mResultReceiverEbookFromSameAuthors;
	private ResultReceiver mResultReceiverBookInCloud;

	private String mSearchParent;
	/**
	 * Set when the login dialog is shown and reset only in onPause, so the dialog is shown at most
	 * once between pauses even if a button is tapped again.
	 */
	private boolean isDialogFragmentAdding;
	/**
	 * Visibility of the download button, saved just before the cloud check hides it. The cloud
	 * receiver restores it when the book is not in the cloud.
	 */
	int isVisibleButtonDownload;
	
	/**
	 * Buy handler. Without a login token it shows the login dialog once and unblocks the buttons.
	 * With a token and no trial download running, it opens the purchase screen for currentEan.
	 * When the dialog flag is already set, or a trial download is running, the buttons stay
	 * blocked until onResume clears them.
	 */
	protected OnClickListener buyBookListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!isButtonsBlocked){
				isButtonsBlocked=true;
				if (BaseActivity.getLoginToken() == null) {
					if (!isDialogFragmentAdding) {
						isDialogFragmentAdding = true;
						dialogFragment.show(getSupportFragmentManager(),
								"NotLoginDialogFragment");
						downloadBook.setEnabled(true);
						isButtonsBlocked=false;
					}
				} else {
					if (!isDownloadTrialTask) {
						// finish is called before startActivity, so this card is not left on the
						// back stack under the purchase screen.
						finish();
						Intent intent;
						if (bIsFree){
							intent = new Intent(BookCardActivity.this,
									PurchaseActivity.class);
						}else{
							intent = new Intent(BookCardActivity.this,
									PurchaseCardActivity.class);
						}
						intent.putExtra(KEY_EAN_EXTRA,
								currentEan);
						startActivity(intent);
					}
				}
			}
		}
	};
	
	/**
	 * Back from a search first reopens HomeActivity with the search, then still hands the key to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSearchParent != null) {
			// the user come back from a search in HomeActivity return to it
			backToPreviousSearch();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			if (mSearchParent != null) {
				// the user come back from a search in HomeActivity return to it
				backToPreviousSearch();
			}
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Finishes this card and starts HomeActivity with the saved search under
	 * "extra_redirect_search", so the search results are shown again.
	 */
	private void backToPreviousSearch() {
		finish();
		Intent i = new Intent(BookCardActivity.this, HomeActivity.class);
		i.putExtra("extra_redirect_search", mSearchParent);
		startActivity(i);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_card);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras are optional. A missing bundle leaves isMetaDataReady false and
        // mSearchParent null, which means the service path and normal back behaviour.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(KEY_EXTRA_META_DATA_READY) == true){
        	isMetaDataReady = true;
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(BookCardActivity.EXTRA_SEARCH_PARENT)) {
			mSearchParent = getIntent().getExtras().getString(EXTRA_SEARCH_PARENT); 
		}
		// Created once and cannot be dismissed by the user. Its redirect EAN is set later, when
		// setDataToFields knows the book.
		dialogFragment = new NotLoginDialogFragment();
		dialogFragment.setCancelable(false);
		initViews();
		// Details result. Code 1 with no error key means the service filled the catalog, so items
		// with item_type "5" are queried and shown. Otherwise the bundle's error message is
		// logged, and result codes other than 1 are ignored.
		mResultReceiverEbookDetails = new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					if(resultData != null && !resultData.containsKey("RESULT_ERROR_CODE")) {
						// Must be set before onCursorCreated so the details branch runs. That
						// branch then sends the same-author request.
						mCurrentRequest = EBOOK_DETAILS;
						Cursor cursor = getContentResolver().query(
								Catalog.Item.CONTENT_URI, null,
								"item_type=?", new String[] { "5" },
								null);
						onCursorCreated(cursor);
						cursor.close();
					}
					else {
						Log.e(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
					}
				}
			}
		};
		// Same-author result. It queries items with item_type "16" whose all_authors equals
		// authorForRequest exactly, so the value trimmed at the comma must match the stored
		// column.
		mResultReceiverEbookFromSameAuthors = new ResultReceiver(new Handler()) {
			
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == 1) {
					if(resultData != null && !resultData.containsKey("RESULT_ERROR_CODE")) {
						mCurrentRequest = EBOOK_FROM_SAME_AUTHORS;
						Cursor cursor = getContentResolver().query(
								Catalog.Item.CONTENT_URI,
								null,
								"item_type=? AND all_authors=?",
								new String[] { "16", authorForRequest },
								null);
						onCursorCreated(cursor);
						cursor.close();
					}
					else {
						Log.e(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
					}
				}
			}
		};

		// Cloud check result. The loading indicator is hidden first, whatever the code. A book
		// reported as in the cloud gets a download button; any other message restores the saved
		// download visibility and shows the buy button.
		mResultReceiverBookInCloud = new ResultReceiver(new Handler()) {
			
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				loadingButtons.setVisibility(View.GONE);
				if (resultCode == 1) {
					if(resultData != null && !resultData.containsKey("RESULT_ERROR_CODE")) {
						
						// The book is in the user's cloud. The purchase UI is hidden, and the
						// download button shows the cloud icon on its right with the "download"
						// label.
						if (resultData.getString("RESULT_MESSAGE").equals(RenroroStoreRestService.BOOK_IN_THE_CLOUD)) {
							// activate download button
							buyBook.setVisibility(View.GONE);
							findViewById(R.id.container_for_button).setVisibility(View.GONE);
							containerForTextOnButton.setVisibility(View.GONE);
							downloadBook.setVisibility(View.VISIBLE);
							downloadBook.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud, 0);
							downloadBook.setText(getResources().getString(R.string.download));
							// Padding is minus the right icon's intrinsic width, so a 48-pixel
							// icon gives a padding of -48.
							downloadBook.setCompoundDrawablePadding(- downloadBook.getCompoundDrawables()[2]
									.getIntrinsicWidth());
							// Download link from this result, captured by the click handler below.
							final String link =  resultData.getString("RESULT_LINK");

							downloadBook.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if (!isButtonsBlocked) {
										isButtonsBlocked = true;
										if (BaseActivity.getLoginToken() == null) {
											if (!isDialogFragmentAdding) {
												isDialogFragmentAdding = true;
												dialogFragment.show(
														getSupportFragmentManager(),
														"NotLoginDialogFragment");
												isButtonsBlocked = false;
											}
										} else {
											
											// Downloads the cloud copy using the link, the
											// displayed EAN, the author line without its first
											// three characters and the title. When it succeeds,
											// the callback turns this button into "open the book".
											new DownloadBookFromCloudTask(
													BookCardActivity.this,
													getSupportFragmentManager(),
													link,
													ean.getText().toString(),
													author
															.getText()
															.toString()
															.substring(3),
													title.getText().toString(),
													new DownloadBookFromCloudTask.onSuccessDownload() {

														@Override
														public void onSuccess(
																final long id) {
															// Unblocks the buttons, stores the new library id,
															// removes the cloud icon and swaps the listener for
															// one that opens the downloaded book.
															isButtonsBlocked = false;
															downloadedBookId = id;
															downloadBook.setText(getResources().getString(R.string.open_the_book));
															downloadBook.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
															downloadBook.setOnClickListener(new OnClickListener() {

																@Override
																public void onClick(View v) {
																	if (!isButtonsBlocked){
																		isButtonsBlocked = true;
																		downloadBook.setEnabled(false);
																		buyBook.setEnabled(false);
																		// Both buttons are disabled and the card finishes
																		// before BookActivity starts with the library id.
																		finish();
																		startActivity(new Intent(
																				BookCardActivity.this,
																				BookActivity.class).putExtra(
																				"id", id));
																	}
																}
															});
														}
													}).execute();
										}
									}
								}
							});

						} else {
							// activate buy button
							switch (isVisibleButtonDownload) {
								// Restores the visibility saved in setDataToFields before the
								// check hid the button. Any value that is not a View visibility
								// constant makes the button invisible.
								case View.VISIBLE:
									downloadBook.setVisibility(View.VISIBLE);
									break;
								case View.INVISIBLE:
									downloadBook.setVisibility(View.INVISIBLE);
									break;
								case View.GONE:
									downloadBook.setVisibility(View.GONE);
									break;
								default:
									downloadBook.setVisibility(View.INVISIBLE);
									break;
							}
							
							// The book is not in the cloud, so buying stays possible.
							buyBook.setVisibility(View.VISIBLE);
							buyBook.setEnabled(true);
						}
					}
					else {
						Log.e(TAG, resultData.getString("RESULT_ERROR_MESSAGE"));
					}
				}
			}
		};

		// Runs last because both of its paths rely on the receivers and views built above.
		initBook();
    }
	
	/**
	 * The service path clears the cached by-id items and requests details by EAN; the answer
	 * arrives later through mResultReceiverEbookDetails. The URI path reads the row right away. In
	 * both cases the buy listener is attached and the download button enabled at the end.
	 */
	protected void initBook() {
		
		if (isMetaDataReady == false){
			
			 // Deletes earlier by-id items first, so the cache holds only this request's result.
			 clearBookCardCache();
			 
			 // An EAN in the intent takes priority over the EAN field.
			 if (getIntent().getStringExtra(KEY_EAN_EXTRA) != null) {
				// call service for get ebook details.
				 EntitesController.getEbookById(this, mResultReceiverEbookDetails, getIntent().getStringExtra(KEY_EAN_EXTRA));
				
			 } else if (EAN != null && !EAN.isEmpty()) {
				// call service with the EAN field
				 EntitesController.getEbookById(this, mResultReceiverEbookDetails, EAN.toString());
				 
			 }
		}
		else {
			// Builds the selection from the extras. For example, field "_id" and id "42" give
			// "_id=?" with ["42"]. Same-author clicks reopen this activity this way.
			Cursor curs = getContentResolver().query((Uri) this.getIntent().getExtras()
					.getParcelable(KEY_URI_EXTRA),
					null,
					getIntent().getExtras().getString(KEY_ID_FIELD_EXTRA) + "=?" ,
					new String[] { getIntent().getExtras().getString(KEY_ID_EXTRA) },
					null);
			
			mCurrentRequest = EBOOK_DETAILS;

			
			// Copies ean, title, all_authors and cover_full_url from the first row into a new
			// catalog item of TYPE_EBOOK_BY_ID. The cursor is then passed on, and onCursorCreated
			// moves it to its last row.
			ContentValues cv = new ContentValues();
			  curs.moveToFirst();
			  cv.put("ean",
					  curs.getString(curs.getColumnIndex("ean")));
			  cv.put("title",
					  curs.getString(curs.getColumnIndex("title")));
			  cv.put("all_authors",
					  curs.getString(curs.getColumnIndex("all_authors")));
			  cv.put("cover_full_url",
					  curs.getString(curs.getColumnIndex("cover_full_url")));   
			  cv.put("item_type", Catalog.Item.TYPE_EBOOK_BY_ID);
			  getContentResolver().insert(Catalog.Item.CONTENT_URI, cv);
			  
			onCursorCreated(curs);
			curs.close();
		}
		// The buy listener is set here once. The download button's listener can be replaced later
		// by setDataToFields or the cloud receiver.
		buyBook.setOnClickListener(buyBookListener);
		downloadBook.setEnabled(true);
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
	/**
	 * The progress dialog is dismissed when the activity leaves the foreground, and the login
	 * dialog is allowed to show again after the return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		downloadBook.setEnabled(true);
		dismissTrialTaskDialog();
		isDialogFragmentAdding = false;
	}

	/**
	 * Looks up all views and hides the same-author section and both buttons until data arrives. It
	 * then assigns Roboto fonts from assets and attaches the description toggle and the "see more"
	 * handlers.
	 */
	@SuppressLint("NewApi")
	protected void initViews() {
		fromSameAuthorContainer = (RelativeLayout)findViewById(R.id.book_card_from_same_author_container);
		fromSameAuthorBlock = (RelativeLayout)findViewById(R.id.book_card_from_same_author_block);
		
		fromSameAuthorContainer.setVisibility(View.GONE);
		fromSameAuthorBlock.setVisibility(View.GONE);
		
		fullResume = (ImageButton) findViewById(R.id.book_card_full_resume);

		title = (TextView) findViewById(R.id.book_card_title);
		author = (TextView) findViewById(R.id.book_card_author);
		release = (TextView) findViewById(R.id.book_card_release_date);

		resumeTitle = (TextView) findViewById(R.id.book_card_resume_title);
		resumeText = (TextView) findViewById(R.id.book_card_resume_text);
		
		productDetailsTitle = (TextView) findViewById(R.id.book_card_product_details);
		
		seeMore = (TextView) findViewById(R.id.book_card_see_more);
		fromSameAuthor = (TextView) findViewById(R.id.book_card_from_same_author);
		errorPriceText = (TextView) findViewById(R.id.error_price_text);
		prevPriceTextView = (TextView) findViewById(R.id.prev_price_text_view);
		priceTextView = (TextView) findViewById(R.id.price_text_view);

		fromSameAuthorTitleFirst = (TextView)fromSameAuthorBlock.findViewById(R.id.book_card_title_first);
		fromSameAuthorTitleSecond = (TextView)fromSameAuthorBlock.findViewById(R.id.book_card_title_second);
		fromSameAuthorAuthorFirst = (TextView)fromSameAuthorBlock.findViewById(R.id.book_card_author_first);
		fromSameAuthorAuthorSecond = (TextView)fromSameAuthorBlock.findViewById(R.id.book_card_author_second);
		fromSameAuthorCostFirst = (TextView)fromSameAuthorBlock.findViewById(R.id.book_card_cost_first);
		fromSameAuthorCostSecond = (TextView)fromSameAuthorBlock.findViewById(R.id.book_card_cost_second);
		
		publisherTitle = (TextView) findViewById(R.id.book_card_publisher_title);
		publisher = (TextView) findViewById(R.id.book_card_publisher);

		languageTitle = (TextView) findViewById(R.id.book_card_language_title);
		language = (TextView) findViewById(R.id.book_card_language);

		eanTitle = (TextView) findViewById(R.id.book_card_ean_title);
		ean = (TextView) findViewById(R.id.book_card_ean);

		formatTitle = (TextView) findViewById(R.id.book_card_format_title);
		format = (TextView) findViewById(R.id.book_card_format);

		drmTitle = (TextView) findViewById(R.id.book_card_drm_title);
		drm = (TextView) findViewById(R.id.book_card_drm);

		pagenumberTitle = (TextView) findViewById(R.id.book_card_page_number_title);
		pagenumber = (TextView) findViewById(R.id.book_card_page_number);


		buyBook = (Button) findViewById(R.id.book_card_button_buy);
		containerForTextOnButton = (LinearLayout)findViewById(R.id.container_for_text_on_button);
		// Buy stays disabled until the not-logged-in branch of setDataToFields, the cloud receiver
		// or onResume enables it.
		buyBook.setEnabled(false);
		downloadBook = (Button) findViewById(R.id.book_card_button_download_trial);
		loadingButtons = (RelativeLayout) findViewById(R.id.loadingButtons);

		buyBook.setVisibility(View.GONE);
		downloadBook.setVisibility(View.GONE);
		
		// Typefaces are created from the asset files on each call. Regular is used for values,
		// light italic for section titles and bold for labels and the same-author titles.
		Typeface robotoRegular 		= Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface robotoLightItalic 	= Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
		Typeface robotoBold 		= Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

		title.setTypeface(robotoRegular);
		author.setTypeface(robotoRegular);
		release.setTypeface(robotoRegular);
		resumeText.setTypeface(robotoRegular);
		fromSameAuthorAuthorFirst.setTypeface(robotoRegular);
		fromSameAuthorAuthorSecond.setTypeface(robotoRegular);
		fromSameAuthorCostFirst.setTypeface(robotoRegular);
		fromSameAuthorCostSecond.setTypeface(robotoRegular);

		resumeTitle.setTypeface(robotoLightItalic);
		fromSameAuthor.setTypeface(robotoLightItalic);
		productDetailsTitle.setTypeface(robotoLightItalic);

		fromSameAuthorTitleFirst.setTypeface(robotoBold);
		fromSameAuthorTitleSecond.setTypeface(robotoBold);
		seeMore.setTypeface(robotoBold);

		publisherTitle.setTypeface(robotoBold);
		languageTitle.setTypeface(robotoBold);
		drmTitle.setTypeface(robotoBold);
		eanTitle.setTypeface(robotoBold);
		pagenumberTitle.setTypeface(robotoBold);
		formatTitle.setTypeface(robotoBold);

		publisher.setTypeface(robotoRegular);
		language.setTypeface(robotoRegular);
		drm.setTypeface(robotoRegular);
		ean.setTypeface(robotoRegular);
		pagenumber.setTypeface(robotoRegular);
		format.setTypeface(robotoRegular);

		fullResume.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Integer division of view height by line height. For example, 120 px / 20 px = 6
				// equals the minimum, so the text expands to unlimited lines and shows the up
				// icon. Any other count collapses it back to 6 lines with the down icon.
				int visibleCountLines = (resumeText.getHeight() / resumeText.getLineHeight()  );

				if (visibleCountLines == MIN_LINES_RESUME_TEXT ){
					resumeText.setMaxLines(Integer.MAX_VALUE);
					fullResume.setBackgroundResource(R.drawable.ic_up);
				}else{
					resumeText.setMaxLines(MIN_LINES_RESUME_TEXT);
					fullResume.setBackgroundResource(R.drawable.ic_down);
				}
			}
		});

		// Opens the list of books by authorForRequest under "extra_author" and finishes this card.
		// The cover image and the "see more" text share this handler.
		OnClickListener seeMoreClickListener = new OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent();
		        intent.setClass(BookCardActivity.this, BooksFromSameAuthorActivity.class);
		        
		        intent.putExtra("extra_author", authorForRequest);
		        
		        startActivity(intent);
		        finish();
			}
		};
		findViewById(R.id.book_card_image_see_more_from_same_author).setOnClickListener(seeMoreClickListener);
		seeMore.setOnClickListener(seeMoreClickListener);
		seeMore.setOnClickListener(seeMoreClickListener);
	}

	/**
	 * Returns true without adding any item, so the action bar shows only the home button.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Home dismisses any trial progress dialog and finishes. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			dismissTrialTaskDialog();
			finish();
			break;
		}
		return true;
	}

	/**
	 * Does nothing when no trial task has created the dialog or when it is already hidden.
	 */
	private void dismissTrialTaskDialog() {
		if (trialTaskDialog != null && trialTaskDialog.isShowing()) {
			trialTaskDialog.dismiss();
		}
	}
	

	/**
	 * Details: for a non-empty cursor, the last row is shown, the first author is taken from
	 * all_authors (for example "Hugo, Dumas" gives "Hugo") and the same-author request is sent.
	 * Same author: a non-empty cursor fills the section. Null or empty cursors leave the screen
	 * unchanged.
	 */
	private void onCursorCreated(Cursor cursor) {
		switch (mCurrentRequest) {
		case EBOOK_DETAILS:
			if (cursor != null && cursor.getCount() != 0) {
				// The last row is the one displayed when the query returns several.
				cursor.moveToLast();
				setDataToFields( cursor);
				
				String author = cursor.getString(cursor.getColumnIndex("all_authors"));
				if (author.contains(",")) {
					author = author.substring(0, author.indexOf(","));

				}
				
				authorForRequest = author;
				EntitesController.getEbooksFromAuthor(this, mResultReceiverEbookFromSameAuthors, authorForRequest);
			}
			break;
		case EBOOK_FROM_SAME_AUTHORS:
			if (cursor != null && cursor.getCount() != 0) {
				setDataToFieldsFromSameAuthor(cursor);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fills the card from the cursor's current row, in this order: text fields and price button,
	 * then the trial button, then the owned-book check, then the cloud check. The button decisions
	 * run in sequence, so a later step overrides the visibility and listeners set by an earlier
	 * one.
	 */
	protected void setDataToFields( Cursor cursor) {

		title.setText(RenroroApplication.fromHtmlNoException(cursor.getString(cursor.getColumnIndex("title"))));
		author.setText(getResources().getString(R.string.by) + " " +
				RenroroApplication.fromHtmlNoException(cursor.getString(cursor.getColumnIndex("all_authors"))));

		// publication_date is stored as seconds in a string; times 1000 gives milliseconds, so
		// "1400000000" becomes 1400000000000. The date is shown in the short format of the current
		// locale.
		java.util.Date d = new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("publication_date"))) * 1000);
		java.text.DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);

		String myDate = df.format(d);

		release.setText(getResources().getString(R.string.release_date) + " "  + myDate);
		
		String priceString = cursor.getString(cursor.getColumnIndex("price"));
		
		// Only these three exact labels mark a free book; the comparison is case-sensitive.
		bIsFree = (priceString.equals("GRATUIT") || priceString.equals("FREE")|| priceString.equals("GRATIS") ? true : false);
		
		// A NULL_PRICE label hides the buy button and its containers and shows the price error
		// text.
		if(!(priceString.equals(CurrencyFormater.NULL_PRICE))) {
			// A promotion shows the previous price struck through next to the current price inside
			// the button container and clears the button's own text. Otherwise the price is
			// written directly on the button.
			if(cursor.getInt(cursor.getColumnIndex("is_promotion")) == 1) {
				containerForTextOnButton.setVisibility(View.VISIBLE);
				buyBook.setText("");
				prevPriceTextView.setText(cursor.getString(cursor.getColumnIndex("previous_price")) + " ");
				prevPriceTextView.setPaintFlags(prevPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				priceTextView.setText(" "+priceString);
			} else {
				containerForTextOnButton.setVisibility(View.GONE);
				buyBook.setText(priceString);
			}
		} else {
			buyBook.setVisibility(View.GONE);
			findViewById(R.id.container_for_button).setVisibility(View.GONE);
			containerForTextOnButton.setVisibility(View.GONE);
			errorPriceText.setVisibility(View.VISIBLE);
		}

		String resume = cursor.getString(cursor.getColumnIndex("description"));
		// A missing description is shown as empty text.
		if(resume == null)
			resume = "";
		resumeText.setText(RenroroApplication.fromHtmlNoException(resume));

		// Posted so it runs after layout, when getLineCount reflects the rendered text. The expand
		// button is hidden when the description fits in six lines.
		resumeText.post(new Runnable() {

			@Override
			public void run() {
				if (resumeText.getLineCount() <= MIN_LINES_RESUME_TEXT) {
					fullResume.setVisibility(View.GONE);
				}
			}
		});

		
		currentEan = cursor.getString(cursor.getColumnIndex("ean"));
		ean.setText(currentEan);
		// After login, the dialog redirects back to this EAN.
		dialogFragment.setRedirectEan(currentEan);

		// A non-empty extract link means a trial exists. The link, authors and title are captured
		// as DownloadTrialTask's three parameters in that order.
		if (cursor.getString(cursor.getColumnIndex("extract")).length() > 0) {
			// set visible the download button for trial
				final String link = cursor.getString(cursor.getColumnIndex("extract"));
				final String name =  cursor.getString(cursor.getColumnIndex("all_authors"));
				final String title =  cursor.getString(cursor.getColumnIndex("title"));
				
				downloadBook.setVisibility(View.VISIBLE);
				downloadBook.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!isButtonsBlocked) {
                            isButtonsBlocked = true;
                            if (BaseActivity.getLoginToken() == null) {
                                if (!isDialogFragmentAdding) {
                                    isDialogFragmentAdding = true;
                                    dialogFragment.show(getSupportFragmentManager(), "NotLoginDialogFragment");
                                    isButtonsBlocked = false;
                                }
                            } else {
                                new DownloadTrialTask().execute(link, name, title);
                            }
                        }
					}
				});
				// Exactly one local trial row for this EAN replaces the download handler with one
				// that opens the trial. Any other count keeps the download handler.
				Cursor mCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, new String[]{"_id"}, "ean=? and is_trial=?",
						new String[]{ean.getText().toString(), "1" }, null);
				if (mCursor.getCount() == 1) {
					mCursor.moveToFirst();
					final long id =  mCursor.getLong(mCursor.getColumnIndex("_id"));
					downloadBook.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
					        if (!isButtonsBlocked) {
					            isButtonsBlocked = true;
					            downloadBook.setEnabled(false);
					            buyBook.setEnabled(false);
					            Intent intent = new Intent(BookCardActivity.this, BookActivity.class);
					            intent.putExtra("id", id);
					            intent.putExtra("ean_extra", ean.getText().toString());
					            finish();
					            startActivity(intent);
					        }
						}
					});
				}
				mCursor.close();
				downloadBook.setVisibility(View.VISIBLE);
		}
		
		// A local row with is_trial not equal to "1" marks the book as owned. Exactly one such row
		// hides the purchase UI and turns the download button into "open the book".
		Cursor cursorAlreadyBuy = getContentResolver().query(
				DBSettings.CONTENT_BOOKS_TABLE_URI, new String[]{"_id"},
				"ean=? AND is_trial!=?",
				new String[] { ean.getText().toString(), "1" }, null);

		if (cursorAlreadyBuy.getCount() == 1) {
			// this book already bought, proposed to read it
			cursorAlreadyBuy.moveToFirst();
			

			// hide orders button.
			buyBook.setVisibility(View.GONE);
			findViewById(R.id.container_for_button).setVisibility(View.GONE);
			containerForTextOnButton.setVisibility(View.GONE);
			
			downloadBook.setVisibility(View.VISIBLE);
			downloadBook.setText(getResources().getString(R.string.open_the_book));

			final long id =  cursorAlreadyBuy.getLong(cursorAlreadyBuy.getColumnIndex("_id"));
			
			downloadBook.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!isButtonsBlocked) {
                        isButtonsBlocked = true;
                        
                        if (BookCardActivity.this.isNeedToFnish){
                        	finish();
                        }else{
                        	
                        	downloadBook.setEnabled(false);
                        	finish();
                        	startActivity(new Intent(BookCardActivity.this, BookActivity.class).putExtra("id", id));
                        }
                    }
				}
			});
		}
		cursorAlreadyBuy.close();
		
		// When logged in, the current download visibility is saved and both buttons are hidden
		// until mResultReceiverBookInCloud decides.
		if(HomeActivity.getLoginToken()!= null){
			// check whether the book is in the cloud
		    isVisibleButtonDownload = downloadBook.getVisibility();
			downloadBook.setVisibility(View.GONE);
			buyBook.setVisibility(View.GONE);
			EntitesController.isBookOnTheCloud(this, ean.getText().toString(), mResultReceiverBookInCloud);
		}else{
			// Without a login, the buy button is shown and enabled directly. Its listener asks for
			// login when tapped.
			buyBook.setVisibility(View.VISIBLE);
			buyBook.setEnabled(true);
		}

		language.setText(cursor.getString(cursor.getColumnIndex("lang")));
		publisher.setText(RenroroApplication.fromHtmlNoException(cursor.getString(cursor.getColumnIndex("publisher"))));
		pagenumber.setText(cursor.getString(cursor.getColumnIndex("pages")));
		drm.setText(RenroroApplication.fromHtmlNoException(cursor.getString(cursor.getColumnIndex("drm"))));
		format.setText(cursor.getString(cursor.getColumnIndex("format")));

		// The main cover uses the full-size URL.
		setImage(cursor, (ImageView) findViewById(R.id.book_card_cover), "cover_full_url");
	}
	
	/**
	 * Collects distinct EANs other than the displayed book, keeping the first cursor position of
	 * each. For example, rows A, B, A, C with B on display give [(A,0),(C,3)]. It then fills up to
	 * two slots. The caller ensures the cursor is not empty.
	 */
	protected void setDataToFieldsFromSameAuthor(Cursor cursor) {

		ArrayList<EbookFromSameAuthor> ebooksArray = new ArrayList<EbookFromSameAuthor>();

		cursor.moveToFirst();

		if (!cursor.getString(cursor.getColumnIndex("ean")).equals(ean.getText().toString()))
			ebooksArray.add(new EbookFromSameAuthor(cursor.getString(cursor.getColumnIndex("ean")),
					cursor.getPosition()));

		// Linear scan of the collected list, so a repeated EAN keeps its first position.
		while (cursor.moveToNext()){
			boolean haveTheSame = false;
			for (int i = 0; i < ebooksArray.size(); i++){
				if (ebooksArray.get(i).getEan().equals(cursor.getString(cursor.getColumnIndex("ean"))))
					haveTheSame = true;
			}
			if (!cursor.getString(cursor.getColumnIndex("ean")).equals(ean.getText().toString()) && !haveTheSame){
				ebooksArray.add(new EbookFromSameAuthor(cursor.getString(cursor.getColumnIndex("ean")),
						cursor.getPosition()));
			}
		}
		// With one match, the first slot gets that book with its thumbnail and the second slot is
		// hidden.
		if (ebooksArray.size() == 1){
			
			cursor.moveToPosition(ebooksArray.get(0).getPositionInCursor());
			
			setTextToSameAuthor(cursor, fromSameAuthorTitleFirst, fromSameAuthorAuthorFirst, fromSameAuthorCostFirst);
			setImage(cursor,(ImageView)fromSameAuthorBlock.findViewById(R.id.book_card_cover_first), "cover_thumbnail_url");
			
			
			final String idFirst = cursor.getString(cursor.getColumnIndex("_id"));
			final Uri uri = Catalog.Item.CONTENT_URI;
			
			// Reopens this activity in metadata-ready mode with the catalog _id, so initBook reads
			// the row from Catalog.Item.CONTENT_URI instead of asking the service.
			OnClickListener clickFirstLinstener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					Intent intent = new Intent();
			        intent.setClass(BookCardActivity.this, BookCardActivity.class);
			        
			        intent.putExtra(BookCardActivity.KEY_EXTRA_META_DATA_READY,true);
			        intent.putExtra(BookCardActivity.KEY_ID_EXTRA,idFirst);
			        intent.putExtra(BookCardActivity.KEY_ID_FIELD_EXTRA,"_id");
			        intent.putExtra(BookCardActivity.KEY_URI_EXTRA,uri);
			        
			        startActivity(intent);
				}
			};
			
			fromSameAuthorBlock.findViewById(R.id.book_card_cover_first).setOnClickListener(clickFirstLinstener);
			fromSameAuthorBlock.findViewById(R.id.book_card_first_container).setOnClickListener(clickFirstLinstener);
			
			fromSameAuthorBlock.findViewById(R.id.book_card_cover_second).setVisibility(View.GONE);
			fromSameAuthorBlock.findViewById(R.id.book_card_second_container).setVisibility(View.GONE);

		}
		// With two or more matches, only the first two are shown; the first slot uses the full
		// cover URL and the second the thumbnail.
		if ( ebooksArray.size() > 1){
			
			cursor.moveToPosition(ebooksArray.get(0).getPositionInCursor());
			
			setTextToSameAuthor(cursor, fromSameAuthorTitleFirst, fromSameAuthorAuthorFirst, fromSameAuthorCostFirst);
			
			setImage(cursor,(ImageView)fromSameAuthorBlock.findViewById(R.id.book_card_cover_first), "cover_full_url");
			
			final String idFirst = cursor.getString(cursor.getColumnIndex("_id"));
			final Uri uri = Catalog.Item.CONTENT_URI;
			
			OnClickListener clickFirstLinstener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					Intent intent = new Intent();
			        intent.setClass(BookCardActivity.this, BookCardActivity.class);
			        
			        intent.putExtra(BookCardActivity.KEY_EXTRA_META_DATA_READY,true);
			        intent.putExtra(BookCardActivity.KEY_ID_EXTRA,idFirst);
			        intent.putExtra(BookCardActivity.KEY_ID_FIELD_EXTRA,"_id");
			        intent.putExtra(BookCardActivity.KEY_URI_EXTRA,uri);
			        
			        startActivity(intent);
				}
			};
			
			fromSameAuthorBlock.findViewById(R.id.book_card_cover_first).setOnClickListener(clickFirstLinstener);
			fromSameAuthorBlock.findViewById(R.id.book_card_first_container).setOnClickListener(clickFirstLinstener);
			
			
			cursor.moveToPosition(ebooksArray.get(1).getPositionInCursor());
			
			setTextToSameAuthor(cursor, fromSameAuthorTitleSecond, fromSameAuthorAuthorSecond, fromSameAuthorCostSecond);
			setImage(cursor,(ImageView)fromSameAuthorBlock.findViewById(R.id.book_card_cover_second), "cover_thumbnail_url");
			
			final String idSecond = cursor.getString(cursor.getColumnIndex("_id"));
			final Uri uriSecond = Catalog.Item.CONTENT_URI;
			
			OnClickListener clickSecondLinstener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					Intent intent = new Intent();
			        intent.setClass(BookCardActivity.this, BookCardActivity.class);
			        
			        intent.putExtra(BookCardActivity.KEY_EXTRA_META_DATA_READY,true);
			        intent.putExtra(BookCardActivity.KEY_ID_EXTRA,idSecond);
			        intent.putExtra(BookCardActivity.KEY_ID_FIELD_EXTRA,"_id");
			        intent.putExtra(BookCardActivity.KEY_URI_EXTRA,uriSecond);
			        
			        startActivity(intent);
				}
			};
			
			fromSameAuthorBlock.findViewById(R.id.book_card_cover_second).setOnClickListener(clickSecondLinstener);
			fromSameAuthorBlock.findViewById(R.id.book_card_second_container).setOnClickListener(clickSecondLinstener);

		}
		// With no match, the whole section stays hidden.
		if (ebooksArray.size() == 0){
			fromSameAuthorContainer.setVisibility(View.GONE);
			fromSameAuthorBlock.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also makes the same-author section visible. This is the only place that shows it after
	 * initViews hides it.
	 */
	protected void setTextToSameAuthor(Cursor cursor, TextView title, TextView author, TextView cost) {
		fromSameAuthorContainer.setVisibility(View.VISIBLE);
		fromSameAuthorBlock.setVisibility(View.VISIBLE);
		
		title.setText(RenroroApplication.fromHtmlNoException(cursor.getString(cursor.getColumnIndex("title"))));
		
		author.setText(getResources().getString(R.string.by) + " " +
				RenroroApplication.fromHtmlNoException(cursor.getString(cursor.getColumnIndex("all_authors"))));
		
		cost.setText(cursor.getString(cursor.getColumnIndex("price")));
	}

	/**
	 * Reads the URL from the named column and hands it to RenroroImageLoader for this view.
	 */
	protected void setImage(Cursor cursor, ImageView imgView, String coverUrl) {

		String url = cursor.getString(cursor.getColumnIndex(coverUrl));
		RenroroImageLoader.load(imgView, url);
	}

	/**
	 * Pairs an EAN with its cursor row index, so setDataToFieldsFromSameAuthor can move back to
	 * that row with moveToPosition.
	 */
	static class EbookFromSameAuthor
	{
		private String ean;
		private int positionInCursor;

		public EbookFromSameAuthor(String ean, int pos){
			this.ean = ean;
			this.positionInCursor = pos;
		}

		public String getEan() {
			return ean;
		}

		public void setEan(String ean) {
			this.ean = ean;
		}

		public int getPositionInCursor() {
			return positionInCursor;
		}

		public void setPositionInCursor(int positionInCursor) {
			this.positionInCursor = positionInCursor;
		}


		@Override
		public String toString() {
			return "EbookFromSameAuthor [ean=" + ean + ", positionInCursor="
					+ positionInCursor + "]";
		}

	}
	
	/**
	 * Removes every catalog item of TYPE_EBOOK_BY_ID.
	 */
	protected void clearBookCardCache() {
	    getContentResolver().delete(Catalog.Item.CONTENT_URI,
	    		"item_type=?", new String[] { Integer.toString(Catalog.Item.TYPE_EBOOK_BY_ID) });
    }
	
	/**
	 * Re-enables both buttons and clears the block flag set by the click handlers.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		buyBook.setEnabled(true);
		downloadBook.setEnabled(true);
		isButtonsBlocked = false;
	}
	
	/**
	 * Params are the extract URL, the author name and the title. The result is TRUE when a file
	 * was saved and FALSE when the download returned no path. A cancelled run returns null, and
	 * then AsyncTask calls onCancelled instead of onPostExecute.
	 */
	public class DownloadTrialTask extends AsyncTask<String, Void, Boolean> {

		/** Set once doInBackground runs; a task cancelled before that never resumes sync there. */
		private volatile boolean started;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // Sync is stopped for the length of the download and resumed in doInBackground once it
            // finishes, or in onCancelled when the task is cancelled before it starts.
            RenroroService.stopSync();
			// Makes the buy listener ignore taps while the trial downloads.
			isDownloadTrialTask = true;
			trialTaskDialog = new ProgressDialog(BookCardActivity.this);
			trialTaskDialog.setMessage(getString(R.string.trial_download));
			// Back and outside taps cannot close the dialog. Only the cancel button can, and it
			// interrupts the task.
			trialTaskDialog.setCancelable(false);
			trialTaskDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadTrialTask.this.cancel(true);
					isDownloadTrialTask = false;
				}
			});
			// The dialog is not shown when the activity is already finishing.
			if(!isFinishing())
			   trialTaskDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			started = true;
			// Raised for the download and reset to false on every path that returns from this
			// method.
			RenroroService.isNeedToSaveCurrentBook = true;
			// The extension is taken from the last dot of the URL, so ".../file.epub" gives
			// ".epub", and "_trial" is added to the title.
			String result = NetworkUtilities.downloadBook(arg0[0],
					   arg0[1],
					   arg0[2] + TRIAL_POSTFIX,
					   true,
					   arg0[0].substring(arg0[0].lastIndexOf(".")));
			Boolean b;
			// If cancelled while downloading, the partial file is deleted, the flag is reset, sync
			// resumes and null is returned.
			if (isCancelled()) {
				if (result != null)
					new File(result).delete();
				RenroroService.isNeedToSaveCurrentBook = false;
				RenroroService.resumeSync();
				b = null;
			}
			else {
                // Sync resumes as soon as the download is over, before the library is polled.
                RenroroService.resumeSync();
				if (result != null) {
					try {
						String path = Uri.fromFile(new File(result)).toString();
						Cursor checkCursor = null;
	
						checkCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, "path=?",
								new String[] { path }, null);
						int count = checkCursor.getCount();
						checkCursor.close();
						// The loop polls the library until a row with this path exists and keeps
						// its _id, also when the row is already there. There is no retry limit, so
						// the task only continues once the row appears. The id is needed to remove
						// the book if the user cancels after this point.
						long id = 0;
						// wait until the downloaded book appears in the library
						while (id == 0) {
							checkCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
									null, "path=?", new String[] { path },
									null);
							count = checkCursor.getCount();
							if (count > 0) {
								checkCursor.moveToFirst();
								id = checkCursor.getLong(checkCursor.getColumnIndex("_id"));
							}
							checkCursor.close();
						}
	
						// Writes the EAN, author and plain title onto the library row found by
						// path. onPostExecute and setDataToFields then find the trial by ean and
						// is_trial.
						ContentValues cv = new ContentValues();
						cv.put("ean", ean.getText().toString());
						cv.put("author", arg0[1]);
						cv.put("title", arg0[2]);
						Log.v("DownloadTrialTask", "path = " + path);
						getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, cv,
								"path=?", new String[] { path });
						
						// If the user has cancelled, the book is deleted
						if (isCancelled()) {
							LibraryHelper.deleteBook(BookCardActivity.this, id, false);
							RenroroService.isNeedToSaveCurrentBook = false;
							return null;
						}
					} catch (Exception e) {
						Log.v("DownloadTrialTask", e.toString());
					}
				}
				RenroroService.isNeedToSaveCurrentBook = false;
				// TRUE when the downloader returned a file path.
				b = (result != null);
			}
			
			return b;
		}

		/**
		 * Clears the trial flag and closes the dialog. On success it opens the trial in
		 * BookActivity; on failure it shows the retry dialog.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			isDownloadTrialTask = false;
			trialTaskDialog.dismiss();
			
			// On success the trial row is looked up by ean and is_trial "1", and BookActivity
			// starts with its id and EAN after this card finishes.
			if (result) {

				Toast.makeText(getApplicationContext(), getResources().
						getString(R.string.trial_success), Toast.LENGTH_SHORT).show();
				downloadBook.setVisibility(View.VISIBLE);
				// Both buttons are blocked before the activity switch so no further tap gets
				// through.
				isButtonsBlocked = true;
				buyBook.setEnabled(false);
				downloadBook.setEnabled(false);

				Cursor mCursor = getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
						new String[] { "_id" },  "ean=? and is_trial=?",
						new String[] { ean.getText().toString(), "1"}, null);
				mCursor.moveToFirst();
				long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
				mCursor.close();

				Intent intent = new Intent(BookCardActivity.this, BookActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("ean_extra", ean.getText().toString());
				finish();
				startActivity(intent);
			} else {
				BaseActivity.showRetryContactUsAlertDialog(BookCardActivity.this,
						getString(R.string.message_error_download_trial));
			}
			
			// The buttons are unblocked after either branch.
			isButtonsBlocked = false;
		}
		
		/**
		 * Unblocks the buttons. Sync is resumed here only when doInBackground never ran, because
		 * otherwise that method already resumed it.
		 */
		@Override
		protected void onCancelled() {
			isButtonsBlocked = false;
			if (!started) {
				RenroroService.resumeSync();
			}
			super.onCancelled();
		}
	}

}
