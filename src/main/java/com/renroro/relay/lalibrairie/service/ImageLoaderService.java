/*
 * Downloads one image per intent in the background and stores it as a blob in a content-provider
 * row, tracking progress in a status column of that same row. onHandleIntent reads the web URL,
 * the row URI and the two column names from the extras, plus an optional result receiver, and
 * passes them to getImage. getImage checks the current status and downloads only when the row is
 * marked not-loaded or error, switching it to loading first. The HTTP result then goes through
 * parseResult, which stores the bytes with a done status on success, or done or error without
 * bytes on failure; on success the bytes also go to the receiver.
 */
package com.renroro.relay.lalibrairie.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.renroro.relay.lalibrairie.http.HttpResult;

import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * ImageLoaderService performs image downloading in the background.
 * It downloads image by URL, store it blob in data base and update download
 * status for this blob.
 */
public class ImageLoaderService extends IntentService {
    
    /**
     * Intent extra keys; all four are read with getString, so the table URI travels as a string
     * and is parsed in getImage.
     */
    public static final String  EXTRA_IMAGE_WEB_URL             = "URL";
    public static final String  EXTRA_IMAGE_TABLE_URI           = "TABLE_URI";
    public static final String  EXTRA_IMAGE_BlOB_TABLE_FIELD    = "BLOB_FIELD";
    public static final String  EXTRA_IMAGE_STATUS_TABLE_FIELD  = "STATUS_FIELD";

    private static final String TAG = ImageLoaderService.class.getName();
    private ResultReceiver mReceiver = null;

    public ImageLoaderService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // The receiver key is looked up by literal string, not by a constant of this class, so
        // senders must use exactly this key.
        if (extras.containsKey("EXTRA_RESULT_RECEIVER"))
            mReceiver = extras.getParcelable("EXTRA_RESULT_RECEIVER");

        getImage(extras.getString(EXTRA_IMAGE_WEB_URL),
                extras.getString(EXTRA_IMAGE_TABLE_URI),
                extras.getString(EXTRA_IMAGE_BlOB_TABLE_FIELD),
                extras.getString(EXTRA_IMAGE_STATUS_TABLE_FIELD));
    }

    private void getImage(String webUrl, String tableUri, String blobField, String statusField) {
        // if image was earlier successfully downloaded return contents from local storage
        // only process other else statuses
        Uri uri = Uri.parse(tableUri);

        boolean isReturn = false;

        // Only the first row the URI returns is checked; an empty result counts as nothing to do.
        Cursor cursor = getContentResolver().query(uri, new String[] { statusField }, null, null, null);
        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(statusField));
            // Loading and done both stop here: done means the blob is already stored, loading
            // means another request already owns the download. Any other status value leaves
            // isReturn false, so the download goes ahead without the row first being marked
            // loading.
            switch (status) {
            case Catalog.Item.IMAGE_STATUS_LOADING:
            case Catalog.Item.IMAGE_STATUS_DONE:
                isReturn = true;
                break;
            case Catalog.Item.IMAGE_STATUS_NOT_LOAD:
            case Catalog.Item.IMAGE_STATUS_ERROR:
                // Marking the row loading before the download also writes a null blob, and makes a
                // second request for this row return early.
                updateImageStatus(uri, blobField, statusField, null, Catalog.Item.IMAGE_STATUS_LOADING);
                break;
            default:
                break;
            }
        }
        else {
            isReturn = true;
        }
        cursor.close();
        
        if (isReturn)
            return;
        
        HttpResult result = HttpRequestManager.getImage(webUrl);
        parseResult( result, uri, blobField, statusField, new RenroroStoreRestService.ResultParser() {
            
            @Override
            public void parseResult(HttpResult result) {
                final byte[] image = result.getBuffer();

                // Blob and done status are written in one update.
                updateImageStatus(uri, blobField, statusField, image, Catalog.Item.IMAGE_STATUS_DONE);

                if (mReceiver != null) {
                    Bundle bundle = new Bundle();
                    // Receivers get the raw bytes under the key COVER with result code 1.
                    bundle.putByteArray("COVER", image);
                    mReceiver.send(1, bundle);
                }
            }
        });
    }
    
    /**
     * Routes a finished request: success goes to the parser, whose JSONException marks the row as
     * error; a 404 marks it done with no blob, so it is not fetched again; any other failure marks
     * it as error so a later request retries.
     */
    private void parseResult(HttpResult result, Uri uri, String blobField, String statusField, RenroroStoreRestService.ResultParser resultParser) {
        if (!result.hasErrors()) {
            try {
                resultParser.parseResult(result);
            } catch (JSONException e) {
                e.printStackTrace();
                updateImageStatus(uri, blobField, statusField, null, Catalog.Item.IMAGE_STATUS_ERROR);
            }
        } else {
            Log.e(TAG, result.getErrorMessage());
            if (result.getHttpResponseCode() == HttpStatus.SC_NOT_FOUND) {      // 404 means there is no cover, so the download is treated as finished
                updateImageStatus(uri, blobField, statusField, null, Catalog.Item.IMAGE_STATUS_DONE);
            } else {
                updateImageStatus(uri, blobField, statusField, null, Catalog.Item.IMAGE_STATUS_ERROR);
            }
        }
        
    }

    /**
     * With no selection, the update applies to every row the URI addresses. An SQLException
     * marks the row failed (3), so a later request retries.
     */
    private void updateImageStatus(Uri uri, String blobField, String statusField, byte[] image, int status) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(blobField, image);
        contentValues.put(statusField, status);
        
        try {
            getContentResolver().update(uri, contentValues, null, null);
        } catch (SQLException e) {
            // Not stored: status 3 lets a later request download it again.
            if (status != Catalog.Item.IMAGE_STATUS_ERROR) {
                // The recursion ends after at most one extra call, because a failing write of the
                // error status is caught by the status check above.
                updateImageStatus(uri, blobField, statusField, null, Catalog.Item.IMAGE_STATUS_ERROR);
            }
        }

    }
}
