/*
 * Outgoing request with id 0x25 that writes a 32-byte key followed by a salt of any length.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import util.Preconditions;

public class DigestPair implements OutgoingRequest {
    public final byte[] key;
    public final byte[] salt;

    public DigestPair(byte[] key, byte[] salt) {
        // Only the key length is checked. getLength sums both arrays, so a 16-byte salt gives 48.
        Preconditions.checkLength(32, key.length);
        this.key = key;
        this.salt = salt;
    }

    @Override
    public int getLength() {
        return this.key.length + this.salt.length;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.put(this.key);
        outgoing.put(this.salt);
    }

    @Override
    public int getId() {
        return 0x25;
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}
