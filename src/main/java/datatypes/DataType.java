/*
 * Base type for encoded values, each identified by a one-byte type id. decode maps an id to the
 * matching subclass's read method, and each read expects the buffer to hold exactly that value's
 * bytes. toBytes works the other way: it sizes an array from size(), sets little-endian order, and
 * lets the subclass write into it. Several read methods return null for a reserved "no value"
 * pattern, so decode can return null as well as throw.
 */
package datatypes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DataType {

    public static DataType decode(byte typeID, ByteBuffer buf) {
        // Each case id matches the getTypeId of the class it reads; an id that is not listed
        // throws UnknownTypeException.
        switch(typeID) {
            case 0x10:
                return Bool.read(buf);
            case 0x18:
                return Bitmap8.read(buf);
            case 0x19:
                return Bitmap16.read(buf);
            case 0x20:
                return UInt8.read(buf);
            case 0x21:
                return UInt16.read(buf);
            case 0x22:
                return UInt24.read(buf);
            case 0x23:
                return UInt32.read(buf);
            case 0x25:
                return UInt48.read(buf);
            case 0x28:
                return Int8.read(buf);
            case 0x29:
                return Int16.read(buf);
            case 0x2a:
                return Int24.read(buf);
            case 0x30:
                return Enum8.read(buf);
            case 0x31:
                return Enum16.read(buf);
            case 0x42:
                return CharString.read(buf);
            case 0x48:
                return OctetString.read(buf);
            default:
                throw new UnknownTypeException();
        }
    }


    public abstract void write(ByteBuffer buf);

    public abstract byte getTypeId();
    public abstract int size();

    public final byte[] toBytes() {
        // The array is exactly size() bytes long, so write must put exactly that many bytes.
        // Putting more throws BufferOverflowException, and putting fewer leaves trailing zeros.
        final ByteBuffer buf = ByteBuffer.wrap(new byte[size()]);
        // Little-endian order affects subclasses that call putShort. Subclasses that put single
        // bytes already write the low byte first.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        write(buf);
        return buf.array();
    }


    public static class UnknownTypeException extends RuntimeException {}
    /**
     * Thrown by the read methods when the byte count or the content does not fit the type.
     */
    public static class DecodeException extends RuntimeException {}


}
