/*
 * Forwards each Android activity lifecycle callback to the host MeasurementClient by wrapping it
 * in a task and passing it to MeasurementClient.enqueue, so the callback returns without doing the
 * work itself. Save-instance-state is the one callback that waits: it gives its task a
 * BundleReceiver and copies any bundle that comes back into the bundle Android will keep.
 */
package app.analytics2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public final MeasurementClient host;

    public ActivityLifecycleListener(MeasurementClient host) {
        this.host = host;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        MeasurementClient.enqueue(this.host, new ActivityCreatedTask(this, bundle, activity));
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        MeasurementClient.enqueue(this.host, new ActivityDestroyedTask(this, activity));
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        MeasurementClient.enqueue(this.host, new ActivityPausedTask(this, activity));
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        MeasurementClient.enqueue(this.host, new ActivityResumedTask(this, activity));
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        final BundleReceiver callbackDispatcher = new BundleReceiver();
        MeasurementClient.enqueue(this.host, new SaveInstanceStateTask(this, activity, callbackDispatcher));
        // Blocks the calling thread for at most the bound of 50 given to awaitBundle; a null
        // result leaves Android's bundle unchanged, while a result has its keys merged over any
        // same-named keys.
        Bundle result = callbackDispatcher.awaitBundle(50L);
        if (result != null) {
            bundle.putAll(result);
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        MeasurementClient.enqueue(this.host, new ActivityStartedTask(this, activity));
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        MeasurementClient.enqueue(this.host, new ActivityStoppedTask(this, activity));
    }
}
