/*
 * Offers a prepare hook whose body is empty, so calling it does nothing.
 */
package app.device2;

import android.content.Context;

public class Bootstrap {
    public static void prepare(final Context context) {
    }
}
