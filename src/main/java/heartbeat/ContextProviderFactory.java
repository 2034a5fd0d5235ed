/*
 * Firebase Provider that resolves the HeartbeatStore for a fixed Context on each get() call.
 */
package heartbeat;

import android.content.Context;

import com.google.firebase.inject.Provider;

public final class ContextProviderFactory implements Provider {

    public final Context context;

    public ContextProviderFactory(Context context){
        this.context = context;
    }

    public static Provider create(Context context){
        return new ContextProviderFactory(context);
    }

    @Override
    public Object get() {
        // HeartbeatController wraps this in Lazy, so in that path the lookup runs once, on first
        // use.
        return HeartbeatController.storeFor(context);
    }
}
