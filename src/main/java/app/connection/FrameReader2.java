/*
 * Splits an incoming little-endian byte stream into frames. onPayload first fills a fixed-size
 * header buffer and parses it into a FrameHeader, then feeds the body into a FrameAssembler until
 * it is full, checks the CRC and hands the frame to the registered FrameHandler. A header or CRC
 * failure goes through onInvalidFrame, which drops the connection once and reports the close.
 * setListener must be called before data arrives, because both paths call the listener without a
 * null check.
 */
package app.connection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import logging.Log2;

public class FrameReader2 extends FrameReader {
    private FrameHandler listener;
    private final ByteBuffer headerBuffer = ByteBuffer.allocate(FrameHeader.SIZE);
    /**
     * Null while a header is being read; set once a header parses, and cleared after delivery or
     * reset.
     */
    private FrameAssembler currentFrame;
    private boolean readingHeader;
    /**
     * Set only by onInvalidFrame and never cleared, so after one failure this reader ignores all
     * later input.
     */
    private boolean closed;

    public interface FrameHandler {
        void onFrame(FrameAssembler frame);
        void onClose();
    }

    public FrameReader2(BaseConnection connection) {
        super(connection, 2048, ByteOrder.LITTLE_ENDIAN);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        readingHeader = true;
    }

    @Override
    public void onPayload(ByteBuffer payload, boolean fin) {
        // Once the link was dropped, the rest of the read reaches no listener.
        if (closed) {
            return;
        }
        // One call may hold several frames or only part of one; headerBuffer and currentFrame
        // carry partial data across calls.
        while (payload.hasRemaining()) {
            if (readingHeader) {
                copyBounded(headerBuffer, payload);
                if (!headerBuffer.hasRemaining()) {
                    // flip exposes the collected header bytes from position 0 for parsing; the
                    // clear below readies the buffer for the next header.
                    headerBuffer.flip();
                    FrameHeader header = FrameHeader.parse(headerBuffer);
                    if (header == null) {
                        Log2.warn("SmHomeFC", "Failed to parse header (CRC failure). Disconnecting.");
                        onInvalidFrame();
                        return;
                    }
                    currentFrame = new FrameAssembler(header);
                    readingHeader = false;
                    headerBuffer.clear();
                }
            }
            // Still true here only when the payload ran out before the header was complete, so the
            // loop then ends.
            if (readingHeader) {
                continue;
            }
            if (currentFrame == null) {
                continue;
            }
            currentFrame.fill(payload);
            if (currentFrame.isFull()) {
                ByteBuffer raw = currentFrame.getBuffer();
                // CRC over the frame body, seeded with a fixed value
                int crc = Checksum.crcWithSeed(raw, 0, currentFrame.getHeader().frameSize - FrameHeader.SIZE, 558161692);
                if (!Checksum.isValid(crc)) {
                    Log2.warn("SmHomeFC", "FCS verification failed");
                    onInvalidFrame();
                    return;
                }
                else {
                    // Trims the trailing four CRC bytes and rewinds, so the listener sees only the
                    // data before the CRC, from position 0.
                    raw.limit(raw.limit() - 4);
                    raw.position(0);
                    listener.onFrame(currentFrame);
                    currentFrame = null;
                    readingHeader = true;
                }
            }
        }
    }

    @Override
    public void onInvalidFrame() {
        if (closed) {
            return;
        }
        closed = true;
        connection.disconnect();
        // A close asked for locally is reported to nobody, so the drop is reported here, on the
        // connection's handler thread.
        connection.handler.post(new Runnable() {
            @Override
            public void run() {
                connection.notifyClosed(true);
            }
        });
        // Drops any half-read frame so nothing partial is kept past the close.
        resetHeader();
        listener.onClose();
    }

    @Override
    public int parseFrame(ByteBuffer src) {
        // Reads the three ints with absolute gets, so src's position is unchanged; fewer than 12
        // bytes returns -2, which is distinct from the -1 rejections below.
        if (src.remaining() < 12) return -2;
        final int sigMain = src.getInt(0);
        final int length = src.getInt(4);
        final int payload = src.getInt(8);
        // frame signature
        if (sigMain != 1886221173) return -1;
        // Example: length 48 with payload 16 passes (16 ≤ 48 − 32); length 48 with payload 20,
        // length 30, or length 50 (not a multiple of 4) each return -1.
        if (length < 32) return -1;
        if (length % 4 != 0) return -1;
        if (payload > length - 32) return -1;
        return length;
    }

    public void send(ByteBuffer data, Object state, BaseConnection.WriteCallback callback) {
        connection.enqueue(data, state, callback);
    }

    /**
     * Reports the underlying connection's state, not the local closed flag set by onInvalidFrame.
     */
    public boolean isClosed() {
        return connection.isClosed();
    }

    @Override
    public void onClosed() {
    }

    /**
     * Copies min(dst.remaining(), src.remaining()) bytes; e.g. 5 bytes left in the header buffer
     * and 12 in src copies 5 and leaves 7 in src for the body.
     */
    private void copyBounded(ByteBuffer dst, ByteBuffer src) {
        final int left = dst.remaining();
        if (left >= src.remaining()) {
            dst.put(src);
        }
        else if (left > 0) {
            byte copy[] = new byte[left];
            src.get(copy);
            dst.put(copy);
        }
    }

    private void resetHeader() {
        readingHeader = true;
        currentFrame = null;
    }

    public void setListener(FrameHandler listener) {
        this.listener = listener;
    }
}
