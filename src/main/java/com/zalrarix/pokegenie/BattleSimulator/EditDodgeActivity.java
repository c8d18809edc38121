/*
 * Edits the dodge strategy and the two dodge-rate indexes of a battle simulation settings object
 * in place. onCreate takes that object from the DATA_M passBy slot, or from the instance kept
 * across a configuration change, and closes the screen if neither has one. It then builds three
 * spinners, and each selection listener writes straight into a settings field. The charge and
 * quick rate sections are shown or hidden to match the chosen strategy. Nothing is returned as a
 * result: the edits exist only as changes to the settings object, and save, Up and Back all just
 * close the screen.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationSettings;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;
import java.util.List;

public class EditDodgeActivity extends BaseActivity {

    /**
     * Changed directly by the spinner listeners below, and handed to the framework by
     * onRetainCustomNonConfigurationInstance so a recreated screen can pick it up again.
     */
    public BattleSimulationSettings settings;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_dodge);
        // The settings come through the shared passBy slot, which is cleared right after it is
        // read. When the screen is recreated, the retained settings object is used instead; if
        // none is available, the screen closes.
        settings = DATA_M.getM().passBy.battleSimSettings;
        DATA_M.getM().passBy.battleSimSettings = null;
        if (settings == null) {
            settings = (BattleSimulationSettings) getLastCustomNonConfigurationInstance();
        }
        if (settings == null) {
            finish();
            return;
        }

        setTitle(GFun.capitalizeFully(getString(R.string.attacker_strategy)));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // When ads are off, removeAdViews clears the margins around the save button.
        if (DATA_M.getM().disableAds) {
            removeAdViews();
        }

        TextView saveButton = (TextView)findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Save only closes the screen, because each spinner listener has already written
                // its choice into settings.
                finish();
            }
        });

        final LinearLayout chargeSection = (LinearLayout)findViewById(R.id.charge_attack_section);
        final LinearLayout quickSection = (LinearLayout)findViewById(R.id.quick_attack_section);
        // Both rate sections start hidden, and the strategy check below reveals them. If
        // settings.strategy matches none of the three values, they stay hidden and the spinner
        // keeps its default first item.
        chargeSection.setVisibility(View.GONE);
        quickSection.setVisibility(View.GONE);

        Spinner spinner = (Spinner) findViewById(R.id.dodge_strategy_spinner);
        // The order of these labels sets the position mapping used in both places below: 0 is no
        // dodge, 1 is charge attacks only, and 2 is all attacks.
        List<String> strategies = new ArrayList<String>();
        strategies.add(getString(R.string.no_dodge));
        strategies.add(getString(R.string.dodge_charge_attacks));
        strategies.add(getString(R.string.dodge_all_attacks));
        RaidSelectorBoldAdapter adapter = new RaidSelectorBoldAdapter(this, strategies);
        spinner.setAdapter(adapter);
        // Each strategy shows the sections whose rates it uses: no dodge shows neither, dodging
        // charge attacks shows the charge rate, and dodging all attacks shows both.
        if (settings.strategy == GFun.BattleStratgy.BattleStratgy_NoDodge) {
            spinner.setSelection(0);
            chargeSection.setVisibility(View.GONE);
            quickSection.setVisibility(View.GONE);
        } else if (settings.strategy == GFun.BattleStratgy.BattleStratgy_DodgeCharge) {
            spinner.setSelection(1);
            chargeSection.setVisibility(View.VISIBLE);
            quickSection.setVisibility(View.GONE);
        } else if (settings.strategy == GFun.BattleStratgy.BattleStratgy_DodgeAll) {
            spinner.setSelection(2);
            chargeSection.setVisibility(View.VISIBLE);
            quickSection.setVisibility(View.VISIBLE);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // This uses the same position-to-strategy and position-to-section mapping as the
                // initial setup above, so the two must be changed together.
                if (position == 0) {
                    chargeSection.setVisibility(View.GONE);
                    quickSection.setVisibility(View.GONE);
                    settings.strategy = GFun.BattleStratgy.BattleStratgy_NoDodge;
                } else if (position == 1) {
                    chargeSection.setVisibility(View.VISIBLE);
                    quickSection.setVisibility(View.GONE);
                    settings.strategy = GFun.BattleStratgy.BattleStratgy_DodgeCharge;
                } else if (position == 2) {
                    chargeSection.setVisibility(View.VISIBLE);
                    quickSection.setVisibility(View.VISIBLE);
                    settings.strategy = GFun.BattleStratgy.BattleStratgy_DodgeAll;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Charge attack dodge rate: the stored index is used directly as the spinner position, so
        // it is expected to lie in 0 to 6, the seven entries built below.
        Spinner dodgeSpinner2 = (Spinner)findViewById(R.id.charge_attack_rate_spinner);
        {
            List<String> moves = new ArrayList<String>();
            // The bound is inclusive, so this builds seven labels (indexes 0 to 6), each one taken
            // from settings.dodgeRateDisplayForIndex.
            for (int i = 0; i <= 6; i++) {
                moves.add(settings.dodgeRateDisplayForIndex(i));
            }
            RaidSelectorBoldAdapter dodgeRateAdapter = new RaidSelectorBoldAdapter(this, moves);
            dodgeSpinner2.setAdapter(dodgeRateAdapter);
            dodgeSpinner2.setSelection(settings.dodgeRateChargeIndex);
            dodgeSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    settings.dodgeRateChargeIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }

        // Quick attack dodge rate: the same seven labels as the charge spinner, but this one reads
        // and writes dodgeRateFastIndex.
        Spinner dodgeSpinner3 = (Spinner)findViewById(R.id.quick_attack_rate_spinner);
        {
            List<String> moves = new ArrayList<String>();
            for (int i = 0; i <= 6; i++) {
                moves.add(settings.dodgeRateDisplayForIndex(i));
            }
            RaidSelectorBoldAdapter dodgeRateAdapter = new RaidSelectorBoldAdapter(this, moves);
            dodgeSpinner3.setAdapter(dodgeRateAdapter);
            dodgeSpinner3.setSelection(settings.dodgeRateFastIndex);
            dodgeSpinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    settings.dodgeRateFastIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }


    }

    /**
     * The object returned here is what onCreate gets from getLastCustomNonConfigurationInstance
     * after recreation, since by then the passBy slot has already been cleared.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return settings;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves like Back and closes the screen with the edits already applied; the
        // item still goes on to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only when ads are disabled. It sets all four margins of the save button to zero, and
     * the cast requires the button's layout params to be MarginLayoutParams.
     */
    void removeAdViews() {
        View saveView = findViewById(R.id.save_button);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) saveView.getLayoutParams();
        mlp.setMargins(0, 0, 0, 0);
        saveView.setLayoutParams(mlp);
    }
}
