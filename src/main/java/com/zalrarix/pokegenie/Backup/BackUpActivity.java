/*
 * Backs up and restores the app's scan history, scan thumbnails, name-generator settings and
 * pokedex images to a Dropbox account under /Backup, and exports scans as a CSV file. Once the
 * account loads, the /Backup listing and metadata.json set the status text and decide whether the
 * backup and restore buttons become active. Backup and restore are chains of asynchronous steps
 * joined by NetworkHandler callbacks. Each step sets backupProgress or restoreProgress and
 * repaints a progress dialog; on failure it stores its step number in backupError or restoreError
 * and ends the chain. Image transfers compare local and server id sets, then push the differences
 * through shared queues in batches of maxUploadNum. A backup ends by deleting server images that
 * are no longer present locally, and the metadata file is uploaded again after each backed-up
 * section.
 */
package com.zalrarix.pokegenie.Backup;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.applovin.mediation.ads.MaxAdView;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.Rename.RenamePreferences;
import com.zalrarix.pokegenie.Upgrade.RemoveAdManager;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.CreateFolderBatchLaunch;
import com.dropbox.core.v2.files.DeleteResult;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Inherits the token and login helpers it calls (hasToken, deleteToken, startOAuth2Authentication)
 * and the activeBaseDialog field from DropboxActivity. It implements UpgradeManagerCallback
 * because it passes itself to RemoveAdManager as the callback.
 */
public class BackUpActivity extends DropboxActivity implements UpgradeManagerCallback {
    /**
     * Key handed to startOAuth2Authentication when the user taps the login button or starts a
     * backup or restore without a token.
     */
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Largest number of transfers started at once by the batch loops. A queue of 120 images runs
     * as rounds of 50, 50 and 20, and each round starts only after the previous one has fully
     * reported.
     */
    static int maxUploadNum = 50;
    /**
     * Format version written into a new metadata object. A downloaded metadata.json with a higher
     * protocolVersion shows an update prompt, and the backup and restore buttons are then never
     * enabled.
     */
    static int protocolVersion = 1;
    /**
     * Date pattern given to each Gson parser in this class: a date and time joined by a literal T,
     * followed by a numeric zone offset.
     */
    public static String jsonDateFormat =  "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Settings-screen switches; setup binds them so that each toggle writes to DATA_M
     * backupOptions and saves at once.
     */
    Switch nameGenSwitch = null;
    Switch pokedexSwitch = null;
    /**
     * Set when metadata.json exists but cannot be parsed. It switches the status lines to the
     * invalid-file message and still lets restore open its options. A successful scan-data backup
     * clears it.
     */
    boolean metaDataError = false;

    /**
     * Tracks Wi-Fi changes; its getHasWifi decides whether a warning dialog comes before a backup
     * or restore. It is registered in onCreate and unregistered in onDestroy.
     */
    WifiReceiver receiver;

    /**
     * Server image ids, meaning the file names under /Backup/scan_thumb and /Backup/pokedex
     * without .jpg. They are refilled by a listing before each comparison with the local ids.
     */
    HashSet<String> allImageIdsServer;
    HashSet<String> allPokedexIdsServer;
    /**
     * Work queues shared by the batch loops. They are wrapped with Collections.synchronizedList in
     * onCreate. imageAddQueue serves both uploads and downloads, and failedImages collects one
     * round's failures before they are re-queued.
     */
    List<String> imageAddQueue;
    List<DeleteImageObject> imageDeleteQueue;
    List<String> failedImages;
    /**
     * Batch counters shared by the upload, download and delete loops. curUploadNum counts the
     * callbacks of the current round against totalUploadNum, so two loops running together would
     * mix their counts. failedCount goes up once per failed round for uploads and downloads, and
     * once per failed file for deletions.
     */
    int failedCount = 0;
    int curUploadNum = 0;
    int totalUploadNum = 0;
    /**
     * Latest transfer exception, handed to the chain's handler when a round ends with failures.
     */
    Exception lastException;

    /**
     * Backup step from 0 to 6: 1 scan images, 2 scan data, 3 name-generator settings, 4 pokedex
     * images, 5 removing unused server images, 6 finished. updateBackupModalText reads it to tick
     * the earlier lines and animate the current one.
     */
    int backupProgress;
    /**
     * Feed the "(done/total)" suffix in the progress dialogs. imageAddProgress counts successful
     * transfers or deletions, and imageTotalCount holds the queue size when the phase began.
     */
    int imageAddProgress;
    int imageTotalCount;
    /**
     * Set only when updateBackupText finds a lastBackupDate; restorePressed checks it.
     */
    boolean backupFound = false;
    /**
     * Parsed metadata, or a default created by updateBackupText. Its dates and counts change after
     * each backup section and are uploaded as /Backup/metadata.json.
     */
    BackupMetaData backupMetaData;
    /**
     * Root views of the open progress dialogs. While null, the matching update*ModalText method
     * returns at once; the close buttons reset them to null.
     */
    RelativeLayout backupModalLayout = null;
    RelativeLayout restoreModalLayout = null;
    /**
     * Step number at which the backup failed, numbered like backupProgress; 0 means no error.
     */
    int backupError;
    /**
     * Persisted under backupRestoredBefore in Poke_Genie_pref. While false, beginBackup and
     * beginRestore ask for confirmation first.
     */
    boolean backupRestoredBefore = false;

    /**
     * Shows the remove-ads purchase offer that backup and CSV export fall back to while ads are
     * on.
     */
    RemoveAdManager removeAdsManager = null;
    boolean removeAdsShown = false;

    /**
     * Restore step from 0 to 5: 1 scan images, 2 scan data, 3 name-generator settings, 4 pokedex
     * images, 5 finished. restoreError holds the failed step number, or 0.
     */
    int restoreProgress;
    int restoreError;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_up);

        // Same padding removal as removeAdViews, applied up front when ads are already disabled.
        if (DATA_M.getM().disableAds) {
            //No Ads
            ScrollView scrollView = findViewById(R.id.backup_scrollview);
            scrollView.setPadding(0, 0, 0, 0);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("backup_screen", null);

        removeAdsManager = new RemoveAdManager(this, this);

        // The receiver must exist before backupWithNetworkCheck or restoreWithNetworkCheck runs,
        // since both call getHasWifi on it; onDestroy unregisters it.
        receiver = new WifiReceiver(this);
        IntentFilter filter = new IntentFilter();
        // Wi-Fi supplicant connection-change broadcasts are the only action in the filter.
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        registerReceiver(receiver, filter);

        SharedPreferences sharedPref = getSharedPreferences("Poke_Genie_pref", Context.MODE_PRIVATE);
        // Loads the flag that decides whether the first-time confirmations appear.
        backupRestoredBefore = sharedPref.getBoolean("backupRestoredBefore", false);

        // The sets and queues are created before any listing or batch callback can fill them.
        allImageIdsServer = new HashSet<>();
        allPokedexIdsServer = new HashSet<>();
        imageAddQueue =  Collections.synchronizedList(new ArrayList<String>());
        imageDeleteQueue = Collections.synchronizedList(new ArrayList<DeleteImageObject>());
        failedImages = Collections.synchronizedList(new ArrayList<String>());

        // Account name and backup status start INVISIBLE, keeping their layout space, until
        // loadData and updateBackupText fill them.
        TextView acountText = findViewById(R.id.acount_text);
        acountText.setVisibility(View.INVISIBLE);

        TextView backUpText = findViewById(R.id.backup_text);
        backUpText.setVisibility(View.INVISIBLE);

        TextView scanText = findViewById(R.id.scan_text);
        scanText.setVisibility(View.INVISIBLE);

        // Setting labels are capped at the screen width minus 80dp.
        int width = GFun.getScreenWidth() - GFun.dp2px(getResources(), 80);
        TextView nameGenText = findViewById(R.id.name_gen_setting_text);
        nameGenText.setMaxWidth(width);

        TextView pokedexText = findViewById(R.id.pokedex_setting_text);
        pokedexText.setMaxWidth(width);

        boolean loggedIn = hasToken();

        // Both action labels start grey and have no click listeners; enableBackupRestore colours
        // them and attaches the handlers after the metadata check.
        TextView backUpButtonText = findViewById(R.id.back_up_text);
        backUpButtonText.setTextColor(GFun.getColorC(R.color.md_grey_500, this));

        TextView retoreButtonText = findViewById(R.id.restore_text);
        retoreButtonText.setTextColor(GFun.getColorC(R.color.md_grey_500, this));

        TextView logOutText = findViewById(R.id.logout_text);
        logOutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout deletes the stored token and clears AuthActivity.result so the old
                // sign-in result is not read back, then shows the logged-out layout.
                BackUpActivity.this.deleteToken();
                AuthActivity.result = null; //reset result so dropbox wont retrive the token
                BackUpActivity.this.updateLogoutUI();
            }
        });

        Button loginButton = findViewById(R.id.login_dropbox_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackUpActivity.this.loginInToDropbox();
            }
        });

        // Without a stored token, only the login button is shown.
        if (!loggedIn) {
            updateLogoutUI();
        }

        setTitle(R.string.Backup_Restore);

        // While RaidQueueManager holds a saved raid context, a blocking message replaces the whole
        // backup screen.
        if (RaidQueueManager.manager().saveRaidContext != null) {
            TextView textView = findViewById(R.id.blocker_text);
            textView.setVisibility(View.VISIBLE);

            ScrollView scrollView = findViewById(R.id.backup_scrollview);
            scrollView.setVisibility(View.GONE);
        }

        // Binds the option switches and the CSV row; this needs the views inflated by
        // setContentView above.
        setup();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The info menu supplies the instructions item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.info_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The instructions item opens a general dialog with the backup and restore explanation.
        if (id == R.id.instructions) {
            showGeneralModal(getString(R.string.Backup_Restore), getString(R.string.backup_restore_instructions));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the two backup-option switches from DATA_M backupOptions and saves the options on each
     * toggle. It also wires the CSV export row to shareCSV.
     */
    void setup() {
        nameGenSwitch = findViewById(R.id.bk_name_gen_switch);
        nameGenSwitch.setChecked(DATA_M.getM().backupOptions.backupNameGenPref);

        pokedexSwitch = findViewById(R.id.bk_pokedex_switch);
        pokedexSwitch.setChecked(DATA_M.getM().backupOptions.backupPokedex);

        nameGenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Option changes are saved right away, so later backups and the progress dialog
                // read the new value.
                DATA_M.getM().backupOptions.backupNameGenPref = isChecked;
                DATA_M.getM().saveBackupOptions();
            }
        });

        pokedexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DATA_M.getM().backupOptions.backupPokedex = isChecked;
                DATA_M.getM().saveBackupOptions();
            }
        });

        LinearLayout csvLayout = findViewById(R.id.bk_csv);
        csvLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackUpActivity.this.shareCSV();
            }
        });
    }


    @Override
    protected boolean hasAds() { //override function to enable ads
        return true;
    }

    @Override
    public void upgradeFinished(int upgradeResult) {
        this.removeAdsMenu();
    }

    //*** action menu
    public void removeAdViews() {
        //ads setup
        ScrollView scrollView = findViewById(R.id.backup_scrollview);
        scrollView.setPadding(0, 0, 0, 0);
    }

    void removeAdsMenu() {
        // Drops the scroll padding, then destroys the shared banner held by DATA_M and clears both
        // DATA_M references, hiding the ad background.
        removeAdViews();

        MaxAdView maxAdView = DATA_M.getM().maxAdView;
        if (maxAdView != null) {
            maxAdView.destroy();
            maxAdView.setVisibility(View.GONE);
        }
        DATA_M.getM().maxAdView = null;
        DATA_M.getM().maxBackgroundView = null;

        LinearLayout adbackground = findViewById(R.id.adbackground);
        adbackground.setVisibility(View.GONE);

    }

    //********** End Action Menu ***********


    void updateBackupText() {
        // Creates a default metadata object when none was downloaded or parsing failed, so later
        // backup steps always have an object to fill and upload. Platform is set to 1.
        if (backupMetaData == null) {
            backupMetaData = new BackupMetaData();
            backupMetaData.protocolVersion = protocolVersion;
            backupMetaData.platform = 1;
        }

        TextView backUpText = findViewById(R.id.backup_text);
        TextView scanText = findViewById(R.id.scan_text);

        // No lastBackupDate means no scan backup exists yet, or the file was unreadable when
        // metaDataError is set; the scan-count line is removed in both cases.
        if (backupMetaData.lastBackupDate == null) {

            if (metaDataError) {
                backUpText.setText("Invalid metadata file.");
            } else {
                backUpText.setText(getString(R.string.no_backup_found));
            }

            scanText.setVisibility(View.GONE);
            backUpText.setVisibility(View.VISIBLE);
        } else {
            // Medium date with short time, in the device locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT);
            String dateString = dateFormat.format(backupMetaData.lastBackupDate);

            backUpText.setText(String.format("%s: %s", getString(R.string.backup_date), dateString));
            scanText.setText(String.format("%s: %s", getString(R.string.num_scans), backupMetaData.numScans));

            scanText.setVisibility(View.VISIBLE);
            backUpText.setVisibility(View.VISIBLE);
            // Only this branch sets backupFound, which lets restorePressed open the restore
            // options.
            backupFound = true;
        }
    }

    void updateLogoutUI() {
        // Logged-out layout: hides the account, option sections and status lines, and shows only
        // the login button.
        LinearLayout nameGenLayout = findViewById(R.id.bk_name_gen);
        LinearLayout pokedexLayout = findViewById(R.id.bk_pokedex_images);
        LinearLayout accountLayout = findViewById(R.id.account_section);
        Button loginDropbox = findViewById(R.id.login_dropbox_button);
        TextView backUpText = findViewById(R.id.backup_text);
        TextView scanText = findViewById(R.id.scan_text);

        accountLayout.setVisibility(View.GONE);
        pokedexLayout.setVisibility(View.GONE);
        nameGenLayout.setVisibility(View.GONE);
        loginDropbox.setVisibility(View.VISIBLE);
        backUpText.setVisibility(View.GONE);
        scanText.setVisibility(View.GONE);
    }

    @Override
    protected void loadData() {
        // Fetches the account details. On success it reveals the logged-in sections, keeps the
        // status lines invisible until the metadata arrives, shows the display name and then
        // starts the metadata check.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                LinearLayout nameGenLayout = findViewById(R.id.bk_name_gen);
                LinearLayout pokedexLayout = findViewById(R.id.bk_pokedex_images);
                LinearLayout accountLayout = findViewById(R.id.account_section);
                Button loginDropbox = findViewById(R.id.login_dropbox_button);
                TextView backUpText = findViewById(R.id.backup_text);
                TextView scanText = findViewById(R.id.scan_text);

                accountLayout.setVisibility(View.VISIBLE);
                pokedexLayout.setVisibility(View.VISIBLE);
                nameGenLayout.setVisibility(View.VISIBLE);
                loginDropbox.setVisibility(View.GONE);
                backUpText.setVisibility(View.INVISIBLE);
                scanText.setVisibility(View.INVISIBLE);

                String name = result.getName().getDisplayName();
                TextView acountText = findViewById(R.id.acount_text);
                acountText.setVisibility(View.VISIBLE);
                acountText.setText(String.format("%s: %s", getString(R.string.account), name));

                getBackupMetadata();

            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
                displayDropboxError(e);
            }
        }).execute();
    }

    void loginInToDropbox() {
        startOAuth2Authentication(this, APP_KEY, null);
    }

    /**
     * Lists /Backup and looks for metadata.json. If the file is found, it is downloaded and
     * parsed. If it is absent, or the listing fails (for example when the folder does not exist),
     * the screen shows no backup and the buttons are enabled.
     */
    void getBackupMetadata() {
        ListFolderTask.Callback callback = new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                List<Metadata> entries = result.getEntries();
                Log.v("pgTest", String.format("meta data %s", entries));

                FileMetadata fileMetadata = null;
                for (int i = 0; i < entries.size(); i++) {
                    Metadata metaData = entries.get(i);
                    if (metaData instanceof FileMetadata) {
                        FileMetadata fileData = (FileMetadata) metaData;
                        // Exact, case-sensitive match on the display path; the first match ends
                        // the search.
                        if (fileData.getPathDisplay().equals("/Backup/metadata.json")) {
                            fileMetadata = fileData;
                            break;
                        }
                    }
                }

                if (fileMetadata != null) {
                    downloadMetaData(fileMetadata);
                } else {
                    updateBackupText();
                    enableBackupRestore();
                }
            }

            @Override
            public void onError(Exception e) {
                updateBackupText();
                enableBackupRestore();
            }
        };

        new ListFolderTask(DropboxClientFactory.getClient(), callback).execute("/Backup");
    }

    /**
     * Attaches the click handlers and colours the labels green and red. Until this runs, tapping
     * either button does nothing.
     */
    void enableBackupRestore() {
        LinearLayout backupButton = findViewById(R.id.backup_button);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackUpActivity.this.backupPressed();
            }
        });

        LinearLayout restoreButton = findViewById(R.id.restore_button);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackUpActivity.this.restorePressed();
            }
        });

        TextView backUpButtonText = findViewById(R.id.back_up_text);
        backUpButtonText.setTextColor(GFun.getColorC(R.color.md_green, this));

        TextView retoreButtonText = findViewById(R.id.restore_text);
        retoreButtonText.setTextColor(GFun.getColorC(R.color.md_red, this));
    }

    void backupPressed() {
        // Backup requires ads to be disabled; otherwise the remove-ads offer appears instead.
        if (!DATA_M.getM().disableAds) {
            showRemoveAds();
            return;
        }

        // Without a token the user is sent to login first.
        if (!hasToken()) {
            loginInToDropbox();
        } else {
            beginBackup();
        }
    }

    void restorePressed() {
        // Restore continues when a backup date was found or the metadata failed to parse. With
        // neither, an alert says no backup exists.
        if (!backupFound && !metaDataError) {
            GFun.displayAlertDialog(getString(R.string.no_backup_found), this);
        } else {
            if (!hasToken()) {
                loginInToDropbox();
            } else {
                showRestoreOptionsModal();
            }
        }
    }

    /**
     * Shared failure ending for a backup. It logs the failed stage to analytics, repaints the
     * dialog with the red cross, reveals the close button, makes the dialog cancelable and removes
     * the keep-screen-on flag set by backUpToDropbox.
     */
    void finishBackupError() {

        Bundle bundle = new Bundle();
        bundle.putString("stage", String.format("%d", backupError));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("backup_error", bundle);

        updateBackupModalText();
        if (this.backupModalLayout != null) {
            ImageButton closeButton = this.backupModalLayout.findViewById(R.id.close_button);
            closeButton.setVisibility(View.VISIBLE);
        }
        if (this.activeBaseDialog != null) {
            this.activeBaseDialog.setCancelable(true);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void displayDropboxError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null exception leaves the dialog with an empty message.
        String errorString = "";
        if (e != null) {
            errorString = e.getLocalizedMessage();
        }
        builder.setTitle(getString(R.string.dropbox_error))
                .setMessage(errorString)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    /**
     * Last backup step. It deletes the server images queued by startBackup and
     * startBackupPokedexImages; counters restart so "(n/m)" follows the deletions, e.g. 3 scan
     * plus 2 pokedex deletions show (n/5).
     */
    void finishBackup() {
        backupProgress = 5;
        updateBackupModalText();

        imageTotalCount = imageDeleteQueue.size();
        imageAddProgress = 0;
        starDeleteImage(new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (!success) {
                    // A failed deletion round ends the backup with error 5, after the data itself
                    // has already been uploaded.
                    displayDropboxError(e);
                    backupError = 5;
                    finishBackupError();
                    return;
                }


                // Step 6 makes updateBackupModalText tick each visible line and show the finished
                // message.
                backupProgress = 6;

                updateBackupModalText();
                // Once a backup or restore completes, the first-time confirmations are no longer
                // shown.
                backupRestoredBefore = true;
                saveBackupRestoreBefore();

                if (backupModalLayout != null) {
                    ImageButton closeButton = backupModalLayout.findViewById(R.id.close_button);
                    closeButton.setVisibility(View.VISIBLE);
                }

                if (activeBaseDialog != null) {
                    activeBaseDialog.setCancelable(true);
                }
                // Refreshes the main status lines with the new lastBackupDate and scan count.
                updateBackupText();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(BackUpActivity.this);
                mFirebaseAnalytics.logEvent("backup_finished", null);
            }
        });
    }

    void beginBackup() {
        // First-time users see the instructions and must confirm; if a backup already exists, an
        // overwrite warning is added to the message. Later runs go straight to the network check.
        if (!backupRestoredBefore) {
            String message = getString(R.string.backup_restore_instructions);
            if (backupFound) {
                message = String.format("%s\n\n%s", message, getString(R.string.backup_waring_overwrite));
            }
            final AlertDialog.Builder alertDialog;
            // API 21 and newer use the app's dialog theme.
            if (Build.VERSION.SDK_INT >= 21) {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this, R.style.poke_genie_dialog_theme);
            } else {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this);
            }
            alertDialog.setMessage(message)
                    .setTitle(R.string.Backup_Restore)
                    .setPositiveButton(getString(R.string.backup_now), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BackUpActivity.this.backupWithNetworkCheck();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .show();
        } else {
            backupWithNetworkCheck();
        }
    }

    void beginRestore() {
        // Same confirmation pattern as beginBackup, using the restore overwrite message instead of
        // the instructions.
        if (!backupRestoredBefore) {
            String message = getString(R.string.restore_waring_overwrite);
            final AlertDialog.Builder alertDialog;

            if (Build.VERSION.SDK_INT >= 21) {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this, R.style.poke_genie_dialog_theme);
            } else {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this);
            }
            alertDialog.setMessage(message)
                    .setTitle(R.string.Backup_Restore)
                    .setPositiveButton(getString(R.string.restore_from_backup), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BackUpActivity.this.restoreWithNetworkCheck();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .show();
        } else {
            restoreWithNetworkCheck();
        }
    }

    /**
     * Completion callback for the network wrappers and the chain steps. On failure it carries the
     * task's exception, or lastException for batch loops.
     */
    public interface NetworkHandler {
        void finished(boolean success, Exception e);
    }

    void testing() {
    }

    //********** Network Wrapper **********

    void createFolders(List<String> paths, NetworkHandler hander) {
        // Creates every path in one batch task and reports through hander, which may be null.
        CreateFolderTask.Callback callback = new CreateFolderTask.Callback() {
            @Override
            public void onDataLoaded(CreateFolderBatchLaunch result) {
                Log.v("pgTest", String.format("folder created %s", result));
                if (hander != null) {
                    hander.finished(true, null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (hander != null) {
                    hander.finished(false, e);
                }
            }
        };

        new CreateFolderTask(DropboxClientFactory.getClient(), callback, paths).execute("");
    }

    /**
     * Makes sure /Backup and its two image folders exist; backUpToDropbox lists and uploads only
     * after this call succeeds.
     */
    void createDropboxFolders(NetworkHandler hander) {
        List<String> paths = new ArrayList<>();
        paths.add("/Backup");
        paths.add("/Backup/scan_thumb");
        paths.add("/Backup/pokedex");

        createFolders(paths, hander);
    }

    /**
     * Fills filesArray with image ids. A file counts when its display path contains containString
     * and its name ends in .jpg; its last path segment without the extension is added, so
     * /Backup/scan_thumb/abc.jpg gives abc. Further pages continue in listMoreFolders with the
     * same set and handler, and the handler fires once, after the last page.
     */
    void listFolders(String path, HashSet<String> filesArray, String containString, NetworkHandler handler) {
        // The set is cleared before the first page so that stale ids from an earlier run cannot
        // remain.
        filesArray.clear();

        ListFolderTask.Callback callback = new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                List<Metadata> entries = result.getEntries();
                Log.v("pgTest", String.format("meta data %s", entries));

                for (int i = 0; i < entries.size(); i++) {
                    Metadata metaData = entries.get(i);
                    if (metaData instanceof FileMetadata) {
                        FileMetadata fileData = (FileMetadata) metaData;
                        String pathStr = fileData.getPathDisplay();
                        if (pathStr.contains(containString)) {
                            String[] strComponents = pathStr.split("/");
                            String tempPathStr = strComponents[strComponents.length - 1];
                            if (tempPathStr.endsWith(".jpg")) {
                                // Strips the four characters of ".jpg".
                                tempPathStr = tempPathStr.substring(0, tempPathStr.length() - 4);
                                filesArray.add(tempPathStr);
                            }
                        }
                    }
                }

                // When more pages remain, the cursor is followed instead of reporting completion.
                if (result.getHasMore()) {
                    listMoreFolders(result.getCursor(), filesArray, containString, handler);
                } else {
                    if (handler != null) {
                        handler.finished(true, null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // A failure on any page reports false and leaves the set partly filled.
                if (handler != null) {
                    handler.finished(false, e);
                }
            }
        };

        new ListFolderTask(DropboxClientFactory.getClient(), callback).execute(path);
    }

    /**
     * Fetches a continuation page with the same filtering as listFolders. It adds to the set
     * without clearing it and recurses while the server reports more pages.
     */
    void listMoreFolders(String cursor, HashSet<String> filesArray, String containString, NetworkHandler handler) {
        ListMoreFolderTask.Callback callback = new ListMoreFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                List<Metadata> entries = result.getEntries();
                Log.v("pgTest", String.format("meta data %s", entries));

                for (int i = 0; i < entries.size(); i++) {
                    Metadata metaData = entries.get(i);
                    if (metaData instanceof FileMetadata) {
                        FileMetadata fileData = (FileMetadata) metaData;
                        String pathStr = fileData.getPathDisplay();
                        if (pathStr.contains(containString)) {
                            String[] strComponents = pathStr.split("/");
                            String tempPathStr = strComponents[strComponents.length - 1];
                            if (tempPathStr.endsWith(".jpg")) {
                                tempPathStr = tempPathStr.substring(0, tempPathStr.length() - 4);
                                filesArray.add(tempPathStr);
                            }
                        }
                    }
                }

                if (result.getHasMore()) {
                    listMoreFolders(result.getCursor(), filesArray, containString, handler);
                } else {
                    if (handler != null) {
                        handler.finished(true, null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (handler != null) {
                    handler.finished(false, e);
                }
            }
        };

        new ListMoreFolderTask(DropboxClientFactory.getClient(), callback).execute(cursor);
    }

    /**
     * Refreshes allImageIdsServer from /Backup/scan_thumb; the "/scan_thumb/" filter keeps only
     * files inside that folder.
     */
    void getScanThumbList(NetworkHandler handler) {
        String path = "/Backup/scan_thumb";
        allImageIdsServer.clear();
        listFolders(path, allImageIdsServer, "/scan_thumb/", handler);
    }

    /**
     * Refreshes allPokedexIdsServer from /Backup/pokedex in the same way.
     */
    void getPokedexThumbList(NetworkHandler handler) {
        String path = "/Backup/pokedex";
        allPokedexIdsServer.clear();
        listFolders(path, allPokedexIdsServer, "/pokedex/", handler);
    }

    /**
     * Deletes one server file; the task's result and error map onto hander.
     */
    private void deleteFile(String filePath, NetworkHandler hander) {
        DeleteFileTask.Callback callback = new DeleteFileTask.Callback() {
            @Override
            public void onUploadComplete(DeleteResult result) {
                if (hander != null) {
                    hander.finished(true, null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (hander != null) {
                    hander.finished(false, e);
                }
            }
        };

        new DeleteFileTask(this, DropboxClientFactory.getClient(), callback).execute(filePath);
    }

    /**
     * Uploads the local file at localPath to servicePath; success and failure map onto hander.
     */
    private void uploadFile(String localPath, String servicePath, NetworkHandler hander) {
        UploadFileTask.Callback callback = new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result) {
                if (hander != null) {
                    hander.finished(true, null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (hander != null) {
                    hander.finished(false, e);
                }
            }
        };

        new UploadFileTask(this, DropboxClientFactory.getClient(), callback).execute(localPath, servicePath);

    }

    /**
     * Downloads servicePath into localPath and reports only success or failure, without the
     * downloaded file.
     */
    private void downloadFile(String servicePath, String localPath, NetworkHandler hander) {
        DownloadFileTask.Callback callback = new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                if (hander != null) {
                    hander.finished(true, null);
                }
            }

            @Override
            public void onError(Exception e) {
                if (hander != null) {
                    hander.finished(false, e);
                }
            }
        };


        new DownloadFileTask(this, DropboxClientFactory.getClient(), callback, localPath).execute(servicePath);
    }

    /**
     * Variant that hands the downloaded File to the caller's own callback; the metadata parsing
     * uses it.
     */
    private void downloadFileCustom(String servicePath, String localPath, DownloadFileTask.Callback callback) {
        new DownloadFileTask(this, DropboxClientFactory.getClient(), callback, localPath).execute(servicePath);
    }

    /**
     * Downloads metadata.json into the local file scanMetadataPath and parses it with
     * jsonDateFormat. A missing, empty or unparsable file leaves backupMetaData null, sets
     * metaDataError and shows an alert; updateBackupText then puts a default object in its place.
     */
    private void downloadMetaData(FileMetadata filemMeta) {
        DownloadFileTask.Callback callback = new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                if (result != null) {
                    String jsonString = DATA_M.getM().readString(result);

                    Log.v("pgTest", String.format("data string %s", jsonString));

                    Gson gsonFormat = new GsonBuilder()
                            .setDateFormat(jsonDateFormat)
                            .create();
                    // isValidString keeps Gson away from empty content. A JsonSyntaxException is
                    // printed and leaves backupMetaData unchanged.
                    if (GFun.isValidString(jsonString)) {
                        try {
                            backupMetaData = gsonFormat.fromJson(jsonString, BackupMetaData.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                }

                if (backupMetaData == null) {
                    GFun.displayAlertDialog("Invalid metadata file.", BackUpActivity.this);
                    metaDataError = true;
                }

                // A backup written by a newer protocol stops here: the update prompt appears and
                // the buttons stay inactive. In every other case, including a failed parse, the
                // status text is filled and the buttons are enabled.
                if (backupMetaData != null && backupMetaData.protocolVersion > protocolVersion) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.Please_Update), getString(R.string.protocal_mismatch), BackUpActivity.this);
                } else {
                    updateBackupText();
                    enableBackupRestore();
                }
            }

            @Override
            public void onError(Exception e) {
                // After a download error the buttons are not enabled, so backup and restore stay
                // unavailable on this screen.
                displayDropboxError(e);
                updateBackupText();
            }
        };

        File metadataFile = new File(getFilesDir(), "scanMetadataPath");
        String localPath = metadataFile.getAbsolutePath();

        // Downloads by the lower-case path from the listing entry into the same local file that
        // uploadBackupMetadata uploads from.
        downloadFileCustom(filemMeta.getPathLower(), localPath, callback);
    }

    /**
     * Downloads queued image ids in rounds of at most maxUploadNum. Each round takes its ids off
     * the queue and starts all of their transfers. When the round's last callback arrives, any
     * failures go back on the queue and the handler gets false; otherwise the next round starts.
     * For example, 70 ids with 2 failures in the first round of 50 leave 22 queued and report
     * failure.
     */
    void startDownloadingImages(boolean isPokedex, NetworkHandler hander) {

        // An empty queue is the base case: reached after the last clean round, or at once when
        // nothing needs transferring.
        if (this.imageAddQueue.size() <= 0) {
            hander.finished(true, null);
            return;
        }


        failedImages.clear();
        curUploadNum = 0;
        // A round ends when curUploadNum reaches this count, e.g. 20 when only 20 ids remain.
        totalUploadNum = Math.min(this.imageAddQueue.size(), maxUploadNum); //ensure total number of upload within max

        for (int i = 0; i < maxUploadNum; i++) {
            if (this.imageAddQueue.size() == 0) {
                break;
            }

            // Ids leave the queue when their transfer starts; only failed ones return to it.
            final String imageId = imageAddQueue.get(0);
            imageAddQueue.remove(0);

            downloadImageFromDropbox(imageId, isPokedex, new NetworkHandler() {
                @Override
                public void finished(boolean success, Exception e) {
                    // Only successful downloads advance the counter; a failed id is kept with the
                    // latest exception until the round ends.
                    boolean finished = true;
                    if (success) {
                        imageAddProgress += 1;
                        BackUpActivity.this.updateRestoreModalText();
                    } else {
                        failedImages.add(imageId);
                        lastException = e;
                    }

                    curUploadNum += 1;
                    // The round's last callback decides between re-queueing and reporting failure,
                    // or starting the next round.
                    if (curUploadNum >= totalUploadNum) {

                        // Failed ids are put back so that a later call can retry them, but this
                        // chain stops by reporting failure to hander.
                        if (failedImages.size() > 0) {
                            imageAddQueue.addAll(failedImages);
                            failedImages.clear();
                            finished = false;
                            failedCount++;
                            hander.finished(false, lastException);
                        }

                        if (finished) {
                            startDownloadingImages(isPokedex, hander); //continue download
                        }
                    }

                }
            });
        }
    }

    /**
     * Same round structure as startDownloadingImages, but it uploads from the app's imageDir and
     * repaints the backup dialog instead.
     */
    void startUploadingImage(boolean isPokedex, NetworkHandler hander) {

        if (this.imageAddQueue.size() <= 0) {
            hander.finished(true, null);
            return;
        }


        // failedImages and the round counters are reset for each round; failedCount is not.
        failedImages.clear();
        curUploadNum = 0;
        totalUploadNum = Math.min(this.imageAddQueue.size(), maxUploadNum); //ensure total number of upload within max

        for (int i = 0; i < maxUploadNum; i++) {
            if (this.imageAddQueue.size() == 0) {
                break;
            }

            final String imageId = imageAddQueue.get(0);
            imageAddQueue.remove(0);

            saveImageToDropbox(imageId, isPokedex, new NetworkHandler() {
                @Override
                public void finished(boolean success, Exception e) {
                    boolean finished = true;
                    if (success) {
                        imageAddProgress += 1;
                        BackUpActivity.this.updateBackupModalText();
                    } else {
                        failedImages.add(imageId);
                        lastException = e;
                    }

                    curUploadNum += 1;
                    if (curUploadNum >= totalUploadNum) {

                        if (failedImages.size() > 0) {
                            imageAddQueue.addAll(failedImages);
                            failedImages.clear();
                            finished = false;
                            failedCount++;
                            hander.finished(false, lastException);
                        }

                        if (finished) {
                            startUploadingImage(isPokedex, hander); //continue upload
                        }
                    }

                }
            });
        }
    }

    /**
     * Deletes queued server images in rounds of at most maxUploadNum; each entry's isPokedex flag
     * picks the folder. Unlike the add loops, failed deletions are not re-queued. A round with any
     * failure reports false, and the rest of the queue stays as it is. failedCount restarts at 0
     * each round.
     */
    void starDeleteImage(NetworkHandler hander) {

        if (this.imageDeleteQueue.size() <= 0) {
            hander.finished(true, null);
            return;
        }

        curUploadNum = 0;
        failedCount = 0;
        totalUploadNum = Math.min(this.imageDeleteQueue.size(), maxUploadNum); //ensure total number of upload within max

        for (int i = 0; i < maxUploadNum; i++) {
            if (this.imageDeleteQueue.size() == 0) {
                break;
            }

            // Each entry carries its own folder flag, so scan and pokedex deletions can share one
            // queue.
            DeleteImageObject deleteImageObject = imageDeleteQueue.get(0);

            final String imageId = deleteImageObject.imageId;
            boolean isPokedex = deleteImageObject.isPokedex;
            imageDeleteQueue.remove(0);

            deleteImageToDropbox(imageId, isPokedex, new NetworkHandler() {
                @Override
                public void finished(boolean success, Exception e) {
                    boolean finished = true;
                    if (success) {
                        imageAddProgress += 1;
                        BackUpActivity.this.updateBackupModalText();
                    } else {
                        lastException = e;
                        failedCount += 1;
                    }

                    curUploadNum += 1;
                    if (curUploadNum >= totalUploadNum) {

                        // Any failed deletion in the round stops the loop here, even though later
                        // entries are still queued.
                        if (failedCount > 0) {
                            finished = false;
                            hander.finished(false, lastException);
                        }

                        if (finished) {
                            starDeleteImage(hander); //continue delete
                        }
                    }

                }
            });
        }
    }


    //**** End Network Wrapper

    //********* Modal View ***********
    public void showBackupModal() {
        // Opens the backup progress dialog, 30dp narrower than the screen and height set to wrap
        // content. backupModalLayout and activeBaseDialog keep references so the chain can repaint
        // it and the finishing methods can reveal the close button.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int width = (int) (GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), 30));
        int height = (int) WindowManager.LayoutParams.WRAP_CONTENT;

        // Inflate the XML layout in a View object
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.backup_modal, null);
        backupModalLayout = rl;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be dismissed until finishBackup or finishBackupError makes it
        // cancelable and shows the close button.
        dialog.setCancelable(false);

        //listen to close button
        ImageButton button = rl.findViewById(R.id.close_button);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing backupModalLayout stops later repaints from touching the dismissed
                // view.
                if (BackUpActivity.this.activeBaseDialog != null) {
                    BackUpActivity.this.activeBaseDialog.dismiss();
                    BackUpActivity.this.activeBaseDialog = null;
                    BackUpActivity.this.backupModalLayout = null;
                }
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialog.setContentView(rl);
        // Starts from the dialog's current window attributes and overrides only width and height.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = height;

        dialog.show();
        dialog.getWindow().setAttributes(params);

        this.activeBaseDialog = dialog;


        // First paint, showing the step values set by backUpToDropbox.
        updateBackupModalText();
    }

    /**
     * Restore counterpart of showBackupModal, using restoreModalLayout and repainting through
     * updateRestoreModalText.
     */
    public void showRestoreModal() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int width = (int) (GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), 30));
        int height = (int) WindowManager.LayoutParams.WRAP_CONTENT;

        // Inflate the XML layout in a View object
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.restore_modal, null);
        restoreModalLayout = rl;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        //listen to close button
        ImageButton button = rl.findViewById(R.id.close_button);
        button.setVisibility(View.INVISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BackUpActivity.this.activeBaseDialog != null) {
                    BackUpActivity.this.activeBaseDialog.dismiss();
                    BackUpActivity.this.activeBaseDialog = null;
                    BackUpActivity.this.restoreModalLayout = null;
                }
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialog.setContentView(rl);
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = height;

        dialog.show();
        dialog.getWindow().setAttributes(params);

        this.activeBaseDialog = dialog;


        updateRestoreModalText();
    }

    /**
     * Restore options dialog. It shows each backed-up section (scans, name-generator settings,
     * pokedex images) with its date and count, edits the restore switches and starts the restore.
     * It reads backupMetaData directly; updateBackupText has created that object before
     * enableBackupRestore made the restore button active. Unlike the progress dialogs, this one
     * stays cancelable.
     */
    public void showRestoreOptionsModal() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int width = (int) (GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), 30));
        int height = (int) WindowManager.LayoutParams.WRAP_CONTENT;


        // Inflate the XML layout in a View object
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.restore_options_modal, null);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView title = rl.findViewById(R.id.pokedex_title_text);
        title.setText(GFun.capitalizeFully(getString(R.string.pokedex_images)));

        //update max text width
        int width_temp = GFun.getScreenWidth() - GFun.dp2px(getResources(), 150);
        TextView text1 = rl.findViewById(R.id.name_gen_text);
        text1.setMaxWidth(width_temp);

        TextView text2 = rl.findViewById(R.id.pokedex_text);
        text2.setMaxWidth(width_temp);

        //setup last update text
        TextView backupText = rl.findViewById(R.id.backup_text);
        TextView scanText = rl.findViewById(R.id.scan_text);

        // Same status logic as updateBackupText, applied to this dialog's own text views.
        if (backupMetaData.lastBackupDate == null) {
            if (metaDataError) {
                backupText.setText("Invalid metadata file.");
            } else {
                backupText.setText(getString(R.string.no_backup_found));
            }
            scanText.setVisibility(View.GONE);
            backupText.setVisibility(View.VISIBLE);
        } else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT);
            String dateString = dateFormat.format(backupMetaData.lastBackupDate);

            backupText.setText(String.format("%s: %s", getString(R.string.backup_date), dateString));
            scanText.setText(String.format("%s: %s", getString(R.string.num_scans), backupMetaData.numScans));

            scanText.setVisibility(View.VISIBLE);
            backupText.setVisibility(View.VISIBLE);
        }

        TextView backupText2 = rl.findViewById(R.id.backup_text_2);

        // The name-generator section has a date line only, with no count.
        if (backupMetaData.lastNameGenDate == null) {
            if (metaDataError) {
                backupText2.setText("Invalid metadata file.");
            } else {
                backupText2.setText(getString(R.string.no_backup_found));
            }
            backupText2.setVisibility(View.VISIBLE);
        } else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT);
            String dateString = dateFormat.format(backupMetaData.lastNameGenDate);

            backupText2.setText(String.format("%s: %s", getString(R.string.backup_date), dateString));
            backupText2.setVisibility(View.VISIBLE);
        }

        TextView backupText3 = rl.findViewById(R.id.backup_text_3);
        TextView scanText3 = rl.findViewById(R.id.scan_text_3);

        // The pokedex section shows its date and the numPokedexImages count.
        if (backupMetaData.lastPokedexBackupDate == null) {
            if (metaDataError) {
                backupText3.setText("Invalid metadata file.");
            } else {
                backupText3.setText(getString(R.string.no_backup_found));
            }
            scanText3.setVisibility(View.GONE);
            backupText3.setVisibility(View.VISIBLE);
        } else {
            DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT);
            String dateString = dateFormat.format(backupMetaData.lastPokedexBackupDate);

            backupText3.setText(String.format("%s: %s", getString(R.string.backup_date), dateString));
            scanText3.setText(String.format("%s: %s", getString(R.string.num_images), backupMetaData.numPokedexImages));

            scanText3.setVisibility(View.VISIBLE);
            backupText3.setVisibility(View.VISIBLE);
        }


        // These local switches hide the fields of the same name; they edit the restore options,
        // not the backup ones.
        Switch nameGenSwitch = rl.findViewById(R.id.rs_name_gen_switch);
        nameGenSwitch.setChecked(DATA_M.getM().backupOptions.restoreNameGenPref);

        Switch pokedexSwitch = rl.findViewById(R.id.rs_pokedex_switch);
        pokedexSwitch.setChecked(DATA_M.getM().backupOptions.restorePokedex);

        nameGenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DATA_M.getM().backupOptions.restoreNameGenPref = isChecked;
                DATA_M.getM().saveBackupOptions();
            }
        });

        pokedexSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DATA_M.getM().backupOptions.restorePokedex = isChecked;
                DATA_M.getM().saveBackupOptions();
            }
        });


        ImageButton button = rl.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BackUpActivity.this.activeBaseDialog != null) {
                    BackUpActivity.this.activeBaseDialog.dismiss();
                    BackUpActivity.this.activeBaseDialog = null;
                }
            }
        });

        Button redoreButton = rl.findViewById(R.id.restore_button);
        redoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options dialog is dismissed before beginRestore, so activeBaseDialog can
                // point at the restore progress dialog later.
                if (BackUpActivity.this.activeBaseDialog != null) {
                    BackUpActivity.this.activeBaseDialog.dismiss();
                    BackUpActivity.this.activeBaseDialog = null;
                }
                BackUpActivity.this.beginRestore();
            }
        });

        dialog.setContentView(rl);
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = height;

        dialog.show();
        dialog.getWindow().setAttributes(params);
        this.activeBaseDialog = dialog;

        updateBackupModalText();
    }

    /**
     * Repaints the six step lines from backupProgress and backupError. The line whose step equals
     * backupError gets a red cross. With no error, the current step shows grey dots or, for image
     * steps, a counter. Steps before backupProgress get a green tick. For example, progress 4,
     * error 0 and 12 of 30 pokedex images done ticks the first three lines and shows "(12/30)" on
     * the pokedex line.
     */
    void updateBackupModalText() {
        if (this.backupModalLayout == null) {
            return;
        }

        TextView scanImages = backupModalLayout.findViewById(R.id.scan_images);
        TextView scanData = backupModalLayout.findViewById(R.id.scan_data);
        TextView nameGen = backupModalLayout.findViewById(R.id.name_gen);
        TextView pokedex = backupModalLayout.findViewById(R.id.pokedex);
        TextView removeImages = backupModalLayout.findViewById(R.id.remove_images);
        TextView backupFinish = backupModalLayout.findViewById(R.id.backup_finish);

        scanImages.setVisibility(View.INVISIBLE);
        scanData.setVisibility(View.INVISIBLE);

        // Lines for disabled options are GONE. The others start INVISIBLE, so unreached steps keep
        // their place in the layout.
        if (DATA_M.getM().backupOptions.backupNameGenPref) {
            nameGen.setVisibility(View.INVISIBLE);
        } else {
            nameGen.setVisibility(View.GONE);
        }

        if (DATA_M.getM().backupOptions.backupPokedex) {
            pokedex.setVisibility(View.INVISIBLE);
        } else {
            pokedex.setVisibility(View.GONE);
        }

        removeImages.setVisibility(View.INVISIBLE);
        backupFinish.setVisibility(View.INVISIBLE);

        String status = getString(R.string.backup_scan_images);
        if (backupError == 1) {
            scanImages.setText(addX(status));
            scanImages.setVisibility(View.VISIBLE);
            scanImages.setTextColor(GFun.getColorC(R.color.md_red, this));
        } else if (backupError == 0 && backupProgress == 1) {
            String str = "";
            // Once the first image is done, the dots are replaced by a counter such as "(12/30)".
            if (imageAddProgress > 0) {
                str = String.format("%s (%d/%d)", status, imageAddProgress, imageTotalCount);
            } else {
                str = addProgress(status);
            }
            scanImages.setText(str);
            scanImages.setVisibility(View.VISIBLE);
            scanImages.setTextColor(GFun.getColorC(R.color.text_grey, this));
        } else if (backupProgress > 1) {
            scanImages.setText(addCheck(status));
            scanImages.setVisibility(View.VISIBLE);
            scanImages.setTextColor(GFun.getColorC(R.color.md_green, this));
        }

        status = getString(R.string.backup_scan_data);
        if (backupError == 2) {
            scanData.setText(addX(status));
            scanData.setVisibility(View.VISIBLE);
            scanData.setTextColor(GFun.getColorC(R.color.md_red, this));
        } else if (backupError == 0 && backupProgress == 2) {
            String str = "";
            str = addProgress(status);
            scanData.setText(str);
            scanData.setVisibility(View.VISIBLE);
            scanData.setTextColor(GFun.getColorC(R.color.text_grey, this));
        } else if (backupProgress > 2) {
            scanData.setText(addCheck(status));
            scanData.setVisibility(View.VISIBLE);
            scanData.setTextColor(GFun.getColorC(R.color.md_green, this));
        }

        status = getString(R.string.backup_name_generator_settings);
        if (DATA_M.getM().backupOptions.backupNameGenPref) {
            if (backupError == 3) {
                nameGen.setText(addX(status));
                nameGen.setVisibility(View.VISIBLE);
                nameGen.setTextColor(GFun.getColorC(R.color.md_red, this));
            } else if (backupError == 0 && backupProgress == 3) {
                String str = "";
                str = addProgress(status);
                nameGen.setText(str);
                nameGen.setVisibility(View.VISIBLE);
                nameGen.setTextColor(GFun.getColorC(R.color.text_grey, this));
            } else if (backupProgress > 3) {
                nameGen.setText(addCheck(status));
                nameGen.setVisibility(View.VISIBLE);
                nameGen.setTextColor(GFun.getColorC(R.color.md_green, this));
            }
        }

        status = getString(R.string.backup_pokedex_images);
        if (DATA_M.getM().backupOptions.backupPokedex) {
            if (backupError == 4) {
                pokedex.setText(addX(status));
                pokedex.setVisibility(View.VISIBLE);
                pokedex.setTextColor(GFun.getColorC(R.color.md_red, this));
            } else if (backupError == 0 && backupProgress == 4) {
                String str = "";
                if (imageAddProgress > 0) {
                    str = String.format("%s (%d/%d)", status, imageAddProgress, imageTotalCount);
                } else {
                    str = addProgress(status);
                }
                pokedex.setText(str);
                pokedex.setVisibility(View.VISIBLE);
                pokedex.setTextColor(GFun.getColorC(R.color.text_grey, this));
            } else if (backupProgress > 4) {
                pokedex.setText(addCheck(status));
                pokedex.setVisibility(View.VISIBLE);
                pokedex.setTextColor(GFun.getColorC(R.color.md_green, this));
            }
        }

        status = getString(R.string.remove_unused_images);
        if (backupError == 5) {
            removeImages.setText(addX(status));
            removeImages.setVisibility(View.VISIBLE);
            removeImages.setTextColor(GFun.getColorC(R.color.md_red, this));
        } else if (backupError == 0 && backupProgress == 5) {
            String str = "";
            if (imageAddProgress > 0) {
                str = String.format("%s (%d/%d)", status, imageAddProgress, imageTotalCount);
            } else {
                str = addProgress(status);
            }
            removeImages.setText(str);
            removeImages.setVisibility(View.VISIBLE);
            removeImages.setTextColor(GFun.getColorC(R.color.text_grey, this));
        } else if (backupProgress > 5) {
            removeImages.setText(addCheck(status));
            removeImages.setVisibility(View.VISIBLE);
            removeImages.setTextColor(GFun.getColorC(R.color.md_green, this));
        }

        status = getString(R.string.backup_finished);
        // The finished line needs step 6, with backupError at 0 or 5.
        if (backupError == 0 || backupError == 5) {
            if (backupProgress >= 6) {
                backupFinish.setText(addCheck(status));
                backupFinish.setVisibility(View.VISIBLE);
                backupFinish.setTextColor(GFun.getColorC(R.color.md_green, this));
            }
        }
    }

    /**
     * Restore counterpart with five lines driven by restoreProgress and restoreError; the same
     * cross, dots and tick rules apply.
     */
    void updateRestoreModalText() {
        if (this.restoreModalLayout == null) {
            return;
        }

        TextView scanImages = restoreModalLayout.findViewById(R.id.scan_images);
        TextView scanData = restoreModalLayout.findViewById(R.id.scan_data);
        TextView nameGen = restoreModalLayout.findViewById(R.id.name_gen);
        TextView pokedex = restoreModalLayout.findViewById(R.id.pokedex);
        TextView restoreFinish = restoreModalLayout.findViewById(R.id.restore_finish);

        scanImages.setVisibility(View.INVISIBLE);
        scanData.setVisibility(View.INVISIBLE);

        if (DATA_M.getM().backupOptions.restoreNameGenPref) {
            nameGen.setVisibility(View.INVISIBLE);
        } else {
            nameGen.setVisibility(View.GONE);
        }

        if (DATA_M.getM().backupOptions.restorePokedex) {
            pokedex.setVisibility(View.INVISIBLE);
        } else {
            pokedex.setVisibility(View.GONE);
        }

        restoreFinish.setVisibility(View.INVISIBLE);

        String status = getString(R.string.restore_scan_images);
        if (restoreError == 1) {
            scanImages.setText(addX(status));
            scanImages.setVisibility(View.VISIBLE);
            scanImages.setTextColor(GFun.getColorC(R.color.md_red, this));
        } else if (restoreError == 0 && restoreProgress == 1) {
            String str = "";
            if (imageAddProgress > 0) {
                str = String.format("%s (%d/%d)", status, imageAddProgress, imageTotalCount);
            } else {
                str = addProgress(status);
            }
            scanImages.setText(str);
            scanImages.setVisibility(View.VISIBLE);
            scanImages.setTextColor(GFun.getColorC(R.color.text_grey, this));
        } else if (restoreProgress > 1) {
            scanImages.setText(addCheck(status));
            scanImages.setVisibility(View.VISIBLE);
            scanImages.setTextColor(GFun.getColorC(R.color.md_green, this));
        }

        status = getString(R.string.restore_scan_data);
        if (restoreError == 2) {
            scanData.setText(addX(status));
            scanData.setVisibility(View.VISIBLE);
            scanData.setTextColor(GFun.getColorC(R.color.md_red, this));
        } else if (restoreError == 0 && restoreProgress == 2) {
            String str = "";
            str = addProgress(status);
            scanData.setText(str);
            scanData.setVisibility(View.VISIBLE);
            scanData.setTextColor(GFun.getColorC(R.color.text_grey, this));
        } else if (restoreProgress > 2) {
            scanData.setText(addCheck(status));
            scanData.setVisibility(View.VISIBLE);
            scanData.setTextColor(GFun.getColorC(R.color.md_green, this));
        }

        status = getString(R.string.restore_name_generator_settings);
        if (DATA_M.getM().backupOptions.restoreNameGenPref) {
            if (restoreError == 3) {
                nameGen.setText(addX(status));
                nameGen.setVisibility(View.VISIBLE);
                nameGen.setTextColor(GFun.getColorC(R.color.md_red, this));
            } else if (restoreError == 0 && restoreProgress == 3) {
                String str = "";
                str = addProgress(status);
                nameGen.setText(str);
                nameGen.setVisibility(View.VISIBLE);
                nameGen.setTextColor(GFun.getColorC(R.color.text_grey, this));
            } else if (restoreProgress > 3) {
                nameGen.setText(addCheck(status));
                nameGen.setVisibility(View.VISIBLE);
                nameGen.setTextColor(GFun.getColorC(R.color.md_green, this));
            }
        }

        status = getString(R.string.restore_pokedex_images);
        if (DATA_M.getM().backupOptions.restorePokedex) {
            if (restoreError == 4) {
                pokedex.setText(addX(status));
                pokedex.setVisibility(View.VISIBLE);
                pokedex.setTextColor(GFun.getColorC(R.color.md_red, this));
            } else if (restoreError == 0 && restoreProgress == 4) {
                String str = "";
                if (imageAddProgress > 0) {
                    str = String.format("%s (%d/%d)", status, imageAddProgress, imageTotalCount);
                } else {
                    str = addProgress(status);
                }
                pokedex.setText(str);
                pokedex.setVisibility(View.VISIBLE);
                pokedex.setTextColor(GFun.getColorC(R.color.text_grey, this));
            } else if (restoreProgress > 4) {
                pokedex.setText(addCheck(status));
                pokedex.setVisibility(View.VISIBLE);
                pokedex.setTextColor(GFun.getColorC(R.color.md_green, this));
            }
        }

        status = getString(R.string.restore_finished);
        if (restoreError == 0) {
            // Shown once finishRestore sets step 5 without an earlier error.
            if (restoreProgress >= 5) {
                restoreFinish.setText(addCheck(status));
                restoreFinish.setVisibility(View.VISIBLE);
                restoreFinish.setTextColor(GFun.getColorC(R.color.md_green, this));
            }
        }
    }

    //********** End Modal View ********

    //********* Utility functions **************

    private class DeleteImageObject {
        /**
         * Queue entry for a server image to delete; isPokedex selects /Backup/pokedex over
         * /Backup/scan_thumb.
         */
        String imageId;
        boolean isPokedex;
    }

    /**
     * Collects the id of each pokedex image present locally. It covers species numbers 1 to
     * totalNumPokemon inclusive and their other forms, and removes "pokedex_" so the ids match the
     * server file names built by saveImageToDropbox.
     */
    HashSet<String> generateAllPokedexIds() {
        HashSet<String> results = new HashSet<String>();
        for (int i = 1; i <= DATA_M.getM().totalNumPokemon(); i++) {
            PokemonObject pokemonObject = DATA_M.getM().pokemonByNumberIndex(i);
            if (DATA_M.getM().hasPokedexImage(pokemonObject.pokeNum, pokemonObject.form)) {
                String str = DATA_M.getM().pokedexImageId(pokemonObject.pokeNum, pokemonObject.form);
                str = str.replace("pokedex_", "");
                results.add(str);
            }
            if (pokemonObject.otherForms != null) {
                for (PokemonObject tempObject : pokemonObject.otherForms) {
                    if (DATA_M.getM().hasPokedexImage(tempObject.pokeNum, tempObject.form)) {
                        String str = DATA_M.getM().pokedexImageId(tempObject.pokeNum, tempObject.form);
                        str = str.replace("pokedex_", "");
                        results.add(str);
                    }
                }
            }
        }

        return results;
    }

    //*********** Networking stuff *********

    void downloadImageFromDropbox(String imageId, boolean isPokedex, NetworkHandler hander) {

        new ContextWrapper(this);
        // Downloads go into the tempImage folder under getFilesDir, not the live image folder;
        // moveAlImagesFromTempFolder brings them in after the data is applied. Scan thumbnails are
        // cached as i_<id>.jpg and pokedex images as pokedex_<id> with no extension.
        File tempFolder = new File(getFilesDir(), "tempImage");
        File cacheFile = null;

        String filePath = "";

        if (isPokedex) {
            String tempName = String.format("pokedex_%s", imageId);
            cacheFile = new File(tempFolder, tempName);
            filePath = String.format("/Backup/pokedex/%s.jpg", imageId);
        } else {
            String tempName = String.format("i_%s.jpg", imageId);
            cacheFile = new File(tempFolder, tempName);
            filePath = String.format("/Backup/scan_thumb/%s.jpg", imageId);
        }

        String localPath = cacheFile.getAbsolutePath();

        downloadFile(filePath, localPath, hander);
    }

    void saveImageToDropbox(String imageId, boolean isPokedex, NetworkHandler hander) {
        // Uploads from the app's private imageDir using the same local names as the download
        // cache. Both kinds end up on the server as <id>.jpg.
        ContextWrapper contextWrapper = new ContextWrapper(this);
        File rootDirectory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);

        File localFile = null;
        String filePath = "";
        if (isPokedex) {
            String localName = String.format("pokedex_%s", imageId);
            localFile = new File(rootDirectory, localName);
            filePath = String.format("/Backup/pokedex/%s.jpg", imageId);
        } else {
            String localName = String.format("i_%s.jpg", imageId);
            localFile = new File(rootDirectory, localName);
            filePath = String.format("/Backup/scan_thumb/%s.jpg", imageId);
        }

        String localPath = localFile.getAbsolutePath();

        uploadFile(localPath, filePath, hander);
    }

    void deleteImageToDropbox(String imageId, boolean isPokedex, NetworkHandler hander) {
        ContextWrapper contextWrapper = new ContextWrapper(this);
        File rootDirectory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);

        // Maps an id to its server path in the folder chosen by isPokedex and deletes that file.
        String filePath = "";
        if (isPokedex) {
            filePath = String.format("/Backup/pokedex/%s.jpg", imageId);
        } else {
            filePath = String.format("/Backup/scan_thumb/%s.jpg", imageId);
        }

        deleteFile(filePath, hander);
    }

    void backupScanData(NetworkHandler hander) {
        // Writes the current scan results with saveTempScanData, then uploads the local file
        // tempScanDataPath as /Backup/scan_data.json.
        ArrayList<ScanResultObject> scanArray = new ArrayList<>();
        scanArray.addAll(DATA_M.getM().scanResultsDict.values());
        DATA_M.getM().saveTempScanData(scanArray);

        String localPath = new File(getFilesDir(), "tempScanDataPath").getAbsolutePath();
        String filePath = "/Backup/scan_data.json";

        uploadFile(localPath, filePath, hander);
    }

    void restoreScanData(NetworkHandler hander) {
        ArrayList<ScanResultObject> scanArray = new ArrayList<>();
        scanArray.addAll(DATA_M.getM().scanResultsDict.values());
        DATA_M.getM().saveTempScanData(scanArray);

        // Downloads /Backup/scan_data.json into tempScanDataPath, the file that
        // restoreScanDataToFile parses next.
        String filePath = "/Backup/scan_data.json";
        String localPath = new File(getFilesDir(), "tempScanDataPath").getAbsolutePath();

        downloadFile(filePath, localPath, hander);
    }

    /**
     * Backup step 3. It uploads the renamePref file as name_generator_settings.json, stamps
     * lastNameGenDate and uploads the metadata, then moves on to pokedex images or the deletion
     * step. Any failure ends the backup with error 3.
     */
    void backupNameGenSettings() {
        backupProgress = 3;
        updateBackupModalText();

        File nameGenFile = new File(getFilesDir(), "renamePref");
        String jsonData = DATA_M.getM().readString(nameGenFile);


        String localPath = nameGenFile.getAbsolutePath();
        String filePath = "/Backup/name_generator_settings.json";

        uploadFile(localPath, filePath, new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    backupMetaData.lastNameGenDate = new Date();
                    uploadBackupMetadata(new NetworkHandler() {
                        @Override
                        public void finished(boolean success, Exception e) {
                            if (success) {
                                if (DATA_M.getM().backupOptions.backupPokedex) {
                                    backupPokedexImages();
                                } else {
                                    finishBackup();
                                }
                            } else {
                                displayDropboxError(e);
                                backupError = 3;
                                finishBackupError();
                            }
                        }
                    });
                } else {
                    displayDropboxError(e);
                    backupError = 3;
                    finishBackupError();
                }
            }
        });
    }

    /**
     * Restore step 3. It downloads the settings into tempNameGenPath, parses them as
     * RenamePreferences, then installs and saves them before pokedex images or the finish. A
     * download or parse failure ends the restore with error 3.
     */
    void restoreNameGenSettings() {
        restoreProgress = 3;
        updateRestoreModalText();

        File filesDir = getFilesDir();
        File tempFile = new File(filesDir, "tempNameGenPath");

        String filePath = "/backup/name_generator_settings.json";
        String localPath = tempFile.getAbsolutePath();

        downloadFile(filePath, localPath, new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (!success) {
                    displayDropboxError(e);
                    restoreError = 3;
                    finishRestoreError();
                } else {
                    //parse nameGen data
                    File filesDir = BackUpActivity.this.getFilesDir();
                    File tempFile = new File(filesDir, "tempNameGenPath");

                    String jsonData = DATA_M.getM().readString(tempFile);
                    RenamePreferences renamePreferences = null;
                    boolean parseSuccess = false;

                    // Only null is checked here. Gson returns null for empty input, and that fails
                    // the renamePreferences check below.
                    if (jsonData != null) {
                        try {
                            Gson gson = new GsonBuilder()
                                    .setDateFormat(jsonDateFormat)
                                    .create();
                            renamePreferences = gson.fromJson(jsonData, RenamePreferences.class);
                            if (renamePreferences != null) {
                                DATA_M.getM().renamePreferences = renamePreferences;
                                // The parsed preferences get their recommended blocks set up with
                                // the context before they are saved.
                                DATA_M.getM().renamePreferences.setupRecommendedBlocks(DATA_M.getM().getContext());

                                DATA_M.getM().saveRenamePref();
                                parseSuccess = true;
                            }
                        } catch (Exception e1) {
                        }
                    }

                    // Any exception from Gson or the setup lands in the empty catch and leaves
                    // parseSuccess false, which ends the restore with an alert.
                    if (parseSuccess) {
                        if (DATA_M.getM().backupOptions.restorePokedex) {
                            restorePokedexImages();
                        } else {
                            finishRestore();
                        }
                    } else {
                        GFun.displayAlertDialog("Error parsing name generator settings file.", BackUpActivity.this);
                        restoreError = 3;
                        finishRestoreError();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the server pokedex list before comparing. A listing failure ends the backup with
     * error 4; step 4 itself is set only once the comparison runs.
     */
    void backupPokedexImages() {
        getPokedexThumbList(new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    startBackupPokedexImages();
                } else {
                    displayDropboxError(e);
                    backupError = 4;
                    finishBackupError();
                }
            }
        });
    }

    /**
     * Restore step 4: refreshes the server pokedex list, then compares and downloads.
     */
    void restorePokedexImages() {
        restoreProgress = 4;
        updateRestoreModalText();

        getPokedexThumbList(new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    startRestorePokedexImages();
                } else {
                    displayDropboxError(e);
                    restoreError = 4;
                    finishRestoreError();
                }
            }
        });
    }

    /**
     * Compares local pokedex ids with the server. Server-only ids are queued for deletion and
     * local-only ids are uploaded; ids in pokedexChangeId are uploaded again even when the server
     * has them. For example, local {a,b,c}, server {b,c,d} and changed {b} give uploads {a,b} and
     * deletion {d}.
     */
    void startBackupPokedexImages() {
        HashSet<String> allCurrentIds = this.generateAllPokedexIds();

        // Counted before the upload, so the metadata records the number of local images, not the
        // number uploaded.
        int pokedex_Count = allCurrentIds.size();

        //check what ids needs to be add, check what ids needs to be deleted
        HashSet<String> curInterestion = new HashSet<>(allCurrentIds);
        curInterestion.retainAll(this.allPokedexIdsServer);

        HashSet<String> serverOnly = new HashSet<>(this.allPokedexIdsServer);
        for (String str: curInterestion) {
            serverOnly.remove(str);
        }

        HashSet<String> curOnly = new HashSet<>(allCurrentIds);
        for(String str: curInterestion) {
            curOnly.remove(str);
        }
        //include recently changed pokedex images, except those scheduled for deletion
        if (DATA_M.getM().pokedexChangeId != null && DATA_M.getM().pokedexChangeId.size() > 0) {
            curOnly.addAll(DATA_M.getM().pokedexChangeId);
            for (String str: serverOnly) {
                curOnly.remove(str);
            }
        }


        // The delete queue is not cleared here. It still holds the scan deletions from
        // startBackup, and finishBackup processes both.
        for (String str: serverOnly) {
            DeleteImageObject obj = new DeleteImageObject();
            obj.imageId = str;
            obj.isPokedex = true;
            imageDeleteQueue.add(obj);
        }

        // The add queue and counters are reset so the upload loop and the "(n/m)" text start from
        // this phase's list.
        this.imageAddQueue.clear();
        this.imageAddQueue.addAll(curOnly);
        this.imageAddProgress = 0;
        this.imageTotalCount = curOnly.size();
        this.failedCount = 0;

        backupProgress = 4;
        updateBackupModalText();

        startUploadingImage(true, new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    backupMetaData.lastPokedexBackupDate = new Date();
                    backupMetaData.numPokedexImages = pokedex_Count;
                    uploadBackupMetadata(new NetworkHandler() {
                        @Override
                        public void finished(boolean success, Exception e) {
                            if (success) {
                                // After a confirmed upload, the change list is cleared because
                                // those images are now on the server.
                                DATA_M.getM().backedupBefore = true;
                                DATA_M.getM().saveBackedupBefore();
                                DATA_M.getM().clearPokedexChangeId();
                                finishBackup();
                            } else {
                                displayDropboxError(e);
                                backupError = 4;
                                finishBackupError();
                            }
                        }
                    });
                } else {
                    displayDropboxError(e);
                    backupError = 4;
                    finishBackupError();
                }
            }
        });
    }

    void backUpToDropbox() {
        // Starts a backup run. The screen stays on until a finishing method clears the flag. The
        // run resets progress and error, opens the dialog at step 1, creates the folders, lists
        // the server thumbnails and then compares.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("backup_start", null);

        backupProgress = 0;
        backupError = 0;
        showBackupModal();

        backupProgress = 1;
        updateBackupModalText();

        //create folder
        createDropboxFolders(new NetworkHandler() {
            // Folder creation and thumbnail listing both count as step 1, so either failure shows
            // error 1.
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {

                    //get thumbnail list from dropbox
                    getScanThumbList(new NetworkHandler() {
                        @Override
                        public void finished(boolean success, Exception e) {
                            if (success) {
                                //start backup
                                startBackup();
                            } else {
                                displayDropboxError(e);
                                backupError = 1;
                                finishBackupError();
                            }
                        }
                    });
                } else {
                    displayDropboxError(e);
                    backupError = 1;
                    finishBackupError();
                }
            }
        });
    }

    /**
     * Backup steps 1 and 2. It compares local scan image ids with the server using the same set
     * arithmetic as startBackupPokedexImages, without the change list. It queues server-only
     * thumbnails for deletion and uploads the local-only ones, then uploads the scan data and the
     * metadata.
     */
    void startBackup() {
        // Each run rebuilds the delete queue from scratch before adding the scan deletions.
        imageDeleteQueue.clear(); //reset delete queue

        DATA_M.getM().deleteAllTempImages();

        final HashSet<String> allCurrentIds = DATA_M.getM().allImageIds();

        //check what ids needs to be add, check what ids needs to be deleted
        HashSet<String> curInterestion = new HashSet<>(allCurrentIds);
        curInterestion.retainAll(this.allImageIdsServer);

        HashSet<String> serverOnly = new HashSet<>(this.allImageIdsServer);
        for (String str: curInterestion) {
            serverOnly.remove(str);
        }

        HashSet<String> curOnly = new HashSet<>(allCurrentIds);
        for(String str: curInterestion) {
            curOnly.remove(str);
        }

        for (String str: serverOnly) {
            DeleteImageObject obj = new DeleteImageObject();
            obj.imageId = str;
            obj.isPokedex = false;
            imageDeleteQueue.add(obj);
        }

        this.imageAddQueue.clear();
        this.imageAddQueue.addAll(curOnly);
        this.imageAddProgress = 0;
        this.imageTotalCount = curOnly.size();
        this.failedCount = 0;

        startUploadingImage(false, new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    backupProgress = 2;
                    updateBackupModalText();
                    backupScanData(new NetworkHandler() {
                        @Override
                        public void finished(boolean success, Exception e) {
                            if (success) {
                                // lastBackupDate and numScans change only after the scan data
                                // reached the server. metaDataError is cleared because a valid
                                // metadata file is about to be uploaded.
                                BackUpActivity.this.backupMetaData.lastBackupDate = new Date();
                                BackUpActivity.this.backupMetaData.numScans = DATA_M.getM().scanResultsDict.size();
                                metaDataError = false;
                                uploadBackupMetadata(new NetworkHandler() {
                                    @Override
                                    public void finished(boolean success, Exception e) {
                                        if (success) {
                                            // The next step depends on the options: name-generator
                                            // settings first, else pokedex images, else the
                                            // deletion step.
                                            if (DATA_M.getM().backupOptions.backupNameGenPref) {
                                                backupNameGenSettings();
                                            } else if (DATA_M.getM().backupOptions.backupPokedex) {
                                                backupPokedexImages();
                                            } else {
                                                finishBackup();
                                            }
                                        } else {
                                            displayDropboxError(e);
                                            backupError = 2;
                                            finishBackupError();
                                        }
                                    }
                                });
                            } else {
                                displayDropboxError(e);
                                backupError = 2;
                                finishBackupError();
                            }
                        }
                    });
                } else {
                    displayDropboxError(e);
                    backupError = 1;
                    finishBackupError();
                }
            }
        });
    }

    void restoreFromBackup() {
        // Starts a restore run, mirroring backUpToDropbox but without creating folders.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("restore_start", null);

        restoreProgress = 0;
        restoreError = 0;
        showRestoreModal();

        restoreProgress = 1;
        updateRestoreModalText();

        //get thumbnail list from dropbox
        getScanThumbList(new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    //start restore
                    startRestore();
                } else {
                    displayDropboxError(e);
                    restoreError = 1;
                    finishRestoreError();
                }
            }
        });
    }

    /**
     * Downloads server thumbnails that are missing locally and not yet in the temp folder, then
     * fetches and applies the scan data. For example, local {a,b}, server {b,c,d} and a temp
     * folder holding i_c download only {d}. The ids both sides share are passed on to
     * restoreScanDataToFile.
     */
    void startRestore() {
        final HashSet<String> allCurrentIds = DATA_M.getM().allImageIds();

        //check what ids needs to be add, check what ids needs to be deleted
        HashSet<String> curInterestion = new HashSet<>(allCurrentIds);
        curInterestion.retainAll(this.allImageIdsServer);

        HashSet<String> serverOnly = new HashSet<>(this.allImageIdsServer);
        for (String str: curInterestion) {
            serverOnly.remove(str);
        }

        //skip images already downloaded into the temp folder
        for (String str: DATA_M.getM().allTempImageIds()) {
            // Temp names carry the two-character "i_" prefix; stripping it gives the server id.
            if (str.startsWith("i_")) {
                String newStr = str.substring(2);
                serverOnly.remove(newStr);
            }
        }

        this.imageAddQueue.clear();
        this.imageAddQueue.addAll(serverOnly);
        this.imageAddProgress = 0;
        this.imageTotalCount = serverOnly.size();
        this.failedCount = 0;

        startDownloadingImages(false, new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    restoreProgress = 2;
                    updateRestoreModalText();

                    restoreScanData(new NetworkHandler() {
                        @Override
                        public void finished(boolean success, Exception e) {
                            if (success) {
                                //restore to file
                                boolean hasError = restoreScanDataToFile(curInterestion);

                                // restoreScanDataToFile returns true on error, so !hasError is the
                                // success path.
                                if (!hasError) {
                                    if (DATA_M.getM().backupOptions.restoreNameGenPref) {
                                        restoreNameGenSettings();
                                    } else if (DATA_M.getM().backupOptions.restorePokedex) {
                                        restorePokedexImages();
                                    } else {
                                        finishRestore();
                                    }
                                } else {
                                    restoreError = 2;
                                    finishRestoreError();
                                }

                            } else {
                                displayDropboxError(e);
                                restoreError = 2;
                                finishRestoreError();
                            }
                        }
                    });
                } else {
                    displayDropboxError(e);
                    restoreError = 1;
                    finishRestoreError();
                }
            }
        });
    }

    /**
     * Pokedex counterpart of startRestore. Local ids listed in pokedexChangeId are treated as
     * missing, so their server copies are downloaded and take their place.
     */
    void startRestorePokedexImages() {
        HashSet<String> allCurrentIds = this.generateAllPokedexIds();

        if (DATA_M.getM().pokedexChangeId != null && DATA_M.getM().pokedexChangeId.size() > 0) {
            for (String str: DATA_M.getM().pokedexChangeId) {
                allCurrentIds.remove(str); //changed pokedex images are not kept out of the restore
            }
        }

        //check what ids needs to be add, check what ids needs to be deleted
        HashSet<String> curInterestion = new HashSet<>(allCurrentIds);
        curInterestion.retainAll(this.allPokedexIdsServer);

        HashSet<String> serverOnly = new HashSet<>(this.allPokedexIdsServer);
        for (String str: curInterestion) {
            serverOnly.remove(str);
        }

        //skip images already downloaded into the temp folder
        for (String str: DATA_M.getM().allTempPokedexIds()) {
            if (str.startsWith("pokedex_")) {
                // 8 is the length of "pokedex_".
                String newStr = str.substring(8);
                serverOnly.remove(newStr);
            }
        }

        this.imageAddQueue.clear();
        this.imageAddQueue.addAll(serverOnly);
        this.imageAddProgress = 0;
        this.imageTotalCount = serverOnly.size();
        this.failedCount = 0;

        startDownloadingImages(true, new NetworkHandler() {
            @Override
            public void finished(boolean success, Exception e) {
                if (success) {
                    //clear current data

                    DATA_M.getM().deleteAllPokedexImages(curInterestion);
                    // Local images are changed only after each download succeeded: shared ids go
                    // to deleteAllPokedexImages, the temp folder is moved in, then the change list
                    // and image cache are cleared.
                    DATA_M.getM().moveAlImagesFromTempFolder();
                    DATA_M.getM().clearPokedexChangeId();


                    //clear image cache
                    DATA_M.getM().clearImageCache();


                    finishRestore();
                } else {
                    displayDropboxError(e);
                    restoreError = 4;
                    finishRestoreError();
                }
            }
        });
    }

    /**
     * Restore counterpart of finishBackupError; it logs restore_error with the failed stage
     * number.
     */
    void finishRestoreError() {
        Bundle bundle = new Bundle();
        bundle.putString("stage", String.format("%d", restoreError));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("restore_error", bundle);

        updateRestoreModalText();
        if (this.restoreModalLayout != null) {
            ImageButton closeButton = this.restoreModalLayout.findViewById(R.id.close_button);
            closeButton.setVisibility(View.VISIBLE);
        }

        if (this.activeBaseDialog != null) {
            this.activeBaseDialog.setCancelable(true);
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Ends a successful restore. It shows the finished line, reveals the close button, makes the
     * dialog cancelable, saves backupRestoredBefore and removes the keep-screen-on flag.
     */
    void finishRestore() {
        restoreProgress = 5;
        updateRestoreModalText();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("restore_finished", null);

        if (this.restoreModalLayout != null) {
            ImageButton closeButton = this.restoreModalLayout.findViewById(R.id.close_button);
            closeButton.setVisibility(View.VISIBLE);
        }

        if (this.activeBaseDialog != null) {
            this.activeBaseDialog.setCancelable(true);
        }

        backupRestoredBefore = true;
        saveBackupRestoreBefore();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Parses the downloaded scan data as a list of ScanResultObject. On an empty file, bad JSON or
     * a null result it shows an alert and returns true, before any local data is touched. On
     * success it replaces local scans through restoreDataFromBackup, calls deleteAllScanImages
     * with the shared ids and moves the downloaded thumbnails in.
     */
    boolean restoreScanDataToFile(HashSet<String> curIds) {

        File filesDir = getFilesDir();
        File tempFile = new File(filesDir, "tempScanDataPath");

        String jsonData = DATA_M.getM().readString(tempFile);
        ArrayList<ScanResultObject> scanArray = null;

        Gson gson = new GsonBuilder()
                .setDateFormat(jsonDateFormat)
                .create();

        if (GFun.isValidString(jsonData)) {
            try {
                // The TypeToken keeps the element type, so Gson builds ScanResultObject elements
                // instead of generic maps.
                Type listType = new TypeToken<List<ScanResultObject>>(){}.getType();
                scanArray = gson.fromJson(jsonData, listType);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        if (scanArray == null) {
            GFun.displayAlertDialog("Error parsing scan data file.", this);
            return true;
        }

        DATA_M.getM().restoreDataFromBackup(scanArray);
        DATA_M.getM().deleteAllScanImages(curIds);
        DATA_M.getM().moveAlImagesFromTempFolder();

        return false; //no error
    }

    /**
     * Saves backupMetaData through saveBackupMetaData, then uploads the local scanMetadataPath
     * file as /Backup/metadata.json. Callers run it after each section, so the server copy
     * reflects the progress so far.
     */
    void uploadBackupMetadata(NetworkHandler hander) {
        ArrayList<ScanResultObject> scanArray = new ArrayList<>();
        scanArray.addAll(DATA_M.getM().scanResultsDict.values());
        DATA_M.getM().saveBackupMetaData(backupMetaData);

        String localPath = new File(getFilesDir(), "scanMetadataPath").getAbsolutePath();
        String filePath = "/Backup/metadata.json";

        uploadFile(localPath, filePath, hander);
    }

    public void saveBackupRestoreBefore() {
        SharedPreferences sharedPref = getSharedPreferences(
                "Poke_Genie_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("backupRestoredBefore", backupRestoredBefore);
        // commit writes synchronously, so the flag is stored before the method returns.
        ed.commit();
    }

    /**
     * Writes str to fileName in the app's external files folder and returns the absolute path. I/O
     * errors are printed and the path is still returned; shareCSV checks that the file exists
     * before sharing it.
     */
    private String saveString(String fileName, String str) {
        File dir = BackUpActivity.this.getExternalFilesDir(null);
        File file = new File(dir, fileName);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
            fos.write(str.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file.getAbsolutePath();
    }

    void backupWithNetworkCheck() {
        // On Wi-Fi the backup starts at once; otherwise a warning dialog must be confirmed with
        // Continue.
        if(receiver.getHasWifi()) {
            backUpToDropbox();
        } else {
            AlertDialog.Builder alertDialog;
            if (Build.VERSION.SDK_INT >= 21) {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this, R.style.poke_genie_dialog_theme);
            } else {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this);
            }

            alertDialog.setMessage(getString(R.string.backup_restore_waring_data))
                    .setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BackUpActivity.this.backUpToDropbox();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .show();
        }
    }

    void restoreWithNetworkCheck() {
        // Same Wi-Fi check before a restore.
        if (receiver.getHasWifi()) {
            restoreFromBackup();
        } else {
            AlertDialog.Builder alertDialog;
            if (Build.VERSION.SDK_INT >= 21) {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this, R.style.poke_genie_dialog_theme);
            } else {
                alertDialog = new AlertDialog.Builder(BackUpActivity.this);
            }

            alertDialog.setMessage(getString(R.string.backup_restore_waring_data))
                    .setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BackUpActivity.this.restoreFromBackup();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .show();
        }
    }

    /**
     * Returns the path of the first entry in the ScanHistory folder, creating the folder when it
     * does not exist. An empty folder gives an empty string. File.listFiles guarantees no order,
     * so "first" is whatever the file system lists first.
     */
    public String readScanResults() {
        File exportDir = new File(getFilesDir(), "ScanHistory");
        if (!exportDir.exists()) {
            exportDir.mkdir();
        }

        File[] files = exportDir.listFiles();
        if (files.length > 0) {
            File file = files[0];
            return file.getAbsolutePath();
        }
        return "";
    }

    //********* CSV Export Options ***********
    public String nonEmptryString(String str) {
        // Turns null into an empty string so a missing move still fills its CSV column.
        if (str == null) {
            return "";
        } else {
            return str;
        }
    }

    /**
     * Marks a failed step with a cross.
     */
    public String addX(String str) {
        return String.format("%s ✘", str);
    }

    /**
     * Marks a completed step with a tick.
     */
    public String addCheck(String str) {
        return String.format("%s ✔", str);
    }

    /**
     * Marks the running step with three dots.
     */
    public String addProgress(String str) {
        return String.format("%s...", str);
    }

    /**
     * Appends exactly eight PvP columns for one league, in header order: rank average as a
     * percent, rank number, stat product, dust cost, candy cost, name, form and shadow flag. A
     * null or status-0 result adds eight blanks. For example, rankAvg 0.9876 gives 98.76%,
     * prodUpper 9876 gives 98.76%, and 10000 or more gives 100%.
     */
    public void addToCSVFieldArray(ArrayList resultArr, PvPCalcResult result) {
        if (result == null || result.status == 0) {
            for (int i = 0; i < 8; i+=1) {
                resultArr.add("");
            }
        } else {
            resultArr.add(String.format(Locale.US, "%.2f%%", result.rankAvg*100.0));
            resultArr.add(String.format("%d", PvPIvCalculator.rankPercentileToNumer(result.rankUpper)));
            if (result.prodUpper>= 10000) {
                resultArr.add("100%");
            } else {
                resultArr.add(String.format(Locale.US, "%.2f%%", result.prodUpper / 100.0));
            }
            resultArr.add(String.format("%d", result.dustCostUpper));
            resultArr.add(String.format("%d", result.candyCostUpper));

            // Name and form are looked up from the result's own pokeNum and form, not from the
            // scan.
            PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(result.pokeNum, result.form);
            resultArr.add(pokemonObject.localizedName());
            resultArr.add(pokemonObject.form != null? GFun.localizedForm(pokemonObject.form, this) : "");
            resultArr.add(String.format("%d", result.shadow));
        }
    }

    /**
     * Builds CSV text with a localized header of 41 columns and one row per scan, numbered from 1.
     * Scans are sorted by timeCompare with the arguments swapped, which reverses its order. Each
     * row follows the header order: 24 scan columns, 8 each for the G and U results, then the PvP
     * target. Adding a column needs matching changes in the header and in the row.
     */
    String generateCSV() {
        ArrayList<ScanResultObject> scanArray = new ArrayList<>();
        scanArray.addAll(DATA_M.getM().scanResultsDict.values());
        Collections.sort(scanArray, new Comparator<ScanResultObject>() {
            public int compare(ScanResultObject scan1, ScanResultObject scan2) {
                return scan2.timeCompare(scan1);
            }
        });

        ArrayList<String> resultArr = new ArrayList<>();
        ArrayList<String> fieldArr = new ArrayList<String>();
        fieldArr.add("Index");
        fieldArr.add(getString(R.string.Name));
        fieldArr.add(getString(R.string.Form));
        fieldArr.add(getString(R.string.Pokemon));
        fieldArr.add(getString(R.string.Gender));
        fieldArr.add(getString(R.string.CP));
        fieldArr.add(getString(R.string.HP));
        fieldArr.add(getString(R.string.block_atk_iv));
        fieldArr.add(getString(R.string.block_def_iv));
        fieldArr.add(getString(R.string.block_sta_iv));
        fieldArr.add(getString(R.string.block_iv_avg));
        fieldArr.add(getString(R.string.level_min));
        fieldArr.add(getString(R.string.level_max));
        fieldArr.add(getString(R.string.quick_move));
        fieldArr.add(getString(R.string.charge_move));

        fieldArr.add(String.format("%s 2", getString(R.string.charge_move)));

        fieldArr.add(getString(R.string.scan_date));
        fieldArr.add(getString(R.string.catch_date));
        fieldArr.add(getString(R.string.Weight));
        fieldArr.add(getString(R.string.Height));
        fieldArr.add(getString(R.string.block_lucky));
        fieldArr.add(String.format("%s/%s", getString(R.string.Shadow), getString(R.string.Purified)));
        fieldArr.add(getString(R.string.Favorite));
        fieldArr.add(getString(R.string.Dust));

        fieldArr.add(String.format("%s%s", getString(R.string.block_rank_p), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_rank_n), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.stat_product), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_pvp_dust), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_pvp_candy), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.Name), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.Form), " (G)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_pvp_shadow), " (G)"));

        fieldArr.add(String.format("%s%s", getString(R.string.block_rank_p), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_rank_n), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.stat_product), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_pvp_dust), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_pvp_candy), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.Name), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.Form), " (U)"));
        fieldArr.add(String.format("%s%s", getString(R.string.block_pvp_shadow), " (U)"));

        fieldArr.add(getString(R.string.pvp_stats_set_as_target));

        // Fields are joined with commas and no quoting; only the scan date is wrapped in double
        // quotes.
        resultArr.add(TextUtils.join(",", fieldArr));

        int progress =0;
        for (ScanResultObject object: scanArray) {
            fieldArr = new ArrayList<>();

            progress += 1;
            fieldArr.add(String.format("%d", progress));

            fieldArr.add(object.localizedName());
            fieldArr.add(object.form != null? GFun.localizedForm(object.form, this) : "");

            fieldArr.add(String.format("%d", object.getPokemonNumber()));

            // Gender 1 and 2 map to the male and female symbols; any other value is blank.
            if (object.gender == 1) {
                fieldArr.add("♂");
            } else if (object.gender == 2) {
                fieldArr.add("♀");
            } else {
                fieldArr.add("");
            }

            fieldArr.add(String.format("%d", object.getCP()));
            fieldArr.add(String.format("%d", object.getHP()));

            // IVs are written only when a single IV combination remains; otherwise three blanks
            // keep the columns aligned.
            if (object.singleIVComb) {
                IVComb ivComb = object.singleValidIvComb;
                fieldArr.add(String.format("%d", ivComb.attackIV));
                fieldArr.add(String.format("%d", ivComb.defenseIV));
                fieldArr.add(String.format("%d", ivComb.staminaIV));
            } else {
                fieldArr.add("");
                fieldArr.add("");
                fieldArr.add("");
            }

            // Converts the fraction to a percent with one decimal in US format, e.g. 0.911 gives
            // 91.1.
            fieldArr.add(String.format(Locale.US, "%.1f", object.ivPercentage*100));

            // The first and last entries of the level list fill the min and max columns; an empty
            // list gives two blanks.
            String[] levelStirngs = object.pokemonLevelsStringFast();
            if (levelStirngs.length>0) {
                fieldArr.add(levelStirngs[0]);
                fieldArr.add(levelStirngs[levelStirngs.length - 1]);
            } else {
                fieldArr.add("");
                fieldArr.add("");
            }

            fieldArr.add(nonEmptryString(DATA_M.getM().localizedMove(object.quickMove)));
            fieldArr.add(nonEmptryString(DATA_M.getM().localizedMove(object.chargeMove)));
            fieldArr.add(nonEmptryString(DATA_M.getM().localizedMove(object.chargeMove2)));

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            fieldArr.add(String.format("\"%s\"", simpleDateFormat.format(object.timeOfScan)));


            if (object.hasCatchDate()) {
                fieldArr.add(object.captureDateString());

            } else {
                fieldArr.add("");
            }

            if (GFun.isValidString(object.getWeight())) {
                fieldArr.add(String.format("%skg", object.getWeight()));
            } else {
                fieldArr.add("");
            }

            if (GFun.isValidString(object.getHeight())) {
                fieldArr.add(String.format("%sm", object.getHeight()));
            } else {
                fieldArr.add("");
            }

            if (object.isLuckyPokemon) {
                fieldArr.add("1");
            } else {
                fieldArr.add("0");
            }

            fieldArr.add(String.format("%d", object.shadowPokemon));
            fieldArr.add(String.format("%d", object.favSelection));
            fieldArr.add(String.format("%d", object.dust));

            addToCSVFieldArray(fieldArr, object.pvpGreatResult);
            addToCSVFieldArray(fieldArr, object.pvpUltraResult);

            // Target column: G when pvpStatus is 2 and U when it is 3, but only while pvpSelected
            // is set; blank otherwise.
            if (object.pvpSelected) {
                if (object.pvpStatus == 2) {
                    fieldArr.add("G");
                } else if (object.pvpStatus == 3) {
                    fieldArr.add("U");
                } else {
                    fieldArr.add("");
                }
            } else {
                fieldArr.add("");
            }

            resultArr.add(TextUtils.join(",", fieldArr));
        }


        // Rows are joined with newlines, with no trailing newline.
        return TextUtils.join("\n", resultArr);
    }

    /**
     * Logs the call through the imported Logger, then starts intent from the given activity; a
     * null intent is ignored.
     */
    public static void safedk_BackUpActivity_startActivity_e274061d88f57e1160226c33d5228637(BackUpActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/Backup/BackUpActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * CSV export has the same gate as backup: while ads are on, the remove-ads offer shows.
     * Otherwise the CSV goes to the external files folder, gets a content URI through the app's
     * FileProvider authority and is offered through a chooser for a send intent, if the file
     * exists.
     */
    void shareCSV() {
        if (!DATA_M.getM().disableAds) {
            showRemoveAds();
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("csv_export", null);

        String filePath = saveString("poke_genie_export.csv", generateCSV());

        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        File fileWithinMyDir = new File(filePath);
        Uri fileUri = FileProvider.getUriForFile(this, "com.cjin.pokegenie.standard.fileprovider", fileWithinMyDir);

        if (fileWithinMyDir.exists()) {
            String title = getString(R.string.export_to_csv);
            intentShareFile.setType("application/csv");
            intentShareFile.putExtra(Intent.EXTRA_STREAM, fileUri);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, title);
            intentShareFile.putExtra(Intent.EXTRA_TEXT, title);

            safedk_BackUpActivity_startActivity_e274061d88f57e1160226c33d5228637(this,
                    Intent.createChooser(intentShareFile, title));
        }
    }

    //****** Upgrader Section *******
    void showRemoveAds() {
        // Records "backup" as the purchase source before showing the offer.
        removeAdsShown = true;
        DATA_M.getM().purchaseFrom = "backup";
        this.removeAdsManager.showRemoveAds();
    }
}
