package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.text.SpannableString;
import android.widget.ArrayAdapter;

import com.zalrarix.pokegenie.R;

import java.util.ArrayList;

/**
 * Spinner adapter for the raid boss lists; the rows keep the styling of their spannable text.
 */
public class RaidSelectorAdapter extends ArrayAdapter<SpannableString> {

    public RaidSelectorAdapter(Context context, ArrayList<SpannableString> items) {
        super(context, R.layout.raid_selector_item, R.id.raid_selector_text, items);
        setDropDownViewResource(R.layout.raid_selector_dropdown_item);
    }
}
