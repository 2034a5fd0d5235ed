/*
 * Writes each record to Android's log at its priority, appending the error's stack trace to the
 * message on a new line.
 */
package logging;

import android.util.Log;

/** Where Log2 writes: Android's log. */
public class Log2Sink {
    public void write(int priority, String tag, String message, Throwable error) {
        if (error != null) {
            message = message + '\n' + Log.getStackTraceString(error);
        }
        Log.println(priority, tag, message);
    }
}
