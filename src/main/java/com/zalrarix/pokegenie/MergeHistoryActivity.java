/*
 * Looks up the scan named by the "ScanResultId" extra and lists its prevScanResults through an
 * inner adapter. The adapter reads the scan's own list each time, so any change to that list shows
 * after notifyDataSetChanged. Each row shows an earlier scan's time, CP, HP and stardust, with a
 * delete button. A confirmed delete drops that entry, clears the cached IVs, recomputes them,
 * saves the scan, and refreshes both the list and the count in the title. When the last entry is
 * gone the screen closes.
 */
package com.zalrarix.pokegenie;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.MergeScan;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.text.DateFormat;

/**
 * Shows the earlier scans merged into a scan (ScanResultObject.prevScanResults), oldest first,
 * which narrow its possible IVs. An entry can be removed; the IVs are then worked out again and
 * the scan saved. Opened with the extra "ScanResultId".
 */
public class MergeHistoryActivity extends BaseActivity {
    private ScanResultObject scanResult = null;
    private MergeAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_list);

        FirebaseAnalytics.getInstance(this).logEvent("Merge_History_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        String scanResultId = extras != null ? extras.getString("ScanResultId") : null;
        if (scanResultId != null) {
            scanResult = DATA_M.getM().scanResultsDict.get(scanResultId);
        }
        // With no such scan the screen closes before any view is filled; the later methods read
        // scanResult without a null check.
        if (scanResult == null) {
            finish();
            return;
        }

        TextView header = findViewById(R.id.merge_list_header);
        // The header fills merge_history_current with the species name, CP and HP of the scan
        // being shown.
        header.setText(String.format(getString(R.string.merge_history_current), scanResult.localizedName(), scanResult.getCP(), scanResult.getHP()));

        adapter = new MergeAdapter(this);
        ListView listView = findViewById(R.id.merge_list);
        listView.setAdapter(adapter);

        updateTitle();
    }

    int entryCount() {
        // A null list counts as zero entries, so the adapter and the title work before any merge
        // has happened.
        return scanResult.prevScanResults != null ? scanResult.prevScanResults.size() : 0;
    }

    void updateTitle() {
        // For three entries the title reads the merge_history_title text followed by " (3)".
        setTitle(String.format("%s (%d)", getString(R.string.merge_history_title), entryCount()));
    }

    /**
     * index is the row's position when the row was bound; removeEntry checks it again before using
     * it.
     */
    void confirmRemove(final int index) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.merge_history_remove_confirm))
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeEntry(index);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * Drops one earlier scan and recomputes the possible IVs from the rest.
     */
    void removeEntry(int index) {
        // An index outside the current list is ignored, for example a stale row position after an
        // earlier removal.
        if (index < 0 || index >= entryCount()) {
            return;
        }
        scanResult.prevScanResults.remove(index);
        // The cached IV list is dropped before recalculation, so the result comes only from the
        // remaining entries; the scan is saved after that.
        scanResult.cachedPossibleIVs = null;
        scanResult.calculatePossibleIVsWithoutFilter();
        DATA_M.getM().saveScanResultToFile(scanResult);

        // The adapter reads the same list, so it only needs a refresh; the count in the title is
        // updated too.
        adapter.notifyDataSetChanged();
        updateTitle();
        // With no entries left there is nothing to show, so the screen closes.
        if (entryCount() == 0) {
            finish();
        }
    }

    /**
     * Rows map one to one onto scanResult.prevScanResults, and the item id is just the position.
     */
    private class MergeAdapter extends BaseAdapter {
        private final Context mContext;

        MergeAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return entryCount();
        }

        @Override
        public Object getItem(int position) {
            return scanResult.prevScanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused; only a fresh row is inflated.
            if (row == null) {
                row = LayoutInflater.from(mContext).inflate(R.layout.merge_history_cell, parent, false);
            }

            MergeScan merge = scanResult.prevScanResults.get(position);
            // An entry with no timeOfScan shows the localized "Unknown" text instead of a date.
            String date = merge.timeOfScan != null
                    ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(merge.timeOfScan)
                    : getString(R.string.Unknown);
            ((TextView) row.findViewById(R.id.merge_history_date)).setText(date);
            ((TextView) row.findViewById(R.id.merge_history_stats)).setText(String.format("%s %d / %s %d / %s %d",
                    getString(R.string.CP), merge.cp, getString(R.string.HP), merge.hp, getString(R.string.Dust_short), merge.dust));

            // The click listener is set again on every bind, because a recycled row may last have
            // shown another position.
            row.findViewById(R.id.merge_history_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRemove(position);
                }
            });
            return row;
        }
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
