package gatewaystub;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Bind 0x2a / unbind 0x2b (the app's ConfigureBindings): i32 source device id, i16 cluster, u8
 * source endpoint, u8 address mode; mode 1: i16 group address16; mode 3: i64 target address64, u8
 * target endpoint -> u8 0, or 1 when the source cluster (bind) or the binding (unbind) is not
 * there. The binding is kept as a binding element in the source application's cluster element,
 * as the inventory carries it; each change bumps the serial and sends event 17.
 */
final class Bindings {
    static final int BIND = 0x2a, UNBIND = 0x2b;

    static byte[] handle(GatewayStandIn gw, ByteBuffer in, boolean bind) {
        int device = in.getInt(), cluster = in.getShort() & 0xffff, endpoint = in.get() & 0xff, mode = in.get() & 0xff;
        String address;
        int targetEndpoint = -1;
        if (mode == 1) {
            address = String.format("0x%04x", in.getShort() & 0xffff);
        } else if (mode == 3) {
            address = String.format("0x%016x", in.getLong());
            targetEndpoint = in.get() & 0xff;
        } else {
            return new byte[] {1};
        }
        boolean[] changed = {false};
        int target = targetEndpoint;
        gw.state.edit(d -> {
            List<Element> clusters = clusters(d, device, endpoint, cluster);
            if (bind) {
                if (clusters.isEmpty()) return;
                Element binding = d.createElement("binding");
                binding.setAttribute("mode", String.format("0x%02x", mode));
                binding.setAttribute(mode == 1 ? "address16" : "address64", address);
                if (mode == 3) binding.setAttribute("endpoint", Integer.toString(target));
                clusters.get(0).appendChild(binding);
                changed[0] = true;
            } else {
                for (Element c : clusters)
                    for (Element b : GatewayState.children(c, "binding"))
                        if (GatewayState.num(b, "mode") == mode
                                && matches(b, mode == 1 ? "address16" : "address64", address)
                                && (mode == 1 || GatewayState.num(b, "endpoint") == target)) {
                            c.removeChild(b);
                            changed[0] = true;
                        }
            }
        });
        if (!changed[0]) return new byte[] {1};
        gw.updateInventory(d -> { });
        return new byte[] {0};
    }

    /** The source application's elements of the cluster: client (output) ones first. */
    static List<Element> clusters(Document d, int device, int endpoint, int cluster) {
        List<Element> out = new ArrayList<>();
        for (Element gw : GatewayState.children(d.getDocumentElement(), "gateway"))
            for (Element zb : GatewayState.children(gw, "zigbee"))
                for (Element dev : GatewayState.children(zb, "device"))
                    if (GatewayState.num(dev, "id") == device)
                        for (Element app : GatewayState.children(dev, "application"))
                            if (GatewayState.num(app, "endpoint") == endpoint)
                                for (String side : new String[] {"output", "input"})
                                    for (Element c : GatewayState.children(app, side))
                                        if (GatewayState.num(c, "cluster") == cluster) out.add(c);
        return out;
    }

    private static boolean matches(Element binding, String attribute, String address) {
        String s = binding.getAttribute(attribute).trim();
        return (s.startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s))
                == Long.parseUnsignedLong(address.substring(2), 16);
    }
}
