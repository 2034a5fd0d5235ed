/*
 * Decodes a kind byte that is either 0 followed by a 16-byte block, or -16 with no block. PARSER
 * delegates to parse.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;

public class OptionalKeyBlock {
    public static final PayloadDecoder<OptionalKeyBlock> PARSER = new PayloadDecoder<OptionalKeyBlock>() {
        @Override
        public OptionalKeyBlock decode(ByteBuffer b, Object context) {
            return OptionalKeyBlock.parse(b);
        }
    };
    public final byte[] data;
    public final byte kind;

    public OptionalKeyBlock(byte kind, byte[] data) {
        this.data = data;
        this.kind = kind;
    }

    public static OptionalKeyBlock parse(ByteBuffer b) {
        if (b.remaining() < 1) {
            return null;
        }
        byte kind = b.get();
        // Kind 0 with fewer than 16 bytes left returns null, as does any kind other than 0 and
        // -16. Extra bytes after the block stay unread.
        if (kind == (byte) 0) {
            if (b.remaining() < 16) {
                return null;
            }
            byte[] data = new byte[16];
            b.get(data);
            return new OptionalKeyBlock(kind, data);
        } else if (kind == (byte) -16) {
            return new OptionalKeyBlock(kind, null);
        } else {
            return null;
        }
    }
}
