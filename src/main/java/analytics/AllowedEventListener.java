/*
 * Filters measurement events by name against the bridge's allowedEvents set and forwards each
 * match to the bridge's logger.
 */
package analytics;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public final class AllowedEventListener implements AppMeasurementSdk.OnEventListener {

  public final AllowedEventBridge bridge;

  public AllowedEventListener(AllowedEventBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public final void onEvent(String broker, String type, Bundle args, long timestamp) {
    // While allowedEvents is empty, every event is dropped here.
    if (!bridge.allowedEvents.contains(type)) {
      return;
    }

    Bundle bundle = new Bundle();

    // Only the mapped name travels on; the origin, parameters and timestamp are left out.
    bundle.putString("events", EventNames.mapEventName(type));

    AnalyticsConnector.AnalyticsConnectorListener logger = AllowedEventBridge.getLogger(bridge);

    logger.onMessageTriggered(2, bundle);
  }
}
