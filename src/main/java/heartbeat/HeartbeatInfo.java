/*
 * Contract for deciding which heartbeat to send for an SDK code. The numeric codes act like bit
 * flags: COMBINED is SDK (1) or GLOBAL (2).
 */
package heartbeat;

public interface HeartbeatInfo {
    enum HeartbeatType{
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        public final int code;
        HeartbeatType(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }

    HeartbeatType getHeartbeatType(String heartbeatCode);

}
