/*
 * Builds a raid boss card and a stat bar inside a bare activity, feeds them fixed values and
 * checks what they display. The card's name, tier and CP line, first type and charge move follow
 * from the Pokemon number and moveset it is given. The bar's fill width is the given fraction of
 * the bar's own width, and a fraction above 1 fills the whole bar.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The battle simulator's views that other screens reuse: the boss card of the raid lists
 * (tier, CP, types and moves) and the stat bar of the Pokedex.
 */
@RunWith(RobolectricTestRunner.class)
public class ReusedBattleViewsTest {

    @Test
    public void bossCardAndStatBarShowWhatTheyAreGiven() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        PokemonInfoView card = new PokemonInfoView(a, null);
        ProgressView bar = new ProgressView(a, null);
        root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar's fixed 200 px width is what the fill widths checked below are measured against.
        root.addView(bar, new LinearLayout.LayoutParams(200, 10));
        a.setContentView(root);

        // The stats line shows the third argument as CP and the last as tier, giving "Tier 3 / CP
        // 21000".
        card.updateWithPokemonNum(68, null, 21000, 3600, 3);
        card.updateMoveset("Counter", "Dynamic Punch", null, "Weather_Cloudy");
        bar.setProgress(0.37);
        ShadowLooper.idleMainLooper();

        assertEquals("Machamp", ((TextView) card.findViewById(R.id.pi_name)).getText().toString());
        assertEquals("Tier 3 / CP 21000", ((TextView) card.findViewById(R.id.pi_stats)).getText().toString());
        assertEquals("Fighting", ((TextView) card.findViewById(R.id.pi_type1)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.pi_move_section).getVisibility());
        assertEquals("Dynamic Punch", ((TextView) card.findViewById(R.id.pi_move_charge)).getText().toString());
        // The bar is 200 px wide and the fraction is 0.37, so the fill is 0.37 × 200 = 74 px.
        assertEquals(74, bar.findViewById(R.id.progress).getLayoutParams().width);

        // A fraction of 1.5 would give 300 px of fill, but the width stays at the bar's full 200
        // px.
        bar.setProgress(1.5);
        assertEquals(200, bar.findViewById(R.id.progress).getLayoutParams().width);
    }
}
