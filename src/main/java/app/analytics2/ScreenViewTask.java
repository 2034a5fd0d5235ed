package app.analytics2;

import android.app.Activity;

import dynamic.Wrappers;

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
        com.google.android.gms.common.internal.a_2.i(MeasurementClient.getService(measurement))
                .setCurrentScreen(Wrappers.wrap(activity), screenName, screenClass, timestamp);
    }
}
