/*
 * Lets the user edit PvP IV preferences and then decides how much stored scan data must be
 * recomputed. onCreate snapshots the live preferences into backupSettings. Leaving through Done,
 * Back or Up goes to donePressed, which compares that snapshot with the live preferences. It then
 * saves, asks first when more than 50 scans exist, or starts recalcPvPIvStats, which walks every
 * scan on a background thread while a progress dialog runs on the main thread. The IV cutoff row
 * instead opens a modal that validates and saves its value at once, outside the snapshot
 * comparison.
 */
package com.zalrarix.pokegenie.PvPIV;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;

public class PvpIvSettingsActivity extends BaseActivity {

    /**
     * Copy of the preferences taken on entry; donePressed diffs against it, and both discard
     * buttons copy it back into the live preferences.
     */
    private PvPIvSettingsObj backupSettings;
    public boolean doNotTriggerSwitch;
    private ListView mListView = null;
    /**
     * The cutoff modal that is currently open, if any; its close and confirm handlers dismiss it
     * through this field and reset it to null.
     */
    private Dialog saveDialog = null;
    /**
     * Kept as a field so the cutoff confirm handler can refresh the rows after changing ivCutOff.
     */
    PvPIVSettingsAdapter adapter;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pvp_iv_settings);
        this.setTitle(R.string.pvp_iv_settings);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = null;
        mFirebaseAnalytics.logEvent("PvP_IV_Settings", bundle);

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The snapshot must be a separate object filled by copySettings, because the live
        // preferences object can change while the screen is open and donePressed needs the values
        // from before those changes.
        backupSettings = new PvPIvSettingsObj();
        backupSettings.copySettings(DATA_M.getM().pvpIvPreferences);

        mListView = findViewById(R.id.pvp_iv_settings_listView);

        // While a raid context is saved, the settings list is hidden behind the blocker text. The
        // adapter is still attached below, so only the visibility changes.
        if(RaidQueueManager.manager().saveRaidContext !=null) {
            TextView blocker = findViewById(R.id.blocker_text);
            blocker.setVisibility(View.VISIBLE);

            mListView.setVisibility(View.GONE);

        }

        adapter = new PvPIVSettingsAdapter(this);
        mListView.setAdapter(adapter);

        View doneButton = findViewById(R.id.done_button);

        // Without ads, the list gets 50dp of bottom padding so its last row can scroll clear of
        // the Done button, and the button's margins are zeroed.
        if (DATA_M.getM().disableAds) {
            mListView.setPadding(0,0,0, GFun.dp2px(getResources(),50));
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) doneButton.getLayoutParams();
            mlp.setMargins(0,0,0,0);
            doneButton.setLayoutParams(mlp);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donePressed();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemTappedAtIndex(i);
            }
        });
    }

    /**
     * Back does not simply finish; it runs the same comparison and recalculation path as Done.
     */
    @Override
    public void onBackPressed() {
        donePressed();
    }

    /**
     * Compares the snapshot with the live preferences and picks a recalculation option. 5
     * recomputes every scan, 2 only scans in the mega set, and 0 only scans whose pvpStatus is 0.
     * The first eight checks all force 5, and the last two of them also set showWarning.
     */
    public void donePressed() {
        PvPIvSettingsObj oldSettings = backupSettings;
        PvPIvSettingsObj newSettings = DATA_M.getM().pvpIvPreferences;

        boolean showWarning = false;

        int option = -1;

        // Checks run in order, and any of the first eight sets option 5. For example, if only
        // prioritizeShadow and considerMegaEvolution both changed, option becomes 5 here. The mega
        // check is then skipped because option is no longer negative, and showWarning stays false,
        // so the dialog without the warning theme is used.
        if (oldSettings.prioritizeShadow != newSettings.prioritizeShadow) {
            option = 5;
        }

        if (oldSettings.prioritizePurified != newSettings.prioritizePurified) {
            option = 5;
        }

        if (oldSettings.lowestEvolutionHigherPriority != newSettings.lowestEvolutionHigherPriority) {
            option = 5;
        }

        if (oldSettings.prioritizeLvl40 != newSettings.prioritizeLvl40) {
            option = 5;
        }

        if (oldSettings.eventEvolutionLowerPriority != newSettings.eventEvolutionLowerPriority) {
            option = 5;
        }

        // littleCupLowerPriority decides the stored pvpStatus, so a change recomputes every scan.
        if (oldSettings.littleCupLowerPriority != newSettings.littleCupLowerPriority) {
            option = 5;
        }

        if (oldSettings.calcBuddyBoost != newSettings.calcBuddyBoost) {
            option = 5;
            showWarning = true;
        }

        if (oldSettings.calcLvl40Legacy != newSettings.calcLvl40Legacy) {
            option = 5;
            showWarning = true;
        }

        if (option < 0) {
            if (oldSettings.considerMegaEvolution != newSettings.considerMegaEvolution) {
                option = 2;
                showWarning = true;
            }
        }

        // Turning on "show on list" only needs the missing results calculated
        if (option < 0) {
            // This is true only when showOnList went from false to true. Turning it off leaves
            // option at -1, so the preference is just saved.
            if (oldSettings.showOnList != newSettings.showOnList && !oldSettings.showOnList) {
                option = 0;
            }
        }

        if (option >= 0) {

            // Up to 50 scans are recalculated with no prompt. Above that, the user chooses between
            // Continue, which recalculates, and discarding, which restores the snapshot and
            // finishes without saving.
            if (DATA_M.getM().numOfScans() > 50) {

                // Copied into a final local so the anonymous click listeners can capture it.
                final int pvpOption = option;

                if (showWarning) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(this, R.style.poke_genie_dialog_theme);
                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setMessage(getString(R.string.pvp_iv_recalc_msg)).setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            recalcPvP(pvpOption);
                        }
                    })
                            .setNegativeButton(getString(R.string.discard_changes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DATA_M.getM().pvpIvPreferences.copySettings(backupSettings);
                                    finish();
                                }
                            }).setNeutralButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                // Cancel only closes the dialog and keeps the activity open with
                                // the edited, unsaved preferences.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();
                } else {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(this, R.style.poke_genie_dialog_theme_2);
                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setMessage(getString(R.string.pvp_iv_recalc_msg)).setPositiveButton(getString(R.string.Continue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            recalcPvP(pvpOption);
                        }
                    })
                            .setNegativeButton(getString(R.string.discard_changes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DATA_M.getM().pvpIvPreferences.copySettings(backupSettings);
                                    finish();
                                }
                            }).setNeutralButton(getString(R.string.do_not_recalc_existing), new DialogInterface.OnClickListener() {
                                // Offered only when no warning applies. It saves the new
                                // preferences and finishes, leaving existing scan results as they
                                // were.
                                public void onClick(DialogInterface dialog, int id) {
                                    DATA_M.getM().savePvpIvPref();
                                    finish();
                                }
                            }).show();
                }
            } else {
                recalcPvP(option);
            }
        } else {
            DATA_M.getM().savePvpIvPref();
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is sent through onBackPressed, so it also reaches donePressed, and the superclass
        // handler still runs afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * The cache is cleared before recalcPvPIvStats queues its loop on a background thread, so no
     * scan is ranked from tables made under the old settings. The save runs on the main thread.
     */
    public void recalcPvP(int option) {
        PvPIvCalculator.sharedInstance().clearCache();
        recalcPvPIvStats(option, true);
        // This save runs as soon as the background work is queued, not when the loop ends.
        DATA_M.getM().savePvpIvPref();
    }

    void itemTappedAtIndex(int indexNumber) {
        switch (indexNumber) {
            // Only the cutoff row reacts to taps here; taps on other indexes fall through and do
            // nothing.
            case PvPIVSettingsAdapter.ROW_CUTOFF: // IV Cutoff
                showPvPIvModal();
                break;
        }
    }

    /**
     * Returns true on the first scan whose pvpStatus is 0. It returns false when there are no
     * scans.
     */
    public boolean checkForPvPIvStatsRecalculate() {
        for (ScanResultObject scanResultObject : DATA_M.getM().scanResultsDict.values()) {
            if (scanResultObject.pvpStatus == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Option 5 recomputes every scan, and options 1 and 2 recompute only scans whose id is in the
     * buddy or mega set. Scans with pvpStatus 0 are recomputed under any option. Each recomputed
     * scan is written to file on its own. When dismissOnFinished is true, the activity finishes
     * after the progress dialog closes.
     */
    public void recalcPvPIvStats(final int option, final boolean dismissOnFinished) {
        final ProgressDialog progress;
        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.calculating_pvp_iv));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, so the user cannot leave the screen while scans are
        // being rewritten in the background.
        progress.setCancelable(false);
        progress.show();
        // The count is read on the main thread before the task starts and becomes the progress
        // maximum.
        final int totalScans = DATA_M.getM().scanResultsDict.values().size();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Stays null unless option is 1 or 2; the contains call below only runs for those
                // same two options.
                HashSet<String> recalcHashSet = null;

                if (option == 1) {
                    recalcHashSet = DATA_M.getM().genBuddyPvPReCalcArray();
                } else if (option == 2) {
                    recalcHashSet = DATA_M.getM().genMegaPvPReCalcArray();
                }

                progress.setMax(totalScans);
                int index = 0;

                for (ScanResultObject scanResultObject : DATA_M.getM().scanResultsDict.values()) {
                    boolean check = false;

                    if (option == 1 || option == 2) {
                        // Set entries are compared using the key GFun.uniquePokeId builds from the
                        // Pokémon number and form.
                        String uniquePokeIdStr = GFun.uniquePokeId(scanResultObject.getPokemonNumber(), scanResultObject.form);
                        if (recalcHashSet.contains(uniquePokeIdStr)) {
                            check = true;
                        }
                    }

                    if (option == 5) {
                        check = true;
                    }

                    if (scanResultObject.pvpStatus == 0 || check) {
                        scanResultObject.updatePvPFullResult(PvPIvCalculator.sharedInstance().calcResultForScan(scanResultObject));
                        DATA_M.getM().saveScanResultToFile(scanResultObject);
                    }

                    // The counter advances for every scan visited, recalculated or not, so the bar
                    // reaches totalScans. For example, with 120 scans and option 2 touching 3 of
                    // them, the bar still ends at 120.
                    index += 1;
                    final int blockInd = index;
                    // Progress updates are posted to the main looper because the dialog's views
                    // belong to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            progress.setProgress(blockInd);
                        }
                    });
                }

                // Posted after all per-scan updates, so the dialog closes only once the loop has
                // finished.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (dismissOnFinished) {
                            finish();
                        }
                    }
                });
            }
        });

    }

    public void showPvPIvModal() {
        // The modal width is the screen width minus 30dp, applied to the dialog window after it is
        // shown.
        int width= (int) (GFun.getScreenWidth()-cpUtils.dp2px(getResources(),(float)30));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout modalLayout = (RelativeLayout) inflater.inflate(R.layout.rename_pvp_iv_modal, null);
        final Dialog deleteDialog = new Dialog(this);
        deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView title = modalLayout.findViewById(R.id.title_text);
        String strPvPIVCutoff = getString(R.string.pvp_iv_cutoff);
        title.setText(strPvPIVCutoff);

        ImageButton closeButton = modalLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveDialog!=null){
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        TextView modal_average_iv = modalLayout.findViewById(R.id.modal_average_iv);
        modal_average_iv.setText(getString(R.string.average_pvp_rank_p) + " " + (char) 8805);

        Button addPokeConfirmButton = modalLayout.findViewById(R.id.add_button);
        final EditText textField = modalLayout.findViewById(R.id.text_input);
        textField.setSelectAllOnFocus(true);

        // String.format follows the default locale and may produce a comma decimal separator. The
        // confirm handler turns commas into dots before parsing, so both that prefilled text and
        // typed commas are read as decimals.
        String ivCutOff = String.format("%.2f", DATA_M.getM().pvpIvPreferences.ivCutOff);

        addPokeConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ivTXT = textField.getText().toString();
                ivTXT = ivTXT.replace(",", ".");
                double value = GFun.stringToDouble(ivTXT);

                // Accepted range is 0 to 100 inclusive. An out-of-range value shows a toast and
                // leaves the modal open for another try.
                if (value < 0 || value > 100) {
                    Toast.makeText(PvpIvSettingsActivity.this, getString(R.string.you_have_entered_an_invalid_iv_percentage), Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // The cutoff is saved right away. donePressed never compares ivCutOff, so this
                    // change alone never triggers a recalculation.
                    DATA_M.getM().pvpIvPreferences.ivCutOff = value;
                    DATA_M.getM().savePvpIvPref();
                    adapter.notifyDataSetChanged();
                    if (saveDialog!=null){
                        saveDialog.dismiss();
                        saveDialog = null;
                    }
                    return;
                }
            }
        });
        // The text is prefilled after the listener is attached, and select-all-on-focus lets
        // typing replace it.
        textField.setText(ivCutOff);

        View modalPvpUseSection = modalLayout.findViewById(R.id.modal_pvp_use_section);
        TextView modal_or = modalLayout.findViewById(R.id.modal_or);
        // This modal reuses a shared layout, so the PvP-use section and its "or" label are hidden
        // and the description text is shown instead.
        modalPvpUseSection.setVisibility(View.GONE);
        modal_or.setVisibility(View.GONE);

        TextView modal_pvp_description = modalLayout.findViewById(R.id.modal_pvp_description);
        modal_pvp_description.setVisibility(View.VISIBLE);


        modal_pvp_description.setText(String.format("%s\n\n%s", getString(R.string.PvP_IV_cutoff_description_1), getString(R.string.PvP_IV_cutoff_description_2)));


        deleteDialog.setContentView(modalLayout);

        // The window attributes are copied so only the width changes. They are applied after
        // show().
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(deleteDialog.getWindow().getAttributes());
        layoutParams.width =  width;

        deleteDialog.show();
        deleteDialog.getWindow().setAttributes(layoutParams);

        // Stored so the close and confirm handlers dismiss this dialog through the field.
        saveDialog = deleteDialog;

        // The keyboard is forced visible only if the text field actually took focus.
        if (textField.requestFocus()) {
            deleteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
