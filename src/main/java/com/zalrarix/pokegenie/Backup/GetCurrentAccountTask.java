/*
 * Fetches the linked Dropbox account on a worker thread. A failure is stored rather than thrown,
 * so onPostExecute sends exactly one of onError or onComplete, and onError wins whenever an
 * exception was stored.
 */
package com.zalrarix.pokegenie.Backup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Reads the linked account in the background; the callback runs on the main thread.
 */
public class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onComplete(FullAccount result);

        void onError(Exception e);
    }

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onComplete(account);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        try {
            // Any DbxException or runtime failure leaves the result null and is reported through
            // onError, never through onComplete with null.
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException | RuntimeException e) {
            mException = e;
        }
        return null;
    }
}
