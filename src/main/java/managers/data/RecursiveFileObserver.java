/*
 * Watches a directory tree by keeping one inner FileObserver per directory, keyed by absolute path
 * in mObservers. startWatching starts a background HandlerThread and posts a depth-first walk that
 * registers every listable subdirectory. Inner observers then add watchers for directories created
 * later and drop the watcher of a directory that deletes itself. Events from inner observers pass
 * through notify, which forwards only CREATE events to the listener as a File. stopWatching posts
 * the teardown of every inner observer and then quits the thread, so start and stop can alternate
 * on one instance.
 */
package managers.data;

import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {

    public static String TAG = RecursiveFileObserver.class.getName();

    public interface EventListener {
        void onEvent(int event, File file);
    }

    /**
     * Path-to-observer map touched both by the walk on the handler thread and by inner observer
     * callbacks, which FileObserver delivers on its own thread; every access holds this map's
     * lock.
     */
    private final Map<String, FileObserver> mObservers = new HashMap<String, FileObserver>();

    private String mPath;
    private int mMask;
    private EventListener mListener;
    private HandlerThread mThread;
    private Handler mThreadHandler;

    public RecursiveFileObserver(String path, int mask, EventListener listener) {
        super(path, mask);
        mPath = path;
        // CREATE and DELETE_SELF are always added so each inner observer can follow new
        // subdirectories and its own removal; for example, a caller mask of MODIFY becomes MODIFY
        // | CREATE | DELETE_SELF.
        mMask = mask | CREATE | DELETE_SELF;
        mListener = listener;
    }

    public RecursiveFileObserver(String path, EventListener listener) {
        this(path, ALL_EVENTS, listener);
    }

    public void startWatching() {
        try {
            // A live thread means a walk is already queued or done, so a second call does nothing
            // rather than registering the tree twice.
            if (mThread == null || !mThread.isAlive()) {
                mThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
                mThread.start();

                mThreadHandler = new Handler(mThread.getLooper());
                mThreadHandler.post(new startRunnable());

                Log.d(TAG, "startWatching");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopWatching() {
        try {
            // The teardown is posted before quitSafely(), so it sits ahead of the quit in the looper
            // queue. Without a live thread nothing is posted and the inner observers stay
            // registered.
            if (mThreadHandler != null && mThread != null && mThread.isAlive()) {
                mThreadHandler.post(new stopRunnable());
            }
            mThreadHandler = null;

            if (mThread != null) {
                mThread.quitSafely();
                mThread = null;
            }

            Log.d(TAG, "stopWatching");
        } catch (Exception e) {
            //ignore
        }
    }

    public boolean isWatching() {
        // Reports only the handler thread's state, not whether any inner observer is registered.
        return mThread != null && mThread.isAlive();
    }

    class startRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // An explicit stack instead of recursion keeps deep trees from growing the call
                // stack; each popped path is watched before its children are pushed.
                Stack<String> stack = new Stack<String>();
                stack.push(mPath);

                while (!stack.empty()) {
                    String parent = stack.pop();
                    startWatching(parent);

                    File path = new File(parent);
                    File[] files = path.listFiles();
                    // listFiles returns null for unreadable paths or non-directories; such a path
                    // is still watched but not descended into.
                    if (files == null) continue;

                    for (File file : files) {
                        if (watch(file)) {
                            stack.push(file.getAbsolutePath());
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    class stopRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (mObservers) {
                try {
                    for (FileObserver observer : mObservers.values()) {
                        observer.stopWatching();
                    }
                    // Clearing after stopping means a later startWatching walk rebuilds the map
                    // from scratch.
                    mObservers.clear();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean watch(File file) {
        return (file.isDirectory() && !file.getName().equals(".")
                && !file.getName().equals(".."));
    }

    private void startWatching(String path) {
        synchronized (mObservers) {
            try {
                // Replacing any existing observer for the path keeps at most one watcher per
                // directory, for example when a directory is deleted and created again under the
                // same name.
                FileObserver observer = mObservers.remove(path);
                if (observer != null) {
                    observer.stopWatching();
                }

                observer = new SingleFileObserver(path, mMask);
                observer.startWatching();
                mObservers.put(path, observer);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void stopWatching(String path) {
        synchronized (mObservers) {
            try {
                FileObserver observer = mObservers.remove(path);
                if (observer != null) {
                    observer.stopWatching();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEvent(int event, String path) {
        try {
            // A null path means the event concerns the watched directory itself.
            File file = (path == null ? new File(mPath) : new File(mPath, path));
            Log.d(TAG, "onEvent");
            notify(event, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Only creation events reach the listener.
    private void notify(int event, File file) {
        try {
            if (mListener != null && event == CREATE) {
                mListener.onEvent(event, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class SingleFileObserver extends FileObserver {

        private String filePath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            filePath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            try {
                // Same null handling as the outer onEvent, but relative to this observer's own
                // directory.
                File file = (path == null ? new File(filePath) : new File(filePath, path));

                // Masking with ALL_EVENTS drops flag bits outside the event set before matching
                // the event type.
                switch (event & FileObserver.ALL_EVENTS) {
                    case CREATE:
                        // A newly created subdirectory gets its own watcher, but its existing
                        // contents are not walked.
                        if (watch(file)) {
                            RecursiveFileObserver.this.startWatching(file.getAbsolutePath());
                        }
                        Log.d(TAG, "onEvent CREATE");
                        break;

                    case DELETE_SELF:
                        // Removes only this directory's entry; each subdirectory's watcher handles
                        // its own DELETE_SELF.
                        RecursiveFileObserver.this.stopWatching(filePath);
                        Log.d(TAG, "onEvent DELETE_SELF");
                        break;
                }

                // Every event, including DELETE_SELF, passes to notify, which lets only CREATE
                // through.
                RecursiveFileObserver.this.notify(event, file);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
