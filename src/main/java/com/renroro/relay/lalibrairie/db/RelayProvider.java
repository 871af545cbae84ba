/*
 * ContentProvider for the books table in DBHelper's database, reached through two URIs under
 * DBSettings.AUTHORITY: one for the whole table and one for a single row. Each method first maps
 * the URI through sUriMatcher. For a row URI, getSelection appends an "_id = n" test to the
 * caller's selection. Insert accepts only the table URI, and every write that changes rows
 * notifies observers of CONTENT_BOOKS_TABLE_URI. Delete first removes each matching book's file
 * from storage through deleteBookFile, and only then deletes the rows. Update throws when it
 * changes nothing, and insert throws when SQLite returns no row id.
 */
package com.renroro.relay.lalibrairie.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class RelayProvider extends ContentProvider {
    private static final String TAG = "RelayProvider";

    /**
     * The helper is set in onCreate, and every other method depends on it.
     */
    private DBHelper mDBHelper;
    private static final UriMatcher sUriMatcher;
    static  {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(DBSettings.AUTHORITY, DBSettings.TABLE_BOOKS, DBSettings.TABLE_BOOKS_TABLE_CODE);
        // "#" matches digits only, so ".../renroro_books/abc" gets no match and is rejected with
        // IllegalArgumentException.
        sUriMatcher.addURI(DBSettings.AUTHORITY, DBSettings.TABLE_BOOKS+"/#", DBSettings.TABLE_BOOKS_ROW_CODE);
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database; the file is opened on the first call to
        // getReadableDatabase or getWritableDatabase.
        mDBHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // For any URI, this returns null rather than a MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        Uri urlNotify = null;
        // A row URI is rejected here, so new books can only be inserted through the table URI.
        switch (sUriMatcher.match(uri)) {
            case DBSettings.TABLE_BOOKS_TABLE_CODE:
                table = DBSettings.TABLE_BOOKS;
                urlNotify = DBSettings.CONTENT_BOOKS_TABLE_URI;
                break;
            default:
                throw new IllegalArgumentException("RelayProvider: Unknown URI - " + uri);
        }

        // Make sure that values are given
        if (values == null) {
            throw new IllegalArgumentException("RelayProvider: empty ContentValues for Uri - " + uri);
        }
        // The rows are inserted from a copy of the caller's values.
        ContentValues cv = new ContentValues(values);

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // db.insert returns -1 when it fails, which the check below treats as failure.
        long rowId = db.insert(table, null, cv);

        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(urlNotify, null);
            // For example, row 5 gives ".../renroro_books/5".
            return ContentUris.withAppendedId(urlNotify, rowId);
        }

        throw new SQLException("RelayProvider: Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String table;
        Uri urlNotify = null;
        switch (sUriMatcher.match(uri)) {
            case DBSettings.TABLE_BOOKS_TABLE_CODE:
                // nothing
                break;
            // For a row URI, the id from the URI is ANDed into the caller's where clause.
            case DBSettings.TABLE_BOOKS_ROW_CODE:
                where = getSelection(where, uri);
                break;
            default:
                throw new IllegalArgumentException("RelayProvider: Unknown URI - " + uri);
        }

        table     = DBSettings.TABLE_BOOKS;
        urlNotify = DBSettings.CONTENT_BOOKS_TABLE_URI;

        // Delete books from SD
        deleteBookFile(where, whereArgs);

        // Files are removed before rows because deleteBookFile reads each path from rows this
        // delete is about to remove.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = db.delete(table, where, whereArgs);

        Log.d(TAG, "deleted from db "+count + " row");
        // Observers are notified only when at least one row was removed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(urlNotify, null);
        }
        return count;
    }

    /**
     * This runs the same where clause and arguments as the delete, so it visits exactly the rows
     * about to be removed. It reads all columns.
     */
    private void deleteBookFile(String selection, String[] selectionArgs) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DBSettings.TABLE_BOOKS);
        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        Cursor c = qb.query(
                db,            // The database to query
                null,  // The columns to return from the query
                selection,                                // The columns for the where clause
                selectionArgs,                            // The values for the where clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        while(c.moveToNext()) {
            String path = c.getString(c.getColumnIndex(DBSettings.BOOK_PATH));
            // Book is on server -- no SD file
            if (c.getInt(c.getColumnIndex(DBSettings.BOOK_IS_ON_CLOUD)) == 1) {
                // Rows with is_on_cloud set to 1 have no local file to remove. A null value reads
                // as 0, so such a row is treated as local.
                continue;
            }
            else if(path != null) {
                try {
                    URI uri = new URI(path);
                    File file = new File(uri.getPath());
                    if(file.exists()) {
                        // The result of file.delete is only logged; a failed file delete does not
                        // stop the row delete.
                        boolean result = file.delete();
                        Log.d(TAG, "deleted from sd "+result);
                    }

                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,  String[] selectionArgs) {
        String table;
        Uri urlNotify = null;
        switch (sUriMatcher.match(uri)) {
            case DBSettings.TABLE_BOOKS_TABLE_CODE:
                //nothing
                break;
            case DBSettings.TABLE_BOOKS_ROW_CODE:
                selection = getSelection(selection, uri);
                break;
            default:
                throw new IllegalArgumentException("RelayProvider: Unknown URI - " + uri);
        }

        table     = DBSettings.TABLE_BOOKS;
        urlNotify = DBSettings.CONTENT_BOOKS_TABLE_URI;

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        int count = db.update(table, values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(urlNotify, null);
        }else {
            throw new SQLException("RelayProvider: Failed to update data for Uri "+uri);
        }
        return count;
    }

    private String getSelection(String selection, Uri uri) {
        // The id comes from the last path segment, which the "#" pattern guarantees is digits. For
        // example, selection "is_trial = 1" with ".../renroro_books/5" becomes "is_trial = 1 AND
        // _id = 5".
        String bookIdConditional = DBSettings.BOOK_ID+" = "+uri.getLastPathSegment();
        if (!TextUtils.isEmpty(selection)) {
            selection = selection + " AND " + bookIdConditional;
        } else {
            selection = bookIdConditional;
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)){
            case DBSettings.TABLE_BOOKS_TABLE_CODE:
                //nothing
                break;
            // A row URI narrows the query to that one _id on top of any caller selection.
            case DBSettings.TABLE_BOOKS_ROW_CODE:
                selection = getSelection(selection, uri);
                break;
            default:
                throw new IllegalArgumentException("RelayProvider: Unknown URI - " + uri);
        }

        table     = DBSettings.TABLE_BOOKS;
        qb.setTables(table);

        SQLiteDatabase db = mDBHelper.getReadableDatabase();

        Cursor c = qb.query(
                db,            // The database to query
                projection,    // The columns to return from the query
                selection,     // The columns for the where clause
                selectionArgs, // The values for the where clause
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder      // The sort order
        );

        // The cursor watches the requested URI. Insert, update and delete all notify
        // CONTENT_BOOKS_TABLE_URI, so cursors opened on the table URI see those changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
}
