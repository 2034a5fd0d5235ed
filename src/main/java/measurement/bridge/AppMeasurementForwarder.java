/*
 * Adapts an AppMeasurement instance to the MeasurementSink interface. Every method passes its
 * arguments unchanged, in the same order, to the wrapped delegate and returns the delegate's
 * result without caching, conversion or extra checks. Behaviour, threading and null handling
 * therefore come entirely from the delegate.
 */
package measurement.bridge;

import android.os.Bundle;

import app.analytics2.AppMeasurement;

import java.util.List;
import java.util.Map;

import measurement.MeasurementSink;

public final class AppMeasurementForwarder implements MeasurementSink {

    /**
     * Set only by the constructor and never replaced, so every call reaches the same instance.
     */
    public final AppMeasurement delegate;

    @Override
    public void logEvent(String eventType, String action, Bundle bundle) {
        delegate.logEvent(eventType, action, bundle);
    }

    @Override
    public void clearConditionalUserProperty(String name) {
        delegate.clearConditionalUserProperty(name);
    }

    @Override
    public void setUserProperty(String domainKey, String property, Bundle data) {
        delegate.setUserProperty(domainKey, property, data);
    }

    @Override
    public List<Bundle> getConditionalUserProperties(String domainKey, String property) {
        return delegate.getConditionalUserProperties(domainKey, property);
    }

    @Override
    public void setConditionalUserProperty(Bundle conditionalValue) {
        delegate.setConditionalUserProperty(conditionalValue);
    }

    @Override
    public long getLastEventTime(){
        return delegate.getLastEventTime();
    }

    @Override
    public int getMaxUserProperties(String appId){
        return delegate.getMaxUserProperties(appId);
    }

    @Override
    public String getAppId(){
        return delegate.getAppId();
    }

    @Override
    public String getAppInstanceId() {
        return delegate.getAppInstanceId();
    }

    @Override
    public Map<String, Object> getUserProperties(String min, String max, boolean privacyFlag) {
        return delegate.getUserProperties(min, max, privacyFlag);
    }

    @Override
    public String getCurrentScreenName(){
        return delegate.getCurrentScreenName();
    }

    @Override
    public void setMeasurementEnabled(String key) {
        delegate.setMeasurementEnabled(key);
    }

    @Override
    public String getGmpAppId() {
        return delegate.getGmpAppId();
    }

    /**
     * The delegate is not checked for null, so a null here surfaces as a NullPointerException on
     * the first forwarded call.
     */
    public AppMeasurementForwarder(AppMeasurement delegate){
        this.delegate = delegate;
    }

}
