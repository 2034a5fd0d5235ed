/*
 * Outgoing request with id 74 that writes a 4-byte ASCII prefix, the platform SDK level, a
 * constant short, the payload length and then the payload. This makes the header 12 bytes before
 * the payload.
 */
package net.renvatec;

import android.os.Build;
import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import java.nio.charset.UnsupportedCharsetException;
import util.Preconditions;

public class VersionInfo implements OutgoingRequest {
    public final byte[] prefix;
    public final byte[] payload;

    public VersionInfo(String prefix, byte[] payload) {
        this.prefix = packFourBytes(prefix);
        this.payload = payload;
    }

    public static byte[] packFourBytes(String s) {
        byte[] result = new byte[4];
        int size = s.length();
        // Strings longer than 4 chars are rejected and shorter ones are zero-padded, e.g. "ab"
        // becomes 'a','b',0,0. Any char above 127 throws.
        Preconditions.checkArgument(size <= 4);
        for (int i = 0; i < 4; i++) {
            if (i >= size) {
                result[i] = (byte) 0;
            } else {
                char ch = s.charAt(i);
                if (ch > 127) {
                    throw new UnsupportedCharsetException("plain ASCII required");
                }
                result[i] = (byte) ch;
            }
        }
        return result;
    }

    @Override
    public int getLength() {
        // 4 prefix bytes + 4-byte SDK int + 2 constant bytes + 2 length bytes = 12, plus the
        // payload.
        return this.payload.length + 12;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.put(this.prefix);
        outgoing.putInt(Build.VERSION.SDK_INT);
        outgoing.putShort((short) 4096);
        outgoing.putShort((short) this.payload.length);
        outgoing.put(this.payload);
    }

    @Override
    public int getId() {
        return 74;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
