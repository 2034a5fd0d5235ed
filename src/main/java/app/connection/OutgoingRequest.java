/*
 * A payload that also carries an id and a flag byte, optionally exposing sender state.
 */
package app.connection;

public interface OutgoingRequest extends Payload {
    interface StateProvider {
        Object getState();
    }
    int getId();
    byte getFlags();
}
