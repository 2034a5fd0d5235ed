/*
 * Forwards measurement events to the bridge's logger as a bundle holding name, timestamp and the
 * original parameters. Events with a null or "crash" origin are skipped, as are events that
 * EventNames.isLoggable rejects.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public final class EventLogListener implements AppMeasurementSdk.OnEventListener {

  public final EventLogBridge bridge;

  public EventLogListener(EventLogBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public final void onEvent(String broker, String type, Bundle args, long timestamp) {
    // The null test runs first, so equals is never called on a null origin.
    if (broker == null || broker.equals("crash")) {
      return;
    }
    if (!EventNames.isLoggable(type)) {
      return;
    }

    Bundle bundle = new Bundle();

    bundle.putString("name", type);
    bundle.putLong("timestampInMillis", timestamp);
    bundle.putBundle("params", args);

    AnalyticsConnector.AnalyticsConnectorListener logger = EventLogBridge.getLogger(bridge);

    logger.onMessageTriggered(3, bundle);
  }
}
