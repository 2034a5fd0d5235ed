/*
 * FlagSourceFactory gives the default answer, which is false.
 */
package app.analytics2;

/**
 * One measurement flag.
 */
public interface FlagValues {
    boolean isEnabled();
}
