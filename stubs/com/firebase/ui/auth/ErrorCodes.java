// Stand-in for FirebaseUI's com.firebase.ui.auth.ErrorCodes: the sign-in error codes the app tests.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;
    public static final int ERROR_USER_DISABLED = 12;

    private ErrorCodes() {
    }
}
