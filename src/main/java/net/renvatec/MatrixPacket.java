/*
 * Sends request 0x14: two shorts, a fixed 10-byte header, and a counted list of shorts.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class MatrixPacket implements OutgoingRequest {
    public short first;
    public short second;
    public short[] values;

    public MatrixPacket(short first, short second, short[] values) {
        this.first = first;
        this.second = second;
        this.values = values;
    }

    @Override
    public int getLength() {
        // 14 fixed bytes plus 2 per value; three values give 20.
        return this.values.length * 2 + 2 * 6 + 2;
    }

    @Override
    public void write(ByteBuffer out) {
        out.putShort(this.first);
        out.putShort(this.second);
        // The constant bytes 0xFF and 0x00, then shorts 7, 260 and 0, come before the count.
        out.put((byte) 255);
        out.put((byte) 0);
        out.putShort((short) 7);
        out.putShort((short) 260);
        out.putShort((short) 0);
        // The count is the array length narrowed to a short.
        short count = (short) this.values.length;
        out.putShort(count);
        for (int i = 0; i < count; i++) {
            out.putShort(this.values[i]);
        }
    }

    @Override
    public int getId() {
        return 0x14;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
