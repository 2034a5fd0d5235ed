package analytics;

import android.os.Bundle;

public final class AllowedEventListener implements m3.a_2.a_3 {

  public final AllowedEventBridge bridge;

  public AllowedEventListener(AllowedEventBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public final void a(String broker, String type, Bundle args, long timestamp) {
    // The set starts empty in AllowedEventBridge, so nothing is forwarded until types are added.
    if (!bridge.allowedEvents.contains(type)) {
      return;
    }

    Bundle bundle = new Bundle();

    bundle.putString("events", EventNames.mapEventName(type));

    c5.a_2.b_2 logger = AllowedEventBridge.getLogger(bridge);

    logger.a(2, bundle);
  }
}
