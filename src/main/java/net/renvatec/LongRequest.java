/*
 * Outgoing request with id 0x10 and flags 3 whose 8-byte body is the nonce.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class LongRequest implements OutgoingRequest {
    public long nonce;

    public LongRequest(long nonce) {
        this.nonce = nonce;
    }

    @Override
    public void write(ByteBuffer output) {
        output.putLong(this.nonce);
    }

    @Override
    public int getId() {
        return 0x10;
    }

    @Override
    public int getLength() {
        return 0x8;
    }

    @Override
    public byte getFlags() {
        return 0x03;
    }
}
