/*
 * Registered with a handler, which decides the thread onChange runs on.
 */
package app.analytics2;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Drops the store's cached flags whenever its provider reports a change.
 */
public final class FlagContentObserver extends ContentObserver {

    public final ProviderFlagStore store;

    public FlagContentObserver(ProviderFlagStore store, Handler handler) {
        super(handler);
        this.store = store;
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so every notification drops the whole cache.
        store.invalidate();
    }
}
