package events;

/**
 * The dispatcher a model owns; getDispatcher hands it out as an EventDispatcher.
 */
public class EventDispatcherImpl extends EventDispatcher {
}
