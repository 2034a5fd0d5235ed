/*
 * Decodes a bulk attribute reply. CODEC hands the whole payload to parse, which reads
 * FramedEnvelope records one after another into a list in wire order.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Attribute records (FramedEnvelope) back to back; records that do not decode are skipped.
 */
public class BulkAttributesResponse {
    public static final PayloadDecoder<BulkAttributesResponse> CODEC = new PayloadDecoder<BulkAttributesResponse>() {
        @Override
        public BulkAttributesResponse decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };
    public final List<FramedEnvelope> attributes;

    public BulkAttributesResponse(List<FramedEnvelope> attributes) {
        this.attributes = attributes;
    }

    public static BulkAttributesResponse parse(ByteBuffer buffer) {
        List<FramedEnvelope> attributes = new LinkedList<>();
        // Stops once fewer than 12 bytes are left, so a trailing partial header is dropped; an
        // empty payload gives an empty list.
        while (buffer.remaining() >= 12) {
            FramedEnvelope attribute = FramedEnvelope.parse(buffer);
            if (attribute != null) {
                attributes.add(attribute);
            }
        }
        return new BulkAttributesResponse(attributes);
    }
}
