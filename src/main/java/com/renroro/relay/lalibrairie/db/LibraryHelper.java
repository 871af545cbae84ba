/*
 * Static helpers that change the books table through the ContentResolver, addressing RelayProvider
 * by the DBSettings URIs. setBookFinished and deleteBook act on one row by appending its id to the
 * table URI, then show a toast. deleteAllCloudBooks first gathers the ids of rows with a non-empty
 * EAN, then deletes each through deleteBook. Every delete therefore passes through
 * RelayProvider.delete, which also removes the book's file.
 */
package com.renroro.relay.lalibrairie.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.R;

import java.util.ArrayList;

public class LibraryHelper {

    /**
     * These values are built once in the static block and reused by every setBookFinished call, so
     * changing them affects all later calls. SQLite stores true as 1.
     */
    static ContentValues sFinishedValues = new ContentValues();
    static {
        sFinishedValues.put(DBSettings.BOOK_IS_FINISHED, true);
    }

    public static void setBookFinished(Context ctxt, long item) {
        // The row URI, such as ".../renroro_books/5", limits the update to _id = 5.
        // RelayProvider.update throws SQLException when no row changes, so a missing id throws
        // before the toast appears.
        ctxt.getContentResolver().update(
                ContentUris.withAppendedId(DBSettings.CONTENT_BOOKS_TABLE_URI, item),
                sFinishedValues, null, null);
        Toast.makeText(ctxt, R.string.marked_finished, Toast.LENGTH_LONG).show();
    }

    /**
     * Only IllegalStateException is caught. Other exceptions from the resolver reach the caller,
     * and no toast is shown.
     */
    public static void deleteBook(Context context, long item, boolean needShowMessage) {
        try {
            context.getContentResolver().delete(
                    ContentUris.withAppendedId(DBSettings.CONTENT_BOOKS_TABLE_URI, item), null, null);

            if(needShowMessage)
                Toast.makeText(context, R.string.msg_you_book_deleted, Toast.LENGTH_SHORT).show();
        }catch (IllegalStateException e) {
            Log.e("LibraryHelper", "Error when deleting all books");
            e.printStackTrace();
        }
    }

    // Delete every book that has an EAN
    public static void deleteAllCloudBooks(Context context) {
        // In SQL, NULL != '' is not true, so this selects rows whose ean is non-empty and skips
        // rows whose ean is NULL.
        Cursor deleteCursor = context.getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null, DBSettings.BOOK_EAN +"!=?", new String[] {""}, null);
        ArrayList<Long> ids = new ArrayList<Long>();
        try {
            // All ids are gathered before any delete, so no row is removed while this cursor is
            // still being read.
            while (deleteCursor.moveToNext()) {
                ids.add(deleteCursor.getLong(deleteCursor.getColumnIndex(DBSettings.BOOK_ID)));
            }
        }catch (IllegalStateException e) {
            Log.e("LibraryHelper", "Error when deleting all books");
            e.printStackTrace();

            deleteCursor.close();
            for(int i = 0; i < ids.size(); i++) {
                LibraryHelper.deleteBook(context, ids.get(i), false);
            }

            // After an error while reading the cursor, the method queries again from the start for
            // whatever matching rows remain.
            deleteAllCloudBooks(context);
        }

        deleteCursor.close();
        // Each book is deleted through its own row URI, so RelayProvider removes the book's file
        // as well as its row.
        for(int i = 0; i < ids.size(); i++) {
            LibraryHelper.deleteBook(context, ids.get(i), false);
        }

    }
}
