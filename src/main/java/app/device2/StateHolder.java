/*
 * Keeps the current attribute snapshot. setRawData replaces it with a fresh AttributeMap that has
 * no attributes and carries a 16-byte block, so getAttribute returns -1 for every key. clearState
 * or reset drops the snapshot, after which getState returns null.
 */
package app.device2;

import util.Preconditions;

public class StateHolder {
    public AttributeMap state;

    public AttributeMap getState() {
        return state;
    }

    public void clearState() {
        state = null;
    }

    // expects a 16-byte block
    public void setRawData(byte[] data) {
        Preconditions.checkNotNull(data);
        Preconditions.checkLength(16, data.length);
        state = new AttributeMap();
        state.rawBytes = data;
    }

    public void reset() {
        state = null;
    }
}
