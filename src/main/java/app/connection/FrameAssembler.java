/*
 * Collects one frame's body into a little-endian buffer sized as the header's frameSize minus the
 * header length. The buffer is filled from successive chunks until isFull.
 */
package app.connection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameAssembler {

  public ByteBuffer buffer;
  public FrameHeader header;

  public FrameAssembler(FrameHeader header) {
    this.header = header;

    int size = header.frameSize - FrameHeader.SIZE;

    buffer = ByteBuffer.allocate(size);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  public FrameHeader getHeader() {
    return header;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public boolean isFull() {
    return (buffer.remaining() == 0);
  }

  public void fill(ByteBuffer source) {
    int capacity = buffer.remaining();
    int size = source.remaining();

    if (capacity > 0) {
      if (capacity >= size) {
        buffer.put(source);
      } else {
        byte[] bytes = new byte[capacity];

        source.get(bytes);

        buffer.put(bytes);
      }
    }
  }
}
