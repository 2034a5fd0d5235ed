/*
 * Registers an EventLogListener with the measurement SDK during construction and keeps the
 * connector listener that loggable events are sent to. The listener reaches that logger through
 * the static getLogger.
 */
package analytics;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public final class EventLogBridge {

  public final AppMeasurementSdk connector;
  public final AnalyticsConnector.AnalyticsConnectorListener logger;

  public final EventLogListener listener;

  public EventLogBridge(AppMeasurementSdk connector, AnalyticsConnector.AnalyticsConnectorListener logger) {
    this.logger = logger;
    this.connector = connector;

    listener = new EventLogListener(this);
    connector.registerOnMeasurementEventListener(listener);
  }

  public static AnalyticsConnector.AnalyticsConnectorListener getLogger(EventLogBridge bridge) {
    return bridge.logger;
  }
}
