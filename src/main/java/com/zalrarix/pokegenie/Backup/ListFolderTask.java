/*
 * Runs a folder-listing request on a worker thread and reports to the callback on the main thread:
 * onError when an exception was stored, otherwise onDataLoaded. The request itself sits in the
 * overridable list method, so a subclass can swap the call and keep the threading and error
 * handling.
 */
package com.zalrarix.pokegenie.Backup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists a Dropbox folder (first page) in the background. A missing folder is an error.
 */
public class ListFolderTask extends AsyncTask<String, Void, ListFolderResult> {
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);

        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        try {
            return list(mDbxClient, params[0]);
        } catch (DbxException | RuntimeException e) {
            mException = e;
        }
        return null;
    }

    /**
     * Hook for subclasses. path is the first execute argument, passed through unchanged;
     * ListMoreFolderTask reads it as a cursor.
     */
    protected ListFolderResult list(DbxClientV2 dbxClient, String path) throws DbxException {
        return dbxClient.files().listFolder(path);
    }
}
