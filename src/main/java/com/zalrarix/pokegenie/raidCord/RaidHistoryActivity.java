/*
 * Fetches the user's raid history once, on creation, through a Firebase callable function. Each
 * map in the reply's "result" list becomes a RaidHistoryObject, and the list is shown through an
 * adapter built on historyArray. Signed-out users get a note instead of a request. A failed call
 * shows the exception message, while a successful reply carrying a server error is handed to
 * ServerHelper.processError. Taps on a row come back through raidCellTapped, which picks the
 * explanation that matches the entry's type.
 */
package com.zalrarix.pokegenie.raidCord;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.SignInManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's raid history (raids joined and hosted, newest first), loaded from the raid
 * server's "getRaidHistory" function. Tapping an entry explains its outcome.
 */
public class RaidHistoryActivity extends BaseActivity implements RaidHistoryAdapterCallback {
    /**
     * Handed to the adapter at creation; loadHistory fills it in place and then calls
     * notifyDataSetChanged.
     */
    private final ArrayList<RaidHistoryObject> historyArray = new ArrayList<>();
    private RaidHistoryAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raid_history);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.raid_history);
        }

        FirebaseAnalytics.getInstance(this).logEvent("raid_history", null);

        ListView listView = findViewById(R.id.raid_history_list);
        adapter = new RaidHistoryAdapter(this, historyArray, this);
        listView.setAdapter(adapter);
        progressBar = findViewById(R.id.raid_history_progress);
        emptyText = findViewById(R.id.raid_history_empty);

        loadHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    void loadHistory() {
        // Without sign-in no request is made, and the empty note says why.
        if (!SignInManager.manager().isSignedIn()) {
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.sign_in_to_see_raid_history);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        HashMap<String, Object> data = new HashMap<>();
        ServerHelper.addVersionInfo(data, this);
        FirebaseFunctions.getInstance().getHttpsCallable("getRaidHistory").call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        // The reply can arrive after the user has left; once the activity is
                        // finishing, its views are left alone.
                        if (isFinishing()) {
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            String msg = e != null ? e.getMessage() : null;
                            // A missing or invalid exception message falls back to a generic text.
                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                    GFun.isValidString(msg) ? msg : getString(R.string.something_went_wrong),
                                    RaidHistoryActivity.this);
                            return;
                        }
                        Object result = task.getResult().getData();
                        // A reply that processError flags as an error ends the handling here, and
                        // the list is left as it was.
                        if (result instanceof Map && ServerHelper.processError((Map) result, RaidHistoryActivity.this)) {
                            return;
                        }
                        // Cleared only after the reply has passed the checks above.
                        historyArray.clear();
                        // A reply that is not a map, or whose "result" is not a list, leaves the
                        // history empty. Items in the list that are not maps are skipped.
                        Object list = result instanceof Map ? ((Map) result).get("result") : null;
                        if (list instanceof List) {
                            for (Object o : (List) list) {
                                if (o instanceof Map) {
                                    historyArray.add(new RaidHistoryObject((Map) o));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // The empty note was hidden when the request started and shows again only
                        // when no entries came back.
                        if (historyArray.isEmpty()) {
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(R.string.no_raid_history);
                        }
                    }
                });
    }

    @Override
    public void raidCellTapped(RaidHistoryObject obj) {
        String message;
        // type must not be null, because a switch on a null String throws NullPointerException.
        // Objects built from a map hold at least an empty string.
        switch (obj.type) {
            case "Success":
                // A success entry whose raid was lost gets the lost text instead.
                message = getString(obj.raidLost ? R.string.rh_explain_lost : R.string.rh_explain_success);
                break;
            case "Failed":
            // Both types share the failed explanation.
            case "Poke Diff":
                message = getString(R.string.rh_explain_failed);
                break;
            case "No Feedback":
                message = getString(R.string.rh_explain_no_feedback);
                break;
            case "Non-Participation":
                message = getString(R.string.rh_explain_non_participation);
                break;
            case "Failed Self":
                message = getString(R.string.rh_explain_failed_self);
                break;
            case "Initial Bonus":
                message = getString(R.string.rh_explain_initial_bonus);
                break;
            default:
                // An unknown type, such as the empty default, shows no dialog.
                return;
        }
        GFun.displayAlertDialogWithTitle(getString(R.string.raid_history), message, this);
    }
}
