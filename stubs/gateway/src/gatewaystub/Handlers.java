// STAND-IN for the real gateway device (not its code): the message handlers, i.e. what the
// gateway answers to each request of the app. Each handler
// reads the request payload (little-endian ByteBuffer) and returns the reply payload.
// To add a message: one line in install(), e.g. gw.register(0x47, Handlers::schedules).
package gatewaystub;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Handlers {
    // Ids taken from the app's code
    static final int INVENTORY = 0x10, NETWORK_ENDPOINT = 0x14, SESSION = 0x18, CLOSE = 0x19,
            VERSION = 0x1a, IDENTITY = 0x1d, KEY_EXCHANGE = 0x23, PAIRING = 0x24, LOGON = 0x25;
    // Events (gateway -> app)
    static final int EVENT_INVENTORY_CHANGED = 17, EVENT_ATTRIBUTE_REPORT = 19,
            EVENT_ATTRIBUTE_REPORT_SUBSCRIBERS = 34, EVENT_LOCK_TAKEN = 56;

    // TO CHOOSE: these messages have no id in the app's code (their request classes are missing).
    // The values are this stand-in's proposals; set each to the id the app's class gets.
    /** GatewayListRequest = BulkAttributesRequest (empty) -> back-to-back attribute records. */
    static final int BULK_ATTRIBUTES = 0x12;
    /** KeyBytesPacket: device-description XML -> u8 0. */
    static final int DEVICE_DESCRIPTION = 0x13;
    /**
     * net.renvatec.Command: a ZCL cluster command to one endpoint. Body (as Command writes it):
     * i32 device id, u8 endpoint, u8 0, i16 cluster, u8 command id, command payload.
     */
    static final int DEVICE_COMMAND = 0x15;
    /**
     * net.renvatec.SaveRequest: write attributes. i32 device id, u8 endpoint, u8 0, i16 cluster,
     * u8 n, n x (i16 attribute, u8 type, u8 length, value) -> u8 0, or 1 if the cluster is unknown.
     */
    static final int WRITE_ATTRIBUTES = 0x16;
    /** ParticipantListPacket (room sync): n x (i32 device id, u8 endpoint) -> u8 0; their values are reported again. */
    static final int SYNC = 0x45;
    /**
     * ExtendedConnectionRequest/SequencedDataRequest (ids from the app): a ZCL command through the
     * gateway; here the IAS ACE panel (cluster 0x0501, AlarmHandlers): 0 arm [mode, pin, zone], 7 get status.
     * -> u8 0; the panel status (state, seconds, audible, level) follows as event 34 for endpoint
     * 0, cluster 0, attribute 0x0501.
     */
    static final int ZCL_REQUEST = 0x21;
    /** Edit lock (net.renvatec.LockRequest/LockResponse) and its release (net.renvatec.EmptyRequest). */
    static final int LOCK = 0x4b, RELEASE = 0x4c;
    /** Open networks (RequestGroups 0x17), permit join (EndpointPacket 0x32), device search (0x34 state, 0x27 start). */
    static final int GROUPS = 0x17, PERMIT_JOIN = 0x32, SEARCH_STATE = 0x34, SEARCH_START = 0x27;
    static final int EVENT_PERMIT_JOIN = 51, EVENT_SEARCH_ON = 53;
    /** Push registration (net.renvatec.VersionInfo, id from the app). */
    static final int PUSH_REGISTRATION = 0x4a;
    /** Schedules (net.renvatec.EmptyAck 71 = next triggers, net.renvatec.XmlPayload 0x48 = next sun event of one). */
    static final int SCHEDULE_TRIGGERS = 0x47, SCHEDULE_SUN_EVENT = 0x48;
    /** The gateway's place (degrees north, east), where it reckons sunrise and sunset. */
    static final double LATITUDE = 50.1, LONGITUDE = 8.7;
    /** Scene recall (net.renvatec.IntRequest, RecallScenes): i32 scene id -> u8 0, or 1 if unknown. */
    static final int RECALL_SCENE = 0x29;
    /**
     * Scene editing (protocol.*SceneMessage): create i32 group, i16 transition, UTF-8 name -> u8 0,
     * i32 new scene id; store / remove i32 scene id; rename i32 scene id, UTF-8 name -> u8 0, or 1.
     * Each change bumps the inventory serial and sends event 17.
     */
    static final int CREATE_SCENE = 0x40, STORE_SCENE = 0x43, RENAME_SCENE = 0x4d, REMOVE_SCENE = 0x4e;

    /** Version answered by 0x1a (RequestProcessor.targetId; > 260 enables component queries). */
    static final short PROTOCOL_VERSION = 261;
    /** Pairing error codes (OptionalDataBlob type): 7 = enrolment not permitted (GatewaySelector). */
    static final byte PAIR_WRONG_CODE = 1, PAIR_NOT_PERMITTED = 7;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Handlers() {}

    static void install(GatewayStandIn gw) {
        gw.register(KEY_EXCHANGE, Handlers::keyExchange);
        gw.register(IDENTITY, (c, in) -> identity(gw, in));
        gw.register(PAIRING, (c, in) -> pairing(gw, in));
        gw.register(LOGON, (c, in) -> logon(gw, c, in));
        gw.register(SESSION, (c, in) -> session(gw, c, in));
        gw.register(CLOSE, (c, in) -> close(gw, c, in));
        gw.register(VERSION, (c, in) -> le(4).putShort(PROTOCOL_VERSION).putShort((short) 0).array());
        gw.register(INVENTORY, (c, in) -> inventory(gw, in));
        gw.register(NETWORK_ENDPOINT, (c, in) -> networkEndpoint(gw, c, in));
        gw.register(BULK_ATTRIBUTES, (c, in) -> gw.state.allRecords());
        gw.register(DEVICE_DESCRIPTION, (c, in) -> deviceDescription(gw, in));
        gw.register(DEVICE_COMMAND, (c, in) -> deviceCommand(gw, in));
        gw.register(WRITE_ATTRIBUTES, (c, in) -> writeAttributes(gw, in));
        gw.register(SYNC, (c, in) -> sync(gw, in));
        gw.register(LOCK, (c, in) -> lock(gw, c, in));
        gw.register(RELEASE, (c, in) -> release(gw, c));
        gw.register(PUSH_REGISTRATION, (c, in) -> pushRegistration(gw, in));
        gw.register(GROUPS, (c, in) -> groups(gw));
        gw.register(PERMIT_JOIN, (c, in) -> permitJoin(gw, in));
        gw.register(SEARCH_STATE, (c, in) -> new byte[] {(byte) (gw.searching ? 1 : 0)});
        gw.register(SEARCH_START, (c, in) -> searchStart(gw));
        gw.register(SCHEDULE_TRIGGERS, (c, in) -> scheduleTriggers(gw));
        gw.register(SCHEDULE_SUN_EVENT, (c, in) -> scheduleSunEvent(in));
        gw.register(Bindings.BIND, (c, in) -> Bindings.handle(gw, in, true));
        gw.register(Bindings.UNBIND, (c, in) -> Bindings.handle(gw, in, false));
        gw.register(RECALL_SCENE, (c, in) -> recallScene(gw, in.getInt()));
        gw.register(CREATE_SCENE, (c, in) -> createScene(gw, in));
        gw.register(STORE_SCENE, (c, in) -> editScene(gw, in.getInt(), scene -> storeScene(gw, scene)));
        gw.register(RENAME_SCENE, (c, in) -> editScene(gw, in.getInt(), scene -> scene.setAttribute("description", text(in))));
        gw.register(REMOVE_SCENE, (c, in) -> editScene(gw, in.getInt(), scene -> scene.getParentNode().removeChild(scene)));
    }

    /**
     * 0x4b: i32 id of the lock to take over (0 = a new one) -> u8 0 acquired / 1 held by another,
     * i32 lock id, UTF-8 name of the holder. Naming the holder's id takes the lock over.
     */
    static byte[] lock(GatewayStandIn gw, GatewayStandIn.Connection c, ByteBuffer in) {
        int wanted = in.getInt();
        synchronized (gw) {
            boolean acquired = gw.lockHolder == null || gw.lockHolder == c || wanted == gw.lockId;
            GatewayStandIn.Connection previous = gw.lockHolder;
            int previousId = gw.lockId;
            if (acquired) {
                gw.lockHolder = c;
                gw.lockId = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
            }
            byte[] holder = ("client " + Integer.toHexString(System.identityHashCode(gw.lockHolder)))
                    .getBytes(StandardCharsets.UTF_8);
            // Taken over: the client that held it gets event 56 (its lock id, SHA-256 of the new holder's name, the name).
            if (acquired && previous != null && previous != c)
                previous.sendEvent(EVENT_LOCK_TAKEN, le(36 + holder.length).putInt(previousId)
                        .put(SessionCrypto.sha256(holder)).put(holder).array());
            return le(5 + holder.length).put((byte) (acquired ? 0 : 1)).putInt(gw.lockId).put(holder).array();
        }
    }

    /**
     * 0x4a: 4 ASCII bytes of locale, i32 SDK level, i16 4096, i16 n, n bytes of push token. The
     * token is kept -> u8 0, then record key 1, u16 length, the auth code (ASCII).
     */
    static byte[] pushRegistration(GatewayStandIn gw, ByteBuffer in) {
        in.position(in.position() + 10);
        byte[] token = new byte[in.getShort() & 0xFFFF];
        in.get(token);
        gw.pushToken = new String(token, StandardCharsets.US_ASCII);
        byte[] auth = String.format("%016x", RANDOM.nextLong()).getBytes(StandardCharsets.US_ASCII);
        return le(4 + auth.length).put((byte) 0).put((byte) 1).putShort((short) auth.length).put(auth).array();
    }

    /** 0x17: (empty) -> n x (i16 PAN id, i16 network id) of the networks open for joining. */
    static byte[] groups(GatewayStandIn gw) {
        ByteBuffer out = le(4 * gw.openNetworks.size());
        for (int key : gw.openNetworks) out.putShort((short) (key >> 16)).putShort((short) key);
        return out.array();
    }

    /**
     * 0x32: i16 PAN id, i16 network id, u8 permit-join time in seconds (0 closes; the app opens
     * with 0xB4, 180 s), u8 0 -> u8 0; event 51 (pan, id, u8 open) follows.
     */
    static byte[] permitJoin(GatewayStandIn gw, ByteBuffer in) {
        short pan = in.getShort(), id = in.getShort();
        boolean open = in.get() != 0;
        if (!gw.state.hasNetwork(pan, id)) return new byte[] {1};
        int key = ((pan & 0xffff) << 16) | (id & 0xffff);
        if (open) gw.openNetworks.add(key); else gw.openNetworks.remove(key);
        gw.sendEvent(EVENT_PERMIT_JOIN, le(5).putShort(pan).putShort(id).put((byte) (open ? 1 : 0)).array());
        return new byte[] {0};
    }

    /** 0x27: (empty) -> u8 0; the device search is on, event 53 follows. */
    static byte[] searchStart(GatewayStandIn gw) {
        gw.searching = true;
        gw.sendEvent(EVENT_SEARCH_ON, new byte[0]);
        return new byte[] {0};
    }

    /**
     * 0x47: (empty) -> n x (i32 schedule id, i32 next trigger in epoch seconds, i32 0) for the
     * enabled schedules of the inventory, or u8 0 when there are none.
     */
    static byte[] scheduleTriggers(GatewayStandIn gw) throws Exception {
        Document d = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(gw.getInventoryXml().getBytes(StandardCharsets.UTF_8)));
        java.util.List<int[]> rows = new java.util.ArrayList<>();
        for (Element conf : GatewayState.children(d.getDocumentElement(), "configuration"))
            for (Element list : GatewayState.children(conf, "schedules"))
                for (Element s : GatewayState.children(list, "schedule"))
                    if (!s.getAttribute("enabled").equals("0"))
                        rows.add(new int[] {GatewayState.num(s, "id"), nextTrigger(s)});
        if (rows.isEmpty()) return new byte[] {0};
        ByteBuffer out = le(12 * rows.size());
        for (int[] r : rows) out.putInt(r[0]).putInt(r[1]).putInt(0);
        return out.array();
    }

    /**
     * Next run of a schedule in epoch seconds: its time of day (attribute time, seconds), or its
     * sunrise or sunset (attribute event) moved by its offset (seconds), on the next of its included
     * weekdays (0 = Sunday; all when none are given), from now in local time.
     */
    static int nextTrigger(Element s) {
        int secondsOfDay = s.getAttribute("time").isEmpty() ? 0 : GatewayState.num(s, "time");
        int offset = s.getAttribute("offset").isEmpty() ? 0 : GatewayState.num(s, "offset");
        int days = 0;
        for (Element inc : GatewayState.children(s, "include"))
            for (Element wd : GatewayState.children(inc, "weekdays"))
                for (String day : wd.getTextContent().split(","))
                    if (!day.isBlank()) days |= 1 << Integer.parseInt(day.trim());
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        for (int i = 0; i <= 7; i++) {
            java.time.LocalDate day = now.toLocalDate().plusDays(i);
            java.time.ZonedDateTime t = s.getAttribute("event").isEmpty()
                    ? day.atStartOfDay(now.getZone()).plusSeconds(secondsOfDay)
                    : sunEvent(day, s.getAttribute("event").equals("sunrise")).atZone(now.getZone()).plusSeconds(offset);
            int bit = 1 << (t.getDayOfWeek().getValue() % 7);
            if (t.isAfter(now) && (days == 0 || (days & bit) != 0)) return (int) t.toEpochSecond();
        }
        return (int) now.toEpochSecond();
    }

    /**
     * 0x48: UTF-8 XML of one event schedule element (as the app holds it, saved or not) -> i32 its
     * next trigger (epoch seconds). The inventory stays as it is: it changes only by an editor save.
     */
    static byte[] scheduleSunEvent(ByteBuffer in) throws Exception {
        byte[] xml = new byte[in.remaining()];
        in.get(xml);
        Element sent = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
        return le(4).putInt(nextTrigger(sent)).array();
    }

    /**
     * Sunrise or sunset on that day at LATITUDE, LONGITUDE, by the sunrise equation (days counted
     * from J2000.0, 2000-01-01 12:00 UTC = epoch day 10957.5; angles in degrees).
     */
    static java.time.Instant sunEvent(java.time.LocalDate day, boolean rise) {
        double j = day.toEpochDay() - 10957 - LONGITUDE / 360;
        double m = Math.toRadians((357.5291 + 0.98560028 * j) % 360);
        double lambda = m + Math.toRadians(1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 282.9372);
        double transit = j + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double decl = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.44))), lat = Math.toRadians(LATITUDE);
        double w = Math.toDegrees(Math.acos((Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl))
                / (Math.cos(lat) * Math.cos(decl)))) / 360;
        return java.time.Instant.ofEpochSecond(Math.round((10957.5 + transit + (rise ? -w : w)) * 86400));
    }

    /** 0x4c: releases the lock if this connection holds it -> u8 0. */
    static byte[] release(GatewayStandIn gw, GatewayStandIn.Connection c) {
        synchronized (gw) {
            if (gw.lockHolder == c) {
                gw.lockHolder = null;
            }
        }
        return new byte[] {0};
    }

    /** 0x23: app's X(32)||Y(32) -> own X||Y; the session key is installed for this connection. */
    static byte[] keyExchange(GatewayStandIn.Connection c, ByteBuffer in) throws Exception {
        byte[] peer = new byte[64];
        in.get(peer);
        SessionCrypto crypto = new SessionCrypto();
        crypto.agree(peer);
        c.crypto = crypto;
        c.loggedOn = false;
        return crypto.publicXY();
    }

    /** 0x1d: i64 -> i64 timestamp || XML identity (root attributes; first child element name/port). */
    static byte[] identity(GatewayStandIn gw, ByteBuffer in) {
        String xml = "<gateway serial=\"" + gw.getSerial() + "\" hostname=\"" + esc(gw.hostname())
                + "\" desc=\"" + esc(gw.description()) + "\" location=\"" + esc(gw.location())
                + "\" supported-enroll-modes=\"" + gw.getEnrollModes() + "\"><interface name=\""
                + esc(gw.hostname()) + "\" port=\"" + gw.getPort() + "\"/></gateway>";
        byte[] x = xml.getBytes(StandardCharsets.UTF_8);
        return le(8 + x.length).putLong(gw.identityStamp).put(x).array();
    }

    /** 0x24: SHA-256(PIN) or SHA-256(AES-MMO(install code)) (32) || device-description XML -> u8 0 || credential, or u8 error. */
    static byte[] pairing(GatewayStandIn gw, ByteBuffer in) {
        byte[] hash = new byte[32];
        in.get(hash);
        byte[] rest = new byte[in.remaining()];
        in.get(rest);
        if (!gw.isEnrolmentPermitted()) return new byte[] {PAIR_NOT_PERMITTED};
        byte[] expected = SessionCrypto.sha256(gw.getPin().getBytes(StandardCharsets.UTF_8));
        byte[] code = gw.installCode();
        if (!MessageDigest.isEqual(hash, expected)
                && (code == null || !MessageDigest.isEqual(hash, InstallCode.pairingKey(code)))) return new byte[] {PAIR_WRONG_CODE};
        gw.lastDeviceDescription = new String(rest, StandardCharsets.UTF_8);
        byte[] credential = new byte[32];
        RANDOM.nextBytes(credential);
        gw.credentials.add(GatewayStandIn.hex(credential));
        return le(33).put((byte) 0).put(credential).array();
    }

    /** 0x25: SHA-256(app id) (32) || credential -> u8 0 when the credential came from a pairing. */
    static byte[] logon(GatewayStandIn gw, GatewayStandIn.Connection c, ByteBuffer in) {
        if (in.remaining() < 32) return new byte[] {1};
        in.position(in.position() + 32);
        byte[] credential = new byte[in.remaining()];
        in.get(credential);
        c.loggedOn = gw.credentials.contains(GatewayStandIn.hex(credential));
        return new byte[] {(byte) (c.loggedOn ? 0 : 1)};
    }

    /** 0x18: 16-byte token (zeros = none), i16 timeout, i16 -> u8 0 || token (resumed or new). */
    static byte[] session(GatewayStandIn gw, GatewayStandIn.Connection c, ByteBuffer in) {
        byte[] token = new byte[16];
        in.get(token);
        String hex = GatewayStandIn.hex(token);
        if (!gw.sessions.containsKey(hex)) {
            RANDOM.nextBytes(token);
            hex = GatewayStandIn.hex(token);
            gw.sessions.put(hex, new java.util.concurrent.ConcurrentHashMap<>());
        }
        c.sessionToken = hex;
        return le(17).put((byte) 0).put(token).array();
    }

    /** 0x19: 16-byte token -> u8 0; the session ends (the app then closes the link). */
    static byte[] close(GatewayStandIn gw, GatewayStandIn.Connection c, ByteBuffer in) {
        byte[] token = new byte[16];
        in.get(token);
        gw.sessions.remove(GatewayStandIn.hex(token));
        c.sessionToken = null;
        return new byte[] {0};
    }

    /** 0x10: i64 serial the app holds (0 = none) -> i64 current serial || XML unless unchanged. */
    static byte[] inventory(GatewayStandIn gw, ByteBuffer in) {
        long known = in.getLong();
        long serial = gw.getInventorySerial();
        byte[] xml = known == serial ? new byte[0] : gw.getInventoryXml().getBytes(StandardCharsets.UTF_8);
        return le(8 + xml.length).putLong(serial).put(xml).array();
    }

    /**
     * 0x14: i16 PAN id, i16 network id, u8 0xFF, u8 0, i16 7, i16 profile, i16 0, i16 n, i16[n]
     * clusters -> u8 0 || u8 endpoint this client got on that network (1 = unknown network).
     */
    static byte[] networkEndpoint(GatewayStandIn gw, GatewayStandIn.Connection c, ByteBuffer in) {
        short pan = in.getShort(), id = in.getShort();
        if (!gw.state.hasNetwork(pan, id)) return new byte[] {1};
        Map<Integer, Integer> table = c.endpointTable();
        int ep = table.computeIfAbsent(((pan & 0xffff) << 16) | (id & 0xffff), k -> 0x40 + table.size());
        return new byte[] {0, (byte) ep};
    }

    /** Device-description upload (id to choose): XML -> u8 0. */
    static byte[] deviceDescription(GatewayStandIn gw, ByteBuffer in) {
        byte[] xml = new byte[in.remaining()];
        in.get(xml);
        gw.lastDeviceDescription = new String(xml, StandardCharsets.UTF_8);
        return new byte[] {0};
    }

    /** Device cluster command (id and layout to choose, see DEVICE_COMMAND) -> u8 0, or 1 if nothing applied. */
    static byte[] deviceCommand(GatewayStandIn gw, ByteBuffer in) {
        int device = in.getInt();
        int endpoint = in.get() & 0xff;
        in.get();
        int cluster = in.getShort() & 0xffff;
        int command = in.get() & 0xff;
        byte[] payload = new byte[in.remaining()];
        in.get(payload);
        boolean known = gw.state.hasCluster(device, endpoint, cluster);
        gw.applyClusterCommand(device, endpoint, cluster, command, payload);
        return new byte[] {(byte) (known ? 0 : 1)};
    }

    /** Write attributes (see WRITE_ATTRIBUTES): each value is set and reported; see served. */
    static byte[] writeAttributes(GatewayStandIn gw, ByteBuffer in) {
        int device = in.getInt();
        int endpoint = in.get() & 0xff;
        in.get();
        int cluster = in.getShort() & 0xffff;
        if (!gw.state.hasCluster(device, endpoint, cluster)) return new byte[] {1};
        boolean served = false;
        for (int n = in.get() & 0xff; n > 0; n--) {
            int attribute = in.getShort() & 0xffff;
            int type = in.get() & 0xff;
            byte[] value = new byte[in.get() & 0xff];
            in.get(value);
            gw.setAttribute(device, endpoint, cluster, attribute, type, value);
            served |= gw.state.served(new GatewayState.Key(device, endpoint, cluster, attribute));
        }
        // A value the served inventory carries (e.g. the input configuration 0xfc00) changed it: event 17.
        if (served) gw.updateInventory(d -> { });
        return new byte[] {0};
    }

    /** Room sync (see SYNC): every value of the listed endpoints is reported again. */
    static byte[] sync(GatewayStandIn gw, ByteBuffer in) {
        while (in.remaining() >= 5) {
            int device = in.getInt();
            int endpoint = in.get() & 0xff;
            for (GatewayState.Key k : gw.state.keys(device, endpoint))
                gw.sendAttributeReport(k.device(), k.endpoint(), k.cluster(), k.attribute());
        }
        return new byte[] {0};
    }

    /** Attributes of a scene's extension field set per cluster, in their order (ZCL scenes). */
    static final Map<Integer, int[]> SCENE_ATTRIBUTES = Map.of(6, new int[] {0}, 8, new int[] {0},
            0x300, new int[] {3, 4}, 0x102, new int[] {8, 9});

    /**
     * Recall: every member's stored values (scene attributes element: Base64 of [u16 cluster, u8
     * size, bytes]*) are set and reported.
     */
    static byte[] recallScene(GatewayStandIn gw, int sceneId) {
        java.util.List<Element> stored = new java.util.ArrayList<>();
        gw.state.edit(d -> {
            for (Element scenes : GatewayState.children(d.getDocumentElement(), "scenes"))
                for (Element scene : GatewayState.children(scenes, "scene"))
                    if (GatewayState.num(scene, "id") == sceneId) stored.addAll(GatewayState.children(scene, "attributes"));
        });
        if (stored.isEmpty()) return new byte[] {1};
        for (Element a : stored) {
            int device = GatewayState.num(a, "deviceid"), endpoint = GatewayState.num(a, "endpoint");
            ByteBuffer in = ByteBuffer.wrap(java.util.Base64.getMimeDecoder().decode(a.getTextContent().trim()))
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            while (in.remaining() >= 3) {
                int cluster = in.getShort() & 0xffff, end = (in.get() & 0xff) + in.position();
                // A ZCL colour-control extension field set holds more than x and y: it goes on
                // with hue, saturation and colour-loop fields, and in later versions colour
                // temperature. Here only x and y are read and the rest is skipped up to end, so
                // recalling a scene never restores a colour temperature. All values are also set
                // at once, without the scene's transition time that ZCL recall applies.
                for (int attribute : SCENE_ATTRIBUTES.getOrDefault(cluster, new int[0])) {
                    int type = gw.getAttributeType(device, endpoint, cluster, attribute), size = GatewayState.size(type);
                    if (size < 0 || in.position() + size > end) break;
                    byte[] value = new byte[size];
                    in.get(value);
                    gw.setAttribute(device, endpoint, cluster, attribute, type, value);
                }
                in.position(Math.min(end, in.limit()));
            }
        }
        return new byte[] {0};
    }

    /** The scene elements of the inventory document. */
    static java.util.List<Element> scenes(org.w3c.dom.Document d) {
        java.util.List<Element> out = new java.util.ArrayList<>();
        for (Element scenes : GatewayState.children(d.getDocumentElement(), "scenes"))
            out.addAll(GatewayState.children(scenes, "scene"));
        return out;
    }

    /** Runs the change on the scene with that id (-> u8 0, event 17), or -> u8 1 if there is none. */
    static byte[] editScene(GatewayStandIn gw, int sceneId, java.util.function.Consumer<Element> change) {
        boolean[] found = {false};
        gw.state.edit(d -> {
            for (Element scene : scenes(d))
                if (GatewayState.num(scene, "id") == sceneId) found[0] = true;
        });
        if (!found[0]) return new byte[] {1};
        gw.updateInventory(d -> {
            for (Element scene : scenes(d))
                if (GatewayState.num(scene, "id") == sceneId) change.accept(scene);
        });
        return new byte[] {0};
    }

    /** A new, empty scene of the group (next free id and group scene number) -> u8 0, i32 id; u8 1 if no such group. */
    static byte[] createScene(GatewayStandIn gw, ByteBuffer in) {
        int group = in.getInt(), transition = in.getShort();
        String name = text(in);
        int[] ids = {0, 0};
        boolean[] known = {false};
        gw.state.edit(d -> {
            for (Element g : elements(d.getElementsByTagName("group")))
                if (GatewayState.num(g, "id") == group) known[0] = true;
            for (Element scene : scenes(d)) {
                ids[0] = Math.max(ids[0], GatewayState.num(scene, "id"));
                if (GatewayState.num(scene, "group") == group) ids[1] = Math.max(ids[1], GatewayState.num(scene, "sceneid"));
            }
        });
        if (!known[0]) return new byte[] {1};
        gw.updateInventory(d -> {
            java.util.List<Element> lists = GatewayState.children(d.getDocumentElement(), "scenes");
            Element scene = d.createElement("scene");
            scene.setAttribute("id", Integer.toString(ids[0] + 1));
            scene.setAttribute("description", name);
            scene.setAttribute("group", Integer.toString(group));
            scene.setAttribute("sceneid", Integer.toString(ids[1] + 1));
            scene.setAttribute("transition", Integer.toString(transition));
            lists.get(0).appendChild(scene);
        });
        return le(5).put((byte) 0).putInt(ids[0] + 1).array();
    }

    /** The current values of the group's members (clusters of SCENE_ATTRIBUTES) become the scene's. */
    static void storeScene(GatewayStandIn gw, Element scene) {
        while (scene.getFirstChild() != null) scene.removeChild(scene.getFirstChild());
        int group = GatewayState.num(scene, "group");
        for (Element g : elements(scene.getOwnerDocument().getElementsByTagName("group"))) {
            if (GatewayState.num(g, "id") != group) continue;
            for (Element member : GatewayState.children(g, "device")) {
                int device = GatewayState.num(member, "id"), endpoint = GatewayState.num(member, "endpoint");
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                for (Map.Entry<Integer, int[]> e : new java.util.TreeMap<>(SCENE_ATTRIBUTES).entrySet()) {
                    java.io.ByteArrayOutputStream values = new java.io.ByteArrayOutputStream();
                    for (int attribute : e.getValue()) {
                        byte[] v = gw.getAttributeBytes(device, endpoint, e.getKey(), attribute);
                        if (v == null) break;
                        values.writeBytes(v);
                    }
                    if (values.size() == 0) continue;
                    out.writeBytes(le(3).putShort((short) (int) e.getKey()).put((byte) values.size()).array());
                    out.writeBytes(values.toByteArray());
                }
                if (out.size() == 0) continue;
                Element a = scene.getOwnerDocument().createElement("attributes");
                a.setAttribute("deviceid", Integer.toString(device));
                a.setAttribute("endpoint", Integer.toString(endpoint));
                a.setTextContent(java.util.Base64.getEncoder().encodeToString(out.toByteArray()));
                scene.appendChild(a);
            }
        }
    }

    static java.util.List<Element> elements(org.w3c.dom.NodeList list) {
        java.util.List<Element> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) out.add((Element) list.item(i));
        return out;
    }

    static String text(ByteBuffer in) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static ByteBuffer le(int size) {
        return Wire.le(size);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
