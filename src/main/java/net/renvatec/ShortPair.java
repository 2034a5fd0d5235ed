/*
 * Decodes two shorts from a buffer and stores the first as code. Fewer than 4 bytes remaining
 * returns null before anything is read.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class ShortPair {
    public static PayloadDecoder<ShortPair> PARSER = new PayloadDecoder<ShortPair>() {
        @Override
        public ShortPair decode(ByteBuffer b, Object context) {
            return ShortPair.parse(b);
        }
    };
    public final short code;

    public ShortPair(short status, short avail) {
        this.code = status;
    }

    public static ShortPair parse(ByteBuffer b) {
        if (b.remaining() < 4) {
            return null;
        }
        return new ShortPair(b.getShort(), b.getShort());
    }
}
