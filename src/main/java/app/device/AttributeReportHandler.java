/*
 * Listens for type 19 responses and feeds attribute values into the inherited ResultCache. Each
 * response is parsed as a WrappedPacket and logged. A partial envelope invalidates the cached
 * entry for its header, and a complete one stores its payload. logAttributes applies the same
 * logging and storing to a batch, but it skips partial entries instead of invalidating them.
 */
package app.device;

import app.connection.RequestProcessor;
import logging.Log2;
import net.renvatec.FramedEnvelope;
import net.renvatec.WrappedPacket;
import app.inventory2.ResultCache;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

public class AttributeReportHandler extends ResultCache implements RequestProcessor.ResponseListener {

    public AttributeReportHandler(RequestProcessor requestProcessor) {
        // Registration happens in the constructor, so responses may arrive before the caller holds
        // the reference.
        requestProcessor.registerListener(19, this);
    }

    @Override
    public void onResponse(int sequence, ByteBuffer data) {
        WrappedPacket wrappedPacket = WrappedPacket.parse(data);
        // Unparseable data is dropped silently and the cache is left untouched.
        if (wrappedPacket == null) {
            return;
        }
        FramedEnvelope envelope = wrappedPacket.inner;
        logAttribute(envelope);
        if (envelope.partial) {
            invalidate(envelope.header);
        } else {
            putResult(envelope.header, wrappedPacket.inner.payload);
        }
    }

    public final void logAttribute(FramedEnvelope envelope) {
        StringBuilder builder = new StringBuilder();
        // For example, device 5, endpoint 1, cluster 6, attribute 0 gives "5:1, cluster 0006, attr
        // 0000: " before the value.
        builder.append(String.format(Locale.ENGLISH, "%d:%d, cluster %04x, attr %04x: ",
                envelope.header.deviceId, envelope.header.endpoint, envelope.header.cluster, envelope.header.attribute));
        if (envelope.payload != null) {
            builder.append(envelope.payload.toString());
        } else {
            // A null payload is logged as invalidated rather than printing "null".
            builder.append("(invalidated)");
        }
        Log2.log("Attribute", builder.toString());
    }

    public void logAttributes(List<FramedEnvelope> attributes) {
        for (FramedEnvelope attr : attributes) {
            logAttribute(attr);
            // Partial entries are only logged here; their cached result is neither stored nor
            // invalidated, unlike in onResponse.
            if (!attr.partial) {
                putResult(attr.header, attr.payload);
            }
        }
    }
}
