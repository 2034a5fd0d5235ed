/*
 * Something that reports its byte length and can write itself into a ByteBuffer.
 */
package app.connection;

import java.nio.ByteBuffer;

public interface Payload {

  int getLength();

  void write(ByteBuffer buffer);
}
