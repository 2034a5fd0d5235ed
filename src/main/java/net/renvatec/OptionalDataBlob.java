/*
 * Decodes a type byte and, when the type is 0, takes every remaining byte as data. PARSER
 * delegates to parse.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class OptionalDataBlob {
    public static final PayloadDecoder<OptionalDataBlob> PARSER = new PayloadDecoder<OptionalDataBlob>() {
        @Override
        public OptionalDataBlob decode(ByteBuffer b, Object context) {
            return OptionalDataBlob.parse(b);
        }
    };
    public final byte[] data;
    public final byte type;

    public OptionalDataBlob(byte type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static OptionalDataBlob parse(ByteBuffer b) {
        if (b.remaining() < 1) {
            return null;
        }
        byte type = b.get();
        byte[] data = null;
        // Type 0 needs at least one data byte, otherwise the result is null. Any other type yields
        // null data and leaves trailing bytes unread.
        if (type == (byte) 0) {
            if (b.remaining() == 0) {
                return null;
            }
            data = new byte[b.remaining()];
            b.get(data);
        }
        return new OptionalDataBlob(type, data);
    }
}
