/*
 * Builds a one-thread scheduled pool, wrapped so that callers cannot cast it back and reconfigure
 * it.
 */
package app.ipc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class DefaultExecutorFactory implements ExecutorFactory {
    @Override
    public final ScheduledExecutorService newScheduledExecutor(int poolSize, int threadPriority) {
        return Executors.unconfigurableScheduledExecutorService(Executors.newScheduledThreadPool(1));
    }
}
