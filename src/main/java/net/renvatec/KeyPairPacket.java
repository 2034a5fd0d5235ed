package net.renvatec;

import app.connection.OutgoingRequest;
import crypto.PublicKey;
import java.nio.ByteBuffer;
import util.Preconditions;

public class KeyPairPacket implements OutgoingRequest {

    public PublicKey keys;

    public KeyPairPacket(PublicKey keys) {
        this.keys = keys;
    }

    /**
     * Both coordinates must be exactly 32 bytes to match the fixed length of 64. X goes
     * first.
     */
    public void write(ByteBuffer buffer) {
        Preconditions.checkLength(32, keys.x.length);
        Preconditions.checkLength(32, keys.y.length);
        buffer.put(keys.x);
        buffer.put(keys.y);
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
