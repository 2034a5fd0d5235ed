/*
 * Base for outgoing requests whose body opens with the id as a 4-byte int; subclasses call
 * super.write first and add their own bytes to getLength.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

public abstract class BasePacket implements OutgoingRequest {
    public final int id;

    public BasePacket(int id) {
        this.id = id;
    }

    public void write(ByteBuffer buffer) {
        buffer.putInt(this.id);
    }

    public int getLength() {
        return 4;
    }

    public byte getFlags() {
        return 3;
    }
}
