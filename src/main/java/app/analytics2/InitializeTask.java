/*
 * Background task that connects the MeasurementClient to its measurement service and sends the
 * initialization call. run chooses which ids to forward, creates the service and stores it on the
 * owner, then reads the local and remote versions of the measurement dynamite module. It passes
 * those versions, together with the ids and params, to initialize. Any exception, including one
 * from a null context, goes to MeasurementClient.handleError instead of being thrown.
 */
package app.analytics2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamite.DynamiteModule;

import common.ContextInfo;

public final class InitializeTask extends BaseTask {

    public final MeasurementClient owner;
    public final String appId;
    public final String origin;
    public final Context context;
    public final Bundle params;

    public InitializeTask(MeasurementClient owner, String appId, String origin, Context context, Bundle params) {
        super(owner, true);
        this.owner = owner;
        this.appId = appId;
        this.origin = origin;
        this.context = context;
        this.params = params;
    }

    @Override
    public final void run() {
        try {
            String appId;
            String origin;
            String tag;
            // When the owner rejects the pair, appId, origin and tag are all sent as null, never
            // partly filled.
            if (MeasurementClient.acceptsIds(this.owner, this.appId, this.origin)) {
                origin = this.origin;
                appId = this.appId;
                tag = MeasurementClient.getTag(this.owner);
            } else {
                tag = null;
                appId = null;
                origin = null;
            }

            Preconditions.checkNotNull(this.context);
            MeasurementClient owner2 = this.owner;
            // Stored on the owner before use so that other tasks, such as ScreenViewTask, read it
            // through getService; a null result is stored too.
            MeasurementClient.setService(owner2, owner2.createService(this.context, true));

            if (MeasurementClient.getService(this.owner) == null) {
                Log.w(MeasurementClient.getTag(this.owner), "Failed to connect to measurement client.");

            } else {
                int remote = DynamiteModule.getRemoteVersion(this.context, "com.google.android.gms.measurement.dynamite");
                int local = DynamiteModule.getLocalVersion(this.context, "com.google.android.gms.measurement.dynamite");
                // Example: remote 12 and local 9 give newer 12 and a true flag, since the remote
                // module is newer; equal versions give false.
                int newer = Math.max(remote, local);
                InitParams initializationData = new InitParams(39065L, newer, local < remote, tag, appId, origin, this.params, ContextInfo.of(this.context));
                Preconditions.checkNotNull(MeasurementClient.getService(this.owner)).initialize(ObjectWrapper.wrap(this.context), initializationData, timestamp);
            }

        } catch (Exception exception) {
            MeasurementClient.handleError(this.owner, exception, true, false);
        }
    }
}
