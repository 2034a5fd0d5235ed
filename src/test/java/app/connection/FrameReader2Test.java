/*
 * Feeds one hand-built frame with a wrong trailer into a connection attached to a
 * RequestProcessor. It then checks that the connection was shut and that the close was reported to
 * its listener.
 */
package app.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A frame whose CRC trailer is wrong drops the link, and the link's owner is told of the drop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameReader2Test {

    @Test
    public void crcFailureReportsTheClose() {
        AtomicBoolean reported = new AtomicBoolean();
        // enqueue drops every write, so nothing goes out; disconnect only sets the flag that
        // isClosed reports.
        BaseConnection connection = new BaseConnection(new Handler(), closed -> reported.set(true)) {
            boolean closed;

            @Override
            public void disconnect() {
                closed = true;
            }

            @Override
            public boolean isClosed() {
                return closed;
            }

            @Override
            public void enqueue(ByteBuffer buffer, Object token, WriteCallback cb) {
            }
        };
        new RequestProcessor(new Handler()).connect(connection);

        // 48 bytes, little-endian: the header and an int, then the 4-byte trailer at position 44,
        // so the bytes between stay zero.
        ByteBuffer frame = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
        new FrameHeader(4, 0, (byte) 0, 17).write(frame);
        frame.putInt(8).position(44);
        frame.putInt(0x12345678);
        // flip sets the limit to 48 and the position to 0, so the whole frame is read.
        frame.flip();
        connection.dispatchRead(frame);
        // Runs the Handler-posted work before the asserts check its outcome.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(connection.isClosed());
        assertTrue(reported.get());
    }
}
