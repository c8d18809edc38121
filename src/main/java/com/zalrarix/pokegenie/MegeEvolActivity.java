/*
 * Opens on the scan named by the "ScanResultId" extra and gathers the other scans of the same
 * Pokémon number, in a different form, that pass mergeEvolutionCheck. These are listed in
 * scanDateCompare order. Tapping a row asks for confirmation; on OK the picked scan is merged into
 * the opened one, which is saved, and the picked scan is deleted. The details screen passed
 * through the shared DATA_M.passBy slot is then told which scan went away, and the screen closes.
 */
package com.zalrarix.pokegenie;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Merges a mega-evolution scan with the normal-form scan of the same Pokémon (or the other way
 * round). It lists the other scans of the species that pass ScanResultObject.mergeEvolutionCheck
 * and are in the other form; the chosen one is merged into the scan opened with "ScanResultId"
 * and then deleted. The details screen handed over in DATA_M.passBy.detailsActivity is told
 * through MergeEvolutionCallback.
 */
public class MegeEvolActivity extends BaseActivity {
    private ScanResultObject scanResult = null;
    private MergeEvolutionCallback callback = null;
    private final ArrayList<ScanResultObject> candidates = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_list);

        FirebaseAnalytics.getInstance(this).logEvent("Merge_Evolution_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.merge_evolution_title));

        // The shared passBy slot is read and cleared before the scan lookup, so it is emptied even
        // when the screen closes straight away below.
        callback = DATA_M.getM().passBy.detailsActivity;
        DATA_M.getM().passBy.detailsActivity = null;

        Bundle extras = getIntent().getExtras();
        String scanResultId = extras != null ? extras.getString("ScanResultId") : null;
        if (scanResultId != null) {
            scanResult = DATA_M.getM().scanResultsDict.get(scanResultId);
        }
        // A missing extra, or an id not in scanResultsDict, ends the screen with nothing shown.
        if (scanResult == null) {
            finish();
            return;
        }

        for (ScanResultObject scan : DATA_M.getM().scanResultsDict.values()) {
            // The opened scan itself is skipped by identity, and so is any scan of another Pokémon
            // number.
            if (scan == scanResult || scan.getPokemonNumber() != scanResult.getPokemonNumber()) {
                continue;
            }
            // Scans in the same form are not offered; only scans in another form can be
            // candidates.
            if (GFun.formIsSame(scan.form, scanResult.form)) {
                continue;
            }
            if (scanResult.mergeEvolutionCheck(scan)) {
                candidates.add(scan);
            }
        }
        Collections.sort(candidates, new Comparator<ScanResultObject>() {
            @Override
            public int compare(ScanResultObject o1, ScanResultObject o2) {
                return o1.scanDateCompare(o2);
            }
        });

        TextView header = findViewById(R.id.merge_list_header);
        header.setText(candidates.isEmpty() ? getString(R.string.merge_evolution_none) : getString(R.string.merge_evolution_des));

        ListView listView = findViewById(R.id.merge_list);
        listView.setAdapter(new HistoryAdapter(this, candidates));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes candidates directly, because the adapter was built on this same
                // list and the list is not changed after that.
                confirmMerge(candidates.get(position));
            }
        });
    }

    /**
     * merge runs only from the OK button; Cancel just closes the dialog and leaves both scans
     * untouched.
     */
    void confirmMerge(final ScanResultObject other) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.merge_evolution_confirm))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        merge(other);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * The other scan's data is merged into this one, which is saved; the other scan is deleted.
     */
    void merge(ScanResultObject other) {
        // On a failed merge nothing is saved or deleted, and the screen stays open behind the
        // alert.
        if (!scanResult.mergeScanWithScan(other)) {
            GFun.displayAlertDialog(getString(R.string.merge_evolution_failed), this);
            return;
        }

        // Saving happens only after a successful merge; the picked scan is then removed by id,
        // because its data now lives in scanResult.
        DATA_M.getM().saveScanResultToFile(scanResult);
        DATA_M.getM().deleteScanResult(other.id);

        // callback is null when no details screen was handed over; the merge still stands.
        if (callback != null) {
            callback.mergeFinished(other);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow behaves as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
