/*
 * Stateless singleton ComponentFactory that builds a HeartbeatController from the component
 * container.
 */
package heartbeat;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class HeartbeatFactory implements ComponentFactory {

    public static final HeartbeatFactory INSTANCE = new HeartbeatFactory();

    public static ComponentFactory getInstance(){
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return HeartbeatController.create(container);
    }
}
