/*
 * Turns incoming chunks into framed payloads. The constructor routes the connection's data to
 * processInput and its end to onClosed. Incoming bytes are staged in a fixed buffer, and
 * subclasses parse headers in parseFrame. Payload bytes then go to onPayload until the announced
 * length is used up. inPayload and remainingPayload carry this state from one chunk to the next.
 */
package app.connection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import logging.Log2;
import util.Preconditions;

public abstract class FrameReader {

  public final ByteBuffer buffer;
  public final BaseConnection connection;

  public boolean inPayload = false;
  public int remainingPayload = 0;

  public FrameReader(BaseConnection conn, int size, ByteOrder order) {
    connection = conn;
    buffer = ByteBuffer.allocate(size);
    buffer.order(order);

    buffer.clear();
    // Limit 0 means no unread bytes; the unread data always lies between position and limit.
    buffer.limit(0);

    conn.setReadListener(new BaseConnection.ReadListener() {
      @Override
      public void onData(ByteBuffer data) {
        processInput(data);
      }

      @Override
      public void onEnd() {
        onClosed();
      }
    });
  }

  // Returns the payload length of the frame at the buffer start,
  // -1 for an invalid frame or -2 when more data is needed.
  public abstract int parseFrame(ByteBuffer buffer);

  public abstract void onPayload(ByteBuffer buffer, boolean isFinal);

  public abstract void onInvalidFrame();

  public abstract void onClosed();

  public final void copyInto(ByteBuffer dst, ByteBuffer src) {
    if (src == dst) {
      throw new IllegalArgumentException();
    }

    int freeBytes = dst.capacity() - dst.limit();
    int amount = src.remaining();
    int length = (freeBytes < amount) ? freeBytes : amount;
    int position = dst.position();

    int limit = dst.limit();

    // Appends after the existing unread bytes and then restores position. Whatever does not fit
    // stays in src for the next loop pass.
    dst.limit(limit + length);
    dst.position(limit);

    byte[] data = new byte[length];

    src.get(data);
    dst.put(data);

    dst.position(position);
  }

  public final void clearBuffer() {
    buffer.clear();
    buffer.limit(0);
  }

  public final void compactBuffer() {
    int remaining = buffer.remaining();

    // compact moves the unread bytes to index 0, and position and limit are then reset so they
    // stay readable. For example, 5 unread bytes at 12 to 17 end up at 0 to 5.
    buffer.compact();
    buffer.position(0);
    buffer.limit(remaining);
  }

  public final boolean consumePayload(ByteBuffer chunk) {
    int availableInChunk = chunk.remaining();
    int consumed = (availableInChunk < remainingPayload) ? availableInChunk : remainingPayload;

    remainingPayload -= consumed;

    // The chunk runs past this payload. Only the owed bytes go out as final, and position then
    // skips them. For example, with 3 owed in 10 bytes, 3 are sent, 7 stay and false is returned.
    if (consumed < chunk.remaining()) {

      int limit = chunk.limit();
      int cut = chunk.position() + consumed;

      chunk.limit(cut);

      onPayload(chunk, true);
      chunk.limit(limit);
      chunk.position(cut);

      return false;
    }

    // The whole chunk belonged to the payload, so it is cleared, and true is returned while bytes
    // are still owed.
    boolean endOfPayload = (remainingPayload == 0);

    onPayload(chunk, endOfPayload);
    clearBuffer();

    return (!endOfPayload);
  }

  public final void processInput(ByteBuffer data) {
    boolean done = false;
    boolean error = false;

    // Stops when input and staging are both drained, when more bytes are needed, or after an
    // invalid frame.
    while ((data.remaining() > 0 || buffer.remaining() > 0) && !done && !error) {

      compactBuffer();
      copyInto(buffer, data);

      if (inPayload) {
        inPayload = consumePayload(buffer);
        continue;
      }

      int result = parseFrame(buffer);

      if (result == -2) {
        Log2.log("FrConn", "short frame");

        done = true;
        continue;
      }

      if (result == -1) {
        Log2.log("FrConn", "invalid frame");

        buffer.clear();
        onInvalidFrame();

        error = true;
        continue;
      }

      Preconditions.check(result >= 0);

      remainingPayload = result;
      inPayload = true;
    }
  }
}
