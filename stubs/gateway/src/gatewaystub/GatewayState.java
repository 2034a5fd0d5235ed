// STAND-IN for the real gateway device (not its code): the gateway's state, i.e. the inventory
// document (served by 0x10) and the table of current attribute values (served by the bulk
// attribute request and events 19/34), changed by the app's commands.
//
// Inventory XML as the app parses it (app.inventory2.Inventory): root > gateway@id (PAN id) >
// zigbee@id,address64 > device@id,address64,vendor,model > application@endpoint,profile,type >
// input@cluster (server clusters; the app stores them as "inputClusters") / output@cluster
// (client clusters) > attribute@id,type with the Base64 value (ZCL byte order) as text.
// Attribute elements marked live="1" in the data file are this stand-in's own convention: they
// only seed the attribute table and are left out of the XML that is served, because the app
// lays the inventory's attribute values over the bulk values (InventoryManager) and a cached
// inventory would otherwise bring stale values back. Comments are stripped when serving (the app
// takes the document's first child as the root).
package gatewaystub;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class GatewayState {
    // ZCL data types used here
    static final int BOOL = 0x10, BITMAP8 = 0x18, BITMAP16 = 0x19, U8 = 0x20, U16 = 0x21, U24 = 0x22,
            U32 = 0x23, U48 = 0x25, S8 = 0x28, S16 = 0x29, S24 = 0x2a, ENUM8 = 0x30, ENUM16 = 0x31,
            CHARS = 0x42, OCTETS = 0x48;

    /** Address of one attribute value: device id (inventory id), endpoint, cluster, attribute. */
    record Key(int device, int endpoint, int cluster, int attribute) {
        Key {
            endpoint &= 0xff;
            cluster &= 0xffff;
            attribute &= 0xffff;
        }
    }

    static final class Value {
        int type;
        byte[] bytes;
        Element element; // its attribute element in the document, if it has one
    }

    private Document doc;
    private long serial = System.currentTimeMillis();
    private final Map<Key, Value> values = new LinkedHashMap<>();
    private final Set<Key> serverClusters = new HashSet<>(); // (device, endpoint, cluster, 0)

    synchronized void load(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        scan(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    /** Runs an edit on the document, then rebuilds the attribute table from it. */
    synchronized void edit(java.util.function.Consumer<Document> change) {
        change.accept(doc);
        scan(doc);
    }

    /**
     * Takes d as the inventory and builds the attribute table from its attribute elements (whose
     * text is then kept in step with the table). Values that d does not give keep their current
     * value while d still has their cluster.
     */
    private void scan(Document d) {
        Map<Key, Value> old = new LinkedHashMap<>(values);
        values.clear();
        serverClusters.clear();
        for (Element gw : children(d.getDocumentElement(), "gateway"))
            for (Element zb : children(gw, "zigbee"))
                for (Element dev : children(zb, "device"))
                    for (Element app : children(dev, "application"))
                        for (Element cl : children(app, "input")) {
                            int id = num(dev, "id"), ep = num(app, "endpoint"), cluster = num(cl, "cluster");
                            serverClusters.add(new Key(id, ep, cluster, 0));
                            for (Element a : children(cl, "attribute")) {
                                Value v = new Value();
                                v.type = num(a, "type") & 0xff;
                                v.bytes = readValue(a, v.type);
                                v.element = a;
                                values.put(new Key(id, ep, cluster, num(a, "id")), v);
                            }
                        }
        for (Map.Entry<Key, Value> e : old.entrySet()) {
            Key k = e.getKey();
            if (!values.containsKey(k) && serverClusters.contains(new Key(k.device(), k.endpoint(), k.cluster(), 0))) {
                e.getValue().element = null;
                values.put(k, e.getValue());
            }
        }
        doc = d;
    }

    /**
     * Value of an attribute element: Base64 text (the app's form), or this data file's readable
     * value="N" (fixed-size types) / hex="..." forms, which are turned into Base64 text here.
     */
    private static byte[] readValue(Element a, int type) {
        byte[] b;
        if (a.hasAttribute("value")) {
            String s = a.getAttribute("value").trim();
            long n = s.startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
            int size = size(type);
            if (size < 0) throw new IllegalArgumentException("value= needs a fixed-size type: " + type);
            b = bytes(n, size);
        } else if (a.hasAttribute("hex")) {
            b = java.util.HexFormat.of().parseHex(a.getAttribute("hex").trim());
        } else {
            return Base64.getMimeDecoder().decode(a.getTextContent().trim());
        }
        a.removeAttribute("value");
        a.removeAttribute("hex");
        a.setTextContent(Base64.getEncoder().encodeToString(b));
        return b;
    }

    synchronized long serial() {
        return serial;
    }

    /** Marks the inventory as changed; returns the new serial. */
    synchronized long bumpSerial() {
        return ++serial;
    }

    /** The inventory as served to the app: comments and live="1" attribute elements left out. */
    synchronized String inventoryXml() {
        try {
            Document copy = (Document) doc.cloneNode(true);
            strip(copy);
            StringWriter w = new StringWriter();
            var t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(copy), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void strip(Node n) {
        NodeList list = n.getChildNodes();
        for (int i = list.getLength() - 1; i >= 0; i--) {
            Node c = list.item(i);
            if (c.getNodeType() == Node.COMMENT_NODE
                    || (c instanceof Element e && "attribute".equals(e.getTagName()) && "1".equals(e.getAttribute("live")))) {
                n.removeChild(c);
            } else {
                strip(c);
            }
        }
    }

    /** True when the inventory has a zigbee network with this PAN id (gateway@id) and id (zigbee@id). */
    synchronized boolean hasNetwork(int panId, int id) {
        for (Element gw : children(doc.getDocumentElement(), "gateway"))
            for (Element zb : children(gw, "zigbee"))
                if ((short) num(gw, "id") == (short) panId && (short) num(zb, "id") == (short) id) return true;
        return false;
    }

    synchronized Value get(Key k) {
        return values.get(k);
    }

    /** The keys of every value of one endpoint. */
    synchronized List<Key> keys(int device, int endpoint) {
        List<Key> out = new ArrayList<>();
        for (Key k : values.keySet())
            if (k.device() == device && k.endpoint() == (endpoint & 0xff)) out.add(k);
        return out;
    }

    /** True when the value is written in the inventory XML that is served (an attribute element not marked live). */
    synchronized boolean served(Key k) {
        Value v = values.get(k);
        return v != null && v.element != null && !"1".equals(v.element.getAttribute("live"));
    }

    synchronized boolean hasCluster(int device, int endpoint, int cluster) {
        return serverClusters.contains(new Key(device, endpoint, cluster, 0));
    }

    /** Sets a value (creating it if needed); returns true when it changed. Keeps the document in step. */
    synchronized boolean set(Key k, int type, byte[] bytes) {
        Value v = values.get(k);
        if (v != null && v.type == type && java.util.Arrays.equals(v.bytes, bytes)) return false;
        if (v == null) {
            v = new Value();
            values.put(k, v);
        }
        v.type = type;
        v.bytes = bytes.clone();
        if (v.element != null) {
            v.element.setAttribute("type", String.format("0x%02x", type));
            v.element.setTextContent(Base64.getEncoder().encodeToString(bytes));
        }
        return true;
    }

    /** One attribute record: i16 total length, i16 cluster, i32 device, i16 attribute, u8 endpoint, u8 type, value. */
    static byte[] record(Key k, Value v) {
        ByteBuffer b = Wire.le(12 + v.bytes.length);
        b.putShort((short) (12 + v.bytes.length)).putShort((short) k.cluster()).putInt(k.device())
                .putShort((short) k.attribute()).put((byte) k.endpoint()).put((byte) v.type).put(v.bytes);
        return b.array();
    }

    synchronized byte[] record(Key k) {
        Value v = values.get(k);
        return v == null ? null : record(k, v);
    }

    /** Every current value as back-to-back attribute records. */
    synchronized byte[] allRecords() {
        var out = new java.io.ByteArrayOutputStream();
        for (Map.Entry<Key, Value> e : values.entrySet()) out.writeBytes(record(e.getKey(), e.getValue()));
        return out.toByteArray();
    }

    /** Numeric value (little-endian; signed types sign-extended), null when absent or not numeric. */
    synchronized Long number(Key k) {
        Value v = values.get(k);
        if (v == null || v.type == CHARS || v.type == OCTETS || v.bytes.length > 8) return null;
        long r = 0;
        for (int i = v.bytes.length - 1; i >= 0; i--) r = (r << 8) | (v.bytes[i] & 0xff);
        if ((v.type == S8 || v.type == S16 || v.type == S24) && v.bytes.length > 0) {
            int shift = 64 - 8 * v.bytes.length;
            r = (r << shift) >> shift;
        }
        return r;
    }

    static byte[] bytes(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }

    static int size(int type) {
        return switch (type) {
            case BOOL, BITMAP8, U8, S8, ENUM8 -> 1;
            case BITMAP16, U16, S16, ENUM16 -> 2;
            case U24, S24 -> 3;
            case U32 -> 4;
            case U48 -> 6;
            default -> -1;
        };
    }

    /**
     * Applies a ZCL cluster command sent to one endpoint to the attribute table, the way a device
     * would (instantly, transition times ignored). Returns the keys whose value changed; empty when
     * the endpoint lacks the cluster or the command is not known here. Bodies as the app builds
     * them: 8/4 [u8 level, u16 t], 8/6 [u8 mode, u8 step, u16 t], 6/2 [],
     * 0x300/10 [u16 mireds, u16 t], 0x300/7 [u16 x, u16 y, u16 t]; also 6/0,1, 8/0,1,2,3,5,7 and
     * window covering 0x102/0 up, 1 down, 2 stop, 5 [u8 lift %], 8 [u8 tilt %].
     */
    synchronized List<Key> applyCommand(int dev, int ep, int cluster, int cmd, byte[] p) {
        List<Key> changed = new ArrayList<>();
        if (!hasCluster(dev, ep, cluster)) return changed;
        ByteBuffer in = ByteBuffer.wrap(p).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        Key onOff = new Key(dev, ep, 6, 0), level = new Key(dev, ep, 8, 0);
        switch (cluster) {
            case 0x0006 -> {
                Long cur = number(onOff);
                boolean on = switch (cmd) {
                    case 0 -> false;
                    case 1 -> true;
                    case 2 -> cur == null || cur == 0;
                    // Any other on/off command keeps the current state in this stub, unlike ZCL,
                    // where 0x40 (off with effect) turns the device off and 0x41 (on with recall
                    // global scene) turns it on.
                    default -> cur != null && cur != 0;
                };
                put(changed, onOff, BOOL, on ? 1 : 0);
            }
            case 0x0008 -> {
                long cur = number(level) == null ? 254 : number(level);
                long next = cur;
                boolean up = true;
                switch (cmd & 3) {
                    case 0 -> next = in.get() & 0xff;                        // move to level
                    // A ZCL Move command changes the level step by step at its given rate until
                    // the end of the range or a Stop. In this stub the level jumps straight to 254
                    // (up) or 1 (down) and the rate byte is never read, so a later stop (cmd 3 or
                    // 7) cannot leave the level anywhere in between.
                    case 1 -> {                                              // move up/down
                        up = (in.get() & 0xff) == 0;
                        next = up ? 254 : 1;
                    }
                    case 2 -> {                                              // step up/down
                        up = (in.get() & 0xff) == 0;
                        int step = in.get() & 0xff;
                        next = up ? Math.min(254, cur + step) : Math.max(1, cur - step);
                    }
                    default -> { }                                           // stop
                }
                put(changed, level, U8, next);
                // "with on/off" variants (4..7): on when moved to a level > 0 or moved up,
                // off when moved down to the minimum.
                if (cmd >= 4 && cmd != 7 && hasCluster(dev, ep, 6)) {
                    if ((cmd & 3) == 0) put(changed, onOff, BOOL, next > 0 ? 1 : 0);
                    else if (up) put(changed, onOff, BOOL, 1);
                    else if (next <= 1) put(changed, onOff, BOOL, 0);
                }
            }
            case 0x0300 -> {
                if (cmd == 7) {
                    put(changed, new Key(dev, ep, 0x300, 3), U16, in.getShort() & 0xffff);
                    put(changed, new Key(dev, ep, 0x300, 4), U16, in.getShort() & 0xffff);
                    putColorMode(changed, dev, ep, 1);
                } else if (cmd == 10) {
                    long mireds = in.getShort() & 0xffff;
                    Long min = number(new Key(dev, ep, 0x300, 0x400b)), max = number(new Key(dev, ep, 0x300, 0x400c));
                    if (min != null && mireds < min) mireds = min;
                    if (max != null && max > 0 && mireds > max) mireds = max;
                    put(changed, new Key(dev, ep, 0x300, 7), U16, mireds);
                    putColorMode(changed, dev, ep, 2);
                }
            }
            case 0x0102 -> {
                Key lift = new Key(dev, ep, 0x102, 8), tilt = new Key(dev, ep, 0x102, 9);
                // ZCL Up/Open and Down/Close make the covering travel towards 0 % or 100 % lift,
                // and Stop (2) halts it part-way. In this stub they set the end value at once, so
                // stop changes nothing.
                switch (cmd) {
                    case 0 -> put(changed, lift, U8, 0);
                    case 1 -> put(changed, lift, U8, 100);
                    case 5 -> put(changed, lift, U8, Math.min(100, in.get() & 0xff));
                    case 8 -> put(changed, tilt, U8, Math.min(100, in.get() & 0xff));
                    default -> { }
                }
            }
            default -> { }
        }
        return changed;
    }

    private void putColorMode(List<Key> changed, int dev, int ep, int mode) {
        put(changed, new Key(dev, ep, 0x300, 8), ENUM8, mode);
        if (values.containsKey(new Key(dev, ep, 0x300, 0x4001))) put(changed, new Key(dev, ep, 0x300, 0x4001), ENUM8, mode);
    }

    private void put(List<Key> changed, Key k, int type, long value) {
        if (set(k, type, bytes(value, size(type)))) changed.add(k);
    }

    static List<Element> children(Node parent, String tag) {
        List<Element> out = new ArrayList<>();
        if (parent == null) return out;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element e && e.getTagName().equals(tag)) out.add(e);
        return out;
    }

    /** Number as the app reads it (app.util.NumberParser): 0x hex, leading 0 octal, else decimal. */
    static int num(Element e, String attr) {
        String s = e.getAttribute(attr).trim();
        if (s.startsWith("0x")) return (int) Long.parseLong(s.substring(2), 16);
        if (s.startsWith("0") && s.length() > 1) return (int) Long.parseLong(s.substring(1), 8);
        return (int) Long.parseLong(s);
    }
}
