/*
 * Wraps a resolved network service and reads gateway facts from it. The serial comes from the
 * trailing digits of the service name; location, description and serial also come from UTF-8 TXT
 * attributes. getMetadata combines the TXT values with host and port into a GatewayMetaData.
 * Missing or unparsable values come back as null or -1, not as exceptions.
 */
package nsd;

import android.net.nsd.NsdServiceInfo;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.device.GatewayMetaData;

/**
 * A gateway service found and resolved on the local network. The service instance name may end in
 * the gateway's serial number; the TXT record may carry "serial", "location" and "description".
 */
public class DiscoveredService {
    private final NsdServiceInfo serviceInfo;

    public DiscoveredService(NsdServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public NsdServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /** Whether the service was resolved to a host that can be reached. */
    public boolean isAvailable() {
        // The host stays null until the service is resolved.
        return serviceInfo.getHost() != null;
    }

    /** The serial number at the end of the service name, or -1 when the name carries none. */
    public long getSerial() {
        // Example: the name "Gateway 123456" gives "123456" and then 123456. A name not ending in
        // digits gives an empty string and -1.
        return parseSerial(lastWord(serviceInfo.getServiceName()));
    }

    public String getLocation() {
        return txt("location");
    }

    public String getDescription() {
        return txt("description");
    }

    /** The gateway described by the TXT record, or null when the record has no serial. */
    public GatewayMetaData getMetadata() {
        // This serial comes from the TXT record, not the service name, so a service may have a
        // name serial but no metadata.
        long serial = parseSerial(txt("serial"));
        if (serial == -1)
            return null;
        return new GatewayMetaData(
                serial,
                serviceInfo.getHost() != null ? serviceInfo.getHost().getHostAddress() : null,
                getDescription(),
                getLocation(),
                (short) serviceInfo.getPort(),
                (short) 1);
    }

    private String txt(String key) {
        Map<String, byte[]> attributes = serviceInfo.getAttributes();
        // An absent attribute and a key without a value both give null.
        byte[] value = attributes != null ? attributes.get(key) : null;
        return value != null ? new String(value, StandardCharsets.UTF_8) : null;
    }

    private static String lastWord(String name) {
        if (name == null)
            return null;
        int i = name.length();
        while (i > 0 && Character.isDigit(name.charAt(i - 1)))
            i--;
        return name.substring(i);
    }

    private static long parseSerial(String text) {
        if (text == null || text.isEmpty())
            return -1;
        try {
            // More digits than a long can hold throw NumberFormatException, which also becomes -1.
            return Long.parseLong(text.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
