/*
 * Reads key/value flag rows from a content provider URI and caches them in memory, keeping one
 * store per URI in a static map. getFlags loads lazily with double-checked locking and keeps the
 * result until the registered ContentObserver triggers invalidate. invalidate drops the cache,
 * clears FlagCaches and notifies listeners. getValue looks one key up in the cached map.
 */
package app.analytics2;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.collection.ArrayMap;

public final class ProviderFlagStore implements FlagReader {

    /**
     * Guarded by the ProviderFlagStore class monitor, which getInstance and the static
     * synchronized clearAll both take.
     */
    public static final Map<Uri, ProviderFlagStore> INSTANCES = new ArrayMap<>();
    public static final String[] PROJECTION = new String[]{"key", "value"};
    public final ContentResolver resolver;
    public final Uri uri;
    public final ContentObserver observer;
    public final Object lock;
    public final List<FlagListener> listeners;
    /**
     * Volatile so the unlocked first read in getFlags sees a map fully published by the locked
     * load; null means not loaded yet, or invalidated.
     */
    public volatile Map<String, String> flagCache;

    public static ProviderFlagStore getInstance(ContentResolver resolver, Uri uri) {

        synchronized (ProviderFlagStore.class) {
            ProviderFlagStore instance = INSTANCES.get(uri);
            if (instance == null) {
                try {
                    instance = new ProviderFlagStore(resolver, uri);
                } catch (SecurityException ignored) {
                    // When registering the observer is denied, null is returned and nothing is
                    // cached, so a later call tries again; an existing store is returned for its
                    // URI whatever resolver is passed.
                    return instance;
                }
                try {
                    INSTANCES.put(uri, instance);
                } catch (SecurityException ignored) {
                }
            }
            return instance;
        }

    }

    public ProviderFlagStore(ContentResolver resolver, Uri uri) {

        this.observer = new FlagContentObserver(this, null);
        this.lock = new Object();
        this.listeners = new ArrayList<>();

        Objects.requireNonNull(resolver);
        Objects.requireNonNull(uri);
        this.resolver = resolver;
        this.uri = uri;
        // With notifyForDescendants false, only changes to this exact URI reach the observer.
        resolver.registerContentObserver(uri, false, this.observer);

    }

    public static synchronized void clearAll() {

        for (ProviderFlagStore value : INSTANCES.values()) {
            // Observers are unregistered before the map is cleared, so later getInstance calls
            // build fresh stores.
            value.resolver.unregisterContentObserver(value.observer);
        }

        INSTANCES.clear();
    }

    @Override
    public Object getValue(String key) {
        return getFlags().get(key);
    }

    public Map<String, String> getFlags() {
        Map<String, String> flags = this.flagCache;
        if (flags == null) {
            synchronized (this.lock) {
                flags = this.flagCache;
                if (flags == null) {
                    // Disk reads are allowed only for the load, and the previous policy is
                    // restored in finally even when loading fails.
                    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
                    try {
                        flags = ProviderLoader.load(() -> {
                            Cursor cursor = this.resolver.query(this.uri, PROJECTION, null, null, null);
                            // A null cursor or zero rows give an empty map, which is cached like
                            // any other result.
                            if (cursor == null) {
                                return Collections.emptyMap();
                            }
                            Map<String, String> map;
                            try {
                                int count = cursor.getCount();
                                if (count == 0) {
                                    return Collections.emptyMap();
                                }
                                // small result sets use the compact map, larger ones a plain hash map
                                if (count <= 256) {
                                    map = new ArrayMap<>(count);
                                } else {
                                    // With capacity count and load factor 1.0, the table never
                                    // resizes while it fills: 300 rows give a 512-slot table with
                                    // a threshold of 512.
                                    map = new HashMap<>(count, 1.0F);
                                }
                                while (cursor.moveToNext()) {
                                    // Column 0 is the key and column 1 the value, as in
                                    // PROJECTION; a repeated key keeps the last row's value.
                                    map.put(cursor.getString(0), cursor.getString(1));
                                }
                            } finally {
                                cursor.close();
                            }
                            return map;
                        });
                    } catch (SecurityException | SQLiteException | IllegalStateException ignored) {
                        Log.e("ConfigurationContentLoader", "PhenotypeFlag unable to load ContentProvider, using default values");
                        // A failure leaves the cache null, so this call returns an empty map and
                        // the next getFlags call runs the query again.
                        flags = null;
                    } finally {
                        StrictMode.setThreadPolicy(policy);
                    }
                    this.flagCache = flags;
                }
            }
        }
        return flags != null ? flags : Collections.emptyMap();
    }

    public void invalidate() {
        // Taking lock here waits for any load in progress, so a load cannot overwrite the cleared
        // cache with data that is already stale.
        synchronized (this.lock) {
            this.flagCache = null;
            FlagCaches.invalidateAll();
        }
        synchronized (this) {

            // Listeners run after the cache is cleared, so any getFlags they call triggers a fresh
            // load.
            Iterator<?> iter = this.listeners.iterator();

            while (true) {
                if (!iter.hasNext()) {
                    return;
                }

                Object listener = iter.next();
                ((FlagListener) listener).onFlagsChanged();
            }
        }
    }
}
