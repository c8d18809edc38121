/*
 * Deletes one Dropbox path on a worker thread. doInBackground calls deleteV2 with the first
 * execute argument. onPostExecute reports on the main thread: onError if an exception was stored,
 * otherwise onUploadComplete with the delete result.
 */
package com.zalrarix.pokegenie.Backup;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

/**
 * Deletes a Dropbox file or folder in the background.
 */
public class DeleteFileTask extends AsyncTask<String, Void, DeleteResult> {
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploadComplete(DeleteResult result);

        void onError(Exception e);
    }

    public DeleteFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(DeleteResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected DeleteResult doInBackground(String... params) {
        try {
            // Needs at least one execute argument; with none, params[0] throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException catch turns into an
            // onError report.
            return mDbxClient.files().deleteV2(params[0]);
        } catch (DbxException | RuntimeException e) {
            mException = e;
        }
        return null;
    }
}
