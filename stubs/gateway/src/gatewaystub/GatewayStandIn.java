// STAND-IN for the real gateway device (a Zigbee smart-home gateway that cannot be had); not its
// code. Listens on 127.0.0.1 only and speaks the app's wire protocol as the app's code
// shows it (framing in Wire, crypto in SessionCrypto, messages in Handlers, state in
// GatewayState). Start: see main() and stubs/gateway/README.md.
package gatewaystub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import org.w3c.dom.Document;

public final class GatewayStandIn {

    /** Handles one request; returns the reply payload, or null to send no reply. */
    @FunctionalInterface
    public interface Handler {
        byte[] handle(Connection c, ByteBuffer body) throws Exception;
    }

    /** Messages accepted before a successful logon (0x25); everything else needs it. */
    static final Set<Integer> BEFORE_LOGON = Set.of(0x23, 0x1d, 0x24, 0x25, 0x1a);
    /** Reply to a request that needs logon, and to an unknown message id or a failing handler. */
    static final byte STATUS_NOT_LOGGED_ON = (byte) 0xFE, STATUS_FAILED = (byte) 0xFF;

    private final int requestedPort;
    private final Path inventoryFile;
    private volatile String pin;
    private volatile long serial = 20240001L;
    private volatile String hostname = "gateway-standin", description = "Gateway stand-in", location = "Test bench";
    private volatile int enrollModes = 1;
    private volatile boolean enrolmentPermitted = true;
    private volatile byte[] installCode;
    private volatile boolean log = Boolean.getBoolean("gateway.log");
    /** Timestamp of the identity data sent by 0x1d; the app re-saves the gateway when it changes. */
    volatile long identityStamp = System.currentTimeMillis();

    final GatewayState state = new GatewayState();
    /** Message id -> handler. Later work adds handlers here, one line each (see Handlers.install). */
    final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    /** Logon credentials handed out by pairing (0x24), as hex. */
    final Set<String> credentials = ConcurrentHashMap.newKeySet();
    /** Sessions of 0x18, by token (hex): per zigbee network (pan << 16 | id) the endpoint given by 0x14. */
    final Map<String, Map<Integer, Integer>> sessions = new ConcurrentHashMap<>();
    volatile String lastDeviceDescription;
    /** Zigbee networks (pan << 16 | id) open for devices to join (0x32, 0x17). */
    final Set<Integer> openNetworks = ConcurrentHashMap.newKeySet();
    /** Device search on (0x27 starts it, 0x34 reads it). */
    volatile boolean searching;

    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** The IAS ACE alarm panel (0x21 requests). */
    public final AlarmHandlers alarm;
    private ServerSocket server;
    private Thread acceptThread;

    public GatewayStandIn(int port, String pin, Path inventoryFile) {
        this.requestedPort = port;
        this.pin = pin;
        this.inventoryFile = inventoryFile;
        Handlers.install(this);
        ConfigHandlers.install(this);
        alarm = new AlarmHandlers(this);
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized void start() throws IOException {
        if (server != null) return;
        String xml = Files.readString(inventoryFile, StandardCharsets.UTF_8);
        try {
            state.load(xml);
        } catch (Exception e) {
            throw new IOException("cannot parse inventory " + inventoryFile, e);
        }
        server = bind(requestedPort);
        acceptThread = new Thread(this::acceptLoop, "gateway-standin-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        log("listening on 127.0.0.1:%d, serial %d", getPort(), serial);
    }

    /**
     * Port 0 picks a free port below 32768: the app keeps gateway ports in a Java short
     * (GatewayMetaData.port, Connection port), so a port above 32767 would come back negative.
     */
    private static ServerSocket bind(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        for (int attempt = 0; ; attempt++) {
            int p = port != 0 ? port : attempt < 50 ? ThreadLocalRandom.current().nextInt(20000, 32768) : 0;
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(loopback, p));
                return s;
            } catch (IOException e) {
                s.close();
                if (port != 0 || p == 0) throw e;
            }
        }
    }

    public int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Connection c : connections) c.close();
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
    }

    private void acceptLoop() {
        ServerSocket s = server;
        while (!s.isClosed()) {
            try {
                Socket socket = s.accept();
                socket.setTcpNoDelay(true);
                Connection c = new Connection(socket);
                connections.add(c);
                Thread t = new Thread(c::run, "gateway-standin-conn-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!s.isClosed()) log("accept failed: %s", e);
            }
        }
    }

    // ---------------------------------------------------------------- settings

    public void setPin(String pin) { this.pin = pin; }
    public String getPin() { return pin; }
    public void setSerial(long serial) { this.serial = serial; identityStamp++; }
    public long getSerial() { return serial; }
    public void setIdentity(String hostname, String description, String location) {
        this.hostname = hostname;
        this.description = description;
        this.location = location;
        identityStamp++;
    }
    String hostname() { return hostname; }
    String description() { return description; }
    String location() { return location; }
    /** supported-enroll-modes of 0x1d (1 = PIN; 3 = PIN or install code). */
    public void setEnrollModes(int modes) { this.enrollModes = modes; identityStamp++; }
    public int getEnrollModes() { return enrollModes; }
    /** Install code (CRC included) that pairing (0x24) accepts besides the PIN; null = none. */
    public void setInstallCode(byte[] code) { this.installCode = code; }
    byte[] installCode() { return installCode; }
    /** When false, pairing (0x24) answers error 7 ("enrolment not permitted"). */
    public void setEnrolmentPermitted(boolean permitted) { this.enrolmentPermitted = permitted; }
    public boolean isEnrolmentPermitted() { return enrolmentPermitted; }
    public void setLog(boolean log) { this.log = log; }
    /** Adds or replaces the handler of a message id. */
    public void register(int messageId, Handler handler) { handlers.put(messageId, handler); }

    // ---------------------------------------------------------------- observe and drive state

    /** Raw value bytes (ZCL byte order) of an attribute, or null. */
    public byte[] getAttributeBytes(int deviceId, int endpoint, int cluster, int attribute) {
        GatewayState.Value v = state.get(new GatewayState.Key(deviceId, endpoint, cluster, attribute));
        return v == null ? null : v.bytes.clone();
    }

    /** ZCL type id of an attribute, or -1. */
    public int getAttributeType(int deviceId, int endpoint, int cluster, int attribute) {
        GatewayState.Value v = state.get(new GatewayState.Key(deviceId, endpoint, cluster, attribute));
        return v == null ? -1 : v.type;
    }

    /** Numeric value of an attribute (signed types sign-extended), or null if absent or a string. */
    public Long getAttribute(int deviceId, int endpoint, int cluster, int attribute) {
        return state.number(new GatewayState.Key(deviceId, endpoint, cluster, attribute));
    }

    /** Sets an attribute as a device would report it, and sends events 19 and 34 when it changed. */
    public void setAttribute(int deviceId, int endpoint, int cluster, int attribute, int type, byte[] value) {
        GatewayState.Key k = new GatewayState.Key(deviceId, endpoint, cluster, attribute);
        if (state.set(k, type, value)) reportAttributes(List.of(k));
    }

    /** Numeric form of setAttribute for fixed-size types. */
    public void setAttribute(int deviceId, int endpoint, int cluster, int attribute, int type, long value) {
        int size = GatewayState.size(type);
        if (size < 0) throw new IllegalArgumentException("not a fixed-size type: " + type);
        setAttribute(deviceId, endpoint, cluster, attribute, type, GatewayState.bytes(value, size));
    }

    /** Sends the current value of an attribute as events 19 and 34 to every logged-on connection. */
    public void sendAttributeReport(int deviceId, int endpoint, int cluster, int attribute) {
        reportAttributes(List.of(new GatewayState.Key(deviceId, endpoint, cluster, attribute)));
    }

    /**
     * A ZCL cluster command to one endpoint (on/off, level, colour, window covering): changes the
     * attribute table and reports every changed attribute. Returns the number of changed values.
     * The message that carries it (the app's missing net.renvatec.Command) calls this.
     */
    public int applyClusterCommand(int deviceId, int endpoint, int cluster, int commandId, byte[] payload) {
        List<GatewayState.Key> changed = state.applyCommand(deviceId, endpoint, cluster, commandId, payload);
        reportAttributes(changed);
        return changed.size();
    }

    /** The inventory XML as currently served by 0x10. */
    public String getInventoryXml() {
        return state.inventoryXml();
    }

    public long getInventorySerial() {
        return state.serial();
    }

    /** The zigbee networks (pan << 16 | id) open for devices to join. */
    public Set<Integer> getOpenNetworks() { return Set.copyOf(openNetworks); }

    /** Replaces the inventory, bumps its serial and sends event 17 to every logged-on connection. */
    public void setInventoryXml(String xml) throws Exception {
        state.load(xml);
        inventoryChanged();
    }

    /** Edits the inventory document in place (for later handlers: groups, scenes, editor save). */
    public void updateInventory(Consumer<Document> edit) {
        state.edit(edit);
        inventoryChanged();
    }

    private void inventoryChanged() {
        long s = state.bumpSerial();
        sendEvent(17, Wire.le(8).putLong(s).array());
    }

    /** Number of pairings done (credentials handed out). */
    public int getPairedCount() {
        return credentials.size();
    }

    /** Device-description XML last received from the app (pairing or upload), or null. */
    public String getLastDeviceDescription() {
        return lastDeviceDescription;
    }

    /** Number of connections currently logged on. */
    public int getLoggedOnCount() {
        int n = 0;
        for (Connection c : connections) if (c.loggedOn) n++;
        return n;
    }

    /** Sends an event (message id with bit31 clear) to every logged-on connection. */
    public void sendEvent(int eventId, byte[] body) {
        for (Connection c : connections) if (c.loggedOn) c.sendEvent(eventId, body);
    }

    void reportAttributes(List<GatewayState.Key> keys) {
        for (GatewayState.Key k : keys) {
            byte[] rec = state.record(k);
            if (rec == null) continue;
            log("report %s", k);
            sendEvent(Handlers.EVENT_ATTRIBUTE_REPORT, rec);
            sendEvent(Handlers.EVENT_ATTRIBUTE_REPORT_SUBSCRIBERS, rec);
        }
    }

    void log(String fmt, Object... args) {
        if (log) System.err.println("[gateway] " + String.format(fmt, args));
    }

    // ---------------------------------------------------------------- one client connection

    /** One TCP client. Requests are handled in order on its own thread; events may come from any thread. */
    /** The push token the app registered (0x4a), or null. */
    volatile String pushToken;

    public String getPushToken() {
        return pushToken;
    }

    /**
     * Sends the app a push message through the push stand-in: the token starts with the loopback
     * port the app listens on; the message goes there as java.util.Properties.
     */
    public void sendPush(java.util.Properties message) throws IOException {
        int port = Integer.parseInt(pushToken.substring(0, pushToken.indexOf(':')));
        try (Socket s = new Socket(java.net.InetAddress.getLoopbackAddress(), port)) {
            message.store(s.getOutputStream(), null);
        }
    }

    /** The edit lock: the connection that holds it (null: free) and its id. */
    Connection lockHolder;
    int lockId;

    public final class Connection {
        private final Socket socket;
        private final OutputStream out;
        volatile SessionCrypto crypto;
        volatile boolean loggedOn;
        String sessionToken; // hex, set by 0x18
        final Map<Integer, Integer> endpoints = new HashMap<>(); // used while there is no session
        private int eventCounter;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public boolean isLoggedOn() {
            return loggedOn;
        }

        void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                Wire.Frame f;
                while ((f = Wire.read(in, crypto)) != null) handle(f);
            } catch (Exception e) {
                if (!socket.isClosed()) log("connection %d dropped: %s", socket.getPort(), e);
            } finally {
                close();
            }
        }

        private void handle(Wire.Frame f) throws Exception {
            int id = f.id & ~Wire.REPLY_BIT;
            ByteBuffer body = ByteBuffer.wrap(f.payload).order(ByteOrder.LITTLE_ENDIAN);
            Handler h = handlers.get(id);
            byte[] reply;
            if (!loggedOn && !BEFORE_LOGON.contains(id)) {
                reply = new byte[] {STATUS_NOT_LOGGED_ON};
            } else if (h == null) {
                log("no handler for message 0x%02x", id);
                reply = new byte[] {STATUS_FAILED};
            } else {
                try {
                    reply = h.handle(this, body);
                } catch (RuntimeException e) {
                    log("handler 0x%02x failed: %s", id, e);
                    reply = new byte[] {STATUS_FAILED};
                }
            }
            log("request 0x%02x txn %d (%d bytes%s) -> %s", id, f.txn, f.payload.length,
                    f.encrypted() ? ", enc" : "", reply == null ? "no reply" : reply.length + " bytes");
            // A reply is encrypted exactly when its request was.
            if (reply != null) send(f.txn, f.encrypted() ? Wire.FLAG_ENCRYPTED : 0, id | Wire.REPLY_BIT, reply);
        }

        synchronized void sendEvent(int eventId, byte[] body) {
            boolean enc = crypto != null && crypto.hasKey();
            try {
                send(eventCounter++, enc ? Wire.FLAG_ENCRYPTED : 0, eventId, body);
            } catch (Exception e) {
                log("event %d not sent: %s", eventId, e);
                close();
            }
        }

        private synchronized void send(int txn, int flags, int id, byte[] payload) throws Exception {
            out.write(Wire.encode(txn, flags, id, payload, crypto));
            out.flush();
        }

        /** The per-network endpoint table of this connection's session (0x14 answers). */
        Map<Integer, Integer> endpointTable() {
            Map<Integer, Integer> m = sessionToken == null ? null : sessions.get(sessionToken);
            return m != null ? m : endpoints;
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- command line

    /**
     * Starts the stand-in and keeps it running. Settings: system properties gateway.port (default
     * 8888; 0 = any free), gateway.pin (default 1234), gateway.serial, gateway.inventory (default
     * stubs/gateway/inventory.xml, else inventory.xml in the working directory), gateway.log
     * (default true here); or positional args: [port [pin [serial [inventory]]]].
     * Prints "GATEWAY_PORT=<port>" on stdout once listening.
     */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("gateway.port", "8888");
        String pin = args.length > 1 ? args[1] : System.getProperty("gateway.pin", "1234");
        String serial = args.length > 2 ? args[2] : System.getProperty("gateway.serial");
        String inv = args.length > 3 ? args[3] : System.getProperty("gateway.inventory");
        Path inventory = inv != null ? Path.of(inv)
                : Files.exists(Path.of("stubs/gateway/inventory.xml")) ? Path.of("stubs/gateway/inventory.xml")
                : Path.of("inventory.xml");
        GatewayStandIn gw = new GatewayStandIn(Integer.parseInt(port), pin, inventory);
        if (serial != null) gw.setSerial(Long.parseLong(serial));
        gw.setLog(Boolean.parseBoolean(System.getProperty("gateway.log", "true")));
        gw.start();
        System.out.println("GATEWAY_PORT=" + gw.getPort());
        System.out.println("gateway stand-in on 127.0.0.1:" + gw.getPort() + ", serial " + gw.getSerial()
                + ", PIN " + pin + ", inventory " + inventory);
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(gw::stop));
        Thread.currentThread().join();
    }

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
