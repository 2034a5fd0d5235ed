/*
 * Parses one framed attribute report: a 12-byte header of total length, cluster, device,
 * attribute, endpoint and type, followed by a payload decoded by DataType. While decoding, the
 * buffer limit is narrowed to this frame so the decoder cannot read into the next one. Afterwards
 * the position moves to the frame end, so repeated calls walk consecutive frames.
 */
package net.renvatec;

import datatypes.DataType;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import app.inventory2.ResultCache;

public class FramedEnvelope {
    public final ResultCache.CacheKey header;
    public final DataType payload;
    public final boolean partial;

    public FramedEnvelope(ResultCache.CacheKey header, DataType payload) {
        this.header = header;
        this.payload = payload;
        this.partial = false;
    }

    public static FramedEnvelope parse(ByteBuffer b) {
        FramedEnvelope result = null;
        if (b.remaining() < 12) {
            return null;
        }
        short length = b.getShort();
        if (length < 12) {
            return null;
        }
        short cluster = b.getShort();
        int device = b.getInt();
        short attr = b.getShort();
        byte endpoint = b.get();
        byte type = b.get();
        // The length field counts the 12-byte header itself, so a frame with length 16 has a
        // 4-byte payload.
        short dataLength = (short) (length - 12);
        if (dataLength > b.remaining()) {
            return null;
        }
        int payloadStart = b.position();
        int limit = b.limit();
        int payloadEnd = payloadStart + dataLength;
        ((Buffer) b).limit(payloadEnd);
        ResultCache.CacheKey header = new ResultCache.CacheKey(device, endpoint, cluster, attr);
        try {
            DataType payload = DataType.decode(type, b);
            if (payload != null) {
                result = new FramedEnvelope(header, payload);
            } else {
                // A decoder that returns null still yields an envelope, marked partial with a null
                // payload, so the header is kept.
                result = new FramedEnvelope(header);
            }
        } catch (RuntimeException e) {
            // an undecodable payload yields no envelope
        }
        // skip past this frame's payload and restore the caller's limit
        ((Buffer) b).position(payloadEnd);
        ((Buffer) b).limit(limit);
        return result;
    }

    public FramedEnvelope(ResultCache.CacheKey header) {
        this.header = header;
        this.payload = null;
        this.partial = true;
    }
}
