/*
 * Raw byte sequence with type id 0x48, whose length is set by the bytes remaining in the buffer.
 * It reads, writes and prints the same way as CharString, and it also exposes its array through
 * getValue.
 */
package datatypes;

import java.nio.ByteBuffer;

public class OctetString extends DataType {

    public final byte[] value;

    public OctetString(byte[] value) {
        this.value = value;
    }

    public static OctetString read(ByteBuffer buf) {
        // Every remaining byte is consumed, so the caller must limit the buffer to this value; an
        // empty buffer gives an empty array.
        byte[] val = new byte[buf.remaining()];
        buf.get(val);
        return new OctetString(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.put(value);
    }

    @Override
    public int size() {
        // toBytes sizes its array from this length, which matches what write puts.
        return value.length;
    }

    /**
     * The held array itself is returned, so any change made by the caller shows up in later calls
     * to write and toString.
     */
    public byte[] getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x48;
    }

    @Override
    public String toString() {
        // For example, {0x01, 0xab} prints "01, ab [Array]".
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
