package app.connection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import util.Preconditions;

public class FrameHeader {

  // Header length in bytes: magic, frame size, payload length, type,
  // channel, two reserved fields, sequence and checksum.
  static final int SIZE = 28;

  // The largest frame accepted; the assembler allocates a frame's whole size at once.
  static final int MAX_FRAME_SIZE = 16 * 1024 * 1024;

  public byte channel;
  public int frameSize;
  public int payloadLength;
  public int sequence;
  public int type;

  public FrameHeader(int length, int type, byte channel, int sequence) {
    // Payload padded to 16, plus 4 trailing bytes, plus the header: length 20 gives 32 + 4 + 28 =
    // 64.
    frameSize = align(length) + 4 + SIZE;

    payloadLength = length;
    this.type = type;
    this.channel = channel;
    this.sequence = sequence;
  }

  public FrameHeader(ByteBuffer buffer) {
    // Changes the caller's buffer to little-endian as a side effect.
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    Preconditions.checkAtLeast(buffer.remaining(), SIZE);

    // Magic, the reserved byte and short, and the checksum are read only to advance the position.
    buffer.getInt();
    frameSize = buffer.getInt();
    payloadLength = buffer.getInt();
    type = buffer.getInt();

    channel = buffer.get();
    buffer.get();

    buffer.getShort();

    sequence = buffer.getInt();

    buffer.getInt();
  }

  /**
   * Rounds up to a multiple of 16: 0 to 0, 1 to 16, 16 to 16, 17 to 32.
   */
  public static int align(int length) {
    int alignment = 16;

    return alignment * ((length + alignment - 1) / alignment);
  }

  /**
   * Reads by absolute index, leaving the position untouched until the header is accepted; returns
   * null on any mismatch.
   */
  public static FrameHeader parse(ByteBuffer buffer) {
    Preconditions.checkAtLeast(buffer.remaining(), SIZE);

    int magic = 1886221173;
    int value = buffer.getInt(0);

    if (value != magic) {
      return null;
    }

    int frameSize = buffer.getInt(4);

    int payloadLength = buffer.getInt(8);

    // Rejects a frameSize too small for payload, header and the 4 trailing bytes, or too large.
    if (payloadLength + SIZE + 4 > frameSize || frameSize > MAX_FRAME_SIZE) {
      return null;
    }

    // Covers all 28 bytes, stored checksum included; Checksum.isValid judges the result.
    int ck = Checksum.compute(buffer, 0, SIZE);

    if (!Checksum.isValid(ck)) {
      return null;
    }

    return new FrameHeader(buffer);
  }

  public void write(ByteBuffer buffer) {
    Preconditions.checkAtLeast(0, buffer.position());

    buffer.putInt(1886221173);
    buffer.putInt(frameSize);
    buffer.putInt(payloadLength);
    buffer.putInt(type);
    buffer.put(channel);
    buffer.put((byte) 0);
    buffer.putShort((short) 0);
    buffer.putInt(sequence);

    // The checksum covers index 0 up to the current position, so the header must start at index 0.
    int ck = Checksum.compute(buffer, 0, buffer.position());

    buffer.putInt(ck);
  }
}
