/*
 * Exposes five SQLite tables of a local store (catalogue items, per-tab page load status, a
 * category tree, selections and texts) to other components through ContentResolver URIs. A static
 * UriMatcher turns each URI into a code. Every CRUD method switches on that code to pick the table
 * name and, for writes, the table URI to notify. The two "/#" forms narrow a request to one row by
 * turning the last path segment into an _id condition. DBHelper opens the single database file,
 * creates all tables when the file is first built and rebuilds them when the version changes.
 */
package com.renroro.relay.lalibrairie.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class RelayStoreProvider extends ContentProvider {

	private static final String TAG = "RelayStoreProvider";
	private static final String DATABASE_NAME = "renroro_store.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
	 * every table and its rows before recreating them.
	 */
	private static final int DATABASE_VERSION = 29;

	/**
	 * Each code ending in _ID is the single-row form of the code just before it; delete, update
	 * and query rely on that pairing through switch fall-through.
	 */
	private static final int ITEM = 1;
	private static final int ITEM_ID = 2;
	private static final int TABS_PAGE_LOAD_STATUS = 3;
	private static final int TABS_PAGE_LOAD_STATUS_ID = 4;
	private static final int CATEGORY_TREE = 5;
	private static final int SELECTION = 6;
	private static final int TEXT = 7;
	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "item", ITEM);
		// The # wildcard only matches digits, so item/42 yields ITEM_ID while item/abc yields
		// NO_MATCH, and every method then throws IllegalArgumentException.
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "item/#", ITEM_ID);
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "tabs_page_load_status", TABS_PAGE_LOAD_STATUS);
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "tabs_page_load_status/#", TABS_PAGE_LOAD_STATUS_ID);
		// Category tree, selection and text have no single-row form, so a URI such as selection/3
		// does not match.
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "category_tree", CATEGORY_TREE);
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "selection", SELECTION);
		sUriMatcher.addURI("com.renroro.relay.lalibrairie.db.RelayStoreProvider", "text", TEXT);
	}

	/**
	 * Created once in onCreate; the database file is only opened on the first getWritableDatabase
	 * or getReadableDatabase call.
	 */
	private DBHelper mDBHelper;

	@Override
	public boolean onCreate() {
		mDBHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A null ContentValues is rejected up front instead of being handed to
		// SQLiteDatabase.insert.
		if (values == null)
			throw new IllegalArgumentException("RelayStoreProvider: empty ContentValues for Uri - " + uri);

		String tableName = "";
		Uri tableUri = null;
		// Only collection URIs are accepted here, since a new row gets its _id from autoincrement;
		// item/5 falls to the default branch and throws.
		switch (sUriMatcher.match(uri)) {
			case ITEM:
				tableName = "renroro_item";
				tableUri = Catalog.Item.CONTENT_URI;
				break;
			case TABS_PAGE_LOAD_STATUS:
				tableName = "renroro_tabs_page_load_status";
				tableUri = Catalog.TabsPageLoadStatus.CONTENT_URI;
				break;
			case CATEGORY_TREE:
				tableName = "category_tree_item";
				tableUri = Catalog.CategoryTreeItem.CONTENT_URI;
				break;
			case SELECTION:
				tableName = "selection";
				tableUri = Catalog.Selection.CONTENT_URI;
				break;
			case TEXT:
				tableName = "text";
				tableUri = Catalog.ApiText.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("RelayStoreProvider: Unknown URI - " + uri);
		}

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		long rowId = db.insert(tableName, null, values);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and autoincrement ids
		// start at 1, so any positive value is a new row. Observers of the table URI are told, and
		// the caller gets back a URI such as .../item/17.
		if (rowId > 0) {
			getContext().getContentResolver().notifyChange(tableUri, null);
			return ContentUris.withAppendedId(tableUri, rowId);
		}
		throw new SQLException("RelayStoreProvider: Failed to insert row into " + uri);
	}

	// Appends "<idField> = <last path segment>" to the given selection
	private String getLastSelection(final String selection, final Uri uri, final String idField) {
		// For item/42 with selection "item_type = ?" the result is "item_type = ? AND _id = 42";
		// with a null or empty selection it is just "_id = 42". The segment goes into the SQL text
		// directly, and the # pattern has already limited it to digits.
		String IdConditional = idField + " = " + uri.getLastPathSegment();
		if (!TextUtils.isEmpty(selection)) {
			IdConditional = selection + " AND " + IdConditional;
		}
		return IdConditional;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = "";
		Uri tableUri = null;

		// The _ID cases have no break: they narrow the selection to one row and then fall into the
		// collection case below, which picks the same table and URI.
		switch (sUriMatcher.match(uri)) {
			case ITEM_ID:
				selection = getLastSelection(selection, uri, "_id");
			case ITEM:
				tableName = "renroro_item";
				tableUri = Catalog.Item.CONTENT_URI;
				break;
			case TABS_PAGE_LOAD_STATUS_ID:
				selection = getLastSelection(selection, uri, "_id");
			case TABS_PAGE_LOAD_STATUS:
				tableName = "renroro_tabs_page_load_status";
				tableUri = Catalog.TabsPageLoadStatus.CONTENT_URI;
				break;
			case CATEGORY_TREE:
				tableName = "category_tree_item";
				tableUri = Catalog.CategoryTreeItem.CONTENT_URI;
				break;
			case SELECTION:
				tableName = "selection";
				tableUri = Catalog.Selection.CONTENT_URI;
				break;
			case TEXT:
				tableName = "text";
				tableUri = Catalog.ApiText.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("RelayStoreProvider: Unknown URI - " + uri);
		}

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// On a collection URI a null selection removes every row of the table. The count is
		// returned as is, and nothing is notified when it is zero.
		int count = db.delete(tableName, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(tableUri, null);
		}

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = "";
		Uri tableUri = null;

		// URIs are handled as in delete, including the fall-through from each _ID case into its
		// collection case.
		switch (sUriMatcher.match(uri)) {
			case ITEM_ID:
				selection = getLastSelection(selection, uri, "_id");
			case ITEM:
				tableName = "renroro_item";
				tableUri = Catalog.Item.CONTENT_URI;
				break;
			case TABS_PAGE_LOAD_STATUS_ID:
				selection = getLastSelection(selection, uri, "_id");
			case TABS_PAGE_LOAD_STATUS:
				tableName = "renroro_tabs_page_load_status";
				tableUri = Catalog.TabsPageLoadStatus.CONTENT_URI;
				break;
			case CATEGORY_TREE:
				tableName = "category_tree_item";
				tableUri = Catalog.CategoryTreeItem.CONTENT_URI;
				break;
			case SELECTION:
				tableName = "selection";
				tableUri = Catalog.Selection.CONTENT_URI;
				break;
			case TEXT:
				tableName = "text";
				tableUri = Catalog.ApiText.CONTENT_URI;
				break;
			default:
				throw new IllegalArgumentException("RelayStoreProvider: Unknown URI - " + uri);
		}
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		int count = db.update(tableName, values, selection, selectionArgs);
		// Unlike delete, an update that changes no row, for example because the _id does not
		// exist, throws SQLException rather than returning 0, so callers must catch it.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(tableUri, null);
		} else {
			throw new SQLException("RelayStoreProvider: Failed to update data for Uri " + uri);
		}
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The table is set on the builder so projection, selection and sortOrder pass straight to
		// SQLiteQueryBuilder.query; no grouping or having is applied.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
			case ITEM_ID:
				selection = getLastSelection(selection, uri, "_id");
			case ITEM:
				qb.setTables("renroro_item");
				break;
			case TABS_PAGE_LOAD_STATUS_ID:
				selection = getLastSelection(selection, uri, "_id");
			case TABS_PAGE_LOAD_STATUS:
				qb.setTables("renroro_tabs_page_load_status");
				break;
			case CATEGORY_TREE:
				qb.setTables("category_tree_item");
				break;
			case SELECTION:
				qb.setTables("selection");
				break;
			case TEXT:
				qb.setTables("text");
				break;
			default:
				throw new IllegalArgumentException("RelayStoreProvider: Unknown URI - " + uri);
		}
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// The cursor is tied to the requested URI, while writes notify the collection URI from
		// Catalog, never a single-row URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Holds the database file name and version. SQLiteOpenHelper calls onCreate when the file has
	 * no schema yet and onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	static class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table gets an autoincrement _id as its key, which the _ID URIs and
			// ContentUris.withAppendedId depend on; "if not exists" lets each statement run even
			// where its table is already present.
			db.execSQL("create table if not exists " + "renroro_item" + "("
					+
					"_id" + " integer primary key autoincrement, "
					+
					"item_type" + " integer, "
					+
					"selection_id" + " integer, "
					+
					"category_code" + " text default null, "
					+
					"ean" + " text default null, "
					+
					"lang" + " text default null, "
					+
					"title" + " text default null, "
					+
					"sub_title" + " text default null, "
					+
					"collection" + " text default null, "
					+
					"all_authors" + " text default null, "
					+
					"publisher" + " text default null, "
					+
					"pages" + " integer, "
					+
					"drm" + " text default null, "
					+
					"format" + " text default null, "
					+
					"has_currently_promotion" + " integer, "
					+
					"previous_price" + " text default null, "
					+
					"is_promotion" + " integer, "
					+
					"cover_thumbnail_url" + " text default null, "
					+
					"cover_thumbnail_image" + " blob, "
					+
					"price" + " text default null, "
					+
					"extract" + " text default null, "
					+
					"cover_thumbnail_status" + " integer, "
					+
					"cover_full_url" + " text default null, "
					+
					"web_url" + " text default null, "
					+
					"description" + " text default null, "
					+
					"load_time" + " integer, "
					+
					"keywords_search" + " text default null, "
					+
					"publication_date" + " integer) ");

			db.execSQL("create table if not exists " +
					"renroro_tabs_page_load_status" + "("
					+
					"_id" + " integer primary key autoincrement, "
					+
					"item_type" + " integer, "
					+
					"category_code" + " text default null, "
					+
					"page" + " integer, "
					+
					"status" + " integer, "
					+
					"max_item" + " integer, "
					+
					"load_time" + " integer, "
					+
					"loading_item" + " integer)");

			// Unlike renroro_item, the text columns here are declared not null, so an insert
			// missing parent, item, categories_string or item_name makes db.insert return -1 and
			// insert throw SQLException.
			db.execSQL("create table if not exists " +
					"category_tree_item" + "(" +
					"_id" + " integer primary key autoincrement, " +
					"parent" + " text not null, " +
					"item" + " text not null, " +
					"categories_string" + " text not null, " +
					"has_child" + " integer, " +
					"load_time" + " integer, " +
					"item_name" + " text not null)");

			// arrangement, image and title are not null, so a ContentValues without them also
			// makes insert throw.
			db.execSQL("create table if not exists " +
					"selection" + "(" +
					"_id" + " integer primary key autoincrement, " +
					"selection_id" + " integer, " +
					"position" + " integer, " +
					"arrangement" + " text not null, " +
					"image" + " text not null, " +
					"number_books" + " integer, " +
					"title" + " text not null)");

			db.execSQL("create table if not exists " +
					"text" + "(" +
					"_id" + " integer primary key autoincrement, " +
					"text_id" + " integer, " +
					"status" + " integer, " +
					"name" + " text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Old and new versions are ignored: every table is dropped with its rows and
			// recreated, so stored rows do not survive a version change.
			db.execSQL("DROP TABLE IF EXISTS " + "renroro_item");
			db.execSQL("DROP TABLE IF EXISTS " + "renroro_tabs_page_load_status");
			db.execSQL("DROP TABLE IF EXISTS " + "category_tree_item");
			db.execSQL("DROP TABLE IF EXISTS " + "selection");
			db.execSQL("DROP TABLE IF EXISTS " + "text");
			onCreate(db);
		}
	}
}
