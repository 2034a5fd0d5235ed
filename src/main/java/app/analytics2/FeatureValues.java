/*
 * FeatureSourceFactory answers false for all four.
 */
package app.analytics2;

/**
 * Four measurement features that can be switched on by flag.
 */
public interface FeatureValues {
    boolean isFeatureA();

    boolean isFeatureB();

    boolean isFeatureC();

    boolean isFeatureD();
}
