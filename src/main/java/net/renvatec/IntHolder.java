/*
 * Reads one int from a buffer, and returns null when fewer than four bytes remain.
 */
package net.renvatec;

import java.nio.ByteBuffer;

public class IntHolder {
    public final int value;

    public IntHolder(int value) {
        this.value = value;
    }

    public static IntHolder parse(ByteBuffer buffer) {
        if (buffer.remaining() < 4) return null;
        int value = buffer.getInt();
        return new IntHolder(value);
    }
}
