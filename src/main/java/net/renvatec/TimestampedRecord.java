package net.renvatec;

import app.connection.PayloadDecoder;
import app.util.PayloadBuffer;
import java.nio.ByteBuffer;

public class TimestampedRecord {
    public static PayloadDecoder<TimestampedRecord> PARSER = new PayloadDecoder<TimestampedRecord>() {
        @Override
        public TimestampedRecord decode(ByteBuffer b, Object context) {
            return TimestampedRecord.parse(b);
        }
    };
    public final long timestamp;
    public final PayloadBuffer trailer;

    public TimestampedRecord(long timestamp, PayloadBuffer trailer) {
        this.timestamp = timestamp;
        this.trailer = trailer;
    }

    /**
     * Needs an 8-byte timestamp or returns null. Bytes after it form the trailer, which stays null
     * when nothing follows.
     */
    public static TimestampedRecord parse(ByteBuffer b) {
        if (b.remaining() < 8) {
            return null;
        }
        long timestamp = b.getLong();
        PayloadBuffer trailer = null;
        if (b.remaining() > 0) {
            trailer = new PayloadBuffer(b);
        }
        return new TimestampedRecord(timestamp, trailer);
    }

    public PayloadBuffer getTrailer() {
        return this.trailer;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
