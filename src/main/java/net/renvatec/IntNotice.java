/*
 * Outgoing request with id 0x3e and flags 3 whose body is the single int value, matching the
 * length of 4.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class IntNotice implements OutgoingRequest {
    public final int value;

    public IntNotice(int value) {
        this.value = value;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.putInt(this.value);
    }

    @Override
    public int getId() {
        return 0x3e;
    }

    @Override
    public int getLength() {
        return 0x4;
    }

    @Override
    public byte getFlags() {
        return 0x03;
    }
}
