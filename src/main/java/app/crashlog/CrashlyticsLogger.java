/*
 * Wraps android.util.Log under one tag and a minimum level. Each of the five levels has a
 * one-argument overload that passes a null Throwable to the two-argument form. The two-argument
 * form writes to Log only when isLoggable allows that priority.
 */
package app.crashlog;

import android.util.Log;

public class CrashlyticsLogger {

    /**
     * One shared logger used by every getInstance caller; changing its level affects them all.
     */
    public static final CrashlyticsLogger DEFAULT_INSTANCE = new CrashlyticsLogger("FirebaseCrashlytics");

    public final String tag;
    public int level;

    public CrashlyticsLogger(String tag) {
        this.tag = tag;
        // 4 is Log.INFO, so info, warn and error pass by default while debug and verbose do not.
        this.level = 4;
    }

    public static CrashlyticsLogger getInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean isLoggable(int priority) {
        // Either test is enough. With level 4, a debug call (priority 3) still logs if the
        // platform reports the tag loggable at DEBUG.
        return level <= priority || Log.isLoggable(tag, priority);
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable throwable) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, message, throwable);
        }
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Throwable throwable) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, message, throwable);
        }
    }

    public void info(String message) {
        info(message, null);
    }

    public void info(String message, Throwable throwable) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, message, throwable);
        }
    }

    public void verbose(String message) {
        verbose(message, null);
    }

    public void verbose(String message, Throwable throwable) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, message, throwable);
        }
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable throwable) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, message, throwable);
        }
    }
}
