/*
 * Shows a home block with two selection tiles and an optional banner and header, filled from
 * content-provider queries run through one LoaderManager. onActivityCreated starts eight cursor
 * loaders. onCreateLoader maps each id to a query, and onLoadFinished fills the matching views and
 * keeps each selection's id and title in fields. For the status row, onLoadFinished asks
 * EntitesController to fetch selections when the page is unloaded. Clicks read those fields to
 * start SelectionBookActivity, while the network banner is cached Base64-encoded in preferences
 * with one scaled copy per orientation.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.SelectionBookActivity;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.http.NoNetwork;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;

import java.io.ByteArrayOutputStream;

public class RenroroSelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The source key holds the last downloaded banner as whitespace-free Base64 JPEG text. The two
     * scaled keys hold resized copies for each orientation, and an empty string there means no
     * copy yet, which makes setParametersToBanner rescale.
     */
    private final static String PREFS_BANNER_SOURCE = "banner_source";
    private final static String PREFS_BANNER_SCALED_LAND = "banner_landscape";
    private final static String PREFS_BANNER_SCALED_PORT = "banner_portrait";
    /**
     * Ids must be distinct within this fragment's LoaderManager, and each needs a case in both
     * onCreateLoader and onLoadFinished, which throw IllegalArgumentException for any other id.
     */
    private static final int SELECTION_01_LOADER = 1;
    private static final int SELECTION_02_LOADER = 7;
    private static final int SELECTION_BOOKS_01_LOADER = 3;
    private static final int SELECTION_BOOKS_02_LOADER = 4;
    private static final int SELECTION_BOOKS_MAX_01_LOADER = 5;
    private static final int SELECTION_BOOKS_MAX_02_LOADER = 6;
    private static final int SELECTION_SCHEDULER_LOADER = 2;
    private static final int SELECTION_BANNER_LOADER = 8;
    /**
     * These flags are static, so a setter call on any instance changes them for every instance.
     * They are read in onCreateView and setUpBanner, so they must be set before the view is
     * created to hide the banner or header.
     */
    private static boolean mIsNeedToShowBanner = false;
    private static boolean mIsNeedToShowHeader = false;
    private View selection01, selection02;
    private TextView mSelectionTitle01, mSelectionTitle02, mSelectionCounter01, mSelectionCounter02;
    private ImageView mSelectionCover01, mSelectionCover02, mBanner;
    private View mHeader;
    /**
     * The ids and names are filled by onLoadFinished and read by showSelectionFragment. Until the
     * matching loader delivers a row they stay 0 and null, and a click sends those values.
     */
    private int firstID, secondID, currentOrientation, bannerID;
    private String nameFirst, nameSecond, nameBanner;
    /**
     * Full-size banner from the last download; setParametersToBanner shows nothing while it is
     * null.
     */
    private Bitmap bannerImage;

    public void setIsNeedToShowBanner(boolean isNeedToShowBanner) {
        mIsNeedToShowBanner = isNeedToShowBanner;
    }

    public void setIsNeedToShowHeader(boolean isNeedToShowHeader) {
        mIsNeedToShowHeader = isNeedToShowHeader;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setParametersToBanner();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentOrientation = Configuration.ORIENTATION_PORTRAIT;
            setParametersToBanner();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Stored so setParametersToBanner knows which cached copy to use even if no configuration
        // change ever arrives.
        currentOrientation = this.getResources().getConfiguration().orientation;
        final View rootView = inflater.inflate(R.layout.fragment_renroro_selection, container, false);
        mBanner = (ImageView)rootView.findViewById(R.id.banerImage);
        // Shown first and hidden again below when the static flag is off; a later banner load
        // shows it only if the flag is on.
        mBanner.setVisibility(View.VISIBLE);

        selection01 = rootView.findViewById(R.id.selection01);
        selection01.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectionFragment(R.id.selection01);

            }

        });
        // One typeface loaded from the app assets is shared by the title and counter of both
        // tiles.
        final Typeface robotoRegular = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/Roboto-Regular.ttf");
        mSelectionTitle01 = (TextView)selection01.findViewById(R.id.title);
        mSelectionCounter01 = (TextView)selection01.findViewById(R.id.counter);

        mSelectionCover01 = (ImageView)selection01.findViewById(R.id.coverImage);
        mSelectionTitle01.setTypeface(robotoRegular);
        mSelectionCounter01.setTypeface(robotoRegular);

        selection02 = rootView.findViewById(R.id.selection02);
        selection02.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectionFragment(R.id.selection02);

            }
        });
        mSelectionTitle02 = (TextView)selection02.findViewById(R.id.title);
        mSelectionCounter02 = (TextView)selection02.findViewById(R.id.counter);
        mSelectionCover02 = (ImageView)selection02.findViewById(R.id.coverImage);
        mSelectionTitle02.setTypeface(robotoRegular);
        mSelectionCounter02.setTypeface(robotoRegular);

        mHeader = rootView.findViewById(R.id.home_selection_header_container);
        mBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectionFragment(R.id.banerImage);
            }
        });
        // The cast requires the host to be HomeActivity; any other host makes a header click throw
        // ClassCastException.
        mHeader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((HomeActivity)getActivity()).setStoreGroupsItem();
            }
        });
        if (!mIsNeedToShowBanner) {
            mBanner.setVisibility(View.GONE);
        }
        if (!mIsNeedToShowHeader) {
            mHeader.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists for the id, as after a configuration
        // change, and redelivers its last cursor instead of querying again. The order of these
        // calls does not fix the order in which results arrive.
        getLoaderManager().initLoader(SELECTION_SCHEDULER_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_01_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_BOOKS_01_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_BOOKS_MAX_01_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_02_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_BANNER_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_BOOKS_02_LOADER, null, this);
        getLoaderManager().initLoader(SELECTION_BOOKS_MAX_02_LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle arg1) {
        // Every case reads all columns with no sort order. The tile queries pick the selection
        // whose arrangement is left or right, the book queries filter items by type, and the max
        // and scheduler queries read page-load status rows.
        Loader<Cursor> loader = null;
        switch (loaderId) {
            case SELECTION_01_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.Selection.CONTENT_URI,
                        null,// all columns
                        "arrangement=?",
                        new String[] { "left" },
                        null);
                break;
            case SELECTION_02_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.Selection.CONTENT_URI,
                        null,// all columns
                        "arrangement=?",
                        new String[] { "right" },
                        null);
                break;
            // Matches selection rows whose position column is "1", the same position setUpBanner
            // looks for among the REST items.
            case SELECTION_BANNER_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.Selection.CONTENT_URI,
                        null,// all columns
                        "position=?",
                        new String[] { "1" },
                        null);
                break;
            case SELECTION_BOOKS_01_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.Item.CONTENT_URI,
                        null,// all columns
                        "item_type = " + Catalog.Item.TYPE_SELECTION_01_BOOKS,
                        null,
                        null);
                break;
            case SELECTION_BOOKS_02_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.Item.CONTENT_URI,
                        null,// all columns
                        "item_type = " + Catalog.Item.TYPE_SELECTION_02_BOOKS,
                        null,
                        null);
                break;
            case SELECTION_BOOKS_MAX_01_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.TabsPageLoadStatus.CONTENT_URI,
                        null,// all columns
                        "item_type = " + Catalog.Item.TYPE_SELECTION_01_BOOKS,
                        null,
                        null);
                break;
            case SELECTION_BOOKS_MAX_02_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.TabsPageLoadStatus.CONTENT_URI,
                        null,// all columns
                        "item_type = " + Catalog.Item.TYPE_SELECTION_02_BOOKS,
                        null,
                        null);
                break;
            // Reads the status row for page 0 of the selection type, which onLoadFinished uses to
            // decide whether to fetch. The type constants are joined into the selection text
            // rather than bound as arguments.
            case SELECTION_SCHEDULER_LOADER:
                loader = new CursorLoader(getActivity(),
                        Catalog.TabsPageLoadStatus.CONTENT_URI,
                        null,// all columns
                        "page=0 AND item_type=" + Catalog.Item.TYPE_SELECTION,
                        null,
                        null);
                break;
            default:

                // Reached only if initLoader is given an id not listed above.
                throw new IllegalArgumentException("Bad loader id " + loaderId);

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        switch (id) {

            case SELECTION_BANNER_LOADER:
                // Only the first row is used. setUpBanner only starts an asynchronous download and
                // does not read the id or title, so filling them afterwards changes nothing.
                if (cursor.moveToFirst()) {
                    setUpBanner();
                    bannerID = cursor.getInt(cursor.getColumnIndex("selection_id"));
                    nameBanner = cursor.getString(cursor.getColumnIndex("title"));
                }
                break;
            case SELECTION_01_LOADER:
                // With a row, the tile becomes visible and clickable and its click fields are
                // filled. With no row, it is made INVISIBLE, which keeps its space in the layout,
                // and it stops taking clicks.
                if (cursor.moveToFirst()) {
                    selection01.setClickable(true);
                    selection01.setVisibility(View.VISIBLE);

                    firstID = cursor.getInt(cursor.getColumnIndex("selection_id"));
                    String name = cursor.getString(cursor.getColumnIndex("title"));
                    nameFirst = name;
                    String numBooks = cursor.getString(cursor.getColumnIndex("number_books"));
                    mSelectionTitle01.setText(RenroroApplication.fromHtmlNoException(name));
                    // For example, a number_books of 12 gives "12 " followed by the books string
                    // resource.
                    mSelectionCounter01.setText(numBooks + " " + getResources().getString(R.string.books));
                    String source = cursor.getString(cursor.getColumnIndex("image"));
                    // A cover is requested only for a non-empty source; otherwise the view keeps
                    // its current image.
                    if (source != null && !source.isEmpty()) {
                        RenroroImageLoader.load(mSelectionCover01, source);
                    }

                } else {
                    selection01.setClickable(false);
                    selection01.setVisibility(View.INVISIBLE);
                }

                break;
            case SELECTION_02_LOADER:
                if (cursor.moveToFirst()) {
                    selection02.setClickable(true);
                    selection02.setVisibility(View.VISIBLE);
                    secondID = cursor.getInt(cursor.getColumnIndex("selection_id"));
                    String name = cursor.getString(cursor.getColumnIndex("title"));
                    nameSecond = name;
                    String numBooks = cursor.getString(cursor.getColumnIndex("number_books"));
                    mSelectionTitle02.setText(RenroroApplication.fromHtmlNoException(name));
                    mSelectionCounter02.setText(numBooks + " " + getResources().getString(R.string.books));
                    String source = cursor.getString(cursor.getColumnIndex("image"));
                    RenroroImageLoader.load(mSelectionCover02, source);

                } else {
                    selection02.setClickable(false);
                    selection02.setVisibility(View.INVISIBLE);
                }
                break;
           case SELECTION_BOOKS_01_LOADER:
                if (cursor.moveToFirst()) {
                }

                break;
            case SELECTION_BOOKS_02_LOADER:
                if (cursor.moveToFirst()) {
                }
                break;

            case SELECTION_BOOKS_MAX_01_LOADER:
                if (cursor.moveToFirst()) {
                }

                break;
            case SELECTION_BOOKS_MAX_02_LOADER:
                if (cursor.moveToFirst()) {
                }
                break;
            case SELECTION_SCHEDULER_LOADER:

                // Only the first row is read. Loading starts only when status equals
                // PAGE_STATUS_NOT_LOAD and is not PAGE_STATUS_ERROR; any other status leaves the
                // data alone. If the provider notifies a status change after the fetch, the cursor
                // is redelivered, and this check stops a loaded or failed page from being fetched
                // again.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    if (status == Catalog.TabsPageLoadStatus.PAGE_STATUS_ERROR || status != Catalog.TabsPageLoadStatus.PAGE_STATUS_NOT_LOAD) {
                        break;
                    }
                    // Start loading data
                    EntitesController.loadSelection(getActivity());
                }
                break;

            default:
                throw new IllegalArgumentException("Bad loader id " + id);
        }
    }

    /**
     * The host activity must implement NoNetwork for this cast to succeed.
     */
    private void showNetworkError() {
        NoNetwork activity = (NoNetwork)getActivity();
        activity.showNoNetwork();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {

    }

    // opens the selection book activity with the data of the clicked selection
    protected void showSelectionFragment(int id) {
        // SelectionBookActivity receives the extras "selection_id" and "name". A view id other
        // than the three handled ones starts the activity with no extras.
        Intent intent = new Intent();
        intent.setClass(getActivity(), SelectionBookActivity.class);

        if (id == R.id.selection01) {
            intent.putExtra("selection_id", firstID);
            intent.putExtra("name", nameFirst);
        } else if (id == R.id.selection02) {
            intent.putExtra("selection_id", secondID);
            intent.putExtra("name", nameSecond);
        } else if (id == R.id.banerImage) {
            intent.putExtra("selection_id", bannerID);
            intent.putExtra("name", nameBanner);
        }
        // getActivity() is null once the fragment is detached, so this must run while attached, as
        // it does from the click listeners.
        getActivity().startActivity(intent);
    }

    private void setUpBanner() {
        // Scans the first three entries of getFirstItems(), so that array must have at least three
        // slots; null slots are skipped. Each entry at position 1 starts its own download, and
        // every callback overwrites bannerImage, so the last one to finish is kept.
        for (int i = 0; i < 3; i++) {
            if (RenroroStoreRestService.getFirstItems()[i] != null
                    && RenroroStoreRestService.getFirstItems()[i].getPosition() == 1) {
                if (mIsNeedToShowBanner) {
                    mBanner.setVisibility(View.VISIBLE);
                }

                String url = RenroroStoreRestService.getFirstItems()[i].getConfig().getImage();
                AQuery aq = new AQuery(getActivity());
                // AQuery image arguments turn on memory and file caching, and a target width of 0
                // loads the bitmap without downsampling.
                aq.id(mBanner).image(url, true, true, 0, 0, new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        // The fragment may be detached by now; getActivity() is then null.
                        if (bm != null && getActivity() != null) {
                            // The bitmap is re-encoded exactly as saveBannerToPrefs stores it:
                            // JPEG at quality 100, then Base64 with whitespace removed. The string
                            // comparison therefore tells whether this download differs from the
                            // cached source. When it differs, the new source is saved and both
                            // scaled copies are emptied, so setParametersToBanner rebuilds them
                            // from this bitmap.
                            bannerImage = bm;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object
                            byte[] byteArrayImage = baos.toByteArray();

                            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT)
                                    .replaceAll("\\s", "");

                            if (!getImageFromPrefs(PREFS_BANNER_SOURCE).equals(encodedImage)) {
                                saveBannerToPrefs(bm, PREFS_BANNER_SOURCE);
                                clearImage(PREFS_BANNER_SCALED_LAND);
                                clearImage(PREFS_BANNER_SCALED_PORT);
                            }
                            setParametersToBanner();
                        }
                    }
                });

            }
        }

    }

    /**
     * Writing an empty string makes getImageFromPrefs return the same value it gives for a missing
     * key, which callers read as no cached copy. apply() writes to disk later, but the in-memory
     * preferences see the change at once.
     */
    private void clearImage(String prefs) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(prefs, "");
        editor.apply();
    }

    /**
     * Removing all whitespace also drops the line breaks that Base64.DEFAULT inserts, so identical
     * JPEG output always yields an identical stored string. The whole image is kept in the
     * preferences file, so its size grows with the banner.
     */
    private void saveBannerToPrefs(Bitmap bm, String prefs) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); // bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT).replaceAll("\\s", "");

        // Datas a saver dans le prefs
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(prefs, encodedImage);
        editor.apply();
    }

    /**
     * Returns an empty string when the key was never written, which callers treat like a cleared
     * entry.
     */
    private String getImageFromPrefs(String prefs) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPrefs.getString(prefs, "");
    }

    // Set the image to the banner scaled for each orientation
    private void setParametersToBanner() {
        // Does nothing while detached or before a banner bitmap has arrived, so an early
        // orientation change shows no banner.
        if (getActivity() != null) {
            java.lang.System.gc();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The default display reports the current window size, so width and height swap when
            // the orientation changes.
            float displayWidth = display.getWidth();
            float displayHeight = display.getHeight();
            if (bannerImage != null) {
                float bannerBitmapWidth = bannerImage.getWidth();
                float bannerBitmapHeight = bannerImage.getHeight();
                float newHeigth;
                float newWidth;
                // Every branch sets the width to the display width and keeps the bitmap's aspect
                // ratio for the height; the branches differ only in operation order. In portrait
                // 1080x1920, a 2160x540 banner gives 1080x270, and a 540x135 banner is scaled up
                // to the same 1080x270. In landscape 1920x1080, a 960x240 banner gives 1920x480.
                if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (bannerBitmapWidth > displayWidth) {
                        newWidth = displayWidth;
                        newHeigth = (newWidth * bannerBitmapHeight) / bannerBitmapWidth;
                    } else {
                        newWidth = displayWidth;
                        newHeigth = (displayWidth / bannerBitmapWidth) * bannerBitmapHeight;
                    }

                } else {
                    if (bannerBitmapWidth > displayHeight) {
                        newWidth = displayWidth;
                        newHeigth = (newWidth * bannerBitmapHeight) / bannerBitmapWidth;
                    } else {
                        newWidth = displayWidth;
                        newHeigth = (newWidth * bannerBitmapHeight) / bannerBitmapWidth;
                    }

                }
                // The cache key follows currentOrientation, while the size above follows the
                // resources' configuration. A cached copy, when present, is shown as stored and
                // the computed size goes unused. A new copy is scaled and saved only when the key
                // is empty, which happens on first use or after setUpBanner cleared it for a new
                // source.
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    String previouslyEncodedImage = getImageFromPrefs(PREFS_BANNER_SCALED_LAND);
                    if (!previouslyEncodedImage.equalsIgnoreCase("")) {
                        // Base64.decode accepts text without line breaks, so the whitespace
                        // stripped on save does not affect decoding.
                        byte[] byteArray = Base64.decode(previouslyEncodedImage, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        mBanner.setImageBitmap(bitmap);
                    } else {
                        // With filtering off, scaling samples the nearest pixels, and the float
                        // sizes are truncated, so a height of 270.9 becomes 270.
                        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bannerImage, (int)newWidth, (int)newHeigth,
                                false);
                        saveBannerToPrefs(bitmapScaled, PREFS_BANNER_SCALED_LAND);
                        mBanner.setImageBitmap(bitmapScaled);
                    }

                } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    String previouslyEncodedImage = getImageFromPrefs(PREFS_BANNER_SCALED_PORT);
                    if (!previouslyEncodedImage.equalsIgnoreCase("")) {
                        byte[] byteArray = Base64.decode(previouslyEncodedImage, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        mBanner.setImageBitmap(bitmap);
                    } else {
                        Bitmap bitmapScaled = Bitmap.createScaledBitmap(bannerImage, (int)newWidth, (int)newHeigth,
                                false);
                        saveBannerToPrefs(bitmapScaled, PREFS_BANNER_SCALED_PORT);
                        mBanner.setImageBitmap(bitmapScaled);
                    }
                }
            }
        }
    }
}
