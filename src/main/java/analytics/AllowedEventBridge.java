package analytics;

import java.util.HashSet;
import java.util.Set;

public final class AllowedEventBridge {

  public final m3.a_2 connector;
  public final c5.a_2.b_2 logger;

  public final AllowedEventListener listener;
  /**
   * Filter read by AllowedEventListener; only types added here are forwarded.
   */
  public final Set<String> allowedEvents;

  public AllowedEventBridge(m3.a_2 connector, c5.a_2.b_2 logger) {
    this.logger = logger;
    this.connector = connector;

    // Each bridge registers one listener; this class never unregisters it.
    listener = new AllowedEventListener(this);
    connector.b(listener);
    allowedEvents = new HashSet<>();
  }

  public static c5.a_2.b_2 getLogger(AllowedEventBridge bridge) {
    return bridge.logger;
  }
}
