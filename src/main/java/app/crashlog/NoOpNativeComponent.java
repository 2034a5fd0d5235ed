/*
 * Implements the native crash component as a stand-by that does nothing. It reports every session
 * as enabled and ready but without events. It discards every record call. It hands out one shared
 * file-locations object whose directory getters all return null, so callers must handle null
 * directories.
 */
package app.crashlog;

import java.io.File;

public final class NoOpNativeComponent implements CrashlyticsNativeComponent {

    /**
     * One instance is enough because NoOpFileLocations holds no state; it is returned for every
     * session id.
     */
    public static final CrashFileLocations EMPTY_FILE_LOCATIONS = new NoOpFileLocations();

    public static final class NoOpFileLocations implements CrashFileLocations {
        public NoOpFileLocations(){}

        @Override
        public File getCrashDir() {
            return null;
        }

        @Override
        public File getSessionDir() {
            return null;
        }

        @Override
        public File getReportsDir() {
            return null;
        }

        @Override
        public File getNativeDir() {
            return null;
        }

        @Override
        public File getLogDir() {
            return null;
        }

        @Override
        public File getMetadataDir() {
            return null;
        }
    }

    @Override
    public boolean isEnabled(String sessionId) {
        // True for any session id, including null, so callers proceed as if native reporting were
        // active.
        return true;
    }

    @Override
    public boolean isReady(String sessionId) {
        return true;
    }

    @Override
    public boolean hasEvents(String sessionId) {
        // Because this always returns false, callers never find native events to process for a
        // session.
        return false;
    }

    @Override
    public void recordUser(String sessionId, String ifc, String user, boolean isAnonymous) {
    }

    @Override
    public void recordTime(String sessionId, String container, long timestamp) {
    }

    @Override
    public void logEvent(String sessionId, int groupID, String itemID, int price, long index, long type, boolean quantity, int currency, String size, String netType) {
    }

    @Override
    public void logSession(String sessionId, String quality, String gateway, String buildVersion, String callStack, int requestCode, String buildNumber) {
    }

    @Override
    public CrashFileLocations getFileLocations(String sessionId) {
        // Same object regardless of sessionId; every directory it yields is null.
        return EMPTY_FILE_LOCATIONS;
    }
}
