/*
 * Outgoing request with id 0x29 and flags 3 carrying one int. write emits those 4 bytes, the
 * length getLength reports.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class IntRequest implements OutgoingRequest {
    public final int value;

    public IntRequest(int value) {
        this.value = value;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.putInt(this.value);
    }

    @Override
    public int getId() {
        return 0x29;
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
