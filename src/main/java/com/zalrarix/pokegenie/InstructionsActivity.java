package com.zalrarix.pokegenie;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The help screen: how to use the overlay, plus buttons that open the help modals of each tool.
 */
public class InstructionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        FirebaseAnalytics.getInstance(this).logEvent("Instructions_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.instructions_title));

        findViewById(R.id.instructions_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlayInstructionsModal(true);
            }
        });
        findViewById(R.id.instructions_ivision).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIvisionInstructionModal();
            }
        });
        findViewById(R.id.instructions_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchFilterModal();
            }
        });
        findViewById(R.id.instructions_battle_sim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBattleSimInstructionModal();
            }
        });
        findViewById(R.id.instructions_pvp_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPvPIvInstructionModal();
            }
        });
        findViewById(R.id.instructions_raid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRaidInstructionModal();
            }
        });
        findViewById(R.id.instructions_name_gen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameGeneratorInstructionModal();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
