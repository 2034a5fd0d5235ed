package analytics;

import android.os.Bundle;

public final class EventLogListener implements m3.a_2.a_3 {

  public final EventLogBridge bridge;

  public EventLogListener(EventLogBridge bridge) {
    this.bridge = bridge;
  }

  @Override
  public final void a(String broker, String type, Bundle args, long timestamp) {
    // A null broker and the "crash" broker are skipped, as are types EventNames.isLoggable
    // rejects.
    if (broker == null || broker.equals("crash")) {
      return;
    }
    if (!EventNames.isLoggable(type)) {
      return;
    }

    Bundle bundle = new Bundle();

    // Name, timestamp and args go out together in one bundle with code 3.
    bundle.putString("name", type);
    bundle.putLong("timestampInMillis", timestamp);
    bundle.putBundle("params", args);

    c5.a_2.b_2 logger = EventLogBridge.getLogger(bridge);

    logger.a(3, bundle);
  }
}
