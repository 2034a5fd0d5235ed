/*
 * Lets a listener of a source's events also pass its own listeners on; subscribe does nothing
 * unless overridden.
 */
package events;

/**
 * A screen or model that hears a source's events. A model that is itself a source passes its own
 * listeners on in subscribe.
 */
public interface Subscriber extends EventListener {
    default void subscribe(EventListener listener) {
    }
}
