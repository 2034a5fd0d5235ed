/*
 * Every method is keyed by a session id, so one implementation answers for several sessions. The
 * three boolean queries report on a session, and the record and log calls pass its data.
 */
package app.crashlog;

/**
 * The native crash handler, asked per session whether it runs and where its files are, and told
 * the session's user, time, events and details.
 */
public interface CrashlyticsNativeComponent {
    boolean isEnabled(String sessionId);

    boolean isReady(String sessionId);

    boolean hasEvents(String sessionId);

    void recordUser(String sessionId, String ifc, String user, boolean isAnonymous);

    void recordTime(String sessionId, String container, long timestamp);

    void logEvent(String sessionId, int groupID, String itemID, int price, long index, long type, boolean quantity, int currency, String size, String netType);

    void logSession(String sessionId, String quality, String gateway, String buildVersion, String callStack, int requestCode, String buildNumber);

    /**
     * Hands back this session's CrashFileLocations.
     */
    CrashFileLocations getFileLocations(String sessionId);
}
