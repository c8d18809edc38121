package com.zalrarix.pokegenie.Backup;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Fetches the next page of a folder listing from its cursor in the background.
 */
public class ListMoreFolderTask extends ListFolderTask {

    public ListMoreFolderTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient, callback);
    }

    @Override
    protected ListFolderResult list(DbxClientV2 dbxClient, String cursor) throws DbxException {
        return dbxClient.files().listFolderContinue(cursor);
    }
}
