/*
 * Shows one move's details: its stats for PvE or PvP, how its type fares against each defending
 * type, and the Pokémon that can learn it. onCreate takes the move from the shared
 * DATA_M.getM().passBy slot, clears that slot, and quits if it was empty. It then sets up the
 * PvE/PvP segmented control, whose saved choice drives updatePvPStats, and a two-tab control that
 * swaps the Pokémon and type sections. updatePokemonSection and updateTypeEff fill those sections
 * once. A tap on a Pokémon puts the whole list and the tapped index back into passBy before it
 * starts PokedexDetailsActivity.
 */
package com.zalrarix.pokegenie.Reference;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity;
import com.zalrarix.pokegenie.Pokedex.PokedexGridAdapter;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class MoveDetailsActivity extends BaseActivity {
    /**
     * Set once in onCreate from the passBy slot. Every update method reads it without a null
     * check, so they may run only after onCreate has got a non-null move.
     */
    public BaseMoveObject moveObject;
    /**
     * Both buttons are looked up in onCreate. isPvP reads pvpButton, so updatePvPStats must not
     * run before they are assigned.
     */
    RadioButton pveButton = null;
    RadioButton pvpButton = null;

    /**
     * Tells BaseActivity that this screen shows ads.
     */
    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before any of the findViewById calls below, or they would
        // return null.
        setContentView(R.layout.activity_move_details);

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logs a screen event with no extra parameters.
        mFirebaseAnalytics.logEvent("Move_Details", null);

        // With ads switched off, the scroll view's padding is cleared on all four sides.
        if (DATA_M.getM().disableAds) {
            ((ScrollView)findViewById(R.id.move_scrollview)).setPadding(0,0,0,0);
        }

        getIntent().getExtras();

        // The move comes through the shared passBy slot, not through the intent. The slot is
        // cleared right after it is read, so no later screen can pick up this move again.
        moveObject = DATA_M.getM().passBy.moveObject;
        DATA_M.getM().passBy.moveObject = null;
        // If the slot is empty, for example because onCreate runs a second time after the slot was
        // cleared, the activity finishes before any code touches moveObject.
        if (moveObject == null) {
            finish();
            return;
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The title is "name (type)". The type part is passed through localizedType rather than
        // shown raw.
        setTitle(String.format("%s (%s)", moveObject.displayName(), DATA_M.getM().localizedType(moveObject.type)));

        SegmentedGroup segmented = findViewById(R.id.pvp_segment);

        pveButton = segmented.findViewById(R.id.move_pve);
        pvpButton = segmented.findViewById(R.id.move_pvp);

        // The saved preference sets the initial check before the listener is attached. That
        // setChecked call therefore saves nothing and refreshes nothing, which is why
        // updatePvPStats is called directly afterwards.
        if (DATA_M.getM().showMovePvP) {
            pvpButton.setChecked(true);
        } else {
            pveButton.setChecked(true);
        }

        updatePvPStats();

        // On each switch the choice is written to showMovePvP and saved, so the next move screen
        // opens in the same mode. The stats are then redrawn.
        segmented.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is resolved to its button and compared by reference with the two
                // stored buttons. Any other id saves nothing but still redraws.
                RadioButton rb = (RadioButton)group.findViewById(checkedId);

                if (rb == pveButton) {
                    DATA_M.getM().showMovePvP = false;
                    DATA_M.getM().saveShowMovePvP();
                } else if (rb == pvpButton) {
                    DATA_M.getM().showMovePvP = true;
                    DATA_M.getM().saveShowMovePvP();
                }

                updatePvPStats();
            }
        });

        // The tab wiring, the type section and the Pokémon grids are each built once here. Only
        // the stats block is rebuilt later, when the segment changes.
        setupControlSegment();

        updateTypeEff();

        updatePokemonSection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up acts like Back. The item is still passed to the superclass afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Starts with the Pokémon section shown and the type section hidden. Tab position 0 shows
     * Pokémon and position 1 shows types. Any other position, and reselecting a tab, changes
     * nothing.
     */
    void setupControlSegment() {
        final LinearLayout pokemonSection = (LinearLayout) findViewById(R.id.section_pokemon);
        final LinearLayout typeSection = (LinearLayout) findViewById(R.id.section_type);

        final TabLayout tabLayout = findViewById(R.id.move_tablayout);

        pokemonSection.setVisibility(View.VISIBLE);
        typeSection.setVisibility(View.GONE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabSelected = tab.getPosition();

                if (tabSelected == 0) {
                    pokemonSection.setVisibility(View.VISIBLE);
                    typeSection.setVisibility(View.GONE);
                } else if (tabSelected == 1) {
                    pokemonSection.setVisibility(View.GONE);
                    typeSection.setVisibility(View.VISIBLE);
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
     * Builds two grids of Pokémon that know this move. Entries whose move record is flagged old go
     * to the second grid, which has its own header. All other entries go to the first grid.
     */
    void updatePokemonSection() {
        GridView gridView = (GridView) findViewById(R.id.grid_view1);

        final GridView gridView2 = (GridView) findViewById(R.id.grid_view2);
        LinearLayout header2 = (LinearLayout) findViewById(R.id.legacy_header);

        ArrayList<PokemonObject> pokemonList = new ArrayList<>();

        // Walks numbers 1 through totalNumPokemon inclusive and looks up each one.
        for (int i=1; i<=DATA_M.getM().totalNumPokemon(); i++) {
            if (i == 235) {
                continue; // Remove Smeargle
            }

            PokemonObject poke = DATA_M.getM().pokemonByNumberIndex(i);

            pokemonList.add(poke);

            // Alternate forms are added right after their base entry, except for numbers 493 and
            // 773, whose forms are left out.
            if (poke.otherForms != null && poke.pokeNum != 493 && poke.pokeNum != 773) {
                pokemonList.addAll(poke.otherForms);
            }
        }

        final ArrayList<PokemonObject> data = new ArrayList<>();
        final ArrayList<PokemonObject> data2 = new ArrayList<>();

        for (PokemonObject po: pokemonList) {
            // Charge moves are matched against chargeMoveArray with a case-insensitive name
            // comparison. Quick moves are matched against quickMoveArray with exact equals.
            if (moveObject.chargeMove) {
                if (po.chargeMoveArray == null) {
                    continue;
                }

                for (PokemonMoveObject pmo: po.chargeMoveArray) {
                    if (pmo.name != null && pmo.name.equalsIgnoreCase(moveObject.moveName)) {
                        // The break after the first matching record means each Pokémon or form
                        // goes into at most one of the two lists, and at most once.
                        if (pmo.old) {
                            data2.add(po);
                        } else {
                            data.add(po);
                        }
                        break;
                    }
                }
            } else {
                if (po.quickMoveArray == null) {
                    continue;
                }

                for (PokemonMoveObject pmo: po.quickMoveArray) {
                    if (pmo.name != null && pmo.name.equals(moveObject.moveName)) {
                        if (pmo.old) {
                            data2.add(po);
                        } else {
                            data.add(po);
                        }
                        break;
                    }
                }
            }
        }

        // The comparator calls o2.baseAttackCompare(o1) with its arguments swapped, which puts the
        // list in descending base-attack order. The legacy list below uses the same order.
        Collections.sort(data, new Comparator<PokemonObject>() {
            @Override
            public int compare(PokemonObject o1, PokemonObject o2) {
                return o2.baseAttackCompare(o1);
            }
        });

        Collections.sort(data2, new Comparator<PokemonObject>() {
            @Override
            public int compare(PokemonObject o1, PokemonObject o2) {
                return o2.baseAttackCompare(o1);
            }
        });

        // The adapter gets the same sorted list that the click handler indexes. The grid position
        // therefore maps straight to data.get(position).
        gridView.setAdapter(new PokedexGridAdapter(this, data, GFun.SortType.Sort_BaseAttack));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // Jump to Pokemon
                PokemonObject object = data.get(position);

                Intent intent = new Intent(MoveDetailsActivity.this, PokedexDetailsActivity.class);

                // The detail screen receives the whole list and the tapped index through passBy,
                // not through the intent.
                DATA_M.getM().passBy.pokedexGroupData = data; // Pass over the pokemon array
                DATA_M.getM().passBy.pokedexGroupIndex = position;

                // The number, plus the form when there is one, identifies the tapped entry. The
                // startMove flag is also passed to the detail screen.
                intent.putExtra("pokeNum", object.pokeNum);

                if (object.form != null) {
                    intent.putExtra("form", object.form);
                }

                intent.putExtra("startMove", true);

                MoveDetailsActivity.this.startActivity(intent);
            }
        });

        // The legacy grid and its header appear only when at least one old-flagged entry exists.
        // Otherwise both are removed from the layout.
        if (data2.size() > 0) {
            gridView2.setVisibility(View.VISIBLE);
            header2.setVisibility(View.VISIBLE);

            gridView2.setAdapter(new PokedexGridAdapter(this, data2, GFun.SortType.Sort_BaseAttack));

            gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    // Jump to Pokemon
                    PokemonObject object = data2.get(position);

                    Intent intent = new Intent(MoveDetailsActivity.this, PokedexDetailsActivity.class);

                    DATA_M.getM().passBy.pokedexGroupData = data2; // Pass over the pokemon array
                    DATA_M.getM().passBy.pokedexGroupIndex = position;

                    intent.putExtra("pokeNum", object.pokeNum);

                    if (object.form != null) {
                        intent.putExtra("form", object.form);
                    }

                    intent.putExtra("startMove", true);

                    MoveDetailsActivity.this.startActivity(intent);
                }
            });
        } else {
            gridView2.setVisibility(View.GONE);
            header2.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the live check state. The saved showMovePvP flag is not consulted here.
     */
    boolean isPvP() {
        return pvpButton.isChecked();
    }

    /**
     * Gives the box a background with a 4dp corner radius and white for both the stroke and fill
     * colours.
     */
    void addBorder(LinearLayout layout) {
        int radius = (int)cpUtils.dp2px(getResources(), 4);
        int stroke = Color.rgb(255, 255, 255);
        int bg = Color.rgb(255, 255, 255);

        layout.setBackground(GFun.getBackgroundDrawable(radius, stroke, bg, 0));
    }

    void updatePvPStats() {
        boolean isPvP = isPvP();
        boolean isCharge = moveObject.chargeMove;

        TextView title1 = (TextView) findViewById(R.id.title_1);
        TextView title2 = (TextView) findViewById(R.id.title_2);
        TextView title3 = (TextView) findViewById(R.id.title_3);
        TextView title4 = (TextView) findViewById(R.id.title_4);
        TextView title5 = (TextView) findViewById(R.id.title_5);
        TextView title6 = (TextView) findViewById(R.id.title_6);
        TextView title7 = (TextView) findViewById(R.id.title_7);
        TextView title8 = (TextView) findViewById(R.id.title_8);

        TextView text1 = (TextView) findViewById(R.id.text_1);
        TextView text2 = (TextView) findViewById(R.id.text_2);
        TextView text3 = (TextView) findViewById(R.id.text_3);
        TextView text4 = (TextView) findViewById(R.id.text_4);
        TextView text5 = (TextView) findViewById(R.id.text_5);
        TextView text6 = (TextView) findViewById(R.id.text_6);
        TextView text7 = (TextView) findViewById(R.id.text_7);
        TextView text8 = (TextView) findViewById(R.id.text_8);

        LinearLayout box1 = (LinearLayout) findViewById(R.id.box_1);
        LinearLayout box2 = (LinearLayout) findViewById(R.id.box_2);
        LinearLayout box3 = (LinearLayout) findViewById(R.id.box_3);
        LinearLayout box4 = (LinearLayout) findViewById(R.id.box_4);
        LinearLayout box5 = (LinearLayout) findViewById(R.id.box_5);
        LinearLayout box6 = (LinearLayout) findViewById(R.id.box_6);
        LinearLayout box7 = (LinearLayout) findViewById(R.id.box_7);
        LinearLayout box8 = (LinearLayout) findViewById(R.id.box_8);

        // Boxes 1 to 7 get the rounded white background. Box 8 does not get it here.
        addBorder(box1);
        addBorder(box2);
        addBorder(box3);
        addBorder(box4);
        addBorder(box5);
        addBorder(box6);
        addBorder(box7);

        LinearLayout moveSection = (LinearLayout) findViewById(R.id.move_second_section);
        LinearLayout statSection = (LinearLayout) findViewById(R.id.stat_boost_section);

        // Both sections are reset on every call. The charge-PvP branch swaps them, so without this
        // reset, switching back to PvE would leave the move section hidden.
        moveSection.setVisibility(View.VISIBLE);
        statSection.setVisibility(View.GONE);

        // The four branches cover every combination of quick or charge with PvE or PvP. Each
        // branch chooses which of boxes 6 to 8 take up space and which labels fill them.
        if (!isCharge && !isPvP) {
            // Quick Move PvE
            box6.setVisibility(View.VISIBLE);
            box7.setVisibility(View.GONE);
            box8.setVisibility(View.GONE);

            title1.setText(getString(R.string.Damage));
            title2.setText(getString(R.string.Cooldown));
            title3.setText(getString(R.string.energy_gain));
            title4.setText(getString(R.string.DPS));
            title5.setText(getString(R.string.EPS));
            title6.setText(getString(R.string.damage_window));

            text1.setText(String.format("%d", moveObject.damage));
            // coolDown is divided by 1000.0, so 1500 prints as "1.50" followed by the localized
            // seconds label.
            text2.setText(String.format("%.2f %s", moveObject.coolDown/1000.0, getString(R.string.sec)));
            text3.setText(String.format("%d", moveObject.energy));
            text4.setText(String.format("%.2f", moveObject.DPS()));
            text5.setText(String.format("%.2f", moveObject.EPS()));
            text6.setText(String.format("%.2f %s", moveObject.damageStart/1000.0, getString(R.string.sec)));
        } else if (!isCharge && isPvP) {
            // Quick Move PvP
            box6.setVisibility(View.INVISIBLE);
            box7.setVisibility(View.GONE);
            box8.setVisibility(View.GONE);

            title1.setText(getString(R.string.Damage));
            title2.setText(getString(R.string.Cooldown));
            title3.setText(getString(R.string.energy_gain));
            title4.setText(getString(R.string.DPS));
            title5.setText(getString(R.string.EPS));

            text1.setText(String.format("%d", moveObject.pvpDamage));
            text2.setText(String.format("%.2f %s", moveObject.pvpCoolDown(), getString(R.string.sec)));
            // The PvP branch reads the pvp fields and methods in place of damage, coolDown and
            // energy. The cooldown comes from pvpCoolDown() and is shown without the division by
            // 1000.
            text3.setText(String.format("%d", moveObject.pvpEnergy));
            text4.setText(String.format("%.2f", moveObject.pvpDPS()));
            text5.setText(String.format("%.2f", moveObject.pvpEPS()));
        } else if (isCharge && !isPvP) {
            // Charge Move PvE
            box6.setVisibility(View.VISIBLE);
            box7.setVisibility(View.VISIBLE);
            // Box 7 holds the energy cost. Box 8 is INVISIBLE, so it keeps its space and the grid
            // stays aligned.
            box8.setVisibility(View.INVISIBLE);

            title1.setText(getString(R.string.Damage));
            title2.setText(getString(R.string.Cooldown));
            title3.setText(getString(R.string.damage_window));
            title4.setText(getString(R.string.DPS));
            title5.setText(getString(R.string.DPE));
            title6.setText(getString(R.string.DPSxDPE));
            title7.setText(getString(R.string.energy_cost));

            text1.setText(String.format("%d", moveObject.damage));
            text2.setText(String.format("%.2f %s", moveObject.coolDown/1000.0, getString(R.string.sec)));
            // For charge moves, slot 3 shows damageStart in seconds, in place of the energy gain
            // used for quick moves.
            text3.setText(String.format("%.2f %s", moveObject.damageStart/1000.0, getString(R.string.sec)));
            text7.setText(String.format("%d", moveObject.energy));
            text4.setText(String.format("%.2f", moveObject.DPS()));
            text5.setText(String.format("%.2f", moveObject.DPE()));
            // The product of the two displayed rates: a DPS of 10.00 and a DPE of 2.00 print as
            // "20.00".
            text6.setText(String.format("%.2f", moveObject.DPS() * moveObject.DPE()));
        } else if (isCharge && isPvP) {
            // Charge Move PvP
            box7.setVisibility(View.GONE);

            moveSection.setVisibility(View.GONE);
            statSection.setVisibility(View.VISIBLE);

            title1.setText(getString(R.string.Damage));
            title2.setText(getString(R.string.energy_cost));
            title3.setText(getString(R.string.DPE));

            text1.setText(String.format("%d", moveObject.pvpDamage));
            text2.setText(String.format("%d", moveObject.pvpEnergy));
            text3.setText(String.format("%.2f", moveObject.pvpDPE()));

            TextView noneText = (TextView)findViewById(R.id.stat_boost_none);
            TextView statText1 = (TextView)findViewById(R.id.stat_boost_text1);
            TextView statText2 = (TextView)findViewById(R.id.stat_boost_text2);
            TextView statText3 = (TextView)findViewById(R.id.stat_boost_text3);

            // A buff chance of exactly zero shows the "none" line alone and hides all three boost
            // lines.
            if (moveObject.pvpBuffChance == 0) {
                noneText.setVisibility(View.VISIBLE);

                statText1.setVisibility(View.GONE);
                statText2.setVisibility(View.GONE);
                statText3.setVisibility(View.GONE);
            } else {
                noneText.setVisibility(View.GONE);
                statText1.setVisibility(View.VISIBLE);
                statText2.setVisibility(View.VISIBLE);
                statText3.setVisibility(View.VISIBLE);

                String numStr;

                // Whole percentages print without a decimal. For 0.3, 30 × 10 = 300 equals
                // (int)300, so it shows "30%". For 0.125, 12 × 10 = 120 differs from 125, so it
                // shows "12.5%".
                if (((int)(moveObject.pvpBuffChance * 100)) * 10 == (int)(moveObject.pvpBuffChance * 1000)) {
                    numStr = String.format("%d%%", (int)(moveObject.pvpBuffChance * 100));
                } else {
                    numStr = String.format("%.1f%%", (float)(moveObject.pvpBuffChance * 100));
                }

                String textStr1 = String.format("%s: %s", getString(R.string.stat_boost_chance), numStr);

                Spannable spannable = new SpannableString(textStr1);

                // The span range is found by searching for the number inside the full string. Only
                // the number becomes bold and dark, not the label.
                int idx = textStr1.indexOf(numStr);

                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), idx, idx + numStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + numStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                statText1.setText(spannable, TextView.BufferType.SPANNABLE);

                // Next free line for a stat boost; null once both lines are used
                TextView nextText;

                // The attack boost, if nonzero, always takes the second line. Otherwise that line
                // stays free for the next buff.
                if (statText2 != null && moveObject.pvpAtkAtkBuff != 0) {
                    String valueStr = String.format("%d", moveObject.pvpAtkAtkBuff);
                    String textStr2 = String.format("%s: %s (%.2fx)", getString(R.string.attack_boost), valueStr, moveObject.pvpBuffForStage(moveObject.pvpAtkAtkBuff));

                    Spannable spannable2 = new SpannableString(textStr2);

                    int idx2 = textStr2.indexOf(valueStr);

                    spannable2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable2.setSpan(new StyleSpan(Typeface.BOLD), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    statText2.setText(spannable2, TextView.BufferType.SPANNABLE);

                    // Only statText2 and statText3 can hold boosts. nextText moves from 2 to 3 to
                    // null, and each nonzero buff below takes the current free line.
                    nextText = statText3;
                } else {
                    nextText = statText2;
                }

                // The defense boost, if nonzero, takes the next free line and moves the pointer
                // forward. A zero buff leaves the pointer where it is.
                if (nextText != null) {
                    if (moveObject.pvpAtkDefBuff != 0) {
                        String valueStr = String.format("%d", moveObject.pvpAtkDefBuff);
                        String textStr2 = String.format("%s: %s (%.2fx)", getString(R.string.defense_boost), valueStr, moveObject.pvpBuffForStage(moveObject.pvpAtkDefBuff));

                        Spannable spannable2 = new SpannableString(textStr2);

                        int idx2 = textStr2.indexOf(valueStr);

                        spannable2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable2.setSpan(new StyleSpan(Typeface.BOLD), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nextText.setText(spannable2, TextView.BufferType.SPANNABLE);

                        if (nextText == statText2) {
                            nextText = statText3;
                        } else if (nextText == statText3) {
                            nextText = null;
                        }
                    }
                }

                if (nextText != null) {
                    if (moveObject.pvpTgtAtkBuff != 0) {
                        // The opponent's stage is negated for display, so a stored -1 shows as
                        // "1". pvpBuffForStage still gets the raw negative stage for the
                        // multiplier.
                        String valueStr = String.format("%d", moveObject.pvpTgtAtkBuff * -1);
                        String textStr2 = String.format("%s: %s (%.2fx)", getString(R.string.opponent_attack_drop), valueStr, moveObject.pvpBuffForStage(moveObject.pvpTgtAtkBuff));

                        Spannable spannable2 = new SpannableString(textStr2);

                        int idx2 = textStr2.indexOf(valueStr);

                        spannable2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable2.setSpan(new StyleSpan(Typeface.BOLD), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nextText.setText(spannable2, TextView.BufferType.SPANNABLE);

                        if (nextText == statText2) {
                            nextText = statText3;
                        } else if (nextText == statText3) {
                            nextText = null;
                        }
                    }
                }

                // Buffs are tried in a fixed order: attack, defense, opponent attack, opponent
                // defense. Once both lines are used, any later nonzero buff is not shown.
                if (nextText != null) {
                    if (moveObject.pvpTgtDefBuff != 0) {
                        String valueStr = String.format("%d", moveObject.pvpTgtDefBuff * -1);
                        String textStr2 = String.format("%s: %s (%.2fx)", getString(R.string.opponent_defense_drop), valueStr, moveObject.pvpBuffForStage(moveObject.pvpTgtDefBuff));

                        Spannable spannable2 = new SpannableString(textStr2);

                        int idx2 = textStr2.indexOf(valueStr);

                        spannable2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable2.setSpan(new StyleSpan(Typeface.BOLD), idx2, idx2 + valueStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        nextText.setText(spannable2, TextView.BufferType.SPANNABLE);

                        if (nextText == statText2) {
                            nextText = statText3;
                        } else if (nextText == statText3) {
                            nextText = null;
                        }
                    }
                }

                // The pointer rests on statText3 when exactly one boost line was filled. The
                // unused third line is then hidden.
                if (nextText == statText3) {
                    nextText.setVisibility(View.GONE);
                }
            }
        }
    }

    // Type Eff Section

    void updateTypeEff() {
        // Fills the type section from strongWeakVsForType. The map it returns is keyed by a
        // multiplier string. Each value holds that multiplier and the types it applies to, and key
        // "1" holds the neutral types.
        TextView typeHeader1 = (TextView) findViewById(R.id.type_header1);
        TextView typeHeader2 = (TextView) findViewById(R.id.type_header2);

        typeHeader1.setText(getString(R.string.Super_Effective_Against));
        typeHeader2.setText(getString(R.string.Not_Very_Effective_Against));

        LinearLayout weaknessContentView = (LinearLayout) findViewById(R.id.weakness_content_view);
        LinearLayout resistanceContentView = (LinearLayout) findViewById(R.id.resistance_content_view);
        LinearLayout neutralContentView = (LinearLayout) findViewById(R.id.netrual_content_view);

        String type = moveObject.type;

        Map<String, TypeOutputObject> vsDatas = DATA_M.getM().strongWeakVsForType(type, true);

        // The neutral list is read from key "1" directly. That key is also skipped by the loop
        // below, because its multiplier is neither above 1.01 nor below 0.99.
        ArrayList<String> netrualArray = vsDatas.get("1").types;

        ArrayList<String> vH = new ArrayList<>();
        ArrayList<String> rH = new ArrayList<>();

        ArrayList<String> tArray = new ArrayList<>();
        tArray.addAll(vsDatas.keySet());

        for (String mStr : tArray) {
            double multi = vsDatas.get(mStr).multi;

            // The 1.01 and 0.99 bounds split the groups without testing doubles for equality.
            // Multipliers above 1 go to vH, below 1 to rH, and anything within the band is treated
            // as neutral.
            if (multi > 1.01) {
                vH.add(mStr);
            } else if (multi < .99) {
                rH.add(mStr);
            }
        }

        // The keys are sorted as strings, not as numbers: vH is in descending lexicographic order
        // and rH in ascending.
        Collections.sort(vH, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o2.compareTo(o1);
            }
        });

        Collections.sort(rH, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        // Weakness effectively
        weaknessContentView.removeAllViews();

        // With no groups, a single placeholder view is added, built with an empty key and a null
        // type list.
        if (vH.size() == 0) {
            TypeEffView effView = new TypeEffView(this);
            effView.update("", null, true);

            weaknessContentView.addView(effView);
        } else {
            for (String mStr : vH) {
                ArrayList<String> rawTypes = vsDatas.get(mStr).types;

                // Sorts, in place, the list held inside the map entry, by localized type name. The
                // display order therefore follows the user's language.
                Collections.sort(rawTypes, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        String str1 = DATA_M.getM().localizedType(o1);
                        String str2 = DATA_M.getM().localizedType(o2);

                        return str1.compareTo(str2);
                    }
                });

                TypeEffView effView = new TypeEffView(this);
                effView.update(mStr, rawTypes, true);

                weaknessContentView.addView(effView);
            }
        }

        // Neutral

        Collections.sort(netrualArray, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String str1 = DATA_M.getM().localizedType(o1);
                String str2 = DATA_M.getM().localizedType(o2);

                return str1.compareTo(str2);
            }
        });

        // Resistance
        resistanceContentView.removeAllViews();

        // The resistance column is built the same way as the super-effective one: a placeholder
        // when empty, otherwise one view per multiplier group with its types sorted by localized
        // name.
        if (rH.size() == 0) {
            TypeEffView effView = new TypeEffView(this);
            effView.update("", null, true);

            resistanceContentView.addView(effView);
        } else {
            for (String mStr : rH) {
                ArrayList<String> rawTypes = vsDatas.get(mStr).types;

                Collections.sort(rawTypes, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        String str1 = DATA_M.getM().localizedType(o1);
                        String str2 = DATA_M.getM().localizedType(o2);

                        return str1.compareTo(str2);
                    }
                });

                TypeEffView effView = new TypeEffView(this);
                effView.update(mStr, rawTypes, true);

                resistanceContentView.addView(effView);
            }
        }

        // Neutral
        neutralContentView.removeAllViews();

        // The neutral list was already sorted by localized name earlier in this method. It is
        // shown as a single view under key "1".
        TypeEffView effView = new TypeEffView(this);
        effView.update("1", netrualArray, true);

        neutralContentView.addView(effView);
    }
}
