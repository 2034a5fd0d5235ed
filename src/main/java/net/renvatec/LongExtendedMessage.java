/*
 * Extends the base header with subtype 3 and appends a long timestamp and one more flag byte,
 * giving 8 + 9 = 17 bytes.
 */
package net.renvatec;

import java.nio.ByteBuffer;

public class LongExtendedMessage extends BaseMessage {
    public byte flags2;
    public long timestamp;

    public LongExtendedMessage(short length, int sessionId, byte flags, long timestamp, byte flags2) {
        // This constructor always marks the message extended, which makes getId return 42.
        this(true, length, sessionId, flags, timestamp, flags2);
    }

    @Override
    public int getLength() {
        return super.getLength() + 9;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        super.write(outgoing);
        outgoing.putLong(this.timestamp);
        outgoing.put(this.flags2);
    }

    public LongExtendedMessage(boolean extended, short length, int sessionId, byte flags, long timestamp, byte flags2) {
        super(extended, (byte) 3, length, sessionId, flags);
        this.flags2 = flags2;
        this.timestamp = timestamp;
    }
}
