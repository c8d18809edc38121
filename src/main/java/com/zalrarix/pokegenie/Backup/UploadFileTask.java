/*
 * Uploads one local file to Dropbox on a worker thread; the execute arguments are the local path,
 * then the remote path. doInBackground checks that the file exists, streams it up in a single
 * upload and returns the new file's metadata. Every failure is stored and null returned, and
 * onPostExecute reports the outcome on the main thread.
 */
package com.zalrarix.pokegenie.Backup;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a local file to a Dropbox path in the background, replacing the file there.
 * execute(localPath, dropboxPath).
 */
public class UploadFileTask extends AsyncTask<String, Void, FileMetadata> {
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    public UploadFileTask(Context context, DbxClientV2 dbxClient, Callback callback) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            mCallback.onError(null);
        } else {
            mCallback.onUploadComplete(result);
        }
    }

    @Override
    protected FileMetadata doInBackground(String... params) {
        File localFile = new File(params[0]);
        String remotePath = params[1];
        // A missing file is rejected before any network call, and the message carries only the
        // file name.
        if (!localFile.exists()) {
            mException = new IOException("File not found: " + localFile.getName());
            return null;
        }
        try (InputStream inputStream = new FileInputStream(localFile)) {
            return mDbxClient.files().uploadBuilder(remotePath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
        } catch (DbxException | IOException | RuntimeException e) {
            mException = e;
        }
        return null;
    }
}
