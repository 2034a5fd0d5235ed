/*
 * Decodes one attribute record into immutable fields. parse reads the 12-byte header in the
 * buffer's own byte order and copies the value bytes into a new little-endian buffer, returning
 * null when the header or the announced length does not fit.
 */
package net.renvatec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Event 34: one attribute record for the subscribers of its endpoint, cluster and attribute. Same
 * layout as FramedEnvelope: i16 total length (12-byte header included), i16 cluster, i32 device
 * id, i16 attribute, u8 endpoint, u8 type, then the value, kept undecoded in buffer.
 */
public class AttributeReport {
    public final int deviceId;
    public final short endpoint;
    public final short cluster;
    public final short attribute;
    public final byte type;
    public final ByteBuffer buffer;

    public AttributeReport(int deviceId, short endpoint, short cluster, short attribute, byte type, ByteBuffer buffer) {
        this.deviceId = deviceId;
        this.endpoint = endpoint;
        this.cluster = cluster;
        this.attribute = attribute;
        this.type = type;
        this.buffer = buffer;
    }

    public static AttributeReport parse(ByteBuffer b) {
        if (b.remaining() < 12) {
            return null;
        }
        short length = b.getShort();
        // After the length field, 10 header bytes remain, so the value needs length - 12 of the
        // rest: length 16 with 14 bytes left passes, with 13 it fails. A length under 12 is
        // rejected, and that includes values above 32767, which read as negative.
        if (length < 12 || length - 12 > b.remaining() - 10) {
            return null;
        }
        short cluster = b.getShort();
        int device = b.getInt();
        short attribute = b.getShort();
        // The endpoint is unsigned: byte 0xF2 becomes 242, not -14.
        short endpoint = (short) (b.get() & 0xff);
        byte type = b.get();
        byte[] value = new byte[length - 12];
        b.get(value);
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        return new AttributeReport(device, endpoint, cluster, attribute, type, buffer);
    }
}
