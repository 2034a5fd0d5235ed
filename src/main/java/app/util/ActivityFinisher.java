/*
 * Single-method interface that ends the activity passed to it.
 */
package app.util;

import android.app.Activity;

public interface ActivityFinisher {
    void finish(Activity activity);
}
