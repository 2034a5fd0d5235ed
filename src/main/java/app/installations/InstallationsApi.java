/*
 * Declares asynchronous access to an installation auth token and installation id.
 */
package app.installations;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationsApi {
    Task<InstallationTokenResult> getAuthToken(boolean forceRefresh);

    Task<String> getFid();
}
