/*
 * Carries one activity to the worker thread; when it runs, it reports the stop with the timestamp
 * taken at construction.
 */
package app.analytics2;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Tells the measurement service that an activity was stopped.
 */
public final class ActivityStoppedTask extends BaseTask {

    public final ActivityLifecycleListener listener;
    public final Activity activity;

    public ActivityStoppedTask(ActivityLifecycleListener listener, Activity activity) {
        super(listener.host, true);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        // If no service has been set yet, checkNotNull throws NullPointerException instead of
        // forwarding the stop.
        Preconditions.checkNotNull(MeasurementClient.getService(listener.host))
                .onActivityStopped(ObjectWrapper.wrap(activity), timestamp);
    }
}
