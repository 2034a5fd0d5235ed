/*
 * onBundle stores the reply and opens a one-shot latch. awaitBundle blocks until that happens or
 * until its timeout ends.
 */
package app.analytics2;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.ipc.BinderStub;

/**
 * Waits, for a bounded time, for the bundle the service sends back.
 */
public final class BundleReceiver extends BinderStub implements IBundleCallback {

    public final CountDownLatch received = new CountDownLatch(1);
    public volatile Bundle bundle;

    public BundleReceiver() {
        super("com.google.android.gms.measurement.api.internal.IBundleReceiver");
    }

    @Override
    public void onBundle(Bundle bundle) {
        this.bundle = bundle;
        // The bundle is stored before countDown, so a woken waiter sees it. A later call
        // overwrites the bundle while the latch stays open.
        received.countDown();
    }

    /**
     * The bundle, or null when none came within timeoutMillis.
     */
    public Bundle awaitBundle(long timeoutMillis) {
        try {
            received.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through, returning whatever bundle holds,
            // which may be null.
            Thread.currentThread().interrupt();
        }
        return bundle;
    }
}
