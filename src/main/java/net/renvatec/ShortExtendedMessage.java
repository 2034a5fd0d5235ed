/*
 * Extends the base header with subtype 1 and a trailing short mode, for 10 bytes in total.
 */
package net.renvatec;

import java.nio.ByteBuffer;

public class ShortExtendedMessage extends BaseMessage {
    public short mode;

    public ShortExtendedMessage(short length, int sessionId, byte flags, short mode) {
        // This constructor always sets extended, so getId returns 42.
        this(true, length, sessionId, flags, mode);
    }

    @Override
    public int getLength() {
        // The base 8 bytes plus the 2-byte mode that write puts after the header.
        return super.getLength() + 2;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        super.write(outgoing);
        outgoing.putShort(this.mode);
    }

    public ShortExtendedMessage(boolean extended, short length, int sessionId, byte flags, short mode) {
        super(extended, (byte) 1, length, sessionId, flags);
        this.mode = mode;
    }
}
