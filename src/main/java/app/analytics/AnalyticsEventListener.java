package app.analytics;

import android.os.Bundle;

import java.util.Locale;

/**
 * Routes incoming analytics events to one of two receivers.
 */
public class AnalyticsEventListener implements c5.a_2.b_2 {
    public h5.b_2 primary;
    public h5.b_2 secondary;

    /**
     * A null receiver drops the event silently.
     */
    public static void dispatchEvent(h5.b_2 receiver, String name, Bundle params) {
        if (receiver != null) {
            receiver.k(name, params);
        }
    }

    @Override
    public void a(int id, Bundle extras) {
        g5.b_2.f().i(String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, extras));
        // Messages with no extras or no "name" are dropped.
        if (extras != null) {
            String name = extras.getString("name");
            if (name != null) {
                Bundle params = extras.getBundle("params");
                Bundle eventParams = params;
                // An empty bundle stands in so handleEvent can read "_o" without a null check.
                if (params == null) {
                    eventParams = new Bundle();
                }

                this.handleEvent(name, eventParams);
            }
        }
    }

    public final void handleEvent(String name, Bundle params) {
        h5.b_2 receiver;
        // Only params whose "_o" equals "clx" go to primary. Everything else, including a missing
        // "_o", goes to secondary.
        if ("clx".equals(params.getString("_o"))) {
            receiver = this.primary;
        } else {
            receiver = this.secondary;
        }

        dispatchEvent(receiver, name, params);
    }

    public void setSecondary(h5.b_2 receiver) {
        this.secondary = receiver;
    }

    public void setPrimary(h5.b_2 receiver) {
        this.primary = receiver;
    }
}
