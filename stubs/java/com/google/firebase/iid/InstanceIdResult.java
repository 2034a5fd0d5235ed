// Stands in for Firebase Instance ID's InstanceIdResult (firebase-iid): the token that
// FirebaseInstanceId.getInstanceId() yields.
package com.google.firebase.iid;

/**
 * Firebase's type is an interface that also gives getId().
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
