/*
 * Brings the local books table in line with the user's purchases on the server. onPreExecute
 * pauses the service sync and shows a progress dialog whose button sets a cancel flag.
 * doInBackground fetches the purchase list, cleans up duplicate and invalid rows, records the two
 * newest purchases, then inserts a cloud row and a resized cover for each missing book.
 * onPostExecute closes the dialog and either calls the success callback with a toast or shows an
 * error alert, and executeSynchTask builds the task with a callback that stores the sync date,
 * asks once about automatic sync and opens a pending book card.
 */
package com.renroro.relay.lalibrairie.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.BookCardActivity;
import com.renroro.relay.lalibrairie.activity.CreateAccountActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.catalog.ItemsPageSynch;
import com.renroro.relay.lalibrairie.catalog.SynchItem;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.exception.ServerRequestException;
import com.renroro.relay.lalibrairie.fragment.LibraryFragment;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.utils.LastPurchasesUtils;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SynchTask extends AsyncTask<Void, Void, Boolean> {

	final String TAG = "SynchTask";

	private Context mContext;

	/**
	 * Sent unchanged to NetworkUtilities.getSynchItems to fetch the purchase list.
	 */
	private String mToken;
	
	private ProgressDialog dialog;
	
	private View dialogContentView;
	
	/**
	 * Set on the UI thread by the dialog button and read by the download loop before each book, so
	 * it never interrupts the cleanup phase, and books inserted before the press stay in the
	 * table.
	 */
	private boolean isCanceled = false;
	
	/**
	 * Filled in doInBackground with the server items that have no local row and are neither in
	 * acquisition error nor invalid.
	 */
	private List<SynchItem> needDownloadBooks;
	
	/**
	 * Called only when doInBackground returns true, including a cancelled run.
	 */
	private CreateAccountActivity.onCreateAccout mONCreateAccout;
	
	public static final String CONTENT_TYPE_TAG = "Content-Type";
    public static final String PDF_MIME_TYPE = "application/pdf";
    public static final String EPUB_MIME_TYPE = "application/epub+zip";
    public static final String ACSM_MIME_TYPE = "application/vnd.adobe.adept+xml";
    /**
     * Built once when the class loads, from the external storage directory and the app property
     * "public_sd_dir", and always ends with a slash.
     */
    public static final String BOOK_FILE_PATH = Environment.getExternalStorageDirectory() + "/" + RenroroApplication.getProperty("public_sd_dir") + "/";
    public static final String CONTENT_DISPOSITION_TAG = "Content-Disposition";
    
    public static final String LOCATION_TAG = "Location";
	
	/**
	 * Group 1 captures an optional opening quote and the backreference \1 demands the same quote
	 * at the end, so group 2 is the bare file name. The header must end right after it, apart from
	 * whitespace.
	 */
	public static final Pattern CONTENT_DISPOSITION_PATTERN =
	        Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
	                        Pattern.CASE_INSENSITIVE);

	
	
	public SynchTask(Context context, String token, CreateAccountActivity.onCreateAccout onCreateAccout) {
		mContext = context;
		mToken = token;
		mONCreateAccout = onCreateAccout;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
        // Service sync stays stopped from here until the finally block of doInBackground.
        RenroroService.stopSync();
        
		dialog = new ProgressDialog(mContext);
		// The back key cannot close the dialog, so button1 is the only way to stop a run.
		dialog.setCancelable(false);
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogContentView = inflater.inflate(R.layout.dialog_sync, null);
		
		dialogContentView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting the flag lets the current book finish. Hiding the button and showing the
				// stop text tell the user the request was taken.
				isCanceled = true;
				dialogContentView.findViewById(R.id.button1).setVisibility(View.GONE);
				((TextView)dialogContentView.findViewById(R.id.text)).setText(mContext.getResources().getString(R.string.stop_sync));
			}
		});
		
		dialog.show();
		// The custom layout replaces the dialog's content only once it is showing.
		dialog.setContentView(dialogContentView);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			
			// The server answers with plain sentinel strings. Nothing to download returns true
			// without touching the database, while an invalid token, "exception" or the empty reply
			// of a failed request returns false and leads to the error alert. Anything else is
			// parsed as JSON.
			String usersBooks = NetworkUtilities.getSynchItems(mContext, mToken);			
			if (usersBooks.equals("Succes, nothing to download"))
				return true;
			else if (usersBooks.equals("Invalid token")) {
				return false;
			} else if (usersBooks.equals("exception") || usersBooks.length() == 0)
				return false;
			
		    Gson gson = new GsonBuilder().create();
		    
		    ItemsPageSynch itemsPageSynch = gson.fromJson(usersBooks, ItemsPageSynch.class);

		    // Every EAN already stored is read once into this cursor and scanned again for each
		    // server item.
		    Cursor mCursor = mContext.getContentResolver().query(
					DBSettings.CONTENT_BOOKS_TABLE_URI,	
					new String[]{
							"ean"
							}, null, null, null);
			// collect books to download
			needDownloadBooks = new ArrayList<SynchItem>();
			
		    for (int i=0; i<itemsPageSynch.getItems().length; i++) {
		    	SynchItem currentItem = itemsPageSynch.getItems()[i];
		    	
		    	boolean isNeedDownload = true;
			    
		    	// Stepping back to before the first row lets the while loop start at row 0. It
		    	// also rewinds the cursor after a previous item broke out early, and it works on
		    	// an empty cursor too.
		    	mCursor.moveToFirst();
		    	mCursor.moveToPrevious();
			    while (mCursor.moveToNext()) {
			    	String currentBookEan = mCursor.getString(mCursor.getColumnIndex("ean"));
					if (currentBookEan != null && currentBookEan.equals(currentItem.getEan())) {
						isNeedDownload = false;
				    	break;
					}										
			    }

			    String currTitle = currentItem.getTitle();
			    String author = currentItem.getAuthors();
			    // A second lookup by title and author, independent of the EAN match, finds rows
			    // that hold the same book more than once.
			    Cursor sdCardBooksCursor = mContext.getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, new String[] {
						"_id", "ean"}, "title=? AND author=?",
						new String[]{ currTitle, author }, null);			    	    	
		    	
		    	// With two or more rows, the first row is kept. It takes the server EAN if it has
		    	// none and is marked as not on the cloud, and every later row is deleted. The book
		    	// then counts as present even when no EAN matched. A single matching row changes
		    	// nothing.
		    	if (sdCardBooksCursor.getCount() > 1) {
	    			// this book has a duplicate DB entry
	    			// keep the first one and remove all other duplicates
		    		sdCardBooksCursor.moveToFirst();
		    		long id = 0;
					String ean = sdCardBooksCursor.getString(sdCardBooksCursor.getColumnIndex("ean"));
					Log.d(TAG, "duplicate DB entry count:"+sdCardBooksCursor.getCount() +" -- currTitle:"+currTitle+ " EAN:"+currentItem.getEan() + " sdEAN:"+ean);
		    		ContentValues cv = new ContentValues();
		    		if(TextUtils.isEmpty(ean)){
		    			cv.put("ean", currentItem.getEan());
		    		}
		    		cv.put("is_on_cloud", Integer.valueOf(0));
		    		int res = mContext.getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, 
							cv, "_id=?",
							new String[]{ String.valueOf(sdCardBooksCursor.getLong(sdCardBooksCursor.getColumnIndex("_id"))) });
		    		Log.d(TAG, "first duplicate DB entry id "+sdCardBooksCursor.getLong(sdCardBooksCursor.getColumnIndex("_id"))+(res==1?"":" NOT")+" updated");
	    			while(sdCardBooksCursor.moveToNext()){
		    			// remove all of the remaining (if > 1 count) duplicate
		    			id = sdCardBooksCursor.getLong(sdCardBooksCursor.getColumnIndex("_id"));
		    			res = mContext.getContentResolver().delete(DBSettings.CONTENT_BOOKS_TABLE_URI,
		    					"_id=?",
		    					new String[]{ String.valueOf(id) });
		    			Log.d(TAG, "duplicate DB entry id "+id+(res==1?"":" NOT")+" deleted");
		    		}
	    			isNeedDownload = false;
		    	}
				sdCardBooksCursor.close();
				
				// Items with acquisition status "error" or status "invalid" are never queued, even
				// when missing locally.
				if (isNeedDownload && !currentItem.getAcq_status().equals("error") && !currentItem.getStatus().equals("invalid"))
					needDownloadBooks.add(currentItem);

				// Any local row with an invalid item's EAN is removed, including a row kept by the
				// duplicate cleanup above.
				if(currentItem.getStatus().equals("invalid")){
				    mContext.getContentResolver().delete(DBSettings.CONTENT_BOOKS_TABLE_URI,
				            "ean=?", new String[]{currentItem.getEan()});	
				}
		    }
		    mCursor.close();
		    
		    // sort items by created at for add to latest purchases
		    Arrays.sort(itemsPageSynch.getItems(), new Comparator<SynchItem>() {
				@Override
				public int compare(SynchItem lhs, SynchItem rhs) {
					// Returns -1, 0 or 1 from explicit comparisons, so the array ends up oldest
					// first and the last two entries are the newest.
					return lhs.getCreated_at() > rhs.getCreated_at() ? 1 : (lhs.getCreated_at() < rhs.getCreated_at() ) ? -1 : 0;
				}
			});
		    // add latest purchases to prefs
		    if(itemsPageSynch.getItems().length == 1){
		    	LastPurchasesUtils.saveLastPurchases(mContext, itemsPageSynch.getItems()[0], 1);
		    } else if(itemsPageSynch.getItems().length > 1){
		    	LastPurchasesUtils.saveLastPurchases(mContext, itemsPageSynch.getItems()[itemsPageSynch.getItems().length- 2], 1);
		    	LastPurchasesUtils.saveLastPurchases(mContext, itemsPageSynch.getItems()[itemsPageSynch.getItems().length - 1], 2);
		    }
		    
		    // download to DB
		    Log.v(TAG, "need download "+needDownloadBooks.size()+" books");
		    // max size cover image size
	        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();
	        // Covers are capped at a third of the screen width, for example 360 px on a 1080 px
	        // display.
	        int max_Display = (display.getWidth() / 3);
		    for (int i = 0; i < needDownloadBooks.size(); i++) {
		    	if (isCanceled)
		    		break;
		    	// download book
		    	String sLink = needDownloadBooks.get(i).getLinkToDownload();
		    	// An item with an empty link gets neither a row nor a cover.
		    	if (sLink.length() == 0 )
		    		continue;

		    	ContentValues cv = new ContentValues();
				cv.put("title", needDownloadBooks.get(i).getTitle());
				cv.put("author", needDownloadBooks.get(i).getAuthors());
				cv.put("download_link", sLink);
				// Only the table row is written here, marked as on the cloud with its download
				// link. No book file is fetched in this loop.
				cv.put("is_on_cloud", Integer.valueOf(1));
				cv.put("ean", needDownloadBooks.get(i).getEan());
				mContext.getContentResolver().insert(DBSettings.CONTENT_BOOKS_TABLE_URI, cv);
				
				// download cover
				String url = needDownloadBooks.get(i).getCover_full();
				if (!url.isEmpty()) {
					try {	
						// Ion's get() blocks the background thread until the image arrives or the
						// load fails, and a failure is caught below.
						Bitmap bitmap = Ion.with(mContext)
								.load(url)
								.asBitmap()
								.get();
						if (bitmap != null) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Images are only scaled down and keep their aspect ratio. With a 360
                            // px cap, 600x900 becomes 360x540, while 300x450 stays as it is.
                            int width = max_Display > bitmap.getWidth() ? bitmap.getWidth() : max_Display;
                            int height = bitmap.getHeight() * width / bitmap.getWidth();
                            Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
							resized.compress(Bitmap.CompressFormat.PNG, 100, stream);
			                byte[] byteArray = stream.toByteArray();
			                
					    	ContentValues cvi = new ContentValues();
							cvi.put("cover_path", byteArray);							
								
							// The PNG bytes go into cover_path of the row just inserted, found by
							// its EAN.
							mContext.getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, 
									cvi, "ean=?",
									new String[]{needDownloadBooks.get(i).getEan()});		
						}
						
					} catch (Exception e) {
						// a missing cover is ignored
					}
				} 
		    }
		    
			// A cancelled run also returns true, which leads to the cancelled toast.
			return true;
		} catch (JsonSyntaxException jsonEx) {
			Log.e(TAG, "Error synch account json ex");
			Log.i(TAG, jsonEx.toString());
			jsonEx.printStackTrace();
		} catch (ServerRequestException e) {
			Log.e(TAG, "Error synch account");
			Log.i(TAG, e.toString());
			e.printStackTrace();
		} finally {
			// Pairs with stopSync in onPreExecute, on every path.
			RenroroService.resumeSync();
		}
		// Reached only after a JSON or server request exception, which makes onPostExecute show
		// the error alert.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// the dialog may already be gone, so dismissing it could crash
		try {
			dialog.dismiss();
			dialog = null;
		} catch (Exception e) {
		}
		// Success runs the callback first, then shows a toast chosen by whether the user pressed
		// the stop button.
		if (result) {
		    mONCreateAccout.onSuccess();
	    	if (isCanceled)
				Toast.makeText(mContext, mContext.getString(R.string.sync_cancelled), Toast.LENGTH_SHORT).show();
	    	else
	    		Toast.makeText(mContext, mContext.getString(R.string.sync_complet), Toast.LENGTH_SHORT).show();
		} else {
			showAlertDialog();
		}
				
	}
	
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
        String message = mContext.getResources().getString(R.string.message_error_synch);
        
        builder.setMessage(message);

        // The try button only closes the alert.
        builder.setNegativeButton(mContext.getResources().getString(R.string.try_app),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    }
                });
        builder.setPositiveButton(mContext.getResources().getString(R.string.contact_us),
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BaseActivity.contactUs(mContext);
					}
                });

        builder.create().show();

    }

	/**
	 * Starts a sync whose success callback records today's date in the short format of the device
	 * locale. The callback stores it under "last_sync", shows it in the library footer and then
	 * handles the first-sync dialog and a pending redirect.
	 */
	public static void executeSynchTask(final Context context, String token) {
		SynchTask synchTask = new SynchTask(context, token, new CreateAccountActivity.onCreateAccout() {
			
			@Override
			public void onSuccess() {
				Calendar c = Calendar.getInstance();
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale);
				String formattedDate = df.format(c.getTime());
				LibraryFragment.setTextToLastSynch(context.getResources().getString(R.string.library_bottom_menu_latest_sync) + " " + formattedDate + ".");
				// save last sync date in preferences
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("last_sync", formattedDate);
				editor.apply();
				// When the user is logged in for the first time.
				if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_first_synch", true)) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putBoolean("is_first_synch", false);
					ed.apply();
					
					Boolean auto = prefs.getBoolean("auto_synch", true);
					
					final View dialogContentView;

					dialogContentView = LayoutInflater.from(context).inflate(R.layout.dialog_synch, null);
					
					if(auto) {
						((RadioButton) dialogContentView.findViewById(R.id.radio1)).setChecked(true);
						((RadioButton) dialogContentView.findViewById(R.id.radio2)).setChecked(false);
					} else {
						((RadioButton) dialogContentView.findViewById(R.id.radio2)).setChecked(true);
						((RadioButton) dialogContentView.findViewById(R.id.radio1)).setChecked(false);
					}
							
			        final AlertDialog dialogSynch = new AlertDialog.Builder(context).create();
			        dialogSynch.setView(dialogContentView);
					dialogSynch.setCancelable(false);
					
					((RadioButton) dialogContentView.findViewById(R.id.radio1)).setClickable(false);
					((RadioButton) dialogContentView.findViewById(R.id.radio2)).setClickable(false);
					
					dialogContentView.findViewById(R.id.auto_container).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							((RadioButton) dialogContentView.findViewById(R.id.radio1)).setChecked(true);
							((RadioButton) dialogContentView.findViewById(R.id.radio2)).setChecked(false);
						}
					});
					
					dialogContentView.findViewById(R.id.manual_container).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							((RadioButton) dialogContentView.findViewById(R.id.radio2)).setChecked(true);
							((RadioButton) dialogContentView.findViewById(R.id.radio1)).setChecked(false);
						}
					});
			        
					// Cancel leaves "auto_synch" unchanged.
					dialogSynch.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					// OK saves "auto_synch" as true when radio1 is checked and false otherwise.
					dialogSynch.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor ed = prefs.edit();
							if (((RadioButton) dialogContentView.findViewById(R.id.radio1)).isChecked()) {
								ed.putBoolean("auto_synch", true);
							} else {
								ed.putBoolean("auto_synch", false);
							}
							ed.apply();
							
						}});
					
					dialogSynch.show();
				}
				// When the user is already logged in and chooses a book before the end of the synchro.
				if(!TextUtils.isEmpty(LoginActivity.redirectEan)) {
					Intent intent = new Intent(context, BookCardActivity.class);
					intent.putExtra("ean_extra", LoginActivity.redirectEan);
					LoginActivity.redirectEan = null;
					context.startActivity(intent);
				}
			}
		});
		
		synchTask.execute();
	}
	
    /**
     * Returns the file name from a header such as attachment; filename="book.epub", giving
     * book.epub, or null when the text does not match.
     */
    public static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(2);
            }
        } catch (IllegalStateException ex) {
             // This function is defined as returning null when it can't parse the header
        }
        return null;
    }
    
    /**
     * Reads the whole asset "shelf3.json" as UTF-8 and returns null on an I/O error.
     */
    private String loadTestJSON() {
    	String json = null;
    	try {

    	    InputStream is = mContext.getAssets().open("shelf3.json");

    	    int size = is.available();

    	    byte[] buffer = new byte[size];

    	    is.read(buffer);

    	    is.close();

    	    json = new String(buffer, "UTF-8");


    	} catch (IOException ex) {
    	    ex.printStackTrace();
    	    return null;
    	}
    	return json;
    }
}
