/*
 * Registers a heartbeat component that requires an Android Context and a set of
 * HeartbeatDependency, and builds it through HeartbeatFactory. The controller reaches its
 * HeartbeatStore through a Lazy provider over ContextProviderFactory, so the store is resolved
 * from the context only when first needed. getHeartbeatType asks that store whether an
 * SDK-specific heartbeat and a global heartbeat are due at the same instant, and folds the two
 * answers into one HeartbeatType.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HeartbeatController implements HeartbeatInfo {

    /**
     * Threads from this factory are named "heartbeat-information-executor" by createThread.
     */
    public static final ThreadFactory THREAD_FACTORY = HeartbeatThreadFactory.getInstance();

    public Provider<HeartbeatStore> storeProvider;

    public static Component<HeartbeatInfo> component(){
        return Component
                .builder(HeartbeatInfo.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.setOf(HeartbeatDependency.class))
                .factory(HeartbeatFactory.getInstance())
                .build();
    }

    public static HeartbeatInfo create(ComponentContainer componentContainer){
        return new HeartbeatController(componentContainer.get(Context.class), componentContainer.setOf(HeartbeatDependency.class));
    }

    public static HeartbeatStore storeFor(Context context){
        return HeartbeatStore.getInstance(context);
    }

    public static Thread createThread(Runnable runnable){
        return new Thread(runnable, "heartbeat-information-executor");
    }

    public HeartbeatController(Context context, Set<HeartbeatDependency> dependencies){
        // The executor has zero core threads and at most one worker, with an unbounded queue.
        // Tasks therefore run one at a time, and the single thread exits after 30 seconds idle.
        this(new Lazy(ContextProviderFactory.create(context)),
                dependencies, new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue(), THREAD_FACTORY));
    }

    public HeartbeatController(Provider<HeartbeatStore> storeProvider, Set<HeartbeatDependency> dependencies, Executor executor){
        this.storeProvider = storeProvider;
    }

    @Override
    public HeartbeatType getHeartbeatType(String heartbeatCode) {
        // One timestamp feeds both checks, so both decisions refer to the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdkHeartbeat = this.storeProvider.get().shouldSendSdkHeartbeat(heartbeatCode, currentTimeMillis);
        boolean shouldSendGlobalHeartbeat = this.storeProvider.get().shouldSendGlobalHeartbeat(currentTimeMillis);
        // Both checks true gives COMBINED. Otherwise, global alone gives GLOBAL, SDK alone gives
        // SDK, and neither gives NONE. Both store methods are always called before the choice is
        // made.
        return(!shouldSendSdkHeartbeat || !shouldSendGlobalHeartbeat) ?
                shouldSendGlobalHeartbeat ?
                        HeartbeatType.GLOBAL :
                        shouldSendSdkHeartbeat?
                            HeartbeatType.SDK :
                            HeartbeatType.NONE
                : HeartbeatType.COMBINED;
    }
}
