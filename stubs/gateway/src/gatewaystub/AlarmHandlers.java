// STAND-IN for the real gateway device (not its code): its IAS ACE alarm panel, the server of cluster
// 0x0501 on the IAS CIE endpoint (0x10 of the coordinator), which the app drives with ZCL requests
// 0x21 (app.cluster.IasAlarmController, see Handlers.ZCL_REQUEST for the layout).
package gatewaystub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.w3c.dom.Element;

/**
 * The panel: its state (ZCL panel status 0 disarmed, 1 armed day, 2 armed night, 3 armed away, 5
 * entry delay, 7 in alarm, 8/9/10 arming day/night/away), the seconds left of the exit or entry
 * delay, counted down once a second, and its arm/disarm codes: the keypads' PINs, i.e. the
 * ace-code elements of the inventory's ias-cie devices. Commands: 0 Arm [u8 mode 0 disarm / 1 day
 * / 2 night / 3 away, u8 n, n bytes code, u8 zone] -> u8 0, or u8 4 (ZCL "invalid arm/disarm
 * code") when a code is given that is none of the PINs (no code: the logged-on app itself, which
 * sends none); 7 Get Panel Status -> u8 0. Every state, and every second of a delay, is reported
 * as event 34 for endpoint 0, cluster 0, attribute 0x0501 (u32: state, seconds left, audible
 * notification, alarm status) and kept there as an attribute value.
 */
public final class AlarmHandlers {
    static final int DISARMED = 0, ENTRY_DELAY = 5, IN_ALARM = 7, ARMING_DAY = 8;
    static final byte INVALID_CODE = 4;
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gateway-standin-alarm");
        t.setDaemon(true);
        return t;
    });

    private final GatewayStandIn gw;
    private int state = DISARMED, seconds, armedMode, alarmStatus, run;
    private int exitDelay = 30, entryDelay = 30;
    private ScheduledFuture<?> countdown;

    AlarmHandlers(GatewayStandIn gw) {
        this.gw = gw;
        gw.register(Handlers.ZCL_REQUEST, (c, in) -> request(in));
    }

    /** Exit delay (arming) and entry delay (zone alarm while armed), in seconds. */
    public synchronized void setDelays(int exit, int entry) {
        exitDelay = exit;
        entryDelay = entry;
    }

    /** The panel status (see the class comment). */
    public synchronized int getState() {
        return state;
    }

    /** A zone reports an alarm (e.g. the door opens): while armed, the entry delay, then in alarm (burglar). */
    public synchronized void zoneAlarm() {
        if (armedMode != 0 && state == armedMode) start(ENTRY_DELAY, entryDelay, IN_ALARM);
    }

    private byte[] request(ByteBuffer in) {
        in.position(in.position() + 20);
        int cluster = in.getShort() & 0xffff;
        in.position(in.position() + 6);
        if (cluster != 0x0501 || in.remaining() < 3) return new byte[] {1};
        in.get();
        in.get();
        int command = in.get() & 0xff;
        if (command == 7) {
            report();
            return new byte[] {0};
        }
        if (command != 0 || in.remaining() < 2) return new byte[] {1};
        int mode = in.get() & 0xff;
        byte[] code = new byte[Math.min(in.get() & 0xff, in.remaining())];
        in.get(code);
        if (mode > 3) return new byte[] {1};
        List<String> pins = pins();
        if (code.length > 0 && !pins.isEmpty() && !pins.contains(new String(code, StandardCharsets.UTF_8)))
            return new byte[] {INVALID_CODE};
        arm(mode);
        return new byte[] {0};
    }

    /** Arms the panel in mode (0 disarm, 1 day, 2 night, 3 away), as a keypad at the gateway does. */
    public synchronized void arm(int mode) {
        armedMode = mode;
        alarmStatus = 0;
        if (mode == 0) start(DISARMED, 0, DISARMED);
        else start(ARMING_DAY - 1 + mode, exitDelay, mode);
    }

    /** Shows state for delay seconds (counting down), then next; no delay: next at once. */
    private void start(int shown, int delay, int next) {
        if (countdown != null) countdown.cancel(false);
        countdown = null;
        int current = ++run;
        if (next == IN_ALARM) alarmStatus = 1;
        state = delay > 0 ? shown : next;
        seconds = delay > 0 ? delay : 0;
        report();
        if (delay > 0) countdown = TIMER.scheduleAtFixedRate(() -> tick(current, next), 1, 1, TimeUnit.SECONDS);
    }

    /** One second of the countdown started as run number current (a later start ends it). */
    private synchronized void tick(int current, int next) {
        if (current != run) return;
        if (--seconds <= 0) {
            seconds = 0;
            state = next;
            countdown.cancel(false);
            countdown = null;
        }
        report();
    }

    private synchronized void report() {
        byte[] status = {(byte) state, (byte) seconds, (byte) (state == DISARMED ? 0 : 1), (byte) alarmStatus};
        gw.state.set(new GatewayState.Key(0, 0, 0, 0x0501), GatewayState.U32, status);
        gw.sendAttributeReport(0, 0, 0, 0x0501);
    }

    /** The ace-code (PIN) of every device under the inventory's ias-cie. */
    private List<String> pins() {
        List<String> pins = new ArrayList<>();
        gw.state.edit(d -> {
            for (Element conf : GatewayState.children(d.getDocumentElement(), "configuration"))
                for (Element cie : GatewayState.children(conf, "ias-cie"))
                    for (Element device : GatewayState.children(cie, "device"))
                        for (Element code : GatewayState.children(device, "ace-code"))
                            pins.add(code.getTextContent().trim());
        });
        return pins;
    }
}
