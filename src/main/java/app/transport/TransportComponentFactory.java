package app.transport;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.datatransport.TransportRegistrar;

// get transport component factory instances through its getInstance method
public final class TransportComponentFactory implements ComponentFactory {
    // return transport component factory instance
    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    // create a transport component
    @Override
    public Object create(final ComponentContainer container) {
        // Creation is delegated entirely to TransportRegistrar. This class holds no state, so the
        // one shared INSTANCE serves every request.
        return TransportRegistrar._lambda$getComponents$0(container);
    }

    // single factory instance
    public static final TransportComponentFactory INSTANCE = new TransportComponentFactory();
}
