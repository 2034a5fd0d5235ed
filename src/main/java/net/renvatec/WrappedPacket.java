/*
 * Wraps the result of FramedEnvelope.parse, passing null through when the envelope cannot be
 * parsed.
 */
package net.renvatec;

import java.nio.ByteBuffer;

public class WrappedPacket {
    public final FramedEnvelope inner;

    public WrappedPacket(FramedEnvelope inner) {
        this.inner = inner;
    }

    public static WrappedPacket parse(ByteBuffer buffer) {
        FramedEnvelope msg = FramedEnvelope.parse(buffer);
        if (msg == null) return null;
        return new WrappedPacket(msg);
    }
}
