/*
 * Rate-limits heartbeats per key by storing, in a private shared preferences file, the time each
 * key was last allowed. Both public checks go through shouldSend, which answers and records in one
 * step, so a true answer already counts as sent.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, in shared preferences, when each heartbeat was last sent, so that each SDK's
 * heartbeat and the global one go out at most once a day.
 */
public class HeartbeatStore {

    public static final String PREFERENCES_NAME = "heartbeats";
    public static final String GLOBAL_KEY = "global";
    public static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static HeartbeatStore instance;

    public final SharedPreferences preferences;

    public HeartbeatStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized HeartbeatStore getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the shared instance does not hold on to
            // whichever activity or service asked first.
            instance = new HeartbeatStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized boolean shouldSendSdkHeartbeat(String heartbeatTag, long millis) {
        return shouldSend(heartbeatTag, millis);
    }

    public synchronized boolean shouldSendGlobalHeartbeat(long millis) {
        return shouldSend(GLOBAL_KEY, millis);
    }

    /**
     * True, and the time recorded, when the key was never sent or was last sent a day or more ago.
     */
    public boolean shouldSend(String key, long millis) {
        // Example: last sent at 1,000 and now at 86,400,999 gives a gap of 86,399,999, under a
        // day, so false. At 86,401,000 the gap is exactly a day, so true. A clock set back gives a
        // negative gap, which also returns false.
        if (preferences.contains(key) && millis - preferences.getLong(key, -1) < ONE_DAY_MILLIS) {
            return false;
        }
        // apply updates the in-memory value at once and writes to disk in the background, so the
        // next check already sees this time.
        preferences.edit().putLong(key, millis).apply();
        return true;
    }
}
