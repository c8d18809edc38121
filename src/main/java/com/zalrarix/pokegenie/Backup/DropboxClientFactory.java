package com.zalrarix.pokegenie.Backup;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import standin.dropbox.LocalDropboxRequestor;

/**
 * Keeps the one Dropbox client of the signed-in account. Requests go through the local Dropbox
 * stand-in (the Dropbox server is not reachable here).
 */
public class DropboxClientFactory {
    private static DbxClientV2 sDbxClient;
    private static String sToken;

    public static void init(Context context, String accessToken) {
        if (sDbxClient == null || sToken == null || !sToken.equals(accessToken)) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("PokeGenie")
                    .withHttpRequestor(LocalDropboxRequestor.fromSetting(context.getApplicationContext() != null ? context.getApplicationContext() : context))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            sToken = accessToken;
        }
    }

    /** Forgets the client (after unlinking). */
    public static void clear() {
        sDbxClient = null;
        sToken = null;
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Dropbox client not initialized.");
        }
        return sDbxClient;
    }
}
