/*
 * Turns a response buffer plus the request's sender state into a typed result.
 */
package app.connection;

import java.nio.ByteBuffer;

public interface PayloadDecoder<T> {
    T decode(ByteBuffer buf, Object senderState);
}
