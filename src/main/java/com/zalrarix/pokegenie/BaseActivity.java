/*
 * Supplies the shared base for the app's screens: modal dialogs (swipeable instruction guides,
 * what's-new and general text, a search filter chart, the overlay intro, trainer level entry), a
 * full-screen loading blocker, ad frame handling and routing of a pending navigation string on
 * resume. Most modals are built the same way: inflate a layout, size it from the screen width and
 * sometimes the height, show it, then record it in activeBaseDialog. Starting the overlay goes
 * through startPogoBase, which may first show the intro or the trainer level modal. Saving a valid
 * level can resume that start through a flag in GlobalState. Lifecycle callbacks register this
 * activity in GlobalState, RaidQueueManager and DATA_M, and refresh ads on resume.
 */
package com.zalrarix.pokegenie;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.BattleSimulator.BattleInstructionAdapter;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.PvPIV.PvPIvInstructionAdapter;
import com.zalrarix.pokegenie.Rename.RenameInstructionAdapter;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.raidCord.RaidCordActivity;
import com.zalrarix.pokegenie.raidCord.RaidInstructionAdapter;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses customise it through overridable hooks: getRView, hasAds, needToPauseAds, getAdFrame,
 * getAdBackgroundFrame and trainerLevelUpdated. By default there is no root view and no ad work.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The generic modal shown last. Each show method overwrites it; each close button dismisses
     * its own dialog and clears this field only while it still holds that dialog.
     */
    protected Dialog activeBaseDialog = null;
    /**
     * Dialog of the trainer level modal while it is open. closeTrainerLevelModal dismisses it and
     * sets it back to null, so closing a second time does nothing.
     */
    protected Dialog trainerLevelDialog = null;
    /**
     * Input field of the trainer level modal. It is set when the modal is built and reset to null
     * by the modal's dismiss listener. baseUpdateTrainerLevel treats null as nothing to validate.
     */
    protected EditText trainerLevelText = null;

    /**
     * Non-cancelable transparent dialog that covers the screen while work runs. At most one is
     * tracked, because adding a new one dismisses the previous one first.
     */
    protected Dialog fullScreenBlocker = null;
    /**
     * Created by startPogoForce on first use when no MainActivity instance exists, then reused for
     * later starts from this activity.
     */
    protected HomeFragment emptyHomeFragment = null;


    /**
     * Fills the level field from the stored trainer level. A level of 0 or below leaves the field
     * empty instead of showing "0". It needs trainerLevelText to be set, so it only runs while the
     * level modal's field exists.
     */
    private void baseUpdateTrainerLevelText() {
        int level = DATA_M.getM().trainerLevel;
        if(level > 0) {
            trainerLevelText.setText(String.valueOf(level));
        } else {
            trainerLevelText.setText(null);
        }

    }

    /**
     * Dismisses the trainer level dialog and drops the reference. It does nothing when no dialog
     * is open.
     */
    private void closeTrainerLevelModal() {
        if(trainerLevelDialog != null) {
            trainerLevelDialog.dismiss();
            trainerLevelDialog = null;
        }
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View v = getRView();
            if (v != null) {
                View rv = v.getRootView();
                if (rv != null) {
                    IBinder token = rv.getWindowToken();
                    if (token != null) {
                        imm.hideSoftInputFromWindow(token, 0);
                    }
                }
            }
        }

    }

    /**
     * Runs when the user confirms a level, either with the Add button or the keyboard Done action.
     * Only after validation succeeds does it close the modal and call the subclass hook. If
     * startOverlayCheck opened the modal, it then retries the pending overlay start and clears the
     * flag so the retry happens once.
     */
    private void saveTrainerLevelPressed() {
        if(baseUpdateTrainerLevel()) {
            closeTrainerLevelModal();
            trainerLevelUpdated();
            if(GlobalState.sharedState().needToResumeAfterSetLevel) {
                // With a level now saved, startOverlayCheck gets past its trainer level test on
                // this call.
                startPogoBase();
                GlobalState.sharedState().needToResumeAfterSetLevel = false;
            }
        }

    }

    private void startOverlayPressed() {

    }

    /**
     * Shows a blocking loader over the activity. Any previous blocker is dismissed first, so only
     * the latest one is tracked. setCancelable(false) keeps Back from removing it, so
     * removeFullScreenLoaderView must be called to take it down.
     */
    public void addFullScreenLoaderView() {
        if(fullScreenBlocker != null) {
            fullScreenBlocker.dismiss();
            fullScreenBlocker = null;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.loader_layout, null);
        final Dialog dialog = new Dialog(this);
        fullScreenBlocker = dialog;
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background means only the loader layout itself is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Validates and stores the level typed into the modal, accepting 1 to 50. "40" is saved and
     * returns true. "0" or "51" shows the invalid-level alert, puts the stored level back into the
     * field and returns false. When no modal field exists it returns true and saves nothing.
     */
    public boolean baseUpdateTrainerLevel() {
        if(trainerLevelText == null) {
            return true;
        }
        // The raw text is turned into a number by GFun.stringToInt before the range test.
        String newLevelStr = trainerLevelText.getText().toString();
        int newLevel = GFun.stringToInt(newLevelStr);
        if(newLevel <= 0 || newLevel > 50) {
            GFun.displayAlertDialog(getString(R.string.invalid_trainer_level), this);
            baseUpdateTrainerLevelText();
            return false;
        }

        DATA_M.getM().saveTrainerLevel(newLevel);
        // A saved level also clears the level-up shown flag and persists the cleared value
        // alongside the new level.
        DATA_M.getM().leveledupShown = false;
        DATA_M.getM().saveLevelupShown();

        trainerLevelText.clearFocus();

        return true;
    }

    /**
     * Shows the overlay-closed alert once per request. The GlobalState counter is checked for any
     * positive value and then reset to 0 whether or not the alert appeared. A user who ticked
     * "don't show again" therefore still has the request consumed.
     */
    public void checkAndDisplayOvlerayQuitAlert() {
        if (GlobalState.sharedState().needToDisplayPokeFlyClosedAlert > 0) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Poke_Genie_pref", MODE_PRIVATE);
            boolean dontShow = prefs.getBoolean("do_not_show_overlay_disappear", false);
            if( !dontShow) {
                // Reads the device model string. A model beginning with "SM-" on API level 30 or
                // newer gets the alternate message with inline icons; every other device keeps the
                // layout's default text.
                String manufacturer = Build.MODEL;
                boolean samsung = (manufacturer != null && manufacturer.startsWith("SM-"));
                boolean android11 = (Build.VERSION.SDK_INT >= 30);

                // Width is screen width minus 30 dp. For example, if 30 dp converts to 90 px, a
                // 1080-px-wide screen gives a 990-px dialog.
                int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.overlay_close_modal, null);
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                if(samsung && android11) {
                    TextView newDetails = (TextView) layout.findViewById(R.id.whats_new_details);
                    String str = getString(R.string.overlay_disappear_msg_sm);
                    SpannableString ss = new SpannableString(str);
                    // replace the "*1*" and "*2*" placeholders with inline icons
                    int index = str.indexOf("*1*");
                    // Each 3-character placeholder is covered by an ImageSpan over exactly those
                    // characters. A placeholder that is missing is skipped, and the rest of the
                    // text shows unchanged.
                    if (index >= 0 && ((index + 3) <= str.length())) {
                        ImageSpan span = new ImageSpan(this, R.drawable.gamebooster, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE);
                        ss.setSpan(span, index, index + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    index = str.indexOf("*2*");
                    if (index >= 0 && ((index + 3) <= str.length())) {
                        ImageSpan span = new ImageSpan(this, R.drawable.prioritymode, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE);
                        ss.setSpan(span, index, index + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    newDetails.setText(ss);
                }

                ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if(activeBaseDialog == dialog) {
                            activeBaseDialog = null;
                        }
                    }
                });

                // The checkbox writes its state on every change using commit(), which stores
                // synchronously. Unticking writes false again, so the saved choice follows the
                // final state of the box.
                final CheckBox mCheckBox = (CheckBox) layout.findViewById(R.id.dont_show_again_box);
                mCheckBox.setVisibility(View.VISIBLE);
                mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("Poke_Genie_pref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("do_not_show_overlay_disappear", mCheckBox.isChecked());
                        editor.commit();

                    }
                });

                dialog.setContentView(layout);

                // lp starts as a copy of the dialog window's attributes, so only width and height
                // change. It is applied after show() to the window now on screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = width;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);

                activeBaseDialog = dialog;
            }
            GlobalState.sharedState().needToDisplayPokeFlyClosedAlert = 0;
        }

    }

    /**
     * Turns one searchFilterArray row {key, legend} into the three display strings {name,
     * description, legend} for the filter chart. Known keys get a hand-built name pattern. Any
     * unmatched key, and any description left null, falls back to string resources named key and
     * key + "_des". For example, "search_lucky" takes both strings from resources, while "HP"
     * builds the lowercased HP label followed by {#-#} and uses search_hp_des.
     */
    public String[] generateFilterArrayFromKey(String[] filter) {
        String name = null;
        String des = null;
        // Expects at least two elements, the key at index 0 and the legend at index 1. The legend
        // is returned unchanged.
        String legend = filter[1];
        String key = filter[0];

        if (key.equals("CP")) {
            // Locale.ENGLISH makes the lowercasing independent of the device locale, so letters
            // lowercase the same way under every language setting.
            name = String.format("%s{#-#}", getString(R.string.CP).toLowerCase(Locale.ENGLISH));
            des = getString(R.string.search_cp_des);
        } else if (key.equals("HP")) {
            name = String.format("%s{#-#}", getString(R.string.HP).toLowerCase(Locale.ENGLISH));
            des = getString(R.string.search_hp_des);
        } else if (key.equals("search_family")) {
            name = String.format("+{%s}", getString(R.string.pokemon_name));
        } else if (key.equals("search_pokemon_type")) {
            name = String.format("{%s}", getString(R.string.Type));
        } else if (key.equals("search_special")) {
            name = String.format("%s", getString(R.string.search_special));
        } else if (key.equals("agec")) {
            name = String.format("%s{#-#}", "agec");
            des = getString(R.string.search_agec_des);
        } else if (key.equals("search_pokemon_name")) {
            name = String.format("{%s}", getString(R.string.Name));
        } else if (key.equals("search_pokemon_number")) {
            name = String.format("{%s}", getString(R.string.pokedex_number));
        } else if (key.equals("search_favorite_num")) {
            name = String.format("%s{#}", getString(R.string.search_favorite));
        } else if (key.equals("search_atk_iv") || key.equals("search_def_iv") || key.equals("search_sta_iv") ||
                key.equals("search_total_iv") || key.equals("search_percentage_iv") || key.equals("search_level") ||
                key.equals("search_pvp_iv") || key.equals("search_pvp_iv_great") || key.equals("search_pvp_iv_ultra") || key.equals("search_pvp_iv_little") ||
                key.equals("search_max_cp") || key.equals("search_max_hp") ||
                key.equals("search_base_atk") || key.equals("search_base_def") || key.equals("search_base_sta")) {
            name = String.format("%s{#-#}", GFun.getStringResourceByName(key, this));
        } else if (key.equals("region")) {
            name = String.format("{%s}", getString(R.string.Region));
            // The description lists 8 localized region names, each looked up from a resource named
            // after the English name and joined with ", ". The loop bound must match the array
            // length.
            String[] regions = {"Kanto", "Johto", "Hoenn", "Sinnoh", "Unova", "Kalos", "Galar", "Hisui"};
            ArrayList<String> list = new ArrayList<>();

            for (int i = 0; i < 8; i++) {
                String region = GFun.getStringResourceByName(regions[i], this);
                list.add(region);
            }
            des = TextUtils.join(", ", list);
        } else if (key.equals("search_move_name")) {
            name = String.format("{%s}", getString(R.string.move_name));
        } else if (key.equals("search_move1_name")) {
            name = String.format("1{%s}", getString(R.string.move_name));
        } else if (key.equals("search_move2_name")) {
            name = String.format("2{%s}", getString(R.string.move_name));
        } else if (key.equals("search_move3_name")) {
            name = String.format("3{%s}", getString(R.string.move_name));
        } else if (key.equals("search_move_type")) {
            name = String.format("{%s}", getString(R.string.Type));
        } else if (key.equals("search_move1")) {
            name = String.format("%s1", getString(R.string.search_move));
        } else if (key.equals("search_move2")) {
            name = String.format("%s2", getString(R.string.search_move));
        } else if (key.equals("search_move3")) {
            name = String.format("%s3", getString(R.string.search_move));
        } else if (key.equals("mega")) {
            name = "mega";
            des = getString(R.string.mega_evolution);
        } else if (key.equals("new")) {
            // This label is lowercased with the default locale, unlike the CP and HP labels above.
            name = getString(R.string.New).toLowerCase();
            des = getString(R.string.new_search_description);
        }

        if (name == null) {
            name = GFun.getStringResourceByName(key, this);
        }
        if (des == null) {
            des = GFun.getStringResourceByName(String.format("%s_des", key), this);
        }

        return new String[]{name, des, legend};
    }

    /**
     * Both frames are looked up in the current content view, and findViewById returns null when
     * the layout lacks the id. A subclass whose hasAds returns true therefore needs these views in
     * its layout.
     */
    protected ViewGroup getAdBackgroundFrame() {
        return findViewById(R.id.adbackground);
    }

    protected ViewGroup getAdFrame() {
        return findViewById(R.id.adview_layout);
    }

    /**
     * Root view hook. It returns null here; subclasses may override it to expose their content
     * view.
     */
    public View getRView() {
        return null;
    }

    /**
     * Opens the raid screen with host section flag 0.
     */
    public void gotoRaidSection() {
        gotoRaidSection(0);
    }
    /**
     * Stores the section flag in GlobalState before starting RaidCordActivity, so the new activity
     * can read it. onResume passes 1 for "host_manual" and 2 for "host".
     */
    public void gotoRaidSection(int needToGotoHostSection) {
        GlobalState.sharedState().needToGotoHostSection = needToGotoHostSection;
        Intent intent = new Intent(this, RaidCordActivity.class);
        startActivity(intent);
    }

    /**
     * Ad hooks that return false by default, so onPause and updateAds skip all ad work unless a
     * subclass overrides them.
     */
    protected boolean hasAds() {
        return false;
    }

    protected boolean needToPauseAds() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalState.sharedState().activityVisible = false;

        if(hasAds()) {
            RelativeLayout adView = findViewById(R.id.adview_layout);
            adView.removeAllViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalState.sharedState().activityVisible = true;
        RaidQueueManager.manager().topActivity = this;
        // Overlay permission and capture requests are issued from the resumed activity.
        DATA_M.getM().activeActivity = this;

        // Routing works as follows. While a raid is in progress, any value opens the raid screen.
        // "host_manual" and "host" open it with section 1 or 2. Both damage verification values
        // open it, the finish variant first setting damageVerificationFinished. "trial_ended" asks
        // MainActivity to show the pro modal. All other values are parsed as prefix:payload.
        String notificationType = GlobalState.sharedState().navigationCommunicationString;
        if (notificationType != null) {
            if(GlobalState.sharedState().raidInProgress) {
                gotoRaidSection();
            } else {
                if (notificationType.equals("host_manual")) {
                    gotoRaidSection(1);
                } else if(notificationType.equals("host")) {
                    gotoRaidSection(2);
                } else if(notificationType.equals("damage_verification") || notificationType.equals("damage_verification_finish")) {
                    if(notificationType.equals("damage_verification_finish")) {
                        GlobalState.sharedState().damageVerificationFinished = true;
                    }
                    gotoRaidSection();
                } else if(notificationType.equals("trial_ended")) {
                    MainActivity activity = MainActivity.getSharedInstance();
                    if(activity != null) {
                        activity.showScanProModal("ivision_trial");
                    }
                } else {
                    // Only components[0] and components[1] are read. String.split drops trailing
                    // empty parts, so "pokedex:" yields a single component and is ignored.
                    String[] components = notificationType.split(":");
                    if (components.length >= 2) {
                        if (components[0].equals("details")) {
                            String detailsId = components[1];
                            // The details screen opens only for an id present in scanResultsDict;
                            // any other id is ignored without a message.
                            if (DATA_M.getM().scanResultsDict.get(detailsId) != null) {
                                Intent intent = new Intent(this, ScanDetailsActivity.class);
                                intent.putExtra("ScanResultId", detailsId);
                                startActivity(intent);
                            }
                        } else if (components[0].equals("pokedex")) {
                            // The payload has the form number_form. "pokedex:25_X" gives pokeNum
                            // from "25" and form "X". "pokedex:25" leaves form null, and no form
                            // extra is sent.
                            String[] data = components[1].split("_");
                            int pokeNum = 0;
                            String form = null;
                            if (data.length >= 1) {
                                pokeNum = GFun.stringToInt(data[0]);
                            }
                            if (data.length >= 2) {
                                form = data[1];
                            }
                            Intent intent = new Intent(this, PokedexDetailsActivity.class);
                            intent.putExtra("pokeNum", pokeNum);
                            if (form != null) {
                                intent.putExtra("form", form);
                            }
                            startActivity(intent);
                        }
                    }
                }

            }

        }

        // Cleared after routing, including when nothing matched, so the same string is not handled
        // again on the next resume.
        GlobalState.sharedState().navigationCommunicationString = null;

        // Runs on every resume, so the shared ad view moves to whichever screen came to the front.
        updateAds();
    }

    @Override
    protected void onStart() {
        // Each start of a screen built on this class sets raidScreenIsOnTop to false in
        // RaidQueueManager.
        super.onStart();

        RaidQueueManager.manager().raidScreenIsOnTop = false;
    }

    /**
     * Takes down the loader. dismiss() is skipped while the activity is finishing, but the
     * reference is cleared in both cases, so a later addFullScreenLoaderView starts without an old
     * blocker.
     */
    public void removeFullScreenLoaderView() {
        if(fullScreenBlocker != null) {
            if(!isFinishing()) {
                fullScreenBlocker.dismiss();
            }

            fullScreenBlocker = null;
        }
    }

    /**
     * Each row is {key, legend}, and row order is the order shown in the filter chart. The legend
     * strings pass through unchanged as the chart's third column.
     */
    String[][] searchFilterArray() {
        String general = "●";
        String onlyPro = "●□🅼";
        String onlyFreeMark = "●□";
        String onlyFree = "□";

        return new String[][]{
                {"CP", general},
                {"HP", general},
                {"search_family", onlyFreeMark},
                {"search_pokemon_type", onlyPro},
                {"search_legendary", onlyFreeMark},
                {"search_mythical", onlyFreeMark},
                {"search_alola", onlyFreeMark},
                {"search_move_name", onlyFreeMark},
                {"search_move1_name", onlyFreeMark},
                {"search_move2_name", onlyFreeMark},
                {"search_move3_name", onlyFreeMark},
                {"search_move_type", onlyFreeMark},
                {"search_special", general},
                {"search_age", general},
                {"agec", general},
                {"search_year", general},
                {"search_defender", general},
                {"search_lucky", general},
                {"search_shadow", onlyFreeMark},
                {"search_purified", general},
                {"search_male", onlyFreeMark},
                {"search_female", onlyFreeMark},
                {"search_genderless", onlyFreeMark},
                {"search_pokemon_name", onlyPro},
                {"search_pokemon_number", onlyFreeMark},
                {"search_atk_iv", general},
                {"search_def_iv", general},
                {"search_sta_iv", general},
                {"search_total_iv", general},
                {"search_percentage_iv", general},
                {"search_level", general},
                {"search_pvp_iv", general},
                {"search_pvp_iv_great", general},
                {"search_pvp_iv_ultra", general},
                {"search_pvp_iv_mark_great", general},
                {"search_pvp_iv_mark_ultra", general},
                {"search_pvp_iv_little", general},
                {"search_pvp_iv_mark", general},
                {"search_pvp_iv_pinned", general},
                {"search_favorite", general},
                {"search_favorite_num", general},
                {"search_appraisal", general},
                {"search_moveset", general},
                {"search_move1", general},
                {"search_move2", general},
                {"search_move3", general},
                {"search_max_cp", onlyFree},
                {"search_max_hp", onlyFree},
                {"search_base_atk", onlyFree},
                {"search_base_def", onlyFree},
                {"search_base_sta", onlyFree},
                {"region", onlyFreeMark},
                {"mega", onlyFreeMark},
                {"new", general},
        };

    }

    /**
     * Opens the guide at its first page.
     */
    public void showBattleSimInstructionModal() {
        showBattleSimInstructionModal(0);
    }

    /**
     * Shows the 3-page battle simulator guide; a page outside 0 to 2 falls back to 0. Width is
     * screen width minus 30 dp, and height is 88% of screen height, for example 1760 px on a
     * 2000-px-tall screen.
     */
    public void showBattleSimInstructionModal(int page) {
        if(page < 0 || page >= 3) {
            page = 0;
        }

        int horizontalMargin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), horizontalMargin));
        int height = (int)(GFun.getScreenHeight() * 0.88) ;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.battle_ins_modal, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.rc_recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        BattleInstructionAdapter battleInstructionAdapter = new BattleInstructionAdapter(this,3);
        recyclerView.setAdapter(battleInstructionAdapter);
        TextView textView = (TextView) layout.findViewById(R.id.page_text);
        // The label is 1-based, so page index 0 shows "Page 1/3".
        textView.setText(String.format("Page %d/3", 1 + page));
        recyclerView.scrollToPosition(page);

        // This snap helper moves at most one page per fling, so a fast swipe cannot skip pages. It
        // also updates the page label as it picks the target.
        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    // Zero velocity counts as forward, since only a negative value goes back.
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                // The layout manager is horizontal, so this branch does not run here. If both
                // directions could scroll, the vertical result would replace the horizontal one.
                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                // Clamps the target to a valid position. From index 2 of 3 items, a forward fling
                // gives 3, which is clamped to 2, and the label stays "Page 3/3". From index 0, a
                // backward fling gives -1, which is clamped to 0.
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                textView.setText(String.format("Page %d/3", 1 + targetPosition));

                return targetPosition;
            }

        }.attachToRecyclerView(recyclerView);

        // The feature request is made before setContentView below, as Android requires.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        // Size is set after show(), and the copied attributes keep every other window setting.
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        // The newest modal replaces any earlier value here; an earlier dialog that was not closed
        // stays open.
        activeBaseDialog = dialog;
    }

    /**
     * Shows a title and details text in a content-height dialog as wide as the screen minus 30 dp.
     */
    public void showGeneralModal(String title, String details) {
        int margin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), margin));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.general_modal, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleText = (TextView) layout.findViewById(R.id.title_text);
        titleText.setText(title);

        TextView newDetails = (TextView) layout.findViewById(R.id.whats_new_details);
        newDetails.setText(details);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    /**
     * Shows the 2-page iVision guide, always starting at page 0. Height is 88% of screen height,
     * capped at 590 dp. On a 2400-px screen, 88% is 2112 px; if 590 dp converts to 1770 px, the
     * dialog is 1770 px tall.
     */
    public void showIvisionInstructionModal() {
        int maxHeight = GFun.dp2px(this.getResources(), 590);
        int horizontalMargin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), horizontalMargin));
        int height = (int)(GFun.getScreenHeight() * 0.88) ;
        height = Math.min(height, maxHeight);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.ivision_ins_modal, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.rc_recycleView);
        final TextView titlePageText = (TextView) layout.findViewById(R.id.title_page_text);
        int page = 0;

        // Two page labels are kept in step, here and in the snap helper: the title shows "(1/2)"
        // and the footer "Page 1/2".
        titlePageText.setText(String.format("(%d/2)", 1 + page));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        IVisionInstructionAdapter ivisionInstructionAdapter = new IVisionInstructionAdapter(this,2);
        recyclerView.setAdapter(ivisionInstructionAdapter);
        TextView textView = (TextView) layout.findViewById(R.id.page_text);
        textView.setText(String.format("Page %d/2", 1 + page));
        recyclerView.scrollToPosition(page);

        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                textView.setText(String.format("Page %d/2", 1 + targetPosition));
                titlePageText.setText(String.format("(%d/2)", 1 + targetPosition));

                return targetPosition;
            }

        }.attachToRecyclerView(recyclerView);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    /**
     * Opens page 0 with hideFlag false.
     */
    public void showNameGeneratorInstructionModal() {
        showNameGeneratorInstructionModal(0, false);
    }

    /**
     * Opens the given page with hideFlag false.
     */
    public void showNameGeneratorInstructionModal(int page) {
        showNameGeneratorInstructionModal(page, false);

    }

    /**
     * Shows the 4-page name generator guide and hands hideFlag to RenameInstructionAdapter
     * unchanged. A page outside 0 to 3 falls back to 0.
     */
    public void showNameGeneratorInstructionModal(int page, boolean hideFlag) {
        if(page < 0 || page >= 4) {
            page = 0;
        }

        int horizontalMargin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), horizontalMargin));
        int height = (int)(GFun.getScreenHeight() * 0.88) ;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)  inflater.inflate(R.layout.rename_ins_modal, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.rc_recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        RenameInstructionAdapter renameInstructionAdapter = new RenameInstructionAdapter(this, 4, hideFlag);
        recyclerView.setAdapter(renameInstructionAdapter);
        TextView textView = (TextView) layout.findViewById(R.id.page_text);
        textView.setText(String.format("Page %d/4", 1 + page));
        recyclerView.scrollToPosition(page);

        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                // The footer label here is the only page indicator this guide updates.
                textView.setText(String.format("Page %d/4", 1 + targetPosition));

                return targetPosition;
            }

        }.attachToRecyclerView(recyclerView);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    /**
     * Shows a single-item intro built on the same adapter, with count 1 and hideFlag false. There
     * is no snap helper or page label, and the Continue button is its close control.
     */
    public void showNameGeneratorIntroModal() {
        int horizontalMargin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), horizontalMargin));
        int height = (int)(GFun.getScreenHeight() * 0.88) ;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout)  inflater.inflate(R.layout.rename_intro_modal, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.rc_recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        RenameInstructionAdapter renameInstructionAdapter = new RenameInstructionAdapter(this, 1, false);
        recyclerView.setAdapter(renameInstructionAdapter);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button btn = (Button) layout.findViewById(R.id.button_continue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    public void showOverlayInstructionsModal() {
        showOverlayInstructionsModal(false);
    }
    /**
     * Shows the overlay intro. With hideStart true, the Start button is hidden and the scroll
     * view's padding is removed, leaving only the close button. Otherwise Start closes the dialog
     * and calls startPogoBase, which runs the overlay checks again.
     */
    public void showOverlayInstructionsModal(boolean hideStart) {
        int margin = 20;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), margin));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.overlay_instructionsl, null);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });

        TextView textView = (TextView) layout.findViewById(R.id.overlay_intro);
        String str = getString(R.string.poke_genie_overlay_intro);
        SpannableString ss = new SpannableString(str);
        // Replaces the "***" placeholder with the floating icon. Without a placeholder, setText is
        // not called and the layout's own text stays.
        int index = str.indexOf("***");
        if(index >= 0 && (index + 3) <= str.length() ) {
            ImageSpan span = new ImageSpan(this, R.drawable.icon_float_round_text, android.text.style.DynamicDrawableSpan.ALIGN_BOTTOM);
            ss.setSpan(span, index, index + 3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(ss);
        }

        Button start_btn = (Button) layout.findViewById(R.id.start);
        if(hideStart) {
            start_btn.setVisibility(View.GONE);

            ScrollView view = (ScrollView) layout.findViewById(R.id.scroll_view);
            view.setPadding(0,0,0,0);
        } else {
            start_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if(activeBaseDialog == dialog) {
                        activeBaseDialog = null;
                    }
                    startPogoBase();
                }
            });
        }

        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    public void showPvPIvInstructionModal() {
        showPvPIvInstructionModal(0);
    }

    /**
     * Marks the PvP IV guide as shown and saves that before building the dialog, so merely opening
     * it sets the flag. Valid pages are 0 to 2.
     */
    public void showPvPIvInstructionModal(int page) {
        if(page < 0 || page >= 3) {
            page = 0;
        }

        DATA_M.getM().pvpIvInstructionShown = true;
        DATA_M.getM().savePvPIvInstructionShown();

        int horizontalMargin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), horizontalMargin));
        int height = (int)(GFun.getScreenHeight() * 0.88) ;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.pvp_iv_ins_modal, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.rc_recycleView);
        final TextView titlePageText = (TextView) layout.findViewById(R.id.title_page_text);
        titlePageText.setText(String.format("(%d/3)", 1 + page));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        PvPIvInstructionAdapter pvpIvInstructionAdapter = new PvPIvInstructionAdapter(this,3);
        recyclerView.setAdapter(pvpIvInstructionAdapter);
        TextView textView = (TextView) layout.findViewById(R.id.page_text);
        textView.setText(String.format("Page %d/3", 1 + page));
        recyclerView.scrollToPosition(page);

        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                textView.setText(String.format("Page %d/3", 1 + targetPosition));
                titlePageText.setText(String.format("(%d/3)", 1 + targetPosition));

                return targetPosition;
            }

        }.attachToRecyclerView(recyclerView);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    public void showRaidInstructionModal() {
        showRaidInstructionModal(0);
    }

    /**
     * Shows the 5-page raid guide. A page outside 0 to 4 falls back to 0, so page 5 opens at index
     * 0, labelled "(1/5)".
     */
    public void showRaidInstructionModal(int page) {
        if(page < 0 || page >= 5) {
            page = 0;
        }

        int horizontalMargin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), horizontalMargin));
        int height = (int)(GFun.getScreenHeight() * 0.88) ;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.raid_ins_modal, null);

        RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.rc_recycleView);
        final TextView titlePageText = (TextView) layout.findViewById(R.id.title_page_text);
        titlePageText.setText(String.format("(%d/5)", 1 + page));
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        RaidInstructionAdapter raidInstructionAdapter = new RaidInstructionAdapter(this,5);
        recyclerView.setAdapter(raidInstructionAdapter);
        TextView textView = (TextView) layout.findViewById(R.id.page_text);
        textView.setText(String.format("Page %d/5", 1 + page));
        // Jumps straight to the requested page before the snap helper is attached.
        recyclerView.scrollToPosition(page);

        new LinearSnapHelper() {
            @Override
            public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
                View centerView = findSnapView(layoutManager);
                if (centerView == null)
                    return RecyclerView.NO_POSITION;

                int position = layoutManager.getPosition(centerView);
                int targetPosition = -1;
                if (layoutManager.canScrollHorizontally()) {
                    if (velocityX < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1;
                    } else {
                        targetPosition = position + 1;
                    }
                }

                final int firstItem = 0;
                final int lastItem = layoutManager.getItemCount() - 1;
                targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));
                textView.setText(String.format("Page %d/5", 1 + targetPosition));
                titlePageText.setText(String.format("(%d/5)", 1 + targetPosition));

                return targetPosition;
            }

        }.attachToRecyclerView(recyclerView);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = height;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }


    /**
     * Builds the search filter chart. Each row of searchFilterArray goes through
     * generateFilterArrayFromKey and becomes one inflated row, whose three text views get the
     * name, description and legend in that order.
     */
    public void showSearchFilterModal() {
        int margin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), margin));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.search_filter_modal, null);
        LinearLayout searchContent = (LinearLayout) layout.findViewById(R.id.search_content);

        String[][] filterList = searchFilterArray();
        for (String[] filter : filterList) {

            String[] elementArray = generateFilterArrayFromKey(filter);
            // Inflated without a parent; addView below attaches it to the chart.
            LinearLayout searchElement = (LinearLayout) inflater.inflate(R.layout.search_filter_chart_element, null);

            TextView titleText = (TextView) searchElement.findViewById(R.id.search_name);
            TextView desText = (TextView) searchElement.findViewById(R.id.search_description);
            TextView legendText = (TextView) searchElement.findViewById(R.id.search_legend);

            titleText.setText(elementArray[0]);
            desText.setText(elementArray[1]);
            legendText.setText(elementArray[2]);

            searchContent.addView(searchElement);

        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    /**
     * Opens the trainer level entry modal; hideIVData hides the description text. The dialog is
     * not cancelable, so it closes only through the close button or a valid save, both of which go
     * through closeTrainerLevelModal. It is tracked in trainerLevelDialog, not activeBaseDialog.
     */
    public void showSetTrainerLevelModal(boolean hideIVData) {
        int margin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), margin));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.set_trainer_level_modal, null);

        TextView des = (TextView) layout.findViewById(R.id.trainer_level_des);
        if(hideIVData) {
            des.setVisibility(View.GONE);
        }

        // Assigned before the listeners and baseUpdateTrainerLevelText, which read this field.
        trainerLevelText = (EditText) layout.findViewById(R.id.trainer_level_input);

        trainerLevelText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done saves the level. Returning false leaves the event unconsumed, so the
                // editor's default Done handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    saveTrainerLevelPressed();
                }

                return false;
            }
        });

        baseUpdateTrainerLevelText();

        Button btn = (Button) layout.findViewById(R.id.add_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrainerLevelPressed();
            }
        });

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        ImageButton closeBtn = (ImageButton) layout.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTrainerLevelModal();
            }
        });

        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        // However the dialog closes, this clears the field reference and the pending-resume flag,
        // and asks the activity window to keep the keyboard hidden.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                trainerLevelText = null;
                GlobalState.sharedState().needToResumeAfterSetLevel = false;
            }
        });

        trainerLevelDialog = dialog;
        // The keyboard is forced visible only when the input actually took focus.
        if(trainerLevelText.requestFocus()) {
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Uses imgId -1, which keeps the layout's default image.
     */
    public void showWhatsNewModal(String details) {
        showWhatsNewModal(details, -1);
    }

    public void showWhatsNewModal(String details, int imgId) {
        // A null title leaves the layout's title text in place.
        showWhatsNewModal(details, imgId, null );
    }

    /**
     * imgId -1 keeps the layout's image, -2 hides the image view, and any other value is set as
     * the image resource. The title replaces the layout's title only when GFun.isValidString
     * accepts it.
     */
    public void showWhatsNewModal(String details, int imgId, String title) {
        int margin = 30;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(this.getResources(), margin));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.whats_new_modal, null);

        if(imgId ==  -2) {
            ImageView imgView = (ImageView) layout.findViewById(R.id.whats_new_image);
            imgView.setVisibility(View.GONE);
        } else if(imgId != -1){
            ImageView imgView = (ImageView) layout.findViewById(R.id.whats_new_image);
            imgView.setImageResource(imgId);
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView newDetails = (TextView) layout.findViewById(R.id.whats_new_details);
        newDetails.setText(details);

        if(GFun.isValidString(title)) {
            TextView titleView = (TextView) layout.findViewById(R.id.title_text);
            titleView.setText(title);
        }


        ImageButton btn = (ImageButton) layout.findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });
        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    /**
     * Decides whether the overlay may start now. It returns true when Pokefly.isRunning() reports
     * true, or when the intro was shown before and the trainer level is nonzero. Otherwise it
     * shows one prerequisite and returns false. The first is the intro, marked shown and saved at
     * once. On a later call it is the level modal, with needToResumeAfterSetLevel set so that a
     * successful save calls startPogoBase again.
     */
    public boolean startOverlayCheck() {
        if(!Pokefly.isRunning()) {
            if(!DATA_M.getM().overlayIntroShown) {
                showOverlayInstructionsModal();
                DATA_M.getM().overlayIntroShown = true;
                DATA_M.getM().saveOverlayIntroShown();
            } else if (DATA_M.getM().trainerLevel == 0) {
                showSetTrainerLevelModal(false);
                GlobalState.sharedState().needToResumeAfterSetLevel = true;
            } else {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Trace from a fresh install: the first call shows the intro. Its Start button calls here
     * again and, with level 0, gets the level modal. Saving a level calls here a third time and
     * reaches startPogoForce.
     */
    public void startPogoBase() {
        if(startOverlayCheck()) {
            startPogoForce();
        }
    }

    /**
     * Starts through the MainActivity instance when one exists. Otherwise a UI-less HomeFragment
     * bound to this activity is created on first use and reused after that.
     */
    public void startPogoForce() {
        MainActivity activity = MainActivity.getSharedInstance();
        if (activity != null) {
            activity.startPogo();
        } else {
            if(emptyHomeFragment == null) {
                emptyHomeFragment = new HomeFragment();
                emptyHomeFragment.initNoUI(BaseActivity.this);
            }
            emptyHomeFragment.gotoPokeAndStartService();
        }
    }

    /**
     * Hook called after a valid level is saved and the modal closed; empty here.
     */
    protected void trainerLevelUpdated() {

    }

    /**
     * Moves the shared ad view into this screen's ad frame, emptying the frame first.
     * maxBackgroundView is detached from its previous parent, because a view can have only one
     * parent and addView rejects a child that still has one. When ads are disabled, both frames
     * are hidden instead. needToPauseAds is checked last, so it pauses ads even right after
     * resumeAds.
     */
    public void updateAds() {
        if(hasAds()) {
            ViewGroup adView = getAdFrame();
            adView.removeAllViews();

            if (!DATA_M.getM().disableAds) {
                // Nothing is added until both shared views exist; until then the frame stays
                // empty.
                if (DATA_M.getM().maxBackgroundView != null && DATA_M.getM().maxAdView != null) {
                    ViewGroup parent = (ViewGroup) DATA_M.getM().maxBackgroundView.getParent();
                    if (parent != null) {
                        parent.removeView(DATA_M.getM().maxBackgroundView);
                    }

                    adView.addView(DATA_M.getM().maxBackgroundView);

                    DATA_M.getM().resumeAds();
                }
            } else {
                adView.setVisibility(View.GONE);
                ViewGroup bgView = getAdBackgroundFrame();
                bgView.setVisibility(View.GONE);
            }
        }

        if(needToPauseAds()) {
            DATA_M.getM().pauseAds();
        }
    }
}
