/*
 * Shows an overlay panel where the user picks a quick move, up to two charge moves and a Hidden
 * Power type for a scanned Pokémon, and rates the chosen set. update copies the scan result's
 * moves into the saved fields, builds sorted move lists and wires the spinners; each selection
 * handler writes one saved field and calls updateMoves, which checks the set with
 * checkMovePossible and fills the rating bubbles from DATA_M. continuePressed writes a valid set
 * back into the scan result and hands it to the MovesetCallback. attachView and removeView add and
 * remove the layout from a WindowManager, guarded by the attached flag.
 */
package com.zalrarix.pokegenie;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.widgets.MoveTextAdapter;
import com.zalrarix.pokegenie.widgets.TypeTextAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * One instance owns one inflated layout; update must run before any selection handler or
 * updateMoves, since those read scanResult and the move lists that update builds.
 */
public class MovesetView {

    /**
     * Every bound view is looked up by ButterKnife inside the inflated layout during the
     * constructor, so none of these fields is usable before the constructor finishes.
     */
    @BindView(R.id.move_back)           public Button backButton;
    @BindView(R.id.charge1_section)     public LinearLayout charge1Section;
    @BindView(R.id.charge2_section)     public LinearLayout charge2Section;
    @BindView(R.id.charge1_move_def)    public LinearLayout charge1MoveDef;
    @BindView(R.id.charge2_move_def)    public LinearLayout charge2MoveDef;
    @BindView(R.id.charge1_move_off)    public LinearLayout charge1MoveOff;
    @BindView(R.id.charge2_move_off)    public LinearLayout charge2MoveOff;
    @BindView(R.id.charge1_rate_off)    public TextView charge1RateOff;
    @BindView(R.id.charge2_rate_off)    public TextView charge2RateOff;
    @BindView(R.id.charge1_rate_def)    public TextView charge1RateDef;
    @BindView(R.id.charge2_rate_def)    public TextView charge2RateDef;
    @BindView(R.id.charge1_move)        public TextView charge1Move;
    @BindView(R.id.charge2_move)        public TextView charge2Move;
    @BindView(R.id.charge1_text)        public TextView charge1Text;
    @BindView(R.id.charge2_text)        public TextView charge2Text;
    @BindView(R.id.charge1_sword)       public ImageView charge1Sword;
    @BindView(R.id.charge1_shield)      public ImageView charge1Shield;
    @BindView(R.id.charge2_sword)       public ImageView charge2Sword;
    @BindView(R.id.charge2_shield)      public ImageView charge2Shield;
    @BindView(R.id.gym_off_section)     public LinearLayout gymOffSection;
    @BindView(R.id.gym_def_section)     public LinearLayout gymDefSection;
    @BindView(R.id.move_quick_spinner)  public Spinner quickMoveSpinner;
    @BindView(R.id.move_charge_spinner) public Spinner chargeMoveSpinner;
    @BindView(R.id.hidden_power_type_spinner) public Spinner hpTypeSpinner;
    @BindView(R.id.hidden_power_type_text) public TextView hpTypeText;
    @BindView(R.id.move_charge_spinner2_section) public LinearLayout chargeMoveSpinner2Section;
    @BindView(R.id.move_charge_spinner2) public Spinner chargeMoveSpinner2;
    @BindView(R.id.moveset_ranking_text) public TextView movesetRankingText;
    @BindView(R.id.invalidComb)         public TextView invalidComb;
    @BindView(R.id.adview_layout)       public ViewGroup adViewFrame;
    @BindView(R.id.move_move_rate_off)  public TextView offRate;
    @BindView(R.id.move_move_rate_def)  public TextView defRate;
    @BindView(R.id.move_move_off)       public LinearLayout moveOffBubble;
    @BindView(R.id.move_move_def)       public LinearLayout moveDefBubble;
    @BindView(R.id.move_sword)          public ImageView swordImage;
    @BindView(R.id.move_shield)         public ImageView shieldImage;
    @BindView(R.id.attackingGymText)    public TextView attackingGymText;
    @BindView(R.id.defendingGymText)    public TextView defendingGymText;
    @BindView(R.id.attackingGymPercentage)    public TextView attackingGymPercentage;
    @BindView(R.id.defendingGymPercentage)    public TextView defendingGymPercentage;
    @BindView(R.id.button_padding)      public View buttonPadding;
    @BindView(R.id.move_bottom_divider)      public View bottomDivider;
    /**
     * Stored only after addView succeeds, so removeView removes the layout from the same manager
     * that holds it.
     */
    WindowManager windowManager;
    /**
     * Keeps attach and remove one-shot: a second attachView is ignored, and removeView without a
     * prior attach returns early.
     */
    boolean attached = false;
    public LinearLayout layout;
    public ScanResultObject scanResult;
    Context mContext;

    /**
     * Index 0 of each list holds a blank PokemonMoveObject meaning no move; the item listeners map
     * position 0 to an empty name.
     */
    private ArrayList<PokemonMoveObject> quickMoveDataArray;
    private ArrayList<PokemonMoveObject> chargeMoveDataArray;
    /**
     * The saved fields hold in-progress choices; they reach scanResult only in continuePressed and
     * are cleared by both buttons. savedHPType keeps the Hidden Power type captured at update,
     * used to roll back when the set is invalid.
     */
    private String savedQuickMove = null;
    private String savedChargeMove = null;
    private String savedChargeMove2 = null;
    private String savedHPType = null;
    /**
     * An out-value of checkMovePossible: the form shared by the chosen form-specific moves, read
     * and then cleared by the caller.
     */
    private String passByForm = null;
    /**
     * In battle mode the second charge spinner and all ratings are hidden and merged lists are not
     * used.
     */
    private boolean fromBattle = false;
    private boolean hideLegacy = false;
    /**
     * Set by setPopupStyle; when true the spinners keep their own dropdown instead of routing taps
     * to the callback.
     */
    private boolean isInApp = false;

    /**
     * The constructing Context itself, cast; quickMoveAdapter below is kept so didSelectHPType can
     * refresh that adapter later.
     */
    private MovesetCallback callback;
    private MoveTextAdapter quickMoveAdapter;

    public MovesetView(Context c) {
        // API 26 and up requires TYPE_APPLICATION_OVERLAY for app overlays; older releases use
        // TYPE_PHONE.
        final int windowLayerType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;
        // Full width, content height, not focusable so key input keeps going to the window below,
        // with a transparent pixel format.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowLayerType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
        mContext = c;
        // The Context must implement MovesetCallback; otherwise this cast throws
        // ClassCastException.
        callback = (MovesetCallback) c;
        LayoutInflater inflater = (LayoutInflater)c.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the layout is placed into a window later by
        // attachView.
        layout = (LinearLayout)inflater.inflate(R.layout.moveset_layout, null);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Binding must follow inflation because every @BindView field is resolved inside layout.
        ButterKnife.bind(this, layout);
    }

    long lastTapTime = 0;
    public final WindowManager.LayoutParams layoutParams;

    public void clearup() { }

    /**
     * Returns whether the chosen moves form a set the Pokémon can have, and sets passByForm as a
     * side effect. The species check comes first; with merged lists each selected move carries
     * uniqueForm (null when shared), and any two non-null forms that differ reject the set.
     * Example: a quick move unique to form A with a charge move unique to form B fails; the same
     * quick move with a shared charge move passes and passes on A. passByForm is assigned before
     * the duplicate check, so it can be non-null while false is returned.
     */
    private boolean checkMovePossible(PokemonObject pokemon) {
        // Cleared first so a form from an earlier call never leaks into this result.
        passByForm = null;
        boolean checkMovesetPossible = pokemon.movesetPossible(savedQuickMove, savedChargeMove, savedChargeMove2);
        if (showMergedMoves()) {
            // when forms have different moves, all selected form-specific moves must belong to the same form,
            // and that form is passed on
            String quickMoveForm = null, chargeMoveForm = null, chargeMoveForm2 = null;
            String checkFormName;
            // Lookups search the current spinner lists, so update must have built them; a null
            // move name yields null and counts as no form.
            PokemonMoveObject qMoveObject = findMoveObject(savedQuickMove, false);
            PokemonMoveObject cMoveObject = findMoveObject(savedChargeMove, true);
            PokemonMoveObject cMoveObject2 = findMoveObject(savedChargeMove2, true);

            quickMoveForm = (qMoveObject != null) ? qMoveObject.uniqueForm : null;
            chargeMoveForm = (cMoveObject != null) ? cMoveObject.uniqueForm : null;
            chargeMoveForm2 = (cMoveObject2 != null) ? cMoveObject2.uniqueForm : null;

            if (!compareForm(quickMoveForm, chargeMoveForm) || !compareForm(quickMoveForm, chargeMoveForm2) || !compareForm(chargeMoveForm, chargeMoveForm2)) {
                checkMovesetPossible = false;
            }

            if (checkMovesetPossible) {
                // pass by the first form-specific move's form, if any
                checkFormName = (quickMoveForm != null) ? quickMoveForm: chargeMoveForm;
                checkFormName = (checkFormName != null) ? checkFormName: chargeMoveForm2;
                passByForm = checkFormName;
            }
        }

        if (checkMovesetPossible) {
            // chargemove1 and 2 can't be the same
            if (savedChargeMove != null && savedChargeMove2 != null && savedChargeMove.replace("+", "").equals(savedChargeMove2.replace("+", ""))) {
                checkMovesetPossible = false;
            }
        }

        return checkMovesetPossible;
    }

    /**
     * Null acts as a wildcard: the result is false only when both forms are non-null and differ,
     * so ("A", null) gives true and ("A", "B") gives false.
     */
    public boolean compareForm(String move1, String move2) {
        if (move1 != null && move2 != null) {
            if (!move1.equals(move2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Default entry point: legacy moves are kept and the panel is not in battle mode.
     */
    public void update(ScanResultObject scanResult) {

        update(scanResult, false, false);

    }

    /**
     * Rebuilds the whole panel for a scan result: copies its moves into the saved fields, then
     * builds the quick, charge, second charge and Hidden Power spinners with their selection
     * listeners. Call it before attaching and whenever the scan result changes.
     */
    public void update(ScanResultObject scanResult, boolean hideLegacy, final boolean fromBattle) {

        this.scanResult = scanResult;
        savedQuickMove = scanResult.quickMove;
        savedChargeMove = scanResult.chargeMove;
        savedChargeMove2 = scanResult.chargeMove2;
        savedHPType = scanResult.hiddenPowerType;
        this.hideLegacy = hideLegacy;
        this.fromBattle = fromBattle;
        // Can run before the lists exist because it reads only savedQuickMove.
        updateHiddenPowerSection();

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber());
        if (scanResult.form != null) {
            // With a form set, the form-specific entry supplies the move arrays used below.
            pokemon = pokemon.findPokemonWithForm(scanResult.form);
        }
        // With no matching Pokémon the spinners keep whatever they showed before.
        if (pokemon == null) {
            return;
        }

        // Decided once so the quick and charge lists come from the same source.
        boolean mergedMoves = showMergedMoves();

        // // // //
        // generate the move lists
        // // // //
        quickMoveDataArray = new ArrayList<>();
        // Blank first entry, meaning no quick move chosen.
        quickMoveDataArray.add(new PokemonMoveObject());
        if (mergedMoves) {
            quickMoveDataArray.addAll(generatedAllFormMovesList(0, null, scanResult.shadowPokemon));
        } else if (pokemon.quickMoveArray != null) {
            for (int i = 0; i < pokemon.quickMoveArray.size() ; i++)
            {
                PokemonMoveObject moveObj = pokemon.quickMoveArray.get(i);
                // Legacy moves are dropped only when hideLegacy is set.
                if (!this.hideLegacy || !moveObj.old) {
                    quickMoveDataArray.add(pokemon.quickMoveArray.get(i));
                }
            }
        }
        // The listeners map position 0 to an empty name, so the sort is expected to leave the
        // blank entry first.
        sortMovesArray(quickMoveDataArray);
        // // // //
        // set up the spinners
        // // // //
        int quickMoveSelectedIndex = 0;
        // Case-insensitive match of the saved name; with no match the spinner starts on the blank
        // entry at 0.
        for (int i = 0; i < quickMoveDataArray.size(); i++) {
            PokemonMoveObject move = quickMoveDataArray.get(i);
            if (savedQuickMove != null && savedQuickMove.equalsIgnoreCase(move.name)) {
                quickMoveSelectedIndex = i;
            }
        }
        final MoveTextAdapter quickDataAdapter = new MoveTextAdapter(mContext, quickMoveDataArray);
        // didSelectHPType later pushes a new type into this same adapter through quickMoveAdapter.
        quickDataAdapter.setHiddenPowerInfo(scanResult.hiddenPowerType, scanResult.hpStab());
        quickMoveAdapter = quickDataAdapter;
        quickMoveSpinner.setAdapter(quickDataAdapter);            // Set the custom adapter
        quickMoveSpinner.setSelection(quickMoveSelectedIndex);

        // On API 30 and up outside the app, the spinner's own dropdown is replaced: the listener
        // consumes every touch and, when the finger lifts, hands the adapter, spinner and a title
        // to the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isInApp) {
            quickMoveSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Re-checked at touch time because setPopupStyle may run after this listener
                    // is installed; returning false then lets the spinner handle the touch itself.
                    if (isInApp) {
                        return false;
                    }

                    // Only ACTION_UP reaches the callback, so one tap opens one chooser.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (callback != null) {
                            callback.overlaySpinnerPressed(quickDataAdapter, quickMoveSpinner, mContext.getString(R.string.quick_move));
                        }
                    }
                    return true;
                }
            });
        }

        quickMoveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // Position 0 becomes an empty string, which the GFun.isEmptyString checks treat as
                // no move.
                String moveName = (position != 0) ? quickMoveDataArray.get(position).name: "";
                didSelectQuickMove(moveName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // sometimes you need nothing here
            }
        });

        // The charge list follows the quick list's rules plus a shadow filter.
        chargeMoveDataArray = new ArrayList<>();
        chargeMoveDataArray.add(new PokemonMoveObject());
        if (mergedMoves) {
            chargeMoveDataArray.addAll(generatedAllFormMovesList(1, null, scanResult.shadowPokemon));
        } else if (pokemon.chargeMoveArray != null) {
            for (int i = 0; i < pokemon.chargeMoveArray.size(); i++)
            {
                // filter moves by shadow classification
                PokemonMoveObject moveObject = pokemon.chargeMoveArray.get(i);
                // A shadowPokemon value of 1 drops names ending in "++"; any other value drops
                // names ending in a single "+" but keeps "++". Example: for a shadow "X+" stays
                // and "X++" goes; otherwise "X+" goes and "X++" stays.
                if (scanResult.shadowPokemon==1) {
                    if (moveObject.name.endsWith("++")) {
                        continue;
                    }
                } else {
                    if (!moveObject.name.endsWith("++") && moveObject.name.endsWith("+")) {
                        continue;
                    }
                }
                if (!this.hideLegacy || !moveObject.old) {
                    chargeMoveDataArray.add(moveObject);
                }
            }
        }
        sortMovesArray(chargeMoveDataArray);
        int chargeMoveSelectedIndex = 0;
        for (int i = 0; i < chargeMoveDataArray.size(); i++) {
            PokemonMoveObject move = chargeMoveDataArray.get(i);
            if (savedChargeMove != null && savedChargeMove.equalsIgnoreCase(move.name)) {
                chargeMoveSelectedIndex = i;
            }
        }
        final MoveTextAdapter chargeDataAdapter = new MoveTextAdapter(mContext, chargeMoveDataArray);
        chargeDataAdapter.setHiddenPowerInfo(scanResult.hiddenPowerType, scanResult.hpStab());
        chargeMoveSpinner.setAdapter(chargeDataAdapter);            // Set the custom adapter
        chargeMoveSpinner.setSelection(chargeMoveSelectedIndex);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isInApp) {
            chargeMoveSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (isInApp) {
                        return false;
                    }

                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (callback != null) {
                            callback.overlaySpinnerPressed(chargeDataAdapter, chargeMoveSpinner, mContext.getString(R.string.charge_move));
                        }
                    }
                    return true;
                }
            });
        }

        chargeMoveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                String moveName = (position != 0) ? chargeMoveDataArray.get(position).name: "";
                didSelectChargeMove(moveName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // sometimes you need nothing here
            }
        });

        // The second charge move is not offered in battle mode, so its section is hidden instead
        // of built.
        if (!fromBattle) {
            updateSecondChargeMoveSpinner();
        } else {
            chargeMoveSpinner2Section.setVisibility(View.GONE);
        }

        // // // //
        // set up the hidden power type spinner
        // // // //
        final ArrayList<String> hpTypeDataArray = new ArrayList<String>();
        // Slot 0 is the not-selected label, so type i of allPokemonTypes sits at position i + 1.
        hpTypeDataArray.add(mContext.getString(R.string.not_selected));
        int hpTypeSelectIndex = 0;
        ArrayList<String> allPokemonTypes = DATA_M.getM().allPokemonTypes;
        for (int i = 0; i < allPokemonTypes.size(); i++) {
            String t = allPokemonTypes.get(i);
            hpTypeDataArray.add(t);
            // Matched ignoring case; with no match, or a null type, the spinner starts on the
            // not-selected slot.
            if (scanResult.hiddenPowerType != null && scanResult.hiddenPowerType.equalsIgnoreCase(t)) {
                hpTypeSelectIndex = i + 1;
            }
        }
        final TypeTextAdapter hpTypeAdapter = new TypeTextAdapter(mContext, hpTypeDataArray);
        hpTypeSpinner.setAdapter(hpTypeAdapter);
        hpTypeSpinner.setSelection(hpTypeSelectIndex);

        // Same tap redirect as the move spinners, titled with the set-move-type string filled in
        // with the localized Hidden Power name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isInApp) {
            hpTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (isInApp) {
                        return false;
                    }

                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (callback != null) {
                            String text = mContext.getString(R.string.set_move_type);
                            text = String.format(text, DATA_M.getM().localizedMove("Hidden Power"));
                            callback.overlaySpinnerPressed(hpTypeAdapter, hpTypeSpinner, text);
                        }
                    }
                    return true;
                }
            });
        }

        hpTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                // Position 0 stores an empty type string rather than null.
                String t = (position != 0) ? hpTypeDataArray.get(position) : "";
                didSelectHPType(t);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // sometimes you need nothing here
            }
        });
    }

    /**
     * Shows the type label and spinner only when the saved quick move is Hidden Power, compared
     * ignoring case; an empty or null quick move hides both.
     */
    public void updateHiddenPowerSection() {
        if (GFun.isEmptyString(savedQuickMove) || !savedQuickMove.equalsIgnoreCase("Hidden Power")) {
            hpTypeSpinner.setVisibility(View.GONE);
            hpTypeText.setVisibility(View.GONE);
        } else {
            hpTypeText.setText(mContext.getString(R.string.Type) + ": ");
            hpTypeSpinner.setVisibility(View.VISIBLE);
            hpTypeText.setVisibility(View.VISIBLE);
        }
    }

    // find the corresponding PokemonMove in our move array
    PokemonMoveObject findMoveObject(String name, boolean isCharge) {
        // Unlike the spinner setup this match is case-sensitive; the first entry with that exact
        // name wins, and null comes back before update has built the lists.
        if (name == null) return null;

        ArrayList<PokemonMoveObject> moveArray;
        if (isCharge) {
            moveArray = chargeMoveDataArray;
        } else {
            moveArray = quickMoveDataArray;
        }
        if (moveArray != null) {
            for (PokemonMoveObject moveObj : moveArray) {
                if (moveObj.name != null && moveObj.name.equals(name)) {
                    return moveObj;
                }
            }
        }
        return null;
    }

    /**
     * Merges the quick (isChargeMove 0) or charge (any other value) moves of every form into one
     * list without repeats. The first form to list a name contributes its object, tagged with that
     * form in uniqueForm; later sightings mark the name shared, and a final pass clears uniqueForm
     * on shared moves. Example: form A has Q1 and Q2, form B has Q2 and Q3, giving Q1 tagged A, Q2
     * untagged, Q3 tagged B. uniqueForm is written onto the move objects taken from the forms'
     * arrays.
     */
    private ArrayList<PokemonMoveObject> generatedAllFormMovesList(int isChargeMove, String toRemove, int shadowClassification) {
        PokemonObject allFormPokemon = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber());
        HashSet<String> movesNameSet = new HashSet<>();
        ArrayList<PokemonMoveObject> mergedMovesList = new ArrayList<>();
        ArrayList<String> formArray = allFormPokemon.allForms();

        HashSet<String> normalMoveSet = new HashSet<>();
        for (String formName: formArray) {
            PokemonObject formPokemon = allFormPokemon.findPokemonWithForm(formName);
            HashSet<String> formMoveSet = new HashSet<>();
            // Each form must have a non-null array of the requested kind, since the loop below
            // iterates it directly.
            ArrayList<PokemonMoveObject> moves = (isChargeMove == 0) ? formPokemon.quickMoveArray: formPokemon.chargeMoveArray;
            for (PokemonMoveObject moveObj: moves) {
                // filter moves by shadow classification
                if (isChargeMove != 0) {
                    // Same shadow rule as in update, applied to charge moves only.
                    if (shadowClassification == 1 && moveObj.name.endsWith("++")) {
                        continue;
                    } else if (shadowClassification != 1) {
                        if (!moveObj.name.endsWith("++") && moveObj.name.endsWith("+")) {
                            continue;
                        }
                    }
                }
                if (!movesNameSet.contains(moveObj.name)) {
                    // toRemove leaves that name out of the output yet still records it as seen, so
                    // later forms' copies of it are not added either.
                    if (toRemove == null || (!toRemove.equals(moveObj.name))) {
                        moveObj.uniqueForm = formName;
                        mergedMovesList.add(moveObj);
                    }
                    movesNameSet.add(moveObj.name);
                } else {
                    // A repeat sighting means more than one form has this move.
                    normalMoveSet.add(moveObj.name);
                }
                formMoveSet.add(moveObj.name);
            }
        }

        // moves shared by more than one form are not form-specific
        for (PokemonMoveObject moveObj: mergedMovesList) {
            if (normalMoveSet.contains(moveObj.name)) {
                moveObj.uniqueForm = null;
            }
        }
        return mergedMovesList;
    }

    /**
     * Merged lists are used only outside battle mode and only for species whose forms have
     * different moves.
     */
    private boolean showMergedMoves() {
        boolean mergedMoves = false;
        if (!fromBattle && DATA_M.getM().formsWithDifferentMove(scanResult.getPokemonNumber())) {
            mergedMoves = true;
        }
        return mergedMoves;
    }

    /**
     * Sorts in place by the move objects' own nameCompare order.
     */
    private void sortMovesArray(ArrayList<PokemonMoveObject> moveArray) {
        Collections.sort(moveArray, new Comparator<PokemonMoveObject>() {
            @Override
            public int compare(PokemonMoveObject lhs, PokemonMoveObject rhs) {
                return lhs.nameCompare(rhs);
            }
        });
    }

    /**
     * Rebuilds the second charge spinner from the charge moves, leaving out the one picked in the
     * first spinner; runs from update and after each first charge change.
     */
    private void updateSecondChargeMoveSpinner() {
        // The two-argument lookup resolves the scanned form directly.
        final PokemonObject allFormPokemon = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber(), scanResult.form);
        ArrayList<PokemonMoveObject> c2MoveArray = new ArrayList<>();
        c2MoveArray.add(new PokemonMoveObject());
        if (showMergedMoves()) {
            c2MoveArray.addAll(generatedAllFormMovesList(1, savedChargeMove, scanResult.shadowPokemon));
        } else if (allFormPokemon.chargeMoveArray != null) {
            for (int i = 0; i < allFormPokemon.chargeMoveArray.size() ; i++) {
                PokemonMoveObject moveObject = allFormPokemon.chargeMoveArray.get(i);
                if (scanResult.shadowPokemon == 1) {
                    if (moveObject.name.endsWith("++")) {
                        continue;
                    }
                } else {
                    if (!moveObject.name.endsWith("++") && moveObject.name.endsWith("+")) {
                        continue;
                    }
                }
                // Legacy filtering here has the same effect as in update, just checked before the
                // name exclusion.
                if (hideLegacy && moveObject.old) {
                    continue;
                }
                // Exact-name exclusion of the first charge move; checkMovePossible still rejects
                // its "+" variants when paired with it.
                if (moveObject.name.equals(savedChargeMove)) {
                    continue;
                }
                c2MoveArray.add(allFormPokemon.chargeMoveArray.get(i));
            }
        }
        sortMovesArray(c2MoveArray);
        // Same case-insensitive reselection as the other spinners; if the saved move was removed
        // the spinner falls back to the blank entry.
        int c2MoveSelectedIndex = 0;
        for (int i = 0; i < c2MoveArray.size(); i++) {
            PokemonMoveObject move = c2MoveArray.get(i);
            if (savedChargeMove2 != null && savedChargeMove2.equalsIgnoreCase(move.name)) {
                c2MoveSelectedIndex = i;
            }
        }
        final MoveTextAdapter c2MoveDataAdapter = new MoveTextAdapter(mContext, c2MoveArray);
        c2MoveDataAdapter.setHiddenPowerInfo(scanResult.hiddenPowerType, scanResult.hpStab());
        chargeMoveSpinner2.setAdapter(c2MoveDataAdapter);            // Set the custom adapter
        chargeMoveSpinner2.setSelection(c2MoveSelectedIndex);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !isInApp) {
            chargeMoveSpinner2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (isInApp) {
                        return false;
                    }

                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (callback != null) {
                            // Title is the charge move label followed by " 2".
                            String text = String.format("%s 2", mContext.getString(R.string.charge_move));
                            callback.overlaySpinnerPressed(c2MoveDataAdapter, chargeMoveSpinner2, text);
                        }
                    }
                    return true;
                }
            });
        }

        chargeMoveSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // The listener captures this rebuild's c2MoveArray; each rebuild installs a new
                // listener holding its own list.
                String moveName = (position != 0) ? c2MoveArray.get(position).name: "";
                didSelectChargeMove2(moveName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // sometimes you need nothing here
            }
        });
    }

    /**
     * The Hidden Power section depends on the quick move, so it is refreshed before the ratings.
     */
    public void didSelectQuickMove(String move) {
        savedQuickMove = move;
        updateHiddenPowerSection();
        updateMoves();
    }

    /**
     * Writes the type straight into scanResult rather than a saved field, so ratings use it at
     * once; continuePressed restores savedHPType if the set turns out invalid. The quick adapter
     * is refreshed before the ratings recompute with the new hpStab().
     */
    public void didSelectHPType(String type) {
        scanResult.hiddenPowerType = type;
        quickMoveAdapter.setHiddenPowerInfo(scanResult.hiddenPowerType, scanResult.hpStab());
        quickMoveAdapter.notifyDataSetChanged();
        updateMoves();
    }

    public void didSelectChargeMove(String move) {
        savedChargeMove = move;
        // update chargeMove2 if possible
        if (!fromBattle) {
            // The second charge is cleared when it now equals the first or no first charge is
            // chosen, and its spinner reset to the blank entry before its list is rebuilt.
            if ((savedChargeMove != null && savedChargeMove.equals(savedChargeMove2)) || GFun.isEmptyString(savedChargeMove)) {
                // clear chargeMove2 and reset it
                savedChargeMove2 = null;
                chargeMoveSpinner2.setSelection(0);
            }
            // update the array options for chargeMove2
            updateSecondChargeMoveSpinner();
        }
        updateMoves();
    }

    /**
     * Only stores the choice and re-rates; no list depends on the second charge move.
     */
    public void didSelectChargeMove2(String move) {
        savedChargeMove2 = move;
        updateMoves();
    }

    /**
     * Recomputes the ratings area from the saved moves. An incomplete set, battle mode or one
     * specific Pokémon number hides the ratings; an impossible set or one without rating data
     * shows a message; one charge move fills the attacking and defending gym rows; two fill one
     * row per charge move.
     */
    public void updateMoves() {

        // Both charge moves must be non-empty for the per-move layout.
        boolean twoChargeMoves = (!GFun.isEmptyString(savedChargeMove) && !GFun.isEmptyString(savedChargeMove2)) ?
                true: false;

        // The second charge spinner is disabled and dimmed to half opacity until a first charge
        // move exists.
        if (GFun.isEmptyString(savedChargeMove)) {
            chargeMoveSpinner2.setEnabled(false);
            chargeMoveSpinner2.setAlpha(0.5f);
        } else {
            chargeMoveSpinner2.setEnabled(true);
            chargeMoveSpinner2.setAlpha(1f);
        }

        // Both per-charge rows start hidden; only the two-move branch shows them again.
        charge1Section.setVisibility(View.GONE);
        charge2Section.setVisibility(View.GONE);

        if (GFun.isEmptyString(savedQuickMove) || GFun.isEmptyString(savedChargeMove) || fromBattle || scanResult.getPokemonNumber() == 235) {
            gymOffSection.setVisibility(View.GONE);
            gymDefSection.setVisibility(View.GONE);
            movesetRankingText.setVisibility(View.GONE);
            // In battle mode the message area instead shows a grey 14dp tip.
            if (!fromBattle) {
                invalidComb.setVisibility(View.GONE);
            } else {
                invalidComb.setTextColor(GFun.getColorC(R.color.md_grey_500, mContext));
                invalidComb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.f);
                invalidComb.setVisibility(View.VISIBLE);
                invalidComb.setText(mContext.getString(R.string.battleSetMoveTip));
            }
            return;
        } else {
            PokemonObject pokemon = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber());
            if (scanResult.form != null) {
                pokemon = pokemon.findPokemonWithForm(scanResult.form);
            }
            // Must run before the rating lookup because it also sets passByForm.
            boolean wholeMovesetPossibleForPokemon = checkMovePossible(pokemon);
            // The rating lookup then uses the form the chosen moves belong to; passByForm is
            // cleared at once so continuePressed computes it again itself.
            if (passByForm != null) {
                // use the form that the selected moves belong to
                pokemon = DATA_M.getM().pokemonByNumber(pokemon.pokeNum, passByForm);
                passByForm = null;
            }
            // Rating data is checked only for the quick and first charge moves.
            boolean hasMovesetRating = pokemon.movesetRatingExists(savedQuickMove, savedChargeMove, scanResult.hpStab());
            if (!hasMovesetRating || !wholeMovesetPossibleForPokemon) {
                // An impossible set takes precedence over missing rating data in the message.
                if (!wholeMovesetPossibleForPokemon) {
                    invalidComb.setText(mContext.getString(R.string.invalid_combination));
                } else if (!hasMovesetRating) {
                    invalidComb.setText(mContext.getString(R.string.Moveset_Rating_Coming_Soon));
                }
                gymOffSection.setVisibility(View.GONE);
                gymDefSection.setVisibility(View.GONE);
                movesetRankingText.setVisibility(View.GONE);
                invalidComb.setVisibility(View.VISIBLE);
            } else {
                if (!twoChargeMoves) {
                    gymOffSection.setVisibility(View.VISIBLE);
                    gymDefSection.setVisibility(View.VISIBLE);
                    movesetRankingText.setVisibility(View.VISIBLE);
                    invalidComb.setVisibility(View.GONE);

                    // Returns two numeric strings, offense at [0] and defense at [1]; null means
                    // no data and leaves the sections as just set.
                    String[] dps_offAndDef = DATA_M.getM().dpsForMoveset(savedQuickMove, savedChargeMove, pokemon, scanResult.hpStab());
                    if (dps_offAndDef == null) {
                        return;
                    }

                    attackingGymText.setText(mContext.getText(R.string.attacking_gyms) + ":");
                    defendingGymText.setText(mContext.getText(R.string.defending_gyms) + ":");

                    attackingGymPercentage.setText(dps_offAndDef[0] + "%");
                    defendingGymPercentage.setText(dps_offAndDef[1] + "%");

                    // A 5dp corner radius converted to pixels for this screen's density.
                    int backgroundRadius = (int) cpUtils.dp2px(mContext.getResources(), 5);
                    // parseInt needs a plain integer string and throws NumberFormatException
                    // otherwise; the value is mapped to a rank label and that rank's colour.
                    int offRateValue = Integer.parseInt(dps_offAndDef[0]);

                    String offenseRate = DATA_M.getM().rankForMovesetRate(offRateValue);
                    int offenseRateColor = DATA_M.getM().colorForMoveRank(offenseRate, mContext);
                    int borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
                    // A transparent fill with a 2dp border in the rank colour draws an outlined
                    // bubble.
                    GradientDrawable offensiveRateBubble = GFun.getBackgroundDrawable(backgroundRadius, Color.argb(0,0,0,0), offenseRateColor, borderWidth);
                    moveOffBubble.setBackground(offensiveRateBubble);
                    offRate.setText(offenseRate);
                    offRate.setTextColor(offenseRateColor);
                    swordImage.setColorFilter(GFun.colorFilterFromColor(offenseRateColor));

                    // Pokémon that cannot defend gyms get no defensive rating.
                    boolean cannotDefendGyms = DATA_M.getM().cannotDefendGym(pokemon.pokeNum, pokemon.form);
                    if (!cannotDefendGyms) {
                        gymDefSection.setVisibility(View.VISIBLE);
                        int defRateValue = Integer.parseInt(dps_offAndDef[1]);

                        String defenseRate = DATA_M.getM().rankForMovesetRate(defRateValue);
                        int defenseRateColor = DATA_M.getM().colorForMoveRank(defenseRate, mContext);
                        borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
                        GradientDrawable defensiveRateBubble = GFun.getBackgroundDrawable(backgroundRadius, Color.argb(0,0,0,0), defenseRateColor, borderWidth);
                        moveDefBubble.setBackground(defensiveRateBubble);
                        defRate.setText(defenseRate);
                        defRate.setTextColor(defenseRateColor);
                        shieldImage.setColorFilter(GFun.colorFilterFromColor(defenseRateColor));
                    } else {
                        gymDefSection.setVisibility(View.GONE);
                    }
                } else {
                    gymOffSection.setVisibility(View.GONE);
                    gymDefSection.setVisibility(View.GONE);
                    movesetRankingText.setVisibility(View.VISIBLE);
                    invalidComb.setVisibility(View.GONE);
                    charge1Section.setVisibility(View.VISIBLE);
                    charge2Section.setVisibility(View.VISIBLE);

                    // Both rows are rated against the same quick move; this first one uses the
                    // first charge move.
                    String[] dps_offAndDef = DATA_M.getM().dpsForMoveset(savedQuickMove, savedChargeMove, pokemon, scanResult.hpStab());
                    if (dps_offAndDef == null) {
                        // no rating for the first charge move: hide its section; the second stays hidden too
                        charge1Section.setVisibility(View.GONE);
                        return;
                    }

                    boolean cannotDefendGyms = DATA_M.getM().cannotDefendGym(pokemon.pokeNum, pokemon.form);

                    int backgroundRadius = (int) cpUtils.dp2px(mContext.getResources(), 5);

                    int chargeMove1Color = DATA_M.getM().colorForChargeMove(savedChargeMove);
                    // The move pill is filled and bordered with the move's own colour, with zero
                    // border width.
                    GradientDrawable chargeMoveBubble = GFun.getBackgroundDrawable(backgroundRadius, chargeMove1Color, chargeMove1Color, 0);
                    charge1Move.setBackgroundDrawable(chargeMoveBubble);
                    charge1Move.setText(DATA_M.getM().localizedMove(savedChargeMove));

                    // The doubled percent sign emits a literal "%", so "85" becomes "85%".
                    String gymText1Off = String.format("%s%%", dps_offAndDef[0]);
                    String gymText1Def = null;
                    String gymText1 = null;
                    // Without a defence figure the text holds only the offense percentage.
                    if (cannotDefendGyms) {
                        gymText1 = String.format("%s", gymText1Off);
                    } else {
                        gymText1Def = String.format("%s%%", dps_offAndDef[1]);
                        gymText1 = String.format("%s/%s", gymText1Off, gymText1Def);
                    }
                    Spannable spancontent1 = new SpannableString(gymText1);
                    // Span offsets are found by searching. Example "85%/72%": offense spans 0 to
                    // 3, and the defence search starting at 3 finds 4 to 7. Starting after the
                    // offense part means equal values such as "80%/80%" still bold the second
                    // copy, not the first again.
                    int start = gymText1.indexOf(gymText1Off);
                    int end = start + gymText1Off.length();
                    spancontent1.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spancontent1.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (gymText1Def != null) {
                        start = gymText1.indexOf(gymText1Def, end);
                        end = start + gymText1Def.length();
                        spancontent1.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spancontent1.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    charge1Text.setText(spancontent1, TextView.BufferType.SPANNABLE);

                    int backgroundRadius2 = (int) cpUtils.dp2px(mContext.getResources(), 5);
                    // Same ranking as the single-charge path, drawn into the first charge row's
                    // bubbles.
                    int offRate = Integer.parseInt(dps_offAndDef[0]);

                    String offenseRate = DATA_M.getM().rankForMovesetRate(offRate);
                    int offenseRateColor = DATA_M.getM().colorForMoveRank(offenseRate, mContext);
                    int borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
                    GradientDrawable offensiveRateBubble = GFun.getBackgroundDrawable(backgroundRadius2, Color.argb(0,0,0,0), offenseRateColor, borderWidth);
                    charge1MoveOff.setBackground(offensiveRateBubble);
                    charge1RateOff.setText(offenseRate);
                    charge1RateOff.setTextColor(offenseRateColor);
                    charge1Sword.setColorFilter(GFun.colorFilterFromColor(offenseRateColor));

                    if (!cannotDefendGyms) {
                        charge1MoveDef.setVisibility(View.VISIBLE);
                        int defRate = Integer.parseInt(dps_offAndDef[1]);

                        String defenseRate = DATA_M.getM().rankForMovesetRate(defRate);
                        int defenseRateColor = DATA_M.getM().colorForMoveRank(defenseRate, mContext);
                        borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
                        GradientDrawable defensiveRateBubble = GFun.getBackgroundDrawable(backgroundRadius2, Color.argb(0,0,0,0), defenseRateColor, borderWidth);
                        charge1MoveDef.setBackground(defensiveRateBubble);
                        charge1RateDef.setText(defenseRate);
                        charge1RateDef.setTextColor(defenseRateColor);
                        charge1Shield.setColorFilter(GFun.colorFilterFromColor(defenseRateColor));
                    } else {
                        charge1MoveDef.setVisibility(View.GONE);
                    }

                    // Second row: the same quick move with the second charge move; null hides only
                    // this row and keeps the first.
                    String[] dps_offAndDef2 = DATA_M.getM().dpsForMoveset(savedQuickMove, savedChargeMove2, pokemon,scanResult.hpStab());
                    if (dps_offAndDef2 == null) {
                        charge2Section.setVisibility(View.GONE);
                        return;
                    }

                    backgroundRadius = (int) cpUtils.dp2px(mContext.getResources(), 5);

                    int chargeMove2Color = DATA_M.getM().colorForChargeMove(savedChargeMove2);
                    GradientDrawable chargeMoveBubble2 = GFun.getBackgroundDrawable(backgroundRadius, chargeMove2Color, chargeMove2Color, 0);
                    charge2Move.setBackgroundDrawable(chargeMoveBubble2);
                    charge2Move.setText(DATA_M.getM().localizedMove(savedChargeMove2));

                    // Same text and span building as the first row, for the second charge move.
                    String gymText2Off = String.format("%s%%", dps_offAndDef2[0]);
                    String gymText2Def = null;
                    String gymText2 = null;
                    if (cannotDefendGyms) {
                        gymText2 = String.format("%s", gymText2Off);
                    } else {
                        gymText2Def = String.format("%s%%", dps_offAndDef2[1]);
                        gymText2 = String.format("%s/%s", gymText2Off, gymText2Def);
                    }
                    Spannable spancontent2 = new SpannableString(gymText2);
                    start = gymText2.indexOf(gymText2Off);
                    end = start + gymText2Off.length();
                    spancontent2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spancontent2.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (gymText2Def != null) {
                        start = gymText2.indexOf(gymText2Def, end);
                        end = start + gymText2Def.length();
                        spancontent2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, mContext)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spancontent2.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    charge2Text.setText(spancontent2, TextView.BufferType.SPANNABLE);

                    backgroundRadius2 = (int) cpUtils.dp2px(mContext.getResources(), 5);
                    // offRate and the other locals are reused here for the second charge move.
                    offRate = Integer.parseInt(dps_offAndDef2[0]);

                    offenseRate = DATA_M.getM().rankForMovesetRate(offRate);
                    offenseRateColor = DATA_M.getM().colorForMoveRank(offenseRate, mContext);
                    borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
                    offensiveRateBubble = GFun.getBackgroundDrawable(backgroundRadius2, Color.argb(0,0,0,0), offenseRateColor, borderWidth);
                    charge2MoveOff.setBackground(offensiveRateBubble);
                    charge2RateOff.setText(offenseRate);
                    charge2RateOff.setTextColor(offenseRateColor);
                    charge2Sword.setColorFilter(GFun.colorFilterFromColor(offenseRateColor));

                    // The defence bubble appears only for Pokémon that can defend gyms.
                    if (!cannotDefendGyms) {
                        charge2MoveDef.setVisibility(View.VISIBLE);
                        int defRate2 = Integer.parseInt(dps_offAndDef2[1]);

                        String defenseRate2 = DATA_M.getM().rankForMovesetRate(defRate2);
                        int defenseRateColor2 = DATA_M.getM().colorForMoveRank(defenseRate2, mContext);
                        borderWidth = (int) cpUtils.dp2px(mContext.getResources(), 2);
                        GradientDrawable defensiveRateBubble2 = GFun.getBackgroundDrawable(backgroundRadius2, Color.argb(0,0,0,0), defenseRateColor2, borderWidth);
                        charge2MoveDef.setBackground(defensiveRateBubble2);
                        charge2RateDef.setText(defenseRate2);
                        charge2RateDef.setTextColor(defenseRateColor2);
                        charge2Shield.setColorFilter(GFun.colorFilterFromColor(defenseRateColor2));
                    } else {
                        charge2MoveDef.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Drops the in-progress choices and returns the scan result through the same callback as
     * continue, without writing any moves into it.
     */
    @OnClick(R.id.move_back)
    public void backPressed() {
        savedQuickMove = null;
        savedChargeMove = null;
        savedChargeMove2 = null;
        savedHPType = null;
        callback.movesetContinueButtonPressed(scanResult);
    }

    /**
     * Writes the chosen moves back when the set is valid, then returns the scan result.
     */
    @OnClick(R.id.move_continue)
    public void continuePressed() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(scanResult.getPokemonNumber());
        // save the move if the moveset is valid
        if (scanResult.form != null) {
            pokemon = pokemon.findPokemonWithForm(scanResult.form);
        }

        // checkMovePossible reads the saved fields, so it must run before they are cleared below.
        boolean updateMoves = checkMovePossible(pokemon);
        // When set, the scan's form is switched to the one the chosen moves share.
        if (passByForm != null) {
            // use the form that the selected moves belong to
            scanResult.form = passByForm;
            passByForm = null;
        }

        // Valid: all three moves are written, empty ones included. Invalid: the moves stay as they
        // were and the Hidden Power type reverts to the value captured by update, undoing
        // didSelectHPType.
        if (updateMoves) {
            scanResult.quickMove = savedQuickMove;
            scanResult.chargeMove = savedChargeMove;
            scanResult.chargeMove2 = savedChargeMove2;
        } else {
            scanResult.hiddenPowerType = savedHPType;
        }

        // Cleared so a later update starts from the scan result alone.
        savedQuickMove = null;
        savedChargeMove = null;
        savedChargeMove2 = null;
        savedHPType = null;
        callback.movesetContinueButtonPressed(scanResult);
    }

    /**
     * Adds the layout as an overlay only once; later calls do nothing until removeView.
     */
    public void attachView(WindowManager windowManager) {

        if (!attached) {
            // Logged only on the call that actually attaches.
            FirebaseAnalytics.getInstance(mContext).logEvent("Moveset_Shown", null);

            if (!DATA_M.getM().disableAds) {
                if (DATA_M.getM().maxBackgroundViewOverlay != null && DATA_M.getM().maxAdViewOverlay != null) {
                    // A View can have only one parent, so the shared ad background view is
                    // detached from its previous parent before being added here.
                    ViewGroup parentView = (ViewGroup) DATA_M.getM().maxBackgroundViewOverlay.getParent();
                    if (parentView != null) {
                        parentView.removeView(DATA_M.getM().maxBackgroundViewOverlay);
                    }
                    adViewFrame.addView(DATA_M.getM().maxBackgroundViewOverlay);
                }
            } else {
                // With ads disabled the frame is hidden instead.
                adViewFrame.setVisibility(View.GONE);
            }

            // addView comes before storing the manager and setting attached, so a failed add
            // leaves the view marked detached.
            windowManager.addView(layout, layoutParams);
            this.windowManager = windowManager;
            attached = true;
        }
    }

    /**
     * Empties the ad frame first so the shared ad view is released for other parents, then removes
     * the layout and clears attached.
     */
    public void removeView() {

        if (!attached) {
            return;
        }

        adViewFrame.removeAllViews();
        if (windowManager != null) {
            windowManager.removeView(layout);
        }
        attached = false;
    }

    /**
     * Switches to the in-app look by hiding the ad frame, back button and divider; the padding is
     * INVISIBLE so it still takes up space. Setting isInApp makes later update calls skip the tap
     * redirect and makes listeners already installed pass touches through.
     */
    public void setPopupStyle() {
        adViewFrame.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        buttonPadding.setVisibility(View.INVISIBLE);
        bottomDivider.setVisibility(View.GONE);
        isInApp = true;
    }

}
