package com.zalrarix.pokegenie;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Edits a scan's moves with a MovesetView in its in-app style. Opened with the extra
 * "ScanResultId" for a stored scan (saved on continue), or from the battle simulator with
 * DATA_M.passBy.passByScan and the extra "hideLegacy" (the placeholder scan is edited in place
 * and read back by the caller).
 */
public class MovesetActivity extends BaseActivity implements MovesetCallback {
    private ScanResultObject scanResult = null;
    private boolean storedScan = false;
    private MovesetView movesetView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseAnalytics.getInstance(this).logEvent("Moveset_Screen", null);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.MOVESET));

        Bundle extras = getIntent().getExtras();
        String scanResultId = extras != null ? extras.getString("ScanResultId") : null;
        boolean hideLegacy = extras != null && extras.getBoolean("hideLegacy", false);

        if (scanResultId != null) {
            scanResult = DATA_M.getM().scanResultsDict.get(scanResultId);
            storedScan = true;
        } else {
            scanResult = DATA_M.getM().passBy.passByScan;
            DATA_M.getM().passBy.passByScan = null;
        }

        if (scanResult == null) {
            finish();
            return;
        }

        movesetView = new MovesetView(this);
        movesetView.setPopupStyle();
        movesetView.update(scanResult, hideLegacy, !storedScan);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(movesetView.layout);
        setContentView(scrollView);
    }

    /**
     * Continue and back both come here; the view has already written an accepted moveset into
     * the scan.
     */
    @Override
    public void movesetContinueButtonPressed(ScanResultObject scanResult) {
        if (storedScan && scanResult != null) {
            DATA_M.getM().saveScanResultToFile(scanResult);
        }
        finish();
    }

    /**
     * Shows the spinner's choices in a list dialog and writes the pick back to the spinner.
     */
    @Override
    public void overlaySpinnerPressed(BaseAdapter adapter, final Spinner spinner, String title) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        spinner.setSelection(which);
                    }
                })
                .show();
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
