/*
 * Parses a 20-byte session status; constructing the result publishes a time offset and a Clock to
 * the connection manager.
 */
package net.renvatec;

import app.device2.ServiceLocator;
import app.util.Clock;
import datatypes.Pair2;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class SessionInfo {
    public static int ID = 86;
    public final Clock clock;
    public final Pair2<Integer, Boolean> timeout;

    public SessionInfo(byte cmd, Pair2<Long, Boolean> firstStatus, Pair2<Integer, Boolean> secondStatus, Pair2<Integer, Boolean> thirdStatus, LinkedList dataStatus) {
        long baseTime = System.currentTimeMillis();
        // The first value is divided by 10000 before it is subtracted from the current
        // milliseconds: 50,000,000 gives now - 5000, cast to int.
        this.timeout = new Pair2((int) (baseTime - firstStatus.first / 10000L), firstStatus.second);
        ServiceLocator.getConnectionManager().timeOffset = this.timeout;
        this.clock = new Clock(baseTime, thirdStatus.first, thirdStatus.second);
        // The Clock is built from the same current time and the third value with its flag.
        ServiceLocator.getConnectionManager().timeSync = this.clock;
    }

    public static SessionInfo parse(ByteBuffer buffer) {
        // 20 bytes are cmd, status, 2 reserved bytes, a long and two ints.
        if (buffer.remaining() < 20) return null;

        byte cmd = buffer.get();
        // A nonzero cmd returns null after one byte has been consumed.
        if (cmd != 0) {
            return null;
        }
        byte status = buffer.get();
        // reserved
        buffer.getShort();

        // Status bits with values 1, 2 and 4 become the flags of the three values.
        Pair2<Long, Boolean> first = new Pair2(buffer.getLong(), (status & 1) == 1);
        Pair2<Integer, Boolean> second = new Pair2(buffer.getInt(), (status & 2) == 2);
        Pair2<Integer, Boolean> third = new Pair2(buffer.getInt(), (status & 4) == 4);
        LinkedList data = new LinkedList<Character>();
        return new SessionInfo(cmd, first, second, third, data);
    }

}
