/*
 * Declares the single callback a listener gets, along with the sender.
 */
package events;

/**
 * Hears the events of a source it is registered with; the source passes itself as sender.
 */
public interface EventListener {
    void onEvent(EventListener sender);
}
