/*
 * Abstract outgoing request that carries a fixed eight-byte header made of session id, length,
 * flags and subtype. Subclasses call write first and then append their own fields, adding those
 * bytes to getLength.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public abstract class BaseMessage implements OutgoingRequest {
    public final boolean extended;
    public final byte subtype;
    public final short length;
    public final int sessionId;
    public final byte flags;

    public BaseMessage(boolean extended, byte subtype, short length, int sessionId, byte flags) {
        this.extended = extended;
        this.subtype = subtype;
        this.length = length;
        this.sessionId = sessionId;
        this.flags = flags;
    }

    @Override
    public int getId() {
        return this.extended ? 42 : 43;
    }

    @Override
    public int getLength() {
        // Eight bytes: int session id (4) + short length (2) + flags (1) + subtype (1), in the
        // order write puts them.
        return 8;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.putInt(this.sessionId);
        outgoing.putShort(this.length);
        outgoing.put(this.flags);
        outgoing.put(this.subtype);
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}
