package gatewaystub;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * STAND-IN for the gateway's configuration requests of the component and group screens (ids from
 * the app's code; protocol.IdListRequest 0x58 and protocol.RemoveDeviceRequest 0x59 were given
 * their ids with this stand-in). Each change edits the inventory, bumps its serial and sends
 * event 17.
 */
final class ConfigHandlers {
    /** Editor save (net.renvatec.RawPacket): &lt;config-update&gt; XML -> u8 0, or 1 if unreadable. */
    static final int SAVE = 0x46;
    /** Device sync (net.renvatec.IntFlagPacket): i32 device id, u8 flag -> u8 0 (1 unknown), u8 status. */
    static final int SYNC = 0x39;
    /** Component activity query (protocol.IdListRequest): u16 count, i32 ids -> u8 0. */
    static final int QUERY_COMPONENTS = 0x58;
    /** Device removal (protocol.RemoveDeviceRequest): i32 device id -> u8 0, or 1 if unknown. */
    static final int REMOVE_DEVICE = 0x59;
    /**
     * Groups: add members (EntryListMessage 0x3b; group 0 = new) and remove members
     * (ExtendedEntryList 0x3d): i32 group id, (i32 device id, u8 endpoint, 3 pad)* -> u8 0, i32
     * group id; rename (IdTextPacket 0x3c): i32 group id, UTF-8 name -> u8 0; delete (IntNotice
     * 0x3e): i32 group id -> u8 0. An unknown group answers 1.
     */
    static final int ADD_MEMBERS = 0x3b, RENAME_GROUP = 0x3c, REMOVE_MEMBERS = 0x3d, DELETE_GROUP = 0x3e;

    /**
     * Status queries of the component screen (ids from the app): device activity (IntListPacket
     * 0x54: i32 0, i32 ids) -> i32 0, then per device (i32 id, i32 timeout s, u8 flags, u8 check,
     * 2 pad); this stand-in keeps no activity records, so none follow. Gateway clock (CharPacket
     * 0x55, u16 8) -> u8 0, u8 1 (time valid), 2 pad, i64 time in 100 ns ticks since 1970, i32 0, i32 0.
     */
    static final int QUERY_ACTIVITY = 0x54, QUERY_CLOCK = 0x55;

    static void install(GatewayStandIn gw) {
        gw.register(QUERY_ACTIVITY, (c, in) -> new byte[4]);
        gw.register(QUERY_CLOCK, (c, in) -> Wire.le(20).put((byte) 0).put((byte) 1).putShort((short) 0)
                .putLong(System.currentTimeMillis() * 10_000L).putInt(0).putInt(0).array());
        gw.register(SAVE, (c, in) -> save(gw, in));
        gw.register(SYNC, (c, in) -> new byte[] {(byte) (device(gw, in.getInt()) ? 0 : 1), 0});
        gw.register(QUERY_COMPONENTS, (c, in) -> new byte[] {0});
        gw.register(REMOVE_DEVICE, (c, in) -> removeDevice(gw, in.getInt()));
        gw.register(ADD_MEMBERS, (c, in) -> members(gw, in, true));
        gw.register(REMOVE_MEMBERS, (c, in) -> members(gw, in, false));
        gw.register(RENAME_GROUP, (c, in) -> editGroup(gw, in.getInt(), in));
        gw.register(DELETE_GROUP, (c, in) -> editGroup(gw, in.getInt(), null));
    }

    /** The update's configuration and locations replace the inventory's. */
    static byte[] save(GatewayStandIn gw, ByteBuffer in) {
        byte[] xml = new byte[in.remaining()];
        in.get(xml);
        Element update;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            update = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            return new byte[] {1};
        }
        if (!update.getTagName().equals("config-update")) return new byte[] {1};
        gw.updateInventory(d -> {
            Element root = d.getDocumentElement();
            for (String tag : new String[] {"configuration", "locations"}) {
                for (Element given : GatewayState.children(update, tag)) {
                    Node copy = d.importNode(given, true);
                    List<Element> old = GatewayState.children(root, tag);
                    if (old.isEmpty()) root.appendChild(copy);
                    else root.replaceChild(copy, old.get(0));
                }
            }
        });
        return new byte[] {0};
    }

    static boolean device(GatewayStandIn gw, int id) {
        boolean[] found = {false};
        gw.state.edit(d -> found[0] = !devices(d, id).isEmpty());
        return found[0];
    }

    /** Every element naming the device: its zigbee element, configuration, locations, groups. */
    static List<Element> devices(Document d, int id) {
        List<Element> out = new ArrayList<>();
        org.w3c.dom.NodeList all = d.getElementsByTagName("device");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("id") && GatewayState.num(e, "id") == id) out.add(e);
        }
        return out;
    }

    static byte[] removeDevice(GatewayStandIn gw, int id) {
        if (!device(gw, id)) return new byte[] {1};
        gw.updateInventory(d -> {
            for (Element e : devices(d, id)) e.getParentNode().removeChild(e);
        });
        return new byte[] {0};
    }

    static List<Element> groups(Document d) {
        List<Element> out = new ArrayList<>();
        org.w3c.dom.NodeList all = d.getElementsByTagName("group");
        for (int i = 0; i < all.getLength(); i++) out.add((Element) all.item(i));
        return out;
    }

    static Element group(Document d, int id) {
        for (Element g : groups(d)) if (GatewayState.num(g, "id") == id) return g;
        return null;
    }

    static byte[] members(GatewayStandIn gw, ByteBuffer in, boolean add) {
        int wanted = in.getInt();
        List<int[]> entries = new ArrayList<>();
        while (in.remaining() >= 8) {
            entries.add(new int[] {in.getInt(), in.get() & 0xff});
            in.position(in.position() + 3);
        }
        int[] id = {wanted};
        boolean[] known = {true};
        gw.updateInventory(d -> {
            Element g = group(d, wanted);
            if (g == null && add && wanted == 0) {
                int next = 1;
                for (Element e : groups(d)) next = Math.max(next, GatewayState.num(e, "id") + 1);
                g = d.createElement("group");
                g.setAttribute("id", Integer.toString(next));
                g.setAttribute("address16", String.format("0x%04x", next));
                g.setAttribute("description", "");
                GatewayState.children(GatewayState.children(d.getDocumentElement(), "gateway").get(0), "zigbee")
                        .get(0).appendChild(g);
                id[0] = next;
            }
            if (g == null) {
                known[0] = false;
                return;
            }
            for (int[] entry : entries) {
                Element member = null;
                for (Element m : GatewayState.children(g, "device"))
                    if (GatewayState.num(m, "id") == entry[0] && GatewayState.num(m, "endpoint") == entry[1]) member = m;
                if (add && member == null) {
                    member = d.createElement("device");
                    member.setAttribute("id", Integer.toString(entry[0]));
                    member.setAttribute("endpoint", Integer.toString(entry[1]));
                    g.appendChild(member);
                } else if (!add && member != null) {
                    g.removeChild(member);
                }
            }
        });
        if (!known[0]) return new byte[] {1};
        return Wire.le(5).put((byte) 0).putInt(id[0]).array();
    }

    /** Renames the group to the rest of name, or deletes it when name is null. */
    static byte[] editGroup(GatewayStandIn gw, int id, ByteBuffer name) {
        boolean[] known = {false};
        gw.updateInventory(d -> {
            Element g = group(d, id);
            if (g == null) return;
            known[0] = true;
            if (name == null) g.getParentNode().removeChild(g);
            else g.setAttribute("description", Handlers.text(name));
        });
        return new byte[] {(byte) (known[0] ? 0 : 1)};
    }
}
