/*
 * Routes analytics connector messages to one of two event receivers. onMessageTriggered logs each
 * message, drops it when the extras or their "name" string are missing, and uses an empty Bundle
 * when "params" is missing, so handleEvent gets non-null params on this path. dispatchEvent drops
 * an event whose chosen receiver is null, so events that arrive before setPrimary or setSecondary
 * are lost.
 */
package app.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crashlytics.internal.analytics.AnalyticsEventReceiver;

import java.util.Locale;

import app.crashlog.CrashlyticsLogger;

public class AnalyticsEventListener implements AnalyticsConnector.AnalyticsConnectorListener {
    public AnalyticsEventReceiver primary;
    public AnalyticsEventReceiver secondary;

    public static void dispatchEvent(AnalyticsEventReceiver receiver, String name, Bundle params) {
        if (receiver != null) {
            receiver.onEvent(name, params);
        }
    }

    @Override
    public void onMessageTriggered(int id, Bundle extras) {
        CrashlyticsLogger.getInstance().verbose(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, extras));
        if (extras != null) {
            String name = extras.getString("name");
            if (name != null) {
                Bundle params = extras.getBundle("params");
                Bundle eventParams = params;
                if (params == null) {
                    eventParams = new Bundle();
                }

                this.handleEvent(name, eventParams);
            }
        }
    }

    public final void handleEvent(String name, Bundle params) {
        AnalyticsEventReceiver receiver;
        // getString returns null for a missing key, and "clx".equals(null) is false, so events
        // without that tag go to secondary.
        if ("clx".equals(params.getString("_o"))) {
            receiver = this.primary;
        } else {
            receiver = this.secondary;
        }

        dispatchEvent(receiver, name, params);
    }

    public void setSecondary(AnalyticsEventReceiver receiver) {
        this.secondary = receiver;
    }

    public void setPrimary(AnalyticsEventReceiver receiver) {
        this.primary = receiver;
    }
}
