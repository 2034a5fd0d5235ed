/*
 * Process-wide singleton that hands out one FeatureValues object, created with the holder, through
 * memoized Guava suppliers; each static isFeature helper reads one flag from it.
 */
package app.analytics2;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class FeatureFlags implements Supplier<FeatureValues> {

    public static final FeatureFlags INSTANCE = new FeatureFlags();
    /**
     * ofInstance wraps the single FeatureSourceFactory made here, so every get returns that same
     * object.
     */
    public final Supplier<FeatureValues> delegate = Suppliers.memoize(Suppliers.ofInstance(new FeatureSourceFactory()));

    public FeatureFlags() { }

    public static boolean isFeatureA() {
        return INSTANCE.get().isFeatureA();
    }

    public static boolean isFeatureB() {
        return INSTANCE.get().isFeatureB();
    }

    public static boolean isFeatureC() {
        return INSTANCE.get().isFeatureC();
    }

    public static boolean isFeatureD() {
        return INSTANCE.get().isFeatureD();
    }

    @Override
    public FeatureValues get() {
        return delegate.get();
    }
}
