/*
 * Decodes a peer public key from 64 bytes into a PublicKey, exposed through CODEC to the
 * connection's decoder.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import crypto.PublicKey;
import java.nio.ByteBuffer;

public class KeyPairValue {

    public static final PayloadDecoder<KeyPairValue> CODEC = new PayloadDecoder<KeyPairValue>() {
        @Override
        public KeyPairValue decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };
    public PublicKey keys;

    public KeyPairValue(PublicKey keys) {
        this.keys = keys;
    }

    /**
     * Needs 64 bytes: the peer's public key, X (32 bytes) then Y (32 bytes), the order
     * KeyPairPacket writes.
     */
    public static KeyPairValue parse(ByteBuffer buffer) {
        // Short input returns null without consuming anything; bytes beyond the first 64 stay in
        // the buffer.
        if (buffer.remaining() < 64) return null;
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        buffer.get(x);
        buffer.get(y);
        // x and y are new arrays filled from the buffer, so the key holds no view of the buffer.
        PublicKey keys = new PublicKey(x, y);
        return new KeyPairValue(keys);
    }
}
