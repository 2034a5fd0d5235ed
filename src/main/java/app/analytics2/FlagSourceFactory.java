/*
 * enabled is a final false constant, so every instance reports the flag as off.
 */
package app.analytics2;

/**
 * The flag's default value, off; FeatureFlagsHolder memoizes one instance.
 */
public final class FlagSourceFactory implements FlagValues {
    public final boolean enabled = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
