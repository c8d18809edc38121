/*
 * Lists a scan's PvP candidates for one league and lets the user pick, pin or reset the scan's PvP
 * target. onCreate takes the scan and any precomputed result from DATA_M's passBy holder, clears
 * those slots, computes the result when it is absent, and works out the starting league. Every
 * pick, pin or reset changes the scan, saves it through saveScanResultToFile, and then refreshes
 * the buttons and rows. Opening the settings stores a copy of the preferences; onResume compares
 * against that copy and recalculates when a compared option changed.
 */
package com.zalrarix.pokegenie.PvPIV;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

/**
 * The PvP candidates of a scan (passBy.passByScan, passBy.pvpFullResult, passBy.defaultLeague,
 * -1 = the scan's current league): every evolution (and shadow / purified variant) ranked in the
 * chosen league. Tapping one picks it as the scan's PvP target; the pin button pins the scan;
 * "Automatic" drops the pick. Every change is saved. The PvP IV settings are reached from here,
 * and the results are recalculated when they come back changed.
 */
public class PvpCandidateActivity extends BaseActivity {

    /**
     * Set once in onCreate; every handler changes and saves this same object.
     */
    private ScanResultObject scan;
    /**
     * The per-league candidate lists, replaced when the settings change.
     */
    private PvPCalcFullResult fullResult;
    private int league = 0;
    private final ArrayList<PvPCalcResult> results = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * Non-null only between opening the settings screen and the next onResume.
     */
    private PvPIvSettingsObj settingsSnapshot;

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pvp_candidate);
        setTitle(R.string.pvp_candidates_title);

        FirebaseAnalytics.getInstance(this).logEvent("PvP_Candidates", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        scan = DATA_M.getM().passBy.passByScan;
        fullResult = DATA_M.getM().passBy.pvpFullResult;
        int defaultLeague = DATA_M.getM().passBy.defaultLeague;
        // Both passBy slots are emptied once read, while defaultLeague is read and left in place.
        DATA_M.getM().passBy.passByScan = null;
        DATA_M.getM().passBy.pvpFullResult = null;
        // Without a scan there is nothing to show, so the screen closes and the return skips the
        // rest of setup.
        if (scan == null) {
            finish();
            return;
        }
        // A precomputed result is optional; when it is missing it is computed here from the scan.
        if (fullResult == null) {
            fullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scan);
        }

        league = defaultLeague;
        // A default outside 0–2, such as -1, means the league of the scan's current result from
        // getCurrentPvPResult(-1) is used. For example, -1 with a current result whose league is 2
        // gives 2. With no current result, or one still out of range, the league becomes 0.
        if (league < 0 || league > 2) {
            PvPCalcResult current = scan.getCurrentPvPResult(-1);
            league = current != null ? current.league : 0;
            if (league < 0 || league > 2) {
                league = 0;
            }
        }

        ((TextView) findViewById(R.id.pvp_candidate_name)).setText(scan.localizedName());

        ListView listView = findViewById(R.id.pvp_candidate_listView);
        if (DATA_M.getM().disableAds) {
            listView.setPadding(0, 0, 0, 0);
        }
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return results.size();
            }

            @Override
            public Object getItem(int position) {
                return results.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only PvPIVDetailsCell views are reused; any other convertView is replaced by a
                // new cell.
                PvPIVDetailsCell cell = convertView instanceof PvPIVDetailsCell ? (PvPIVDetailsCell) convertView : new PvPIVDetailsCell(PvpCandidateActivity.this);
                PvPCalcResult result = results.get(position);
                String pid = GFun.uniquePokeId(scan.getPokemonNumber(), scan.form);
                // The event flag depends on the scan's species and form, not on the row, so it is
                // the same for every row.
                boolean event = DATA_M.getM().eventEvolutionPokeList.contains(pid);
                // current marks the row matching the scan's result for the shown league. The check
                // mark also requires a manual pick (pvpSelected) whose pvpResult() matches the
                // row.
                boolean current = PvPIvCalculator.isSameResult(result, scan.getCurrentPvPResult(league));
                cell.updateCellWithResult(result, current, event);
                cell.updateCheck(scan.pvpSelected && PvPIvCalculator.isSameResult(result, scan.pvpResult()));
                return cell;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PvPCalcResult result = results.get(position);
                // Rows with status 0 cannot be picked, so the tap is ignored.
                if (result.status == 0) {
                    return;
                }
                scan.updatePvPResult(result);
                DATA_M.getM().saveScanResultToFile(scan);
                updateButtons();
                adapter.notifyDataSetChanged();
            }
        });

        // league is already in 0–2 here. Checking it before attaching the listener avoids an extra
        // loadResults; onCreate calls loadResults itself at the end.
        SegmentedGroup segment = findViewById(R.id.pvp_iv_segment);
        ((RadioButton) segment.getChildAt(league)).setChecked(true);
        segment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                league = group.indexOfChild(group.findViewById(checkedId));
                loadResults();
            }
        });

        findViewById(R.id.pvp_candidate_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan.pvpPinned = !scan.pvpPinned;
                // Pinning without a pick pins the best result of the shown league.
                if (scan.pvpPinned && scan.pvpResult() == null && results.size() > 0 && results.get(0).status != 0) {
                    scan.updatePvPResult(results.get(0));
                }
                // Saved on both pin and unpin, then the button text and row checks are refreshed.
                DATA_M.getM().saveScanResultToFile(scan);
                updateButtons();
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.pvp_candidate_auto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both manual flags and restores the scan's results from fullResult, which
                // hands the choice back to the automatic result.
                scan.pvpSelected = false;
                scan.pvpPinned = false;
                scan.updatePvPFullResult(fullResult);
                DATA_M.getM().saveScanResultToFile(scan);
                updateButtons();
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.pvp_candidate_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy rather than a reference is kept, because the settings screen edits the
                // shared preferences object that onResume compares against.
                settingsSnapshot = new PvPIvSettingsObj();
                settingsSnapshot.copySettings(DATA_M.getM().pvpIvPreferences);
                startActivity(new Intent(PvpCandidateActivity.this, PvpIvSettingsActivity.class));
            }
        });

        loadResults();
        updateButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the settings: a change reranks this scan's candidates.
        if (settingsSnapshot != null && scan != null) {
            // On a change, the scan's results are recomputed, stored on the scan and saved before
            // the list reloads.
            if (!sameSettings(settingsSnapshot, DATA_M.getM().pvpIvPreferences)) {
                fullResult = PvPIvCalculator.sharedInstance().calcResultForScan(scan);
                scan.updatePvPFullResult(fullResult);
                DATA_M.getM().saveScanResultToFile(scan);
                loadResults();
                updateButtons();
            }
            // Cleared either way, so a later resume that did not come from the settings does not
            // compare again.
            settingsSnapshot = null;
        }
    }

    /**
     * Compares nine flags only. A change to ivCutOff or showOnList alone counts as the same and
     * skips recalculation.
     */
    private static boolean sameSettings(PvPIvSettingsObj a, PvPIvSettingsObj b) {
        return a.prioritizeShadow == b.prioritizeShadow && a.prioritizePurified == b.prioritizePurified
                && a.lowestEvolutionHigherPriority == b.lowestEvolutionHigherPriority && a.prioritizeLvl40 == b.prioritizeLvl40
                && a.eventEvolutionLowerPriority == b.eventEvolutionLowerPriority && a.calcBuddyBoost == b.calcBuddyBoost
                && a.calcLvl40Legacy == b.calcLvl40Legacy && a.considerMegaEvolution == b.considerMegaEvolution
                && a.littleCupLowerPriority == b.littleCupLowerPriority;
    }

    private void loadResults() {
        results.clear();
        if (fullResult != null) {
            // Any league other than the great or ultra constant shows the little-league list.
            if (league == PvPIvCalculator.LEAGUE_GREAT) {
                results.addAll(fullResult.fullResultsGreat);
            } else if (league == PvPIvCalculator.LEAGUE_ULTRA) {
                results.addAll(fullResult.fullResultsUltra);
            } else {
                results.addAll(fullResult.fullResultsLittle);
            }
        }
        // Notifies the adapter, so this must run only after the adapter has been assigned, as
        // onCreate ensures.
        adapter.notifyDataSetChanged();
        findViewById(R.id.no_result_text).setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void updateButtons() {
        Button pin = findViewById(R.id.pvp_candidate_pin);
        pin.setText(scan.pvpPinned ? R.string.pvp_candidate_unpin : R.string.pvp_candidate_pin);
        // Automatic is enabled only while there is a manual pick or a pin to drop.
        findViewById(R.id.pvp_candidate_auto).setEnabled(scan.pvpSelected || scan.pvpPinned);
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
