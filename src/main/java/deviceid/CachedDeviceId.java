/*
 * Calls DeviceInfo.deviceId on the first request and returns the stored result on every later
 * call.
 */
package deviceid;

import android.content.Context;

import j5.DeviceInfo;

/**
 * Obtains the device ID once and caches the result.
 */
public class CachedDeviceId implements DeviceIdSource {

    public final Context context;
    public String cachedDeviceId;
    /**
     * This separate flag lets a null lookup result be cached too, so the lookup is not repeated.
     */
    public boolean loaded = false;

    public CachedDeviceId(Context context) {
        this.context = context;
    }

    @Override
    public String getDeviceId() {
        // Only the first call performs the lookup; later calls return the stored value even when
        // it is null.
        if (!loaded) {
            cachedDeviceId = DeviceInfo.deviceId(context);
            loaded = true;
        }

        if (cachedDeviceId != null) {
            return cachedDeviceId;
        } else {
            return null;
        }
    }
}
