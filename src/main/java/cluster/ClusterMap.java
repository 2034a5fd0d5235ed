/*
 * Adds a plain put to ResultCache. The value is stored under resultLock, so it cannot interleave
 * with other code that holds that lock. A second put with the same key replaces the first value.
 */
package cluster;

import app.inventory2.ResultCache;
import datatypes.DataType;

/**
 * The attribute values stored in one scene, held as a ResultCache so that the scene's member rows
 * read them the way they read live values. They stay in this map only: unlike putResult, put does
 * not write them into the current inventory's devices.
 */
public class ClusterMap extends ResultCache {

    public void put(CacheKey key, DataType value) {
        synchronized (resultLock) {
            resultsByKey.put(key, value);
        }
    }
}
