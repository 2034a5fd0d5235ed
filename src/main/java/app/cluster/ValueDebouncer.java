package app.cluster;

import android.os.Handler;

/**
 * Filters values submitted via submit() so that the listener is informed at most once every
 * 200 ms. The latest submitted value is delivered once the delay has passed.
 */
public class ValueDebouncer {
    /**
     * pending is true from the first delivery until a 200 ms tick finds nothing new.
     */
    private boolean pending;
    private byte current;
    private byte target;
    private ValueListener listener;
    private Handler handler;

    public ValueDebouncer(Handler handler, ValueListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Callback used to allow the controller to see the debounced changes as they appear.
     */
    public interface ValueListener {
        void onValue(byte value);
    }

    // check for pending value and send it if so
    public void sendPending() {
        // The next tick is scheduled before delivery, so the chain continues until a tick finds
        // target equal to current.
        if(current != target) {
            handler.postDelayed(sendRunnable, 200);

            current = target;
            listener.onValue(current);
        }
        else {
            pending = false;
        }
    }

    /**
     * Debounced trigger for sendPending.
     */
    private final Runnable sendRunnable = new Runnable() {

        @Override
        public void run() {
            sendPending();
        }
    };

    /**
     * Removes all scheduled sends from the handler.
     */
    public void cancel() {
        // After cancel, the next submit delivers right away again.
        pending = false;
        handler.removeCallbacks(sendRunnable);
    }

    public void submit(byte newValue) {
        if(pending) {
            // we have a pending change already. It is sent within the next 200 ms to debounce.
            target = newValue;
        }
        else {
            // We have none so lets do this directly
            target =  newValue;
            current = newValue;
            pending = true;

            // For example, submitting 5 at 0 ms delivers 5. Submitting 7 at 120 ms only sets
            // target. At 200 ms, 7 is delivered, and at 400 ms pending ends.
            handler.postDelayed(sendRunnable, 200);

            // The listener is informed about the change right away
            listener.onValue(current);
        }
    }
}
