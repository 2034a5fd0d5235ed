/*
 * A pair of callbacks for code that watches the persisted installation entry: one for each new
 * entry, one for each failure.
 */
package app.installations;

import com.google.firebase.installations.local.PersistedInstallationEntry;

/**
 * Told of each change of the stored installation entry, and of failures; returns true once it
 * needs no more calls.
 */
public interface InstallationEntryListener {
    boolean onEntryChanged(PersistedInstallationEntry entry);

    boolean onException(Exception e);
}
