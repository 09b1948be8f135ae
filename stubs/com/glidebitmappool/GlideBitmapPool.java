// Stand-in for com.glidebitmappool.GlideBitmapPool (Amit Shekhar's GlideBitmapPool library), which no
// registry serves. Written from the app's callers: a process-wide pool of reusable bitmaps whose memory
// the app frees with clearMemory() and releases with shutDown(). The pool itself is Glide's
// LruBitmapPool, sized to an eighth of the heap.
package com.glidebitmappool;

import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;

public final class GlideBitmapPool {

    private static LruBitmapPool pool = new LruBitmapPool(Runtime.getRuntime().maxMemory() / 8);

    private GlideBitmapPool() {
    }

    /** Evicts (recycles) every pooled bitmap. */
    public static synchronized void clearMemory() {
        if (pool != null) {
            pool.clearMemory();
        }
    }

    /** Evicts every pooled bitmap and drops the pool; later calls find none. */
    public static synchronized void shutDown() {
        if (pool != null) {
            pool.clearMemory();
            pool = null;
        }
    }
}
