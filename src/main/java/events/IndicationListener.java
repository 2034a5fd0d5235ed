/*
 * Keeps the latest instantaneous demand value of one application. The constructor registers a
 * listener with the result cache for the metering key and then asks for any cached value, so value
 * is filled at once when the cache already holds one. close unregisters the listener, and the
 * required flag only decides whether the reading shows a prefix.
 */
package events;

import app.inventory2.Inventory.Application2;
import app.inventory2.ResultCache;
import datatypes.DataType;
import params.MeterParams;

/**
 * Follows the metering cluster (0x0702) of one application: the instantaneous demand (attribute
 * 0x0400) that the gateway reports. A device with one metering application hands it to each of
 * its endpoints (Device.attach); it is required when it serves more than one of them.
 */
public class IndicationListener implements MeterParams {
    public static final short METERING_CLUSTER = 0x0702;
    public static final short INSTANTANEOUS_DEMAND = 0x0400;

    private final Application2 application;
    private final ResultCache cache;
    private final ResultCache.CacheKey key;
    private boolean required;
    private DataType value;

    private final ResultCache.ResultListener listener = new ResultCache.ResultListener() {
        @Override
        public void onResult(ResultCache.CacheKey key, DataType result) {
            // Only the latest result is kept, so earlier readings are overwritten.
            value = result;
        }
    };

    public IndicationListener(Application2 application, ResultCache cache) {
        this.application = application;
        this.cache = cache;
        this.key = new ResultCache.CacheKey(application, METERING_CLUSTER, INSTANTANEOUS_DEMAND);
        cache.addListener(key, listener);
        // Registering before the cached delivery means a report that arrives in between is not
        // lost.
        cache.deliverCached(key, listener);
    }

    public Application2 getApplication() {
        return application;
    }

    @Override
    public Application2 getDevice() {
        return application;
    }

    /** A meter serving several endpoints prefixes its reading. */
    @Override
    public boolean isShowPrefix() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /** The last reported demand, or null while none is known. */
    public DataType getValue() {
        return value;
    }

    public void close() {
        cache.removeListener(key, listener);
    }
}
