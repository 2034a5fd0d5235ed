/*
 * Sends request 0x48 whose body is an XML element serialized to UTF-8 once, at construction.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.util.XmlAttributes;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import org.w3c.dom.Element;

public class XmlPayload implements OutgoingRequest {
    public final byte[] bytes;

    public XmlPayload(Element element) {
        StringWriter wr = new StringWriter();
        XmlAttributes.writeToString(element, wr);
        try {
            // The bytes are fixed here, so later changes to the element do not reach the packet.
            bytes = wr.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // An unsupported encoding surfaces as an unchecked exception from the constructor.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    @Override
    public int getId() {
        return 0x48;
    }

    @Override
    public byte getFlags() {
        return 3;
    }

}
