/*
 * Builds request 0x4b with a 4-byte body holding a lock id. create asks for a new lock with id 0,
 * and forId names an existing lock to take over.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import java.nio.ByteBuffer;

/**
 * Asks the gateway for its edit lock (0x4b). The body is the i32 id of the lock to take over from
 * its holder, or 0 for a new lock. The reply is a LockResponse.
 */
public class LockRequest implements OutgoingRequest {
    public final int lockId;

    public LockRequest(int lockId) {
        this.lockId = lockId;
    }

    public static LockRequest create() {
        return new LockRequest(0);
    }

    public static LockRequest forId(int lockId) {
        return new LockRequest(lockId);
    }

    @Override
    public int getId() {
        return 0x4b;
    }

    @Override
    public int getLength() {
        // Always 4, because the body is just the i32 lock id written below.
        return 4;
    }

    @Override
    public byte getFlags() {
        return 3;
    }

    @Override
    public void write(ByteBuffer outgoing) {
        outgoing.putInt(lockId);
    }
}
