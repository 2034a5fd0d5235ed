/*
 * Stores per-attribute byte values keyed by Inventory.ZigbeeNetwork, together with an optional raw
 * byte array.
 */
package app.device2;

import app.inventory2.Inventory;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {

    public final Map<Inventory.ZigbeeNetwork, Byte> attributes = new HashMap<>();
    public byte[] rawBytes;

    public void setAttribute(Inventory.ZigbeeNetwork attribute, byte value) {
        attributes.put(attribute, value);
    }

    public byte getAttribute(Inventory.ZigbeeNetwork attribute) {
        final Byte value = attributes.get(attribute);

        if (value != null)
            return value;

        // Absent attributes read as -1, so a stored value of -1 looks the same as a missing one.
        return (byte) -1;
    }
}
