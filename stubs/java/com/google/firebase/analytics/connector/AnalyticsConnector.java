// Stands in for com.google.firebase.analytics.connector.AnalyticsConnector (firebase-measurement-
// connector, not served): only its listener type, through which analytics hands messages on.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

/**
 * Firebase's interface also declares the logging methods.
 */
public interface AnalyticsConnector {

    interface AnalyticsConnectorListener {
        void onMessageTriggered(int id, Bundle extras);
    }
}
