/*
 * Builds the battle simulator settings screen, which has two switches and four segmented rows.
 * Each change is written straight into the shared DATA_M singleton and saved with its matching
 * save method. The pro flag is read once at creation. Without it, the advanced rows are dimmed and
 * pinned to a default button, and any tap snaps back to that default and opens the purchase modal.
 * Each segment stores a 1-based value (the tapped child's index plus one) and restores by
 * subtracting one. Saved values are applied before each listener is attached, so restoring them on
 * creation saves nothing.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.Upgrade.BattleProManager;
import com.zalrarix.pokegenie.UpgradeManagerCallback;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

public class BattleSimSettingsActivity extends BaseActivity implements UpgradeManagerCallback {
    /**
     * Created in onCreate with this activity as both context and callback; the locked-segment
     * handlers use it to show the purchase modal.
     */
    public BattleProManager battleProManager = null;
    /**
     * Guard shared by all four segment listeners. It is true only while a handler is re-checking
     * the default button itself, so the listener call that this re-check triggers returns at once
     * instead of opening a second modal.
     */
    public boolean segmentPressed = false;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly; the home arrow in the action bar also goes through here.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle_sim_settings);

        setTitle(R.string.battle_simulator);
        // Logs a screen event on every creation, including re-creation after a configuration
        // change.
        FirebaseAnalytics.getInstance(BattleSimSettingsActivity.this).logEvent("battle_sim_settings", null);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        battleProManager = new BattleProManager(this, this);

        final ScrollView scrollViewRankSettings = findViewById(R.id.settings_scrollview);
        final boolean disableAd = DATA_M.getM().disableAds;
        if (disableAd) {
            // With ads off, the scroll view's padding is cleared to zero on all four sides.
            scrollViewRankSettings.setPadding(0,0,0,0);
        }

        TextView rejoinTextView = findViewById(R.id.rejoin_text);
        // The label is the relobby text followed by " (seconds)"; only the relobby part is tinted
        // dark and made bold, and the suffix keeps the default style.
        String seconds = String.format(" (%s)", getString(R.string.tl_seconds));
        String rejoinBattleText = getString(R.string.relobby_time);
        String str = String.format("%s%s", rejoinBattleText, seconds);
        Spannable wordToSpan = new SpannableString(str);
        // The string starts with this text, so the index is 0 and both spans cover characters 0 up
        // to its length.
        int rejoinIndex = str.indexOf(rejoinBattleText);
        wordToSpan.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, BattleSimSettingsActivity.this)), rejoinIndex, rejoinIndex + rejoinBattleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), rejoinIndex, rejoinIndex + rejoinBattleText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rejoinTextView.setText(wordToSpan, TextView.BufferType.SPANNABLE);

        ImageButton groupSizeInfo = findViewById(R.id.group_size_info);
        groupSizeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GFun.displayAlertDialogWithTitle(getString(R.string.group_size), getString(R.string.group_size_description), BattleSimSettingsActivity.this);
            }
        });

        Switch switchMyPoke = findViewById(R.id.my_poke_switch);
        // The stored flag is applied before the listener is set, so this initial setChecked does
        // not write it back or save it.
        switchMyPoke.setChecked(DATA_M.getM().rankBattleSimMyPoke);
        switchMyPoke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                DATA_M.getM().rankBattleSimMyPoke = isChecked;
                DATA_M.getM().saveRankBattleSimMyPoke();
            }
        });


        Switch switchAllPoke = findViewById(R.id.all_poke_switch);
        switchAllPoke.setChecked(DATA_M.getM().rankBattleSimAllPoke);
        switchAllPoke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                DATA_M.getM().rankBattleSimAllPoke = isChecked;
                DATA_M.getM().saveRankBattleSimAllPoke();
            }
        });

        // Snapshot read once; all listeners below close over it, so they do not see a change to
        // the stored pro flag while this screen is open.
        final boolean isBattlePro = DATA_M.getM().battleProVersion;

        // advanced settings section setup
        View advancedSettingsSection = findViewById(R.id.advanced_settings_section);
        if (!isBattlePro) {
            // Only dims the section; the actual locking is done inside each segment listener.
            advancedSettingsSection.setAlpha(0.4f);
        }

        final SegmentedGroup reviveSegment = findViewById(R.id.max_revive_segment);
        // A stored value of 3 checks child 2. If the stored value minus one is outside the
        // children, getChildAt returns null and setChecked throws. The catch then falls back to
        // child 2, the same default that locked users see.
        if (isBattlePro) {
            try {
                ((RadioButton) reviveSegment.getChildAt(DATA_M.getM().regroupTimeIndex - 1)).setChecked(true);
            } catch (Exception exception) {
                ((RadioButton) reviveSegment.getChildAt(2)).setChecked(true);
            }
        } else {
            ((RadioButton) reviveSegment.getChildAt(2)).setChecked(true);
        }
        reviveSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkID) {
                if (segmentPressed) {
                    // if the segment shift due to locked, do nothing.
                    return;
                }
                if (isBattlePro) {
                    View radioButton = radioGroup.findViewById(checkID);
                    int index = reviveSegment.indexOfChild(radioButton);
                    // Stores the 1-based position: tapping the first button saves 1, and tapping
                    // the third saves 3.
                    DATA_M.getM().regroupTimeIndex = index + 1;
                    DATA_M.getM().saveRegroupTimeIndex();
                } else {
                    // Must be set before the re-check below, because RadioGroup calls this
                    // listener again synchronously when a button becomes checked.
                    segmentPressed = true;
                    ((RadioButton) reviveSegment.getChildAt(2)).setChecked(true);
                    // Records where the purchase flow was opened from before the modal is shown.
                    DATA_M.getM().battlePurchaseFrom = "settings";
                    battleProManager.showBattleProModal();
                    // Cleared after the modal call, so later taps are handled normally again.
                    segmentPressed = false;
                }
            }
        });

        final SegmentedGroup backupTeamsSegment = findViewById(R.id.backup_teams_segment);
        // The backup teams row uses child 1 as both its fallback and its locked default, which
        // matches a stored value of 2.
        if (isBattlePro) {
            try {
                ((RadioButton) backupTeamsSegment.getChildAt(DATA_M.getM().regroupBackupTimeIndex - 1)).setChecked(true);
            } catch (Exception exception) {
                ((RadioButton) backupTeamsSegment.getChildAt(1)).setChecked(true);
            }
        } else {
            ((RadioButton) backupTeamsSegment.getChildAt(1)).setChecked(true);
        }
        backupTeamsSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkID) {
                if (segmentPressed) {
                    // if the segment shift due to locked, do nothing.
                    return;
                }
                if (isBattlePro) {
                    View radioButton = radioGroup.findViewById(checkID);
                    int index = backupTeamsSegment.indexOfChild(radioButton);
                    // Same 1-based rule as the revive row, so index 1 is saved as 2.
                    DATA_M.getM().regroupBackupTimeIndex = index + 1;
                    DATA_M.getM().saveRegroupBackupTimeIndex();
                } else {
                    segmentPressed = true;
                    ((RadioButton) backupTeamsSegment.getChildAt(1)).setChecked(true);
                    DATA_M.getM().battlePurchaseFrom = "settings";
                    battleProManager.showBattleProModal();
                    segmentPressed = false;
                }
            }
        });

        final SegmentedGroup megaSegment = findViewById(R.id.mega_segment);
        // The mega row defaults to child 3, which matches a stored numInGroup5 of 4.
        if (isBattlePro) {
            try {
                ((RadioButton) megaSegment.getChildAt(DATA_M.getM().numInGroup5 - 1)).setChecked(true);
            } catch (Exception exception) {
                ((RadioButton) megaSegment.getChildAt(3)).setChecked(true);
            }
        } else {
            ((RadioButton) megaSegment.getChildAt(3)).setChecked(true);
        }
        megaSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkID) {
                if (segmentPressed) {
                    // if the segment shift due to locked, do nothing.
                    return;
                }
                if (isBattlePro) {
                    View radioButton = radioGroup.findViewById(checkID);
                    int index = megaSegment.indexOfChild(radioButton);
                    // Tapping the first button saves numInGroup5 = 1, and tapping the fourth saves
                    // 4.
                    DATA_M.getM().numInGroup5 = index + 1;
                    DATA_M.getM().saveNumInGroup5();
                } else {
                    segmentPressed = true;
                    ((RadioButton) megaSegment.getChildAt(3)).setChecked(true);
                    DATA_M.getM().battlePurchaseFrom = "settings";
                    battleProManager.showBattleProModal();
                    segmentPressed = false;
                }
            }
        });

        final SegmentedGroup teir3Segment = findViewById(R.id.teir_3_segment);
        // The tier 3 row defaults to the first child, a stored numInGroup3 of 1. A stored 0 makes
        // getChildAt(-1) return null, so it lands in the catch and falls back to child 0.
        if (isBattlePro) {
            try {
                ((RadioButton) teir3Segment.getChildAt(DATA_M.getM().numInGroup3 - 1)).setChecked(true);
            } catch (Exception exception) {
                ((RadioButton) teir3Segment.getChildAt(0)).setChecked(true);
            }
        } else {
            ((RadioButton) teir3Segment.getChildAt(0)).setChecked(true);
        }
        teir3Segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkID) {
                if (segmentPressed) {
                    // if the segment shift due to locked, do nothing.
                    return;
                }
                if (isBattlePro) {
                    View radioButton = radioGroup.findViewById(checkID);
                    int index = teir3Segment.indexOfChild(radioButton);
                    // Index plus one again, so the values saved here start at 1.
                    DATA_M.getM().numInGroup3 = index + 1;
                    DATA_M.getM().saveNumInGroup3();
                } else {
                    segmentPressed = true;
                    ((RadioButton) teir3Segment.getChildAt(0)).setChecked(true);
                    DATA_M.getM().battlePurchaseFrom = "settings";
                    battleProManager.showBattleProModal();
                    segmentPressed = false;
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class; this screen handles no results of its own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow goes through onBackPressed, which finishes the activity; the item
                // still reaches the base implementation afterwards.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /** UpgradeManagerCallback Start**/
    @Override
    public void upgradeFinished(final int requestCode) {

    }
    /** UpgradeManagerCallback End**/
}
