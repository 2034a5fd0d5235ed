package app.installations;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.installations.local.PersistedInstallationEntry;

public class FidUpdateHandler implements InstallationEntryListener {
    public final TaskCompletionSource<String> fidPublisher;

    public FidUpdateHandler(TaskCompletionSource<String> fidPublisher) {
        this.fidPublisher = fidPublisher;
    }

    @Override
    public boolean onEntryChanged(PersistedInstallationEntry entry) {
        // The installation id is published only when the entry is unregistered, registered or
        // errored. Otherwise nothing is published and false is returned.
        if (entry.isUnregistered() || entry.isRegistered() || entry.isErrored()) {
            this.fidPublisher.trySetResult(entry.getFirebaseInstallationId());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onException(Exception e) {
        return false;
    }
}
