/*
 * Same body and length as EntryListMessage, sent under id 0x3d instead of 0x3b.
 */
package net.renvatec;

import java.util.List;
import app.inventory2.Inventory;

public class ExtendedEntryList extends EntryListMessage {
    public ExtendedEntryList(int sequenceNumber, List<Inventory.EndpointKey> entries) {
        super(sequenceNumber, entries);
    }

    @Override
    public int getId() {
        return 0x3d;
    }
}
