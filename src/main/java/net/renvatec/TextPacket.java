/*
 * Request 68 whose body is the BasePacket id int followed by the encoded text, sized as 4 plus the
 * text bytes.
 */
package net.renvatec;

import app.util.Utf8;
import java.nio.ByteBuffer;

public class TextPacket extends BasePacket {
    public final byte[] text;

    public TextPacket(int id, String text) {
        super(id);
        this.text = Utf8.encode(text);
    }

    public int getLength() {
        return super.getLength() + text.length;
    }

    public void write(ByteBuffer buffer) {
        super.write(buffer);
        buffer.put(text);
    }

    @Override
    public int getId() {
        // The id field goes into the body; this fixed number is the request id.
        return 68;
    }
}
