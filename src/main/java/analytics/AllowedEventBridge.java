/*
 * Connects a measurement SDK to an analytics connector listener. The constructor stores both,
 * creates an AllowedEventListener bound to this bridge and registers it with the SDK. Events whose
 * name is in allowedEvents are then passed to logger, which the listener reaches through
 * getLogger.
 */
package analytics;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

import java.util.HashSet;
import java.util.Set;

public final class AllowedEventBridge {

  public final AppMeasurementSdk connector;
  public final AnalyticsConnector.AnalyticsConnectorListener logger;

  public final AllowedEventListener listener;
  public final Set<String> allowedEvents;

  public AllowedEventBridge(AppMeasurementSdk connector, AnalyticsConnector.AnalyticsConnectorListener logger) {
    this.logger = logger;
    this.connector = connector;

    listener = new AllowedEventListener(this);
    connector.registerOnMeasurementEventListener(listener);
    allowedEvents = new HashSet<>();
  }

  public static AnalyticsConnector.AnalyticsConnectorListener getLogger(AllowedEventBridge bridge) {
    return bridge.logger;
  }
}
