/*
 * Outgoing request with id 0x18 that carries a 16-byte block followed by two shorts, 20 bytes in
 * total.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;
import util.Preconditions;

public class KeyedBlob implements OutgoingRequest {
    public byte[] data;
    public short major;
    public short minor;

    public KeyedBlob(byte[] data, short major, short minor) {
        Preconditions.checkLength(16, data.length);
        // The length check throws for anything but 16 bytes before cloning. The clone keeps later
        // changes to the caller's array out of the message.
        this.data = data.clone();
        this.major = major;
        this.minor = minor;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.put(this.data);
        outgoing.putShort(this.major);
        outgoing.putShort(this.minor);
    }

    @Override
    public int getId() {
        return 0x18;
    }

    @Override
    public int getLength() {
        return 20;
    }

    @Override
    public byte getFlags() {
        return (byte) 3;
    }
}
