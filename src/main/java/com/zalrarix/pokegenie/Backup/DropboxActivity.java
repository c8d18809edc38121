package com.zalrarix.pokegenie.Backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.android.Auth;
import com.zalrarix.pokegenie.BaseActivity;

/**
 * Base of the screens that use Dropbox: keeps the account's access token and, whenever one is
 * available on resume (also right after the sign-in returned), sets up the client and calls
 * loadData().
 */
public abstract class DropboxActivity extends BaseActivity {
    static final String PREFS_NAME = "dropbox_pref";
    static final String KEY_ACCESS_TOKEN = "access-token";

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
            }
        }
        if (accessToken != null) {
            DropboxClientFactory.init(this, accessToken);
            loadData();
        }
    }

    protected abstract void loadData();

    protected boolean hasToken() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(KEY_ACCESS_TOKEN, null) != null;
    }

    /** Unlinks: forgets the stored token and the client. */
    public void deleteToken() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().remove(KEY_ACCESS_TOKEN).apply();
        DropboxClientFactory.clear();
    }

    /** Opens the Dropbox sign-in; its token is picked up in onResume. scope may be null. */
    public void startOAuth2Authentication(Context context, String appKey, String scope) {
        Auth.startOAuth2Authentication(context, appKey);
    }
}
