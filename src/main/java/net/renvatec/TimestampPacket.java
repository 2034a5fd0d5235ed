/*
 * Sends request 0x1d carrying one 8-byte timestamp; active only selects flags 3 versus 1 and is
 * not written.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class TimestampPacket implements OutgoingRequest {
    public long timestamp;
    public boolean active;

    public TimestampPacket(boolean active) {
        // The timestamp defaults to 0.
        this(0, active);
    }

    public TimestampPacket(long timestamp, boolean active) {
        this.timestamp = timestamp;
        this.active = active;
    }

    public int getId() {
        return 0x1d;
    }

    public int getLength() {
        return 8;
    }

    public void write(ByteBuffer out) {
        out.putLong(timestamp);
    }

    public byte getFlags() {
        return active ? (byte) 3 : 1;
    }
}
