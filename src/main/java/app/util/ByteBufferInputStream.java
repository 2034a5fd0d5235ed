/*
 * Exposes a ByteBuffer as an InputStream, reading through a private duplicate so the stream has
 * its own position and mark while sharing the bytes. mark and reset map to the buffer's own mark,
 * and reads report -1 once nothing remains.
 */
package app.util;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {

    public ByteBuffer buffer;

    /**
     * @param buf The byte buffer to wrap.  This is not copied, so
     *            a change to buf will change the buffer.
     */
    public ByteBufferInputStream(ByteBuffer buf) {
        // duplicate() shares the content but copies position, limit and mark, so reading here does
        // not move the caller's buffer.
        this.buffer = buf.duplicate();
    }

    public ByteBufferInputStream(ByteBufferInputStream other) {
        // The copy starts at the other stream's current position, and the two then advance
        // independently.
        this(other.buffer);
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void mark(int readlimit) {
        ((Buffer) buffer).mark();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void reset() {
        ((Buffer) buffer).reset();
    }

    @Override
    public synchronized int read() {
        if (!buffer.hasRemaining()) {
            return -1;
        }
        return buffer.get() & 0xff;
    }

    @Override
    public synchronized int read(byte[] bytes, int off, int len) {
        int count = Math.min(len, buffer.remaining());
        buffer.get(bytes, off, count);
        // This gives a short read near the end. For example, with 3 bytes left and len 10 it
        // returns 3, and the next call returns -1. A len of 0 always returns 0.
        return (count == 0) && (len != 0) ? -1 : count;
    }
}
