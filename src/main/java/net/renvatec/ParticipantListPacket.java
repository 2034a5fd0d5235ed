/*
 * Sends request 0x45 listing participants, each as its device id int and its endpoint byte.
 */
package net.renvatec;

import app.connection.OutgoingRequest;
import app.inventory2.Inventory.Application2;
import java.nio.ByteBuffer;
import java.util.List;

public class ParticipantListPacket implements OutgoingRequest {
    public List<Application2> participants;

    public ParticipantListPacket(List<Application2> participants) {
        this.participants = participants;
    }

    @Override
    public int getLength() {
        // Five bytes per participant; an empty list sends no body.
        return this.participants.size() * 5;
    }

    @Override
    public void write(ByteBuffer out) {
        for (Application2 p : this.participants) {
            out.putInt(p.device.id);
            out.put(p.endpoint);
        }
    }

    @Override
    public int getId() {
        return 0x45;
    }

    @Override
    public byte getFlags() {
        return 3;
    }
}
