/*
 * Supplies two executors: a direct one and a background pool with a single worker.
 */
package iid;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

public class IidExecutors {

    /**
     * Runs each task synchronously on the calling thread.
     */
    public static final Executor directExecutor = Runnable::run;

    public static ExecutorService createExecutor() {
        // With no core threads and an unbounded queue, at most one worker runs, so tasks execute
        // one at a time in submission order. The worker thread exits after 30 seconds idle and is
        // recreated for the next task.
        return new ThreadPoolExecutor(
                /* corePoolSize= */ 0,
                /* maximumPoolSize= */ 1,
                /* keepAliveTime= */ 30L,
                /* unit= */ TimeUnit.SECONDS,
                /* workQueue= */ new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("firebase-iid-executor"));
    }

    /** Returns the direct executor. */
    public static Executor getDirectExecutor() {
        return directExecutor;
    }
}
