package analytics;

public final class EventLogBridge {

  public final m3.a_2 connector;
  public final c5.a_2.b_2 logger;

  public final EventLogListener listener;

  public EventLogBridge(m3.a_2 connector, c5.a_2.b_2 logger) {
    this.logger = logger;
    this.connector = connector;

    // Creating the bridge registers its listener; nothing here unregisters it.
    listener = new EventLogListener(this);
    connector.b(listener);
  }

  public static c5.a_2.b_2 getLogger(EventLogBridge bridge) {
    return bridge.logger;
  }
}
