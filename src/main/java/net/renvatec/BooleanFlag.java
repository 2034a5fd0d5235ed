/*
 * Decodes a single byte into a boolean and exposes the decoder through PARSER for the connection
 * layer.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class BooleanFlag {
    public static final PayloadDecoder<BooleanFlag> PARSER = new PayloadDecoder<BooleanFlag>() {
        @Override
        public BooleanFlag decode(ByteBuffer b, Object context) {
            return BooleanFlag.parse(b);
        }
    };
    public final boolean flag;

    public BooleanFlag(boolean flag) {
        this.flag = flag;
    }

    public static BooleanFlag parse(ByteBuffer b) {
        // An empty buffer returns null rather than throwing. Any nonzero byte, e.g. 0x01 or 0xFF,
        // yields true.
        if (b.remaining() < 1) {
            return null;
        }
        boolean z = true;
        if (b.get() == (byte) 0) {
            z = false;
        }
        return new BooleanFlag(z);
    }
}
