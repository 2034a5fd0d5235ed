package heartbeat;

/**
 * Marks a component that wants heartbeats sent: HeartbeatController takes the set of them from
 * the container.
 */
public interface HeartbeatDependency {
}
