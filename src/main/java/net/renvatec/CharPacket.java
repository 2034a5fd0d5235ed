/*
 * Sends one char as a 2-byte body, in the buffer's byte order, as request 0x32's neighbour id
 * 0x55.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public class CharPacket implements OutgoingRequest {
    public final char symbol;

    public CharPacket(char symbol) {
        this.symbol = symbol;
    }

    public void write(ByteBuffer buffer) {
        buffer.putChar(symbol);
    }

    public int getId() {
        return 0x55;
    }

    public int getLength() {
        return 2;
    }

    public byte getFlags() {
        return 3;
    }
}
