/*
 * Runs one Dropbox create-folder-batch request on a worker thread and reports back through a
 * two-method callback. doInBackground makes the call; on any failure it stores the exception and
 * returns null. onPostExecute then runs on the main thread and calls onError when an exception was
 * stored, otherwise onDataLoaded with the launch result.
 */
package com.zalrarix.pokegenie.Backup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderBatchLaunch;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the given Dropbox folders in one batch in the background (folders that exist already
 * are kept). The execute argument is unused.
 */
public class CreateFolderTask extends AsyncTask<String, Void, CreateFolderBatchLaunch> {
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private final List<String> mPaths;
    private Exception mException;

    public interface Callback {
        void onDataLoaded(CreateFolderBatchLaunch result);

        void onError(Exception e);
    }

    public CreateFolderTask(DbxClientV2 dbxClient, Callback callback, List<String> paths) {
        mDbxClient = dbxClient;
        mCallback = callback;
        // Copied so that later changes to the caller's list cannot alter the batch sent from the
        // worker thread.
        mPaths = new ArrayList<>(paths);
    }

    @Override
    protected void onPostExecute(CreateFolderBatchLaunch result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }

    @Override
    protected CreateFolderBatchLaunch doInBackground(String... params) {
        try {
            return mDbxClient.files().createFolderBatch(mPaths);
        } catch (DbxException | RuntimeException e) {
            mException = e;
        }
        return null;
    }
}
