/*
 * Stateless singleton ThreadFactory that delegates to HeartbeatController.createThread, so
 * heartbeat threads share one name.
 */
package heartbeat;

import java.util.concurrent.ThreadFactory;

public final class HeartbeatThreadFactory implements ThreadFactory {

    public static final HeartbeatThreadFactory INSTANCE = new HeartbeatThreadFactory();

    public static ThreadFactory getInstance(){
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return HeartbeatController.createThread(runnable);
    }
}
