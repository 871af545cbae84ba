/*
 * Constants for the books table and its content URIs, which RelayProvider serves and DBHelper
 * creates. The class holds the authority, the table name, the column names, the sort-order strings
 * and two URIs, one for the whole table and one base for single rows.
 */
package com.renroro.relay.lalibrairie.db;

import android.net.Uri;

import java.io.File;

/**
 * Defines the books database.
 */
public final class DBSettings {

    /**
     * RelayProvider's UriMatcher registers both its patterns under this authority.
     */
    public static final String AUTHORITY = "com.renroro.relay.lalibrairie.db.RelayProvider";

    /**
     * URI matcher codes.
     */
    static final int TABLE_BOOKS_TABLE_CODE = 1;
    static final int TABLE_BOOKS_ROW_CODE = 2;

    /**
     * The table name doubles as the URI path segment, so ".../renroro_books" addresses the table.
     */
    static final String TABLE_BOOKS = "renroro_books";
    
    /**
     * "_id" matches BaseColumns._ID, and DBHelper creates it as the autoincrement key.
     */
    public final static String BOOK_ID = "_id";
    public final static String BOOK_PATH = "path";
    public final static String BOOK_MIME_TYPE = "mime_type";
    /**
     * The constant and column are named cover_path, but DBHelper creates the column as a blob.
     */
    public final static String BOOK_COVER = "cover_path";
    public final static String BOOK_TITLE = "title";
    public final static String BOOK_AUTHOR = "author";
    public final static String BOOK_POSITION = "position";
    public final static String BOOK_DATE_LAST_READ = "last_read";
    public final static String BOOK_EAN= "ean";
    public final static String BOOK_IS_FINISHED = "is_finished";
    public final static String BOOK_IS_TRIAL = "is_trial";
    public final static String BOOK_IS_SYNC = "is_sync";
	public final static String BOOK_IS_ON_CLOUD = "is_on_cloud";
    public final static String BOOK_POSITION_NUMBER = "position_number";
	public final static String BOOK_PAGE_COUNT = "page_count";
	public final static String BOOK_DOWNLOAD_LINK = "download_link";
    public final static String BOOK_METADATA = "metadata";
    
    // Sort parameters
    public final static String BY_LAST_READ = BOOK_DATE_LAST_READ+" DESC";
    /**
     * These strings are ready to pass as the sortOrder argument of a query; BY_LAST_READ puts the
     * most recently read books first.
     */
    public final static String BY_TITLE = BOOK_TITLE+" ASC";
    public final static String BY_AUTHOR = BOOK_AUTHOR+" ASC";

    private static final String CONTENT_BOOKS_URI_STRING = "content://" + AUTHORITY + File.separatorChar + TABLE_BOOKS;

    public static final Uri CONTENT_BOOKS_TABLE_URI = Uri.parse(CONTENT_BOOKS_URI_STRING);
    /**
     * With the trailing separator, appending id 5 gives ".../renroro_books/5".
     */
    public static final Uri CONTENT_BOOKS_URI_ID    = Uri.parse(CONTENT_BOOKS_URI_STRING + File.separatorChar);
}
