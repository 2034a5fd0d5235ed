// Stands in for com.google.firebase.installations.local.PersistedInstallationEntry
// (firebase-installations, not served): the stored installation id and how far its registration got.
package com.google.firebase.installations.local;

/**
 * Only the id and the status are held, without Firebase's tokens or builder.
 */
public final class PersistedInstallationEntry {

    /**
     * Firebase's enum also has ATTEMPT_MIGRATION.
     */
    public enum RegistrationStatus { NOT_GENERATED, UNREGISTERED, REGISTERED, REGISTER_ERROR }

    private final String firebaseInstallationId;
    private final RegistrationStatus registrationStatus;

    public PersistedInstallationEntry(String firebaseInstallationId, RegistrationStatus registrationStatus) {
        this.firebaseInstallationId = firebaseInstallationId;
        this.registrationStatus = registrationStatus;
    }

    public String getFirebaseInstallationId() {
        return firebaseInstallationId;
    }

    public boolean isRegistered() {
        return registrationStatus == RegistrationStatus.REGISTERED;
    }

    public boolean isUnregistered() {
        return registrationStatus == RegistrationStatus.UNREGISTERED;
    }

    public boolean isErrored() {
        return registrationStatus == RegistrationStatus.REGISTER_ERROR;
    }
}
