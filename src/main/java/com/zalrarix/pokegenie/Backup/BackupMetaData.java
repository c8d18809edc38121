package com.zalrarix.pokegenie.Backup;

import java.util.Date;

/**
 * The backup's metadata.json (read and written with Gson, dates as BackUpActivity.jsonDateFormat).
 * platform 1 is Android.
 */
public class BackupMetaData {
    public int protocolVersion = 0;
    public int platform = 0;
    public int numScans = 0;
    public int numPokedexImages = 0;
    public Date lastBackupDate;
    public Date lastNameGenDate;
    public Date lastPokedexBackupDate;

    public BackupMetaData() {
    }
}
