/*
 * Wraps a 16-bit bit field as a DataType with type id 0x19. It is read from and written to exactly
 * two bytes, using the buffer's own byte order, and it prints as sixteen binary digits.
 */
package datatypes;

import java.nio.ByteBuffer;

public class Bitmap16 extends DataType {

    public final short value;

    public Bitmap16(short value) {
        this.value = value;
    }

    public static Bitmap16 read(ByteBuffer buf) {
        // The buffer must hold exactly the two bytes of this value; any other remaining count
        // throws.
        if (buf.remaining() != 2) {
            throw new DecodeException();
        }
        final short res = buf.getShort();
        return new Bitmap16(res);
    }

    @Override
    public void write(ByteBuffer buf) {
        buf.putShort(value);
    }

    @Override
    public int size() {
        return 2;
    }

    public short getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x19;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(8);
        // Bits print from the most significant to the least, so the value 5 prints as
        // 0000000000000101 [Bitmap].
        for (int i = 15; i>= 0; i--) {
            final boolean isOne = ((value & (1 << i)) != 0);
            sb.append(isOne ?  '1' : '0');
        }
        return String.format("%s [Bitmap]", sb.toString());
    }
}
