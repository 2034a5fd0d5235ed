/*
 * Decodes an 8-byte timestamp and exposes any bytes after it as a stream built on the same buffer.
 * The stream is created only when bytes remain.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import app.util.ByteBufferInputStream;
import java.nio.ByteBuffer;

public class TimestampedRecord {
    public static PayloadDecoder<TimestampedRecord> PARSER = new PayloadDecoder<TimestampedRecord>() {
        @Override
        public TimestampedRecord decode(ByteBuffer b, Object context) {
            return TimestampedRecord.parse(b);
        }
    };
    public final long timestamp;
    public final ByteBufferInputStream trailer;

    public TimestampedRecord(long timestamp, ByteBufferInputStream trailer) {
        this.timestamp = timestamp;
        this.trailer = trailer;
    }

    public static TimestampedRecord parse(ByteBuffer b) {
        // Fewer than 8 bytes returns null before anything is consumed.
        if (b.remaining() < 8) {
            return null;
        }
        long timestamp = b.getLong();
        ByteBufferInputStream trailer = null;
        // With exactly 8 bytes the trailer stays null, so callers must check it before reading.
        if (b.remaining() > 0) {
            trailer = new ByteBufferInputStream(b);
        }
        return new TimestampedRecord(timestamp, trailer);
    }

    public ByteBufferInputStream getTrailer() {
        return this.trailer;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
