/*
 * A queued task that forwards an activity's creation and its saved-state Bundle to the client's
 * measurement service on the worker thread.
 */
package app.analytics2;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;

/**
 * Tells the measurement service that an activity was created, with its saved state.
 */
public final class ActivityCreatedTask extends BaseTask {

    public final ActivityLifecycleListener listener;
    public final Bundle savedInstanceState;
    public final Activity activity;

    public ActivityCreatedTask(ActivityLifecycleListener listener, Bundle savedInstanceState, Activity activity) {
        // The client comes from the listener's host, and failures of this task are reported.
        super(listener.host, true);
        this.listener = listener;
        this.savedInstanceState = savedInstanceState;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The service is read when the task runs, not when it is built. If setService hasn't
        // stored one yet, checkNotNull throws NullPointerException.
        Preconditions.checkNotNull(MeasurementClient.getService(listener.host))
                .onActivityCreated(ObjectWrapper.wrap(activity), savedInstanceState, timestamp);
    }
}
