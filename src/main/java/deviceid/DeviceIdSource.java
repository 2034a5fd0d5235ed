/*
 * Declares one source of the device's id, which may be absent.
 */
package deviceid;

/**
 * Gives this device's id, or null when there is none.
 */
public interface DeviceIdSource {
    String getDeviceId();
}
