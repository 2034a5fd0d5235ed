// Stands in for com.google.android.gms.measurement.api.AppMeasurementSdk (play-services-measurement-
// api, not served): keeps the listeners that want to hear of each logged measurement event.
package com.google.android.gms.measurement.api;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurementSdk {

    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampInMillis);
    }

    /**
     * These listeners are only stored here, whereas the SDK calls them on each logged event.
     */
    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<>();

    public void registerOnMeasurementEventListener(OnEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
