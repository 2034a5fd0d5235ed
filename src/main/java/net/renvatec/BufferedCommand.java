/*
 * Builds a Command with code 8 whose data is a prepared little-endian body buffer, written after
 * the Command header.
 */
package net.renvatec;

import app.inventory2.Inventory.Application2;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import util.Preconditions;

public class BufferedCommand extends Command {
    public ByteBuffer body;

    public BufferedCommand(Application2 origin, byte messageSubkey, ByteBuffer body) {
        super(origin, (short) 8, messageSubkey);
        this.body = body;
    }

    public static BufferedCommand createShort(Application2 origin, byte subkey, short value) {
        ByteBuffer body = ByteBuffer.allocate(3);
        body.order(ByteOrder.LITTLE_ENDIAN);
        body.put(subkey);
        body.putShort(value);
        ((Buffer) body).flip();
        return new BufferedCommand(origin, (byte) 4, body);
    }

    public static BufferedCommand createPair(Application2 origin, byte first, byte second, short value) {
        // first must be 0 or 1.
        Preconditions.checkArgument(first == 0 || first == 1);
        ByteBuffer body = ByteBuffer.allocate(4);
        body.order(ByteOrder.LITTLE_ENDIAN);
        body.put(first);
        body.put(second);
        body.putShort(value);
        ((Buffer) body).flip();
        return new BufferedCommand(origin, (byte) 6, body);
    }

    @Override
    public int getSize() {
        // Counts only the unread bytes of body, and writeTo consumes them, so call getSize before
        // writeTo, not after.
        return super.getSize() + body.remaining();
    }

    @Override
    public void writeTo(ByteBuffer out) {
        super.writeTo(out);

        // Copies body from its position to its limit and moves body's position to the limit.
        out.put(body);
    }
}
