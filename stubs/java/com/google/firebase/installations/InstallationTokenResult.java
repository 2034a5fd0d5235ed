// Stands in for com.google.firebase.installations.InstallationTokenResult (firebase-installations,
// not served): an auth token of a Firebase installation.
package com.google.firebase.installations;

/**
 * This class lacks Firebase's timestamps and builder.
 */
public abstract class InstallationTokenResult {
    public abstract String getToken();
}
