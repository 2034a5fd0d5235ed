/*
 * Version 0 at class load; readers compare their stored version with the current one.
 */
package app.analytics2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A version number for every cached flag value: a flag read under an older version is stale.
 */
public final class FlagCaches {

    public static final AtomicInteger VERSION = new AtomicInteger();

    public static void invalidateAll() {
        // Atomic, so two concurrent invalidations each bump the version; a value cached at version
        // 3 is stale once VERSION reaches 4.
        VERSION.incrementAndGet();
    }
}
