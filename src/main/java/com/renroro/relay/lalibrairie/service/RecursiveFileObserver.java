package com.renroro.relay.lalibrairie.service;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches a folder and all its sub-folders, one FileObserver per folder, and reports each event
 * with its plain code and the file's absolute path. Folders created later are watched too.
 */
public abstract class RecursiveFileObserver extends FileObserver {

    private final String mPath;
    private final int mMask;
    private final Map<String, FileObserver> mObservers = new HashMap<String, FileObserver>();

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        watch(new File(mPath), false);
    }

    @Override
    public synchronized void stopWatching() {
        for (FileObserver observer : mObservers.values()) {
            observer.stopWatching();
        }
        mObservers.clear();
    }

    /** report: the folder came in after the start, so the files already in it are reported as MOVED_TO. */
    private synchronized void watch(File dir, boolean report) {
        if (mObservers.containsKey(dir.getPath())) {
            return;
        }
        FileObserver observer = new FolderObserver(dir.getPath());
        mObservers.put(dir.getPath(), observer);
        observer.startWatching();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    watch(child, report);
                } else if (report && (mMask & MOVED_TO) != 0) {
                    onEvent(MOVED_TO, child.getPath());
                }
            }
        }
    }

    private synchronized void unwatch(String dir) {
        mObservers.remove(dir);
    }

    private class FolderObserver extends FileObserver {
        private final String mDir;

        FolderObserver(String dir) {
            super(dir, mMask | CREATE | MOVED_TO | DELETE_SELF);
            mDir = dir;
        }

        @Override
        public void onEvent(int event, String path) {
            event &= ALL_EVENTS;
            String file = path == null ? mDir : mDir + File.separator + path;
            if ((event == CREATE || event == MOVED_TO) && new File(file).isDirectory()) {
                watch(new File(file), true);
            } else if (event == DELETE_SELF) {
                unwatch(mDir);
            }
            if ((event & mMask) != 0) {
                RecursiveFileObserver.this.onEvent(event, file);
            }
        }
    }
}
