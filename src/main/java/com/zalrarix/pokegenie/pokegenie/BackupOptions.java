package com.zalrarix.pokegenie.pokegenie;

/**
 * What a Dropbox backup uploads and a restore brings back besides the scans; stored as JSON in
 * the app's preferences by DATA_M.saveBackupOptions.
 */
public class BackupOptions {
    public boolean backupNameGenPref = true;
    public boolean backupPokedex = true;
    public boolean restoreNameGenPref = true;
    public boolean restorePokedex = true;

    public BackupOptions() {
    }
}
