/*
 * Task that reports an activity's current screen to the measurement service, passing the screen
 * name, the class and the task's inherited timestamp.
 */
package app.analytics2;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;

public final class ScreenViewTask extends BaseTask {

    public final MeasurementClient measurement;
    public final Activity activity;
    public final String screenName;
    public final String screenClass;

    public ScreenViewTask(MeasurementClient measurement, Activity activity, String screenName, String screenClass) {
        super(measurement, true);
        this.measurement = measurement;
        this.activity = activity;
        this.screenName = screenName;
        this.screenClass = screenClass;
    }

    @Override
    public final void run() {
        // checkNotNull throws if the owner's service is null, for example after InitializeTask
        // failed to connect; nothing here catches it.
        Preconditions.checkNotNull(MeasurementClient.getService(measurement))
                .setCurrentScreen(ObjectWrapper.wrap(activity), screenName, screenClass, timestamp);
    }
}
