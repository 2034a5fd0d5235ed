package net.renvatec;

import app.connection.OutgoingRequest;
import crypto.KeyPair;
import java.nio.ByteBuffer;
import util.Preconditions;

public class KeyPairPacket implements OutgoingRequest {

    public KeyPair keys;

    public KeyPairPacket(KeyPair keys) {
        this.keys = keys;
    }

    /**
     * Both keys must be exactly 32 bytes to match the fixed length of 64. The public key goes
     * first.
     */
    public void write(ByteBuffer buffer) {
        Preconditions.checkLength(32, keys.publicKey.length);
        Preconditions.checkLength(32, keys.privateKey.length);
        buffer.put(keys.publicKey);
        buffer.put(keys.privateKey);
    }

    public int getId() {
        return 35;
    }

    public int getLength() {
        return 64;
    }

    @Override
    public byte getFlags() {
        return 1;
    }
}
