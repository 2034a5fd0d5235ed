/*
 * ActivityFinisher that simply calls finish() on the given activity.
 */
package app.util;

import android.app.Activity;

public class DefaultActivityFinisher implements ActivityFinisher {

	@Override
	public void finish(Activity activity) {
		activity.finish();

	}

}
