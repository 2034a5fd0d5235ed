/*
 * Decodes, through CODEC, the same 20-byte session layout that SessionInfo reads; each record also
 * keeps its cmd byte as type.
 */
package net.renvatec;

import app.device2.ServiceLocator;
import app.util.Clock;
import app.connection.PayloadDecoder;
import datatypes.Pair2;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class SessionRecord {
    public static PayloadDecoder<SessionRecord> CODEC = new PayloadDecoder<SessionRecord>() {
        public SessionRecord decode(ByteBuffer buffer, Object args) {
            return SessionRecord.parse(buffer);
        }
    };
    public final Clock clock;
    public final byte type;
    public final Pair2<Integer, Boolean> timeout;

    /**
     * type keeps the cmd byte. Constructing also sets timeOffset and timeSync on the shared command
     * sender.
     */
    public SessionRecord(byte cmd, Pair2<Long, Boolean> firstStatus, Pair2<Integer, Boolean> secondStatus, Pair2<Integer, Boolean> thirdStatus, LinkedList dataStatus) {
        // parseBody constructs only when cmd is 0, so decoded records always have type 0.
        this.type = cmd;

        long baseTime = System.currentTimeMillis();

        // The current time minus first/10000, with the division done first: a first value of
        // 120,000 gives now - 12, and the result is narrowed to int.
        this.timeout = new Pair2((int) (baseTime - firstStatus.first / 10000L), firstStatus.second);
        ServiceLocator.getConnectionManager().timeOffset = this.timeout;

        // The Clock takes the same base time, so the offset and the clock agree on the current
        // time.
        this.clock = new Clock(baseTime, thirdStatus.first, thirdStatus.second);
        ServiceLocator.getConnectionManager().timeSync = this.clock;
    }

    public static SessionRecord parse(ByteBuffer buffer) {
        return parseBody(buffer);
    }

    public static SessionRecord parseBody(ByteBuffer buffer) {
        // Short input returns null before anything is read.
        if (buffer.remaining() < 20) return null;

        byte cmd = buffer.get();
        // A nonzero cmd has already been consumed when null is returned.
        if(cmd !=0){
            return null;
        }
        byte status = buffer.get();
        // padding
        buffer.getShort();

        // Status bit 0 flags the long, and bits 1 and 2 flag the two ints; status 5 sets the first
        // and third flags.
        Pair2<Long, Boolean> firstStatus = new Pair2(buffer.getLong(), (status & 1) == 1);
        Pair2<Integer, Boolean> secondStatus = new Pair2(buffer.getInt(), (status & 2) == 2);
        Pair2<Integer, Boolean> thirdStatus = new Pair2(buffer.getInt(), (status & 4) == 4);
        LinkedList dataStatus = new LinkedList<Character>();

        return new SessionRecord(cmd, firstStatus, secondStatus, thirdStatus, dataStatus);
    }
}
