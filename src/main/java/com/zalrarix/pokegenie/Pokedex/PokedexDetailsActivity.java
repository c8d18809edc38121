/*
 * Builds the detail screen for one species and form: base stats, typing with weaknesses and
 * resistances, evolution chains, CP at fixed levels, quick and charge move lists, ranked movesets
 * and the top PvP IV combinations, spread over five tab sections. onCreate reads the number and
 * form, then the setup methods wire views, listeners and adapters, and the update methods refill
 * those views from DATA_M for the current pokeNum and pokeForm. Arrow items, form buttons and
 * evolution taps all lead to updateWithPokemon, which reruns the form, info and moveset setups.
 * PvP data is computed only while its section is visible, and is cached by number and form.
 */
package com.zalrarix.pokegenie.Pokedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.ProgressView;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.PokemonImageView;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.PvPIV.PvPIvChartActivity;
import com.zalrarix.pokegenie.PvPIV.PvPIvComb;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.Reference.MoveDetailsActivity;
import com.zalrarix.pokegenie.Reference.MovePokedexAdapter;
import com.zalrarix.pokegenie.Reference.TypeEffView;
import com.zalrarix.pokegenie.Reference.TypeOutputObject;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.MovesetObject;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class PokedexDetailsActivity extends BaseActivity {

    /**
     * Number of the entry being shown. Every update method reads it together with pokeForm, and
     * only onCreate and updateWithPokemon assign it.
     */
    int pokeNum = 0;
    /**
     * Form of the current entry. It is null when the intent carried no "form" extra and after
     * arrow navigation through the global numbering, which passes null.
     */
    String pokeForm = null;

    /**
     * Optional list of entries handed over through DATA_M.passBy. When it holds more than one
     * entry, the arrow menu items cycle through it instead of through the global numbering.
     */
    ArrayList<PokemonObject> groupData;
    /**
     * Position in groupData of the entry on screen. The arrow handlers wrap it at both ends.
     */
    int groupIndex;

    /**
     * Large image at the top of the screen, re-pointed on every updatePokemonInfo call and
     * refreshed in onResume when the shared refresh flag is set.
     */
    PokemonImageView primaryImageView;
    /**
     * Every image view created for the evolution rows, three per row. updateEvolution clears it
     * before rows are rebuilt, so it only holds views that are currently attached.
     */
    ArrayList<PokemonImageView> imageViews;

    /**
     * Backing lists for the two move adapters. updateMoves clears and refills these same list
     * objects, because each adapter keeps the list it was constructed with.
     */
    ArrayList<PokemonMoveObject> quickMoveArray;
    ArrayList<PokemonMoveObject> chargeMoveArray;
    MovePokedexAdapter quickMoveAdapter;
    MovePokedexAdapter chargeMoveAdapter;

    /**
     * Starts from the stored user preference and is written back whenever the legacy button is
     * tapped, so the choice carries over to later screens.
     */
    boolean showLegacyMoves = false;

    /**
     * One radio button per entry of allForms(), in the same order, so button i stands for
     * allForms().get(i). It is null while the form section is hidden.
     */
    ArrayList<RadioButton> formButtons = null;
    /**
     * Up to 30 top IV combinations per league. Each list is wrapped by one PvPIvChartAdapter, so
     * updatePvPIvInfo refills them in place.
     */
    ArrayList<PvPIvComb> greatLeagueIV;
    ArrayList<PvPIvComb> ultraLeagueIV;
    ArrayList<PvPIvComb> littleCupIV;

    /**
     * Ranked movesets shown in the moveset tab. setupMovesetRanking creates a new list and a new
     * adapter on every call.
     */
    ArrayList<MovesetObject> movesetAdaperArray;
    PokedexMovesetAdapter movesetAdapter;

    PvPIvChartAdapter pvpIvAdapterGreat;
    PvPIvChartAdapter pvpIvAdapterUltra;
    PvPIvChartAdapter pvpIvAdapterLittle;

    /**
     * Set by setupControlSegment. updatePvPIvInfo does nothing while this is null or hidden, which
     * defers the IV calculation until the PvP tab is opened.
     */
    LinearLayout pvpIvChartSection;

    /**
     * Cache key for the IV lists: when both match the current number and form, updatePvPIvInfo
     * skips recalculation.
     */
    int lastPvPPokeNum = 0;
    String lastPvpForm = null;

    TextView pvpRankeLabel;

    /**
     * Whether the chart adapters show rank as a percentage instead of a position. It is toggled by
     * tapping the rank header and passed on to the full chart screen.
     */
    boolean pvpRankPercentage = false;

    LinearLayout legacyButton;
    TextView legacyText;

    /**
     * False ranks movesets by offensive percentage, true by defensive percentage.
     * setupMovesetRanking forces it to false for entries that cannot defend gyms.
     */
    boolean defensiveMoveset = false;
    LinearLayout swordButton;
    LinearLayout shieldButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before any setup method calls findViewById.
        setContentView(R.layout.activity_pokedex_details);


        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("Pokedex_Details", null);


        // Without ads, the scroll view's padding is removed so the content fills the whole area.
        if (DATA_M.getM().disableAds) {
           ScrollView scrollView = findViewById(R.id.pokedex_scrollview);

            scrollView.setPadding(0, 0, 0, 0);
        }

        Intent intent = getIntent();
        // The launching intent must carry extras. Bundle.getInt yields 0 when "pokeNum" is absent,
        // and getString yields null when "form" is absent.
        Bundle extras = intent.getExtras();

        int pokeNum = extras.getInt("pokeNum");
        String pokeForm = extras.getString("form");

        // When true, setupControlSegment opens the moves tab instead of the general tab.
        boolean startMove = extras.getBoolean("startMove");

        //set up action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showLegacyMoves = DATA_M.getM().userPreferences.showLegacyMoves;

        //set up group data if any
        groupData = DATA_M.getM().passBy.pokedexGroupData;
        groupIndex = DATA_M.getM().passBy.pokedexGroupIndex;

        // The group is consumed once: the shared slot is cleared after reading, so a later opening
        // without a group does not pick up this one.
        DATA_M.getM().passBy.pokedexGroupData = null;

        // The fields are set before the setup calls because those methods read this.pokeNum and
        // this.pokeForm, not these locals.
        this.pokeNum = pokeNum;
        this.pokeForm = pokeForm;

        // These lists must exist before setupPvPIV, whose adapters wrap them.
        this.greatLeagueIV = new ArrayList<>();
        this.ultraLeagueIV = new ArrayList<>();
        this.littleCupIV = new ArrayList<>();

        // The title shows GFun.effectivePokemonNum, which can differ from the internal number kept
        // in pokeNum.
        this.setTitle(String.format("#%d", GFun.effectivePokemonNum(pokeNum)));

        // This must be created before setupPokemonInfo, which reaches updateEvolution and adds
        // views to it.
        imageViews = new ArrayList<>();

        // Order matters. setupPokemonInfo runs updateMovesetInfo and updateMoves while their lists
        // are still null, and both guard against that; setupMovesetRanking and setupMoves then
        // fill them. setupPvPIV runs before setupControlSegment stores pvpIvChartSection, so no IV
        // calculation happens at startup.
        setupFormView();
        setupPokemonInfo();
        setupMovesetRanking();
        setupPvPIV();
        setupMoves();

        // Runs last so the section visibilities are decided after every section has been filled.
        setupControlSegment(startMove);

        Button btn = findViewById(R.id.show_all_moveset);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMovesetScreen();
            }
        });


    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    /**
     * Opens the full moveset list for the current entry. The form extra is added only when a form
     * is set.
     */
    void gotoMovesetScreen() {
        Intent intent = new Intent(this, PokedexMovesetActivity.class);
        intent.putExtra("pokeNum", this.pokeNum);
        if (this.pokeForm != null) {
            intent.putExtra("form", pokeForm);
        }

        this.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        MainActivity activity = MainActivity.getSharedInstance();

        if (activity != null) {
            activity.screenCapActiveResult(requestCode, resultCode, data);
        } else {
            emptyHomeFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.pokedex_details_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_set_image) {
            Intent intent = new Intent(this, PokedexSetImageActivity.class);
            intent.putExtra("pokeNum", this.pokeNum);
            if (this.pokeForm != null) {
                intent.putExtra("form", this.pokeForm);
            }

            this.startActivity(intent);

            return true;
        } else if (id == R.id.left_arrow) {
            if (this.groupData != null && this.groupData.size() > 1) {
                // Backward wrap: with a group of 3 at index 0, the index becomes 2.
                if (groupIndex <= 0) {
                    groupIndex = this.groupData.size() - 1;
                } else {
                    groupIndex--;
                }

                PokemonObject pokemonObject = this.groupData.get(groupIndex);

                this.updateWithPokemon(pokemonObject.pokeNum, pokemonObject.form);

            } else {
                int nextNum = this.pokeNum;
                // The global order wraps from number 1 to the last index. With 5 entries in total,
                // convertIndexToPokemonNum(4) is shown next.
                if (nextNum == 1) {
                    nextNum = GFun.convertIndexToPokemonNum(DATA_M.getM().totalNumPokemon() - 1);
                } else {
                    nextNum = GFun.prevPokeNum(nextNum);
                }

                this.updateWithPokemon(nextNum, null);
            }

            return true;
        } else if (id == R.id.right_arrow) {
            if (this.groupData != null && this.groupData.size() > 1) {
                // Forward wrap: with a group of 3 at index 2, the index returns to 0.
                if (groupIndex >= this.groupData.size() - 1) {
                    groupIndex = 0;
                } else {
                    groupIndex++;
                }

                PokemonObject pokemonObject = this.groupData.get(groupIndex);

                this.updateWithPokemon(pokemonObject.pokeNum, pokemonObject.form);

            } else {

                // The forward step checks the position of the current entry, not its number. With
                // 5 entries, index 4 gives 4 + 1 = 5, which is not below 5, so nextNum stays 1.
                int idx = GFun.convertPokemonNumToIndex(pokeNum);

                int nextNum = 1;
                if (idx + 1 < DATA_M.getM().totalNumPokemon()) {
                    nextNum = GFun.nextPokeNum(pokeNum);
                }

                this.updateWithPokemon(nextNum, null);
            }

            return true;
        } else if (id == R.id.action_goto_pogo) {
            startPogoBase();
        } else if (id == android.R.id.home) {
            // The action bar's up arrow behaves like the back button.
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as DATA_M's active activity before checking for the overlay quit
        // alert.
        DATA_M.getM().activeActivity = this;
        checkAndDisplayOvlerayQuitAlert();

        // Images are reloaded only when the shared flag is set, and the flag is then cleared so
        // the reload happens once per change. Hidden evolution images are skipped.
        if (DATA_M.getM().passBy.pokedexImagesNeedsRefresh) {
            if (this.primaryImageView != null) {
                this.primaryImageView.refreshImage();
            }

            if (this.imageViews != null) {
                for (PokemonImageView pokemonImageView : this.imageViews) {
                    if (pokemonImageView.getVisibility() == View.VISIBLE) {
                        pokemonImageView.refreshImage();
                    }
                }
            }

            DATA_M.getM().passBy.pokedexImagesNeedsRefresh = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Tab positions map to sections as follows: 0 general, 1 moves, 2 movesets, 3 PvP IV, 4 type.
     * The listener hides every section except the chosen one.
     */
    void setupControlSegment(boolean startMove) {
        LinearLayout movesetSection = this.findViewById(R.id.section_moveset);
        LinearLayout generalSection = this.findViewById(R.id.section_general);
        LinearLayout typeSection = this.findViewById(R.id.section_type);
        LinearLayout pvpIvSection = this.findViewById(R.id.section_pvp_iv);
        LinearLayout moveSection = this.findViewById(R.id.section_move);
        // Stored so that updatePvPIvInfo can test whether the PvP section is showing.
        this.pvpIvChartSection = pvpIvSection;

        TabLayout tabLayout = this.findViewById(R.id.pokedex_tablayout);


        movesetSection.setVisibility(View.GONE);
        typeSection.setVisibility(View.GONE);
        pvpIvSection.setVisibility(View.GONE);

        // The tab is selected before the listener is added, so its visibilities are set here by
        // hand rather than through onTabSelected.
        if (startMove) {
            generalSection.setVisibility(View.GONE);
            moveSection.setVisibility(View.VISIBLE);

            TabLayout.Tab tab = tabLayout.getTabAt(1);
            if (tab != null) {
                tab.select();
            }
        } else {
            generalSection.setVisibility(View.VISIBLE);
            moveSection.setVisibility(View.GONE);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int idx = tab.getPosition();
                if (idx == 0) {
                    generalSection.setVisibility(View.VISIBLE);
                    movesetSection.setVisibility(View.GONE);
                    pvpIvSection.setVisibility(View.GONE);
                    typeSection.setVisibility(View.GONE);
                    moveSection.setVisibility(View.GONE);

                    // Returning to the general tab recomputes the max CP and HP bars.
                    updateMaxStats();
                } else if (idx == 1) {
                    generalSection.setVisibility(View.GONE);
                    movesetSection.setVisibility(View.GONE);
                    pvpIvSection.setVisibility(View.GONE);
                    typeSection.setVisibility(View.GONE);
                    moveSection.setVisibility(View.VISIBLE);
                } else if (idx == 2) {
                    generalSection.setVisibility(View.GONE);
                    movesetSection.setVisibility(View.VISIBLE);
                    pvpIvSection.setVisibility(View.GONE);
                    typeSection.setVisibility(View.GONE);
                    moveSection.setVisibility(View.GONE);
                } else if (idx == 3) {
                    generalSection.setVisibility(View.GONE);
                    movesetSection.setVisibility(View.GONE);
                    // The section is made visible before updatePvPIvInfo runs, because that method
                    // does nothing while the section is hidden.
                    pvpIvSection.setVisibility(View.VISIBLE);
                    updatePvPIvInfo();
                    typeSection.setVisibility(View.GONE);
                    moveSection.setVisibility(View.GONE);
                } else if (idx == 4) {
                    generalSection.setVisibility(View.GONE);
                    movesetSection.setVisibility(View.GONE);
                    pvpIvSection.setVisibility(View.GONE);
                    typeSection.setVisibility(View.VISIBLE);
                    moveSection.setVisibility(View.GONE);
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Rebuilds the form segment from allForms() of the formless entry. It runs again on every
     * updateWithPokemon, so old buttons are removed first and formButtons is replaced.
     */
    void setupFormView() {
        LinearLayout formSection = this.findViewById(R.id.pokedex_form_selection_section);

        final PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum);

        // The section is hidden when there are no other forms, and also for numbers 493 and 773
        // even when other forms exist.
        if (pokemon.otherForms == null || pokemon.otherForms.size() == 0 || pokemon.pokeNum == 493 || pokemon.pokeNum == 773) {
            formSection.setVisibility(View.GONE);
            formButtons = null;
        } else {
            formButtons = new ArrayList<>();

            final SegmentedGroup segmentedGroup = (SegmentedGroup) findViewById(R.id.pokedex_form_segment);
            segmentedGroup.removeAllViews();

            formSection.setVisibility(View.VISIBLE);

            ArrayList<String> allForms = pokemon.allForms();

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The button whose form equals pokeForm is checked. If none matches, for example when
            // pokeForm is null, the first form is checked instead.
            boolean hasSelected = false;
            for (String form : allForms) {
                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.segment_radio_button, segmentedGroup, false);

                String label = form;
                radioButton.setText(GFun.getStringResourceByName(label, DATA_M.getM().getContext()));

                segmentedGroup.addView(radioButton);

                if (form.equals(this.pokeForm)) {
                    hasSelected = true;
                    radioButton.setChecked(true);
                }

                formButtons.add(radioButton);
            }

            if (hasSelected == false) {
                formButtons.get(0).setChecked(true);
            }

            // Restyles the segmented group now that its buttons have been added.
            segmentedGroup.updateBackground();


            // The listener captures this pass's button list, so a listener from a later rebuild
            // keeps its own list.
            final ArrayList<RadioButton> formButtonsFinal = formButtons;

            segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);

                    ArrayList<String> allForms = pokemon.allForms();

                    // The checked button is mapped back to a form by index, which relies on
                    // allForms() giving the same order as when the buttons were built.
                    // updateWithPokemon then rebuilds this segment.
                    for (int i = 0; i < formButtonsFinal.size(); i++) {
                        RadioButton theButton = formButtonsFinal.get(i);
                        if (theButton == checkedRadioButton) {
                            pokeForm = allForms.get(i);

                            updateWithPokemon(pokeNum, pokeForm);
                        }
                    }

                }
            });

        }

    }

    /**
     * Sets up the PvE/PvP toggle and both move lists. The mode is kept in DATA_M.showMovePvP and
     * saved, so it applies on later visits, and updateMoves reads the PvP button's state when
     * filling the adapters.
     */
    void setupMoves() {
        RadioGroup radioGroup = this.findViewById(R.id.pokedex_pvp_segment);

        RadioButton moveRadioButtonPVE = this.findViewById(R.id.move_pve);
        final RadioButton moveRadioButtonPVP = this.findViewById(R.id.move_pvp);

        // The initial check happens before the listener is attached, so it does not save or reload
        // anything.
        if (DATA_M.getM().showMovePvP) {
            moveRadioButtonPVP.setChecked(true);
        } else {
            moveRadioButtonPVE.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);

                // Saves the new mode before updateMoves copies the PvP button's state into both
                // adapters.
                if (checkedRadioButton == moveRadioButtonPVE) {
                    DATA_M.getM().showMovePvP = false;
                    DATA_M.getM().saveShowMovePvP();
                } else if (checkedRadioButton == moveRadioButtonPVP) {
                    DATA_M.getM().showMovePvP = true;
                    DATA_M.getM().saveShowMovePvP();
                }

                updateMoves();
            }
        });

        float dividerHeight = cpUtils.dp2px(this.getResources(), 4);

        ListView quickList = this.findViewById(R.id.quick_move_list);
        ListView chargeList = this.findViewById(R.id.charge_move_list);

        // Created once. The adapters keep these list objects, and updateMoves refills them in
        // place.
        this.quickMoveArray = new ArrayList<PokemonMoveObject>();
        this.chargeMoveArray = new ArrayList<PokemonMoveObject>();

        this.quickMoveAdapter = new MovePokedexAdapter(this, this.quickMoveArray);
        this.chargeMoveAdapter = new MovePokedexAdapter(this, this.chargeMoveArray);

        quickList.setAdapter(this.quickMoveAdapter);
        chargeList.setAdapter(this.chargeMoveAdapter);

        quickList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent intent = new Intent(PokedexDetailsActivity.this, MoveDetailsActivity.class);

                // The tapped move goes to MoveDetailsActivity through DATA_M.passBy, not the
                // intent. The intent carries only whether PvP mode was active.
                BaseMoveObject baseMoveObject = PokedexDetailsActivity.this.quickMoveArray.get(position).getBaseMove();

                DATA_M.getM().passBy.moveObject = baseMoveObject;

                intent.putExtra("startPvP", moveRadioButtonPVP.isChecked());

                startActivity(intent);
            }
        });

        chargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Intent intent = new Intent(PokedexDetailsActivity.this, MoveDetailsActivity.class);

                BaseMoveObject baseMoveObject = PokedexDetailsActivity.this.chargeMoveArray.get(position).getBaseMove();

                DATA_M.getM().passBy.moveObject = baseMoveObject;

                intent.putExtra("startPvP", moveRadioButtonPVP.isChecked());

                startActivity(intent);
            }
        });

        // Fills both lists for the current entry now that the adapters exist.
        updateMoves();
    }

    /**
     * Returns without changes when the layout has no moveset list. Otherwise it makes a new list
     * and a new adapter bound to the current entry, since updateWithPokemon calls this for each
     * new entry.
     */
    void setupMovesetRanking() {
        ListView movesetList = this.findViewById(R.id.moveset_list);

        if (movesetList == null) {
            return;
        }

        movesetList.setFocusable(false);

        movesetAdaperArray = new ArrayList<>();
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);


        this.movesetAdapter = new PokedexMovesetAdapter(this, movesetAdaperArray, pokemon);
        movesetList.setAdapter(this.movesetAdapter);

        swordButton = this.findViewById(R.id.pokedex_moveset_sword);
        shieldButton = this.findViewById(R.id.pokedex_moveset_shield);

        // Sword selects offensive ranking and shield selects defensive ranking. Both re-sort the
        // current list and repaint the toggle.
        swordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defensiveMoveset = false;
                movesetToggleChanged();
            }
        });

        shieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defensiveMoveset = true;
                movesetToggleChanged();
            }
        });

        LinearLayout moveToggle = this.findViewById(R.id.pokedex_moveset_switch_background);

        int bgcolor = Color.rgb(255, 255, 255);
        int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 4);
        int strokeWidth = (int) cpUtils.dp2px(this.getResources(), 1.5f);
        int stokeColor = GFun.getColorC(R.color.md_blue, this);

        GradientDrawable shape = GFun.getBackgroundDrawable(cornerRadius, bgcolor, stokeColor, strokeWidth);
        moveToggle.setBackground(shape);

        // For entries that cannot defend gyms, the toggle is dimmed, both halves are disabled and
        // the ranking is forced back to offensive.
        if (DATA_M.getM().cannotDefendGym(this.pokeNum, this.pokeForm)) {
            moveToggle.setAlpha(0.4f);

            //default to off
            this.defensiveMoveset = false;

            swordButton.setEnabled(false);
            shieldButton.setEnabled(false);
        } else {
            moveToggle.setAlpha(1.0f);

            swordButton.setEnabled(true);
            shieldButton.setEnabled(true);
        }

        // Paints the two halves to match defensiveMoveset, which may just have been forced to
        // false.
        updateMovesetToggle();

        legacyButton = this.findViewById(R.id.pokedex_legacy_button);
        legacyText = this.findViewById(R.id.pokedex_legacy_text);

        updateLegacyButtonStyle();

        legacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped, saved to the user preferences and the ranking reloaded,
                // because DATA_M.moveRankingForPokemon filters by the legacy flag.
                showLegacyMoves = !showLegacyMoves;

                DATA_M.getM().userPreferences.showLegacyMoves = showLegacyMoves;
                DATA_M.getM().saveUserPref();

                updateLegacyButtonStyle();

                updateMovesetInfo();
            }
        });

        // Loads and sorts the ranking for the new adapter.
        updateMovesetInfo();
    }

    void movesetToggleChanged() {
        // The adapter's mode is set before sorting so rows are drawn with the same metric the list
        // is sorted by.
        this.movesetAdapter.defensive = this.defensiveMoveset;

        updateMovesetSort();

        updateMovesetToggle();
    }

    /**
     * Styles the info card and stat labels, then calls updatePokemonInfo, which refreshes every
     * section for the current entry.
     */
    void setupPokemonInfo() {
        LinearLayout pokeBackground = this.findViewById(R.id.pokedex_poke_info_background);
        int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 5);
        GradientDrawable shape = GFun.getBackgroundDrawable(cornerRadius, Color.rgb(255, 255, 255), Color.rgb(255, 255, 255), 0);
        pokeBackground.setBackground(shape);

        TextView atkText = this.findViewById(R.id.pokedex_atk_text);
        TextView defText = this.findViewById(R.id.pokedex_def_text);
        TextView staText = this.findViewById(R.id.pokedex_sta_text);

        atkText.setText(GFun.capitalizeFully(getString(R.string.iv_ATK)));
        defText.setText(GFun.capitalizeFully(getString(R.string.iv_DEF)));
        staText.setText(GFun.capitalizeFully(getString(R.string.iv_STA)));

        updatePokemonInfo();
    }

    void setupPvPIV() {
        // Tapping the rank header flips all three league adapters between position and percentage
        // and redraws them.
        this.pvpRankeLabel = this.findViewById(R.id.pvp_rank_label);
        updateRankLabel();

        TextView pvpLvlLabel = this.findViewById(R.id.pvp_level_label);
        // With the level-40 legacy preference, the level column header says the maximum is level
        // 40.
        if (DATA_M.getM().pvpIvPreferences.calcLvl40Legacy) {
            pvpLvlLabel.setText(String.format("%s (%s 40)", getString(R.string.LVL), getString(R.string.Max)));
        }

        pvpRankeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pvpRankPercentage = !pvpRankPercentage;
                updateRankLabel();

                pvpIvAdapterGreat.rankPercent = pvpRankPercentage;
                pvpIvAdapterUltra.rankPercent = pvpRankPercentage;
                pvpIvAdapterLittle.rankPercent = pvpRankPercentage;

                pvpIvAdapterGreat.notifyDataSetChanged();
                pvpIvAdapterUltra.notifyDataSetChanged();
                pvpIvAdapterLittle.notifyDataSetChanged();
            }
        });

        // There is one list per league. Only the great league list starts visible, matching the
        // radio button checked below.
        final ListView ivListGreat = this.findViewById(R.id.pvp_iv_chart_great);
        ivListGreat.setFocusable(false);

        this.pvpIvAdapterGreat = new PvPIvChartAdapter(this, greatLeagueIV);
        pvpIvAdapterGreat.rankPercent = pvpRankPercentage;
        ivListGreat.setAdapter(pvpIvAdapterGreat);
        ivListGreat.setVisibility(View.VISIBLE);

        final ListView ivListUltra = this.findViewById(R.id.pvp_iv_chart_ultra);
        ivListUltra.setFocusable(false);

        this.pvpIvAdapterUltra = new PvPIvChartAdapter(this, ultraLeagueIV);

        pvpIvAdapterUltra.rankPercent = pvpRankPercentage;

        ivListUltra.setAdapter(this.pvpIvAdapterUltra);
        ivListUltra.setVisibility(View.GONE);

        final ListView ivListLittle = this.findViewById(R.id.pvp_iv_chart_little);
        ivListLittle.setFocusable(false);

        this.pvpIvAdapterLittle = new PvPIvChartAdapter(this, littleCupIV);

        pvpIvAdapterLittle.rankPercent = pvpRankPercentage;

        ivListLittle.setAdapter(this.pvpIvAdapterLittle);
        ivListLittle.setVisibility(View.GONE);

        RadioGroup radioGroup = this.findViewById(R.id.pvp_iv_segment);

        final RadioButton radioButtonGreat = this.findViewById(R.id.pvpiv_great);
        radioButtonGreat.setChecked(true);

        final RadioButton radioButtonUltra = this.findViewById(R.id.pvpiv_ultra);
        final RadioButton radioButtonLittle = this.findViewById(R.id.pvpiv_little);

        // Switching league only changes which list is visible. All three lists are filled together
        // by updatePvPIvInfo.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);

                if (radioButtonGreat == checkedRadioButton) {
                    ivListGreat.setVisibility(View.VISIBLE);
                    ivListUltra.setVisibility(View.GONE);
                    ivListLittle.setVisibility(View.GONE);
                } else if (radioButtonUltra == checkedRadioButton) {
                    ivListGreat.setVisibility(View.GONE);
                    ivListUltra.setVisibility(View.VISIBLE);
                    ivListLittle.setVisibility(View.GONE);
                } else if (radioButtonLittle == checkedRadioButton) {
                    ivListGreat.setVisibility(View.GONE);
                    ivListUltra.setVisibility(View.GONE);
                    ivListLittle.setVisibility(View.VISIBLE);
                }

            }
        });

        Button button = this.findViewById(R.id.show_all_pvp);
        button.setText(GFun.capitalizeFully(getString(R.string.show_all)));
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               PokedexDetailsActivity.this.gotoPvpIvChart();
            }
        });

        // During onCreate, pvpIvChartSection is still null, so this call does nothing until the
        // PvP tab is opened.
        updatePvPIvInfo();
    }

    /**
     * Opens the full IV chart for the current entry with the same rank mode.
     */
    void gotoPvpIvChart() {
        Intent intent = new Intent(PokedexDetailsActivity.this, PvPIvChartActivity.class);
        intent.putExtra("pokeNum",  this.pokeNum);
        if (this.pokeForm != null) {
            intent.putExtra("form", this.pokeForm);
        }

        RadioGroup radioGroup = this.findViewById(R.id.pvp_iv_segment);

        // defaultIndex is the checked button's position among the radio group's children, so it
        // follows the layout's child order.
        int idxGroup = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));

        intent.putExtra("defaultIndex", idxGroup);
        intent.putExtra("pvpRankPercentage", this.pvpRankPercentage);

        intent.putExtra("cameFromShowAll", true);

        startActivity(intent);
    }

    /**
     * Finds the start of the chain: first the base entry, then its baby entry when
     * babyPokemonForId returns a number above 0. Both the regular and regional rows are built from
     * that root.
     */
    void updateEvolution() {
        int pokeNum = this.pokeNum;

        pokeNum = DATA_M.getM().getBasePokemon(pokeNum);

        int babyPokeNum = DATA_M.getM().babyPokemonForId(pokeNum);

        if (babyPokeNum > 0) {
            pokeNum = babyPokeNum;
        }

        // Rows are rebuilt below, so image views from earlier rows are dropped here.
        imageViews.clear();

        LinearLayout evolutionSection = this.findViewById(R.id.pokedex_evolution_section);

        EvolutionObject evolutionObject = DATA_M.getM().generateEvolutionObjectForBasePokemon(pokeNum);

        boolean hasEvo = false;

        // The section appears only when there is more than one chain, a single chain of at least
        // two stages, or more than one regional entry. A single chain [A] hides it, while [A, B]
        // shows it.
        if (evolutionObject == null) {

        } else if (evolutionObject.evolutions.size() > 1 || (evolutionObject.evolutions.size() == 1 && evolutionObject.evolutions.get(0).size() > 1)) {
            hasEvo = true;
        }

        if (evolutionObject != null && evolutionObject.alolanEvolutions != null) {
            if (evolutionObject.alolanEvolutions.size() > 1) {
                hasEvo = true;
            }
        }

        if (hasEvo) {
            evolutionSection.setVisibility(View.VISIBLE);

            // The alolan header and content views are reused for any regional variant, and
            // formType chooses the header text: 1 Galarian, 2 Hisuian, anything else alolan.
            LinearLayout alolanSection = this.findViewById(R.id.pokedex_alolan_header);
            LinearLayout alolanContent = this.findViewById(R.id.pokedex_alolan_evolution_content);

            LinearLayout galarianSection = this.findViewById(R.id.pokedex_galarian_header);
            LinearLayout galarianContent = this.findViewById(R.id.pokedex_galarian_evolution_content);

            LinearLayout evolutionView = this.findViewById(R.id.pokedex_evolution_content);

            updateEvolutionContent(evolutionView, evolutionObject.evolutions);

            if (evolutionObject.alolanEvolutions != null) {
                alolanSection.setVisibility(View.VISIBLE);
                alolanContent.setVisibility(View.VISIBLE);

                TextView locationText = this.findViewById(R.id.pokedex_alolan_header_text);

                if (evolutionObject.formType == 1) {
                    locationText.setText(R.string.Galarian);
                } else if (evolutionObject.formType == 2) {
                    locationText.setText(R.string.Hisuian);
                } else {
                    locationText.setText(R.string.alolan_form);
                }

                ArrayList<ArrayList<PokemonObject>> evoArray = new ArrayList<>();
                evoArray.add(evolutionObject.alolanEvolutions);

                // For formType 1 whose first regional entry has number 79, a second row pairs that
                // entry with the Galarian form of 199 whenever that form exists in DATA_M.
                if (evolutionObject.formType == 1 && evolutionObject.alolanEvolutions.size() > 0) {
                    //check for galarian stuff
                    PokemonObject first = evolutionObject.alolanEvolutions.get(0);

                    if (first != null && first.pokeNum == 79) {
                        PokemonObject second = DATA_M.getM().pokemonByNumber(199, "Galarian");

                        if (second != null) {
                            ArrayList<PokemonObject> galarianEvo = new ArrayList<>();
                            galarianEvo.add(first);
                            galarianEvo.add(second);

                            evoArray.add(galarianEvo);
                        }
                    }

                }

                updateEvolutionContent(alolanContent, evoArray);
            } else {
                alolanSection.setVisibility(View.GONE);
                alolanContent.setVisibility(View.GONE);
            }

            // Here pokeNum is the chain root, not the field, so any member of that chain shows the
            // extra row from the Galarian form of 52 to number 863.
            if (pokeNum == 52) {
                galarianSection.setVisibility(View.VISIBLE);
                galarianContent.setVisibility(View.VISIBLE);

                ArrayList<ArrayList<PokemonObject>> evoArray = new ArrayList<>();
                ArrayList<PokemonObject> evos = new ArrayList<>();

                evos.add( DATA_M.getM().pokemonByNumber(52, "Galarian") );
                evos.add( DATA_M.getM().pokemonByNumber(863, null) );

                evoArray.add(evos);

                updateEvolutionContent(galarianContent, evoArray);
            } else {
                galarianSection.setVisibility(View.GONE);
                galarianContent.setVisibility(View.GONE);
            }

        } else {
            evolutionSection.setVisibility(View.GONE);
        }

    }

    /**
     * Each inner list becomes one row of up to three stages, and entries after the third are
     * ignored. Every row adds three images to imageViews. The stage matching the current number
     * and form is bold and dark, and the others are grey.
     */
    void updateEvolutionContent(LinearLayout viewGroup, ArrayList<ArrayList<PokemonObject>> evolutionPossibilities) {
        viewGroup.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (ArrayList<PokemonObject> evolutionObjects : evolutionPossibilities) {
            View v = inflater.inflate(R.layout.pokedex_evoultion_content, viewGroup, false);

            PokemonImageView imageView1 = v.findViewById(R.id.evol_poke_1);
            PokemonImageView imageView2 = v.findViewById(R.id.evol_poke_2);
            PokemonImageView imageView3 = v.findViewById(R.id.evol_poke_3);

            imageViews.add(imageView1);
            imageViews.add(imageView2);
            imageViews.add(imageView3);

            TextView cost1 = v.findViewById(R.id.evol_cost_1);
            TextView cost2 = v.findViewById(R.id.evol_cost_2);

            LinearLayout arrow1 = v.findViewById(R.id.evol_arrow_section_1);
            LinearLayout arrow2 = v.findViewById(R.id.evol_arrow_section_2);

            TextView name1 = v.findViewById(R.id.evol_text_1);
            TextView name2 = v.findViewById(R.id.evol_text_2);
            TextView name3 = v.findViewById(R.id.evol_text_3);

            // Everything after the first stage starts hidden. A one-entry row shows only the first
            // image and name, with no arrows or costs.
            imageView3.setVisibility(View.GONE);
            name3.setVisibility(View.GONE);

            imageView2.setVisibility(View.GONE);
            name2.setVisibility(View.GONE);
            arrow1.setVisibility(View.GONE);
            arrow2.setVisibility(View.GONE);

            // Each inner list must hold at least one entry, because get(0) is read
            // unconditionally.
            final PokemonObject pokeObject1 = evolutionObjects.get(0);
            PokemonObject pokeObject2 = null;
            PokemonObject pokeObject3 = null;

            imageView1.updateWithPokemon(pokeObject1.pokeNum, pokeObject1.form);

            name1.setText(pokeObject1.localizedName());

            // Highlighting needs both the number and the form to match, so a regional row does not
            // highlight the regular entry with the same number.
            if (pokeObject1.pokeNum == this.pokeNum && GFun.formIsSame(pokeObject1.form, this.pokeForm)) {
                name1.setTextColor(GFun.getColorC(R.color.dark_black, this));
                name1.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                name1.setTextColor(GFun.getColorC(R.color.text_grey, this));
                name1.setTypeface(Typeface.DEFAULT);
            }

            if (evolutionObjects.size() >= 3) {
                pokeObject3 = evolutionObjects.get(2);
                pokeObject2 = evolutionObjects.get(1);

                imageView2.updateWithPokemon(pokeObject2.pokeNum, pokeObject2.form);
                imageView3.updateWithPokemon(pokeObject3.pokeNum, pokeObject3.form);

                // A cost is shown under each arrow and taken from the stage before it: cost1 is
                // the first stage's costToEvolve and cost2 the second's.
                cost2.setText(String.format("%d", pokeObject2.costToEvolve));
                cost1.setText(String.format("%d", pokeObject1.costToEvolve));

                name2.setText(pokeObject2.localizedName());
                name3.setText(pokeObject3.localizedName());

                imageView3.setVisibility(View.VISIBLE);
                name3.setVisibility(View.VISIBLE);

                imageView2.setVisibility(View.VISIBLE);
                name2.setVisibility(View.VISIBLE);
                arrow1.setVisibility(View.VISIBLE);
                arrow2.setVisibility(View.VISIBLE);

                if (pokeObject2.pokeNum == this.pokeNum && GFun.formIsSame(pokeObject2.form, this.pokeForm)) {
                    name2.setTextColor(GFun.getColorC(R.color.dark_black, this));
                    name2.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    name2.setTextColor(GFun.getColorC(R.color.text_grey, this));
                    name2.setTypeface(Typeface.DEFAULT);
                }

                if (pokeObject3.pokeNum == this.pokeNum && GFun.formIsSame(pokeObject3.form, this.pokeForm)) {
                    name3.setTextColor(GFun.getColorC(R.color.dark_black, this));
                    name3.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    name3.setTextColor(GFun.getColorC(R.color.text_grey, this));
                    name3.setTypeface(Typeface.DEFAULT);
                }
            } else if (evolutionObjects.size() == 2) {
                pokeObject2 = evolutionObjects.get(1);

                imageView2.updateWithPokemon(pokeObject2.pokeNum, pokeObject2.form);

                name2.setText(pokeObject2.localizedName());

                cost1.setText(String.format("%d", pokeObject1.costToEvolve));

                imageView2.setVisibility(View.VISIBLE);
                name2.setVisibility(View.VISIBLE);
                arrow1.setVisibility(View.VISIBLE);

                if (pokeObject2.pokeNum == this.pokeNum && GFun.formIsSame(pokeObject2.form, this.pokeForm)) {
                    name2.setTextColor(GFun.getColorC(R.color.dark_black, this));
                    name2.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    name2.setTextColor(GFun.getColorC(R.color.text_grey, this));
                    name2.setTypeface(Typeface.DEFAULT);
                }
            }

            //for clicking
            final LinearLayout box1 = v.findViewById(R.id.evol_box_1);

            final LinearLayout box2 = v.findViewById(R.id.evol_box_2);

            final LinearLayout box3 = v.findViewById(R.id.evol_box_3);

            box1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    evolveBoxTapped(pokeObject1);
                }
            });

            final PokemonObject pokeObject2Final = pokeObject2;
            box2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    evolveBoxTapped(pokeObject2Final);
                }
            });

            final PokemonObject pokeObject3Final = pokeObject3;
            box3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    evolveBoxTapped(pokeObject3Final);
                }
            });

            viewGroup.addView(v);
        }

    }

    /**
     * If the tapped stage has the current number but another form, the matching form button is
     * checked, and its listener calls updateWithPokemon. The same number and form does nothing. A
     * different number switches directly.
     */
    void evolveBoxTapped(PokemonObject pokemonObject) {
        if (pokemonObject.pokeNum == this.pokeNum) {
            //same poke, different form
            if (GFun.formIsSame(pokemonObject.form, this.pokeForm) == false) {
                PokemonObject pokemon = DATA_M.getM().pokemonByNumber(pokemonObject.pokeNum);

                ArrayList<String> allForms = pokemon.allForms();

                // Nothing happens when the formless entry lists no forms.
                if (allForms == null || allForms.size() == 0) {
                    return;
                }

                for (int i = 0; i < allForms.size(); i++) {
                    if (GFun.formIsSame(allForms.get(i), pokemonObject.form)) {
                        // Relies on formButtons being in allForms() order. The check goes through
                        // the form listener rather than calling updateWithPokemon here.
                        formButtons.get(i).setChecked(true);
                        break;
                    }
                }
            }

        } else {
            this.updateWithPokemon(pokemonObject.pokeNum, pokemonObject.form);
        }
    }

    /**
     * Central switch to another entry: it stores the number and form, updates the title and reruns
     * the form, info and moveset setups. The info setup refreshes moves, evolutions, CP values
     * and, when visible, PvP data.
     */
    void updateWithPokemon(int pokeNum, final String form) {
        this.pokeNum = pokeNum;
        this.pokeForm = form;

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        this.setTitle(String.format("#%d", GFun.effectivePokemonNum(pokeNum)));

        setupFormView();
        setupPokemonInfo();
        setupMovesetRanking();

        // For a non-normal form, the rebuilt segment's matching button is checked again by index.
        if (GFun.isNormalForm(form)) {
            //no segment required
        } else {
            ArrayList<String> allForms = DATA_M.getM().pokemonByNumber(pokeNum).allForms();

            // Stops when there are no forms or the form section is hidden, since formButtons is
            // then null.
            if (allForms.size() == 0 || this.formButtons == null) {
                return;
            }

            for (int i = 0; i < allForms.size(); ++i) {
                String theForm = allForms.get(i);

                if (GFun.formIsSame(theForm, form)) {
                    RadioButton button = this.formButtons.get(i);
                    button.setChecked(true);
                    break;
                }
            }
        }

    }

    /**
     * Stat bars are fractions of the largest base stats held in DATA_M. A base attack of 150
     * against a maxBaseAtk of 300 fills the attack bar to 0.5. The method then refreshes every
     * other section in turn.
     */
    void updatePokemonInfo() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        this.primaryImageView = this.findViewById(R.id.pokedex_image_view);
        this.primaryImageView.updateWithPokemon(this.pokeNum, this.pokeForm);

        ProgressView atkBar = this.findViewById(R.id.pokedex_atk_bar);
        atkBar.setBackgroundColor(GFun.getColorC(R.color.md_blue, this));
        atkBar.setProgress( (double)pokemon.baseAttack() / (double)DATA_M.getM().maxBaseAtk );

        ProgressView defBar = this.findViewById(R.id.pokedex_def_bar);
        defBar.setProgress( (double)pokemon.baseDefense() / (double)DATA_M.getM().maxBaseDef );
        defBar.setBackgroundColor(GFun.getColorC(R.color.md_blue, this));

        ProgressView staBar = this.findViewById(R.id.pokedex_sta_bar);
        staBar.setProgress( (double)pokemon.baseStamina() / (double)DATA_M.getM().maxBaseSta );
        staBar.setBackgroundColor(GFun.getColorC(R.color.md_blue, this));

        TextView atkValue = this.findViewById(R.id.pokedex_atk_value);
        atkValue.setText(String.format("%d", pokemon.baseAttack()));

        TextView defValue = this.findViewById(R.id.pokedex_def_value);
        defValue.setText(String.format("%d", pokemon.baseDefense()));

        TextView staValue = this.findViewById(R.id.pokedex_sta_value);
        staValue.setText(String.format("%d", pokemon.baseStamina()));

        updateMovesetInfo();

        updateWeaknessResistance();

        updateGeneralInfo();

        updateEvolution();

        updateNotableCP();

        // Recalculates only if the PvP section is showing and the entry has changed.
        updatePvPIvInfo();

        updateMoves();
    }

    /**
     * When on, the legacy button is filled blue with white text. When off, it is white with a blue
     * border and blue text.
     */
    void updateLegacyButtonStyle() {
        if (showLegacyMoves) {
            int backgroundColor = GFun.getColorC(R.color.md_blue, this);

            int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 4);
            GradientDrawable shape = GFun.getBackgroundDrawable(cornerRadius, backgroundColor, backgroundColor, 0);
            legacyButton.setBackground(shape);

            legacyText.setTextColor(Color.rgb(255, 255, 255));
        } else {

            int bgcolor = Color.rgb(255, 255, 255);
            int borderColor = GFun.getColorC(R.color.md_blue, this);
            int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 4);
            int strokeWidth = (int) cpUtils.dp2px(this.getResources(), 1.5f);

            GradientDrawable background = GFun.getBackgroundDrawable(cornerRadius, bgcolor, borderColor, strokeWidth);

            legacyButton.setBackground(background);
            legacyText.setTextColor( GFun.getColorC(R.color.md_blue, this));
        }
    }

    /**
     * Both blocks follow doNotShowMoveset: one toggles the move list content, the other the
     * moveset background, each swapping with its "not applicable" label.
     */
    void updateMovesetInfo() {
        if (true) {
            LinearLayout moveListSection = this.findViewById(R.id.pokedex_movelist_content);
            TextView notApplicable = this.findViewById(R.id.pokedex_movelist_na);

            if (this.doNotShowMoveset()) {
                notApplicable.setVisibility(View.VISIBLE);
                moveListSection.setVisibility(View.GONE);
            } else {
                notApplicable.setVisibility(View.GONE);
                moveListSection.setVisibility(View.VISIBLE);

                // This is null during onCreate's first info pass, before setupMovesetRanking runs,
                // so the ranking is loaded later by that method.
                if (this.movesetAdaperArray != null) {
                    ArrayList<MovesetObject> movesetObjects = DATA_M.getM().moveRankingForPokemon(this.pokeNum, this.pokeForm, showLegacyMoves);

                    Button btn = this.findViewById(R.id.show_all_moveset);

                    // Refills the adapter's own list in place rather than replacing it, since the
                    // adapter keeps this list.
                    this.movesetAdaperArray.clear();
                    this.movesetAdaperArray.addAll(movesetObjects);

                    // Hidden here. updateMovesetSort shows it again for the entry that is
                    // truncated.
                    btn.setVisibility(View.GONE);

                    updateMovesetSort();
                }
            }
        }

        if (true) {
            TextView movesetNotApplicable = this.findViewById(R.id.pokedex_moveset_na);
            LinearLayout movesetBackground = this.findViewById(R.id.pokedex_moveset_background);

            if (this.doNotShowMoveset()) {
                movesetNotApplicable.setVisibility(View.VISIBLE);
                movesetBackground.setVisibility(View.GONE);
            } else {
                movesetNotApplicable.setVisibility(View.GONE);
                movesetBackground.setVisibility(View.VISIBLE);
            }


        }
    }

    void updateMovesetSort() {
        if (this.defensiveMoveset == false) {
            // The comparator swaps its arguments, so the list is sorted in descending order of the
            // chosen percentage, best first.
            Collections.sort(this.movesetAdaperArray, new Comparator<MovesetObject>() {
                @Override
                public int compare(final MovesetObject object1, final MovesetObject object2) {
                    return object2.offPercentageCompare(object1);
                }
            });
        } else {
            Collections.sort(this.movesetAdaperArray, new Comparator<MovesetObject>() {
                @Override
                public int compare(final MovesetObject object1, final MovesetObject object2) {
                    return object2.defPercentageCompare(object1);
                }
            });
        }

        Button btn = this.findViewById(R.id.show_all_moveset);
        // For number 151, only the first 20 sorted rows are kept and the button shows the full
        // count. With 57 rankings, 20 rows remain and the label reads show all with 57.
        if (this.pokeNum == 151) {
            ArrayList<MovesetObject> clone = new ArrayList<>(this.movesetAdaperArray);

            this.movesetAdaperArray.clear();
            this.movesetAdaperArray.addAll(clone.subList(0, Math.min(20, clone.size())));

            btn.setText(String.format("%s (%d)", getString(R.string.show_all), clone.size()));
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.GONE);
        }

        // Keeps the adapter's mode equal to the sort key, then redraws.
        this.movesetAdapter.defensive = this.defensiveMoveset;
        this.movesetAdapter.notifyDataSetChanged();
    }

    /**
     * The selected half is filled blue with a white icon, and the other half is white with a blue
     * stroke and a blue icon. GradientDrawable radii run top-left, top-right, bottom-right,
     * bottom-left as x/y pairs, so {0,0,r,r,r,r,0,0} rounds the shield's right side and
     * {r,r,0,0,0,0,r,r} rounds the sword's left side.
     */
    void updateMovesetToggle() {
        ImageView img1 = this.findViewById(R.id.pokedex_moveset_sword_image);
        ImageView img2 = this.findViewById(R.id.pokedex_moveset_shield_image);

        int colorLeft = GFun.getColorC(R.color.md_blue, this);
        int colorRight = Color.rgb(255, 255, 255);
        int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 4);
        int strokeWidth = (int) cpUtils.dp2px(this.getResources(), 1.5f);

        if (this.defensiveMoveset) {
            img2.setColorFilter(GFun.colorFilterFromColor(colorRight));
            img1.setColorFilter(GFun.colorFilterFromColor(colorLeft));

            GradientDrawable shape2Drawable = new GradientDrawable();
            shape2Drawable.setShape(GradientDrawable.RECTANGLE);
            shape2Drawable.setCornerRadii(new float[] { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
            shape2Drawable.setColor(colorLeft);

            GradientDrawable shape1Drawable = new GradientDrawable();
            shape1Drawable.setShape(GradientDrawable.RECTANGLE);
            shape1Drawable.setCornerRadii( new float[] { cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius });
            shape1Drawable.setColor(colorRight);
            shape1Drawable.setStroke(strokeWidth, colorLeft);

            this.shieldButton.setBackground(shape2Drawable);
            this.swordButton.setBackground(shape1Drawable);


        } else {
            img2.setColorFilter(GFun.colorFilterFromColor(colorLeft));
            img1.setColorFilter(GFun.colorFilterFromColor(colorRight));

            GradientDrawable shape1Drawable = new GradientDrawable();
            shape1Drawable.setShape(GradientDrawable.RECTANGLE);
            shape1Drawable.setCornerRadii(new float[] { 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
            shape1Drawable.setColor(colorRight);
            shape1Drawable.setStroke(strokeWidth, colorLeft);

            GradientDrawable shape2Drawable = new GradientDrawable();
            shape2Drawable.setShape(GradientDrawable.RECTANGLE);
            shape2Drawable.setCornerRadii( new float[] { cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius });
            shape2Drawable.setColor(colorLeft);

            this.shieldButton.setBackground(shape1Drawable);
            this.swordButton.setBackground(shape2Drawable);
        }
    }

    /**
     * Four labels show a CP range at levels 15, 20, 25 and 40. The low end uses IVs of 10/10/10
     * and the high end 15/15/15, each at that level's CP multiplier from cpmForLevel, and both
     * numbers are shown bold and dark.
     */
    void updateNotableCP() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        if (true) {
            TextView label = this.findViewById(R.id.pokedex_lvl15_text);

            int min = DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("15"), pokemon, null);
            int max = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("15"), pokemon, null);

            String minString = String.format("%d", min);
            String maxString = String.format("%d", max);

            String fullString = String.format("%s 15: %s–%s", GFun.capitalizeFully(this.getString(R.string.level)), minString, maxString);

            Spannable spannable = new SpannableString(fullString);

            int theIndex = fullString.indexOf(minString);
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The search for the maximum starts after the minimum. When both are "350", the second
            // span lands on the copy after the en dash, not on the first again.
            theIndex = fullString.indexOf(maxString, theIndex + minString.length());
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            label.setText(spannable, TextView.BufferType.SPANNABLE);

        }

        if (true) {
            TextView label = this.findViewById(R.id.pokedex_lvl20_text);

            int min = DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("20"), pokemon, null);
            int max = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("20"), pokemon, null);

            String minString = String.format("%d", min);
            String maxString = String.format("%d", max);

            String fullString = String.format("%s 20: %s–%s", GFun.capitalizeFully(this.getString(R.string.level)), minString, maxString);
            Spannable spannable = new SpannableString(fullString);

            int theIndex = fullString.indexOf(minString);
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            theIndex = fullString.indexOf(maxString, theIndex + minString.length());
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }

        if (true)         {
            TextView label = this.findViewById(R.id.pokedex_lvl25_text);

            int min = DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("25"), pokemon, null);
            int max = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("25"), pokemon, null);

            String minString = String.format("%d", min);
            String maxString = String.format("%d", max);

            String fullString = String.format("%s 25: %s–%s", GFun.capitalizeFully(this.getString(R.string.level)), minString, maxString);
            Spannable spannable = new SpannableString(fullString);

            int theIndex = fullString.indexOf(minString);
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            theIndex = fullString.indexOf(maxString, theIndex + minString.length());
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }

        if (true)        {
            TextView label = this.findViewById(R.id.pokedex_lvl40_text);

            int min = DATA_M.getM().cpFromAttackIV(10, 10, 10, DATA_M.getM().cpmForLevel("40"), pokemon, null);
            int max = DATA_M.getM().cpFromAttackIV(15, 15, 15, DATA_M.getM().cpmForLevel("40"), pokemon, null);

            String minString = String.format("%d", min);
            String maxString = String.format("%d", max);

            String fullString = String.format("%s 40: %s–%s", GFun.capitalizeFully(this.getString(R.string.level)), minString, maxString);
            Spannable spannable = new SpannableString(fullString);

            int theIndex = fullString.indexOf(minString);
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + minString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            theIndex = fullString.indexOf(maxString, theIndex + minString.length());
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + maxString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Does nothing until setupMoves has created the lists. It copies the current entry's quick and
     * charge moves, sorts them by nameCompareLegacy with swapped arguments, and passes the PvP
     * toggle's state to both adapters before redrawing.
     */
    void updateMoves() {
        RadioButton radioButton = this.findViewById(R.id.move_pvp);

        if (this.quickMoveArray == null || this.chargeMoveArray == null) {
            return;
        }


        this.quickMoveArray.clear();
        this.chargeMoveArray.clear();

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        this.quickMoveArray.addAll(pokemon.quickMoveArray);
        this.chargeMoveArray.addAll(pokemon.chargeMoveArray);


        Collections.sort(this.quickMoveArray, new Comparator<PokemonMoveObject>() {
            @Override
            public int compare(final PokemonMoveObject object1, final PokemonMoveObject object2) {
                return object2.nameCompareLegacy(object1);
            }
        });

        Collections.sort(this.chargeMoveArray, new Comparator<PokemonMoveObject>() {
            @Override
            public int compare(final PokemonMoveObject object1, final PokemonMoveObject object2) {
                return object2.nameCompareLegacy(object1);
            }
        });

        this.quickMoveAdapter.pvp = radioButton.isChecked();
        this.chargeMoveAdapter.pvp = radioButton.isChecked();


        this.quickMoveAdapter.notifyDataSetChanged();
        this.chargeMoveAdapter.notifyDataSetChanged();

    }

    void updateGeneralInfo() {
        TextView maxLevelText = this.findViewById(R.id.pokedex_max_level_text);
        TextView genderText = this.findViewById(R.id.pokedex_gender);
        TextView buddyText = this.findViewById(R.id.pokedex_buddy_distance);

        // The maximum level shown is fixed at "50.0", inserted into the localized format string.
        maxLevelText.setText(String.format(getString(R.string.max_lvl_100_iv), "50.0"));
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        updateMaxStats();

        // Gender and buddy distance come from the formless entry, while the stats above come from
        // the entry with the current form.
        PokemonObject basePokemon = DATA_M.getM().pokemonByNumber(this.pokeNum);
        String genderText2 = null;
        String genderName = null;
        String genderFull = null;
        if (basePokemon.isGenderless()) {
            genderText2 = getString(R.string.Genderless);
            genderName = getString(R.string.Gender);
        } else if (basePokemon.isMaleOnly()) {
            genderName = getString(R.string.Gender);
            genderText2 = "♂";
        } else if (basePokemon.isFemaleOnly()) {
            genderName = getString(R.string.Gender);
            genderText2 = "♀";
        } else {
            // In the mixed case both ratios are shown. A maleRatio of 50 and femaleRatio of 50
            // gives "50 ♂ :  50 ♀" under the ratio label.
            genderText2 = String.format("%d ♂ :  %d ♀", basePokemon.maleRatio, basePokemon.femaleRatio);
            genderName = getString(R.string.Gender_Ratio);
        }

        genderFull = String.format("%s: %s", genderName, genderText2);

        Spannable spannable = new SpannableString(genderFull);

        // Only the value after the label is coloured and bold. indexOf finds the first occurrence
        // of that value in the combined string.
        int theIndex = genderFull.indexOf(genderText2);
        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + genderText2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + genderText2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        genderText.setText(spannable, TextView.BufferType.SPANNABLE);

        String distanceString = String.format("%d km", basePokemon.buddyDistance);

        String fullDistanceString = String.format("%s: %s", getString(R.string.buddy_distance), distanceString);
        spannable = new SpannableString(fullDistanceString);

        theIndex = fullDistanceString.indexOf(distanceString);
        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), theIndex, theIndex + distanceString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), theIndex, theIndex + distanceString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        buddyText.setText(spannable, TextView.BufferType.SPANNABLE);

        // The buddy line is hidden when the distance is 0.
        if (basePokemon.buddyDistance == 0) {
            buddyText.setVisibility(View.GONE);
        } else {
            buddyText.setVisibility(View.VISIBLE);
        }
    }

    void updateMaxStats() {
        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        ProgressView cpProgressView = this.findViewById(R.id.pokedex_max_cp_bar);
        ProgressView hpProgressView = this.findViewById(R.id.pokedex_max_hp_bar);

        TextView cpValueTextView = this.findViewById(R.id.pokedex_max_cp_value);
        TextView hpValueTextView = this.findViewById(R.id.pokedex_max_hp_value);


        // Both bars are fractions of DATA_M's overall maximum. An entry with a maxCP of 2000
        // against 4000 fills the CP bar to 0.5.
        double cpProgress = (double)pokemonObject.maxCP / (double)DATA_M.getM().maxCP;
        cpProgressView.setProgress(cpProgress);
        cpProgressView.setBackgroundColor(GFun.getColorC(R.color.md_cyan_600, this));

        cpValueTextView.setText(String.format("%d", pokemonObject.maxCP));

        double hpProgress = (double)pokemonObject.maxHP / (double)DATA_M.getM().maxHP;
        hpProgressView.setProgress(hpProgress);
        hpProgressView.setBackgroundColor(GFun.getColorC(R.color.md_cyan_600, this));

        hpValueTextView.setText(String.format("%d", pokemonObject.maxHP));
    }

    /**
     * League codes 0, 1 and 2 fill the great, ultra and little lists, each with at most the first
     * 30 combinations. The three lists are cleared first, so a failed load leaves them empty.
     */
    void updatePvPIvInfo() {
        if (this.pvpIvChartSection != null && this.pvpIvChartSection.getVisibility() == View.VISIBLE) {
            if (lastPvPPokeNum != this.pokeNum || GFun.formIsSame(this.pokeForm, lastPvpForm) == false) {
                greatLeagueIV.clear();
                ultraLeagueIV.clear();
                littleCupIV.clear();

                ArrayList<PvPIvComb> comb = PvPIvCalculator.sharedInstance().getPvPInfoForPokemon(this.pokeNum, this.pokeForm, 0);

                // An empty great league result stops here before the cache key is stored, so the
                // next visible call tries again.
                if (comb.size() == 0) {
                    //cannot do IV scan for this pokemon
                    return;
                }

                ArrayList<PvPIvComb> topComb = new ArrayList<>( comb.subList(0, Math.min(30, comb.size() )) );
                greatLeagueIV.addAll(topComb);

                comb = PvPIvCalculator.sharedInstance().getPvPInfoForPokemon(this.pokeNum, this.pokeForm, 1);
                topComb = new ArrayList<>( comb.subList(0, Math.min(30, comb.size() )) );
                ultraLeagueIV.addAll(topComb);

                comb = PvPIvCalculator.sharedInstance().getPvPInfoForPokemon(this.pokeNum, this.pokeForm, 2);
                topComb = new ArrayList<>( comb.subList(0, Math.min(30, comb.size() )) );

                littleCupIV.addAll(topComb);

                if (this.pvpIvAdapterGreat != null && this.pvpIvAdapterUltra != null && this.pvpIvAdapterLittle != null) {
                    if (greatLeagueIV.size() > 0) {
                        // Each adapter takes the first combination's stat product as its
                        // maxStatProd and is redrawn only when its league list is non-empty.
                        this.pvpIvAdapterGreat.maxStatProd = greatLeagueIV.get(0).statProduct;
                        this.pvpIvAdapterGreat.notifyDataSetChanged();
                    }

                    if (ultraLeagueIV.size() > 0) {
                        this.pvpIvAdapterUltra.maxStatProd = ultraLeagueIV.get(0).statProduct;
                        this.pvpIvAdapterUltra.notifyDataSetChanged();
                    }

                    if (littleCupIV.size() > 0) {
                        this.pvpIvAdapterLittle.maxStatProd = littleCupIV.get(0).statProduct;
                        this.pvpIvAdapterLittle.notifyDataSetChanged();
                    }
                }

                // The entry is recorded only after all three leagues have loaded.
                lastPvPPokeNum = this.pokeNum;
                lastPvpForm = this.pokeForm;

            }
        }
    }

    void updateRankLabel() {
        String title = "";
        if (pvpRankPercentage) {
            // "%%" prints a literal percent sign, so the header reads "Rank (%)", otherwise "Rank
            // (#)".
            title = String.format("%s (%%)", getString(R.string.Rank));
        } else {
            title = String.format("%s (#)", getString(R.string.Rank));
        }

        this.pvpRankeLabel.setText(title);
    }

    /**
     * Fills the name and one or two type badges, the second hidden when type2 is null. It then
     * splits the combined type chart into weakness, resistance and neutral rows. The dictionary
     * from weaknessResistanceForDoubleType must contain the key "1", which holds the neutral
     * types.
     */
    void updateWeaknessResistance() {
        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(this.pokeNum, this.pokeForm);

        String type1 = pokemon.type1();
        String type2 = pokemon.type2();

        TextView nameLabel = this.findViewById(R.id.pi_name);
        nameLabel.setText(pokemon.localizedName());

        TextView type1Badage = this.findViewById(R.id.pi_type1);
        TextView type2Badage = this.findViewById(R.id.pi_type2);

        int cornerRadius = (int) cpUtils.dp2px(this.getResources(), 3);

        int color1 =  DATA_M.getM().colorForType(type1);

        type1Badage.setBackground(GFun.getBackgroundDrawable(cornerRadius, color1, color1, 0));
        type1Badage.setText(DATA_M.getM().localizedType(type1));

        if (type2 != null) {
            int color2 =  DATA_M.getM().colorForType(type2);

            type2Badage.setBackground(GFun.getBackgroundDrawable(cornerRadius, color2, color2, 0));
            type2Badage.setText(DATA_M.getM().localizedType(type2));
            type2Badage.setVisibility(View.VISIBLE);
        } else {
            type2Badage.setVisibility(View.GONE);
        }

        LinearLayout weaknessContent = this.findViewById(R.id.weakness_content_view);
        LinearLayout resistanceContent = this.findViewById(R.id.resistance_content_view);

        TextView headerText1 = this.findViewById(R.id.type_header1);
        TextView headerText2 = this.findViewById(R.id.type_header2);

        headerText1.setText(getString(R.string.Weakness));
        headerText2.setText(getString(R.string.Resistance));

        Map<String, TypeOutputObject> dictionary = DATA_M.getM().weaknessResistanceForDoubleType(type1, type2, true);

        ArrayList<String> netrualtypes = dictionary.get("1").types;


        ArrayList<String> weaknessArray = new ArrayList<String>();
        ArrayList<String> resistanceArray = new ArrayList<String>();


        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(dictionary.keySet());
        for (String key : keys) {
            TypeOutputObject typeOutputObject = dictionary.get(key);


            double multi = typeOutputObject.multi;
            // The 0.01 margin keeps a multiplier equal to 1 in neither list despite floating-point
            // error. Any other multiplier goes to weaknesses (above 1) or resistances (below 1).
            if (multi > 1.01) {
                weaknessArray.add(key);
            } else if (multi < 0.99) {
                resistanceArray.add(key);
            }

        }

        // Keys are ordered as strings, not numbers: weaknesses in descending order, resistances
        // and neutral types in ascending order.
        Collections.sort(weaknessArray, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object2.compareTo(object1);
            }
        });

        Collections.sort(resistanceArray, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareTo(object2);
            }
        });

        Collections.sort(netrualtypes, new Comparator<String>() {
            @Override
            public int compare(final String object1, final String object2) {
                return object1.compareTo(object2);
            }
        });

        weaknessContent.removeAllViews();
        // When there are no weaknesses, one placeholder view with an empty key and no types is
        // shown.
        if (weaknessArray.size() == 0) {
            TypeEffView typeEffView = new TypeEffView(this);
            typeEffView.update("", null, false);
            weaknessContent.addView(typeEffView);
        } else {
            for (String key : weaknessArray) {
                TypeOutputObject typeOutputObject = dictionary.get(key);

                ArrayList<String> typeArray = typeOutputObject.types;

                // Types within each row are sorted by localized name. This sorts the list held
                // inside the dictionary in place.
                Collections.sort(typeArray, new Comparator<String>() {
                    @Override
                    public int compare(final String object1, final String object2) {
                        return DATA_M.getM().localizedType(object1).compareTo(DATA_M.getM().localizedType(object2));
                    }
                });

                TypeEffView typeEffView = new TypeEffView(this);
                typeEffView.update(key, typeArray, false);
                weaknessContent.addView(typeEffView);

            }
        }

        resistanceContent.removeAllViews();
        if (resistanceArray.size() == 0) {
            TypeEffView typeEffView = new TypeEffView(this);
            typeEffView.update("", null, false);
            resistanceContent.addView(typeEffView);
        } else {
            for (String key : resistanceArray) {
                TypeOutputObject typeOutputObject = dictionary.get(key);

                ArrayList<String> typeArray = typeOutputObject.types;

                Collections.sort(typeArray, new Comparator<String>() {
                    @Override
                    public int compare(final String object1, final String object2) {
                        return DATA_M.getM().localizedType(object1).compareTo(DATA_M.getM().localizedType(object2));
                    }
                });


                TypeEffView typeEffView = new TypeEffView(this);
                typeEffView.update(key, typeArray, false);
                resistanceContent.addView(typeEffView);
            }
        }

        LinearLayout normalView = this.findViewById(R.id.netrual_content_view);
        normalView.removeAllViews();

        TypeEffView normalEffView = new TypeEffView(this);
        // Neutral types always get a single row, even when that list is empty.
        normalEffView.update("1", netrualtypes, false);

        normalView.addView(normalEffView);
    }

    boolean doNotShowMoveset() {
        //special case for Smeargle
        if (this.pokeNum == 235) {
            return true;
        }

        // Otherwise the moveset sections are hidden exactly when DATA_M.showMoveSet reports false
        // for this number and form.
        return DATA_M.getM().showMoveSet(this.pokeNum, this.pokeForm) == false;
    }
}
