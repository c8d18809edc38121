/*
 * Lets the user choose how the move list is sorted and whether the order is reversed, and stores
 * both in the DATA_M singleton. The intent extras isPvP and isChargeMove decide which options
 * MoveSortAdapter lists. Toggling the reverse switch saves at once, while tapping a selectable
 * option saves the chosen sort type and closes the screen.
 */
package com.zalrarix.pokegenie.Reference;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MoveListSortActivity extends BaseActivity {

    private MoveSortAdapter myAdapter = null;

    @Override
    protected boolean hasAds(){
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs a parameterless analytics event each time the screen is created.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("Move_List_Sort_Screen",null);

        setContentView(R.layout.activity_sorter);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        Switch reverseSwitch = (Switch) findViewById(R.id.reverse_switch);
        // The stored value is applied before the listener is attached, so setting the initial
        // state does not trigger a redundant save.
        reverseSwitch.setChecked(DATA_M.getM().movelistReverseSort);
        reverseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                DATA_M.getM().movelistReverseSort = b;
                DATA_M.getM().saveMoveListReverseSort();
            }
        });

        ListView lv  =(ListView) findViewById(R.id.SorterLV);
        // With ads disabled, the list's padding is cleared.
        if (DATA_M.getM().disableAds) {
            lv.setPadding(0, 0, 0, 0);
        }

        setTitle(getString(R.string.sort_by));

        Bundle bdl = this.getIntent().getExtras();
        // getExtras() is dereferenced directly, so the starting intent is expected to carry these
        // extras.
        boolean pvp = bdl.getBoolean("isPvP");
        boolean chargeMove = bdl.getBoolean("isChargeMove");

        myAdapter = new MoveSortAdapter(this, chargeMove, pvp);

        lv.setAdapter(myAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is only assigned in onCreate, so this guard covers clicks that
                // arrive before it exists.
                if(myAdapter == null){
                    return;
                }

                // Header rows and options of type Sort_UNKNOWN are not selectable; tapping them
                // leaves the screen open and the stored sort unchanged.
                if(myAdapter.IsTitle(position)) {
                    return;
                }

                if(myAdapter.ItemSortType(position) == GFun.SortType.Sort_UNKNOWN){
                    return;
                }

                // The choice is saved before finish() so the new value is already stored when this
                // screen closes.
                DATA_M.getM().savedMoveListSort = myAdapter.ItemSortType(position);
                DATA_M.getM().saveMoveSortOption();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like back, and super still receives the item afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
