/*
 * Backs a spinner with spannable strings, using the same centred item layout for the selected
 * value and for the rows of the open list, so the spans stay in the shown text.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.text.SpannableString;
import android.widget.ArrayAdapter;

import com.zalrarix.pokegenie.R;

import java.util.ArrayList;

/**
 * Spinner adapter with centred spannable rows.
 */
public class RaidSelectorCenteredAdapter extends ArrayAdapter<SpannableString> {

    public RaidSelectorCenteredAdapter(Context context, ArrayList<SpannableString> items) {
        super(context, R.layout.raid_selector_centered_item, R.id.raid_selector_text, items);
        setDropDownViewResource(R.layout.raid_selector_centered_item);
    }
}
