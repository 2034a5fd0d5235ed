/*
 * Reads two shorts and a flag byte, where any nonzero byte means true; fewer than five bytes gives
 * null without consuming anything.
 */
package net.renvatec;

import java.nio.ByteBuffer;

public class ShortPairHeader {
    public final short first;
    public final short second;
    public final boolean flag;

    public ShortPairHeader(short first, short second, boolean flag) {
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    public static ShortPairHeader parse(ByteBuffer buffer) {
        if (buffer.remaining() < 5) return null;
        short first = buffer.getShort();
        short second = buffer.getShort();
        boolean flag = buffer.get() != 0;
        return new ShortPairHeader(first, second, flag);
    }
}
