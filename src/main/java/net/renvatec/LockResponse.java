/*
 * Decodes the reply to a lock request into immutable fields. PARSER reads a status byte and the
 * lock id, then treats every remaining byte as the holder's name.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The gateway's answer to a LockRequest: u8 0 when the lock was acquired (else held by another),
 * i32 the lock's id, then the UTF-8 name of the lock's holder.
 */
public class LockResponse {
    public static final PayloadDecoder<LockResponse> PARSER = new PayloadDecoder<LockResponse>() {
        @Override
        public LockResponse decode(ByteBuffer b, Object context) {
            // The 5 bytes are the status and the id. The owner name may be empty, which gives an
            // empty string.
            if (b == null || b.remaining() < 5) {
                return null;
            }
            // Only status 0 means acquired; any other value reads as held elsewhere.
            boolean acquired = b.get() == 0;
            int lockId = b.getInt();
            byte[] owner = new byte[b.remaining()];
            b.get(owner);
            return new LockResponse(acquired, lockId, new String(owner, StandardCharsets.UTF_8));
        }
    };

    public final boolean acquired;
    public final int lockId;
    public final String owner;

    public LockResponse(boolean acquired, int lockId, String owner) {
        this.acquired = acquired;
        this.lockId = lockId;
        this.owner = owner;
    }
}
