/*
 * Builds a write-attributes request from a list of Frames. getLength sums a 9-byte header and each
 * record's size, and write lays out the same bytes, so the two must change together.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import color.Frame;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Request 0x16: write attributes of one cluster of one endpoint. Body: i32 device id, u8
 * endpoint, u8 0, i16 cluster, u8 record count, then per record i16 attribute id, u8 type id,
 * u8 value length, value bytes. Reply: u8 status (0 = written).
 */
public class SaveRequest implements OutgoingRequest {
    public final int deviceId;
    public final byte endpoint;
    public final short cluster;
    public final List<Frame> frames;

    public SaveRequest(int deviceId, byte endpoint, short cluster, List<Frame> frames) {
        this.deviceId = deviceId;
        this.endpoint = endpoint;
        this.cluster = cluster;
        this.frames = frames;
    }

    @Override
    public int getLength() {
        // Header 9 = 4 device id + 1 endpoint + 1 zero + 2 cluster + 1 count; two frames with 1
        // and 4 value bytes give 9 + 5 + 8 = 22.
        int size = 9;
        for (Frame f : frames) {
            size += 4 + f.payload.length;
        }
        return size;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.putInt(deviceId);
        buffer.put(endpoint);
        buffer.put((byte) 0);
        buffer.putShort(cluster);
        // The record count and each value length are written as single bytes.
        buffer.put((byte) frames.size());
        for (Frame f : frames) {
            // A frame's code becomes the attribute id and its flags become the type id.
            buffer.putShort(f.code);
            buffer.put(f.flags);
            buffer.put((byte) f.payload.length);
            buffer.put(f.payload);
        }
    }

    @Override
    public int getId() {
        return 0x16;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
