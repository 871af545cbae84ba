/*
 * Keeps a books table in sync with ebook files in a folder on external storage and reports its own
 * state on the app's event bus. onCreate and media broadcasts call checkBookenDirectory, which
 * starts a watcher on the storage root for the folder itself, a recursive watcher inside the
 * folder that adds or removes single files, and a background SynchronizationThread that prunes
 * rows for missing files, fills missing covers and adds untracked epub and pdf files. Books are
 * added only through putBookToDB, which takes a one-permit semaphore that stopSync can hold from
 * outside to pause adding, and the static DocumentInfo lock around document parsing. State changes
 * are posted as ServiceStausChangedEvent, and produceStatusEvent gives the current state to new
 * subscribers.
 */
package com.renroro.relay.lalibrairie.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.RenroroMetadata;
import com.rennobex.bookeenreaderlib.DocInfoException;
import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.squareup.otto.Produce;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class RenroroService extends Service {

    public static final  String PDF_FILE_EXTENSION = "pdf";
    public static final String ACSM_FILE_EXTENSION = "acsm";
    public static final String EPUB_FILE_EXTENSION = "epub";

    private static final String TAG = "RenroroService";
    /**
     * Folder name read from an application property; it names the folder under the storage root
     * and is also the name the root watcher compares event paths against.
     */
    private static final String RENRORO_DIR = RenroroApplication.getProperty("public_sd_dir");
    /**
     * Any file whose URI contains this text anywhere is handled as a trial in putBookToDB.
     */
    private final static String RENRORO_TRIALS_DIR = "Trials";

    /**
     * When false, a trial file reaching putBookToDB is deleted instead of stored; when true it is
     * stored with is_trial 1.
     */
    public static boolean isNeedToSaveCurrentBook = false;

    // -------------------------------------------------------------------------

    private RenroroServiceState mRenroroServiceState = RenroroServiceState.ST_NOTREADY;
    private RecursiveFileObserver mFileObserver;    // we need to monitor directory with books
    private MediaStateReceiver mMediaStateReceiver;
    /**
     * Watches the storage root for the folder itself; separate from mFileObserver, which watches
     * inside the folder.
     */
    private FileObserver mFolderObserver;
    /**
     * Latest scan thread; an older one is interrupted when it is replaced.
     */
    private SynchronizationThread mSynchronizationThread;
    /**
     * Static so blockCoverLoading can set it without a service instance; an UPDATE_DB start clears
     * it again.
     */
    private static boolean  isCoverBlocked;
    private byte[] coverInByte;

    private final IBinder mBinder = new RenroroServiceBinder();

    // -------------------------------------------------------------------------

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();

        // Registration makes produceStatusEvent available to subscribers; it is undone in
        // onDestroy.
        RenroroApplication.getBus().register(this);

        // Passing true also starts the storage-root watcher, which only this call and the mount
        // broadcast do.
        checkBookenDirectory(true);

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry file: data URIs, so without this scheme the filter would match
        // none of them.
        mIntentFilter.addDataScheme("file");

        mMediaStateReceiver = new MediaStateReceiver();
        registerReceiver(mMediaStateReceiver, mIntentFilter);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // UPDATE_DB reruns the scan without restarting the root watcher, and re-enables cover
            // loading first so new books get covers again.
            boolean updateDB = intent.getBooleanExtra(UPDATE_DB, false);
            if (updateDB) {
                isCoverBlocked = false;
                checkBookenDirectory(false);
            }
            Log.i(TAG, "onStartCommand with UPDATE_DB=" + updateDB);
        }
        // Redelivery restarts a killed service with its last intent, so an update request is not
        // lost.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        stopDirectoryObserver();
        stopDirectoryObserverForRenroroFolder();
        // Interrupt only signals the scan; it stops at its next isInterrupted check.
        if (mSynchronizationThread != null)
            mSynchronizationThread.interrupt();
        unregisterReceiver(mMediaStateReceiver);
        RenroroApplication.getBus().unregister(this);

        super.onDestroy();
    }

    // -------------------------------------------------------------------------

    public RenroroServiceState getState() {
        return mRenroroServiceState;
    }

    /**
     * Each change is logged and posted on the bus, even when the new state equals the old one.
     */
    private void setState(RenroroServiceState state) {
        Log.d(TAG, "state chaged: " + mRenroroServiceState.toString() + "->" + state.toString());
        mRenroroServiceState = state;
        RenroroApplication.getBus().post(new ServiceStausChangedEvent(getState()));
    }

    // -------------------------------------------------------------------------

    private void startSynchronization() {
        Log.d(TAG, "startSynchronization()");
        // ST_UPDATING is set before the thread starts, so checkBookenDirectory sees it. The thread
        // sets ST_NORMAL when it ends, unless it was interrupted. A scan still running is
        // interrupted, so only the new one goes on.
        setState(RenroroServiceState.ST_UPDATING);

        if (mSynchronizationThread != null)
            mSynchronizationThread.interrupt();
        mSynchronizationThread = new SynchronizationThread();
        mSynchronizationThread.start();
    }

    /**
     * Sets ST_NORMAL before interrupting; callers that mean another state set it right afterwards,
     * as the unmount and no-folder paths do.
     */
    private void stopSynchronization() {
        setState(RenroroServiceState.ST_NORMAL);

        if (mSynchronizationThread != null) {
            mSynchronizationThread.interrupt();
            mSynchronizationThread = null;
        }
    }

    // -------------------------------------------------------------------------

    private static final Semaphore sSyncSema = new Semaphore(1);
    /** Whether stopSync holds the permit. */
    private static boolean sSyncStopped;

    /**
     * Adds one file unless a row with its file: URI as path already exists. The permit is held for
     * the whole call and released on both the already-present return and the normal end; parse
     * failures are only logged, so one bad file does not stop a scan. Being synchronized on the
     * service keeps watcher events and the scan thread from checking and inserting the same file
     * at once.
     */
    private synchronized void putBookToDB(File file) {

        try {
            sSyncSema.acquire();
        } catch (InterruptedException e) {
            // Stopped while waiting: no permit was taken, so none is released, and the scan sees
            // the interrupt.
            Thread.currentThread().interrupt();
            return;
        }

        Cursor mCursor = getContentResolver().query(
                DBSettings.CONTENT_BOOKS_TABLE_URI,
                new String[] {"_id"},
                "path=?" ,
                new String[] {Uri.fromFile(file).toString()},
                null);
        if (mCursor.moveToFirst()) {
            Log.d(TAG, "file exist in DB");
            mCursor.close();
            sSyncSema.release();
            return;
        }
        else {
            mCursor.close();
        }

        Log.d(TAG, "putBookToDB: " + Uri.fromFile(file).toString());

        try {
            // Extension is the text after the last dot, lower-cased: /sd/Books/A.EPUB gives epub.
            // A name with no dot gives lastIndexOf -1, so the whole path becomes the extension.
            String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
            RenroroMetadata mRenroroMetadata = RenroroMetadata.fromString(ext);

            Uri uri = Uri.fromFile(file);

            try {
                // we need lock in case if Function was visited from other thread
                // we are using static lock in DocInfo
                DocumentInfo.mLock.lock();
                DocumentInfo di = new DocumentInfo(this, uri.toString(), mRenroroMetadata.toMimeType());
                if (Uri.fromFile(file).toString().contains(RENRORO_TRIALS_DIR)) {
                    if (isNeedToSaveCurrentBook) {
                        //made it isTrial
                        putBook(mRenroroMetadata, di, 1);
                    } else {
                        file.delete();
                    }
                } else
                    putBook(mRenroroMetadata, di, 0);
            } finally {
                DocumentInfo.mLock.unlock();
            }
        } catch(Exception e) {
            Log.w(TAG, "Could not put " + file + ": "+e.getMessage());
        }
        sSyncSema.release();
    }

    /**
     * Inserts a local row (is_on_cloud 0) from the parsed metadata and the document's author and
     * title. An insert SQLException is only logged, and the cover step still runs unless covers
     * are blocked.
     */
    private void putBook(RenroroMetadata renroroMetadata, DocumentInfo di, int isTrial) {
        ContentValues cv = new ContentValues();
        
        cv.put("path", di.getURL());
        cv.put("metadata", renroroMetadata.toString());
        cv.put("mime_type", renroroMetadata.toMimeType());
        cv.put("author", di.getAuthor());
        cv.put("title", di.getTitle());
        cv.put("is_trial", isTrial);
        cv.put("is_on_cloud", 0);
        try {
            Uri uri = getContentResolver().insert(DBSettings.CONTENT_BOOKS_TABLE_URI, cv);
            Log.d(TAG, "putBook uri: "+uri);
        } catch (SQLException e) {
            Log.e(TAG, "SQLException", e);
        }

        // PUT COVER HERE!
        if (!isCoverBlocked)
            putCoverForDocInfo(di);

        di.destroy();
    }

    /**
     * Asks the document to render its cover at display size; the callback scales it to at most a
     * third of the display width, keeping the aspect ratio, encodes it as PNG and stores it in
     * cover_path of the row whose path matches the document URL. Example: on a 600-pixel-wide
     * display a 900x1200 cover becomes 200x266 after integer division, while a 150-wide cover
     * keeps its size. t1 is taken here so the logged time spans loading and storing.
     */
    private void putCoverForDocInfo(DocumentInfo di) {
        long t1 = System.nanoTime();
        try {
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            di.loadCover(new DocumentInfo.ReadyCallback() {
                @Override
                public void coverReady(DocumentInfo document) {
                    if(document.isCoverReady()) {

                        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();

                        final int max_Display = display.getWidth()/3;
                        Bitmap cover = document.getCover();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        int newWidth = max_Display>cover.getWidth()?cover.getWidth():max_Display;
                        int newHeight = (cover.getHeight()*newWidth)/cover.getWidth();

                        Bitmap saveCover = Bitmap.createScaledBitmap(cover, newWidth, newHeight, true);
                        // Quality 100 has no effect for PNG, which is lossless.
                        saveCover.compress(Bitmap.CompressFormat.PNG, 100, stream);

                        coverInByte = stream.toByteArray();
                        ContentValues cv = new ContentValues();
                        cv.put("cover_path", coverInByte);

                        getContentResolver().update(
                                DBSettings.CONTENT_BOOKS_TABLE_URI,
                                cv,
                                "path=?",
                                new String[] {document.getURL()}
                        );
                        long t2 = System.nanoTime();
                        Log.i(TAG, String.format("Cover saved to DB for %s in %.3fs",
                                document.getURL(), (t2 - t1) / 1e9f));
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, display.getWidth(), display.getHeight());
        } catch (DocInfoException e) {
            Log.w(TAG, "Cover not loaded", e);
        }
    }

    private void removeBookFromDB(String path) {

        String prePath = path.substring(0, path.lastIndexOf("/") + 1).replace(" ", "%20");
        String postPath = path.substring(path.lastIndexOf("/") + 1);
        String uri = FILE_PERFIX + prePath + Uri.encode(postPath);

        // IN with a single placeholder matches exactly that one string.
        int result = getContentResolver().delete(
                DBSettings.CONTENT_BOOKS_TABLE_URI,
                "path IN (?)",
                new String[] {uri});
        Log.d(TAG, "removeBookFromDB: " + uri + " removed " + result + " row");
    }

    // -------------------------------------------------------------------------

    private boolean checkMediaStorageState() {
        String state = Environment.getExternalStorageState();
        Log.d(TAG, "MediaStorage state: " + state + ". Path - " + Environment.getExternalStorageDirectory().getAbsolutePath() );

        // Read-only media counts as available, so watching and scanning still run.
        return state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * Sets the state from storage and folder: no media gives ST_NOSD, a missing folder stops the
     * inner watcher and the scan and gives ST_NOFOLDER, and an existing folder starts a fresh scan
     * plus a watcher inside it.
     */
    private void checkBookenDirectory(boolean startObserver) {
        if (!checkMediaStorageState()) {
            setState(RenroroServiceState.ST_NOSD);
            return;
        }
        if (startObserver) {
            startDirectoryObserverForRenroroFolder(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        File renroro_root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + RENRORO_DIR); // folder on external card
        if (renroro_root.exists() && renroro_root.isDirectory()) {
            startSynchronization();
            startDirectoryObserver(renroro_root.getAbsolutePath());

            // service still could be in ST_UPDATING state if startSynchronization() was called
            if (getState() != RenroroServiceState.ST_UPDATING) {
                setState(RenroroServiceState.ST_NORMAL);
            }
        }
        else {
            stopDirectoryObserver();
            stopSynchronization();
            setState(RenroroServiceState.ST_NOFOLDER);
        }
    }

    private void startDirectoryObserverForRenroroFolder(String sdRoot) {

        Log.d(TAG, "start observer for: " + sdRoot);
        stopDirectoryObserverForRenroroFolder();

        // A plain FileObserver is not recursive, so this sees the folder being created, moved or
        // deleted in the root, not changes inside it.
        mFolderObserver = new FileObserver(sdRoot, FileObserver.ACCESS | FileObserver.MODIFY | FileObserver.ATTRIB
                | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE
                | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
            @Override
            public void onEvent(int event, String path) {
                Log.d(TAG, "New event for folder observer: " +path);
                // path is relative to the root, so only events named exactly after the folder
                // trigger a recheck; the root watcher itself is not restarted by it.
                if (RENRORO_DIR.equals(path))
                    checkBookenDirectory(false);
            }
        };

        mFolderObserver.startWatching();
    }

    private void stopDirectoryObserverForRenroroFolder() {
        Log.d(TAG, "stopDirectoryObserverForRenroroFolder()");
        if (mFolderObserver != null) {
            mFolderObserver.stopWatching();
            mFolderObserver = null;
        }
    }

    public static final String UPDATE_DB = "update_db";
    /**
     * Prefix stripped from stored paths in checkBooks and prepended in removeBookFromDB.
     */
    private static final String FILE_PERFIX = "file://";


    private void startDirectoryObserver(String bookenFolder) {
        Log.d(TAG, "start observer for: " + bookenFolder);
        stopDirectoryObserver();

        // Reacts to single files: a file that finished writing or was moved in is added, one moved
        // out or deleted is removed; directory events and the folder's own deletion are only
        // logged.
        mFileObserver =new RecursiveFileObserver(bookenFolder, FileObserver.ACCESS | FileObserver.MODIFY
                | FileObserver.ATTRIB | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
            @Override
            public void onEvent(int event, String path) {
                if (event == FileObserver.DELETE_SELF) {
                    Log.d(TAG, "Dir deleted - " + path);
                }
                else if (new File(path).isDirectory()) {
                    Log.d(TAG, "Dir event " + path);
                } else {
                    // Added files are looked up by a decoded path, while removals pass the raw
                    // path, which removeBookFromDB encodes itself.
                    File file = new File(Uri.decode(path));
                    if (event == FileObserver.MOVED_TO || event == FileObserver.CLOSE_WRITE) {
                        putBookToDB(file);
                    } else if (event == FileObserver.MOVED_FROM || event == FileObserver.DELETE) {
                        removeBookFromDB(path);
                    }
                }
            }
        };

        mFileObserver.startWatching();
    }

    private void stopDirectoryObserver() {
        Log.d(TAG, "stopDirectoryObserver()");
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
            mFileObserver = null;
        }
    }

    // -------------------------------------------------------------------------

    private class MediaStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The storage state result is not used here; the broadcast action alone decides.
            checkMediaStorageState();
            // On unmount everything stops, the root watcher included, and stopSynchronization
            // posts ST_NORMAL before ST_NOSD follows. Any other action rechecks and restarts both
            // watchers.
            if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                stopDirectoryObserver();
                stopDirectoryObserverForRenroroFolder();
                stopSynchronization();
                setState(RenroroServiceState.ST_NOSD);
            } else {
                checkBookenDirectory(true);
            }
        }
    }

    // -------------------------------------------------------------------------

    private class SynchronizationThread extends Thread {

        /**
         * Existing rows are pruned and repaired before the folder walk adds new files.
         */
        @Override
        public void run() {
            checkBooks();
            checkDir(Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separatorChar + RENRORO_DIR);
            // An interrupted scan leaves the state to whoever stopped it.
            if (!isInterrupted())
                setState(RenroroServiceState.ST_NORMAL);
        }

        /**
         * Walks every row: cloud rows and rows with no path are skipped, rows whose file no longer
         * exists are deleted by _id, and local rows without a cover are re-read for author and
         * title and get a cover request. Interruption stops the loop between rows.
         */
        private void checkBooks() {
            Cursor mCursor = getContentResolver().query(
                    DBSettings.CONTENT_BOOKS_TABLE_URI,
                    new String[] {
                            "is_on_cloud", "path",
                            "cover_path", "ean",
                            "_id", "title"},
                    null, null, null);

            while (mCursor.moveToNext() && !isInterrupted()) {
                if (mCursor.getInt(mCursor.getColumnIndex("is_on_cloud")) == 1)
                    continue;   // skip cloud ebook

                String path = mCursor.getString(mCursor.getColumnIndex("path"));
                if (path == null)
                    continue;
                if (path.startsWith(FILE_PERFIX))
                    path = path.substring(FILE_PERFIX.length());

                File file = new File(Uri.decode(path));

                if (!file.exists()) {
                    removeBookFromDBbyId(mCursor.getLong(mCursor.getColumnIndex("_id")));
                } else {
                    byte[] cover = mCursor.getBlob(mCursor.getColumnIndex("cover_path"));
                    if (cover == null) {
                        Log.i(TAG, "Will update metadata for " + path);
                        try {
                            // The same static lock as putBookToDB, which observer threads run.
                            DocumentInfo.mLock.lock();
                            String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
                            RenroroMetadata mRenroroMetadata = RenroroMetadata.fromString(ext);
                            Uri uri = Uri.fromFile(file);
                            DocumentInfo di = new DocumentInfo(getApplicationContext(), uri.toString(), mRenroroMetadata.toMimeType());
                            ContentValues cv = new ContentValues();
                            cv.put("author", di.getAuthor());
                            cv.put("title", di.getTitle());

                            // The row is matched by the URL DocumentInfo reports, not by _id.
                            getContentResolver().update(
                                    DBSettings.CONTENT_BOOKS_TABLE_URI,
                                    cv,
                                    "path=?",
                                    new String[]{di.getURL()}
                            );
                            putCoverForDocInfo(di);
                            di.destroy();
                        } catch (DocInfoException e) {
                            Log.w(TAG, "Failed to put cover for " + path, e);
                        } finally {
                            DocumentInfo.mLock.unlock();
                        }
                    }
                }
            }
            mCursor.close();
        }

        private void removeBookFromDBbyId(long id) {
            int result = getContentResolver().delete(
                    DBSettings.CONTENT_BOOKS_TABLE_URI,
                    "_id =?",
                    new String[] {String.valueOf(id)});
            Log.d(TAG, "removeBookFromDBbyId: " + id + " removed " + result + " row");
        }

        /**
         * Depth-first walk of the folder; only epub and pdf files go to putBookToDB, which itself
         * skips files already in the table. While stopSync holds the permit the walk blocks there,
         * and an interrupt during that wait sets the flag again, which ends the walk at the next
         * check.
         */
        private void checkDir(String dirPath) {

            if (isInterrupted())
                return;

            File renroro_root = new File(dirPath);
            File[] listFiles = renroro_root.listFiles();
            // directory vanished or is unreadable
            if (listFiles == null)
                return;

            for (File file : listFiles) {

                if (isInterrupted())
                    break;

                if (file.isDirectory()) {
                    checkDir(file.getAbsolutePath());
                } else {
                    String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
                    if (ext.equals(RenroroService.EPUB_FILE_EXTENSION) || ext.equals(RenroroService.PDF_FILE_EXTENSION)) { // we need only Epub and Pdf
                        putBookToDB(file);
                    }
                }
            }
        }

    }

    // -------------------------------------------------------------------------

    @Produce
    public ServiceStausChangedEvent produceStatusEvent() {
        // Produced events carry the state at the moment a subscriber registers.
        return new ServiceStausChangedEvent(getState());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    // -------------------------------------------------------------------------

    public class RenroroServiceBinder extends Binder {
        /**
         * Local binder handing out the running service instance; it works only within the same
         * process.
         */
        public RenroroService getService() {
            return RenroroService.this;
        }
    }

    // -------------------------------------------------------------------------

    public static synchronized void stopSync() {
        if (!sSyncStopped)
            sSyncStopped = sSyncSema.tryAcquire();
        Log.i(TAG, "stopSync: " + sSyncStopped);
    }

    /**
     * Releases only the permit that stopSync took, so the count never exceeds one.
     */
    public static synchronized void resumeSync() {
        if (sSyncStopped) {
            sSyncStopped = false;
            sSyncSema.release();
        }
    }

    /**
     * Stops putBook from requesting covers until the next UPDATE_DB start clears the flag;
     * checkBooks requests covers without looking at it.
     */
    public static void blockCoverLoading() {
        isCoverBlocked = true;
    }
}
