/*
 * Turns the reply to RequestGroups into the set of known zigbee networks. parse reads 4-byte
 * records and resolves each through the inventory that is current at decode time, so the result
 * depends on which inventory is loaded then.
 */
package net.renvatec;

import app.connection.PayloadDecoder;
import app.device2.ServiceLocator;
import app.inventory2.Inventory;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Reply to RequestGroups: n records of i16 PAN id, i16 network id (the layout of EndpointPacket
 * and event 51), looked up in the current inventory; networks it does not know are left out.
 */
public class GroupsResponse {
    public static final PayloadDecoder<GroupsResponse> PARSER = new PayloadDecoder<GroupsResponse>() {
        @Override
        public GroupsResponse decode(ByteBuffer buffer, Object args) {
            return parse(buffer);
        }
    };
    public final Set<Inventory.ZigbeeNetwork> groups;

    public GroupsResponse(Set<Inventory.ZigbeeNetwork> groups) {
        this.groups = groups;
    }

    /** Null when the length is not a whole number of records or no inventory is loaded. */
    public static GroupsResponse parse(ByteBuffer buffer) {
        Inventory inventory = ServiceLocator.getInventoryManager().getCurrentInventory();
        // A 10-byte body is not a multiple of 4 and gives null; an empty body gives an empty set.
        if (buffer.remaining() % 4 != 0 || inventory == null) {
            return null;
        }
        // A set, so a network listed twice appears once.
        Set<Inventory.ZigbeeNetwork> groups = new HashSet<>();
        while (buffer.hasRemaining()) {
            short pan = buffer.getShort();
            short id = buffer.getShort();
            // The lookup takes the network id first and the PAN id second, the reverse of the wire
            // order.
            Inventory.ZigbeeNetwork network = inventory.findZigbeeNetwork(id, pan);
            if (network != null) {
                groups.add(network);
            }
        }
        return new GroupsResponse(groups);
    }
}
