/*
 * Shows one saved scan in detail and lets the user edit and persist it. The screen shows the
 * header image, boosted CP and HP, the level range, gender, dates, the maximum stats for each
 * member of the evolution line, and the switches and menu actions. onCreate takes a group of scans
 * handed over through DATA_M's passBy holder so the arrows can step through them; each step swaps
 * the shared scanResult field and reruns updateMenu, updateDetailsView and updateScanViews, which
 * all read that field. Edits from the switches, the catch date modal, the mega form segment and
 * merges are written back with saveScanResultToFile. The guard flags keep listeners quiet while
 * the code sets widget state itself, and the popup fields let callbacks from embedded views
 * dismiss their dialogs.
 */
package com.zalrarix.pokegenie;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.PvPIV.PvpCandidateActivity;
import com.zalrarix.pokegenie.Rename.RenameBlockChain;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.PowerupManager;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.widgets.DustTextAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DateFormat;
import java.util.ArrayList;

public class ScanDetailsActivity extends BaseActivity implements IVStatsCallBack, IVCombCallback, PowerupCalcCallback, MovesetCallback, MergeEvolutionCallback
{
    /**
     * The scan on display, looked up in intialSetup and replaced by updateWithScanResult when the
     * arrows move through the group; every view update and listener reads it.
     */
    private ScanResultObject scanResult = null;
    /**
     * Dialog opened by ShowAllIVPressed; IVCombContinueButtonPressed dismisses it through this
     * field and then clears the field.
     */
    private Dialog IVCombPopup = null;
    /**
     * Dialog opened by showPowerupView; each of the three powerupCalc callbacks dismisses it and
     * sets the field back to null.
     */
    private Dialog powerupPopup = null;
    /**
     * Built on the first updateDetailsView call and reused afterwards, so its pvpResult and
     * pvpFullResult carry over between refreshes until updateWithScanResult clears them.
     */
    private IVStatsView statsView = null;

    /**
     * Scans the arrows can step through, taken from passBy in onCreate; null when no group was
     * handed over, in which case the arrow bar stays hidden.
     */
    private ArrayList<ScanResultObject> groupData = null;
    /**
     * Position of scanResult inside groupData; the arrow handlers keep it between 0 and size-1,
     * and mergeFinished shifts it when an earlier entry is removed.
     */
    private int groupIndex;

    /**
     * Catch date dialog from showEditDateModal; both its close button and its add button dismiss
     * it through this field.
     */
    private Dialog saveDialog = null;
    /**
     * Menu saved in onCreateOptionsMenu; updateMenu returns early while it is still null.
     */
    Menu savedMenu = null;

    /**
     * Set while updateScanViews syncs the defending gym and buddy switches, so their listeners
     * neither save nor change the buddy id for a change made in code.
     */
    boolean doNotUpdateSwitch = false;
    /**
     * Set while the form segment listener re-checks the current button, so the callback that this
     * triggers returns at once instead of attempting a switch.
     */
    boolean doNotUpdateSwitch2 = false;

    /**
     * Set only around the refresh that follows a successful mega form switch, so that refresh
     * clears the PvP result instead of showing it.
     */
    boolean doNotShowPvP = false;

    /**
     * Copies a search string made of the dex number, the CP and the HP joined by "&"; for dex
     * number 25 the text starts with "25&", then the localized CP label and value, "&", and the
     * localized HP label and value.
     */
    private void copyPokemonStringToClipboard() {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("Copy_pokemon_in_app", null);

        String format = "%s&%s&%s";

        String str_pokenum = String.format("%d", scanResult.getPokemonNumber());
        String str_cp = String.format("%s%d", GFun.localizedCP(this), scanResult.getCP());
        String str_hp = String.format("%s%d", GFun.localizedHP(this), scanResult.getHP());

        String text = String.format(format, str_pokenum, str_cp, str_hp);

        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is a fixed text; only the formatted string is the clip content.
        ClipData clip = ClipData.newPlainText("Pokemon search string", text);
        clipboard.setPrimaryClip(clip);

        String toastText = getString(R.string.poke_copy_text);
        Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);
        toast.show();
    }


    /**
     * Builds the name from the rename block chain that the rename preferences give for this scan;
     * when no chain is returned, nothing is copied and no toast appears.
     */
    private void copyStringToClipboard() {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("Copy_name_in_app", null);

        ScanResultObject scanResult = this.scanResult;

        RenameBlockChain renameChain = DATA_M.getM().renamePreferences.currentRenameBlock(scanResult);
        if (renameChain != null) {

            ClipboardManager clipboard;
            clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

            // The chain is given this scan before contructRenameString runs, so the name is built
            // for the scan currently on screen.
            renameChain.scanResult = scanResult;
            String theName = renameChain.contructRenameString();

            // The built name serves as both the clip label and the clip text, and the toast
            // repeats it through the copied_to_clipboard format.
            ClipData clip = ClipData.newPlainText(theName, theName);
            clipboard.setPrimaryClip(clip);

            String format = getString(R.string.copied_to_clipboard);
            String open = String.format(format, theName);

            Toast toast = Toast.makeText(this, open, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // Logs the call and starts the activity, skipping a null intent.
    public static void safedk_ScanDetailsActivity_startActivity_07041228477d2b6832d2bce4307a9486(ScanDetailsActivity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/ScanDetailsActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;

        activity.startActivity(intent);
    }

    /**
     * Full refresh, including the stats view; the buddy switch uses updateDetailsView(false)
     * because it only needs the header values, colors and level text redrawn.
     */
    private void updateDetailsView() {
        updateDetailsView(true);
    }

    /**
     * Redraws every view that depends on scanResult. Only the call that first creates statsView
     * starts the background full PvP calculation, so later calls from onResume or from arrow steps
     * reuse whatever result is already attached.
     */
    private void updateDetailsView(boolean updateStats)
    {
        String localizedName = scanResult.localizedName();
        // A form other than "normal" (compared case-insensitively) is added to the title in
        // parentheses, so a scan whose form resource reads Y is titled "Name (Y)".
        if (scanResult != null  &&  scanResult.form != null  &&  !scanResult.form.equalsIgnoreCase("normal"))
        {
            String form = GFun.getStringResourceByName(scanResult.form, this);
            localizedName += String.format(" (%s)", form);
        }

        setTitle(localizedName);

        // Becomes true only when statsView is created in this call, which limits the background
        // PvP calculation to the first refresh of the activity.
        boolean needToShowPvP = false;

        if (statsView == null)
        {
            statsView = new IVStatsView(this);
            statsView.setIsInAppStyle();
            // The details container is emptied before the stats layout is added, so it holds only
            // this one view.
            LinearLayout statsContent = (LinearLayout)findViewById(R.id.details_content);
            statsContent.removeAllViews();
            statsContent.addView(statsView.layout);

            needToShowPvP = true;
        }

        if (updateStats)
        {
            // The result is read first because the branches below decide whether it is shown at
            // all.
            PvPCalcResult pvpResult = scanResult.pvpResult();
            // A pinned PvP result is shown only for non-mega scans, and not while doNotShowPvP is
            // set. Otherwise the previous statsView.pvpResult is cleared when there is no result,
            // the scan is mega or doNotShowPvP is set, and is kept in every other case.
            if (scanResult.pvpPinned  &&  !scanResult.isMegaPokemon()  &&  !doNotShowPvP) {
                statsView.pvpResult = pvpResult;
            }
            else {

                if (pvpResult == null  ||  scanResult.isMegaPokemon()  ||  doNotShowPvP) {
                    statsView.pvpResult = null;
                }
            }


            // hidePvP depends on whatever pvpResult survived the rules above, including a value
            // kept from an earlier refresh.
            boolean hidePvP = (statsView.pvpResult == null);
            statsView.update(scanResult, hidePvP);

            // The full PvP calculation can be slow, so it runs off the UI thread and only when the
            // PvP part is visible.
            if (needToShowPvP  &&  !hidePvP) {

                final ScanResultObject scan = scanResult;
                // AsyncTask.execute(Runnable) queues the work on AsyncTask's shared serial
                // background executor.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        // scan is captured as final so that the result is matched to the scan it
                        // was computed for, even if scanResult changes in the meantime.
                        PvPCalcFullResult pvpFullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scan);
                        // If the user has moved to another scan while this ran, the stats view is
                        // left alone, but the result is still stored on its own scan and saved.
                        if (scan == scanResult) {
                            statsView.pvpFullResult = pvpFullResult;
                        }

                        scan.updatePvPFullResult(pvpFullResult);
                        DATA_M.getM().saveScanResultToFile(scan);
                    }
                });
            }
        }

        ImageView headerImage = (ImageView)findViewById(R.id.details_headerImage);
        // The image is dimmed to 40% when the mega image is missing; tapping the header then
        // explains why (see intialSetup).
        headerImage.setAlpha(scanResult.doesNotHaveMegaImage() ? 0.4f : 1.0f);

        // The stored image is cropped to a square and then drawn as a circle; when no image is
        // loaded, a placeholder icon is shown instead.
        Bitmap scanedImage = DATA_M.getM().loadImage(scanResult.effectiveLocalImageId(), false);
        if (scanedImage != null) {

            scanedImage = GFun.cropImgeToSquare(scanedImage);

            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), scanedImage);
            bitmapDrawable.setCircular(true);
            headerImage.setImageDrawable(bitmapDrawable);
        }
        else
            headerImage.setImageResource(R.drawable.ic_photo_black);

        // A 1dp grey oval ring is set as the background of the border view behind the header
        // image.
        int boarderColor = GFun.getColorC(R.color.md_grey_300, this);
        int boarderWidth = (int) cpUtils.dp2px(getResources(), 1);

        GradientDrawable backgroundGradient = new GradientDrawable();
        backgroundGradient.setShape(GradientDrawable.OVAL);
        backgroundGradient.setStroke(boarderWidth, boarderColor);

        View imageBoarder = findViewById(R.id.details_headerImageBorder);
        imageBoarder.setBackground(backgroundGradient);

        TextView cpText = (TextView)findViewById(R.id.details_poke_CP);
        // CP and HP are shown as boosted values rather than the raw scanned ones.
        cpText.setText(String.valueOf(scanResult.boostCP()));

        TextView hpText = (TextView)findViewById(R.id.details_poke_HP);
        hpText.setText(String.valueOf(scanResult.boostHP()));


        // Color priority is mega first, then buddy boost, then the default, so a buddy-boosted
        // mega scan still gets the mega color.
        if (scanResult.isMegaPokemon()) {
            cpText.setTextColor(GFun.getColorC(R.color.MEGA_COLOR, this));
            hpText.setTextColor(GFun.getColorC(R.color.MEGA_COLOR, this));
        }
        else  if (scanResult.buddyBoost) {

            cpText.setTextColor(GFun.getColorC(R.color.BUDDY_COLOR, this));
            hpText.setTextColor(GFun.getColorC(R.color.BUDDY_COLOR, this));
        }
        else {

            cpText.setTextColor(GFun.getColorC(R.color.dark_black, this));
            hpText.setTextColor(GFun.getColorC(R.color.dark_black, this));
        }



        TextView levelText = (TextView)findViewById(R.id.details_level_text);
        TextView levelValue = (TextView)findViewById(R.id.details_level_value);

        String levelStrFull = null;
        String levelStrSuffix = "";
        String levelStrMin = null;
        String levelStrMax = null;

        // The first entry is treated as the lowest candidate level and the last as the highest.
        String[] levelStrings = scanResult.pokemonLevelsString();

        // With one candidate level and buddy boost on, the boosted level is shown first and the
        // raw level follows in a suffix; for a raw "20" the suffix is " (20+1)".
        if (levelStrings.length == 1) {
            levelStrMin = levelStrings[0];
            levelText.setText(GFun.capitalize(getString(R.string.level)));

            if (scanResult.buddyBoost) {
                levelStrSuffix = String.format(" (%s+%d)",levelStrMin , 1);
                levelStrMin = DATA_M.getM().buddyBoostLevel(levelStrMin);
            }

            levelStrFull = levelStrMin;
        }
        else if (levelStrings.length > 1) {
            levelStrMin = levelStrings[0];
            levelStrMax = levelStrings[levelStrings.length-1];
            levelText.setText(GFun.capitalize(getString(R.string.levels)));

            if (scanResult.buddyBoost) {
                levelStrMin = DATA_M.getM().buddyBoostLevel(levelStrMin);
                levelStrMax = DATA_M.getM().buddyBoostLevel(levelStrMax);
            }

            levelStrFull = String.format("%s-%s", levelStrMin, levelStrMax);
        }

        // The suffix is empty except in the single-level buddy-boosted case.
        levelStrFull = String.format("%s%s", levelStrFull, levelStrSuffix);

        Spannable wordToSpan = new SpannableString(levelStrFull);

        int loc_start, loc_end;

        loc_start = 0;
        loc_end = loc_start + levelStrFull.length();
        // The whole text is first colored grey; the min and max parts are then overlaid in bold,
        // so the dash and the suffix stay grey.
        int color1 = GFun.getColorC(R.color.text_grey, this);
        wordToSpan.setSpan(new ForegroundColorSpan(color1), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Reset to 0 so the search for the maximum starts at the beginning when no minimum was
        // highlighted.
        loc_end = 0;
        if (levelStrMin != null) {

            // In the single buddy-boosted case, levelStrMin holds the boosted value, which sits at
            // the start of the text, ahead of the raw value in the suffix.
            loc_start = levelStrFull.indexOf(levelStrMin);
            loc_end = loc_start + levelStrMin.length();

            // Both the highlighted min and max use the buddy color when buddy boost is on, and
            // dark black otherwise.
            color1 = scanResult.buddyBoost? GFun.getColorC(R.color.BUDDY_COLOR, this) : GFun.getColorC(R.color.dark_black, this);
            wordToSpan.setSpan(new ForegroundColorSpan(color1), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (levelStrMax != null) {

            // search after the minimum level so equal values are not matched twice
            loc_start = levelStrFull.indexOf(levelStrMax, loc_end);
            // With "20-20.5", the minimum covers positions 0 to 2, and the search for "20.5"
            // starts at 2 and finds it at 3.
            loc_end = loc_start + levelStrMax.length();

            color1 = scanResult.buddyBoost? GFun.getColorC(R.color.BUDDY_COLOR, this) : GFun.getColorC(R.color.dark_black, this);
            wordToSpan.setSpan(new ForegroundColorSpan(color1), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        levelValue.setText(wordToSpan, TextView.BufferType.SPANNABLE);






        TextView genderSlash = (TextView)findViewById(R.id.details_gender_slash);
        TextView genderText = (TextView)findViewById(R.id.details_gender_text);
        // Gendered scans show the male or female symbol after a slash; a gendered scan that is
        // neither male nor female hides both views, the same as a genderless one.
        if (!scanResult.isGenderless()) {

            genderSlash.setVisibility(View.VISIBLE);
            genderText.setVisibility(View.VISIBLE);

            if (scanResult.isMale()) {
                String string = "\u2642";
                genderText.setText(string);
            }
            else if (scanResult.isFemale()) {
                String string = "\u2640";
                genderText.setText(string);
            }
            else {

                genderSlash.setVisibility(View.GONE);
                genderText.setVisibility(View.GONE);
            }
        }
        else {

            genderSlash.setVisibility(View.GONE);
            genderText.setVisibility(View.GONE);
        }

        TextView scanDate = (TextView)findViewById(R.id.details_scan_date);
        DateFormat dateFormat;
        // The scan time is formatted for the device locale, with a medium date style and a short
        // time style.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        String scanTime = dateFormat.format(scanResult.timeOfScan);
        scanDate.setText(scanTime);


        LinearLayout catchDateSection = (LinearLayout)findViewById(R.id.details_catch_date_layout);

        // The catch date row is shown only when the scan has a catch date; the label is prefixed
        // with the localized catch_date text.
        if (scanResult.hasCatchDate()) {

            catchDateSection.setVisibility(View.VISIBLE);

            TextView catchDateText = (TextView)findViewById(R.id.details_catch_date);
            String captureDateStr = scanResult.captureDateString();
            String str = String.format("%s: %s", getString(R.string.catch_date), captureDateStr);
            catchDateText.setText(str);

        }
        else {

            catchDateSection.setVisibility(View.GONE);
        }


        Button powerupButton = (Button)findViewById(R.id.details_powerup_button);
        boarderWidth = (int) cpUtils.dp2px(getResources(), 1);

        // The background is built from a 5dp size, a fully transparent color, a green color and
        // the 1dp width.
        Drawable button_background2 = GFun.getBackgroundDrawable((int) cpUtils.dp2px(getResources(), 5), Color.argb(0, 0, 0, 0), GFun.getColorC(R.color.md_green_600, this), boarderWidth);

        powerupButton.setBackground(button_background2);
        // The listener is set again on every refresh; each call replaces the previous one.
        powerupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showPowerupView();
            }
        });


        TextView weightValView = (TextView)findViewById(R.id.details_weight);
        TextView heightValView = (TextView)findViewById(R.id.details_height);

        TextView weightTextView = (TextView)findViewById(R.id.details_weight_constant);
        TextView heightTextView = (TextView)findViewById(R.id.details_height_constant);

        // The max stats list and the weight and height are refreshed only while IV combinations
        // remain; when none remain, the old contents stay and updateScanViews hides the list.
        ArrayList<IVComb> targetIVs = scanResult.filteredPossibleIVs();
        if (targetIVs.size() != 0) {

            ArrayList<MaxStatsObject> maxStatsData = calculateMaxStatsList();
            MaxStatsAdapter maxStatsAdapter = new MaxStatsAdapter(this, maxStatsData);

            ListView listView = (ListView)findViewById(R.id.detail_maxStatsList);
            listView.setAdapter(maxStatsAdapter);

            LinearLayout weightHeightSection = (LinearLayout)findViewById(R.id.weight_height_section);

            // making weight / height section

            if (!scanResult.isMegaPokemon()  &&  GFun.isEmptyString(scanResult.getWeight()) == false  &&  GFun.isEmptyString(scanResult.getHeight()) == false) {
                weightHeightSection.setVisibility(View.VISIBLE);

                String weightString = scanResult.getWeight() + "kg";
                weightValView.setText(weightString);

                String heightString = scanResult.getHeight() + "m";
                heightValView.setText(heightString);
            }
            else {

                weightHeightSection.setVisibility(View.GONE);
            }

        }


        // Screen width in dp is pixels divided by density; for example, 1080 px at density 3.0
        // gives 360 dp and font size 12, at most 345 dp gives 11, and wider screens keep the
        // layout size.
        Resources resources = getApplicationContext().getResources();
        float displayWidth = resources.getDisplayMetrics().widthPixels;
        float scaledDensity = resources.getDisplayMetrics().density;
        float dpWidth = displayWidth / scaledDensity;

        if (dpWidth <= 345) {
            weightValView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            heightValView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            weightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            heightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        }
        else  if (dpWidth <= 400) {
            weightValView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            heightValView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            weightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            heightTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    /**
     * Closes the IV combination popup and clears the field, so a second press does nothing.
     */
    @Override
    public void IVCombContinueButtonPressed(ScanResultObject scanResult) {

        if (IVCombPopup != null) {
            IVCombPopup.dismiss();
            IVCombPopup = null;
        }
    }

    /**
     * Empty bodies here and in the callbacks below mean these stats view events have no effect on
     * this screen.
     */
    @Override
    public void IVStatsClosed(ScanResultObject scanResult) {

    }

    @Override
    public void deleteScan(ScanResultObject scanResult) {

    }

    @Override
    public void calculatorPressed(ScanResultObject scanResult) {

    }

    @Override
    public void alignArcPressed(ScanResultObject scanResult) {

    }

    @Override
    public void appraisalPressed(ScanResultObject scanResult) {

    }

    @Override
    public void editStatsPressed(ScanResultObject scanResult) {

    }

    @Override
    public void overlaySpinnerPressed(BaseAdapter spinner, Spinner whichOne, String current) {

    }

    @Override
    public void pvpIvInfoPressed(int adInt) {
        // The ad value from the stats view is passed through unchanged to the base activity's
        // instruction modal.
        showPvPIvInstructionModal(adInt);
    }

    @Override
    public void pokedexPressed(ScanResultObject scanResult) {

    }

    @Override
    public void viewInPokeGenie(ScanResultObject scanResult) {

    }

    /**
     * Shows every IV combination for this.scanResult in a dialog 30dp narrower than the screen and
     * 80% of its height; on a 1080x2340 px screen at density 3, that gives 990 by 1872 px.
     */
    @Override
    public void ShowAllIVPressed(ScanResultObject scanResult) {


        int contentW = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        int contentH = (int) (GFun.getScreenHeight() * 0.8);

        IVCombView ivCombView;
        ivCombView = new IVCombView(this);
        ivCombView.update(this.scanResult);

        ivCombView.setPopupStype(contentH);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(ivCombView.layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = contentW;
        lp.height = contentH;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        // Kept so that IVCombContinueButtonPressed can dismiss it.
        IVCombPopup = dialog;
    }

    /**
     * Builds one row per Pokemon in the scan's evolution line, in the order that list gives. Each
     * row comes from a PowerupManager fed the filtered IV combinations and the scan's shadow
     * state, and holds the lower and upper bounds of max CP and HP together with the name, form
     * and mega flag of that Pokemon.
     */
    public ArrayList<MaxStatsObject> calculateMaxStatsList()
    {
        ArrayList<IVComb> desiredIVCombo = scanResult.filteredPossibleIVs();
        ArrayList<PokemonObject> evolutionLine = DATA_M.getM().getAllPokemonInEvolutionLineScan(scanResult,true);

        ArrayList<MaxStatsObject> maxStatsList = new ArrayList<>();
        for (int i=0; i<evolutionLine.size(); i++) {

            PokemonObject pokemon = evolutionLine.get(i);
            // The IV combinations come from the scanned Pokemon, but the species is the evolution
            // line member, so each row shows what this IV set reaches as that species.
            PowerupManager powerupM = new PowerupManager(pokemon, desiredIVCombo, true, scanResult.shadowPokemon, false, false);
            MaxStatsObject maxStats = new MaxStatsObject();
            maxStats.maxCPLower = powerupM.cpLower;
            maxStats.maxCPUpper = powerupM.cpUpper;
            maxStats.maxHPLower = powerupM.hpLower;
            maxStats.maxHPUpper = powerupM.hpUpper;
            maxStats.pokemonName = pokemon.localizedName();
            maxStats.form = pokemon.form;
            maxStats.isMega = pokemon.isMegaPokemon();
            maxStatsList.add(maxStats);
        }

        return maxStatsList;
    }

    /**
     * Called when a merge completes; after the group is adjusted, both update methods run again so
     * the screen shows the merged scan state.
     */
    @Override
    public void mergeFinished(ScanResultObject scanResult) {

        // The merged scan is removed from the browsable group before the views refresh. The
        // current index moves down when the removed scan sat before it.
        if (groupData != null) {
            // With the group [A,B,C,D] and the index at 2 (C), removing A at 0 moves the index to
            // 1, which still points at C.
            int removedIndex = groupData.indexOf(scanResult);
            groupData.remove(scanResult);
            if (removedIndex >= 0 && removedIndex < groupIndex) {
                --groupIndex;
            }
        }

        updateDetailsView();
        updateScanViews();
    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Looks up the scan by the "ScanResultId" extra, wires the switch, info and header listeners,
     * and then fills the scan-specific views. It must run after setContentView, and before the
     * first updateDetailsView that onResume triggers, because that method reads scanResult.
     */
    void intialSetup() {

        Bundle extras = getIntent().getExtras();
        String scanResultId = extras.getString("ScanResultId");
        scanResult = DATA_M.getM().scanResultsDict.get(scanResultId);



        final Switch callingSwitch = (Switch) findViewById(R.id.defending_gym_switch);

        View tempView = findViewById(R.id.defending_gym_info);
        tempView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // The value returned by cannotDefendGym is not used here; the modal title and text
                // are the same either way.
                DATA_M.getM().cannotDefendGym(scanResult.getPokemonNumber(), scanResult.form);

                String title = getString(R.string.exclude_from_battle_simulator);
                String des = getString(R.string.defending_gym_description);
                showGeneralModal(title, des);
            }
        });

        // A user toggle stores defendingGym and saves the scan; changes made while
        // doNotUpdateSwitch is set are ignored.
        callingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (doNotUpdateSwitch == false) {
                    scanResult.defendingGym = isChecked;
                    DATA_M.getM().saveScanResultToFile(scanResult);
                }
            }
        });


        Switch buddySwitch = (Switch) findViewById(R.id.buddy_boost_switch);
        // Turning the switch on records this scan's id as the buddy id; turning it off sets the
        // stored id to null whichever scan held it. The header is then redrawn without touching
        // the stats view.
        buddySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (doNotUpdateSwitch == false) {

                    scanResult.buddyBoost = isChecked;
                    DATA_M.getM().saveScanResultToFile(scanResult);

                    if (scanResult.buddyBoost)
                        DATA_M.getM().setBuddyBoostId(scanResult.id);
                    else
                        DATA_M.getM().setBuddyBoostId(null);

                    updateDetailsView(false);
                }
            }
        });


        tempView = findViewById(R.id.buddy_boost_info);
        tempView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                String title = getString(R.string.Buddy_Boost);
                String des = getString(R.string.Buddy_Boost_Description);
                showGeneralModal(title, des);
            }
        });



        ImageView headerImage = (ImageView)findViewById(R.id.details_headerImage);
        // The tap does something only when the mega image is missing; the message names the normal
        // form when selectedMegaEvol is 0 and the mega form otherwise.
        headerImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                if (scanResult.doesNotHaveMegaImage()) {

                    String formStr = scanResult.selectedMegaEvol==0? getString(R.string.normal_form) : getString(R.string.mega_form);
                    String message = String.format(getString(R.string.mega_image_not_scanned_des), formStr, formStr);

                    GFun.displayAlertDialog(message, ScanDetailsActivity.this);
                }
            }
        });

        // updateScanViews needs scanResult, which is set at the top of this method; the arrow
        // colors depend on the groupIndex read in onCreate.
        updateScanViews();

        updateArrowViews();
    }

    /**
     * Forwards results to MainActivity's screen capture handler while a shared MainActivity
     * exists, and otherwise to emptyHomeFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        MainActivity mainActivity = MainActivity.getSharedInstance();
        if (mainActivity != null) {

            mainActivity.screenCapActiveResult(requestCode, resultCode, data);
        }
        else {

            emptyHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_details_layout);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent( "Details_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The group is taken from passBy and then cleared there so it is used only once; the index
        // is read but left in place.
        groupData = DATA_M.getM().passBy.scanGroupData;
        DATA_M.getM().passBy.scanGroupData = null;

        groupIndex = DATA_M.getM().passBy.scanGroupIndex;

        int bottomPadding = 0;

        LinearLayout arrowsLayout = (LinearLayout)findViewById(R.id.change_scan_view);

        // The arrow bar appears only for groups of two or more scans and adds 41dp of bottom
        // padding; the ad area adds 50dp, so a group of three with ads gets 91dp and the content
        // clears both bars.
        if (groupData != null) {

            if (groupData.size() > 1) {
                arrowsLayout.setVisibility(View.VISIBLE);

                bottomPadding += GFun.dp2px(getResources(), 41);
            }
            else {
                arrowsLayout.setVisibility(View.GONE);
            }

        }
        else {
            arrowsLayout.setVisibility(View.GONE);
        }

        // With ads disabled, the ad filler is hidden and the arrow bar's margins are set to zero
        // so it sits at the bottom edge.
        if (DATA_M.getM().disableAds) {

            View adFillView = findViewById(R.id.details_adFill);
            adFillView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams markerLayoutParams = (RelativeLayout.LayoutParams)arrowsLayout.getLayoutParams();
            markerLayoutParams.setMargins(0, 0, 0, 0);
            arrowsLayout.setLayoutParams(markerLayoutParams);
        }
        else {

            bottomPadding += GFun.dp2px(getResources(), 50);
        }

        LinearLayout mainScrollLayout = (LinearLayout)findViewById(R.id.details_main_layout);
        mainScrollLayout.setPadding(0,0,0, bottomPadding);


        View mLeftArrow = findViewById(R.id.left_arrow);
        View mRightArrow = findViewById(R.id.right_arrow);

        // Steps back only when a previous scan exists. The new index is also written to
        // passBy.detailsScrollToIndex so it is available after this screen closes.
        mLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (groupData != null  &&  groupData.size() > 1) {

                    if (groupIndex > 0) {

                        --groupIndex;

                        ScanResultObject arraySubScan = groupData.get(groupIndex);
                        updateWithScanResult(arraySubScan);
                        updateArrowViews();

                        DATA_M.getM().passBy.detailsScrollToIndex = groupIndex;
                    }
                }

            }
        });

        // Steps forward only when the index is below the last position, and records the new index
        // in passBy the same way as the left arrow.
        mRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (groupData != null  &&  groupData.size() > 1) {

                    if (groupIndex < groupData.size()-1) {
                        ++groupIndex;

                        ScanResultObject arraySubScan = groupData.get(groupIndex);
                        updateWithScanResult(arraySubScan);
                        updateArrowViews();

                        DATA_M.getM().passBy.detailsScrollToIndex = groupIndex;
                    }
                }

            }
        });

        // Runs after the layout and arrows are set up, because it reads the views and calls
        // updateArrowViews.
        intialSetup();

        // The no-move modal is requested through a passBy flag and is skipped when
        // "do_not_show_no_move_modal" is stored as true; the flag is cleared either way, so the
        // request is handled once.
        if (DATA_M.getM().passBy.showNoMoveModal) {

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("Poke_Genie_pref", 0);
            boolean showNoMoveModalAlready = prefs.getBoolean("do_not_show_no_move_modal", false);

            if (showNoMoveModalAlready == false) {
                showNoMoveModal();
            }

            DATA_M.getM().passBy.showNoMoveModal = false;
        }
    }



    /**
     * Hides the power-up item when the scan has no IV combinations left, and saves the menu so
     * updateMenu can later adjust the merge and moveset items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scan_details_menu, menu);

        MenuItem powerup = (MenuItem)menu.findItem(R.id.action_powerup);
        powerup.setTitle(GFun.capitalizeFully(getResources().getString(R.string.power_up_and_evolution)));

        MenuItem moveset = (MenuItem)menu.findItem(R.id.action_moveset);
        moveset.setTitle(GFun.capitalizeFully(getResources().getString(R.string.MOVESET)));

        savedMenu = menu;

        MenuItem powerupCalcMenu = (MenuItem)menu.findItem(R.id.action_powerup);
        if (scanResult != null  &&  scanResult.filteredPossibleIVs().size() == 0)
            powerupCalcMenu.setVisible(false);
        else
            powerupCalcMenu.setVisible(true);

        updateMenu();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Opens a modal prefilled with the scan's catch year, month, day and priority. Add checks the
     * year against 1000 to 9999, the month against 1 to 12 and the day against 1 to 31, in that
     * order. The first failure shows a toast and leaves the dialog open with nothing saved;
     * priority is stored without a range check.
     */
    public void showEditDateModal()
    {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("edit_catch_date", null);

        int contentW = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout modalLayout = (RelativeLayout) inflater.inflate(R.layout.edit_catch_date_modal, null);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = (ImageButton) modalLayout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        Button addButton = (Button)modalLayout.findViewById(R.id.add_button);


        final EditText textFieldYear = (EditText) modalLayout.findViewById(R.id.year_text_input);
        textFieldYear.setText(String.format("%d", scanResult.captureYear));

        final EditText textFieldMonth = (EditText) modalLayout.findViewById(R.id.month_text_input);
        textFieldMonth.setText(String.format("%d", scanResult.captureMonth));

        final EditText textFieldDay = (EditText) modalLayout.findViewById(R.id.day_text_input);
        // The day text is selected on focus, so typing replaces it; focus is requested below once
        // the dialog is shown.
        textFieldDay.setSelectAllOnFocus(true);
        textFieldDay.setText(String.format("%d", scanResult.captureDay));

        final EditText textFieldPriority = (EditText) modalLayout.findViewById(R.id.sort_text_input);
        textFieldPriority.setText(String.format("%d", scanResult.capturePriority));

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                int year = GFun.stringToInt(textFieldYear.getText().toString());
                if (year < 1000  ||  year > 9999) {

                    String formatString = getString(R.string.entered_invalid_value);
                    String errorMessage = String.format(formatString, getString(R.string.Year));

                    Toast toast = Toast.makeText(ScanDetailsActivity.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }

                int month = GFun.stringToInt(textFieldMonth.getText().toString());
                if (month < 1  ||  month > 12) {

                    String formatString = getString(R.string.entered_invalid_value);
                    String errorMessage = String.format(formatString, getString(R.string.Month));

                    Toast toast = Toast.makeText(ScanDetailsActivity.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }

                int day = GFun.stringToInt(textFieldDay.getText().toString());
                if (day < 1  ||  day > 31) {

                    String formatString = getString(R.string.entered_invalid_value);
                    String errorMessage = String.format(formatString, getString(R.string.Day));

                    Toast toast = Toast.makeText(ScanDetailsActivity.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();

                    return;
                }


                // All three parts are assigned only after every check passes, so a rejected entry
                // never leaves a partly changed date.
                scanResult.captureYear = year;
                scanResult.captureMonth = month;
                scanResult.captureDay = day;

                int priority = GFun.stringToInt(textFieldPriority.getText().toString());
                scanResult.capturePriority = priority;

                DATA_M.getM().saveScanResultToFile(scanResult);

                // The refresh redraws the catch date row from the new values before the dialog
                // closes.
                updateDetailsView();


                if (saveDialog != null) {
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });


        dialog.setContentView(modalLayout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = contentW;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        saveDialog = dialog;

        // The soft keyboard is requested only if the day field actually took focus.
        boolean show = textFieldDay.requestFocus();
        if (show) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Handled items that act or start a screen return true. The go-to-game, home, PvP and Pokedex
     * branches fall through to the superclass call instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_powerup) {

            showPowerupView();

            return true;
        }
        else  if (id == R.id.action_moveset) {

            showSetMoveView();
            return true;
        }
        else  if (id == R.id.action_delete) {

            // Deletes the scan by id and closes the screen, so no view reads the deleted scan
            // afterwards.
            DATA_M.getM().deleteScanResult(this.scanResult.id);
            finish();
            return true;
        }
        else  if (id == R.id.action_copy) {

            copyStringToClipboard();
            return true;
        }
        else  if (id == R.id.action_search_string) {

            copyPokemonStringToClipboard();
            return true;
        }
        else  if (id == R.id.action_edit_capture_date) {

            showEditDateModal();
            return true;
        }
        else  if (id == R.id.action_merge_evol) {

            // The merge screen gets the scan id as an extra and this activity through
            // passBy.detailsActivity.
            Intent intent = new Intent(this, MegeEvolActivity.class);
            intent.putExtra("ScanResultId", scanResult.id);

            DATA_M.getM().passBy.detailsActivity = this;
            safedk_ScanDetailsActivity_startActivity_07041228477d2b6832d2bce4307a9486(this, intent);
            return true;
        }
        else  if (id == R.id.action_merge_history) {

            // Opens the history only when the scan has earlier merged results; updateMenu hides
            // the item in other cases.
            ScanResultObject scanResult = this.scanResult;
            if (scanResult.prevScanResults != null  &&  scanResult.prevScanResults.size() != 0) {

                Intent intent = new Intent(this, MergeHistoryActivity.class);
                intent.putExtra("ScanResultId", scanResult.id);
                safedk_ScanDetailsActivity_startActivity_07041228477d2b6832d2bce4307a9486(this, intent);
            }

            return true;
        }
        else if (id == R.id.action_goto_pogo) {

            startPogoBase();
        }
        else if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed();
        }
        else  if (id == R.id.action_pvp) {

            pvpIvPressed();
        }
        else  if (id == R.id.action_pokedex) {

            // The Pokedex page gets the dex number, plus the form when the scan has one.
            Intent intent = new Intent(this, PokedexDetailsActivity.class);

            intent.putExtra("pokeNum", scanResult.getPokemonNumber());

            if (scanResult.form != null) {
                intent.putExtra("form", scanResult.form);
            }

            safedk_ScanDetailsActivity_startActivity_07041228477d2b6832d2bce4307a9486(this, intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Marks this activity as the active one and redraws fully on every resume, so changes to
     * scanResult made while another screen was in front appear on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        DATA_M.getM().activeActivity = this;

        updateDetailsView();

        checkAndDisplayOvlerayQuitAlert();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Redraws the parts that change with the scan's identity: the mega form segment, the
     * visibility of the power-up section, the lucky and shadow label, the favorite icon, and the
     * two switches.
     */
    void updateScanViews() {

        LinearLayout megaLayout = (LinearLayout)findViewById(R.id.mega_section);
        SegmentedGroup segGroup = (SegmentedGroup)findViewById(R.id.scan_form_segment);

        if (DATA_M.getM().hasMegaEvolution(scanResult.getPokemonNumber())) {

            megaLayout.setVisibility(View.VISIBLE);
            segGroup.setVisibility(View.VISIBLE);

            final ArrayList<RadioButton> formButtons = new ArrayList<>();

            // The segment is fully opaque only when a form switch is allowed, meaning a single IV
            // combination and a mega boost that is not over the cap; otherwise it is dimmed to 35%
            // and the listener reverts taps.
            if (scanResult.singleIVComb && !scanResult.megaBoostOverCap()) {
                segGroup.setAlpha(1.0f);
            }
            else {
                segGroup.setAlpha(0.35f);
            }
            

            // The buttons are rebuilt on every call, so an earlier set of buttons never stays
            // alongside the new one.
            segGroup.removeAllViews();
            PokemonObject pokemon = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber());
            ArrayList<String> allFroms = pokemon.allForms();

            LayoutInflater layoutInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            boolean formFound = false;

            int index = 0;
            for (String aForm : allFroms) {

                // The first form always gets a button; after it, only mega and normal forms do.
                // index counts only added buttons, so for forms A, B (neither mega nor normal) and
                // M (mega), A gets 0, B is skipped and M gets 1.
                if (DATA_M.getM().isMegaForm(aForm) == false  &&  !GFun.isNormalForm(aForm)  &&  index != 0)
                    continue;

                RadioButton aButton = (RadioButton) layoutInflater.inflate(R.layout.segment_radio_button, segGroup, false);

                String aTitle = GFun.getStringResourceByName(aForm, DATA_M.getM().getContext());
                aButton.setText(aTitle);
                segGroup.addView(aButton);

                // The button position is compared with selectedMegaEvol, so that value indexes the
                // buttons rather than the full form list.
                if (index == scanResult.selectedMegaEvol) {
                    aButton.setChecked(true);
                    formFound = true;
                }

                formButtons.add(aButton);
                ++index;
            }

            // When selectedMegaEvol matches no button, the first button is checked.
            if (formFound == false) {
                RadioButton theButton = formButtons.get(0);
                theButton.setChecked(true);
            }

            segGroup.updateBackground();

            // Finds the position of the tapped button in formButtons. When a switch is allowed and
            // switchToMega succeeds, the views are redrawn with PvP hidden and the scan is saved.
            // Otherwise the button for the current form is checked again under the guard, and the
            // explanation modal appears only when the cause is multiple IV combinations rather
            // than the cap.
            segGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    if (doNotUpdateSwitch2) {
                        return;
                    }

                    RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);

                    int foundIndex = -1;
                    for (int i=0; i<formButtons.size(); i++) {
                        if (formButtons.get(i) == checkedRadioButton) {

                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex >= 0) {

                        boolean overCap = scanResult.megaBoostOverCap();

                        if (scanResult.singleIVComb  &&  !overCap) {
                            boolean result = scanResult.switchToMega(foundIndex);

                            if (result) {
                                // Set only for the synchronous refresh below and reset right after
                                // it.
                                doNotShowPvP = true;

                                updateDetailsView();
                                updateScanViews();
                                DATA_M.getM().saveScanResultToFile(scanResult);

                                doNotShowPvP = false;
                            }
                        }
                        else {

                            // The revert happens only when selectedMegaEvol is a valid button
                            // position.
                            if (scanResult.selectedMegaEvol >= 0  &&  scanResult.selectedMegaEvol < formButtons.size()) {
                                doNotUpdateSwitch2 = true;
                                RadioButton theBtn = formButtons.get(scanResult.selectedMegaEvol);
                                theBtn.setChecked(true);
                                doNotUpdateSwitch2 = false;
                            }

                            if (!overCap)
                                showMegaSingleIvModal();
                        }
                    }
                }
            });
        }
        else {

            megaLayout.setVisibility(View.GONE);
            segGroup.setVisibility(View.GONE);
        }




        LinearLayout powerupLayout = (LinearLayout)findViewById(R.id.details_powerup_section);
        ListView maxStatsList = (ListView)findViewById(R.id.detail_maxStatsList);
        Button powerupButton = (Button)findViewById(R.id.details_powerup_button);


        // With no IV combinations left, the power-up section, the max stats list and the button
        // are all hidden.
        if (scanResult.filteredPossibleIVs().size() == 0) {

            powerupLayout.setVisibility(View.GONE);
            maxStatsList.setVisibility(View.GONE);
            powerupButton.setVisibility(View.GONE);
        }
        else {

            powerupLayout.setVisibility(View.VISIBLE);
            maxStatsList.setVisibility(View.VISIBLE);
            powerupButton.setVisibility(View.VISIBLE);
        }


        TextView luckyText = (TextView)findViewById(R.id.details_lucky);

        // The label is hidden unless the scan is lucky or has a nonzero shadowPokemon value; 1
        // adds the shadow text and 2 the purified text. When both kinds apply, the short strings
        // are used, joined by ", ", and every part is upper-cased.
        if (scanResult.isLuckyPokemon == false  &&  scanResult.shadowPokemon == 0) {
            luckyText.setVisibility(View.GONE);
        }
        else {

            boolean useBlock = scanResult.isLuckyPokemon  &&  scanResult.shadowPokemon != 0;

            String finalString = "";

            String luckyString = null;
            if (scanResult.isLuckyPokemon) {

                int textId = useBlock ? R.string.block_lucky : R.string.lucky_pokemon;
                luckyString = getString(textId);
                luckyString = luckyString.toUpperCase();

                finalString += luckyString;
            }


            String shadowString = null;
            String purifiedString = null;
            if (scanResult.shadowPokemon != 0) {

                if (scanResult.isLuckyPokemon)
                    finalString += ", ";

                if (scanResult.shadowPokemon == 1) {

                    int textId = useBlock ? R.string.Shadow : R.string.Shadow_Pokemon;

                    shadowString = getString(textId);
                    shadowString = shadowString.toUpperCase();

                    finalString += shadowString;
                }

                if (scanResult.shadowPokemon == 2) {

                    int textId = useBlock ? R.string.Purified : R.string.Purified_Pokemon;
                    purifiedString = getString(textId);
                    purifiedString = purifiedString.toUpperCase();

                    finalString += purifiedString;
                }
            }


            Spannable wordToSpan = new SpannableString(finalString);

            int loc_start, loc_end, color;

            if (luckyString != null) {

                // Each part is located by its first occurrence in the joined text and then gets
                // its own bold color: a fixed green for lucky, and DustTextAdapter's color for id
                // 1 or id 2.
                loc_start = finalString.indexOf(luckyString);
                loc_end = loc_start + luckyString.length();

                color = Color.rgb(124, 193, 140);
                wordToSpan.setSpan(new ForegroundColorSpan(color), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (shadowString != null) {

                loc_start = finalString.indexOf(shadowString);
                loc_end = loc_start + shadowString.length();

                int tempShadowId = 1;
                color = DustTextAdapter.dustTextColor(false, tempShadowId);

                wordToSpan.setSpan(new ForegroundColorSpan(color), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (purifiedString != null) {

                loc_start = finalString.indexOf(purifiedString);
                loc_end = loc_start + purifiedString.length();

                int tempShadowId = 2;
                color = DustTextAdapter.dustTextColor(false, tempShadowId);

                wordToSpan.setSpan(new ForegroundColorSpan(color), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), loc_start, loc_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            luckyText.setVisibility(View.VISIBLE);
            luckyText.setText(wordToSpan, TextView.BufferType.SPANNABLE);
        }


        ImageView favImage = (ImageView)findViewById(R.id.details_fav);
        // The star is shown only for a favSelection from 1 to one less than the length of
        // favButtonColors, tinted with that entry's color; 0 or any out-of-range value hides it.
        if (scanResult.favSelection >= 1  &&  scanResult.favSelection < GFun.favButtonColors.length) {
            favImage.setVisibility(View.VISIBLE);

            favImage.setColorFilter(GFun.colorFilterFromColor(GFun.favButtonColors[scanResult.favSelection]));
        }
        else {
            favImage.setVisibility(View.GONE);
        }

        TextView defGymText = (TextView)findViewById(R.id.defending_gym_text);
        // The value returned by cannotDefendGym is not used; the label is the fixed
        // exclude_from_battle_simulator text.
        DATA_M.getM().cannotDefendGym(scanResult.getPokemonNumber(), scanResult.form);

        String des = getString(R.string.exclude_from_battle_simulator);

        defGymText.setText(des);

        Switch defendingGymSwitch = (Switch) findViewById(R.id.defending_gym_switch);
        // The guard is raised around each setChecked call so the listeners set up in intialSetup
        // do not save or change the buddy id for this sync.
        doNotUpdateSwitch = true;
        defendingGymSwitch.setChecked(scanResult.defendingGym);
        doNotUpdateSwitch = false;


        Switch buddySwitch = (Switch) findViewById(R.id.buddy_boost_switch);
        doNotUpdateSwitch = true;
        buddySwitch.setChecked(scanResult.buddyBoost);
        doNotUpdateSwitch = false;
    }

    /**
     * Shows the power-up calculator in a dialog 30dp narrower than the screen whose height wraps
     * its content, and keeps it in powerupPopup for the callbacks below.
     */
    public void showPowerupView()
    {
        PowerUpCalcView powerupView = new PowerUpCalcView(this, true);
        powerupView.update(scanResult);
        powerupView.setPopupStyle();

        int contentW = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        int contentH = ViewGroup.LayoutParams.WRAP_CONTENT;

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(powerupView.layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = contentW;
        lp.height = contentH;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        powerupPopup = dialog;
    }


    /**
     * Redraws the stats view for the passed scan with the PvP part shown, then closes the power-up
     * popup.
     */
    @Override
    public void powerupCalcRefineIvPressed(ScanResultObject scanResult) {

        if (statsView != null)
            statsView.update(scanResult, false);

        if (powerupPopup != null) {
            powerupPopup.dismiss();
            powerupPopup = null;
        }
    }

    @Override
    public void powerupCalcContinueButtonPressed(ScanResultObject scanResult) {

        if (powerupPopup != null) {
            powerupPopup.dismiss();
            powerupPopup = null;
        }
    }

    @Override
    public void powerupCalcHidePressed() {

        if (powerupPopup != null) {
            powerupPopup.dismiss();
            powerupPopup = null;
        }
    }

    @Override
    public void movesetContinueButtonPressed(ScanResultObject scanResult) {

    }

    @Override
    public void movesetPressed(ScanResultObject scanResult) {

        showSetMoveView();
    }


    /**
     * An arrow is grey at its end of the group and uses the primary color otherwise; in a group of
     * three, index 0 greys the left arrow and index 2 greys the right one. Without a group,
     * nothing changes.
     */
    void updateArrowViews()
    {
        if (groupData == null) {
            return;
        }

        View mLeftArrow = findViewById(R.id.left_arrow);
        View mRightArrow = findViewById(R.id.right_arrow);

        if (groupIndex == 0) {
            mLeftArrow.setBackgroundColor(GFun.getColorC(R.color.md_grey_400, this));
        }
        else {
            mLeftArrow.setBackgroundColor(GFun.getColorC(R.color.colorPrimary, this));
        }

        if (groupIndex == groupData.size()-1) {
            mRightArrow.setBackgroundColor(GFun.getColorC(R.color.md_grey_400, this));
        }
        else {
            mRightArrow.setBackgroundColor(GFun.getColorC(R.color.colorPrimary, this));
        }
    }

    /**
     * Shows merge history only when earlier results exist, with the count in the title (" (3)" for
     * three). Merge evolution is shown only for species with a mega evolution, and the moveset
     * item follows showMoveSet for the scan's number and form.
     */
    void updateMenu() {

        if (savedMenu == null)
            return;

        MenuItem mergeItem = (MenuItem)savedMenu.findItem(R.id.action_merge_history);
        if (scanResult.prevScanResults != null  &&  scanResult.prevScanResults.size() != 0) {

            mergeItem.setVisible(true);
            String mergeString = GFun.capitalizeFully(getResources().getString(R.string.merge_history));

            String numberStr = String.format(" (%d)", scanResult.prevScanResults.size());
            mergeString += numberStr;

            mergeItem.setTitle(mergeString);
        }
        else {
            mergeItem.setVisible(false);
        }


        MenuItem mergeEvolItem = (MenuItem)savedMenu.findItem(R.id.action_merge_evol);
        if (DATA_M.getM().hasMegaEvolution(scanResult.getPokemonNumber()) == false) {
            mergeEvolItem.setVisible(false);
        }
        else {
            mergeEvolItem.setVisible(true);
        }

        MenuItem movesetItem = (MenuItem)savedMenu.findItem(R.id.action_moveset);
        if (DATA_M.getM().showMoveSet(scanResult.getPokemonNumber(), scanResult.form) == false) {
            movesetItem.setVisible(false);
        }
        else {
            movesetItem.setVisible(true);
        }

    }

    /**
     * Switches the screen to another scan. The PvP data from the previous scan is cleared first;
     * because statsView already exists, no background calculation starts, and pvpIvPressed
     * computes the full result on demand instead.
     */
    void updateWithScanResult(ScanResultObject result) {

        this.scanResult = result;

        if (statsView != null) {
            statsView.pvpResult = null;
            statsView.pvpFullResult = null;
        }

        updateMenu();
        updateDetailsView();
        updateScanViews();
    }

    /**
     * The moveset screen finds the scan through its id.
     */
    public void showSetMoveView()
    {
        Intent intent = new Intent(this, MovesetActivity.class);
        intent.putExtra("ScanResultId", scanResult.id);
        safedk_ScanDetailsActivity_startActivity_07041228477d2b6832d2bce4307a9486(this, intent);
    }

    /**
     * Each checkbox change writes the do-not-show preference at once with commit. Closing the
     * modal clears activeBaseDialog only if it still refers to this dialog.
     */
    public void showNoMoveModal() {

        int contentW = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout layoutView = (RelativeLayout) inflater.inflate(R.layout.no_move_modal, null);

        final CheckBox mCheckBox = (CheckBox)layoutView.findViewById(R.id.dont_show_again_box);
        mCheckBox.setVisibility(View.VISIBLE);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("Poke_Genie_pref", 0);
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean("do_not_show_no_move_modal", mCheckBox.isChecked());
                editor.commit();
            }
        });

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = (ImageButton) layoutView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (activeBaseDialog == dialog) {
                    activeBaseDialog = null;
                }
            }
        });

        dialog.setContentView(layoutView);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = contentW;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        activeBaseDialog = dialog;
    }

    /**
     * Reuses the base activity's what's-new modal to explain the mega appraisal rule, with a fixed
     * title, message and image.
     */
    void showMegaSingleIvModal() {

        String title = getString(R.string.mega_appraisal_title);

        String message = getString(R.string.mega_appraisal_des);

        int imageId = R.drawable.new_appraisal_android;

        showWhatsNewModal(message, imageId, title);
    }



    /**
     * Uses the full PvP result cached on the stats view when there is one; otherwise it is
     * computed right here on the calling thread. The league argument -1 is passed on as the
     * default league.
     */
    public void pvpIvPressed() {

        PvPCalcFullResult pvpFullResult = statsView.pvpFullResult;
        if (pvpFullResult == null) {

            pvpFullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scanResult);
        }

        pvpIvPressed(scanResult, pvpFullResult, -1);
    }

    /**
     * Hands the scan, the full result and the league to the candidate screen through passBy rather
     * than through intent extras.
     */
    @Override
    public void pvpIvPressed(ScanResultObject rawScanResult, PvPCalcFullResult pvpFullResult, int defaultLeague) {

        Intent intent = new Intent(this, PvpCandidateActivity.class);

        DATA_M.getM().passBy.passByScan = rawScanResult;
        DATA_M.getM().passBy.pvpFullResult = pvpFullResult;
        DATA_M.getM().passBy.defaultLeague = defaultLeague;

        safedk_ScanDetailsActivity_startActivity_07041228477d2b6832d2bce4307a9486(this, intent);
    }


}
