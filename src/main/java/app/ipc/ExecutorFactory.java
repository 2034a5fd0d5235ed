/*
 * Creates scheduled executors from a pool size and a thread priority.
 */
package app.ipc;

import java.util.concurrent.ScheduledExecutorService;

public interface ExecutorFactory {
    ScheduledExecutorService newScheduledExecutor(int poolSize, int threadPriority);
}
