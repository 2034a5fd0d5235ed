/*
 * Filters event names against reserved prefixes and passes the accepted names through unchanged.
 */
package analytics;

/**
 * Event names as the analytics listeners pass them on.
 */
public final class EventNames {

    /** Prefixes that analytics keeps for its own events. */
    public static final String[] RESERVED_PREFIXES = {"_", "firebase_", "google_", "ga_"};

    /**
     * The name under which an event is reported to its listeners: events arrive here under their
     * public names, which are kept.
     */
    public static String mapEventName(String name) {
        // This is an identity mapping: the argument itself is returned, null included.
        return name;
    }

    /**
     * Only named events outside the reserved prefixes are logged.
     */
    public static boolean isLoggable(String name) {
        // Null and empty names are refused before any prefix is checked.
        if (name == null || name.isEmpty()) {
            return false;
        }
        // The match is case-sensitive and only at the start. For example, "ga_open" is refused,
        // while "GA_open" and "open_ga_" pass.
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return false;
            }
        }
        return true;
    }
}
