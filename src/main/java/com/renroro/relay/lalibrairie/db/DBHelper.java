/*
 * SQLiteOpenHelper for the "renroro.db" file, at schema version 17. onCreate builds the books
 * table from the column names in DBSettings. onUpgrade brings an older schema forward by renaming
 * the old table, creating the new one and copying rows across. RelayProvider creates one instance
 * and opens the database through it.
 */
package com.renroro.relay.lalibrairie.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This helper creates only the books table in "renroro.db". The Catalog tables are not created
 * here.
 */
class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next time
     * the database is opened.
     */
    private static final int DATABASE_VERSION = 17;
    private final static String DATABASE_NAME = "renroro.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" makes this statement harmless when the table is already there, so
        // onUpgrade can call onCreate again. The _id column is an autoincrement key.
        final String CREATE_TABLE = "create table if not exists "
                + DBSettings.TABLE_BOOKS + "("
                + DBSettings.BOOK_ID + " integer primary key autoincrement, "
                + DBSettings.BOOK_PATH + " text default null, "
                + DBSettings.BOOK_MIME_TYPE + " text default null, "
                + DBSettings.BOOK_COVER + " blob, "
                + DBSettings.BOOK_TITLE +" text default null, "
                + DBSettings.BOOK_AUTHOR +" text default null, "
                + DBSettings.BOOK_POSITION + " text default null, "
                + DBSettings.BOOK_DATE_LAST_READ + " integer, "
                + DBSettings.BOOK_EAN + " text default null, "
                + DBSettings.BOOK_IS_FINISHED + " integer, "
                + DBSettings.BOOK_IS_TRIAL + " integer, "
                + DBSettings.BOOK_IS_SYNC + " integer, "
                + DBSettings.BOOK_IS_ON_CLOUD + " integer, "
                + DBSettings.BOOK_POSITION_NUMBER + " integer, "
                + DBSettings.BOOK_PAGE_COUNT + " integer, "
                + DBSettings.BOOK_DOWNLOAD_LINK + " text default null, "
                + DBSettings.BOOK_METADATA + " text default null)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Since DATABASE_VERSION is 17, any upgrade call sees oldVersion below 17 and takes this
        // branch. The copy lists 12 columns and leaves out _id, is_on_cloud, position_number,
        // page_count and download_link. Copied rows therefore get fresh _id values in insertion
        // order, and null in those four columns.
        if (oldVersion < 17) {
            Log.v("DBHelper", "Upgrade DB to 17+ version");
            /* Rename old table */
            db.execSQL("ALTER TABLE " + DBSettings.TABLE_BOOKS + " RENAME TO " + "TempOldTable;");
            /* Create new table */
            onCreate(db);
            /* Insert data from old table to new table */
            String INSERT_QUERY = "INSERT INTO " + DBSettings.TABLE_BOOKS + " ("+
                    DBSettings.BOOK_PATH          + ", "+
                    DBSettings.BOOK_MIME_TYPE     + ", "+
                    DBSettings.BOOK_COVER         + ", "+
                    DBSettings.BOOK_TITLE         + ", "+
                    DBSettings.BOOK_AUTHOR        + ", "+
                    DBSettings.BOOK_POSITION      + ", "+
                    DBSettings.BOOK_DATE_LAST_READ+ ", "+
                    DBSettings.BOOK_EAN           + ", "+
                    DBSettings.BOOK_IS_FINISHED   + ", "+
                    DBSettings.BOOK_IS_TRIAL      + ", "+
                    DBSettings.BOOK_IS_SYNC       + ", "+
                    DBSettings.BOOK_METADATA      + ")"+
                    " SELECT "                      +
                    DBSettings.BOOK_PATH          + ", "+
                    DBSettings.BOOK_MIME_TYPE     + ", "+
                    DBSettings.BOOK_COVER         + ", "+
                    DBSettings.BOOK_TITLE         + ", "+
                    DBSettings.BOOK_AUTHOR        + ", "+
                    DBSettings.BOOK_POSITION      + ", "+
                    DBSettings.BOOK_DATE_LAST_READ+ ", "+
                    DBSettings.BOOK_EAN           + ", "+
                    DBSettings.BOOK_IS_FINISHED   + ", "+
                    DBSettings.BOOK_IS_TRIAL      + ", "+
                    DBSettings.BOOK_IS_SYNC       + ", "+
                    DBSettings.BOOK_METADATA      +
                    " FROM TempOldTable;";
            // INSERT ... SELECT needs all 12 listed columns to exist in the old table; if one is
            // missing, execSQL throws SQLException.
            db.execSQL(INSERT_QUERY);
            /* Drop temp old table */
            db.execSQL("DROP TABLE TempOldTable;");
        }

        // After the branch above the table already exists, so this call changes nothing. It only
        // creates the table if the branch was skipped.
        onCreate(db);
    }
}
