/*
 * Shows a list of rename options and lets the user edit the values behind them, all stored in
 * DATA_M.getM().renamePreferences. A tap on a row is routed by the cell's type and its exact
 * English title: some rows open RenameSettingsDetailsActivity with a numeric "screenType" extra,
 * and the rest open one of four modal dialogs. Each modal writes its field, calls saveRenamePref,
 * refreshes the adapter and then closes itself through the shared saveDialog field. onResume
 * refreshes the list again so values changed on the details screen appear, and onStop saves the
 * preferences once more before the activity stops.
 */
package com.zalrarix.pokegenie.Rename;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

/**
 * Holds at most one tracked modal at a time in saveDialog; every modal is built the same way:
 * inflate, wire the buttons, set the content, show, widen, then focus the first input.
 */
public class RenameSettingsActivity extends BaseActivity
{
    /**
     * Created in onCreate, so it is null before then; onResume checks for null before using it.
     */
    private RenameSettingsAdapter renameAdapter = null;
    /**
     * The modal shown most recently. Every close and done handler dismisses the dialog through
     * this field and then clears it. Opening a new modal replaces the reference without dismissing
     * the one held before.
     */
    private Dialog saveDialog = null;
    /**
     * Found in onCreate; scrollMyListViewToBottom posts to it, so it must be set before onStart
     * runs.
     */
    private ListView mListView  = null;

    /**
     * Logs the call, then starts the activity for a non-null intent; a null intent is dropped
     * without error.
     */
    public static void safedk_RenameSettingsActivity_startActivity_6a8f12476ce44928d417e0f8e0918a0e(RenameSettingsActivity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/Rename/RenameSettingsActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
        {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Tells BaseActivity that this screen has ads; the list padding in onCreate is cleared only
     * when disableAds is set.
     */
    @Override
    protected boolean hasAds() { return true; }

    /**
     * Handles a tap on list position index. Type 2 cells either navigate or open a modal,
     * depending on showModalOnTap, and type 3 cells always open the symbol editor. Any other type
     * does nothing. Titles are compared with exact English strings, so changing a cell title in
     * the adapter breaks this routing.
     */
    void itemTappedAtIndex(int index)
    {
        RenameSettingsCellObject cell = renameAdapter.getItem(index);
        String title = cell.title;
        int type = cell.type;

        if (type == 2)
        {
            // 0 means no destination; a non-modal title that is not in the list below is ignored.
            // For example, "Level Format" sets dest to 4, which is passed as the screenType extra.
            int dest = 0;
            if (!cell.showModalOnTap)
            {
                if (title.equals("IV Format"))
                {
                    dest = 1;
                }
                else if (title.equals("IV Combination Order"))
                {
                    dest = 2;
                }
                else if (title.equals("IV Combination Format"))
                {
                    dest = 3;
                }
                else if (title.equals("Level Format"))
                {
                    dest = 4;
                }
                else if (title.equals("Type Format"))
                {
                    dest = 5;
                }

                // Only known titles launch the details screen; the number tells that screen which
                // option set to show.
                if (dest != 0)
                {
                    Intent intent = new Intent(this, RenameSettingsDetailsActivity.class);
                    intent.putExtra("screenType", dest);
                    safedk_RenameSettingsActivity_startActivity_6a8f12476ce44928d417e0f8e0918a0e(this, intent);
                }
            }
            else
            {
                // Three titles have their own modals with numeric inputs; any other modal cell
                // gets the generic symbol editor.
                if (title.equals("High IV"))
                {
                    showHighIVModal();
                }
                else if (title.equals("Trade"))
                {
                    showTradeModal();
                }
                else if (title.equals("PvP IV")) {
                    showPvPIvModal();
                }
                else
                {
                    showRenameModal(cell);
                }
            }
        }
        else if (cell.type == 3)
        {
            showRenameModal(cell);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged on every creation, including recreation after a configuration change.
        FirebaseAnalytics.getInstance(this).logEvent("Rename_Settings", null);

        setContentView(R.layout.activity_rename_settings);

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mListView = (ListView)findViewById(R.id.rename_settings_listView);
        // The list keeps its layout padding unless ads are disabled, in which case all padding is
        // removed.
        if(DATA_M.getM().disableAds){
            mListView.setPadding(0, 0, 0, 0);
        }
        // The adapter gets this activity as its context; it must be set on the list before any tap
        // can reach itemTappedAtIndex.
        renameAdapter = new RenameSettingsAdapter(this);

        mListView.setAdapter(renameAdapter);
        // The position is passed straight through as the adapter index, which assumes the list has
        // no header rows.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemTappedAtIndex(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The instructions item is handled only by the super call below. Home triggers back
        // navigation, and the super result is still returned afterwards.
        switch (item.getItemId())
        {
            case R.id.instructions:
              break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        // Redraws the rows so that values changed on the details screen or in a modal are shown
        // after returning.
        super.onResume();

        // Null before onCreate finishes; this check avoids a crash if onResume runs first.
        if (renameAdapter != null)
            renameAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so each return to this screen scrolls to the bottom again while the
        // launching intent still carries the extra.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null && bundle.getBoolean("scrollToBottom")) {
            scrollMyListViewToBottom();
        }
    }

    @Override
    protected void onStop() {

        // Saved before super.onStop so the preferences are stored while the activity is still
        // valid; the modals already save on Done, so this catches any other changes.
        DATA_M.getM().saveRenamePref();

        super.onStop();
    }

    /**
     * Edits the high IV threshold as a whole number from 0 to 100. It shares its layout with the
     * Trade modal but hides the level part.
     */
    public void showHighIVModal() {

        // Modal width is the screen width minus the value cpUtils.dp2px returns for 30. If that
        // value is 90 on a 1080-wide screen, the modal is 990 wide.
        final int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; the dialog's width is set later through its window attributes.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_high_iv_modal, null);

        final Dialog dialog = new Dialog(this);
        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView)layout.findViewById(R.id.title_text)).setText(getString(R.string.high_iv));

        // Dismisses through saveDialog rather than the local dialog, so a close button only works
        // while its dialog is still the tracked one.
        ImageButton closeButton = (ImageButton)layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveDialog != null){
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        // Hides the level input and the "and" joiner that the Trade modal uses.
        layout.findViewById(R.id.modal_level_section).setVisibility(View.GONE);
        layout.findViewById(R.id.modal_and).setVisibility(View.GONE);

        ((TextView)layout.findViewById(R.id.modal_average_iv)).setText(getString(R.string.average_iv) + " ≥");

        // The Done button is the layout's add_button; the number field is text_input.
        Button doneButton = (Button)layout.findViewById(R.id.add_button);
        final EditText eText = (EditText)layout.findViewById(R.id.text_input);
        eText.setSelectAllOnFocus(true);
        // Prefilled with the stored integer; select-all-on-focus lets typing replace it.
        String ivThreshold = String.format("%d", DATA_M.getM().renamePreferences.highIVThreshold);
        // Set handler for the done button
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The accepted range is 0 to 100 inclusive. An out-of-range value shows a toast
                // and leaves the dialog open with nothing saved.
                int valid = GFun.stringToInt(eText.getText().toString());
                if (valid >= 0 && valid <= 100) {
                    // Order is write, save, refresh the list, dismiss, so the row shows the new
                    // threshold once the modal closes.
                    DATA_M.getM().renamePreferences.highIVThreshold = valid;
                    DATA_M.getM().saveRenamePref();
                    renameAdapter.notifyDataSetChanged();
                    if (saveDialog != null) {
                        saveDialog.dismiss();
                        saveDialog = null;
                    }
                } else {
                    Toast.makeText(RenameSettingsActivity.this, getString(R.string.you_have_entered_an_invalid_iv_percentage), Toast.LENGTH_LONG).show();
                }
            }
        });

        eText.setText(ivThreshold);

        dialog.setContentView(layout);

        // Starts from the dialog window's current attributes so that only the width changes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = modalWidth;

        // The widened attributes are applied to the window after it is shown.
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        // Tracked so the close and done handlers above can dismiss it.
        saveDialog = dialog;
        // The keyboard is forced visible only if the input actually took focus.
        boolean show_keyboard = eText.requestFocus();
        if(show_keyboard){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

    }

    /**
     * Edits the PvP threshold as a decimal from 0 to 100 and includes a switch for PvPIvTarget,
     * which saves on its own.
     */
    public void showPvPIvModal() {

        final int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_pvp_iv_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView)layout.findViewById(R.id.title_text)).setText(getString(R.string.pvp_iv));

        ImageButton closeButton = (ImageButton)layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveDialog != null){
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        ((TextView)layout.findViewById(R.id.modal_average_iv)).setText(getString(R.string.average_pvp_rank_p) + " ≥");

        Button doneButton = (Button)layout.findViewById(R.id.add_button);
        final EditText eText = (EditText)layout.findViewById(R.id.text_input);
        eText.setSelectAllOnFocus(true);
        // Formatted with the default locale, so it may show a comma as the decimal mark. For
        // example, 97.5 may appear as "97,50", which is why the done handler changes commas to
        // dots before parsing.
        String ivThreshold = String.format("%.2f", DATA_M.getM().renamePreferences.PvPIvThreshold);
        // Set handler for the done button
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A comma is changed to a dot so that input written with the locale's decimal
                // comma still parses.
                String str = eText.getText().toString().replace(",", ".");
                double valid = GFun.stringToDouble(str);
                // Both ends are inclusive, so 0 and 100 are accepted.
                if (!(valid < 0) && !(valid > 100)) {
                    DATA_M.getM().renamePreferences.PvPIvThreshold = valid;
                    DATA_M.getM().saveRenamePref();
                    renameAdapter.notifyDataSetChanged();
                    if (saveDialog != null) {
                        saveDialog.dismiss();
                        saveDialog = null;
                    }
                } else {
                    Toast.makeText(RenameSettingsActivity.this, getString(R.string.you_have_entered_an_invalid_iv_percentage), Toast.LENGTH_LONG).show();
                }
            }
        });

        eText.setText(ivThreshold);

        // In this layout, the "or" label and the use section are dimmed while the target switch is
        // off.
        final TextView orText = (TextView)layout.findViewById(R.id.modal_or);
        orText.setText(GFun.capitalizeFully(getString(R.string.OR)));

        final View useSection = layout.findViewById(R.id.modal_pvp_use_section);
        // Starts from the stored flag, and the dimming below is set to match before the listener
        // is attached.
        final Switch pvpSwitch = (Switch)layout.findViewById(R.id.pvp_switch);
        pvpSwitch.setChecked(DATA_M.getM().renamePreferences.PvPIvTarget);
        if(DATA_M.getM().renamePreferences.PvPIvTarget) {
            orText.setAlpha(1f);
            useSection.setAlpha(1f);
        } else {
            orText.setAlpha(0.3f);
            useSection.setAlpha(0.45f);
        }
        // Each toggle saves at once, apart from Done, so the change stays even if the modal is
        // closed with the close button.
        pvpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DATA_M.getM().renamePreferences.PvPIvTarget = b;
                DATA_M.getM().saveRenamePref();
                // The same alpha values as the initial setup, so the look stays the same however
                // the state was reached.
                if(b) {
                    orText.setAlpha(1f);
                    useSection.setAlpha(1f);
                } else {
                    orText.setAlpha(0.3f);
                    useSection.setAlpha(0.45f);
                }
            }
        });

        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = modalWidth;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        saveDialog = dialog;
        boolean show_keyboard = eText.requestFocus();
        if(show_keyboard){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Generic single-text editor. For favorites it edits the text for one favorite color; for the
     * named symbol cells it edits one custom field. The Revert button only puts the default back
     * into the field.
     */
    public void showRenameModal(final RenameSettingsCellObject cell)
    {
        // Same width rule as the other modals: screen width less the dp2px value for 30.
        final int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_edit_symbol_modal, null);

        // A favorite index must lie between 1 and one below the color table length. Index 0 and
        // out-of-range values return before a dialog is created, so the tap does nothing.
        if (cell.type == 3 && (cell.favorite <= 0 || cell.favorite >= GFun.favButtonColors.length))
        {
            return;
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleText = (TextView)layout.findViewById(R.id.title_text);
        ImageView renameStar = (ImageView)layout.findViewById(R.id.rename_star);

        if (cell.type == 3)
        {
            titleText.setText(getString(R.string.Favorite));
            // Tints the star with the favorite's color from the same table that the bounds check
            // above uses.
            renameStar.setColorFilter(GFun.colorFilterFromColor(GFun.favButtonColors[cell.favorite]));
        }
        else
        {
            // Non-favorite cells show their localized title, and the star is hidden.
            titleText.setText(cell.localizedTitle(this));
            renameStar.setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton)layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveDialog != null){
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        Button doneButton = (Button)layout.findViewById(R.id.add_button);
        final EditText eText = (EditText)layout.findViewById(R.id.text_input);
        eText.setSelectAllOnFocus(true);
        // Stays empty for titles that match no branch, so the field starts blank.
        String name = "";
        // Final so the revert listener can capture it; every branch below assigns it exactly once.
        final String defaultName;

        if (cell.type == 3)
        {
            // The current text for this favorite, and a default built from its number. For
            // example, favorite 3 gives subScript("3").
            name = DATA_M.getM().renamePreferences.getFavString(cell.favorite);
            defaultName = DATA_M.getM().subScript(String.format("%d", cell.favorite));
            // Set handler for the done button
            final int fav = cell.favorite;
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saved as typed, with no check, so an empty string is stored as is.
                    DATA_M.getM().renamePreferences.setFavString(fav, eText.getText().toString());
                    DATA_M.getM().saveRenamePref();
                    renameAdapter.notifyDataSetChanged();
                    if (saveDialog != null){
                        saveDialog.dismiss();
                        saveDialog = null;
                    }
                }
            });
        }
        else if (cell.title != null)
        {
            // Each branch reads one custom field to prefill the input, sets its fixed default
            // symbol, and installs a Done handler that writes the same field back. The title
            // strings must match the adapter's titles exactly as written here.
            if (cell.title.equals("Lucky")) {
                name = DATA_M.getM().renamePreferences.customLucky;
                defaultName = "\u24c1";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Stored without validation; save, refresh and dismiss follow in the same
                        // order as in every branch.
                        DATA_M.getM().renamePreferences.customLucky = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Legacy")) {
                name = DATA_M.getM().renamePreferences.customLegacy;
                defaultName = "\u3229";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customLegacy = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Multi IV")) {
                name = DATA_M.getM().renamePreferences.customMultiIV;
                defaultName = "*";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customMultiIV = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Sub Move")) {
                name = DATA_M.getM().renamePreferences.customSubmove;
                defaultName = "-";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customSubmove = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Unkown IV")) {
                name = DATA_M.getM().renamePreferences.customUnknownIV;
                defaultName = "\u25cb";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customUnknownIV = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }

                    }
                });
            }
            else if (cell.title.equals("Shadow")) {
                name = DATA_M.getM().renamePreferences.customShadow;
                defaultName = "●";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customShadow = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Purified")) {
                name = DATA_M.getM().renamePreferences.customPurified;
                defaultName = "\u25cb";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customPurified = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Great")) {
                name = DATA_M.getM().renamePreferences.customGreatLeague;
                defaultName = "Ⓖ";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customGreatLeague = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Ultra")) {
                name = DATA_M.getM().renamePreferences.customUltraLeague;
                defaultName = "Ⓤ";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customUltraLeague = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else if (cell.title.equals("Little")) {
                name = DATA_M.getM().renamePreferences.customLittleLeague;
                defaultName = "\u24db";
                // Set handler for the done button
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DATA_M.getM().renamePreferences.customLittleLeague = eText.getText().toString();
                        DATA_M.getM().saveRenamePref();
                        renameAdapter.notifyDataSetChanged();
                        if (saveDialog != null){
                            saveDialog.dismiss();
                            saveDialog = null;
                        }
                    }
                });
            }
            else
            {
                // A title with no matching branch gets no Done handler, so Done does nothing and
                // only the close button dismisses the modal.
                defaultName = "";
            }
        }
        else
        {
            // A null title falls here too: the default is empty and no Done handler is set.
            defaultName = "";
        }

        // Prefill edit text field with current custom name
        eText.setText(name);

        // Label is the localized revert text, then ": ", then the default. With the prefix "Revert
        // to Default" and the default "*", the string is "Revert to Default: *", so the span runs
        // from index 19 to 20.
        Button revertButton = (Button)layout.findViewById(R.id.rename_revert);
        String revertTo = String.format("%s: %s", getString(R.string.Revert_to_Default), defaultName);
        Spannable wordtoSpan = new SpannableString(revertTo);
        // Covers the first place where the default text occurs in the label; that part is drawn in
        // dark_black.
        int defaultNameIdx = revertTo.indexOf(defaultName);
        int defaultNameEndIdx = defaultNameIdx + defaultName.length();
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this));
        wordtoSpan.setSpan(colorSpan, defaultNameIdx, defaultNameEndIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        revertButton.setText(wordtoSpan, TextView.BufferType.SPANNABLE);
        // Set handler for the revert button
        revertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only refills the field; nothing is saved until Done is pressed.
                eText.setText(defaultName);
            }
        });

        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = modalWidth;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        saveDialog = dialog;
        boolean show_keyboard = eText.requestFocus();
        if(show_keyboard){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Edits the trade thresholds: an IV at most some value and a level at least some value. It
     * reuses the high IV layout with the level section left visible.
     */
    public void showTradeModal() {

        final int modalWidth = (int) (GFun.getScreenWidth() - cpUtils.dp2px(getResources(), 30));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.rename_high_iv_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ((TextView)layout.findViewById(R.id.title_text)).setText(getString(R.string.Trade));

        ImageButton closeButton = (ImageButton)layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveDialog != null){
                    saveDialog.dismiss();
                    saveDialog = null;
                }
            }
        });

        ((TextView)layout.findViewById(R.id.modal_average_iv)).setText(getString(R.string.average_iv) + " ≤");
        ((TextView)layout.findViewById(R.id.modal_level)).setText(GFun.capitalize(getString(R.string.level)) + " ≥");

        Button doneButton = (Button)layout.findViewById(R.id.add_button);
        final EditText ivWheel = (EditText)layout.findViewById(R.id.text_input);
        ivWheel.setSelectAllOnFocus(true);

        // The IV is prefilled as an integer and the level with one decimal in the default locale,
        // which can give a comma, for example "30,5".
        String threshold = String.format("%d", DATA_M.getM().renamePreferences.tradeIVThreshold);
        ivWheel.setText(threshold);

        String levelStr = String.format("%.1f", DATA_M.getM().renamePreferences.tradeLvlThreshold);
        final EditText eText2 = (EditText)layout.findViewById(R.id.text_input2);
        eText2.setText(levelStr);

        // Set handler for the done button
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The IV is checked first; only a value from 0 to 100 goes on to the level check.
                int ivLimit = GFun.stringToInt(ivWheel.getText().toString());
                if (ivLimit >= 0 && ivLimit <= 100) {
                    // Commas are changed to dots before parsing, matching how the level was
                    // prefilled.
                    String str = eText2.getText().toString().replace(",", ".");
                    double levelLimit = GFun.stringToDouble(str);
                    // A level outside 0 to 50 shows a toast and returns with nothing saved, so the
                    // IV is not stored either.
                    if (levelLimit < 0.0 || levelLimit > 50.0) {
                        Toast.makeText(RenameSettingsActivity.this, getString(R.string.you_have_entered_an_invalid_level), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Levels are always in halves, round accordingly
                    levelLimit = Math.floor((levelLimit * 2) + 0.001) / 2.0;
                    DATA_M.getM().renamePreferences.tradeIVThreshold = ivLimit;
                    // Narrowed to float for storage; halves can be stored exactly as floats.
                    DATA_M.getM().renamePreferences.tradeLvlThreshold = (float)levelLimit;
                    DATA_M.getM().saveRenamePref();
                    renameAdapter.notifyDataSetChanged();
                    if (saveDialog != null) {
                        saveDialog.dismiss();
                        saveDialog = null;
                    }
                } else {
                    Toast.makeText(RenameSettingsActivity.this, getString(R.string.you_have_entered_an_invalid_iv_percentage), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.setContentView(layout);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());

        lp.width = modalWidth;

        dialog.show();
        dialog.getWindow().setAttributes(lp);

        saveDialog = dialog;
        // Focus goes to the IV field, not the level field.
        boolean show_keyboard = ivWheel.requestFocus();
        if(show_keyboard){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Posted to the list so that setSelection runs after the list has its data and layout. With an
     * empty adapter the index passed is -1.
     */
    private void scrollMyListViewToBottom() {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                mListView.setSelection(renameAdapter.getCount() - 1);
            }
        });
    }
}
