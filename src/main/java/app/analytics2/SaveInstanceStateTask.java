/*
 * Queued like the lifecycle tasks. The service answers through the BundleReceiver rather than
 * through a return value.
 */
package app.analytics2;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Asks the measurement service for the state it keeps with an activity; the answer goes to the
 * receiver.
 */
public final class SaveInstanceStateTask extends BaseTask {

    public final ActivityLifecycleListener listener;
    public final Activity activity;
    public final BundleReceiver receiver;

    public SaveInstanceStateTask(ActivityLifecycleListener listener, Activity activity, BundleReceiver receiver) {
        super(listener.host, true);
        this.listener = listener;
        this.activity = activity;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        // A caller waiting on receiver.awaitBundle gets null if this task hasn't run and answered
        // within the timeout, for example because it sits behind earlier queued tasks.
        Preconditions.checkNotNull(MeasurementClient.getService(listener.host))
                .onActivitySaveInstanceState(ObjectWrapper.wrap(activity), receiver, timestamp);
    }
}
