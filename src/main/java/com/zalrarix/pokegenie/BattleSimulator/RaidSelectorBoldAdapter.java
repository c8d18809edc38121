/*
 * Backs a spinner with plain strings: the selected value uses the bold item layout, while the open
 * list uses the shared drop-down row layout, with the text placed in raid_selector_text.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalrarix.pokegenie.R;

import java.util.List;

/**
 * Spinner adapter showing the selected value in bold.
 */
public class RaidSelectorBoldAdapter extends ArrayAdapter<String> {

    public RaidSelectorBoldAdapter(Context context, List<String> items) {
        super(context, R.layout.raid_selector_bold_item, R.id.raid_selector_text, items);
        setDropDownViewResource(R.layout.raid_selector_dropdown_item);
    }
}
