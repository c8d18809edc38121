package com.zalrarix.pokegenie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.ArrayList;

/**
 * Popup content listing every IV combination still possible for a scan: level, attack, defence,
 * stamina and the IV percentage. Continue hands control back to the host through IVCombCallback.
 * The host (whose context is passed in) puts {@link #layout} into a dialog.
 */
public class IVCombView {
    /**
     * Root view of the popup, for the host's dialog.
     */
    public View layout;

    private final Context mContext;
    private final IVCombCallback callback;
    private final ListView listView;
    private final TextView titleText;
    private final ArrayList<IVComb> combinations = new ArrayList<>();
    private final CombAdapter adapter;
    private ScanResultObject scanResult = null;

    public IVCombView(Context context) {
        mContext = context;
        callback = (context instanceof IVCombCallback) ? (IVCombCallback) context : null;

        layout = LayoutInflater.from(context).inflate(R.layout.iv_comb_view, null);
        listView = layout.findViewById(R.id.iv_comb_list);
        titleText = layout.findViewById(R.id.iv_comb_title);

        adapter = new CombAdapter();
        listView.setAdapter(adapter);

        Button continueButton = layout.findViewById(R.id.iv_comb_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.IVCombContinueButtonPressed(scanResult);
                }
            }
        });
    }

    /**
     * Fills the list with the scan's possible IV combinations (after its filters).
     */
    public void update(ScanResultObject scanResult) {
        this.scanResult = scanResult;
        combinations.clear();

        if (scanResult != null) {
            ArrayList<IVComb> ivs = scanResult.filteredPossibleIVs();
            if (ivs != null) {
                combinations.addAll(ivs);
            }
        }

        titleText.setText(String.format(mContext.getString(R.string.all_iv_combinations_count), combinations.size()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Sizes the popup to the given height in pixels, so the list scrolls inside the dialog.
     */
    public void setPopupStype(int height) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            params.height = height;
        }
        layout.setLayoutParams(params);
        layout.setMinimumHeight(height);
    }

    private class CombAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return combinations.size();
        }

        @Override
        public Object getItem(int position) {
            return combinations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(mContext).inflate(R.layout.iv_comb_cell, parent, false);
            }

            IVComb comb = combinations.get(position);
            ((TextView) row.findViewById(R.id.iv_comb_level)).setText(comb.pokemonLevel != null ? comb.pokemonLevel : "");
            ((TextView) row.findViewById(R.id.iv_comb_attack)).setText(String.valueOf(comb.attackIV));
            ((TextView) row.findViewById(R.id.iv_comb_defense)).setText(String.valueOf(comb.defenseIV));
            ((TextView) row.findViewById(R.id.iv_comb_stamina)).setText(String.valueOf(comb.staminaIV));
            int percent = Math.round(comb.ivSum() * 100f / 45f);
            ((TextView) row.findViewById(R.id.iv_comb_percent)).setText(String.format("%d%%", percent));

            return row;
        }
    }
}
