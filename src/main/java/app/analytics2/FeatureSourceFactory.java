/*
 * Every field is a final false constant, so each instance answers false to all four features;
 * nothing here reads a flag store.
 */
package app.analytics2;

/**
 * The features' default values, all off; FeatureFlags memoizes one instance.
 */
public final class FeatureSourceFactory implements FeatureValues {
    public final boolean featureA = false;
    public final boolean featureB = false;
    public final boolean featureC = false;
    public final boolean featureD = false;

    @Override
    public boolean isFeatureA() {
        return featureA;
    }

    @Override
    public boolean isFeatureB() {
        return featureB;
    }

    @Override
    public boolean isFeatureC() {
        return featureC;
    }

    @Override
    public boolean isFeatureD() {
        return featureD;
    }
}
