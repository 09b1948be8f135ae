/*
 * Overrides the package-private dequeueWork of JobIntentService and returns either null or a thin
 * wrapper around the item the superclass gave. A SecurityException while taking the next item is
 * logged and becomes null, which the service's work loop reads as an empty queue. The wrapper
 * passes getIntent straight through and makes complete log the same exception instead of throwing
 * it.
 */
package androidx.core.app;

import android.content.Intent;
import android.util.Log;

/**
 * The JobIntentService base of the app's background workers (AsyncManager, AlbumArtFetcher,
 * ArtistArtFetcher, AlbumCoversAutoFind). It lives in androidx.core.app to reach the package's
 * work queue: on Android 8 and later the system may already have stopped the job when the next
 * work item is taken or the current one is completed, and JobParameters.dequeueWork/completeWork
 * then throw a SecurityException that would crash the worker thread. Here the queue ends instead,
 * and a completion that arrives too late is dropped.
 */
public abstract class MyServiceImpl2 extends JobIntentService {

    private static final String TAG = "androidx.core.app.MyServiceImpl2";

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem work;
        try {
            work = super.dequeueWork();
        } catch (SecurityException e) {
            Log.e(TAG, "dequeueWork: job already stopped", e);
            return null;
        }
        // A null from the superclass means no more work and is returned as it is, never wrapped.
        if (work == null) {
            return null;
        }
        return new GenericWorkItem() {
            @Override
            public Intent getIntent() {
                return work.getIntent();
            }

            @Override
            public void complete() {
                try {
                    work.complete();
                } catch (SecurityException e) {
                    Log.e(TAG, "complete: job already stopped", e);
                }
            }
        };
    }
}
