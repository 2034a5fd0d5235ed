/*
 * Callers check isSupported before asking factoryFor for a type's MessageInfo.
 */
package app.analytics2;

/**
 * Gives the MessageInfo of the message types it supports.
 */
public interface MessageFactory {
    boolean isSupported(Class<?> messageType);

    MessageInfo factoryFor(Class<?> messageType);
}
