// Stand-in for FirebaseUI's com.firebase.ui.auth.IdpResponse: the outcome the sign-in screen puts in
// its result intent. A success or a cancelled flow carries no error; the app reads only errors.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    static final String EXTRA_ERROR_CODE = "standin_idp_error_code";
    static final String EXTRA_ERROR_MESSAGE = "standin_idp_error_message";
    static final String EXTRA_NAME = "standin_idp_name";

    private final String name;
    private final FirebaseUiException error;

    IdpResponse(String name, FirebaseUiException error) {
        this.name = name;
        this.error = error;
    }

    /** The response in a sign-in result intent, or null when the intent carries none. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return new IdpResponse(null, new FirebaseUiException(
                    resultIntent.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR),
                    resultIntent.getStringExtra(EXTRA_ERROR_MESSAGE)));
        }
        if (resultIntent.hasExtra(EXTRA_NAME)) {
            return new IdpResponse(resultIntent.getStringExtra(EXTRA_NAME), null);
        }
        return null;
    }

    public FirebaseUiException getError() {
        return error;
    }

    public String getDisplayName() {
        return name;
    }
}
