/*
 * Holds process-wide executors behind one ThreadPoolManager created in the static initializer.
 * There is a pool for immediate tasks, a scheduled pool for delayed tasks, and two Handler-backed
 * executors that post to the main looper. Delayed tasks are tracked by their Runnable in
 * delayedTasks, so the same Runnable can cancel them later. The task methods catch and print
 * exceptions instead of propagating them.
 */
package managers.background;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    private final static int CORES = Runtime.getRuntime().availableProcessors(); // CPU 갯수
    /**
     * For example, 4 cores give 16 core and 32 maximum threads, while 1 core gives 8 and 16.
     */
    private final static int CORE_POOL_SIZE = Math.min(CORES * 8, 16);
    private final static int MAX_POOL_SIZE = Math.min(CORES * 16, 32);
    private final static long KEEP_ALIVE_TIME = 10; // 쓰레드 풀에서 10초 동안 대기

    private static ScheduledThreadPoolExecutor scheduledThreadPool;
    private static ThreadPoolExecutor threadPool;
    /**
     * A SynchronousQueue holds nothing, so execute hands each task straight to a thread. Once all
     * MAX_POOL_SIZE threads are busy, execute throws RejectedExecutionException, which runTask
     * catches, so that task is not run.
     */
    private static SynchronousQueue<Runnable> workQueue;
    /**
     * Maps each scheduled Runnable to its latest future. Scheduling the same Runnable again
     * replaces the entry, leaving the earlier future reachable only through the ScheduledFuture
     * returned for it.
     */
    private static final ConcurrentHashMap<Runnable, ScheduledFuture<?>> delayedTasks = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

    private static ThreadPoolManager threadPoolManager;
    private static MainThreadExecutor mainThreadExecutor;
    private static MainThreadDelayedExecutor mainThreadDelayedExecutor;

    private static String TAG = ThreadPoolManager.class.getName();

    public static ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }
    public static ThreadPoolExecutor getThreadPool() {
        return threadPool;
    }

    /**
     * 일반 쓰레드 풀(단기 사용)
     */
    static {
        // Runs once at class load, so the first use of the class creates both main-looper
        // Handlers.
        try {
            threadPoolManager = new ThreadPoolManager();
            mainThreadExecutor = new MainThreadExecutor();
            mainThreadDelayedExecutor = new MainThreadDelayedExecutor();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private ThreadPoolManager(){
        try {
            if(workQueue == null) workQueue = new SynchronousQueue<Runnable>();
            if(threadPool == null) {
                threadPool = new ThreadPoolExecutor(
                        CORE_POOL_SIZE,  // 기본 생성 쓰레드 갯수.
                        MAX_POOL_SIZE,  // 최대 쓰레드 갯수
                        KEEP_ALIVE_TIME, TimeUnit.SECONDS, // <--위에서 설정한 10초
                        workQueue   // <-- 위에서 설정한 큐. 0개의 데이터만 담을수있는 SynchronousQueue
                );
                threadPool.allowCoreThreadTimeOut(true); // CORE들도, 지정된 시간후 죽일수있음.
            }

            /**
             * 반복 쓰레드 풀(장기 사용)
             */
            if(scheduledThreadPool == null) scheduledThreadPool = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);

            // Cancelled futures leave the scheduler queue at once instead of waiting out their
            // delay.
            scheduledThreadPool.setRemoveOnCancelPolicy(true);
            scheduledThreadPool.setKeepAliveTime(KEEP_ALIVE_TIME, TimeUnit.SECONDS);
            scheduledThreadPool.allowCoreThreadTimeOut(true);  // core thread도 대기 시간 후 소멸되도록 한다.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void runTask(Runnable task) {
        try {
            threadPool.execute(task);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public void removeTask(Runnable task){
        try {
            threadPool.remove(task);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prunes finished futures from delayedTasks first, then schedules task after delay
     * milliseconds; returns null if scheduling throws.
     */
    public ScheduledFuture<?> runDelayedTask(Runnable task, long delay){
        try {
            for (Iterator<ScheduledFuture<?>> it = delayedTasks.values().iterator(); it.hasNext();) {
                if (it.next().isDone()) it.remove();
            }
            ScheduledFuture<?> future = scheduledThreadPool.schedule(task,delay, TimeUnit.MILLISECONDS);
            delayedTasks.put(task, future);
            return future;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeDelayedTask(ScheduledFuture<?> task) {
        try {
            // false lets a task that is already running finish; only one not yet started is
            // prevented.
            task.cancel(false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void removeDelayedTask(Runnable task){
        try {
            // Removes the mapping before cancelling, so a later call with the same Runnable finds
            // nothing and does nothing.
            ScheduledFuture<?> future = delayedTasks.remove(task);
            if (future != null) future.cancel(false);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Execute tasks on the UI thread.
     */
    public static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so posted runnables run on the UI thread.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        public void execute(Runnable runnable) {
            try {
                handler.post(runnable);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        public void removeCallbacks(Runnable runnable){
            try {
                handler.removeCallbacks(runnable);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public MainThreadExecutor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /**
     * Execute tasks on the UI thread.
     */
    public static class MainThreadDelayedExecutor implements Executor {
        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One delay shared by the whole process: a value set through getMainThreadDelayedExecutor
         * applies to execute calls from every caller until it is set again.
         */
        private long delay = 0;
        public void execute(Runnable runnable) {
            try {
                Log.d(TAG, "MainThreadDelayedExecutor");
                handler.postDelayed(runnable, delay);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        public void removeCallbacks(Runnable runnable){
            try {
                handler.removeCallbacks(runnable);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        private void setDelay(long pDelay) {
            delay = pDelay;
        }
    }

    /**
     * Sets the delay on the single shared instance and returns it; e.g.
     * getMainThreadDelayedExecutor(500).execute(r) runs r about 500 ms later on the main thread.
     */
    public MainThreadDelayedExecutor getMainThreadDelayedExecutor(long delay) {
        try {
            mainThreadDelayedExecutor.setDelay(delay);
        }  catch(Exception e) {
            e.printStackTrace();
        }
        return mainThreadDelayedExecutor;
    }
}
