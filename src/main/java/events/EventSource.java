/*
 * Declares the one way to add a listener to a source.
 */
package events;

/**
 * Something that events can be heard from.
 */
public interface EventSource {
    void register(EventListener listener);
}
