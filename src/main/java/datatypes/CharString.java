/*
 * Holds a character string as raw bytes under type id 0x42, with no text decoding. Its length is
 * whatever the buffer has left when it is read.
 */
package datatypes;

import java.nio.ByteBuffer;

public class CharString extends DataType {

    public final byte[] value;

    public CharString(byte[] value) {
        this.value = value;
    }

    public static CharString read(ByteBuffer buf) {
        // Every remaining byte is consumed, so the buffer must be limited to this value's bytes;
        // an empty buffer gives an empty array.
        final byte[] val = new byte[buf.remaining()];
        buf.get(val);
        return new CharString(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.put(value);
    }

    @Override
    public byte getTypeId() {
        return 0x42;
    }

    @Override
    public int size() {
        return value.length;
    }

    @Override
    public String toString() {
        // The capacity allows two hex digits plus a two-character separator per byte, less the
        // separator before the first byte. For example, {0x41, 0x42} prints "41, 42 [Array]".
        final StringBuilder sb = new StringBuilder(Math.max(0, value.length*4 - 2));
        for (int i = 0; i< value.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(String.format("%02x", value[i]));
        }
        return String.format("%s [Array]", sb.toString());
    }
}
