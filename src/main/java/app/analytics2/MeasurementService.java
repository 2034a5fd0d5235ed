/*
 * Every call carries the timestamp its task took when it was made, so the service learns when an
 * event happened rather than when the worker reached it.
 */
package app.analytics2;

import android.os.Bundle;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * The measurement service the client's tasks talk to: told of the app's start, its screens and its
 * activities' lifecycle.
 */
public interface MeasurementService {
    void initialize(IObjectWrapper context, InitParams params, long timestamp);

    void setCurrentScreen(IObjectWrapper activity, String screenName, String screenClass, long timestamp);

    void onActivityCreated(IObjectWrapper activity, Bundle savedInstanceState, long timestamp);

    void onActivityStarted(IObjectWrapper activity, long timestamp);

    void onActivityResumed(IObjectWrapper activity, long timestamp);

    void onActivityPaused(IObjectWrapper activity, long timestamp);

    void onActivityStopped(IObjectWrapper activity, long timestamp);

    void onActivityDestroyed(IObjectWrapper activity, long timestamp);

    /**
     * Returns nothing; the saved state comes back through the receiver's onBundle.
     */
    void onActivitySaveInstanceState(IObjectWrapper activity, IBundleCallback receiver, long timestamp);
}
