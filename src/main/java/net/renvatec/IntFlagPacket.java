/*
 * Sends request 0x39 as a 4-byte value then a flag byte, which this constructor always sets to 0,
 * for 5 bytes in total.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class IntFlagPacket implements OutgoingRequest {

    public final byte flag;
    public final int value;

    public IntFlagPacket(int value) {
        this.value = value;
        this.flag = 0;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putInt(this.value);
        buffer.put(this.flag);
    }

    @Override
    public int getId() {
        return 0x39;
    }

    @Override
    public int getLength() {
        return 5;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
