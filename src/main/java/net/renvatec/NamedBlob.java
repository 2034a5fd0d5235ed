/*
 * Decodes request 56: an int id, a 32-byte hash, then the rest of the buffer as UTF-8 text.
 */
package net.renvatec;

import app.connection.RequestProcessor;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class NamedBlob {
    public static RequestProcessor.TypedCodec<NamedBlob> SIZED_CODEC = new RequestProcessor.TypedCodec<NamedBlob>() {
        @Override
        public NamedBlob decode(ByteBuffer buffer) {
            return parse(buffer);
        }

        @Override
        public int getId() {
            return 56;
        }
    };
    public final int id;
    public final String text;
    public final byte[] hash;

    public NamedBlob(int id, byte[] hash, String text) {
        this.id = id;
        this.hash = hash;
        this.text = text;
    }

    public static NamedBlob parse(ByteBuffer buffer) {
        // Needs at least 36 bytes, the 4-byte id plus the 32-byte hash; exactly 36 gives empty
        // text.
        if (buffer.remaining() < 4 + 32) return null;
        int id = buffer.getInt();
        byte[] hash = new byte[32];
        buffer.get(hash);

        String text;
        if (buffer.remaining() <= 0) {
            text = "";
        } else {
            // The text takes every byte left, so no length field bounds it.
            final byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            try {
                text = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this fallback to empty
                // text is not reached in practice.
                text = "";
            }
        }
        return new NamedBlob(id, hash, text);
    }
}
