/*
 * Reads the platform's per-device id through the context's content resolver; it keeps no state and
 * needs no setup.
 */
package j5;

import android.content.Context;
import android.provider.Settings;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {

    /**
     * The platform's id for this device (Settings.Secure.ANDROID_ID), or null when it has none.
     */
    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
