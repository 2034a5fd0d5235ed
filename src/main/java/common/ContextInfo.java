/*
 * Static shortcut that returns the package name of any context passed in.
 */
package common;

import android.content.Context;

/**
 * Names the app a context belongs to.
 */
public final class ContextInfo {

    /** The context's package name. */
    public static String of(Context context) {
        return context.getPackageName();
    }
}
