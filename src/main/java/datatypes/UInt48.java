/*
 * Unsigned 48-bit integer with type id 0x25, held in a long and stored as six bytes, low byte
 * first.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.util.Locale;

public class UInt48 extends DataType {

    public final long value;

    public UInt48(long value) {
        this.value = value;
    }

    public static UInt48 read(ByteBuffer buf) {
        if (buf.remaining() != 6) {
            throw new DecodeException();
        }
        // The first three shifts fit in a positive int, since 0xff << 16 is below 2^31. From the
        // fourth byte on, the long mask 0xffL keeps the shift in 64 bits: an int shift by 24 could
        // become negative, and int shift counts of 32 and 40 wrap modulo 32.
        long val = buf.get() & 0xff;
        val |= (buf.get() & 0xff) << 8;
        val |= (buf.get() & 0xff) << 16;
        val |= (buf.get() & 0xffL) << 24;
        val |= (buf.get() & 0xffL) << 32;
        val |= (buf.get() & 0xffL) << 40;
        // All six bytes set to 0xff is read as null.
        if ((val & 0xffffffffffffL) == 0xffffffffffffL) {
            return null;
        }

        return new UInt48(val);
    }

    @Override
    public void write(ByteBuffer buf) {
        // Bits 0 to 47 are written, low byte first; any bits of value above bit 47 are dropped.
        buf.put((byte)(value & 0xffL));
        buf.put((byte)((value & 0xff00L) >> 8));
        buf.put((byte)((value & 0xff0000L) >> 16));
        buf.put((byte)((value & 0xff000000L) >> 24));
        buf.put((byte)((value & 0xff00000000L) >> 32));
        buf.put((byte)((value & 0xff0000000000L) >> 40));
    }

    public long getValue() {
        return value;
    }

    @Override
    public byte getTypeId() {
        return 0x25;
    }

    @Override
    public int size() {
        return 6;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%d [UInt48]", value);
    }
}
