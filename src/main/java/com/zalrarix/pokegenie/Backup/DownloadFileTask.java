/*
 * Streams one Dropbox file into a local file on a worker thread and reports through a callback on
 * the main thread. doInBackground first makes sure the parent folder exists, then copies the
 * download into the opened file. Any failure is stored with null returned, and onPostExecute then
 * prefers onError over onDownloadComplete.
 */
package com.zalrarix.pokegenie.Backup;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads a Dropbox file to a local path in the background (parent folders are created).
 * execute(dropboxPath); the callback gets the local file.
 */
public class DownloadFileTask extends AsyncTask<String, Void, File> {
    private final Context mContext;
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private final String mLocalPath;
    private Exception mException;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    public DownloadFileTask(Context context, DbxClientV2 dbxClient, Callback callback, String localPath) {
        mContext = context;
        mDbxClient = dbxClient;
        mCallback = callback;
        mLocalPath = localPath;
    }

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDownloadComplete(result);
        }
    }

    @Override
    protected File doInBackground(String... params) {
        File file = new File(mLocalPath);
        File parent = file.getParentFile();
        // mkdirs is tried only when the path has a parent that is missing. A bare file name has no
        // parent, so it skips the check.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            mException = new IOException("Unable to create folder " + parent.getName());
            return null;
        }
        // Opening the stream creates or truncates the local file before any bytes arrive;
        // try-with-resources closes it whether the download succeeds or throws.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            mDbxClient.files().download(params[0]).download(outputStream);
            return file;
        } catch (DbxException | IOException | RuntimeException e) {
            mException = e;
        }
        return null;
    }
}
