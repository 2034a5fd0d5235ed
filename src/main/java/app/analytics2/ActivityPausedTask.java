/*
 * Carries one activity to the worker thread; when it runs, it reports the pause with the timestamp
 * taken at construction.
 */
package app.analytics2;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Tells the measurement service that an activity was paused.
 */
public final class ActivityPausedTask extends BaseTask {

    public final ActivityLifecycleListener listener;
    public final Activity activity;

    public ActivityPausedTask(ActivityLifecycleListener listener, Activity activity) {
        super(listener.host, true);
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A task that runs before setService has stored a service fails here with
        // NullPointerException from checkNotNull.
        Preconditions.checkNotNull(MeasurementClient.getService(listener.host))
                .onActivityPaused(ObjectWrapper.wrap(activity), timestamp);
    }
}
