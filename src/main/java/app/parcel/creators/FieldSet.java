/*
 * Immutable holder of five values read from a parcel: a root telemetry configuration, two flags,
 * an int array and an id.
 */
package app.parcel.creators;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

/**
 * The telemetry settings of one connection, as FieldSetCreator reads them from a parcel.
 */
public final class FieldSet {
    public final RootTelemetryConfiguration rootConfiguration;
    public final boolean isForward;
    public final boolean hasMirror;
    public final int[] values;
    public final int cameraConfigId;

    public FieldSet(RootTelemetryConfiguration rootConfiguration, boolean isForward, boolean hasMirror, int[] values, int cameraConfigId) {
        this.rootConfiguration = rootConfiguration;
        this.isForward = isForward;
        this.hasMirror = hasMirror;
        // The array is kept by reference, not copied, so anyone who holds it can still change its
        // contents.
        this.values = values;
        this.cameraConfigId = cameraConfigId;
    }
}
