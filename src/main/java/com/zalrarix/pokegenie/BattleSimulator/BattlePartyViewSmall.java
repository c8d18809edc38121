/*
 * Fills slots exactly as BattlePartyView does, but inflates the compact layout by overriding
 * layoutId, which the parent's init calls during construction.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrarix.pokegenie.R;

/**
 * The compact party of the floating team overlay: image and CP per slot.
 */
public class BattlePartyViewSmall extends BattlePartyView {

    public BattlePartyViewSmall(Context context) {
        super(context);
    }

    public BattlePartyViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BattlePartyViewSmall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int layoutId() {
        return R.layout.battle_party_view_small;
    }
}
