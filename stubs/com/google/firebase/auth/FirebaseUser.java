// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser: a local user signed in
// through the FirebaseUI stand-in (com.firebase.ui.auth.AuthUI). Only what the app reads.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String displayName;

    public FirebaseUser(String uid, String displayName) {
        this.uid = uid;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }
}
