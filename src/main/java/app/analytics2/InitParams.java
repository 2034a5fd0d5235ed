/*
 * An immutable set of start-up values; every field is fixed in the constructor.
 */
package app.analytics2;

import android.os.Bundle;

/**
 * What the measurement service is started with.
 */
public final class InitParams {
    public final long clientVersion;
    public final int moduleVersion;
    public final boolean remoteIsNewer;
    public final String tag;
    public final String appId;
    public final String origin;
    public final Bundle params;
    public final String contextInfo;

    public InitParams(long clientVersion, int moduleVersion, boolean remoteIsNewer, String tag, String appId, String origin, Bundle params, String contextInfo) {
        this.clientVersion = clientVersion;
        this.moduleVersion = moduleVersion;
        this.remoteIsNewer = remoteIsNewer;
        this.tag = tag;
        this.appId = appId;
        this.origin = origin;
        // The caller's Bundle is kept as the same object, so later changes to it show here.
        this.params = params;
        this.contextInfo = contextInfo;
    }
}
