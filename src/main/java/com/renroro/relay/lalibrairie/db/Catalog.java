package com.renroro.relay.lalibrairie.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the Store database.
 */
public final class Catalog {

    /**
     * This authority ends in RelayStoreProvider, not the RelayProvider authority in DBSettings.
     * RelayProvider's UriMatcher registers only DBSettings.AUTHORITY, so a URI built from this
     * value falls to that provider's unknown-URI branch.
     */
    public final static String AUTHORITY = "com.renroro.relay.lalibrairie.db.RelayStoreProvider";

    /**
     * URI matcher codes.
     */
    final static int TABLE_BOOKS_TABLE_CODE = 1;
    /**
     * These package-private table and row codes carry the same numbers, 1 and 2, as the codes in
     * DBSettings. A matcher that held both sets could tell them apart only by the authority each
     * was registered under.
     */
    final static int TABLE_BOOKS_ROW_CODE = 2;

    /**
     * The private constructor keeps the class as a holder of constants; it is never instantiated.
     */
    private Catalog() { }
    
    /**
     * Text from api datatable container
     */
    public static final class ApiText implements BaseColumns {
        private ApiText() {}
        /**
         * An empty sort order adds no ORDER BY clause when passed to SQLiteQueryBuilder.query, so
         * rows come back in SQLite's own order.
         */
        public static final String DEFAULT_SORT_ORDER = "";

        /**
         * The text itself is stored in a column called "name", not "text".
         */
        public static final String COLUMN_TEXT = "name";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_TEXT_ID = "text_id";

        public static final String TABLE_NAME = "text";

        private static final String SCHEME = "content://";

        private static final String PATH = "/text";

        private static final String CONTENT_URI_STRING = SCHEME + Catalog.AUTHORITY + PATH;

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

        private static final String PATH_FOR_ID = PATH + "/";

        /**
         * This is an index into Uri.getPathSegments(). For ".../text/7" the segments are ["text",
         * "7"], so index 1 yields the row id "7".
         */
        public static final int ID_PATH_POSITION = 1;

        /**
         * The base ends with "/", so ContentUris.withAppendedId(CONTENT_ID_URI_BASE, 7) gives
         * ".../text/7".
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID);

        /**
         * "#" is the UriMatcher wildcard for a run of digits, so this pattern matches single-row
         * URIs such as ".../text/7" but not ".../text/abc".
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID + "#");

        /**
         * These follow the Android convention of vnd.android.cursor.dir for results with many rows
         * and vnd.android.cursor.item for a single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/text";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/text";
        
        /**
         * TEXT_CGV is the only text id defined here, for comparison with the COLUMN_TEXT_ID
         * column.
         */
        public static final int TEXT_CGV = 1;
        
        /**
         * The load states for COLUMN_STATUS use the same 0 to 3 numbering as Item's image states
         * and TabsPageLoadStatus's page states.
         */
        public static final int STATUS_NOT_LOAD = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_DONE = 2;
        public static final int STATUS_ERROR = 3;
    }
    
    
	/**
     * Store catalog items.
     */
    public static final class Item implements BaseColumns {
        private Item() {}
        
        /**
         * Rows sort alphabetically by the COLUMN_NAME_TITLE column, "title".
         */
        public static final String DEFAULT_SORT_ORDER = "title ASC";

        public static final String COLUMN_NAME_CATEGORY_CODE = "category_code";
        public static final String COLUMN_NAME_KEYWORDS_SEARCH = "keywords_search";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SUB_TITLE= "sub_title";
        public static final String COLUMN_NAME_ALL_AUTHORS = "all_authors";
        public static final String COLUMN_NAME_PUBLISHER = "publisher";
        public static final String COLUMN_NAME_PUBLICATION_DATE = "publication_date";
        public static final String COLUMN_NAME_COVER_FULL_URL = "cover_full_url";
        public static final String COLUMN_NAME_COVER_THUMBNAIL_URL = "cover_thumbnail_url";
        public static final String COLUMN_NAME_COVER_THUMBNAIL_IMAGE = "cover_thumbnail_image";
        public static final String COLUMN_NAME_COVER_THUMBNAIL_STATUS = "cover_thumbnail_status";

        public static final String COLUMN_NAME_WEB_URL = "web_url";
        public static final String COLUMN_NAME_IS_PROMOTION = "is_promotion";
        public static final String COLUMN_NAME_PRICE = "price";
        public static final String COLUMN_NAME_PREVIOUS_PRICE = "previous_price";
        public static final String COLUMN_NAME_HAS_CURRENTLY_PROMOTION = "has_currently_promotion";
        public static final String COLUMN_NAME_FORMAT = "format";
        public static final String COLUMN_NAME_EAN = "ean";
        public static final String COLUMN_NAME_PAGES = "pages";
        public static final String COLUMN_NAME_LANG = "lang";
        public static final String COLUMN_NAME_DRM = "drm";
        public static final String COLUMN_NAME_EXTRACT = "extract";
        public static final String COLUMN_NAME_DESCRIPTION = "description";
        public static final String COLUMN_NAME_ITEM_TYPE = "item_type";
        public static final String COLUMN_NAME_COLLECTION = "collection";
        /**
         * Date when load data from server.
         */
        public static final String COLUMN_NAME_LOAD_TIME = "load_time";
        /**
         * This column has the same name as Selection.COLUMN_NAME_SELECTION_ID, so the two tables
         * can be joined on it.
         */
        public static final String COLUMN_NAME_SELECTION_ID = "selection_id";

        /**
         * The table name "renroro_item" differs from the URI path "/item". Code that turns a URI
         * into a table must map one to the other explicitly.
         */
        public static final String TABLE_NAME = "renroro_item";

        private static final String SCHEME = "content://";

        private static final String PATH = "/item";

        private static final String CONTENT_URI_STRING = SCHEME + Catalog.AUTHORITY + PATH;

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

        private static final String PATH_FOR_ID = PATH + "/";

        public static final int ID_PATH_POSITION = 1;

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID + "#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/item";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/item";

        /**
         * The codes for COLUMN_NAME_ITEM_TYPE run from 1 to 14, then 16 and 17, with 15
         * unassigned. A new code must not reuse any existing value.
         */
        public static final int TYPE_RELEASES = 1;
        public static final int TYPE_FREE = 2;
        public static final int TYPE_BESTSELLERS = 3;
        public static final int TYPE_DISCOUNT = 4;
        public static final int TYPE_EBOOK_BY_ID = 5;
        public static final int TYPE_CATEGORIES = 6;
        public static final int TYPE_SELECTION = 7;
        public static final int TYPE_RECOMENDED = 8;
        public static final int TYPE_CATEGORIES_TREE = 9;
        
        public static final int TYPE_SELECTION_01_BOOKS = 10;
        public static final int TYPE_SELECTION_02_BOOKS = 11;
        public static final int TYPE_SELECTION_BANNER_BOOKS = 12;
        public static final int TYPE_SELECTION_BOOKS = 13;
        public static final int TYPE_CATEGORIES_BESTSELLER_BOOKS = 14;
        public static final int TYPE_EBOOKS_FROM_AUTHOR = 16;
        public static final int TYPE_SEARCH = 17;
          
        /**
         * These are the values for COLUMN_NAME_COVER_THUMBNAIL_STATUS, numbered 0 to 3.
         */
        public static final int IMAGE_STATUS_NOT_LOAD = 0;
        public static final int IMAGE_STATUS_LOADING = 1;
		public static final int IMAGE_STATUS_DONE = 2;
		public static final int IMAGE_STATUS_ERROR = 3;
        
    }

    /**
     * Store selections.
     */
    public static final class Selection implements BaseColumns {
        private Selection() {}

        /**
         * An empty string means these rows have no default ordering.
         */
        public static final String DEFAULT_SORT_ORDER = "";

        public static final String COLUMN_NAME_SELECTION_ID = "selection_id";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_NUMBER_BOOKS = "number_books";
        public static final String COLUMN_NAME_POSITION = "position";
        public static final String COLUMN_NAME_ARRANGEMENT = "arrangement";
        public static final String COLUMN_NAME_IMAGE = "image";

        /**
         * Unlike Item, this table has no "renroro_" prefix, and its name matches the URI path.
         */
        public static final String TABLE_NAME = "selection";

        private static final String SCHEME = "content://";

        private static final String PATH = "/selection";

        private static final String CONTENT_URI_STRING = SCHEME + Catalog.AUTHORITY + PATH;

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

        private static final String PATH_FOR_ID = PATH + "/";

        public static final int ID_PATH_POSITION = 1;

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID + "#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/selection";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/selection";
    }

    /**
     * Categories tree.
     */
    public static final class CategoryTreeItem implements BaseColumns {
        private CategoryTreeItem() {}
        /**
         * Categories sort alphabetically by COLUMN_NAME_ITEM_NAME.
         */
        public static final String DEFAULT_SORT_ORDER = "item_name ASC";
        public static final String COLUMN_NAME_ITEM =  "item";
        public static final String COLUMN_NAME_ITEM_NAME =  "item_name";
        /**
         * The parent column and has_child let the rows of this one table form a tree.
         */
        public static final String COLUMN_NAME_PARENT =  "parent";
        public static final String COLUMN_NAME_LOAD_TIME = "load_time";
        public static final String COLUMN_NAME_HAS_CHILD =  "has_child";
        public static final String COLUMN_NAME_CATEGORIES_STRING =  "categories_string";

        public static final String TABLE_NAME = "category_tree_item";

        private static final String SCHEME = "content://";

        /**
         * The URI path "/category_tree" differs from the table name "category_tree_item".
         */
        private static final String PATH = "/category_tree";

        private static final String CONTENT_URI_STRING = SCHEME + Catalog.AUTHORITY + PATH;

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

        private static final String PATH_FOR_ID = PATH + "/";

        public static final int ID_PATH_POSITION = 1;

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID + "#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/category_tree";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/category_tree";
    }
    
    /**
     * Load status of each page of items.
     * Table is for pagination.
     */
    public static final class TabsPageLoadStatus implements BaseColumns {
        private TabsPageLoadStatus() {}
        public static final String DEFAULT_SORT_ORDER = "";
        /**
         * Each row records the load state of one page number, so a paged list can tell which pages
         * still need fetching.
         */
        public static final String COLUMN_NAME_PAGE = "page";
        public static final String COLUMN_NAME_STATUS = "status";
        /**
         * item_type takes the Item.TYPE_* codes, and category_code narrows the row to one category
         * within that type.
         */
        public static final String COLUMN_NAME_ITEM_TYPE = "item_type";
        public static final String COLUMN_NAME_CATEGORY_CODE = "category_code";
        public static final String COLUMN_NAME_LOAD_TIME = "load_time";
        public static final String COLUMN_NAME_MAX_ITEM = "max_item";
        /** Item reached after loading a page. */
        public static final String COLUMN_NAME_LOADING_ITEM = "loading_item";
        
        
        public static final String TABLE_NAME = "renroro_tabs_page_load_status";

        private static final String SCHEME = "content://";

        private static final String PATH = "/tabs_page_load_status";

        private static final String CONTENT_URI_STRING = SCHEME + Catalog.AUTHORITY + PATH;

        public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

        private static final String PATH_FOR_ID = PATH + "/";

        public static final int ID_PATH_POSITION = 1;

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID);

        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + Catalog.AUTHORITY + PATH_FOR_ID + "#");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/tabs_page_load_status";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/tabs_page_load_status";
        
		/**
		 * The values for COLUMN_NAME_STATUS use the same 0 to 3 numbering as the other status sets
		 * in this class.
		 */
		public static final int PAGE_STATUS_NOT_LOAD = 0;
        public static final int PAGE_STATUS_LOADING = 1;
        public static final int PAGE_STATUS_DONE = 2;
        public static final int PAGE_STATUS_ERROR = 3;
    }

}
