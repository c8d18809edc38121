// Stand-in for the Dropbox Android SDK's com.dropbox.core.android.Auth: starts the sign-in
// stand-in (AuthActivity) and reads the token it handed back. Takes the place of the served jar's
// Kotlin class.
package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

public class Auth {
    public static void startOAuth2Authentication(Context context, String appKey) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(AuthActivity.EXTRA_CONSUMER_KEY, appKey);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The access token of the last completed sign-in, or null. */
    public static String getOAuth2Token() {
        Intent data = AuthActivity.result;
        if (data == null) {
            return null;
        }
        String token = data.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
        String secret = data.getStringExtra(AuthActivity.EXTRA_ACCESS_SECRET);
        if (token != null && token.length() > 0 && secret != null && secret.length() > 0) {
            return token;
        }
        return null;
    }

    public static String getUid() {
        Intent data = AuthActivity.result;
        return data == null ? null : data.getStringExtra(AuthActivity.EXTRA_UID);
    }
}
