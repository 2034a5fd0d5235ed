/*
 * A static logging front end. Each method picks a priority and hands tag, message and optional
 * error to write, which forwards them to the installed Log2Sink; without a sink, every call is
 * dropped. The format variants build the message with String.format first.
 */
package logging;

import android.util.Log;

/** The app's log. Nothing is written until App installs a sink. */
public final class Log2 {
    /**
     * volatile, so a sink installed on one thread is seen by callers on all others.
     */
    private static volatile Log2Sink sink;

    private Log2() {
    }

    public static void setSink(Log2Sink newSink) {
        sink = newSink;
    }

    private static void write(int priority, String tag, String message, Throwable error) {
        // Read once into a local, so a concurrent setSink(null) between the check and the call
        // cannot cause a null dereference.
        Log2Sink current = sink;
        if (current != null) {
            current.write(priority, tag, message, error);
        }
    }

    public static void log(String tag, String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    public static void logFormat(String tag, String format, Object... args) {
        // The string is formatted even when no sink is installed, and a format that does not match
        // its arguments throws here rather than logging.
        log(tag, String.format(format, args));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void infof(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    /**
     * A call with only a tag and one message string picks the two-argument warn, not this one;
     * this overload is chosen only when extra arguments are given.
     */
    public static void warn(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }

    public static void warnFormat(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }

    public static void warnException(String tag, String message, Throwable error) {
        write(Log.WARN, tag, message, error);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable error) {
        write(Log.ERROR, tag, message, error);
    }
}
