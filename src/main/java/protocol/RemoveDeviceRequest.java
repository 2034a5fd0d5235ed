/*
 * Builds the fixed-size remove-device request, and getLength must match the single int that write
 * puts.
 */
package protocol;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Removes a device from the gateway's network: i32 device id. The reply is a RemoveDeviceResponse.
 */
public class RemoveDeviceRequest implements OutgoingRequest {
    public final int deviceId;

    public RemoveDeviceRequest(int deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public int getLength() {
        // Exactly the one i32 written below, whatever the id.
        return 4;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putInt(deviceId);
    }

    @Override
    public int getId() {
        return 0x59;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
