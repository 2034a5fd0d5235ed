/*
 * Builds two little-endian Commands with code 768: a clamped limit (subkey 10) and a scaled
 * position (subkey 7), both ending in the short 10.
 */
package net.renvatec;

import app.inventory2.Inventory.Application2;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketFactory {

    public static Command createLimit(Application2 origin, int value) {
        // Clamped to 0..65279 before narrowing, so 70000 becomes 65279, written as bytes FF FE.
        short newValue = (short) Math.min(Math.max(value, 0), 65279);
        ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        buf.putShort(newValue);
        buf.putShort((short) 10);
        return new Command(origin, (short) 768, (byte) 10, buf.array());
    }

    public static Command createPosition(Application2 origin, float x, float y) {
        ByteBuffer buf = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        // Converting a float to a short keeps the low 16 bits of the int: x = 0.5 gives 32768,
        // bytes 00 80, and x = 1.25 gives 0x4000.
        buf.putShort((short) (65536.0f * x));
        buf.putShort((short) (65536.0f * y));
        buf.putShort((short) 10);
        return new Command(origin, (short) 768, (byte) 7, buf.array());
    }
}
