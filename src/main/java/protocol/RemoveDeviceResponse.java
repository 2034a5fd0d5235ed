/*
 * Decodes the one-byte remove-device status, and FACTORY returns null when the payload is missing
 * or empty.
 */
package protocol;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

/**
 * Reply to RemoveDeviceRequest: u8 status, 0 = removed.
 */
public class RemoveDeviceResponse {
    public static final PayloadDecoder<RemoveDeviceResponse> FACTORY = new PayloadDecoder<RemoveDeviceResponse>() {
        @Override
        public RemoveDeviceResponse decode(ByteBuffer b, Object context) {
            if (b == null || b.remaining() < 1) {
                return null;
            }
            // Kept as a signed byte, so a status above 127 reads negative; only 0 means removed.
            return new RemoveDeviceResponse(b.get());
        }
    };
    public final byte status;

    public RemoveDeviceResponse(byte status) {
        this.status = status;
    }
}
