package net.renvatec;

import app.connection.PayloadDecoder;
import crypto.KeyPair;
import java.nio.ByteBuffer;

public class KeyPairValue {

    public static final PayloadDecoder<KeyPairValue> CODEC = new PayloadDecoder<KeyPairValue>() {
        @Override
        public KeyPairValue decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };
    public KeyPair keys;

    public KeyPairValue(KeyPair keys) {
        this.keys = keys;
    }

    /**
     * Needs 64 bytes. The first 32 are the public key and the next 32 the private key, the order
     * KeyPairPacket writes.
     */
    public static KeyPairValue parse(ByteBuffer buffer) {
        if (buffer.remaining() < 64) return null;
        byte[] publicKey = new byte[32];
        byte[] privateKey = new byte[32];
        buffer.get(publicKey);
        buffer.get(privateKey);
        KeyPair keys = new KeyPair(publicKey, privateKey);
        return new KeyPairValue(keys);
    }
}
