/*
 * Downloads a book identified by its EAN and links the saved local file to the books-table row for
 * that EAN, showing a blocking progress dialog meanwhile. doInBackground first pauses
 * RenroroService sync and reads the stored download link for the EAN. It then checks whether the
 * file is already recorded locally under a path built from author and title. If not, it follows
 * redirects, inspects the response headers, and either saves an EPUB or PDF through
 * NetworkUtilities.downloadBook or passes the link to RMSDK fulfillment. onPostExecute resumes
 * sync, makes the row for the saved path carry the EAN, and passes that row's _id to the
 * onSuccessDownload callback. On failure it shows an Adobe activation screen, an error dialog or a
 * toast.
 */
package com.renroro.relay.lalibrairie.user;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.ActivateAdobeAccountActivity;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.dialog.ErrorDialogFragment;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Locale;

public class DownloadBookFromCloudTask extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog dialog;
    private Context mContext;
    private String mUrl;
    private String mEan;
    private String mAuthor;
    private String mTitle;
    private onSuccessDownload callback;
    private FragmentManager mFragmentManger;
    /**
     * Both are set in the background by checkForDuplicate and read in onPostExecute. filePath is
     * set only when a duplicate was found.
     */
    private boolean isDuplicate;
    private String filePath;
    /**
     * Holds the _id of the row found by EAN, or 0 when there is none. It is passed to the
     * activation screen so the book can be opened after activation.
     */
    private int mDbBookId;
    /**
     * Holds the non-empty text returned by fulfillment, or the activation sentinel. A null value
     * means the failure has no specific message.
     */
    private String mErrorCode;
    /**
     * runFulfillment returns this exact object when activation is needed, which is what lets
     * onPostExecute compare it by reference.
     */
    private static final String ERROR_NEED_ACTIVATE_DEVICE = "error_need_activate_device";

    public DownloadBookFromCloudTask(Context con, FragmentManager fragmentManger, String url,
            String ean, String author, String title, onSuccessDownload callback) {
        mContext = con;
        mUrl = url;
        mEan = ean;
        mAuthor = author;
        mTitle = title;
        this.callback = callback;
        this.mFragmentManger = fragmentManger;
    }

    /**
     * Without a URL, the link must come from the books row for the EAN. If no row exists, mUrl
     * stays null and checkForDuplicate returns false. new URL then throws, and the catch below
     * turns that into a failure.
     */
    public DownloadBookFromCloudTask(Context con, FragmentManager fragmentManger, String ean,
            String author, String title, onSuccessDownload callback) {
        mContext = con;
        mUrl = null;
        mEan = ean;
        mAuthor = author;
        mTitle = title;
        this.callback = callback;
        this.mFragmentManger = fragmentManger;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mContext);

        dialog.setMessage(mContext.getString(R.string.downloading_book));

        dialog.setCancelable(false);
        dialog.show();

    }

    @Override
    protected Boolean doInBackground(Void... p) {

        // Sync is paused before the books table is read and rewritten here. resumeSync is called
        // at the start of onPostExecute.
        RenroroService.stopSync();

        // If a row exists for the EAN, its download_link column replaces any URL given to the
        // constructor. Only the first matching row is read.
        Cursor cursor = mContext.getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI,
                null, "ean=?", new String[] {
                    mEan
                }, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            mDbBookId = cursor.getInt(cursor.getColumnIndex("_id"));
            mUrl = cursor.getString(cursor.getColumnIndex("download_link"));
        }

        cursor.close();

        // A duplicate means the file is already on storage and its row has just been retagged. In
        // that case nothing is downloaded and the result is true.
        isDuplicate = checkForDuplicate(mUrl, mAuthor, mTitle);

        boolean result;

        if (isDuplicate) {
            result = true;
        } else {
            // Cleared here so that only this run's fulfillment result can set an error code.
            mErrorCode = null;
            String fileNameFromDisposotion = "";
            String mimetype = "";
            String linkToDownload = mUrl;
            try {
                HttpURLConnection httpcon = (HttpURLConnection)new URL(mUrl).openConnection();
                httpcon.connect();

                // handle redirect
                while (httpcon.getHeaderFields().containsKey("Location")) {
                    // Each response that carries a Location header is replaced by a fresh
                    // connection to that URL. getHeaderFields on the new connection connects it
                    // implicitly. linkToDownload ends as the last URL reached, and every branch
                    // below downloads from it.
                    linkToDownload = httpcon.getHeaderField("Location");
                    httpcon = (HttpURLConnection)new URL(linkToDownload).openConnection();
                }

                if (httpcon.getHeaderFields().containsKey("Content-Disposition")) {
                    fileNameFromDisposotion = SynchTask.parseContentDisposition(httpcon
                            .getHeaderField("Content-Disposition"));

                    if (fileNameFromDisposotion != null) {
                        // Keeps only the text after the last '/'. For example,
                        // "books/My_Book.epub" gives index 6 and becomes "My_Book.epub". A name
                        // with no '/' gives index 0 and is kept as it is.
                        final int index = fileNameFromDisposotion.lastIndexOf('/') + 1;
                        if (index > 0) {
                            fileNameFromDisposotion = fileNameFromDisposotion.substring(index);
                        }
                    } else {
                        // An unparsed header counts as none, so the checks below go on.
                        fileNameFromDisposotion = "";
                    }
                }

                // A missing Content-Type leaves mimetype empty, so then only the filename and link
                // checks below can match.
                final String tmp = httpcon.getHeaderField("Content-Type");
                if (tmp != null)
                    mimetype = tmp;

                Log.v(getClass().getName().toString(), "download link = " + linkToDownload);
                // Checks run in this order: the MIME type, then the extension of the
                // Content-Disposition filename, then the link's extension, and finally RMSDK
                // fulfillment as the fallback. For example, the type "application/octet-stream"
                // with the filename "x.acsm" reaches the .acsm branch.
                if (mimetype.equalsIgnoreCase("application/vnd.adobe.adept+xml")) {
                    String res;
                    // A null or empty result from fulfillment means success; any other text is
                    // kept as the error code for onPostExecute.
                    if ((res = runFulfillment(linkToDownload)) == null || res.length() == 0) {
                        result = true;
                    } else {
                        mErrorCode = res;
                        result = false;
                    }
                } else if (mimetype.equalsIgnoreCase("application/epub+zip")) {
                    // If the headers gave a filename, it names the saved file; otherwise author
                    // and title are passed instead. A non-null return from downloadBook counts as
                    // saved.
                    if (fileNameFromDisposotion.length() > 0) {
                        if (NetworkUtilities.downloadBook(linkToDownload, fileNameFromDisposotion,
                                false, ".epub") != null) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        if (NetworkUtilities.downloadBook(linkToDownload, mAuthor, mTitle, false,
                                ".epub") != null) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                } else if (mimetype.equalsIgnoreCase("application/pdf")) {
                    if (fileNameFromDisposotion.length() > 0) {
                        if (NetworkUtilities.downloadBook(linkToDownload, fileNameFromDisposotion,
                                false, ".pdf") != null) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        if (NetworkUtilities.downloadBook(linkToDownload, mAuthor, mTitle, false,
                                ".pdf") != null) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                } else if (fileNameFromDisposotion.toLowerCase(Locale.getDefault())
                        .endsWith(".pdf")) {
                    if (NetworkUtilities.downloadBook(linkToDownload, fileNameFromDisposotion,
                            false, ".pdf") != null) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (fileNameFromDisposotion.toLowerCase(Locale.getDefault()).endsWith(
                        ".epub")) {
                    if (NetworkUtilities.downloadBook(linkToDownload, fileNameFromDisposotion,
                            false, ".epub") != null) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (fileNameFromDisposotion.toLowerCase(Locale.getDefault()).endsWith(
                        ".acsm")) {
                    String res;
                    if ((res = runFulfillment(linkToDownload)) == null || res.length() == 0) {
                        result = true;
                    } else {
                        mErrorCode = res;
                        result = false;
                    }
                } else if (linkToDownload.toLowerCase(Locale.getDefault()).endsWith(".epub")) {
                    if (NetworkUtilities.downloadBook(linkToDownload, mAuthor, mTitle, false,
                            ".epub") != null) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (linkToDownload.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                    if (NetworkUtilities.downloadBook(linkToDownload, mAuthor, mTitle, false,
                            ".pdf") != null) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    //Try Rm sdk
                    String res;
                    // Anything unrecognised is tried as fulfillment, whose error text then decides
                    // which message onPostExecute shows.
                    if ((res = runFulfillment(linkToDownload)) == null || res.length() == 0) {
                        result = true;
                    } else {
                        mErrorCode = res;
                        result = false;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a failed connection or a malformed URL, gives false with
                // mErrorCode still null. onPostExecute then shows the generic download toast.
                e.printStackTrace();
                result = false;
            }
        }
        return result;

    }

    /**
     * Device activation is checked first only for links containing ".acsm"; every other link goes
     * straight to RMSDKSettings.runFulfillment.
     */
    private String runFulfillment(String url) {
        String ret = null;
        if (url.contains(".acsm") && !RMSDKSettings.isDeviceActivated()) {
            ret = ERROR_NEED_ACTIVATE_DEVICE;
        } else {
            ret = RMSDKSettings.runFulfillment(url);
        }

        return ret;
    }

    /**
     * Looks for a local row with no EAN whose path equals the one generated from author, title and
     * the URL's extension. If found, it moves the EAN onto that row and returns true. A null URL
     * returns false without touching the table.
     */
    private boolean checkForDuplicate(final String bookUrl, final String bookAuthor,
            final String bookTitle) {
        boolean ret = false;
        if (bookUrl == null) {
            return ret;
        }
        // The extension is taken from the last '.' and includes the dot; for example,
        // ".../book.epub" gives ".epub".
        String ext = bookUrl.substring(bookUrl.lastIndexOf("."));
        final String path = generatePath(bookAuthor, bookTitle, ext);
        // Only rows without an EAN are candidates, and only the first match is used.
        final Cursor sdCardBooksCursor = mContext.getContentResolver().query(
                DBSettings.CONTENT_BOOKS_TABLE_URI,
                new String[] {
                        "_id", "ean"
                },

                "path=? AND ean is null",
                new String[] {
                    path
                }, null);
        if (sdCardBooksCursor.getCount() > 0) {
            sdCardBooksCursor.moveToFirst();
            String sdEAN = sdCardBooksCursor.getString(sdCardBooksCursor
                    .getColumnIndex("ean"));
            Log.d("DlBookFromCloudTask", "duplicate DB entry -- path:" + path + " EAN:" + mEan
                    + " sdEAN:" + sdEAN);
            ContentValues cv = new ContentValues();
            cv.put("is_on_cloud", 0);
            cv.put("ean", mEan);
            // The delete runs first so it removes the existing rows for this EAN. The matched row
            // has a null EAN and survives. It then receives the EAN and is_on_cloud 0, which
            // leaves it as the row for this EAN.
            int nbDeleted = mContext.getContentResolver().delete(
                    DBSettings.CONTENT_BOOKS_TABLE_URI, "ean=?",
                    new String[] {
                        mEan
                    });
            int nbChanged = mContext.getContentResolver().update(
                    DBSettings.CONTENT_BOOKS_TABLE_URI,
                    cv,
                    "_id=?",
                    new String[] {
                        String.valueOf(sdCardBooksCursor.getInt(sdCardBooksCursor
                                .getColumnIndex("_id")))
                    });
            Log.d("DlBookFromCloudTask", "duplicate DB entry -- deleted:" + nbDeleted
                    + " rows, updated:" + nbChanged + " rows");
            ret = true;
            // The path is kept so that onPostExecute can find the row without any download having
            // taken place.
            filePath = path;
        }
        sdCardBooksCursor.close();
        return ret;

    }

    private String generatePath(final String author, final String title, final String extension) {
        // Worked example: "Tom & Jerry" becomes "Tom &amp; Jerry" after htmlEncode, then
        // "Tom_amp_Jerry" once spaces become '_' and \W strips '&' and ';'. Accents are dropped by
        // NFD plus the ASCII filter. Truncation to 200 happens before the stripping, so the final
        // name can be shorter.
        String name = TextUtils.htmlEncode((author + "_" + title).replaceAll("'", ""));
        if (name.length() > 200) {
            name = name.substring(0, 200);
        }
        name = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll(" ", "_")
                .replaceAll("\\W", "");

        // A row is found only when its stored path equals this string exactly. After the \W step
        // the name contains no spaces, so the %20 replacement only changes spaces in the storage
        // path or RENRORO_DIR.
        return ("file://" + Environment.getExternalStorageDirectory().getPath()
                + NetworkUtilities.RENRORO_DIR + name + extension).replace(" ", "%20");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Errors from dismissing a dialog whose window is already gone are ignored, so sync still
        // resumes.
        try {
            dialog.dismiss();
            dialog = null;
        } catch (Exception e) {
        }
        // Sync is resumed before the early return below, so the pause started in doInBackground
        // always ends.
        RenroroService.resumeSync();
        if (result) {

            final String path;

            if (isDuplicate) {
                path = filePath;
            } else {
                // The downloaded file is taken to be the most recently modified non-directory file
                // in BOOK_FILE_PATH.
                File[] files = new File(SynchTask.BOOK_FILE_PATH).listFiles();
                File lastFile = null;
                // Starting at Long.MIN_VALUE lets any file win the first comparison. For example,
                // a.epub modified at 1000 and b.pdf modified at 2000 gives b.pdf.
                Long maxDate = Long.MIN_VALUE;

                for (File file : files) {
                    if (!file.isDirectory()) {
                        Long lastMod = file.lastModified();
                        if (lastMod > maxDate) {
                            maxDate = lastMod;
                            lastFile = file;
                        }
                    }
                }
                if (lastFile == null) {
                    // Nothing was saved in the folder, so the download counts as failed.
                    android.widget.Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.error_download),
                            android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                path = Uri.fromFile(lastFile).toString();
                // The old rows for this EAN are removed so that, after the update below, the row
                // for the new path holds it.
                mContext.getContentResolver().delete(DBSettings.CONTENT_BOOKS_TABLE_URI,
                        "ean=?", new String[] {
                            mEan
                        });

                int count = 0;
                // Queries again with no delay or limit until a row for this path exists, because
                // the update below can only tag a row that is already there.
                while (count == 0) {
                    Cursor curs = mContext.getContentResolver().query(
                            DBSettings.CONTENT_BOOKS_TABLE_URI, null, "path=?",
                            new String[] {
                                path
                            }, null);
                    count = curs.getCount();
                    curs.close();
                }

                ContentValues cv = new ContentValues();
                cv.put("ean", mEan);
                mContext.getContentResolver().update(DBSettings.CONTENT_BOOKS_TABLE_URI, cv,
                        "path=?", new String[] {
                            path
                        });

                android.widget.Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.book_success),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            // In both cases the row is looked up by path to get the _id handed to the callback.
            final Cursor c = mContext.getContentResolver().query(
                    DBSettings.CONTENT_BOOKS_TABLE_URI, null, "path=?",
                    new String[] {
                        path
                    }, null);
            c.moveToFirst();
            final long id = c.getLong(c.getColumnIndex("_id"));
            c.close();
            callback.onSuccess(id);

        } else {
            // The reference comparison holds because runFulfillment returns the constant itself,
            // and that object is stored in mErrorCode.
            if (mErrorCode == ERROR_NEED_ACTIVATE_DEVICE) {
                android.widget.Toast.makeText(mContext, mContext.getResources().getString(R.string.activate_adobe_first),
                        android.widget.Toast.LENGTH_LONG).show();

                Intent intent = new Intent(mContext, ActivateAdobeAccountActivity.class);
                intent.putExtra("extra_open_book_after_activation_success",
                        (long) mDbBookId);
                mContext.startActivity(intent);
            } else if(mErrorCode != null && mErrorCode.length() > 0){
                // Other fulfillment errors show their raw text in a dialog that cannot be
                // cancelled. Its "is_to_finish_activity" argument is set to false.
                final ErrorDialogFragment m_errorDialog = new ErrorDialogFragment();
                final Bundle args = new Bundle();
                args.putBoolean("is_to_finish_activity", false);
                m_errorDialog.setMessage(mErrorCode);
                m_errorDialog.setArguments(args);
                m_errorDialog.setCancelable(false);
                m_errorDialog.show(mFragmentManger, "ERROR_TAG");
            } else {    
                android.widget.Toast.makeText(mContext,
                        mContext.getResources().getString(R.string.error_download),
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Receives the books-table _id of the row that now holds the book.
     */
    public interface onSuccessDownload {
        public void onSuccess(long id);
    }
}
