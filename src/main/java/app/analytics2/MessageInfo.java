package app.analytics2;

/**
 * What a MessageFactory knows of one message type.
 */
public interface MessageInfo {
}
