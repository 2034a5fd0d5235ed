/*
 * Singleton that supplies one FlagSourceFactory, made with the holder and returned by every get
 * through a memoized supplier; isEnabled reads its single flag.
 */
package app.analytics2;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class FeatureFlagsHolder implements Supplier<FlagValues> {

    public static final FeatureFlagsHolder INSTANCE = new FeatureFlagsHolder();
    public final Supplier<FlagValues> delegate = Suppliers.memoize(Suppliers.ofInstance(new FlagSourceFactory()));

    public FeatureFlagsHolder() { }

    public static boolean isEnabled() {
        return INSTANCE.get().isEnabled();
    }

    @Override
    public FlagValues get() {
        return delegate.get();
    }
}
